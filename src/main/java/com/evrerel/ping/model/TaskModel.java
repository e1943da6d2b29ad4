/*
 * Plain holder of the settings every task shares: an enable flag, a name, a repeat count and an
 * interval, each written through a setter; TaskPingModel builds on it.
 */
package com.evrerel.ping.model;

/**
 * 任务的通用配置：是否启用、名称、重复次数和间隔（秒）
 */
public class TaskModel {
    /**
     * Enable and taskName are written here but have no getters in this class.
     */
    private int enable;
    private String taskName;
    private int repeat;
    private int interVal;

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getInterVal() {
        return interVal;
    }

    public void setInterVal(int interVal) {
        this.interVal = interVal;
    }
}
