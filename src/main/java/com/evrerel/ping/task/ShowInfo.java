package com.evrerel.ping.task;

/**
 * Holds the event data shared by the plug-in and its service.
 */
public class ShowInfo {
    private static ShowInfo instance;
    public volatile GenericData data;

    public static synchronized ShowInfo getInstance() {
        if (instance == null) {
            instance = new ShowInfo();
        }
        return instance;
    }

    public void release() {
        synchronized (ShowInfo.class) {
            data = null;
            instance = null;
        }
    }
}
