/*
 * Holds one process-wide list of ping execution results behind a lazily created, synchronized
 * singleton.
 */
package com.evrerel.ping.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class PingTaskInfo {
    private CopyOnWriteArrayList<String> excueteResult;
    private static PingTaskInfo instance;
    public static synchronized PingTaskInfo getInstance() {
        if (instance == null) {
            instance = new PingTaskInfo();
        }
        return instance;
    }



    public void addExcueteResult(CopyOnWriteArrayList<String> excueteResult) {
        // This replaces the list reference instead of appending to it. It must be called before
        // setExcueteResult, which otherwise throws on a null list.
        this.excueteResult = excueteResult;
    }

    public CopyOnWriteArrayList<String> getExcueteResult() {
        return excueteResult;
    }

    public void setExcueteResult(String result) {
        excueteResult.add(result);
    }
}
