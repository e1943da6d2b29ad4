package com.evrerel.ping.task;

/**
 * How a running task reports to the service that started it.
 */
public interface TaskCallback {
    void onEventChange(String eventInfo);

    void onSendSplitLine();

    void onCallTestStop(String saveFilePath);
}
