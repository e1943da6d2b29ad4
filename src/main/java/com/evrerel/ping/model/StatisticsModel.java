/*
 * Holds process-wide mutable static counters and ratios for ping results, plus a separate set
 * suffixed _IP; the class has no logic, so ratios are never derived from counts here.
 */
package com.evrerel.ping.model;

public class StatisticsModel {
    public static float pingSuccessRatio = 0;
    public static int pingAveTime = 0;
    public static int pingSuccessCount = 0;
    public static int pingFailedCount = 0;
    public static int pingCount = 0;
    public static int pingCurrent = 0;
    public static double pingFailRatio = 0.0d;
    //IP----------------------------------------
    public static int pingSuccessCount_IP = 0;
    public static int pingFailedCount_IP = 0;
    public static int pingCount_IP = 0;
    public static float pingSuccessRatio_IP = 0;

}
