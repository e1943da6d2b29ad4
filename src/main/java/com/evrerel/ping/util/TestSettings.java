/*
 * Holds the app-wide test configuration and state as mutable static fields that other classes read
 * and write, with the Ping parameters grouped in PingSetting. OTSLog reads the report path to
 * place its log file, and OTSCTPEncryptionUtil reads uid when it builds URLs. PingSetting.release
 * clears and nulls the lists and arrays, so they must be reassigned before another test uses them.
 */
package com.evrerel.ping.util;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestSettings {
    public static String OTSCloudServerIP;
    public static String OTSVersionName;
    private static final String TAG = "TestSettings";
    public static String logVersion = "_1";
    /**
     * 测试过程中 Http 或 Ping 总体测试进度百分比
     */
    public static String progressPercent = "0";
    /**
     * 测试过程中分项指标测试进度百分比，示例：如 DNS 域名解析、Ping 包等分项指标
     */
    public static String sectionPercent = "0";

    public static String OTS_LOG_PATH = "--";
    /**摘要报表
     *
     */
    public static CopyOnWriteArrayList<String> summaryReport;
    /**
     * 详情报表
     */
    public static CopyOnWriteArrayList<String> detailReport;
    /**
     * 动态dex
     */
    public static DexClassLoader dexClassLoader;
    /**
     * Empty by default, so encodeUrl then produces "url&&ts=…" with an empty segment.
     */
    public static String uid = "";
    /**摘要报表路径
     */
    public static String abstractReportFilePath = "";
    /**
     * 详情报表路径
     */
    public static String detailReportFilePath = "";
    /**
     * 分割其位置的标误
     */
    public final static String KPI_SKIP = "$";


    /**
     * 目前Ping使用的测试报表基路径
     */
    public static String reportPath = "--";
    public static String getReportPath() {
        return reportPath;
    }
    /**
     * Changing this also moves where OTSLog.i writes ping.log.
     */
    public static void setReportPath(String reportPath) {
        TestSettings.reportPath = reportPath;
    }

    public static class PingSetting {

        public static int repeat = 4;
        public static int interval = 1;
        public static int size = 60;
        public static int ttlSize = 32;
        public static int timeout = 5;
        public static boolean isExtPing = false;
        public static int ipCount = 0;
        public static String[] ip = new String[]{"www.baidu.com"};
        /**
         * 扩展ping地址
         */
        public static String[] ip0 = new String[]{"www.baidu.com"};
        /**
         * Ping测试目的IP
         */
        public static String ipAddress = "";
        /**
         * Starts empty, and release clears it and sets it to null.
         */
        public static List<String> ip_list = new ArrayList<String>();
        /**
         * 是否试用地址段
         */
        public static boolean isTestIPSegment = false;
        /**
         * IP地址段
         */
        public static String[] ipSegment = new String[]{"192.168.1.1","192.168.1.2","192.168.1.3","192.168.1.4","192.168.1.5"};
        /**
         * 地址段总数
         */
        public static int ipSegment_count = 5;
        /**
         * IP地址段 PING起始IP
         */
        public static String startIP = "192.168.1.1";
        /**
         * IP地址段 PING终止IP
         */
        public static String endIP = "192.168.1.5";

        /**
         * The fields ip1 to ip3 hold the first three octets of the default range, matching startIP
         * and endIP.
         */
        public  static  String ip1 = "192";
        public  static  String ip2 = "168";
        public  static  String ip3 = "1";


        public  static  String startIP1 = "192.168.1";
        public  static  String startIP2 = "1";
        public  static  String endIP1 = "192.168.1";
        public  static  String endIP2 = "5";

        /**
         * 在测试过程中，释放内存，释放引用资源
         */
        public static  void release(){
            // Only reference fields and isExtPing are reset here, while counts such as
            // ipSegment_count and repeat and the range strings keep their values.
            TestSettings.PingSetting.ip=null;
            TestSettings.PingSetting.ip0=null;
            TestSettings.PingSetting.isExtPing=false;
            // The null check lets release run a second time without throwing after the list has
            // already been nulled.
            if(TestSettings.PingSetting.ip_list !=null){
                TestSettings.PingSetting.ip_list.clear();
                TestSettings.PingSetting.ip_list=null ;
            }

            if(TestSettings.summaryReport !=null){
                // Clearing first also empties the list for any other code that still holds this
                // reference.
                TestSettings.summaryReport.clear();
                TestSettings.summaryReport=null;
            }
            if(TestSettings.detailReport !=null){
                TestSettings.detailReport.clear();
                TestSettings.detailReport=null;
            }

            TestSettings.PingSetting.ipSegment=null;
        }
    }

    /**
     * Tester and location details default to "--", the same placeholder used for reportPath and
     * OTS_LOG_PATH.
     */
    public static String TestPhoneNumber = "--";
    public static String TestProvince = "--";
    public static String TestDistrict = "--";
    public static String TestDescription = "--";
    public static String UserRole = "--";
    public static String testLocation = "--";

}
