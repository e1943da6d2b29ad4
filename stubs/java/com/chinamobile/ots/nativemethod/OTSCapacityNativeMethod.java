/*
 * Stand-in for the engine's native TCP ping method, which the engine ships as a native library
 * and no registry serves. It is built with the plug-in and does the work for real: tcpping
 * times count TCP connects to host:port, about a second apart, and hands each line to
 * PingTaskInfo, where PingTest polls them. It has only the members that PingTest calls.
 */
package com.chinamobile.ots.nativemethod;

import com.evrerel.ping.util.PingTaskInfo;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

public class OTSCapacityNativeMethod {
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private volatile boolean stopped;

    /**
     * Lines: "response from ADDRESS, seq=N, time=T ms" for a reply, "seq=N: ..." with the reason
     * for a failed connect, and last a summary of three lines: "... ok", "S sent, R received, L
     * lost" and "min/avg/max = MIN/AVG/MAX ms" (min 999999999999999.0 and avg nan with no reply).
     * An unknown host gives one line that says "not known". The loader is not needed here.
     */
    public void tcpping(String host, String port, String count, DexClassLoader loader) {
        stopped = false;
        PingTaskInfo info = PingTaskInfo.getInstance();
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            info.setExcueteResult("tcpping: unknown host, name or service not known");
            return;
        }
        String target = address.getHostAddress();
        int total = Integer.parseInt(count);
        int sent = 0, received = 0;
        double min = Double.MAX_VALUE, max = 0, sum = 0;
        for (int seq = 1; seq <= total && !stopped; seq++) {
            long start = System.nanoTime();
            sent++;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, Integer.parseInt(port)), CONNECT_TIMEOUT_MS);
                double time = (System.nanoTime() - start) / 1e6;
                received++;
                sum += time;
                min = Math.min(min, time);
                max = Math.max(max, time);
                info.setExcueteResult("response from " + target + ", seq=" + seq + ", time=" + format(time) + " ms");
            } catch (IOException e) {
                info.setExcueteResult("seq=" + seq + ": " + target + " port " + port + ": "
                        + String.valueOf(e.getMessage()).toLowerCase(Locale.US));
            }
            long rest = 1000 - (System.nanoTime() - start) / 1000000;
            if (seq < total && rest > 0 && !stopped) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        String loss = format(sent == 0 ? 0 : (sent - received) * 100.0 / sent);
        info.setExcueteResult("tcpping " + target + ":" + port + " ok\n"
                + sent + " sent, " + received + " received, " + loss + " lost\n"
                + "min/avg/max = " + (received == 0 ? "999999999999999.0" : format(min)) + "/"
                + (received == 0 ? "nan" : format(sum / received)) + "/" + format(max) + " ms");
    }

    public void stoptcpping() {
        stopped = true;
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
