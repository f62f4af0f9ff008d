/*
 * Downloads the resources a response lists for a token, reports each outcome to Observable
 * observers as a JSON event, and builds template payloads that it sends into a slot's WebView as
 * JavaScript calls. parseCacheItems collects URLs, stores their local paths in cacheItems and
 * starts a batch download whose callback sets statusMap and calls notifyResult. notifyResult turns
 * the status into a listener event, and each listener method queues a NotifyRunnable on the
 * Dispatcher that ends in notifyObservers. renderAd and renderCarousel embed the current
 * cacheItems in their payload, so they see whatever the latest parseCacheItems stored, for
 * whichever token it served.
 */
package com.jallatix.cache.bridge;

import android.os.Environment;
import android.text.TextUtils;

import com.jallatix.base.async.Dispatcher;
import com.jallatix.base.download.DownloadTask;
import com.jallatix.base.web.WebViewHolder;
import com.jallatix.sdk.info.AppUtils;
import com.jallatix.sdk.device.DeviceInfo;
import com.jallatix.cache.storage.CacheDirs;
import com.jallatix.adview.ViewRegistry;
import com.jallatix.store.FileNameUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateCache extends Observable {
	
	//----------------------缓存机制------------------------------
	int errorCode = 1;
	/**
	 * Maps each request token to the slot token passed to parseCacheItems; onPackageSuccess
	 * reports that slot token as its message.
	 */
	private HashMap<String, String> slotTokens = new HashMap<String, String>();
	/**
	 * Per-token status: -1 while the download is pending or after it failed, 0 once every resource
	 * is cached or none was needed. notifyResult expects an entry for the token, which
	 * parseCacheItems puts before anything can call it.
	 */
	HashMap<String, Integer> statusMap = new HashMap<String, Integer>();
	// 获取缓存资源信息格式如下：
	// {'url1':'path1', 'url2':‘path2'}
	private JSONObject cacheItems;
	// 通知是否下载完
	public interface Listener {
		/**
		 * onPackageSuccess receives the slot token as info; the failure methods receive the error
		 * code and message passed on from the download or parse step.
		 */
		void onPackageSuccess(String token, String info);
		void onDownloadCacheFail(String token, String errorCode, String errorMsg);
		void onDownloadSuccess(String token, String info);
		void onDownloadFail(String token, String errorCode, String errorMsg);
	}

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static TemplateCache getInstance() {
		if (instance == null)
			instance = new TemplateCache();
		return instance;
	}
	
	private static TemplateCache instance;

	/**
	 * Marks the cache changed as each queued event is delivered, since Observable.notifyObservers
	 * delivers nothing otherwise and clears the mark for the events queued behind it.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	/**
	 * Turns each outcome into a JSON event with action, token, msg and url keys and queues it on
	 * the Dispatcher, so observers get it when the Dispatcher runs the NotifyRunnable, not inside
	 * the download callback.
	 */
	Listener listener = new Listener() {
		public void onPackageSuccess(String token, String info) {
	        JSONObject json = new JSONObject();
	        try {
	        	json.put("action", "packageingSuccess");
	        	json.put("token", token);
	        	json.put("msg", info);
				json.put("url", "");
				Dispatcher.dispatch(new NotifyRunnable(TemplateCache.this, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onDownloadCacheFail(String token, String errorCode, String errorMsg) {
	        JSONObject json = new JSONObject();
	        try {
	        	json.put("action", "downloadCacheFail");
	        	json.put("token", token);
	        	// For failure events msg carries the error code and url carries the error message,
	        	// not a URL.
	        	json.put("msg", errorCode);
				json.put("url", errorMsg);
				Dispatcher.dispatch(new NotifyRunnable(TemplateCache.this, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onDownloadSuccess(String token, String info) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", "downloadSuccess");
				json.put("token", token);
				json.put("msg", info);
				json.put("url", "");
				Dispatcher.dispatch(new NotifyRunnable(TemplateCache.this, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onDownloadFail(String token, String errorCode, String errorMsg) {
	        JSONObject json = new JSONObject();
	        try {
	        	json.put("action", "downloadFail");
	        	json.put("token", token);
	        	json.put("msg", errorCode);
				json.put("url", errorMsg);
				Dispatcher.dispatch(new NotifyRunnable(TemplateCache.this, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Downloads a single URL to its cache path and reports through onDownloadSuccess with that
	 * path or through onDownloadFail; unlike parseCacheItems it leaves statusMap and cacheItems
	 * untouched.
	 */
	public void loadItem(final String token, String url) {
	    JSONObject json = new JSONObject();
        try {
			json.put(url, getCachePath(url));

	        String path = getCachePath(url);
			DownloadTask downloadTask = new DownloadTask(url, path);
			DownloadTask.Callback callback = new DownloadTask.Callback(){
				 @Override
				 public void onComplete(){
					 // The path is recomputed here, so the reported path comes from a fresh
					 // storage check, not from the value the task was given.
					 listener.onDownloadSuccess(token, getCachePath(url));
				 }
				 @Override
				 public void onError(String errorCode, String errorMsg){
					 listener.onDownloadFail(token, errorCode, errorMsg);
				 }
			};

			downloadTask.setCallback(callback);
			downloadTask.start();
		} catch (JSONException e) {
			// Reached only if the json.put above throws.
			listener.onDownloadFail(token, "json exception", "");
		}
	}
	
	// 解析请求返回的cache信息
	public void parseCacheItems(final String token, String slotToken, String ret) {
		// Marks the token failed until its download succeeds, so notifyResult finds an entry for
		// it on every path out of this method.
		slotTokens.put(token, slotToken);
		statusMap.put(token, -1);
	    try {
			JSONObject cacheDataJson = new JSONObject(ret);
	        // ret must be a JSON object whose cache_items array names the fields holding URLs; a
	        // missing array or field raises JSONException and ends in the catch below.
	        JSONArray items = cacheDataJson.getJSONArray("cache_items");
	        // Replaced on each call that gets this far, even when no URL is found, so the render
	        // methods see only the most recent response's map.
	        cacheItems = new JSONObject();
	        ArrayList<String> cacheUrlList = new ArrayList<String>();
	        ArrayList<String> pathList = new ArrayList<String>();
	        for (int i = 0; i < items.length(); i++) {
				String field = items.getString(i);
				String cacheUrl = "";
				// A plain field such as "logo" is read straight from the top level of the
				// response.
				if (!field.contains(".")) {
					// 字段名直接对应url
					cacheUrl = cacheDataJson.getString(field);
				} else {
					// 按.逐级取值，例如 "data.subject.image"
					String[] keys = field.split("\\.");
					// Walks nested objects one key at a time: "data.subject.image" reads data,
					// then subject, then image. Every key but the last must name a JSONObject and
					// the last a string; other types raise ClassCastException, which this method
					// does not catch.
					Object value = cacheDataJson;
					for (String key : keys) {
						value = ((JSONObject)value).get(key);
					}
					cacheUrl = (String) value;
					
				}
				// Empty values are skipped, so cache_items may name fields that are blank in this
				// response.
				if (!TextUtils.isEmpty(cacheUrl)) {
					cacheUrlList.add(cacheUrl);
					pathList.add(getCachePath(cacheUrl));
				}
			}
	        // With nothing to download the token succeeds at once: status 0 makes notifyResult
	        // report onPackageSuccess.
	        if (cacheUrlList.size() <= 0) {
	        	statusMap.put(token, 0);
				notifyResult(token, "", "");
				return;
	        }
	        // cacheItems maps each URL to its local path in the {url: path} shape described above;
	        // a URL listed twice keeps a single key.
	        for(int i = 0; i<cacheUrlList.size(); i++) {
	        	cacheItems.put(cacheUrlList.get(i), pathList.get(i));
	        }
			DownloadCallback callback = new DownloadCallback(this, token);
			// One task fetches every URL to the path at the same index; the two lists are filled
			// together, so their lengths match.
			DownloadTask downloadTask = new DownloadTask(cacheUrlList, pathList);

			downloadTask.setCallback(callback);
			downloadTask.start();
		} catch (JSONException e) {
        	// 5004 marks a parse failure, apart from the 5002 that DownloadCallback sets for a
        	// download error.
        	statusMap.put(token, -1);
        	errorCode = 5004;
			notifyResult(token, "json exception", "");
		}
	}

	/**
	 * Chooses the event from the stored status: 0 reports the slot token as success, -1 passes the
	 * given error on; any other value sends nothing.
	 */
	void notifyResult(String token, String errorCode, String errorMsg) {
		int status = statusMap.get(token);
		if (status == 0) {
			listener.onPackageSuccess(token, slotTokens.get(token));
		} else if (status == -1) {
			listener.onDownloadCacheFail(token, errorCode, errorMsg);
		}
	}


	/**
	 * Uses external storage when it is mounted and writable and either it reports at least 512
	 * available or system storage reports at most 1024; otherwise internal storage. For example,
	 * sd_avail 300 with sys_avail 800 picks external, while sd_avail 300 with sys_avail 2000 picks
	 * internal.
	 */
	private static String getCachePath(String url) {
		CacheDirs paths = CacheDirs.getInstance();
		String path;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()).canWrite()) {
			// 获取SD卡存储大小
			String sdMemory = DeviceInfo.getInstance().get("sd_avail")
					.toString();
			String sysMemory = DeviceInfo.getInstance().get("sys_avail")
					.toString();
			if (!TextUtils.isEmpty(sdMemory)
					&& (Integer.valueOf(sdMemory) >= 512 || Integer
							.valueOf(sysMemory) <= 1024)) {
				// sd卡可用存储不小于512或系统存储不大于1024时，使用sd卡缓存
				path = paths.getExternalDir();
			} else {
				path = paths.getInternalDir();
			}
		} else {
			path = paths.getInternalDir();
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The file name is joined to the directory with no separator added, so the directory
		// strings from CacheDirs must end with one.
		return path + FileNameUtil.getFileName(url);
	}

	// ----------------------模板引擎-----------------------------
	
	// slotData
	private static JSONObject buildAdParams(String slotID, String slotToken, int actionType,
			int displayType, int adsMaxCount, int adWidth, int adHeight, int adSize, 
			int animation, String style) {
        // Builds the slotData section. Callers pass data.length() as adsMaxCount, and intervaltime
        // comes from AppUtils for the slot token.
        JSONObject json = new JSONObject();
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        try {
			json.put("slotID", slotID);
			json.put("orientation", deviceInfo.get("orientation"));	// 方向
			json.put("adSize", adSize);
			json.put("slotToken", slotToken);
			json.put("adWidth", adWidth);
			json.put("adHeight", adHeight);
			json.put("animation", animation);	// 动画类型
			json.put("affiliateSourceType", deviceInfo.get("astype"));
			json.put("affiliateid", deviceInfo.get("aid"));
			json.put("actionType", actionType);
			json.put("intervaltime", AppUtils.getIntervalTime(slotToken));
			json.put("displayType", displayType);
			json.put("adsMaxCount", adsMaxCount);
			// The style key is added only when style is non-empty, so the template sees no style
			// key otherwise.
			if (style != null && !TextUtils.isEmpty(style)) {
				json.put("style", style);
			}
		} catch (JSONException e) {
			// A failed put returns the object with only the keys added before it.
			e.printStackTrace();
		}
        return json;
	}
    
	/**
	 * Copies DeviceInfo values under the template's key names. The top level reads d_ssid and
	 * d_bssid while the encrption section reads ssid and bssid, so the two sections come from
	 * different DeviceInfo keys. Any exception stops the filling and returns what was added so
	 * far.
	 */
	private static JSONObject buildDeviceInfo() {
		JSONObject deviceData = new JSONObject();
		try {
			Map<String, Object> map = DeviceInfo.getInstance().getAll();
			deviceData.put("location", map.get("loc"));
			
			//screenDisplay
			JSONObject json = new JSONObject();
			json.put("width", map.get("sw"));
			json.put("height", map.get("sh"));
			deviceData.put("screenDisplay", json);
			
			deviceData.put("IDFA", map.get("IDFA"));
			deviceData.put("deviceType", map.get("devt"));
			deviceData.put("isJailbroken", map.get("ijb"));
			
			deviceData.put("deviceName", map.get("devn"));
			deviceData.put("localIP", map.get("ip"));
			deviceData.put("compass", map.get("compass"));
			deviceData.put("BSSID", map.get("d_bssid"));
			deviceData.put("SSID", map.get("d_ssid"));
			deviceData.put("statusBarHeight", map.get("statusBarHeight"));
			deviceData.put("mac", map.get("mac"));
			deviceData.put("orientation", map.get("orientation"));
			deviceData.put("networkType", map.get("networkType"));
			deviceData.put("operators", map.get("opers"));
			deviceData.put("radioAccessTec", map.get("radioAccessTec"));
			deviceData.put("systemVersion", map.get("osv"));
			deviceData.put("deviceScale", map.get("density"));
			
			//encrption
			json = new JSONObject();
			json.put("localIP", map.get("ip"));
			json.put("mac", map.get("mac"));
			json.put("IDFA", map.get("IDFA"));
			json.put("SSID", map.get("ssid"));
			json.put("BSSID", map.get("bssid"));
			
			deviceData.put("encrption", json);
			deviceData.put("timeZone", map.get("tzone"));
			deviceData.put("IDFV", map.get("IDFV"));
		} catch (Exception e) {}
		return deviceData;
	}
	
	/**
	 * appn fills both appDisplayName and appName; an exception returns the keys added so far.
	 */
	private static JSONObject buildAppInfo() {
        JSONObject appInfo = new JSONObject();
        try {
        	Map<String, Object> map = DeviceInfo.getInstance().getAll();
			appInfo.put("appDisplayName", map.get("appn"));
			appInfo.put("channel", map.get("cn"));
			appInfo.put("appUniqueId", map.get("appkey"));
			appInfo.put("appName", map.get("appn"));
			appInfo.put("platform", map.get("pf"));
			appInfo.put("currentVersion", map.get("currentVersion"));
			appInfo.put("sdkVersion", map.get("sdkv"));
			appInfo.put("oemId", map.get("oid"));
			appInfo.put("language", map.get("language"));
			appInfo.put("pid", map.get("pid"));
		} catch (Exception e) {
		}
        return appInfo;
	}
    
	/**
	 * isIpad is always false. The top level reads d_mid and d_uid while encrption reads mid and
	 * uid; an exception returns the keys added so far.
	 */
	private static JSONObject buildUserInfo() {
		JSONObject userInfo = new JSONObject();
		try {
			Map<String, Object> map = DeviceInfo.getInstance().getAll();
			userInfo.put("MID", map.get("d_mid"));
			userInfo.put("MIDType", map.get("midt"));
			userInfo.put("UIDType", map.get("uidt"));
			userInfo.put("isIpad", false);
			userInfo.put("uniqueId", map.get("d_uid"));
			userInfo.put("IMEI", map.get("d_imei"));
			userInfo.put("androidId", map.get("adrid"));
			
			//encrption
			JSONObject json = new JSONObject();
			json.put("MID", map.get("mid"));
			json.put("uniqueId", map.get("uid"));
			userInfo.put("encrption", json);
		} catch (Exception e) {			
		}
		return userInfo;
	}
	
	// 组装成标准结构的模板json
	private static JSONObject buildTemplateParams(String template, JSONObject slotData, JSONArray dataArray,
			JSONObject sdkDeviceInfo, JSONObject sdkAppInfo, JSONObject sdkUserInfo, JSONObject cacheItems, String slotId) {
		// Resulting shape: template, an empty theme, slotData, data, env holding sdk.device,
		// sdk.business, js.device and slotId, and cache holding the URL-to-path map. The user info
		// goes under js.device, not under sdk.
		JSONObject json = new JSONObject();
		try {
			json.put("template", template);
			json.put("theme", "");
			json.put("slotData", slotData);
			json.put("data", dataArray);
			JSONObject env = new JSONObject();
			JSONObject section = new JSONObject();
			section.put("device", sdkDeviceInfo);
			section.put("business", sdkAppInfo);
			env.put("sdk", section);
			section = new JSONObject();
			section.put("device", sdkUserInfo);
			env.put("js", section);
			env.put("slotId", slotId);
			json.put("env", env);
			json.put("cache", cacheItems);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Sends the payload to the slot's page through window.view.ready. cacheItems is the map from
	 * the latest parseCacheItems, whichever token it served, and is null before the first call
	 * reaches it.
	 */
	public void renderAd(String slotId, String template, JSONArray data,
			String slotID, String slotToken, int displayType, int actionType, int adWidth, int adHeight,
			int adSize, int animation, String style) {

		evaluateJs(slotId, "ready", buildTemplateParams(template,
				buildAdParams(slotID, slotToken, actionType,
						displayType, data.length(), adWidth, adHeight,
						adSize, animation, style), 
						data, buildDeviceInfo(), buildAppInfo(), buildUserInfo(), 
						cacheItems, slotID));
	}
	
	// 轮播固定使用actionType 79，传入的actionType不使用
	public void renderCarousel(String slotId, String template, JSONArray data, String slotID, String slotToken, 
			int displayType, int actionType, int adWidth, int adHeight, int adSize, int animation, String style) {
		evaluateJs(slotId, "carousel", buildTemplateParams(template,
				buildAdParams(slotID, slotToken, 79,
						displayType, data.length(), adWidth, adHeight,
						adSize, animation, style), 
						data, buildDeviceInfo(), buildAppInfo(), buildUserInfo(), 
						cacheItems, slotID));
	}
	
	/**
	 * Calls window.view.setWebViewFrame with a {width, height} object.
	 */
	public void setFrame(String slotId, int width, int height) {
		JSONObject info = new JSONObject();
		try {
			info.put("width", width);
			info.put("height", height);
			evaluateJs(slotId, "setWebViewFrame", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a URL such as javascript:window.view.ready({...}); and loads it from a Runnable
	 * posted to MainThread's handler. The WebView is looked up only when the Runnable runs, so a
	 * slot registered before then still receives the call, and a slot with no WebView drops it
	 * silently.
	 */
	private void evaluateJs(final String slotId, String action, JSONObject jsonData) {
		String prefix = "javascript:window.view." + action + "(";
		final String jsString = prefix + jsonData.toString() + ");";
		MainThread.getHandler().post(new Runnable() {
			@Override
			public void run() {
				WebViewHolder holder = ViewRegistry.getWebView(slotId);
				if (holder != null) {
					holder.loadUrl(jsString);
				}
			}
		});
	}

}
