package com.evrerel.ping.task;

/**
 * 任务类型
 */
public class TaskType {
    /**
     * PingService.doTest compares against "Ping", so changing this value alone makes that check
     * fail.
     */
    public static String Ping = "Ping";
}
