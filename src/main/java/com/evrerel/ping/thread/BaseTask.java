/*
 * Runs a task model's repeat loop and reports through a TaskCallback. startTask calls
 * taskExecute.run directly, not on a new thread, so it blocks the caller until taskExecuteImp
 * returns. Each round after the first waits the model's interval and emits a split line; every
 * round then calls executeImp and spins until isFinish is set. After the loop, onCallTestStop is
 * sent. stopTask sets the volatile isTestInterrupt flag, which the loop checks between rounds and
 * during the interval delay.
 */
package com.evrerel.ping.thread;

import android.content.ContextWrapper;
import android.os.Handler;

import com.evrerel.ping.handler.PingDetailReportInfo;
import com.evrerel.ping.model.TaskModel;
import com.evrerel.ping.task.TaskCallback;

/**
 * 测试工具类
 */
public class BaseTask {

    public String eventPrefix;

    public Handler mHandler;

    public volatile boolean isTestInterrupt = false;

    public boolean isFinish = false;

    public TaskModel mModel;

    protected PingDetailReportInfo mDetail;

    public ContextWrapper mContext;

    // if wifi login need setting this para
    public boolean isWlanLogining = false;
    public boolean isWlanLoginSucc = false;

    public TaskCallback mCallback;


    public int repeatTimes;

    public BaseTask() {
    }

    /**
     * index is accepted but not stored, and this constructor leaves mDetail null.
     */
    public BaseTask(ContextWrapper context, TaskModel model,
                    TaskCallback callback, int index) {
        this.mModel = model;
        this.mContext = context;
        this.mCallback = callback;
    }

    public void startTask() {
        isFinish = false;
        if (!isTestInterrupt) {
            new taskExecute().run();
        }
    }

    class taskExecute implements Runnable {
        @Override
        public void run() {
            if (!isTestInterrupt) {
                taskExecuteImp();
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Child should override this function
     */
    public void executeImp() {
    }

    public void taskExecuteImp() {

        for (int runCount = 0; runCount < mModel.getRepeat(); ++runCount) {
            if (isTestInterrupt) {
                break;
            }

            eventPrefix = (runCount + 1) + "-";
            // Execute delay
            if (runCount != 0) {
                // The interval in seconds is split into 100 ms sleeps so a stop is noticed within
                // about 100 ms; an interval of 3 gives 30 sleeps.
                int delayCount = (mModel.getInterVal() * 1000) / 100;
                while (delayCount-- > 0) {
                    if (isTestInterrupt) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isTestInterrupt) {
                    break;
                }

                sendSplitLine();
            }
            executeImp();

            // executeImp, or work it starts, must set isFinish or this loop never ends; a stop
            // does not end this wait, only isFinish does.
            while (!isFinish) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isFinish = false;
        }

        // Sent on an interrupt as well as at the normal end, which releases PingService's wait;
        // isFinish is set after it, so pingFinish becomes true last.
        sendTestStop("");
        isFinish = true;

    }

    public void stopTask() {
        isTestInterrupt = true;
    }

    public void sendSplitLine() {
        mCallback.onSendSplitLine();
    }

    public void sendEventChange(String msg) {
        mCallback.onEventChange(msg);
    }

    public void sendTestStop(String msg) {
        mCallback.onCallTestStop(msg);
    }

    public void release() {
        mModel = null;
        mHandler = null;
        mCallback = null;
        mContext = null;
        mDetail = null;
    }

    public boolean pingFinish() {
        return isFinish;
    }
}
