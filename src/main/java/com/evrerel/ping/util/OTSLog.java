/*
 * Sends debug messages to Logcat, and info messages are also appended to a ping.log file beside
 * the summary report. Both methods do nothing when isDebug is false. writeFile creates the missing
 * folders and the file before it appends or overwrites.
 */
package com.evrerel.ping.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class OTSLog {
    public static boolean isDebug = true;
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
            String s = formatter.format(System.currentTimeMillis()) + "=====>" + msg;
            // The log path is the report path with "summary.csv" replaced by "ping.log". If the
            // report path lacks that name, lines are appended to the report path itself.
            String file_path = TestSettings.getReportPath().replace("summary.csv", "ping.log");
            writeFile(file_path, s + "," + "\r\n", true);
        }
    }
    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static File writeFile(String filePath, String contentStr, boolean isAppend) {
        File path = null;
        // Any failure, including a path with no parent folder, is printed and swallowed. The
        // returned File is null only if building it failed.
        try {
            path = new File(filePath);
            File m_path = path.getParentFile();
            if (!m_path.exists()) {
                m_path.mkdirs();
            }
            if (!path.exists()) {
                path.createNewFile();
            }
            try (OutputStream os = new FileOutputStream(filePath, isAppend);
                 OutputStreamWriter osw = new OutputStreamWriter(os)) {
                osw.write(contentStr);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
