/*
 * Does one remote address lookup on a worker thread and reports the outcome only through
 * ServiceGetRemoteurlInterface, called from that same thread once the connection has been
 * released; run returns nothing itself.
 */
package com.evrerel.ping.test;

import com.evrerel.ping.util.OTSCTPEncryptionUtil;
import com.evrerel.ping.util.OTSLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从云端获取Ping地址：以CTP加密的URL发起HTTP GET，解密应答后回调。请求失败、错误状态或应答为空时回调"failed"
 */
public class ServiceGetRemoteurlThread extends Thread {
    private static final String TAG = "ServiceGetRemoteurlThread";
    private final String url;
    private final ServiceGetRemoteurlInterface callback;

    public ServiceGetRemoteurlThread(String url, ServiceGetRemoteurlInterface callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(OTSCTPEncryptionUtil.encodeUrl(url)).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body of several lines reaches decode joined
                // into one string.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                // decode gets the plain url, not the encoded one, and the trim makes a blank
                // answer count as empty.
                result = OTSCTPEncryptionUtil.decode(url, body.toString()).trim();
            }
        } catch (Exception e) {
            OTSLog.e(TAG, "get remote url-->" + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any Exception leaves result as its initial empty string, so network errors, a non-200
        // status and an empty or blank decoded body all end in the same callback value.
        callback.remoteUrlDownResult(result.equals("") ? "failed" : result);
    }
}
