package com.evrerel.ping.model;

/**
 * One event of a task: its type (TaskType) and its message.
 */
public class TaskEvent {
    public String taskType;
    public String taskMsg;

    public TaskEvent(String taskType, String taskMsg) {
        this.taskType = taskType;
        this.taskMsg = taskMsg;
    }
}
