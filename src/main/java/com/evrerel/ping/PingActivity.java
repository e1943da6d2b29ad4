/*
 * Runs a ping test for a test engine through the CapacityInterface calls. setup4test registers a
 * broadcast receiver and creates the PingService and a helper Looper thread. It then parses the
 * JSON task parameters into the static TestSettings.PingSetting, and executeTest starts the
 * service. While the test runs, event broadcasts rebuild the events list from the shared ShowInfo
 * data, and the engine polls that list, the static KPI strings and the report lists, which it gets
 * in increments. stopTask ends the service, and teardown4test releases the service, receiver,
 * Looper thread and shared state and resets the static fields.
 */
package com.evrerel.ping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evrerel.ping.model.StatisticsModel;
import com.evrerel.ping.model.TaskEvent;
import com.evrerel.ping.service.PingService;
import com.evrerel.ping.task.GenericData;
import com.evrerel.ping.task.ShowInfo;
import com.evrerel.ping.task.TaskType;
import com.evrerel.ping.thread.PingTest;
import com.evrerel.ping.util.FileUtilInApk;
import com.evrerel.ping.util.LanguageManager;
import com.evrerel.ping.util.NetWorkUtilInApk;
import com.evrerel.ping.util.OTSLog;
import com.evrerel.ping.util.PingURLInfo;
import com.evrerel.ping.util.TestSettings;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingActivity implements CapacityInterface {

	private PingService pingservice;
	/**
	 * Latest Ping event messages, rebuilt in place by updateStatus on each event broadcast;
	 * checkStatus2 returns this same list object, and teardown4test sets it to null.
	 */
	public ArrayList<String> events;
	private Context mContext;
	/**
	 * Not assigned in this class except to null in teardown4test; the obtain...KPI getters return
	 * them as they stand.
	 */
	public static String sectionKPI;
	public static String finalKPI;
	public static String progressKPI;
	/**
	 * Process codes that start at "200"; stopTask(Object) overwrites businessProcess, and
	 * teardown4test restores both to "200".
	 */
	public static String businessProcess = "200";
	public static String testProcess = "200";
	private List<String> tempDetailReport;
	private List<String> tempSummaryReport;
	/**
	 * True until setup4test, false while a test is set up or running, and true again after either
	 * stopTask; parseParams does nothing while it is true.
	 */
	private boolean isFinish = true;
	private String OTSLanguageCode = "";
	/**
	 * Read by parseParams and parsePingParams to choose case-insensitive key matching over exact
	 * keys.
	 */
	public static boolean ignoreKeyCase = true;
	/**
	 * Replaced with a new random UUID on each setup4test call.
	 */
	public static String uuid="";

	/**
	 * Registered in init and unregistered by whichever stop or teardown call runs first; each of
	 * them sets the field to null, so the later ones skip unregistering.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent i) {
			if (i.getAction().equalsIgnoreCase("com.wlantour.testeventupdate")) {
				updateStatus();
			} else if (i.getAction().equalsIgnoreCase("com.wlantour.notifytestjobdone")) {
				// A job-done broadcast stops this plugin only when this extra reads "Ping"; stop
				// code 1 takes the non-zero branch of stopTask(Object), which sets businessProcess
				// to "1170".
				String testTypes = i.getStringExtra("com.wlantour.createRcuFilePath");
				if (testTypes != null && testTypes.equals("Ping")) {
					stopTask(1);
				}
			}
		}
	};

	/**
	 * Creates the ShowInfo data that updateStatus and executeTest read, registers for the two
	 * broadcasts and creates the service, then blocks 1 s.
	 */
	private void init(Context context) {
		ShowInfo.getInstance().data = new GenericData();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.wlantour.testeventupdate");
		iFilter.addAction("com.wlantour.notifytestjobdone");
		try {
			// A registration failure is only logged, so setup continues without event updates or
			// job-done stops.
			context.registerReceiver(mIntentReceiver, iFilter, null, null);
		} catch (Exception e) {
			OTSLog.e("", "intit-->" + e.getMessage());
		}
		events = new ArrayList<String>();
		pingservice = new PingService(context);
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Fresh report lists for each setup; the temp lists hold the lines handed out by the
		// previous obtain...ReportInfo call.
		TestSettings.detailReport = new CopyOnWriteArrayList<String>();
		TestSettings.summaryReport = new CopyOnWriteArrayList<String>();
		tempDetailReport = new ArrayList<String>();
		tempSummaryReport = new ArrayList<String>();
	}

	@Override
	public String setup4test(Context context, Bundle params) {
		uuid = UUID.randomUUID().toString();
		OTSLanguageCode = params.getString("OTSLanguageCode");
		
		LanguageManager.getInstance().init(PingActivity.class, OTSLanguageCode);
		
		isFinish = false;
		mContext = context;
		initHandlerThread();
		init(mContext);
		if(!NetWorkUtilInApk.isNetworkAvailable(context)){
			try {
				Thread.sleep(1000);
				if(!NetWorkUtilInApk.isNetworkAvailable(context)){
					return "fail";
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (params.getString("taskItemOutputPath") != null) {
			String taskItemOutputPath = params.getString("taskItemOutputPath");
			// For example, "/out/task.summary.csv" gives "/out/task.detail.csv"; a path without
			// ".summary.csv" is used unchanged for both reports.
			String detailReportFilePath = taskItemOutputPath.replace(".summary.csv", ".detail.csv");
			TestSettings.abstractReportFilePath = taskItemOutputPath;
			TestSettings.detailReportFilePath = detailReportFilePath;
		}
		
		String taskItemParamPath = params.getString("taskItemParamPath");
		String taskItemParam = "";
		String taskItemParamTemp = params.getString("taskItemParam");
		// An inline taskItemParam string wins; otherwise the JSON is read from the file at
		// taskItemParamPath.
		if(!TextUtils.isEmpty(taskItemParamTemp)){
			taskItemParam = taskItemParamTemp;
		} else {
			taskItemParam = FileUtilInApk.readFile(taskItemParamPath);
		}
		TestSettings.OTSCloudServerIP = params.getString("OTSCloudServerIP");
		TestSettings.OTSVersionName = params.getString("OTSVersionName");
		
		if (params.getString("taskItemLogPath") != null) {
			TestSettings.OTS_LOG_PATH = params.getString("taskItemLogPath");
		}
		String TestPhoneNumber = params.getString("TestPhoneNumber");
		String TestProvince = params.getString("TestProvince");
		String TestDistrict = params.getString("TestDistrict");
		String TestDescription = params.getString("TestDescription");
		String UserRole = params.getString("UserRole");
		String testLocation = params.getString("testLocation");
		if (params.getString("taskItemOutputPath") != null) {
			TestSettings.setReportPath(params.getString("taskItemOutputPath"));
		}
		try {
			if(params.getString("uid") != null) {
				TestSettings.uid = params.getString("uid");
			}
		} catch (Exception e) {
		}
		
		TestSettings.dexClassLoader = (DexClassLoader) params.getSerializable("DexClassLoader");

		if (TestPhoneNumber != null)
			TestSettings.TestPhoneNumber = TestPhoneNumber;
		if (TestProvince != null)
			TestSettings.TestProvince = TestProvince;
		if (TestDistrict != null)
			TestSettings.TestDistrict = TestDistrict;
		// A null or empty description becomes "N/A", while testLocation becomes "N/A" only when
		// empty and is left as is when null.
		if (TestDescription != null)
			if (TestDescription.equals(""))
				TestSettings.TestDescription = "N/A";
			else
				TestSettings.TestDescription = TestDescription;
		else{
			TestSettings.TestDescription = "N/A";
		}
		if (UserRole != null)
			TestSettings.UserRole = UserRole;
		if (testLocation != null)
			if (testLocation.equals(""))
				TestSettings.testLocation = "N/A";
			else
				TestSettings.testLocation = testLocation;

		// Address files named in the parameters are resolved against this directory.
		String currentWorkPath = new File(taskItemParamPath).getParent();

		// If a stop has set isFinish to true by now, no parameters are parsed, but "success" is
		// still returned.
		if (!isFinish) {
			// 解析参数
			parseParams(taskItemParam, currentWorkPath);
		}
		return "success";
	}

	/**
	 * Keeps only Ping task events, skips any message containing "|progress" and appends
	 * "|showNetworkMessageEnd" to each kept one, so "ping ok" becomes "ping
	 * ok|showNetworkMessageEnd".
	 */
	private List<String> updateStatus() {
		if (events == null) {
			events = new ArrayList<String>();
		}
		events.clear();
		GenericData data = ShowInfo.getInstance().data;
		if (data != null) {
			for (int i = 0; i < data.getTaskEventSize(); i++) {
				TaskEvent te = data.getTaskEvent(i);
				if (te != null) {
					String taskType = te.taskType;
					if (taskType != null && taskType.equals(TaskType.Ping)) {
						String taskMsg = te.taskMsg;
						if (taskMsg != null && !taskMsg.contains("|progress")&& events != null) {
							events.add(taskMsg + "|showNetworkMessageEnd");
						}

					}
				}
			}
			return events;
		}
		return events;
	}

	@Override
	public void executeTest() {
		// Requires setup4test first: the ShowInfo data and pingservice are created there and are
		// null after teardown4test.
		isFinish = false;

		// Drops events from before this run and restarts the ping counter at zero before the
		// service starts.
		ShowInfo.getInstance().data.clearTaskEvent();
		StatisticsModel.pingCurrent = 0;
		pingservice.onStart();
	}

	@Override
	public List<String> checkStatus2() {
		return events;
	}

	/**
	 * Releases what setup4test created and resets the shared statics; the message sent to
	 * stopHandler makes the Looper thread leave its loop and end.
	 */
	@Override
	public void teardown4test() {
		try {
			if (mIntentReceiver != null) {
				mContext.unregisterReceiver(mIntentReceiver);
				mIntentReceiver = null;
			}
		} catch (Exception e) {
			OTSLog.e("ots_ping",
					"teardown4test exception-->" + e.getMessage());
		}
		
		if(PingTest.startTime != 0){
			PingTest.startTime = 0;
		}
		if(events != null){
			events.clear();
			events = null;
		}
		if (sectionKPI != null) {
			sectionKPI = null;
		}
		if (finalKPI != null) {
			finalKPI = null;
		}
		if (progressKPI != null) {
			progressKPI = null;
		}
		if (pingservice != null) {
			pingservice.release();
			pingservice = null;
		}
		if (stopHandler != null) {
			stopHandler.sendEmptyMessage(0);
			stopHandler = null;
		}
		mContext = null;
		if (ShowInfo.getInstance().data != null) {
			ShowInfo.getInstance().data.clearTaskEvent();
			ShowInfo.getInstance().data = null;
		}
		LanguageManager.getInstance().release();
		// These release calls act on shared singletons, so a later test needs a fresh setup4test
		// before executeTest.
		TestSettings.PingSetting.release();
		ShowInfo.getInstance().release();
		if (tempDetailReport != null) {
			tempDetailReport.clear();
			tempDetailReport = null;
		}
		if (tempSummaryReport != null) {
			tempSummaryReport.clear();
			tempSummaryReport = null;
		}
		StatisticsModel.pingSuccessCount = 0;
		StatisticsModel.pingCurrent = 0;
		businessProcess = "200";
		testProcess = "200";
	}

	/**
	 * Stops the service and marks the test finished; unregistering the receiver here means later
	 * broadcasts trigger no updates and no second stop.
	 */
	@Override
	public void stopTask() {
		if(pingservice != null)
			pingservice.stop();
		isFinish = true;
		try {
			if(mIntentReceiver != null){
				mContext.unregisterReceiver(mIntentReceiver);
				mIntentReceiver = null;
			}
		} catch (Exception e) {
			OTSLog.e("ots_ping",
					"teardown4test exception-->" + e.getMessage());
		}
	}

	/**
	 * param must be an Integer, and null or another type throws from the cast. Stop code 0 sets
	 * businessProcess to "1171" and is logged as a manual stop by the test engine; any other code
	 * sets "1170" and is logged as a timeout stop.
	 */
	@Override
	public void stopTask(Object param) {
		int stopCode = (Integer) param;
		if(stopCode == 0){
			OTSLog.i("111--", "测试引擎手动终止测试---");
			businessProcess = "1171";
		} else {
			OTSLog.i("111--", "测试引擎超时终止测试");
			businessProcess = "1170";
		}
		OTSLog.i("----businessProcess----", "----businessProcess---"+businessProcess);
		if(pingservice != null)
			pingservice.stop();
		isFinish = true;
		try {
			if(mIntentReceiver != null){
				mContext.unregisterReceiver(mIntentReceiver);
				mIntentReceiver = null;
			}
		} catch (Exception e) {
			OTSLog.e("ots_ping",
					"teardown4test exception-->" + e.getMessage());
		}
	}

	/**
	 * Delegates to the service; before setup4test and after teardown4test pingservice is null, and
	 * the test counts as finished.
	 */
	@Override
	public boolean isTestFinish() {
		boolean flag = true;
		if(pingservice != null)
			flag = pingservice.serviceFinish();
		return flag;
	}

	/**
	 * Acts only for task id "04002"; any other id or a JSON error leaves the Ping settings
	 * unchanged.
	 */
	public void parseParams(String params, String currentWorkPath) {
		if (!isFinish) {
			try {
				JSONObject json = new JSONObject(params);
				JSONObject jsonObj = new JSONObject();
				String taskitemid = "";
				String taskitemfile = "";
				// When ignoreKeyCase is set, key names match case-insensitively. Otherwise exact keys are
				// required, and a missing key throws a JSONException, which is caught below, so no
				// Ping settings are applied.
				if(ignoreKeyCase){//键名不区分大小写
					Iterator<String> iter = json.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if (key.equalsIgnoreCase("taskitempara")) {
							jsonObj = json.getJSONObject(key);
						}else if (key.equalsIgnoreCase("taskitemid")) {
							taskitemid = json.getString(key);
						}else if (key.equalsIgnoreCase("taskitemfile")) {
							taskitemfile = json.getString(key);
						}
					}
				}else {					
					jsonObj = json.getJSONObject("taskitempara");
					taskitemid = json.getString("taskitemid");
					taskitemfile = json.getString("taskitemfile");
				}
				if("04002".equals(taskitemid)){
					parsePingParams(jsonObj, currentWorkPath, taskitemfile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Writes the Ping settings into the static TestSettings.PingSetting. The case-insensitive path
	 * reads addrtype and isExtPing in a first pass, because the handling of addr depends on both
	 * and the JSON keys come in no fixed order.
	 */
	public void parsePingParams(JSONObject json, String currentWorkPath, String taskitemfile) throws JSONException {
		// In the case-insensitive path, a missing addrtype means 0, a comma-separated list in
		// addr.
		int addrType = 0;
		String[] ipArray = null;
		if(ignoreKeyCase){
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.equalsIgnoreCase("addrtype")) {
					addrType = json.getInt(key);
				}else if (key.equalsIgnoreCase("isExtPing")) {
					TestSettings.PingSetting.isExtPing = json.getBoolean(key);
				}
			}
			
			iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.equalsIgnoreCase("addr")) {
					if(TestSettings.PingSetting.isExtPing){//是外部Ping则进入此处
						JSONArray urlJSON = json.getJSONArray(key);
						OTSLog.e("ots_ping", "额外Ping传过来的JSON-->"+urlJSON.toString());
						ArrayList<PingURLInfo> urlList = parseJsonDns(urlJSON);
						parseJsonDnsUrl(urlList);
					} else {//内部Ping
						if (addrType == 0) {
							ipArray = json.getString(key).split(",");
						} else if (addrType == 1) {
							String addressFile = currentWorkPath + File.separator + json.getString(key);
							// readFile joins the lines with "\n\r", so splitting on "\r" leaves a
							// trailing "\n" on every line but the last. The loop keeps the last line
							// of each chunk, so "a\n\rb" becomes ["a\n", "b"] and then ["a", "b"].
							ipArray = FileUtilInApk.readFile(addressFile).split("\\r");
							//每一项只保留其最后一行内容，去掉换行符
							Pattern p = Pattern.compile("(?m)^.*$");
							for (int i = 0; i < ipArray.length; i++) {
								String contentItem = ipArray[i];
								Matcher m = p.matcher(contentItem);
								while (m.find()) {
									contentItem = m.group();
								}
								ipArray[i] = contentItem;
							}
						}
						TestSettings.PingSetting.ipCount = ipArray.length;
						TestSettings.PingSetting.ip = ipArray;
					}
				} else if (key.equalsIgnoreCase("repeat")) {
					TestSettings.PingSetting.repeat = json.getInt(key);
				} else if (key.equalsIgnoreCase("packetsize")) {
					TestSettings.PingSetting.size = json.getInt(key);
				} else if (key.equalsIgnoreCase("ttl")) {
					TestSettings.PingSetting.ttlSize = json.getInt(key);
				} else if (key.equalsIgnoreCase("taskinterval")) {
					TestSettings.PingSetting.interval = json.getInt(key);
				} else if (key.equalsIgnoreCase("timeout")) {
					TestSettings.PingSetting.timeout = json.getInt(key);
				}
			}
		}else {
			// Exact-key path: every key must be present, isExtPing is never read, and addrtype
			// picks the address source as above.
			if (json.getInt("addrtype") == 0) {
				ipArray = json.getString("addr").split(",");
			} else if (json.getInt("addrtype") == 1) {
				String addressFile = currentWorkPath + File.separator+ json.getString("addr");
				ipArray = FileUtilInApk.readFile(addressFile).split("\\r");
			}
			TestSettings.PingSetting.ipCount = ipArray.length;
			TestSettings.PingSetting.ip = ipArray;
			TestSettings.PingSetting.repeat = json.getInt("repeat");
			TestSettings.PingSetting.size = json.getInt("packetsize");
			TestSettings.PingSetting.ttlSize = json.getInt("ttl");
			TestSettings.PingSetting.interval = json.getInt("taskinterval");
			TestSettings.PingSetting.timeout = json.getInt("timeout");
		}
	}
	/**
	 * 额外Ping的第一层URL和解析之后产生的第二层URL进行操作
	 * @param urlList 每一个第一层URL对象
	 */
	private void parseJsonDnsUrl(ArrayList<PingURLInfo> urlList) {
		// Each second-level URL becomes a host tagged with "$" and the index of its first-level
		// URL in ip0, e.g. "b.com$0". ipCount counts all second-level URLs, and a null or empty
		// list gives zero targets.
		List<String> tempList = new ArrayList<String>();//相当于ip参数
		ArrayList<String> url0tempList = new ArrayList<String>();//相当于ip0参数
		if(urlList!=null&&urlList.size()>0) {
			for (int j = 0; j < urlList.size(); j++) {
				PingURLInfo info = urlList.get(j);
				url0tempList.add(info.getUrl0());
				for (int i = 0; i < info.getUrl1List().size(); i++) {
					String s = info.getUrl1List().get(i);
					if(s.contains("/")){
						String[] host = s.split("/");
						s = s.contains("://") ? host[2] : host[0];
					}
					tempList.add(s+"$"+j);
				}
			}
		}
		OTSLog.e("ots_ping", "额外Ping，即将测试的后的url1-->"+tempList.toString());
		TestSettings.PingSetting.ipCount = tempList.size();
		TestSettings.PingSetting.ip = tempList.toArray(new String[0]);
		TestSettings.PingSetting.ip0 = url0tempList.toArray(new String[0]);
	}
	
	/**
	 * 将第一层URLJSON解析成一个对象
	 */
	private ArrayList<PingURLInfo> parseJsonDns(JSONArray array) {
		// Returns null for a missing or empty array, which parseJsonDnsUrl treats as no targets;
		// each element must be an object whose keys are first-level URLs and whose values are
		// arrays.
		if(array == null || array.length() == 0) return null;
		ArrayList<PingURLInfo> urlInfoList = new ArrayList<PingURLInfo>();
		try {
			for (int i = 0; i < array.length(); i++) {
				PingURLInfo urlInfo = new PingURLInfo();
				// One list per element: with several keys, url0 ends as the last key read, and
				// url1List holds the entries of all the keys.
				ArrayList<String> list = new ArrayList<String>();
				JSONObject temp = (JSONObject) array.get(i);
				Iterator<String> iteratorout = temp.keys();
				while (iteratorout.hasNext()) {
					String keyout = iteratorout.next();
					JSONArray urlDns = temp.getJSONArray(keyout);
					for (int j = 0; j < urlDns.length(); j++) {
						list.add(urlDns.get(j).toString());
					}
					urlInfo.setUrl0(keyout);
					urlInfo.setUrl1List(list);
				}
				OTSLog.e("ots_ping", "额外Ping解析之后的url1-->"+list.toString());
				urlInfoList.add(urlInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return urlInfoList;
	}
	
	/**
	 * Assigned on the Looper thread once that thread runs; teardown4test sends it a message to
	 * leave that loop.
	 */
	Handler stopHandler = null;
	private Thread looperThread = null;
	private void initHandlerThread() {
		// 后台Looper线程，teardown时通过stopHandler结束
		looperThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Any message quits this thread's Looper, so Looper.loop returns and the thread
				// ends.
				stopHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Looper.myLooper().quit();
					}
				};
				Looper.loop();
			}
		};
		looperThread.start();
		try {
			// setup4test blocks 3 s here; until the thread has run, stopHandler stays null, and
			// teardown4test would skip quitting the loop.
			Thread.sleep(3 * 1000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns only lines added since the previous call: lines returned last time are removed from
	 * both the copy and the shared TestSettings.detailReport, and the rest are kept for the next
	 * call. If the last call returned [A, B] and the shared list is [A, B, C], this returns [C]
	 * and leaves [C] shared. A new line equal in text to one returned last time is dropped as
	 * well.
	 */
	@Override
	public List<String> obtainDetailReportInfo() {
		List<String> DetReport = (List<String>) TestSettings.detailReport.clone();
		// Walks backwards, so removing index i leaves the lower indexes valid in both lists, which
		// start in the same order.
		for (int i = DetReport.size() - 1; i >= 0; i--) {
			if (tempDetailReport.contains(DetReport.get(i))) {
				TestSettings.detailReport.remove(i);
				DetReport.remove(i);
			}
		}
		tempDetailReport.clear();
		tempDetailReport.addAll(DetReport);
		return DetReport;
	}

	/**
	 * Same incremental hand-out as obtainDetailReportInfo, applied to TestSettings.summaryReport
	 * and tempSummaryReport.
	 */
	@Override
	public List<String> obtainSummaryReportInfo() {
		List<String> SumReport = (List<String>) TestSettings.summaryReport.clone();
		for (int i = SumReport.size() - 1; i >= 0; i--) {
			if (tempSummaryReport.contains(SumReport.get(i))) {
				TestSettings.summaryReport.remove(i);
				SumReport.remove(i);
			}
		}
		tempSummaryReport.clear();
		tempSummaryReport.addAll(SumReport);
		return SumReport;
	}

	/**
	 * Each KPI getter returns the static value as it stands, which is null before it is set and
	 * after teardown4test.
	 */
	@Override
	public String obtainSectionKPI() {
		return sectionKPI;
	}

	@Override
	public String obtainFinalKPI() {
		return finalKPI;
	}

	@Override
	public String obtainProgressKPI() {
		return progressKPI;
	}
	
}
