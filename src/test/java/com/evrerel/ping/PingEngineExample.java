/*
 * Polls the plug-in from the test thread every half second in a fixed order: it idles the main
 * looper, prints new events, a changed progress KPI and the detail and summary lines, and may send
 * one stop. isTestFinish is read before that output is drained, so the pass that sees the finish
 * still prints the last lines. After the loop the section and final KPIs are printed and
 * teardown4test releases the plug-in.
 */
package com.evrerel.ping;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the engine's part for one Ping task, on Robolectric as the Android host:
 *
 *     mvn test -Dtest=PingEngineExample -Dping.task=FILE [-Dping.out=DIR] [-Dping.lang=CODE] [-Dping.stop=SECONDS]
 *
 * It sets the plug-in up with the task file, runs it, prints what it reports every half second
 * until it finishes (or stops it after SECONDS), prints the KPIs and tears it down.
 */
@RunWith(RobolectricTestRunner.class)
public class PingEngineExample {

    @Test
    public void run() throws Exception {
        // Without the property the test fails at once instead of running a task.
        String task = System.getProperty("ping.task");
        if (task == null) {
            throw new IllegalArgumentException("give the task file with -Dping.task=FILE");
        }
        File out = new File(System.getProperty("ping.out", "target/ping-report"));
        // 0, the default, never stops the run; a value that is not a number makes parseLong throw.
        long stopSeconds = Long.parseLong(System.getProperty("ping.stop", "0"));

        Bundle bundle = new Bundle();
        bundle.putString("taskItemParamPath", new File(task).getAbsolutePath());
        bundle.putString("taskItemOutputPath", new File(out, "ping.summary.csv").getAbsolutePath());
        bundle.putString("OTSLanguageCode", System.getProperty("ping.lang", "zh"));
        bundle.putString("uid", "uid_example");

        PingActivity plugin = new PingActivity();
        System.out.println("setup4test: " + plugin.setup4test(RuntimeEnvironment.getApplication(), bundle));
        plugin.executeTest();
        long start = System.currentTimeMillis();
        // checkStatus2 is read as a growing list, and only entries at or after shownEvents are
        // printed.
        int shownEvents = 0;
        String progress = null;
        boolean finished = false;
        boolean stopped = false;
        while (!finished) {
            Thread.sleep(500);
            // Sampled before the output below is drained, so lines produced just before the finish
            // are still printed on this last pass.
            finished = plugin.isTestFinish();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = plugin.checkStatus2();
            for (; events != null && shownEvents < events.size(); shownEvents++) {
                System.out.println("event: " + events.get(shownEvents));
            }
            // Printed only when the value changes, so a stalled run does not repeat it.
            if (plugin.obtainProgressKPI() != null && !plugin.obtainProgressKPI().equals(progress)) {
                progress = plugin.obtainProgressKPI();
                System.out.println("progress KPI: " + progress);
            }
            // Detail and summary lines are printed in full on each pass; the loop relies on each
            // call giving only lines not yet handed out.
            for (String line : plugin.obtainDetailReportInfo()) {
                System.out.println("detail: " + line);
            }
            for (String line : plugin.obtainSummaryReportInfo()) {
                System.out.println("summary: " + line);
            }
            // stopTask is sent at most once, after stopSeconds have passed, and polling goes on
            // until isTestFinish reports the end.
            if (!finished && !stopped && stopSeconds > 0 && System.currentTimeMillis() - start >= stopSeconds * 1000) {
                System.out.println("stopTask(0)");
                plugin.stopTask(0);
                stopped = true;
            }
        }
        // After a stop the final KPI may print as null; PingActivityTest expects null there.
        System.out.println("section KPI: " + plugin.obtainSectionKPI());
        System.out.println("final KPI: " + plugin.obtainFinalKPI());
        plugin.teardown4test();
    }
}
