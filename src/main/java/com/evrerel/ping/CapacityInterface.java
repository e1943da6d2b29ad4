/*
 * Declares the calls a test engine makes on a test plugin: setup4test with a context and a
 * parameter bundle, executeTest, polling for status, progress, KPIs, finish and report lines, then
 * stopping and teardown4test.
 */
package com.evrerel.ping;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface CapacityInterface {
	public abstract String setup4test(Context mContext, Bundle bundle);
	
	public abstract void executeTest();
	
	public abstract List<String> checkStatus2();
	
	public abstract String obtainProgressKPI();
	
	public abstract void teardown4test();
	
	public abstract void stopTask();
	
	public abstract boolean isTestFinish();
	
	public abstract List<String> obtainDetailReportInfo();
	
	public abstract List<String> obtainSummaryReportInfo();
	
	public abstract String obtainSectionKPI();
	
	public abstract String obtainFinalKPI();
	
	public abstract void stopTask(Object param);  //test engine stop task
}
