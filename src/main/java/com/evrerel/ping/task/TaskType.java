/*
 * Names the task types; only Ping exists, and PingService compares against it.
 */
package com.evrerel.ping.task;

/**
 * 任务类型
 */
public class TaskType {
    public static String Ping = "Ping";
}
