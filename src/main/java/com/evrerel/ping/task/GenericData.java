package com.evrerel.ping.task;

import com.evrerel.ping.model.TaskEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of the running task. The service's threads add to it while the engine's thread reads
 * it, so every method holds the lock.
 */
public class GenericData {
    private final List<TaskEvent> taskEvents = new ArrayList<TaskEvent>();

    public synchronized void addTaskEvent(TaskEvent event) {
        taskEvents.add(event);
    }

    /**
     * Gives null for an index that a concurrent clear has taken away.
     */
    public synchronized TaskEvent getTaskEvent(int index) {
        return index < taskEvents.size() ? taskEvents.get(index) : null;
    }

    public synchronized int getTaskEventSize() {
        return taskEvents.size();
    }

    public synchronized void clearTaskEvent() {
        taskEvents.clear();
    }
}
