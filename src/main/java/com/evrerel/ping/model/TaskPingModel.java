/*
 * Adds the Ping settings to TaskModel's common ones: pings per target, packet size, TTL, timeout,
 * the target addresses and address segments, and whether segments are tested, each as an unchecked
 * getter and setter pair.
 */
package com.evrerel.ping.model;

/**
 * Ping任务的配置
 */
public class TaskPingModel extends TaskModel {
    private int pingCount;
    private int size;
    private int ttlSize;
    private int timeout;
    /**
     * ipCount is stored on its own and is never checked against the length of ip.
     */
    private int ipCount;
    /**
     * Both arrays are kept and returned by reference, so a caller that changes one after setIp or
     * setIpSegment changes this model too.
     */
    private String[] ip;
    private String[] ipSegment;
    private boolean testSegment;

    public int getPingCount() {
        return pingCount;
    }

    public void setPingCount(int pingCount) {
        this.pingCount = pingCount;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTtlSize() {
        return ttlSize;
    }

    public void setTtlSize(int ttlSize) {
        this.ttlSize = ttlSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getIpCount() {
        return ipCount;
    }

    public void setIpCount(int ipCount) {
        this.ipCount = ipCount;
    }

    public String[] getIp() {
        return ip;
    }

    public void setIp(String[] ip) {
        this.ip = ip;
    }

    public String[] getIpSegment() {
        return ipSegment;
    }

    public void setIpSegment(String[] ipSegment) {
        this.ipSegment = ipSegment;
    }

    public boolean isTestSegment() {
        return testSegment;
    }

    public void setTestSegment(boolean testSegment) {
        this.testSegment = testSegment;
    }
}
