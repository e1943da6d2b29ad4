/*
 * Runs a ping measurement over a list of targets and reports it in three forms: progress strings,
 * per-reply detail records and per-target abstract records. startTest, reached through executeImp,
 * checks the network and the packet size, starts a CustomThread, then waits in 50 ms steps until
 * pingComplete is set, the task is interrupted or about five minutes pass. The thread first
 * resolves each target: gateway, DNS server, remote lookup, URL or host:port. It then either
 * spawns ping or ping6 and parses the output in getPingResult and parseResult, or drives a native
 * TCP ping and parses its polled lines in parseResultNative. Counters in StatisticsModel and
 * progress values in TestSettings are shared static state that these methods update in place, and
 * the final KPI line is built from them when the thread ends.
 */
package com.evrerel.ping.thread;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.chinamobile.ots.nativemethod.OTSCapacityNativeMethod;
import com.evrerel.ping.PingActivity;
import com.evrerel.ping.handler.DetailReportManipulate;
import com.evrerel.ping.handler.PingDetailReportInfo;
import com.evrerel.ping.model.StatisticsModel;
import com.evrerel.ping.model.TaskModel;
import com.evrerel.ping.model.TaskPingModel;
import com.evrerel.ping.task.DataTaskEvent;
import com.evrerel.ping.task.TaskCallback;
import com.evrerel.ping.test.ServiceGetRemoteurlInterface;
import com.evrerel.ping.test.ServiceGetRemoteurlThread;
import com.evrerel.ping.util.LanguageManager;
import com.evrerel.ping.util.NetWorkUtilInApk;
import com.evrerel.ping.util.OTSLog;
import com.evrerel.ping.util.PingTaskInfo;
import com.evrerel.ping.util.TestSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BaseTask whose executeImp blocks the calling thread for the whole run, while the actual
 * pinging happens on the inner CustomThread; the two sides coordinate only through the
 * pingComplete, isFinish and isTestInterrupt flags.
 */
public class PingTest extends BaseTask {
    /**
     * Static, so it is shared by every instance; obtainGateway sets it to "gateway" on each call
     * and the target loop clears it to "" before each target.
     */
    public static String gateWayAddr = "--";
    /**
     * Holds "dnsserver" while the current target is the DNS-server entry, so that getPingResult
     * reports the address as "dnsserver" rather than the resolved IP; reset to "--" before each
     * target.
     */
    public String DNSServerAddr = "--";
    /**
     * ttl and returnSize hold the last reply parsed by parseResult; tcpReplies counts TCP reply
     * lines for the current target and, when still zero at the summary, forces the success rate to
     * "0%".
     */
    private int ttl, returnSize, tcpReplies = 0;
    /**
     * Round-trip time in ms of the last parsed reply, 0 when it could not be parsed; it is also
     * appended as the "cost" value in the summary strings.
     */
    private float time;
    private String returnIp, TAG = "PingTest";
    private TaskPingModel pingModel;
    /**
     * Copied from the model once in the constructor and used to build every ping command line.
     */
    private int pingCount, pingInterval, packageSize, timeout, ttlSize;
    /**
     * ip lists the targets for the normal mode and ipSegment the addresses for segment mode;
     * isTestSegment chooses which list CustomThread walks.
     */
    private String[] ip, ipSegment;
    private static final String TRUNC_TAG = "truncated";
    private int ipCount;
    private CustomThread thread;
    /**
     * Static start of the current run, set in startTest; parseResult measures a failure's elapsed
     * time from it.
     */
    public static long startTime;
    /**
     * Static name of the host being pinged, written before each ping run and TCP run, so that
     * startTest can record a failure for it when the wait times out.
     */
    public static String pingaddr;
    public static String reportDir = "/detail_report/internet";
    public static String packageName = "com.dinglicom.autotest.speedtest";
    /**
     * In extended mode, the display name taken from ip0 for the current group; it replaces the
     * pinged host as the address in abstract records.
     */
    public static String url0 = "";
    private Context context;
    private PingDetailReportInfo mDetail;
    private String remoteDownloadUrl = "";
    /**
     * Keeps the TCP polling loop running; the tcpping thread clears it when the native call
     * throws, and the target loop sets it back to true after each target.
     */
    public boolean tcpPolling = true;
    private String msgStr = "";
    /**
     * Ends startTest's wait loop; set at the end of CustomThread.run or right away when startTest
     * rejects the run.
     */
    private boolean pingComplete = false;
    private boolean isTestSegment;//是否测网段；
    /**
     * When true, parseResult returns at once; startTest clears it at the start of each run.
     */
    private boolean hasParseResult = false;
    /**
     * Report file paths created by CustomThread before its first target; they stay empty when the
     * report titles could not be created.
     */
    private String abstractReportFilePath = "";
    private String detailReportFilePath = "";
    /**
     * Replies counted for the current target; the normal-mode loop resets it per target, and
     * progressPercent is oneTestCount / repeat * 100, so 2 of 4 gives "50".
     */
    private int oneTestCount = 0;
    /**
     * Settings snapshot, also written as the closing abstract entry; getPingResult skips progress
     * strings while it is null, as after clear.
     */
    private TestConfigObj testConfig = null;
    private boolean isSuccess;
    /**
     * Becomes "success" once any target yields an average rtt; the final KPI line is full only in
     * that case, otherwise its rate and average are "0".
     */
    private String isSuccessForKpi = "fail";
    /**
     * Per-target average rtt in ms; created in startTest just before the thread starts, and
     * averaged by getAvgTime for the KPI.
     */
    private List<Double> avgList;
    public OTSCapacityNativeMethod nativeMethod;
    private DecimalFormat percentFormat = new DecimalFormat("#.##");
    /**
     * singleCount is the number of normal-mode targets and urlCount the 1-based position of the
     * current one; sectionPercent = urlCount / singleCount * 100, so target 3 of 4 gives "75".
     */
    private int singleCount = 0, urlCount = 0;//每个域名结束进度
    /**
     * In extended mode, the index into ip0 of the current group; it starts at 0 and only moves
     * forward.
     */
    private int groupIndex;
    PingTaskInfo taskInfo = null;

