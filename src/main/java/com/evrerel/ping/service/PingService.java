/*
 * Runs one ping test on a background thread and relays its events to the app. onStart starts
 * TestThread, which calls doTest; doTest builds a TaskPingModel from TestSettings.PingSetting,
 * creates and starts a PingTest, then polls doneCurrentTask until onCallTestStop sets it. Task
 * events come back through the TaskCallback methods, get a timestamp, are stored in ShowInfo's
 * data and are broadcast with the testeventupdate action. Stopping goes through
 * interruptBaseService, which sets isStopPressed and either stops the task or sets mInterrupt, and
 * serviceFinish reports when it is done. These plain boolean flags are shared between the caller's
 * thread and the test thread.
 */
package com.evrerel.ping.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.evrerel.ping.handler.DetailReportManipulate;
import com.evrerel.ping.handler.PingDetailReportInfo;
import com.evrerel.ping.model.TaskEvent;
import com.evrerel.ping.model.TaskPingModel;
import com.evrerel.ping.task.ShowInfo;
import com.evrerel.ping.task.TaskCallback;
import com.evrerel.ping.task.TaskType;
import com.evrerel.ping.thread.PingTest;
import com.evrerel.ping.util.OTSLog;
import com.evrerel.ping.util.TestSettings;

import java.text.SimpleDateFormat;

/**
 * 执行任务的主要服务类
 */
public class PingService implements TaskCallback {

    private static final String TAG = "BaseService";
    /**
     * Set by onCallTestStop or by doTest's no-task branch; doTest waits on it and clears it once
     * the wait ends.
     */
    private boolean doneCurrentTask = false;
    private PingTest mCurrTask = null;
    private Context mContext;
    /**
     * Read by serviceFinish while no PingTest exists; set by interruptBaseService, or by a result
     * message that arrives after stop.
     */
    private boolean mInterrupt = false;
    /**
     * Once true, TestThread skips the run and doTest creates no task; only onStart clears it.
     */
    private boolean isStopPressed = false;

    /**
     * Captured in onStart so that release can clear its event data; sendEventChange reads
     * ShowInfo.getInstance() directly instead.
     */
    private ShowInfo showInfo = null;
    private String currTaskType = TaskType.Ping;

    /**
     * Passed to each PingTest; stop and release reset it and set it to null, so a doTest after
     * either of them passes null.
     */
    protected DetailReportManipulate mDetail;

    public PingService(Context context) {
        mContext = context;
        mDetail = new PingDetailReportInfo(mContext);
    }


    /**
     * Runs on whatever thread the task reports from, so the one-second sleep in sendEventChange
     * holds that thread.
     */
    @Override
    public void onEventChange(String eventInfo) {
        sendEventChange(eventInfo);
    }

    @Override
    public void onSendSplitLine() {
        sendSplitLine();
    }

    /**
     * Clears the stop state and drops the previous task before starting a fresh thread;
     * doneCurrentTask is not reset here because doTest clears it after each wait.
     */
    public void onStart(){
        showInfo = ShowInfo.getInstance();
        mInterrupt = false;
        isStopPressed = false;
        mCurrTask = null;
        new Thread(new TestThread()).start();
    }

    /**
     * Requests the interrupt first, then resets the report; it does not wait for the test thread,
     * and mContext is kept, so late broadcasts still go out.
     */
    public void stop() {
        interruptBaseService();
        OTSLog.e(TAG, "-----testservice onDestroy");
        if (mDetail != null)
            mDetail.reset();

        mDetail = null;
    }

    /**
     * Before a PingTest exists this reports mInterrupt, which becomes true once a "|result" message
     * arrives after stop was pressed, or at once when stop is pressed before a PingTest exists.
     */
    public boolean serviceFinish() {
        // Once a task exists, mInterrupt no longer counts; the task's own pingFinish decides.
        return mCurrTask != null ? mCurrTask.pingFinish() : mInterrupt;
    }


