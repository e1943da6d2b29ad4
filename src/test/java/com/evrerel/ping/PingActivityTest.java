/*
 * Drives the plug-in end to end under Robolectric. Each test writes a task JSON into a temporary
 * folder and hands setup4test its path, an output path and a language code in a Bundle. It then
 * starts executeTest and polls until isTestFinish, collecting the detail and summary lines as they
 * are handed out. Assertions read the event list, the three KPI strings, the collected lines and
 * the ping command log written beside the summary file. tearDown releases the last plug-in a test
 * set up, and tests that run twice tear the first one down themselves.
 */
package com.evrerel.ping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evrerel.ping.util.OTSCTPEncryptionUtil;
import com.evrerel.ping.util.TestSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives PingActivity the way the engine does, against loopback targets only.
 */
@RunWith(RobolectricTestRunner.class)
public class PingActivityTest {
    /**
     * A fresh folder per test holds task.json, the summary CSV path and the ping.ping.log that the
     * plug-in writes there.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PingActivity plugin;
    /**
     * setup does not clear these lists, so each poll adds to what earlier runs in the same test
     * left.
     */
    private final List<String> details = new ArrayList<String>();
    private final List<String> summaries = new ArrayList<String>();

    @After
    public void tearDown() {
        if (plugin != null) {
            plugin.teardown4test();
        }
    }

    /**
     * Builds a 04002 task with addrtype 0, one repeat, 64-byte packets, TTL 32, interval 1 and
     * timeout 5. params is spliced in as further JSON members, so a key such as repeat can appear
     * twice, and the tests expect the later value to win (repeat 2 gives ping -c 2).
     */
    private static String task(String params) {
        return "{\"taskitemid\":\"04002\",\"taskitempara\":{\"addrtype\":0,\"repeat\":1,\"packetsize\":64,"
                + "\"ttl\":32,\"taskinterval\":1,\"timeout\":5," + params + "}}";
    }

    /**
     * inlineParam goes under taskItemParam and, when given, is what setup4test reads: the first
     * test writes only {} to the file and still gets its inline values. Returns what setup4test
     * returns, "success" or "fail".
     */
    private String setup(String taskJson, String languageCode, String inlineParam) throws IOException {
        File taskFile = new File(dir.getRoot(), "task.json");
        Files.write(taskFile.toPath(), taskJson.getBytes(StandardCharsets.UTF_8));
        Bundle bundle = new Bundle();
        bundle.putString("taskItemParamPath", taskFile.getPath());
        bundle.putString("taskItemParam", inlineParam);
        bundle.putString("taskItemOutputPath", new File(dir.getRoot(), "ping.summary.csv").getPath());
        bundle.putString("OTSLanguageCode", languageCode);
        plugin = new PingActivity();
        return plugin.setup4test(RuntimeEnvironment.getApplication(), bundle);
    }

    /**
     * Chinese texts and no inline task, so the task file is what gets read.
     */
    private String setup(String taskJson) throws IOException {
        return setup(taskJson, "zh", null);
    }

    private void run() throws InterruptedException {
        plugin.executeTest();
        waitForFinish();
    }