    /**
     * Reads all ping settings from the model, which must be a TaskPingModel, and keeps the report
     * handler only when it is a PingDetailReportInfo, leaving mDetail null otherwise.
     */
    public PingTest(ContextWrapper context, TaskModel model, TaskCallback callback, int repeatTimes,
                    DetailReportManipulate mDetail) {
        super(context, model, callback, repeatTimes);
        pingModel = (TaskPingModel) model;
        nativeMethod = new OTSCapacityNativeMethod();
        pingCount = pingModel.getPingCount();
        pingInterval = mModel.getInterVal();
        // ping's -s option takes the payload size, so 28 is taken off the configured packet size:
        // 64 gives -s 36, and any size under 28 becomes negative, which startTest rejects before
        // pinging.
        packageSize = pingModel.getSize() - 28;
        timeout = pingModel.getTimeout();
        ttlSize = pingModel.getTtlSize();


        // Same values as the fields above, bundled so that they can be written to the abstract
        // report when the run ends.
        testConfig = new TestConfigObj();
        testConfig.pingCount = pingCount;
        testConfig.pingInterval = pingInterval;
        testConfig.packageSize = packageSize;
        testConfig.ttlSize = ttlSize;
        testConfig.timeout = timeout;

        ip = pingModel.getIp();
        ipCount = pingModel.getIpCount();
        ipSegment = pingModel.getIpSegment();
        isTestSegment = pingModel.isTestSegment();
        this.repeatTimes = repeatTimes;

        this.context = context;
        if (mDetail instanceof PingDetailReportInfo)
            this.mDetail = (PingDetailReportInfo) mDetail;


    }

    /**
     * Drops the references held for a run and resets the detail handler; it is meant for after the
     * run, since CustomThread and parseResult read these fields while a test is running.
     */
    public void clear() {
        pingModel = null;
        ip = null;
        ipSegment = null;
        thread = null;
        context = null;
        if (mDetail != null) {
            mDetail.reset();
            mDetail = null;
        }
        testConfig = null;
    }

    @Override
    public void executeImp() {
        startTest();
    }

    /**
     * Plain holder of the five ping settings; it is passed whole to addAbstractReportDetail as the
     * closing record of the abstract report.
     */
    public class TestConfigObj {
        public int pingCount;
        public int pingInterval;
        public int packageSize;
        public int ttlSize;

        public int timeout;
    }

