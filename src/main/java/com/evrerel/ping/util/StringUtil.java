/*
 * Shared number formatter keeping up to three fraction digits, so 1.23456 gives "1.235".
 */
package com.evrerel.ping.util;

import java.text.DecimalFormat;

public class StringUtil {
    public static DecimalFormat decFormat = new DecimalFormat("#.###");
}