    /**
     * 执行具体的测试任务
     */
    private synchronized void doTest() {
        try {
            // If stop was already pressed, no task is created and the wait below ends at once.
            if (currTaskType.equals(TaskType.Ping) && !isStopPressed) {
                // 根据测试设置配置Ping参数
                TaskPingModel pingModel = new TaskPingModel();
                // Repeat is fixed at 1, and the user's repeat setting becomes the ping count
                // instead.
                pingModel.setEnable(1);
                pingModel.setRepeat(1);
                pingModel.setTaskName("Ping");
                pingModel.setPingCount(TestSettings.PingSetting.repeat);
                pingModel.setInterVal(TestSettings.PingSetting.interval);
                pingModel.setSize(TestSettings.PingSetting.size);
                pingModel.setTtlSize(TestSettings.PingSetting.ttlSize);
                pingModel.setTimeout(TestSettings.PingSetting.timeout);
                pingModel.setIpCount(TestSettings.PingSetting.ipCount);
                pingModel.setIp(TestSettings.PingSetting.ip);
                pingModel.setIpSegment(TestSettings.PingSetting.ipSegment);
                pingModel.setTestSegment(TestSettings.PingSetting.isTestIPSegment);
                // The task gets a ContextWrapper around the service context, not the context
                // itself.
                ContextWrapper context = new ContextWrapper(mContext);
                mCurrTask = new PingTest(context, pingModel, this, 0, mDetail);
                mCurrTask.startTask();

            } else {
                doneCurrentTask = true;
            }

            // Ends when onCallTestStop, or a stop before the task was created, sets
            // doneCurrentTask, polled every 500 ms. The flag is cleared afterwards so the next run
            // waits again.
            while (!doneCurrentTask) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            doneCurrentTask = false;
            // This passes through sendEventChange and so gets a timestamp; after a 2 s pause a
            // split line closes this run in the event log.
            sendEventChange("Task Finished");
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendSplitLine();
        } catch (Exception e) {
            // Any exception, including one from building PingTest, ends doTest quietly, and
            // TestThread still broadcasts that the job is done.
            e.printStackTrace();
        }
    }

    /**
     * isStopPressed also makes sendEventChange set mInterrupt on the next "|result" message. With
     * no task to stop, no such message comes, so mInterrupt is set here.
     */
    public void interruptBaseService() {
        if (mCurrTask != null) {
            mCurrTask.stopTask();
        } else {
            mInterrupt = true;
        }
        isStopPressed = true;
    }

    /**
     * Unlike stop, this does not interrupt the task: it clears the task, wipes ShowInfo's stored
     * events and drops the context, after which no broadcasts are sent.
     */
    public void release() {

        if (mCurrTask != null) {
            mCurrTask.clear();
            mCurrTask = null;
        }

        if (showInfo != null) {
            if(showInfo.data != null) {
                showInfo.data.clearTaskEvent();
                showInfo.data = null;
            }
            showInfo = null;
        }
        if (mDetail != null) {
            mDetail.reset();
            mDetail = null;
        }

        mContext = null;
    }


    @Override
    public void onCallTestStop(String saveFilePath) {
        // The save path is ignored; this only ends doTest's wait loop.
        doneCurrentTask = true;
    }

    /**
     * 发送消息处理
     *
     * @param msg
     */
    private void sendEventChange(String msg) {

        if (msg != null) {
            // Empty, result and progress messages pass through unchanged; any other message gets a
            // local "yyyy-MM-dd HH:mm:ss: " prefix and a trailing newline, so "Start" becomes
            // "<timestamp>: Start\n".
            if (msg.equals("") || msg.contains("|result") || msg.endsWith("|progress")) {

            } else {
                msg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System
                        .currentTimeMillis()) + ": " + msg + "\n";
            }

            Intent updateintent = new Intent();
            updateintent.setAction("com.wlantour.testeventupdate");
            updateintent.putExtra("eventValue", msg);
            //get log
            if (ShowInfo.getInstance().data != null) {
                ShowInfo.getInstance().data.addTaskEvent(getEventEntity(msg));
            }

            if (mContext != null)
                mContext.sendBroadcast(updateintent);

            // Each result message holds the calling task thread for 1 s. Here a stop during a task
            // turns into mInterrupt.
            if(msg.contains("|result")){
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(isStopPressed)
                    mInterrupt = true;
            }
        }
    }

    private void sendSplitLine() {

        String message = "\t \t";
        try {
            // Any failure here, for example when ShowInfo data is null, is swallowed, so the
            // broadcast below still happens.
            ShowInfo.getInstance().data.addTaskEvent(getEventEntity(message));
        } catch (Exception e) {
        }
        Intent updateintent = new Intent();
        updateintent.setAction("com.wlantour.testeventupdate");
        updateintent.putExtra("eventValue", message);
        if (mContext != null)
            mContext.sendBroadcast(updateintent);
    }

    /**
     * Each event is tagged with the current task type, which is always Ping here.
     */
    private TaskEvent getEventEntity(String event) {
        return new TaskEvent(currTaskType, event);
    }


    /**
     * If stop was pressed before this thread ran, nothing runs and no job-done broadcast is sent.
     */
    public class TestThread implements Runnable {
        @Override
        public void run() {
            if (!isStopPressed) {
                doTest();
                //任务执行完毕
                Intent noticeJobdone = new Intent("com.wlantour.notifytestjobdone");
                // The extra named for a file path carries the task type string.
                noticeJobdone.putExtra("com.wlantour.createRcuFilePath", currTaskType);
                if (mContext != null)
                    mContext.sendBroadcast(noticeJobdone);
                OTSLog.e(TAG, "----BaseService stop sucess-----");
            }
        }
    }

}
