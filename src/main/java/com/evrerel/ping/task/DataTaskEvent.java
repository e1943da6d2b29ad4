package com.evrerel.ping.task;

/**
 * Ping event texts. SUCCESS takes the delay and FAILURE the elapsed time, both in ms.
 */
public enum DataTaskEvent {
    PING_TYPE_START("Ping start"),
    PING_TYPE_SUCCESS("Ping success, delay %d ms"),
    PING_TYPE_FAILURE("Ping failure, after %d ms");

    private final String text;

    DataTaskEvent(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