    /**
     * Synchronized because both the ping thread and startTest's timeout path call it. It handles
     * three line forms: a synthetic "address,false" failure, a truncated reply, and a normal "N
     * bytes from host: ... ttl=T time=X ms" reply. It updates the running average, writes one
     * detail record and, for a failure, sends a zero KPI string.
     */
    private synchronized void parseResult(String line, long deltaTime) {
        if (hasParseResult)
            return;
        time = 0;
        ttl = 0;
        // Any line without "false" counts as a success, and pingSuccessCount is raised before
        // parsing, so the divisor of the running average below already includes this reply.
        if(!line.contains("false")) {
            StatisticsModel.pingSuccessCount++;
            if(line.contains(TRUNC_TAG)){
                isSuccess = true;
                String token = "(";
                int idx = line.indexOf(token);
                // Truncated form: the IP lies between the first "(" and the first ")", the size
                // between "data." and "bytes from", and the ttl between "ttl=" and "(truncated)".
                returnIp = line.substring(idx + token.length(), line.indexOf(")"));
                String retSize = line.substring(line.indexOf("data.") + 5, line.indexOf("bytes from"));
                retSize = retSize.trim();
                returnSize = Integer.valueOf(retSize);
                String ttlStr = line.substring(line.indexOf("ttl=") + 4, line.indexOf("(truncated)"));
                ttl = Integer.valueOf(ttlStr.trim());

                // 计算本次结果
                token = "rtt min/avg/max/mdev = ";
                idx = line.indexOf(token);
                if (idx >= 0){
                    String minAvgMaxStr = line.substring(idx + token.length());
                    String[] items = minAvgMaxStr.split("/");
                    if (items != null && items.length > 2) {
                        // items[0] is the min field of "min/avg/max/mdev", so the minimum becomes
                        // this reply's time; without an rtt part the time stays 0.
                        time =  Float.valueOf(items[0]);
                    }
                }
            }
            else {
                isSuccess=true;
                OTSLog.e("returnIp--->", line);
                if (line.contains("bytes from")) {
                    String token = "bytes from";
                    String addr_tmp = line.split(token)[1];
                    addr_tmp = addr_tmp.split(": ")[0];
                    returnIp = addr_tmp.trim();
                    String ttlStr = line.substring(line.indexOf("ttl=") + 4, line.indexOf("time="));// 获取ttl数值
                    ttl = Integer.valueOf(ttlStr.trim());
                    String retSize = line.substring(0, line.indexOf("bytes from"));
                    retSize = retSize.trim();
                    returnSize = Integer.valueOf(retSize);
                    // 计算本次结果
                    try {
                        time = Float.parseFloat(line.split("time=")[1].trim().split(" ms")[0].trim());
                    } catch (NumberFormatException e) {
                        // An unparseable time value is recorded as 0 ms rather than dropping the
                        // reply.
                        time = 0;
                    }
                }

            }
        }
        else {
            isSuccess = false;
            // Failure lines are built as "address,false", so the text before the first comma is
            // the address.
            returnIp = line.split(",")[0].trim();
        }
        try {
            if (isSuccess) {
                // 计算平均值.
                StatisticsModel.pingAveTime = (int) (StatisticsModel.pingAveTime + (time - StatisticsModel.pingAveTime)
                        / StatisticsModel.pingSuccessCount);

                msgStr = String.format(DataTaskEvent.PING_TYPE_SUCCESS.toString(), (int) (time));


                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                mDetail.fillDetailRecord(sdf.format(new Date()), returnIp, returnSize, time, ttl);//填充明细记录
                mDetail.addDetailReportDetail(detailReportFilePath);   //写入明细记录
                mDetail.reset();
            } else {
                OTSLog.e("", "-returnIPAddress->"+line+"-->"+returnIp);
                // A failure reports the time elapsed since startTest began in place of a
                // round-trip time, and the KPI string carries zero counts and "fail".
                long deltaTime2 = System.currentTimeMillis() - startTime;
                msgStr = String.format(DataTaskEvent.PING_TYPE_FAILURE.toString(), (int) deltaTime2);
                String su="|0$0$0(%)$0(ms)$fail|kpi";

                sendEventChange("|result" + su);
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                mDetail.fillDetailRecord(sdf.format(new Date()), returnIp, returnSize, 0.0, 0.0);//填充明细记录
                mDetail.addDetailReportDetail(detailReportFilePath);   //写入明细记录
                mDetail.reset();
                OTSLog.i("111--","msgStr  ping测试失败      ------>"+msgStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs apart from the caller so parseResult does not block; one second later it marks the
        // task finished when an interrupt was requested.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000l);
                    if (isTestInterrupt) {
                        isFinish = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 开始Ping
     */
    public void startTest() {


        // Publishes the run's parameters first, so the listener sees count, size and address count
        // before any ping output.
        StatisticsModel.pingCount = pingCount;
        sendEventChange(eventPrefix + DataTaskEvent.PING_TYPE_START.toString());
        sendEventChange("pingcount-" + pingCount);
        sendEventChange("packageSize-" + packageSize);
        sendEventChange("pingaddress: " + ipCount);


        //开始ping的过程
        pingComplete = false;
        startTime = System.currentTimeMillis();
        // Resets the per-run flags before the thread exists, so a second run of the same instance
        // starts with parsing enabled.
        hasParseResult = false;
        thread = new CustomThread();
        // 测试 无网络连接情况
        if (!NetWorkUtilInApk.isNetworkAvailable(context)) {
            // Without a network the thread is never started; pingComplete is set right away, so
            // the wait loop below exits on its first check.
            sendEventChange(LanguageManager.getInstance().getString("ping_fail_plz_check_net"));
            String su="|0$0$0(%)$0(ms)$fail|kpi";

            sendEventChange("|result" + su);
            pingComplete = true;
        } else {
            // 测试包大小小于28字节,接下来的测试失败率100%
            if (packageSize < 0) {
                sendEventChange(LanguageManager.getInstance().getString("ping_fail_plz_package_cant_less_twenty_eight"));
                String su="|0$0$0(%)$0(ms)$fail|kpi";

                sendEventChange("|result" + su);
                pingComplete = true;
            } else {
                // avgList must exist before thread.start, since the thread appends to it; it is
                // created only on this path.
                avgList = new ArrayList<Double>();
                thread.start();
            }
        }

        // 超过5分钟就强制停止测试。每次间隔50毫秒.
        int count = 12000/2;
        // 12000 / 2 = 6000 passes of 50 ms each, which is 300000 ms, or five minutes, before the
        // wait gives up.
        while (!isTestInterrupt && !pingComplete && count > 0) {
            count--;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the wait ran out without the ping thread completing and without an
        // interrupt; the current target is recorded as failed.
        if (!pingComplete && !isTestInterrupt) {
            // The synthetic line goes through parseResult's failure branch, writing a zero detail
            // record and a fail KPI for the address in pingaddr.
            parseResult(pingaddr + ",false", startTime);
            OTSLog.i(TAG, "ping thread has been interrupted");
        }

        // After a timeout with no interrupt, isFinish is not set here; only completion or an
        // interrupt set it on this path.
        if (pingComplete || isTestInterrupt) {
            isFinish = true;
        }

    }

    /**
     * 获取网关
     */
    protected String obtainGateway() {
        // Runs getprop through sh, returns the first output line and ends the shell. The result is
        // null if nothing is printed and "" if the exec fails.
        String gateway = "";
        // Every call overwrites the static gateWayAddr with the literal "gateway".
        gateWayAddr = "gateway";
        Process process;
        try {
            // Runs getprop through sh instead of exec-ing getprop directly; only the first output
            // line is read, and the shell is destroyed without waiting for it.
            process = Runtime.getRuntime().exec("sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream()); //利用Runtime.exec启动一个进程，并得到其的输出流
            os.write("getprop dhcp.wlan0.gateway".getBytes()); //往该进程里写入命令
            os.writeBytes("\n");
            os.flush();
            BufferedReader read_success = new BufferedReader(new InputStreamReader(process.getInputStream())); //用于处理指令执行正确的返回值
            gateway = read_success.readLine();
            read_success.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gateway;
    }

    /**
     * 判断目标地址是否为空，为空时记录失败结果
     *
     * @param ipUrl 需要检测的地址
     */
    public boolean isAddressEmpty(String ipUrl,String reportUrl) {
        boolean isurl = false;
        String currentping;

        // The name is compared case-insensitively, so "Gateway" or "GATEWAY" is reported as
        // "gateway".
        if(reportUrl.toLowerCase().equals("gateway"))
            currentping = "gateway";
        else
            currentping = reportUrl;

        // 地址为空
        if (ipUrl == null || ipUrl.equals("")) {
            // An empty address sets testProcess to "2202" and writes a 100% loss abstract record;
            // returning true makes the callers replace ipUrl with "--", which skips the target.
            PingActivity.testProcess = "2202";
            failureRecord(currentping);
            if (!isFinish){
                // Unless the task has finished, it sends the same localized summary that a real
                // run would produce, with zero sent, zero received, 100% loss and zero rtt values.
                String result2 = new StringBuilder().append(LanguageManager.getInstance().getString("target_address")).append(currentping).append(",").
                        append(LanguageManager.getInstance().getString("complete_ping_package_size")).append(this.packageSize).append(", ").
                        append(LanguageManager.getInstance().getString("send")).append(": ").append(0).append(", ").
                        append(LanguageManager.getInstance().getString("receive")).append(": ").append(0).append(", ").
                        append(LanguageManager.getInstance().getString("loss_rate")).append(": ").append("100%").append(", ").
                        append(LanguageManager.getInstance().getString("cost")).append(this.time).toString();

                String exec_res_rtt = new StringBuilder().append(LanguageManager.getInstance().getString("shortest")).append(": ").append(0).
                        append("ms, ").append(LanguageManager.getInstance().getString("max")).append(": ").append(0).
                        append("ms,").append(LanguageManager.getInstance().getString("average")).append(": ").append(0).append("ms").toString();
                sendEventChange(result2 + ", " + exec_res_rtt + "|result");
            }
            isurl = true;
        }
        return isurl;
    }

    /**
     * Averages the per-target rtt averages and returns two decimals plus "(ms)". For example, 12.3
     * and 14.1 give "13.2(ms)". An empty list, when no target answered, gives "0(ms)".
     */
    private String getAvgTime() {
        double totalTime = 0;
        for (int i = 0; i < avgList.size(); i++) {
            totalTime += avgList.get(i);
        }
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(avgList.isEmpty() ? 0 : totalTime / avgList.size()) + "(ms)";
    }

    /**
     * Writes the abstract record for a target that produced no usable reply: 0% success, zero min,
     * max and avg, 100% loss. In extended mode the group name from url0 replaces the address, and
     * nothing is written once the task has finished.
     */
    private void failureRecord(String currentping) {
        String url;
        if (TestSettings.PingSetting.isExtPing) {
            url = url0;
        } else {
            url = currentping;
        }

        if (!isFinish) {
            try {
                PingDetailReportInfo.abstractRecord ar = mDetail.new abstractRecord();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                ar.time = df.format(System.currentTimeMillis());
                ar.address = url.trim();
                ar.network = NetWorkUtilInApk.getCurrentNetworkType(mContext);
                ar.successRate="0%";
                ar.min="0";
                ar.max="0";
                ar.avg="0";
                ar.packetLossRate="100%";

                if(ar.isfill()) {
                    // sectionPercent is updated only when it was already set and the target count
                    // is non-zero; with urlCount 3 and singleCount 4 it becomes "75".
                    if (singleCount != 0 && TestSettings.sectionPercent != null) {
                        TestSettings.sectionPercent = percentFormat.format((double) (urlCount) / singleCount * 100);//测试进度
                    }
                    mDetail.addAbstractReportDetail(ar, abstractReportFilePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 利用Java的runtime机制执行命令
     */
    private String getPingResult(String cmd, String currentping, int size,int j) {
        // Runs the command, reads its stdout line by line and returns all lines joined with ";".
        // Reply lines drive progress strings and parseResult, the statistics line yields sent,
        // received and loss, and the rtt line yields the result string and the abstract record;
        // any exception ends the reading, and the process is destroyed.
        Process process = null;
        BufferedReader read = null;
        // pingaddr is set to the host before the extended-mode lookup below can change currentping
        // into a display name.
        pingaddr = currentping;

        if (TestSettings.PingSetting.isExtPing) {
            int entryGroup = Integer.parseInt(TestSettings.PingSetting.ip[j].substring(TestSettings.PingSetting.ip[j].indexOf("$") + 1));
            // obtainUrl has already moved groupIndex forward for the same entry j, so here it
            // normally matches and only picks the display name from ip0. groupIndex grows by at most
            // one per call, so the "$" indexes in ip have to rise in steps of one.
            if (groupIndex == entryGroup) {
                currentping = TestSettings.PingSetting.ip0[groupIndex];
            } else {
                groupIndex++;
                currentping = TestSettings.PingSetting.ip0[groupIndex];
            }
        }

        StringBuilder sb = new StringBuilder();
        OTSLog.i("111--", "Ping命令语句cmd = " + cmd);
        try {
            process = Runtime.getRuntime().exec(cmd);
            read = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "", returnIPAddress = "";
            String result1 = "", result_total = "", temp[];
            String ping_repeatTime = "", ping_packageSize = "", ping_address_count = "1", ping_address = "";
            String send = "", receive = "", lost = "", time = "", singleSuccess = "0%";

            // This first read consumes the first output line, so that line never reaches sb, the
            // parser or sendEventChange.
            if (read.readLine() == null) {
                OTSLog.i("111--", "cmd返回原始结果为空= ");
            }

            while ((line = read.readLine()) != null) {
                //	总体流程：1、获取cmd流。2、解析参数  3、界面刷新  4、获取执行结果  5、结果解析。
                OTSLog.i("111--", "cmd返回原始结果 = " + line);
                sb.append(line + ";");
                // A reply line must contain all three markers; any other line takes the else
                // branch and still sends a progress string.
                if (line.contains("bytes from") && line.contains("ttl=") && line.contains("time=")) {//解析正常返回值
                    //解析心跳包

                    StatisticsModel.pingCurrent++;
                    oneTestCount++;
                    if (testConfig != null) {
                        // The counter is capped at pingCount times the number of configured
                        // entries: with 4 pings and 3 entries it stops at 12.
                        if (StatisticsModel.pingCurrent > testConfig.pingCount * TestSettings.PingSetting.ip.length) {
                            StatisticsModel.pingCurrent = testConfig.pingCount * TestSettings.PingSetting.ip.length;
                        }
                    } else {
                        StatisticsModel.pingCurrent = 1;
                    }

                    singleSuccess = "100(%)";//成功率统计
                    if (line.startsWith(" "))
                        line = line.substring(1);
                    //当前结果处理
                    if (testConfig != null) {
                        // The overall progress has one decimal: 5 of 12 replies gives "41.7". The
                        // divisor uses the configured ip list length even in segment mode.
                        String rates = new DecimalFormat("0.0").format(((double) StatisticsModel.pingCurrent / (testConfig.pingCount * TestSettings.PingSetting.ip.length)) * 100);
                        // Format: |target$count$--$time$rate(%)$success|progress. For "time=12.3
                        // ms" the time field becomes "12.3 (ms)", because only "ms" is replaced.
                        String su_a = "|" + currentping + "$" + StatisticsModel.pingCurrent + "$" + "--" + "$" + line
                                .split("time=")[1].replace("ms", "(ms)") + "$"
                                + rates + "(%)" + "$" + singleSuccess;

                        su_a += "|progress";
                        // The progress of the current target relative to the repeat setting; 2
                        // replies with repeat 4 give "50".
                        TestSettings.progressPercent = percentFormat.format(((double) oneTestCount / TestSettings.PingSetting.repeat) * 100);//测试进度
                        sendEventChange(su_a);
                        OTSLog.i("123456", "progressStr = " + su_a);
                    }

                    if (!isFinish)
                        parseResult(line, this.startTime);
                } else {
                    if (testConfig != null) {
                        String su_b = "";
                        // A line that arrives before any reply shows the counter as 1 rather than
                        // 0; its rate is the raw unrounded double.
                        if (StatisticsModel.pingCurrent == 0) {
                            su_b = "|" + currentping + "$" + 1;
                        } else
                            su_b = "|" + currentping + "$" + StatisticsModel.pingCurrent;

                        //当前结果处理
                        su_b += "$" + "--" + "$" + "0" + "(ms)" + "$" + (((double) StatisticsModel.pingCurrent / (testConfig.pingCount * TestSettings.PingSetting.ip.length)) * 100) + "(%)" + "$"
                                + singleSuccess;

                        su_b += "|progress";
                        OTSLog.i("123456", "progressStr = " + su_b);
                        sendEventChange(su_b);
                    }

                }

                // avg is reset on every line, so it only carries a value on the rtt line itself.
                String avg = "0(ms)";
                // Each description line fills one field and continue skips the rest of the loop
                // body, so such lines are not echoed and the describe string is built on a later
                // line.
                if (line.contains("ping次数为:")) {
                    ping_repeatTime = Integer.parseInt(line.split("ping次数为:")[1].trim()) + "次";
                    continue;
                } else if (line.contains("ping数据包大小:")) {
                    ping_packageSize = Integer.parseInt(line.split("ping数据包大小:")[1].trim()) + "byte";
                    continue;
                } else if (line.contains("ping地址数目:")) {
                    ping_address_count = Integer.parseInt(line.split("ping地址数目:")[1].trim()) + "个";
                    continue;
                } else if (line.contains("正在ping:")) {
                    ping_address = line.split("正在ping:")[1].trim();
                    continue;
                } else if (line.contains("packets transmitted") && line.contains("received")) {
                    // For "4 packets transmitted, 4 received, 0% packet loss, time 3004ms",
                    // splitting on commas gives send "4", receive "4", lost "0%" and time
                    // "3004ms".
                    temp = line.split(":");
                    String res = temp[temp.length - 1];
                    String[] resArray;
                    resArray = res.split(",");
                    for (String s : resArray) {
                        if (s.contains("packets transmitted"))
                            send = s.split("packets transmitted")[0].trim();
                        else if (s.contains("received"))
                            receive = s.split("received")[0].trim();
                        else if (s.contains("packet loss"))
                            lost = s.split("packet loss")[0].trim();
                        else if (s.contains("time"))
                            time = s.split("time")[1].trim();
                    }
                    if (!isFinish) {
                        result1 = new StringBuilder().append(LanguageManager.getInstance().getString("target_address")).append(currentping).append(",").
                                append(LanguageManager.getInstance().getString("complete_ping_package_size")).append(this.packageSize).append(", ").
                                append(LanguageManager.getInstance().getString("send")).append(": ").append(send).append(", ")
                                .append(LanguageManager.getInstance().getString("receive")).append(": ").append(receive).
                                        append(", ").append(LanguageManager.getInstance().getString("loss_rate")).append(": ").append(lost).
                                        append(", ").append(LanguageManager.getInstance().getString("cost")).append(time).toString();
                        OTSLog.i("111--", "ping执行结果总结 = " + result1);
                    }

                    // A statistics line without a received count leaves receive empty; parseInt
                    // then throws, and the outer catch ends reading of this output.
                    int receivedCount = Integer.parseInt(receive);

                    // A target with zero replies is recorded as failed only when its name came
                    // from the earlier "--- host ping statistics ---" line; a received count above
                    // zero adds to the IP success count instead.
                    if (receivedCount == 0 && !returnIPAddress.equals("")) {
                        StatisticsModel.pingFailedCount_IP++;
                        if (!isFinish) {
                            parseResult(returnIPAddress + ",false", this.startTime);
                        }
                        failureRecord(currentping);
                    } else if (receivedCount > 0) {
                        StatisticsModel.pingSuccessCount_IP++;
                    }
                } else if (line.contains("rtt min/avg/max/mdev =")) {
                    // For "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms", the text between "=" and
                    // "ms" splits on "/" into min 1.1, avg 2.2, max 3.3 and mdev 0.4.
                    String tem = line.split("=")[1].split("ms")[0].trim();
                    temp = tem.split("\\/");
                    avg = temp[1] + "(ms)";
                    if(!isFinish) {
                        String exec_res_rtt = new StringBuilder().append(LanguageManager.getInstance().getString("shortest")).append(": ").append(temp[0]).append("ms, ").
                                append(LanguageManager.getInstance().getString("max")).append(": ").append(temp[2]).append("ms,").
                                append(LanguageManager.getInstance().getString("average")).append(": ").append(temp[1]).append("ms").toString();
                        result_total = result1 + ", " + exec_res_rtt;
                    }
                    // Received over sent, rounded to a whole percent, with "0%" when nothing was
                    // sent: 3 of 4 gives "75%" and 2 of 3 gives "67%". It reads send and receive
                    // from the statistics line that precedes the rtt line.
                    String successRate = new DecimalFormat("0").format(Double.parseDouble(send)==0?0:Double.parseDouble(receive)/Double.parseDouble(send)*100) + "%";

                    if(!isFinish){
                        String url;
                        if (TestSettings.PingSetting.isExtPing) {
                            url = url0;
                        } else {
                            url = currentping;
                        }

                        // The DNS-server entry is reported as "dnsserver" in place of the resolved
                        // IP, and this takes precedence over the extended-mode name.
                        if (DNSServerAddr.toLowerCase().equals("dnsserver"))
                            url = "dnsserver";

                        try {
                            PingDetailReportInfo.abstractRecord ar = Objects.requireNonNull(mDetail).new abstractRecord();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                            ar.time = df.format(System.currentTimeMillis());
                            ar.address = url.trim();
                            ar.network = NetWorkUtilInApk.getCurrentNetworkType(mContext);
                            ar.successRate=successRate;
                            ar.min=temp[0];
                            ar.max=temp[2];
                            ar.avg=temp[1];
                            // An empty loss value, when no statistics line was seen, is written as
                            // "0%".
                            ar.packetLossRate=(lost.equals("")) ? "0%" : lost;

                            if(ar.isfill()) {
                                if (singleCount != 0 && TestSettings.sectionPercent != null) {
                                    TestSettings.sectionPercent = percentFormat.format((double) (urlCount) / singleCount * 100);//测试进度
                                }
                                mDetail.addAbstractReportDetail(ar, abstractReportFilePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // ping_address_count starts as "1", so the describe string needs only the count,
                // size and address lines.
                if (!ping_repeatTime.equals("") && !ping_packageSize.equals("") && !ping_address_count.equals("") && !ping_address.equals("") ) {
                    String desc = new StringBuilder().append(LanguageManager.getInstance().getString("numberOfTask")).append(ping_address_count).append(", ").
                            append(LanguageManager.getInstance().getString("current_ip")).append(ping_address).append(", ").
                            append(LanguageManager.getInstance().getString("repeat_count")).append(ping_repeatTime).append(", ").
                            append(LanguageManager.getInstance().getString("package_size")).append(ping_packageSize).toString();
                    sendEventChange(desc + "|describe");//解析ping描述
                }

                // result_total is first set on the rtt line; from then on, this adds the target's
                // average to avgList, marks the KPI as success and sends the summary as a result.
                if (!result_total.equals("")) {
                    avgList.add(Double.parseDouble(avg.replace("(ms)", "")));
                    isSuccessForKpi = "success";
                    sendEventChange(result_total + "|result"); //Ping返回值
                }

                sendEventChange(line);
                // The name between "---" and "ping statistics ---" is kept so that a zero-reply
                // statistics line can be recorded against it.
                if (line.contains("ping statistics ---"))
                    returnIPAddress = line.split("ping statistics ---")[0].split("---")[1].trim();
            }// while 结束

            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            OTSLog.i("123456", "getresult = " + e.getMessage());
        } finally {
            if (process != null)
                process.destroy();
        }
        return sb.toString();
    }

    /**
     * Rejects text that ping could take as an option (a leading "-") or that Runtime.exec(String),
     * which splits its command on whitespace, would break into extra arguments.
     */
    private static boolean isPingTarget(String host) {
        if (host == null || host.isEmpty() || host.startsWith("-"))
            return false;
        for (int k = 0; k < host.length(); k++) {
            if (Character.isWhitespace(host.charAt(k)))
                return false;
        }
        return true;
    }

    public String intToIp(int paramInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(paramInt & 0xFF).append(".");
        sb.append(paramInt >> 8 & 0xFF).append(".");
        sb.append(paramInt >> 16 & 0xFF).append(".");
        sb.append(paramInt >> 24 & 0xFF);
        return sb.toString();
    }

    /**
     * Walks the targets one after another on its own thread, and receives remote-lookup results
     * through the ServiceGetRemoteurlInterface callback.
     */
    class CustomThread extends Thread implements ServiceGetRemoteurlInterface {

        /**
         * ipUrl is the resolved target of the current pass, and "--" marks it to be skipped;
         * tcpHost and port hold the two halves of a host:port target.
         */
        private String ipUrl = "";
        private String port = "";
        private String tcpHost="";
        @Override
        public void run() {
            if (!PingTest.this.isFinish) {
                try {
                    // Both report files are created once, before any target, and every record
                    // write of the run uses these paths.
                    abstractReportFilePath = PingTest.this.mDetail.createAbstractReportTitle();
                    detailReportFilePath = PingTest.this.mDetail.createDetailReportTitle();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // Segment mode pings each usable address in ipSegment, skipping entries with "--",
            // "N/A" or text isPingTarget rejects without the 200 ms pause.
            if (isTestSegment) {
                StatisticsModel.pingCount_IP = ipSegment.length;
                for (int i = 0; i < ipSegment.length; i++) {
                    if (isTestInterrupt)
                        break;
                    if (!ipSegment[i].contains("--") && !ipSegment[i].contains("N/A") && isPingTarget(ipSegment[i])) {
                        sendEventChange("ipAddress:" + ipSegment[i]);
                        String cmd = "ping -c " + PingTest.this.pingCount + " -i " + pingInterval + " -w " + timeout + " -s " + packageSize + " -t " + ttlSize + " " + ipSegment[i];

                        getPingResult(cmd, ipSegment[i], PingTest.this.packageSize,i);
                        if (isTestInterrupt)
                            break;
                        // Segment mode zeroes the success and progress counters after each
                        // address, so parseResult's running average restarts per address.
                        StatisticsModel.pingSuccessCount = 0;
                        StatisticsModel.pingCurrent = 0;
                    } else {
                        continue;
                    }
                    try {
                        sleep(200); // 一次ping操作结束后，停留200毫秒再进行下个
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (ip != null) {
                singleCount = ip.length;//一共有多少个域名
                for (int j = 0; j < ip.length; j++) {
                    urlCount = j + 1;

                    if (isTestInterrupt)
                        break;
                    // Each target starts from its own name and codes, a skipped one's successor too.
                    gateWayAddr = "";
                    DNSServerAddr = "--";
                    PingActivity.businessProcess = "200";
                    PingActivity.testProcess = "200";
                    oneTestCount=0;
                    String cmd;
                    // Sets ipUrl, and in extended mode url0, for this entry; an unusable result
                    // comes back as "--".
                    obtainUrl(ip[j]);

                    if (!ipUrl.equals("--") && !ipUrl.contains("N/A")) {
                        sendEventChange("ipAddress:" + ipUrl);
                        // Exactly one colon means host:port for TCP ping, so "example.com:80" goes
                        // here; an IPv6 address such as "fe80::1" splits into three parts and goes
                        // to ping6 below.
                        if(ipUrl.contains(":")&&ipUrl.split(":").length==2){//TCP
                            tcpHost=ipUrl.split(":")[0];
                            pingaddr = ipUrl;
                            port=ipUrl.split(":")[1];
                            // The native call runs on its own thread while this thread polls its
                            // output, so the loop below can stop it on failure, on completion or
                            // on interrupt.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if(PingTest.this.nativeMethod!=null){
                                        // Starts a fresh result list before tcpping runs, so the
                                        // polling loop below sees only this target's lines. If
                                        // tcpping throws, tcpPolling becomes false and the polling
                                        // loop ends.
                                        PingTaskInfo.getInstance().addExcueteResult(new CopyOnWriteArrayList<String>());
                                        try {
                                            PingTest.this.nativeMethod.tcpping(tcpHost, port, Integer.toString(PingTest.this.pingCount), TestSettings.dexClassLoader);
                                        } catch (Exception e) {
                                            PingActivity.businessProcess = "1001";
                                            tcpPolling = false;
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                            List<String> handledLines = new ArrayList<String>();
                            OTSLog.i("111--","tcp进入while  ------>");
                            // Polls the shared native result list every 500 ms. Lines already
                            // handled are kept in handledLines and removed from the list before each
                            // pass, so every line is reported and parsed only once. The loop ends
                            // once it has handled an unreachable or unknown host or the min/avg/max
                            // summary, or when the task finishes or is interrupted.
                            while (tcpPolling) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (PingTaskInfo.getInstance().getExcueteResult() != null && PingTaskInfo.getInstance().getExcueteResult().size() > 0) {
                                    PingTaskInfo.getInstance().getExcueteResult().removeAll(handledLines);
                                    for (String str : PingTaskInfo.getInstance().getExcueteResult()) {
                                        sendEventChange(str);//TCP返回值
                                        parseResultNative(str);//解析心跳包
                                        handledLines.add(str);
                                    }
                                    OTSLog.i("111--","tcp进入while  11------>"+PingTaskInfo.getInstance().getExcueteResult());
                                    if (handledLines.toString().toLowerCase().contains("network is unreachable")||
                                            handledLines.toString().toLowerCase().contains("not known")) {
                                        // An unreachable or unknown host stops the native ping,
                                        // counts as one attempt, sets the target's progress to
                                        // "100%" and records a failure unless the task was
                                        // interrupted.
                                        nativeMethod.stoptcpping();
                                        //TCP返回失败
                                        StatisticsModel.pingCurrent++;
                                        TestSettings.progressPercent = "100%";
                                        if(!isTestInterrupt)
                                            failureRecord(ipUrl);
                                        break;
                                    }else if (handledLines.toString().toLowerCase().contains("min/avg/max")) {
                                        // The min/avg/max summary marks a completed TCP run;
                                        // parseResultNative has already written its abstract
                                        // record by this point.
                                        nativeMethod.stoptcpping();
                                        break;
                                    }
                                }

                                if (isFinish || isTestInterrupt) {
                                    nativeMethod.stoptcpping();
                                    break;
                                }
                            }

                            OTSLog.i("111--","tcp跳出while  11------>");

                        }else {
                            // Everything that is not host:port goes to the command-line ping, and
                            // text that isPingTarget rejects is recorded as a failure without
                            // being run.
                            if (isPingTarget(ipUrl)) {
                                if (ipUrl.contains(":") && ipUrl.split(":").length > 2) {
                                    cmd = "ping6 -c " + pingCount + " -i " + pingInterval + " -w " + timeout + " -s " + packageSize + " -t " + ttlSize + " " + ipUrl;
                                } else {
                                    cmd = "ping -c " + pingCount + " -i " + pingInterval + " -w " + timeout + " -s " + packageSize + " -t " + ttlSize + " " + ipUrl;
                                }

                                if(!isTestInterrupt)
                                    getPingResult(cmd, ipUrl, PingTest.this.packageSize,j);
                            } else if (!isTestInterrupt) {
                                failureRecord(ipUrl);
                            }
                        }
                    } else {
                        // A skipped target still advances the section progress: j = 1 of 4 targets
                        // gives "50".
                        if (singleCount != 0 && TestSettings.sectionPercent != null) {//源头出错可能导致/0
                            TestSettings.sectionPercent = percentFormat.format(((double) (j + 1) / singleCount) * 100);//测试进度
                        }
                        continue;
                    }
                    // The TCP path can clear tcpPolling, so it is set back before the next target.
                    tcpPolling = true;
                    // The reply count is per target, so it is cleared before the next entry.
                    tcpReplies = 0;
                    try {
                        sleep(200); // 一次ping操作结束后，停留200毫秒再进行下个
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (isTestInterrupt) {
                        break;
                    }
                }
            }

            // The KPI line is built only when the run was not already marked finished, and the
            // success count is capped at the attempt count so the rate cannot exceed 100%.
            if(!isFinish) {
                if (StatisticsModel.pingSuccessCount > StatisticsModel.pingCurrent) {
                    StatisticsModel.pingSuccessCount = StatisticsModel.pingCurrent;
                }

                String su;
                if (isSuccessForKpi.contains("success")) {
                    // Format: |entries$total pings$success rate(%)$average$flag|kpi. With 2
                    // entries and 4 pings the total is 8, and 6 successes of 8 attempts give
                    // "75(%)".
                    su = "|" + TestSettings.PingSetting.ip.length + "$" + StatisticsModel.pingCount * TestSettings.PingSetting.ip.length + "$" +
                            new DecimalFormat("#.##").format(((double)StatisticsModel.pingSuccessCount / StatisticsModel.pingCurrent)*100) + "(%)" + "$" + getAvgTime() + "$" + isSuccessForKpi + "|kpi";
                } else {
                    su = "|" + TestSettings.PingSetting.ip.length + "$" + StatisticsModel.pingCount * TestSettings.PingSetting.ip.length + "$0$0$" + isSuccessForKpi + "|kpi";
                }

                OTSLog.i("111--", "kpiString = " + su);
                sendEventChange("|result" + su);

                try {
                    //ping结束写入详情报告的总体记录
                    if(TestSettings.PingSetting.ip != null && TestSettings.PingSetting.ip.length > 0)
                        mDetail.setFinalKPI(getAvgTime(),TestSettings.PingSetting.ip.length);

                    mDetail.addAbstractReportDetail(testConfig, abstractReportFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Setting all three flags ends startTest's wait loop and marks the task finished,
            // whether the run completed or was interrupted.
            isTestInterrupt = true;
            isFinish = true;
            pingComplete = true;
        }

        @Override
        public void remoteUrlDownResult(String url) {
            // Called by ServiceGetRemoteurlThread; obtainUrl polls this field until it is
            // non-empty or the task finishes.
            remoteDownloadUrl = url;
        }

        private void obtainUrl(String urlAddress) {
            if (TestSettings.PingSetting.isExtPing) {
                // The host is the text before "$"; an extended entry without "$" makes substring
                // throw.
                ipUrl = urlAddress.substring(0, urlAddress.indexOf("$")).trim();
                // Extended entries look like "host$index". The host part is pinged, and the index
                // picks the reported name from ip0. groupIndex advances by one when the index
                // changes, so indexes must be consecutive and in order.
                int entryGroup = Integer.parseInt(urlAddress.substring(urlAddress.indexOf("$") + 1));
                if (groupIndex == entryGroup) {
                    url0 = TestSettings.PingSetting.ip0[groupIndex];
                } else {
                    groupIndex++;
                    url0 = TestSettings.PingSetting.ip0[groupIndex];
                }
            } else {
                ipUrl = urlAddress;
            }

            // A "gateway" entry is replaced by the value from getprop, and an empty result becomes
            // "--" through isAddressEmpty.
            if (urlAddress.toLowerCase().equals("gateway")) {
                ipUrl = obtainGateway();
                if (isAddressEmpty(ipUrl, urlAddress)) {
                    ipUrl = "--";
                }
            }

            if (urlAddress.toLowerCase().equals("dnsserver")) {
                DNSServerAddr = urlAddress;
                ipUrl = obtainDnsServer();
            }
            if (ipUrl.toLowerCase().contains("getctphttpurl")) {
                remoteDownloadUrl = "";
                ServiceGetRemoteurlThread remoteUrlThread = new ServiceGetRemoteurlThread(ipUrl, this);
                remoteUrlThread.start();
                // Waits in 100 ms steps for the callback to deliver a value, and gives up only
                // when the task finishes.
                while ((remoteDownloadUrl == null && !isFinish) || (remoteDownloadUrl.equals("") && !isFinish)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A failed lookup sets testProcess to "2014" and clears ipUrl, so isAddressEmpty
                // records the failure and the target is skipped as "--".
                if ("failed".equals(remoteDownloadUrl)) {
                    sendEventChange(LanguageManager.getInstance().getString("yi_wjxzljhqsb") + "\r\n");
                    PingActivity.testProcess = "2014";
                    ipUrl = null;
                    if (isAddressEmpty(ipUrl, urlAddress)) {
                        ipUrl = "--";
                    }
                } else if (remoteDownloadUrl.toLowerCase().equals("gateway")) {
                    sendEventChange(LanguageManager.getInstance().getString("yi_log_9") + "\r\n");
                    ipUrl = obtainGateway();
                    if (isAddressEmpty(ipUrl, remoteDownloadUrl)) {
                        ipUrl = "--";
                    }
                } else {
                    sendEventChange(LanguageManager.getInstance().getString("yi_log_8", remoteDownloadUrl) + "\r\n");
                    ipUrl = remoteDownloadUrl;
                }
            }

            try {
                if (ipUrl.toLowerCase().contains("http://") || ipUrl.toLowerCase().contains("https://")) {
                    ipUrl = ipUrl.split("/")[2];
                } else {
                    if (ipUrl.contains("/"))
                        ipUrl = ipUrl.split("/")[0];
                }
            } catch (Exception e) {
                ipUrl = "--";
            }
        }

        /**
         * Reads the DHCP values when Wi-Fi is connected and the net.dns properties otherwise, and
         * returns the first entry; an empty list makes get(0) throw.
         */
        private String obtainDnsServer() {
            List<String> Dnsaddr;
            if (NetWorkUtilInApk.isWifiConnected(mContext)) {
                Dnsaddr = getDnsServerAddrByWifi();
            } else {
                Dnsaddr = getDnsServerAddrByCMD();
            }
            return Dnsaddr.get(0).trim();

        }

        /**
         * Handles two kinds of native output line: a per-reply "response from" line, which updates
         * the counters and writes a detail record, and a multi-line summary containing "ok", which
         * writes the result string and the abstract record.
         */
        private void parseResultNative(String res){
            double delay =0;
            if(res.contains("response from")){//解析正常返回值
                String ip ;
                StatisticsModel.pingSuccessCount++;
                StatisticsModel.pingCurrent++;
                oneTestCount++;
                tcpReplies++;
                // The IP is taken from two characters after the first "m" up to the first comma,
                // and the delay from four characters after the first "i" up to "ms", or up to the
                // end of the line when "ms" is absent.
                ip = res.substring(res.indexOf("m") + 2, res.indexOf(",")).trim();
                try {
                    delay = Double.parseDouble(res.substring(res.indexOf("i") + 4, res.indexOf("ms")).trim());
                } catch (Exception e) {
                    if (!res.contains("ms"))
                        delay = Double.parseDouble(res.substring(res.indexOf("i") + 4, res.length()).trim());
                }
                TestSettings.progressPercent = percentFormat.format(((double)oneTestCount/TestSettings.PingSetting.repeat) * 100);//测试进度
                try{
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                    mDetail.fillDetailRecord(sdf.format(new Date()), ip, 0, delay, 0.0);//填充明细记录
                    mDetail.addDetailReportDetail(detailReportFilePath);   //写入明细记录
                    mDetail.reset();

                }catch (Exception e){
                    e.printStackTrace();
                }

            }else if(res.contains("ok")){
                int send,receive;
                String lostRate,minDelay,avgDelay,maxDelay;
                String successRate;
                send = Integer.parseInt(res.split("\n")[1].split(",")[0].split(" ")[0].trim());
                receive = Integer.parseInt(res.split("\n")[1].split(",")[1].split(" ")[1].trim());
                lostRate = res.split("\n")[1].split(",")[2].split(" ")[1].trim();
                minDelay = res.split("\n")[2].split("=")[1].split(" ")[1].split("\\/")[0].trim();
                avgDelay = res.split("\n")[2].split("=")[1].split(" ")[1].split("\\/")[1].trim();
                maxDelay = res.split("\n")[2].split("=")[1].split(" ")[1].split("\\/")[2].trim();
                if(tcpReplies == 0)
                    successRate = "0%";
                else {
                    // The success rate uses integer division of received over sent. For
                    // example, 3 received of 4 gives 75%. No reply line (tcpReplies) gives "0%".
                    successRate = receive * 100 / send + "%";
                }

                // An average of "nan" means no reply was timed; it sets testProcess to "2301" and
                // leaves avgList and the KPI flag unchanged.
                if (!avgDelay.contains("nan")) {
                    avgList.add(Double.parseDouble(avgDelay.replace("(ms)", "")));
                    isSuccessForKpi="success";
                }else
                    PingActivity.testProcess = "2301";


                try {
                    if (!isFinish){
                        String result2 = new StringBuilder().append(LanguageManager.getInstance().getString("target_address")).append(ipUrl).append(",").
                                append(LanguageManager.getInstance().getString("complete_ping_package_size")).append(PingTest.this.packageSize).append(", ").
                                append(LanguageManager.getInstance().getString("send")).append(": ").append(send).append(", ")
                                .append(LanguageManager.getInstance().getString("receive")).append(": ").append(receive).
                                        append(", ").append(LanguageManager.getInstance().getString("loss_rate")).append(": ").append((int) Double.parseDouble(lostRate)).append("%").
                                        append(", ").append(LanguageManager.getInstance().getString("cost")).append(PingTest.this.time).toString();




                        String exec_res_rtt = new StringBuilder().append(LanguageManager.getInstance().getString("shortest")).append(": ").append(
                                minDelay.contains("999999999999999.0") ? "0" : minDelay).
                                append("ms, ").append(LanguageManager.getInstance().getString("max")).append(": ").append(maxDelay).
                                append("ms,").append(LanguageManager.getInstance().getString("average")).append(": ")
                                .append(avgDelay.toLowerCase().contains("nan") ? "0" : avgDelay).append("ms").toString();


                        sendEventChange(result2 + ", " + exec_res_rtt + "|result"); //Ping返回值
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!isFinish) {
                    String url;
                    if (TestSettings.PingSetting.isExtPing) {
                        url = url0;
                    } else {
                        url = ipUrl;
                    }

                    try {
                        PingDetailReportInfo.abstractRecord ar = mDetail.new abstractRecord();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        ar.time = df.format(System.currentTimeMillis());
                        ar.address = url;
                        ar.network = NetWorkUtilInApk.getCurrentNetworkType(mContext);
                        ar.successRate = successRate;
                        ar.min = minDelay.contains("999999999999999.0") ? "0" : minDelay;
                        ar.max = maxDelay;
                        ar.avg = avgDelay.toLowerCase().contains("nan") ? "0" : avgDelay;
                        // A loss of "0.00" becomes "0%", and any other loss is truncated to a
                        // whole percent: "33.33" gives "33%".
                        ar.packetLossRate = lostRate.equals("0.00") ? "0%" : (int) Double.parseDouble(lostRate)+"%";
                        if(ar.isfill()) {
                            if (singleCount != 0 && TestSettings.sectionPercent != null) {
                                TestSettings.sectionPercent = percentFormat.format(((double)(urlCount) / singleCount) * 100);//测试进度
                            }
                            mDetail.addAbstractReportDetail(ar, abstractReportFilePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    public List<String> getDnsServerAddrByCMD() {
        List<String> Dnslist = new ArrayList<String>();
        int dnsCount = 3; // 只取两个 DNS
        String cmd = "";
        Process localProcess = null;
        BufferedReader read = null;
        // i takes the values 1 and 2, reading net.dns1 and net.dns2; a failed exec adds "--" and
        // returns whatever has been collected so far.
        for (int i = 1; i < dnsCount; i++) {
            try {
                cmd = "getprop net.dns" + i;
                localProcess = Runtime.getRuntime().exec(cmd);
                read = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
                String line = "";
                while ((line = read.readLine()) != null) {
                    if (line != "")
                        Dnslist.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Dnslist.add("--");
                return Dnslist;
            } finally {
                try {
                    if (read != null) {
                        // The process is destroyed only when a reader was opened, so that the
                        // child started for each property does not outlive its read.
                        read.close();
                        if (localProcess != null)
                            localProcess.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return Dnslist;
    }

    public List<String> getDnsServerAddrByWifi() {
        List<String> Dnslist = new ArrayList<String>();
        try {
            WifiManager wifim = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dnsinfo = wifim.getDhcpInfo();
            if (dnsinfo != null && !"".equals(dnsinfo)) {
                Dnslist.add(this.intToIp(dnsinfo.dns1));
                if(!intToIp(dnsinfo.dns2).equals("0.0.0.0"))
                    Dnslist.add(this.intToIp(dnsinfo.dns2));
            } else
                Dnslist.add("--");
        } catch (Exception e) {
            e.printStackTrace();
            Dnslist.add("--");
        }
        return Dnslist;
    }
}