    /**
     * Fails after 60 s. The extra poll after isTestFinish turns true collects lines handed out at
     * the very end.
     */
    private void waitForFinish() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            assertTrue("the run did not finish", System.currentTimeMillis() < end);
            poll();
        } while (!plugin.isTestFinish());
        poll();
    }

    /**
     * The sleep lets the plug-in's threads move on; idling the main looper runs what was queued on
     * it before the report lists are drained.
     */
    private void poll() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        details.addAll(plugin.obtainDetailReportInfo());
        summaries.addAll(plugin.obtainSummaryReportInfo());
    }

    private String events() {
        return String.join("\n", plugin.checkStatus2());
    }

    /**
     * The tests look for the exact ping command lines in this log.
     */
    private String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir.getRoot(), "ping.ping.log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Binds a free ephemeral loopback port and closes it at once, so a later connect to that
     * number is expected to be refused.
     */
    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        socket.close();
        return socket.getLocalPort();
    }

    private static boolean any(List<String> lines, String part) {
        for (String line : lines) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setupReadsTheTaskInlineOrFromItsFileAndFailsWithoutNetwork() throws Exception {
        // The test expects Addr to be read from this file in the task folder and its CRLF lines to
        // become separate targets.
        Files.write(new File(dir.getRoot(), "addresses.txt").toPath(),
                "127.0.0.1\r\nlocalhost\r\n".getBytes(StandardCharsets.UTF_8));
        // Inline keys are capitalized (TaskItemId, AddrType, TimeOut) while file keys are lower
        // case; setup4test is expected to accept both.
        String inline = "{\"TaskItemId\":\"04002\",\"TaskItemPara\":{\"AddrType\":1,\"Addr\":\"addresses.txt\","
                + "\"Repeat\":3,\"PacketSize\":100,\"TTL\":16,\"TaskInterval\":2,\"TimeOut\":7}}";
        // The file holds only {}, so every value checked below comes from the inline parameter.
        assertEquals("success", setup("{}", "zh", inline));
        assertArrayEquals(new String[]{"127.0.0.1", "localhost"}, TestSettings.PingSetting.ip);
        assertEquals(3, TestSettings.PingSetting.repeat);
        assertEquals(100, TestSettings.PingSetting.size);
        assertEquals(16, TestSettings.PingSetting.ttlSize);
        assertEquals(2, TestSettings.PingSetting.interval);
        assertEquals(7, TestSettings.PingSetting.timeout);
        plugin.teardown4test();

        // read from taskItemParamPath; a task item other than 04002 leaves the Ping settings alone
        assertEquals("success", setup("{\"taskitemid\":\"04001\",\"taskitempara\":{\"addrtype\":0,\"addr\":\"::1\",\"repeat\":9}}"));
        // TestSettings.PingSetting is static and outlives teardown4test, which is why the value
        // from the first setup can still be seen.
        assertEquals(3, TestSettings.PingSetting.repeat);
        plugin.teardown4test();
        assertEquals("success", setup(task("\"addr\":\"::1\",\"repeat\":2")));
        // With addrtype 0 the addr text is the target list itself, here one IPv6 literal.
        assertArrayEquals(new String[]{"::1"}, TestSettings.PingSetting.ip);
        assertEquals(2, TestSettings.PingSetting.repeat);
        plugin.teardown4test();

        Context context = RuntimeEnvironment.getApplication();
        // With every network marked DISCONNECTED, setup4test must return "fail" even for a valid
        // task.
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertEquals("fail", setup(task("\"addr\":\"127.0.0.1\"")));
    }

    @Test
    public void icmpRunReportsEventsKpisAndReports() throws Exception {
        // Two targets with repeat 2 give four pings in all.
        assertEquals("success", setup(task("\"addr\":\"127.0.0.1,localhost\",\"repeat\":2")));
        run();

        String events = events();
        assertTrue(events, events.contains("1-Ping start"));
        // The configured 64 is reported as 36, which is 28 less.
        assertTrue(events, events.contains("目标地址:127.0.0.1,包大小:36, 发送: 2, 接收: 2, 丢包率: 0%"));
        assertTrue(events, events.contains("|result|2$4$100(%)$"));
        assertTrue(events, events.contains("$success|kpi|showNetworkMessageEnd"));
        assertTrue(plugin.obtainProgressKPI(), plugin.obtainProgressKPI().startsWith("localhost$4$"));
        assertTrue(plugin.obtainSectionKPI(), plugin.obtainSectionKPI().matches("[0-9.]+\\$localhost\\$100%\\$0%\\$[0-9.]+\\$100\\(%\\)"));
        assertTrue(plugin.obtainFinalKPI(), plugin.obtainFinalKPI().matches("2\\$4\\$100\\(%\\)\\$[0-9.]+\\(ms\\)"));

        // After the Chinese title line come 2 targets × 2 pings, 4 rows each ending in
        // |detailContent, 5 lines in all.
        assertEquals("时间,地址,包大小(byte),TTL,时延(ms)|detailTitle", details.get(0));
        assertEquals(5, details.size());
        // The expected row shows 44 in the size column, 36 plus 8, and 64 in the TTL column, while
        // the command itself uses -s 36 -t 32.
        assertTrue(details.toString(), details.get(1).matches(".*,127\\.0\\.0\\.1,44,64,\\d+\\|detailContent"));
        // A host name is shown with the address it resolved to in brackets.
        assertTrue(details.toString(), details.get(4).contains(",localhost (127.0.0.1),44,64,"));
        assertEquals("时间,网络,地址,成功率,最大时延(ms),最小时延(ms),平均时延(ms),丢包率,业务过程,测试过程|summaryTitle", summaries.get(0));
        // Under Robolectric the network column reads EDGE; the business and test process columns
        // are 200 for a run that ends normally.
        assertTrue(summaries.toString(), summaries.get(1).matches(".*,EDGE,127\\.0\\.0\\.1,100%,[0-9.]+,[0-9.]+,[0-9.]+,0%,200,200\\|summaryContent"));
        assertTrue(summaries.toString(), summaries.get(2).contains(",EDGE,localhost,100%,"));
        // The fourth summary entry is the scenario block, one CRLF-separated text with the
        // settings as run, packet size again 36.
        assertEquals("\r\n--- Test Scenario ---\r\n重复次数,2\r\n间隔(s),1\r\n包大小(byte),36\r\nTTL,32\r\n超时(s),5\r\n", summaries.get(3));

        String log = log();
        // -c takes repeat, -i the interval, -w the timeout, -s the reduced size and -t the TTL.
        assertTrue(log, log.contains("ping -c 2 -i 1 -w 5 -s 36 -t 32 127.0.0.1"));
    }

    @Test
    public void ipv6TargetGoesThroughPing6() throws Exception {
        setup(task("\"addr\":\"::1\""));
        run();
        String log = log();
        // An IPv6 literal switches the command to ping6 with the same flags.
        assertTrue(log, log.contains("ping6 -c 1 -i 1 -w 5 -s 36 -t 32 ::1"));
        assertTrue(details.toString(), any(details, ",::1,"));
        assertTrue(summaries.toString(), any(summaries, ",::1,100%,"));
    }

    @Test
    public void stopEndsTheRunEarlyAndJobDoneGives1170() throws Exception {
        setup(task("\"addr\":\"127.0.0.1\",\"repeat\":3"));
        plugin.executeTest();
        // One poll gives the run time to get going before the stop arrives.
        poll();
        plugin.stopTask(0);
        // businessProcess is static and is set to 1171 by stopTask itself, before the run has
        // wound down.
        assertEquals("1171", PingActivity.businessProcess);
        long stoppedAt = System.currentTimeMillis();
        waitForFinish();
        // Three pings at a 1 s interval would otherwise need at least 2 s, so this proves the stop
        // cut the run short.
        assertTrue(System.currentTimeMillis() - stoppedAt < 1500);
        // A stopped run leaves no final KPI.
        assertNull(plugin.obtainFinalKPI());
        plugin.teardown4test();

        // the next task's rows start again from 200
        summaries.clear();
        setup(task("\"addr\":\"127.0.0.1\""));
        run();
        // The process columns are back to 200, so the stopped run's 1171 does not carry into the
        // next task's rows.
        assertTrue(summaries.get(1), summaries.get(1).endsWith(",0%,200,200|summaryContent"));
        // businessProcess reaches 1170 only some time after isTestFinish, so the loop keeps
        // polling for up to 30 more rounds, about 6 s.
        for (int i = 0; i < 30 && !"1170".equals(PingActivity.businessProcess); i++) {
            poll();
        }
        assertEquals("1170", PingActivity.businessProcess);
        plugin.teardown4test();

        // a stop before the service's worker has begun its test ends the run too
        setup(task("\"addr\":\"127.0.0.1\""));
        // Holding the lock of the private pingservice object stalls any work that synchronizes on
        // it, so both executeTest and stopTask happen before the worker's test begins.
        Field field = PingActivity.class.getDeclaredField("pingservice");
        field.setAccessible(true);
        synchronized (field.get(plugin)) {
            plugin.executeTest();
            Thread.sleep(200);
            plugin.stopTask(0);
        }
        stoppedAt = System.currentTimeMillis();
        waitForFinish();
        // Even a stop that early must let the run report finished within 1.5 s.
        assertTrue(System.currentTimeMillis() - stoppedAt < 1500);
    }

    @Test
    public void teardownReleasesTheRunAndASecondRunWorks() throws Exception {
        setup(task("\"addr\":\"127.0.0.1\""));
        run();
        plugin.teardown4test();
        // After teardown4test the event list and all three KPIs read null rather than the old
        // run's values.
        assertNull(plugin.checkStatus2());
        assertNull(plugin.obtainProgressKPI());
        assertNull(plugin.obtainSectionKPI());
        assertNull(plugin.obtainFinalKPI());

        details.clear();
        summaries.clear();
        // A new PingActivity must set up again and count only its own single target, giving
        // 1$1$100(%).
        assertEquals("success", setup(task("\"addr\":\"localhost\"")));
        run();
        assertTrue(events(), events().contains("|result|1$1$100(%)$"));
        assertTrue(summaries.toString(), any(summaries, ",localhost,100%,"));
        assertTrue(plugin.obtainFinalKPI(), plugin.obtainFinalKPI().startsWith("1$1$100(%)$"));
    }

    @Test
    public void badPacketSizeAndTargetsFailInTheChosenLanguage() throws Exception {
        // 27 is one below the 28-byte minimum that the failure event names.
        setup(task("\"addr\":\"127.0.0.1\",\"packetsize\":27"));
        run();
        String events = events();
        assertTrue(events, events.contains("Ping失败，包大小不能小于28字节"));
        // A rejected task still ends with an all-zero result event and a fail KPI, and it writes
        // no detail rows.
        assertTrue(events, events.contains("|result|0$0$0(%)$0(ms)$fail|kpi"));
        assertTrue(details.isEmpty());
        plugin.teardown4test();

        // English is chosen here; ",-c" splits into an empty target and "-c", and both are
        // expected to fail while still writing summary rows.
        setup(task("\"addr\":\",-c\""), "en", null);
        run();
        assertEquals("Time,Network,Address,Success Rate,Max Delay(ms),Min Delay(ms),Avg Delay(ms),Loss Rate,Business Process,Test Process|summaryTitle", summaries.get(0));
        // A failed target reports 0 for every delay and 100% loss, yet its process columns stay
        // 200.
        assertTrue(summaries.get(1), summaries.get(1).matches(".*,EDGE,,0%,0,0,0,100%,200,200\\|summaryContent"));
        assertTrue(summaries.get(2), summaries.get(2).contains(",EDGE,-c,0%,0,0,0,100%,"));
        assertTrue(events(), events().contains("$fail|kpi"));
    }

    @Test
    public void extendedPingReportsEachGroupUnderItsName() throws Exception {
        // With isExtPing, addr is a list of one-key objects; each key names a group, and its array
        // holds that group's targets, which may be URLs with a scheme and path.
        setup("{\"taskitemid\":\"04002\",\"taskitempara\":{\"isExtPing\":true,\"repeat\":1,\"packetsize\":64,\"ttl\":32,"
                + "\"taskinterval\":1,\"timeout\":5,\"addr\":[{\"web\":[\"http://127.0.0.1/index.html\",\"localhost/index.html\"]},{\"v6\":[\"::1\"]}]}}");
        run();
        // Three targets give three rows between the title and the scenario block, 5 entries, and
        // each row carries its group name in place of the address.
        assertEquals(5, summaries.size());
        assertTrue(summaries.get(1), summaries.get(1).contains(",web,100%,"));
        assertTrue(summaries.get(2), summaries.get(2).contains(",web,100%,"));
        assertTrue(summaries.get(3), summaries.get(3).contains(",v6,100%,"));
        plugin.teardown4test();

        // the next task, with no isExtPing key, is a plain one again
        setup(task("\"addr\":\"127.0.0.1\""));
        assertArrayEquals(new String[]{"127.0.0.1"}, TestSettings.PingSetting.ip);
    }

    @Test
    public void tcpTargetsArePingedByConnecting() throws Exception {
        // server accepts exactly two connections and then closes, so two of the four connects to
        // it succeed, 50%, while every connect to closed is refused.
        int closed = closedPort();
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                try {
                    server.accept().close();
                    server.accept().close();
                    server.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        acceptor.start();
        // A target with a port, bare or inside an http URL, is pinged by TCP connect, and the
        // URL's path is dropped from the name in the report.
        setup(task("\"addr\":\"127.0.0.1:" + server.getLocalPort() + ",http://127.0.0.1:" + closed + "/x\",\"repeat\":4"));
        run();
        server.close();
        // Only the two successful connects make detail rows, 3 lines with the title, and their
        // size and TTL columns are 0.
        assertEquals(3, details.size());
        assertTrue(details.get(1), details.get(1).matches(".*,127\\.0\\.0\\.1,0,0,\\d+\\|detailContent"));
        assertTrue(summaries.get(1), summaries.get(1).contains(",127.0.0.1:" + server.getLocalPort() + ",50%,"));
        assertTrue(summaries.get(1), summaries.get(1).contains(",50%,200,200|"));
        // The refused target shows 0% success and 100% loss, with 2301 in its test process column
        // in place of 200.
        assertTrue(summaries.get(2), summaries.get(2).contains(",127.0.0.1:" + closed + ",0%,0.00,0,0,100%,200,2301|"));
        assertTrue(plugin.obtainProgressKPI(), plugin.obtainProgressKPI().startsWith("127.0.0.1:" + server.getLocalPort() + "$2$"));
        assertTrue(plugin.obtainFinalKPI(), plugin.obtainFinalKPI().startsWith("2$2$100(%)$"));
    }

    @Test
    public void remoteAddressIsFetchedFromTheCloudServer() throws Exception {
        HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/", exchange -> {
            String request = OTSCTPEncryptionUtil.decode(exchange.getRequestURI().getRawPath().substring(1));
            byte[] body = OTSCTPEncryptionUtil.encode("127.0.0.1").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(request.startsWith("getctphttpurl?type=ping&") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        cloud.start();
        // unserved points at a closed port, so its lookup fails; served reaches the stub server.
        String unserved = "http://127.0.0.1:" + closedPort() + "/getctphttpurl?type=ping";
        String served = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/getctphttpurl?type=ping";
        try {
            setup(task("\"addr\":\"" + unserved + "," + served + "\""));
            run();
        } finally {
            cloud.stop(0);
        }
        // A failed lookup keeps the original URL as the target, reported with 0% success and 100%
        // loss.
        assertTrue(summaries.get(1), summaries.get(1).contains("," + unserved + ",0%,0,0,0,100%,"));
        // A successful lookup puts the fetched address in place of the URL in the row.
        assertTrue(summaries.get(2), summaries.get(2).matches(".*,127\\.0\\.0\\.1,100%,.*,200,200\\|summaryContent"));
        assertTrue(events(), events().contains("远程地址获取失败"));
        assertTrue(events(), events().contains("获取到远程地址: 127.0.0.1"));
    }

    @Test
    public void gatewayAndDnsServerComeFromTheDeviceProperties() throws Exception {
        setup(task("\"addr\":\"gateway,dnsserver,localhost\""));
        run();
        assertEquals(5, summaries.size());
        assertTrue(summaries.get(1), summaries.get(1).contains(",gateway,100%,"));
        assertTrue(summaries.get(2), summaries.get(2).contains(",dnsserver,100%,"));
        assertTrue(summaries.get(3), summaries.get(3).contains(",localhost,100%,"));
        assertTrue(details.get(1), details.get(1).contains(",127.0.0.1,"));
    }
}
