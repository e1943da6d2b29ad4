/*
 * Obscures request text by Base64-encoding it, moving its first three characters to the end and
 * adding a trailing "=", and reverses this for responses. encodeUrl appends the uid and a
 * timestamp to a URL. It leaves a leading numeric-IP host in plain text and passes the rest to
 * encode(String, String), which encodes only non-empty text. decode(String, String) undoes the
 * scheme only for replies that look encoded.
 */
package com.evrerel.ping.util;

import android.text.TextUtils;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTSCTPEncryptionUtil {

    public static String encode(String requestUrl, String content) {
        if (!TextUtils.isEmpty(content)) {
            content = encode(content);
        }
        return content;
    }

    public static String encodeUrl(String url) {
        // The uid has each "_" turned into "=" before it is appended, and the timestamp comes from
        // formatTimestamp.
        String sb = url + "&" + TestSettings.uid.replace("_", "=") + "&" + "ts=" + formatTimestamp(System.currentTimeMillis());

        Pattern p = Pattern.compile("^http://(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(\\:(\\d{2,5})){0,1}/");
        Matcher m = p.matcher(sb);

        String ip = "";
        while (m.find()) {
            ip += m.group();
        }
        String address = sb.replace(ip, "");
        return ip + encode(url, address);
    }

    public static String decode(String requestUrl, String content) {
        // Text containing "{" or "refused" is treated as plain and returned unchanged.
        if (!TextUtils.isEmpty(content) && isEncryptionContent(content)) {
            content = decode(content);
        }
        return content;
    }

    public static String decode(String content) {
        String decodeStr = content.trim();
        try {
            // This reverses encode by dropping the trailing "=" and moving the last three
            // characters back to the front, so "jYWJ=" becomes "YWJj". Input shorter than four
            // characters makes this throw, and decoding goes on with whatever was already trimmed.
            decodeStr = decodeStr.substring(0, decodeStr.length() - 1);
            String begin = decodeStr.substring(0, decodeStr.length() - 3).trim();
            String end = decodeStr.substring(decodeStr.length() - 3).trim();
            decodeStr = end + begin;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            byte[] decodeByte = Base64.decode(decodeStr, Base64.DEFAULT);
            decodeStr = new String(decodeByte, "UTF-8");
        } catch (Exception e) {
            // If Base64 decoding fails, the original untrimmed content is returned.
            decodeStr = content;
        }

        return decodeStr;
    }

    public static String encode(String content) {
        String encodeStr = Base64.encodeToString(content.getBytes(), Base64.DEFAULT)
                .replaceAll("\\*s|\t|\r|\n", "");
        // For example, "abc" encodes to "YWJj", which becomes "jYWJ=". Empty content throws here,
        // which is why encode(String, String) skips it.
        String begin = encodeStr.substring(0, 3).trim();
        String end = encodeStr.substring(3, encodeStr.length()).trim();
        return end + begin + "=";
    }

    public static String formatTimestamp(long time) {
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(time);
    }
    private static boolean isEncryptionContent(String content) {
        return !content.contains("{") && !content.contains("refused");
    }

}
