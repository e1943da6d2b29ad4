/*
 * Collects ping results and turns them into report rows, which go into the shared
 * `TestSettings.summaryReport` and `TestSettings.detailReport` lists rather than into the files
 * directly. Each reply is recorded through `fillDetailRecord` and held in `mrecPing` until
 * `addDetailReportDetail` joins all of them into one detail entry. Per-address summaries pass
 * through `addAbstractReportDetail`, which also publishes a "$"-separated progress string on
 * `PingActivity`. The title methods create the report directories and files first, and `reset`
 * empties the buffered lists between runs.
 */
package com.evrerel.ping.handler;

import android.content.Context;

import com.evrerel.ping.PingActivity;
import com.evrerel.ping.model.StatisticsModel;
import com.evrerel.ping.thread.PingTest;
import com.evrerel.ping.util.LanguageManager;
import com.evrerel.ping.util.StringUtil;
import com.evrerel.ping.util.TestSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PingDetailReportInfo extends DetailReportManipulate {
    public PingDetailReportInfo(Context context) {
        super(context);
    }

    /**
     * Buffered rows for the current run; both lists grow until `reset` is called.
     */
    public List<summaryTitle> msumTitle = new ArrayList<summaryTitle>();
    public List<detailRecord> mrecPing = new ArrayList<detailRecord>();

    /**
     * Nothing else clears these lists, so call this before a new run or earlier rows are reported
     * again.
     */
    public void reset() {
        msumTitle.clear();
        mrecPing.clear();
    }

    public class summaryTitle {
        public String network = "";
        public String address = "";
        public String delay = "";
    }

    /**
     * One ping reply with every value already turned into text for a CSV-style row.
     */
    public class detailRecord {
        public String time;
        public String address;
        public String size;
        public String ttl;
        public String delay;
    }

    /**
     * Updates the live progress string on `PingActivity`, then buffers the reply; `delay` and
     * `ttl` are truncated toward zero by the int casts, so 12.9 ms is stored as "12".
     */
    public void fillDetailRecord(String time, String address, int size,
                                 double delay, double ttl) {
        // Elapsed time since `PingTest.startTime`; the long division by 1000 drops the remainder,
        // so 2500 ms is shown as 2 seconds.
        long progresstime = System.currentTimeMillis() - PingTest.startTime;
        // Fields are "$"-separated: target address, ping count, elapsed seconds, delay in ms and
        // overall percent.
        PingActivity.progressKPI = PingTest.pingaddr + "$" + StatisticsModel.pingCurrent + "$" + StringUtil.decFormat.format(progresstime / 1000) + "(s)" + "$" + (int) delay + "(ms)" + "$" + TestSettings.progressPercent + "(%)";
        detailRecord rec = new detailRecord();
        rec.time = time;
        rec.address = address;
        rec.size = size + "";
        rec.delay = (int) delay + "";
        rec.ttl = (int) ttl + "";
        mrecPing.add(rec);
    }

    /*
     * add detail records to report
     */
    public void addDetailReportDetail(String filePath) {
        // With no buffered replies no entry is added; the list is not cleared afterwards.
        if (mrecPing.size() > 0) {
            flushDetailRecord(mrecPing);
        }
    }

    /**
     * Publishes the section KPI string from the summary record, then appends its row to the
     * summary list; failures to open the file are only printed.
     */
    public void addAbstractReportDetail(abstractRecord ar, String filePath) {
        // Fields are "$"-separated: average, address, success rate, packet loss, maximum and
        // section percent.
        PingActivity.sectionKPI = ar.avg + "$" + ar.address + "$" + ar.successRate + "$" + ar.packetLossRate + "$" + ar.max + "$" + TestSettings.sectionPercent + "(%)";
        FileOutputStream writer = null;
        try {
            // Append mode leaves earlier file content in place and creates the file if it is
            // absent.
            writer = new FileOutputStream(filePath, true);
            flushAbstractRecord(ar, writer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a "Test Scenario" block of label,value lines from the test settings, with labels
     * looked up through `LanguageManager`, and adds it as one summary entry; the stream is only
     * opened and closed.
     */
    public void addAbstractReportDetail(PingTest.TestConfigObj testConfigObj, String filePath) {
        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(filePath, true);
            String repeatTimes = LanguageManager.getInstance().getString("repeatTimes");
            String interval = LanguageManager.getInstance().getString("interval");
            String packageSize = LanguageManager.getInstance().getString("packageSize");
            String ttlSize = LanguageManager.getInstance().getString("ttlSize");
            String timeout = LanguageManager.getInstance().getString("timeout");

            String repeatTimesLine = repeatTimes + "," + testConfigObj.pingCount + "\r\n";
            String intervalLine = interval + "," + testConfigObj.pingInterval + "\r\n";
            String packageSizeLine = packageSize + "," + testConfigObj.packageSize + "\r\n";
            String ttlSizeLine = ttlSize + "," + testConfigObj.ttlSize + "\r\n";
            String timeoutLine = timeout + "," + testConfigObj.timeout + "\r\n";

            // Lines end in "\r\n" and the block starts with a blank line, so it stands apart from
            // the rows before it.
            String content = "\r\n--- Test Scenario ---\r\n" + repeatTimesLine + intervalLine + packageSizeLine + ttlSizeLine + timeoutLine;

            TestSettings.summaryReport.add(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes sure the summary file's parent directories exist and the file can be opened, then
     * queues the localized title row; the path is returned even if opening failed.
     */
    public String createAbstractReportTitle() {
        String filename = TestSettings.abstractReportFilePath;
        File file = new File(filename);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(filename, true);
            // The "|summaryTitle" suffix marks this entry as the header row.
            TestSettings.summaryReport.add(LanguageManager.getInstance().getString("abstractReportTitleWithoutNet") + "|summaryTitle");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.flush();
                } catch (IOException e) {

                }
                try {
                    writer.close();
                } catch (IOException e) {

                }
            }

        }
        return filename;
    }

    /*
     * add title for report
     */
    public String createDetailReportTitle() {
        // Same steps as the summary title, using the detail file path and the detail list.
        String filename = TestSettings.detailReportFilePath;
        File file = new File(filename);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(filename, true);
            String detailReportTitle = LanguageManager.getInstance().getString("detailReportTitleWithoutNet");

            // The "|detailTitle" suffix marks this entry as the header row.
            TestSettings.detailReport.add(detailReportTitle + "|detailTitle");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.flush();
                } catch (IOException e) {

                }
                try {
                    writer.close();
                } catch (IOException e) {

                }
            }
        }
        return filename;
    }

    public void flush() {
    }


    /*
     * add summary row to report
     */


    void flushAbstractRecord(abstractRecord ar,
                             FileOutputStream writer) {

        // When `PingTest.gateWayAddr` is the literal "gateway", that word replaces the record's
        // address in the row.
        StringBuilder cell = new StringBuilder();
        String address;
        if (PingTest.gateWayAddr.equals("gateway")) {
            address = "gateway";
        } else {
            address = ar.address;
        }
        // Column order: time, network, address, success rate, max, min, avg, packet loss, then the
        // business and test process values from `PingActivity`.
        cell.append(ar.time + "," + ar.network + ","
                + address + ","
                + ar.successRate + "," + ar.max + ","
                + ar.min + "," + ar.avg + ","
                + ar.packetLossRate + ","
                + PingActivity.businessProcess + "," + PingActivity.testProcess);

        // Tagged "|summaryContent" so content rows can be told from the title row.
        TestSettings.summaryReport.add(cell.toString() + "|summaryContent");
    }

    void flushDetailRecord(List<detailRecord> realRec) {
        StringBuilder cell = new StringBuilder();
        StringBuilder cellWithoutNet = new StringBuilder();
        for (int i = 0; i < realRec.size(); i++) {
            detailRecord rec = realRec.get(i);
            cell.append(rec.time + "," + rec.address + ","
                    + rec.size + "," + rec.ttl + "," + rec.delay + "," + "\r\n");
            // A line break goes only between records, so the entry has no trailing newline; for
            // two records it holds "row1\r\nrow2".
            cellWithoutNet.append((i == 0 ? "" : "\r\n") + rec.time + "," + rec.address + ","
                    + rec.size + "," + rec.ttl + "," + rec.delay);
        }

        // All records in the list go into one detailReport entry, a line each, tagged
        // "|detailContent" after the "|" so the kind of row can be told apart.
        TestSettings.detailReport.add(cellWithoutNet.toString() + "|detailContent");
    }

    public void readDetailFile(long time) {
    }

    /**
     * Summary values for one address, all kept as text.
     */
    public class abstractRecord {
        public String time;
        public String address;
        public String successRate;
        public String max;
        public String min;
        public String avg;
        public String packetLossRate;
        public String network;


        /**
         * True only when all seven fields below are non-null; `network` is not checked.
         */
        public boolean isfill() {
            boolean ret = true;
            ret = ret && (time != null);
            ret = ret && (address != null);
            ret = ret && (successRate != null);
            ret = ret && (max != null);
            ret = ret && (min != null);
            ret = ret && (avg != null);
            ret = ret && (packetLossRate != null);
            return ret;
        }

        /**
         * The labels after "avg" are fixed text with no values after them.
         */
        public String toString() {
            return "time-->" + time
                    + "--address-->" + address + "--successRate-->"
                    + successRate + "--max-->" + max + "--min-->" + min
                    + "--avg-->" + avg
                    + "--gpsCoordinate-->--tacAndPci-->--lacAndCid-->--signalStrength-->--networkStandard-->--sinr-->";
        }
    }

    /**
     * Publishes the final KPI string; `finalAvgTime` is taken as already formatted.
     */
    public void setFinalKPI(String finalAvgTime, int addressCount) {
        String successrate;
        // A zero ping count would divide by zero, so that case reports "0(%)" instead.
        if (StatisticsModel.pingCurrent != 0) {
            successrate = (StatisticsModel.pingSuccessCount / StatisticsModel.pingCurrent * 100) + "(%)";
        } else {
            successrate = "0(%)";
        }
        // Fields are "$"-separated: address count, current ping count, success rate, average
        // delay (finalAvgTime already ends in "(ms)").
        PingActivity.finalKPI = addressCount + "$" + StatisticsModel.pingCurrent + "$" + successrate + "$" + finalAvgTime;
    }
}
