/*
 * Base ad view that requests ad descriptions, parses them, reports impressions, clicks and errors,
 * and carries out the click action. Constructing the view assigns a random slot id and builds
 * mDEListener. mDEListener parses the ad response and hands the "data" array to handleDe on the
 * main thread, or turns each failure into an error notice plus an error-tracking request. Web page
 * messages reach adShow, clickAd, close and noticeWebViewSize. TemplateCache notifications,
 * filtered by mSlotId, reach the template callbacks. Subclass hooks named notice* run on the main
 * looper through mHandler. The tracking calls read the shared fields mToken, mAgid, mCid and
 * M1_Track.
 */
package com.jallatix.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jallatix.base.http.HttpRequest;
import com.jallatix.base.http.ResponseListener;
import com.jallatix.base.log.ErrorLogger;
import com.jallatix.base.web.WebViewHolder;
import com.jallatix.base.web.WebViewListener;
import com.jallatix.store.FileNameUtil;
import com.jallatix.sdk.AdLauncher;
import com.jallatix.sdk.AppInstaller;
import com.jallatix.sdk.UrlMacroReplacer;
import com.jallatix.sdk.device.DeviceInfo;
import com.jallatix.sdk.download.DownloadManager;
import com.jallatix.sdk.info.AppUtils;
import com.jallatix.sdk.info.DeParamsHolder;
import com.jallatix.sdk.store.LocalStore;
import com.jallatix.cache.bridge.TemplateCache;
import com.jallatix.sdk.track.DeepLinkTracker;
import com.jallatix.sdk.track.HttpRequester;
import com.jallatix.sdk.track.TrackSender;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so TemplateCache notifications reach update. Registration happens while the
 * view is constructed, and only destroyAdView unregisters it, so a subclass must call
 * destroyAdView to stop receiving them.
 */
public class AdView extends FrameLayout implements Observer {

	protected int mDisplayType;
	static final byte ORIENTATION_NONE = 0;
	protected Context mContext = null;
	/**
	 * Static, so every instance shares one value.
	 */
	protected static float mDensity = 1.0f;
	protected int mCached;
	protected JSONObject mAdData;
	protected String mSlotToken;
	/**
	 * Random per instance. It is the key this view uses with TemplateCache for loadItem and
	 * setFrame, and update ignores notifications whose token differs from it.
	 */
	protected String mSlotId;
	protected boolean mIsModule;
	protected String mToken;
	private String mClickPointX;
	private String mClickPointY;
	protected int mAdSize;
	protected int mAdAction;
	protected String mLandingPage;
	protected String mPackgeName;
	protected String mImage;
	protected int mAdStatus;
	protected String mSmsNumbers = "";
	protected String mSmsContent = "";
	protected String mAppScheme = "";
	protected String mOpenUrl = "";
	protected String mOpenType = "";
	/**
	 * analyticalDE replaces this with the ad's "tip" value, which is "" when that key is missing.
	 */
	protected String mTip = "tip";
	
	protected long mClickTime = 0;
	protected boolean mIsReady = false;
	protected boolean mIsFinished = false;

	protected static int mDevWidth = 0;
	protected static int mDevHeight = 0;
	protected int mAdWidth = 0;
	protected int mAdHeight = 0;
	protected int mWidth = 0;
	protected int mHeight = 0;
	protected int mAnimeType = 1;
	protected int mIntervalTime = 30;
	/**
	 * Macro values sent with every impression and click URL. adShow and analyticalDE fill it, and
	 * a clickAd web message adds sctime and clipos.
	 */
	protected HashMap<String, Object> M1_Track = new HashMap<String, Object>();

	protected String mFormat = "json_compact7";
	protected String mLocalTemp = "";

	protected JSONArray mAdDatas;
	protected WebViewHolder.WebViewWrapper mWebView;
	protected Object mDevListener;

	protected DeParamsHolder mDeInfo = new DeParamsHolder();

	/**
	 * Compared against mAdAction, which analyticalDE reads from the "gp.act" field of the ad.
	 */
	protected final static int DEEPLINK = 64;
	protected final static int LANDPAGE = 1;
	protected final static int DOWNLOAD = 2;
	protected final static int CALL = 3;
	protected final static int BROWSER = 4;
	protected final static int SMS = 5;
	protected final static int DISPLAY_TYPE_BANNER = 0;

	/**
	 * Destination link from the click response; stays empty until mGDTListener succeeds, and getDe
	 * clears it again.
	 */
	private String mGDTDstlink;

	private String mGDTClickid;

	/**
	 * Tracking templates copied from dspExt data when acttype is 1; mGDTListener later replaces
	 * their clickid macro in place.
	 */
	private String mGDTdws;
	private String mGDTdwe;
	private String mGDTinst;

	private String mGDTimp;
	private String mGDTcli;
	/**
	 * Read from dspExt data in handleDe; adClick only acts on 0, 18 and 1.
	 */
	private int mGDTClickAction;

	protected JSONArray mImp;
	protected JSONArray mClick;

	protected int mCid = 0;
	protected int mAgid = 0;
	protected ResponseListener mDEListener;
	protected static final int DISPLAY_TYPE_FLOAT_WINDOW = 1;
	protected static final int DISPLAY_TYPE_SPLASH_SCREEN = 2;
	protected static final int DISPLAY_TYPE_NATIVE = 8;

	/**
	 * Chosen apart from the notice codes 0 to 8 so the handler switch can route it to
	 * downloadEvent.
	 */
	protected static final int DOWNLOAD_EVENT = 100;

	protected static final int MSG_NOTICE_SUCCESS = 0;
	protected static final int MSG_NOTICE_SHOW = 1;
	protected static final int MSG_NOTICE_CLICK = 2;
	protected static final int MSG_NOTICE_ERROR = 3;
	protected static final int MSG_NOTICE_CONTENT_SUCCESS = 4;
	protected static final int MSG_NOTICE_CONTENT_ERROR = 5;
	protected static final int MSG_NOTICE_CLOSE = 6;
	protected static final int MSG_NOTICE_PRESHOW = 7;
	/**
	 * Goes to the same noticeSuccess hook as MSG_NOTICE_SUCCESS.
	 */
	protected static final int MSG_NOTICE_LOAD_SUCCESS = 8;

	/**
	 * Bound to the main looper, so hooks run on the UI thread even when network callbacks post
	 * from other threads.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTICE_SUCCESS:
				AdView.this.noticeSuccess();
				break;
			case MSG_NOTICE_SHOW:
				AdView.this.noticeShow();
				break;
			case MSG_NOTICE_CLICK:
				AdView.this.noticeClick();
				break;
			case MSG_NOTICE_ERROR:
				AdView.this.noticeError((String) msg.obj);
				break;
			case MSG_NOTICE_CONTENT_SUCCESS:
				AdView.this.noticeContentSuccess();
				break;
			case MSG_NOTICE_CONTENT_ERROR:
				AdView.this.noticeContentError((String) msg.obj);
				break;
			case MSG_NOTICE_CLOSE:
				AdView.this.noticeClose();
				break;
			case MSG_NOTICE_PRESHOW:
				AdView.this.preShow();
				break;
			case MSG_NOTICE_LOAD_SUCCESS:
				AdView.this.noticeSuccess();
				break;
			case DOWNLOAD_EVENT:
				// Senders must put an Integer in obj; the cid passed is whatever adShow or
				// analyticalDE stored last.
				AdView.this.downloadEvent(AdView.this.mCid, (Integer) msg.obj);
				break;
			default:
				break;
			}
			// Runs for every message, including those already routed above, so subclasses see all
			// codes.
			handleViewMessage(msg);
		}
	};
	private boolean mIsGDTAd = false;
	/**
	 * Handles the reply to the click URL for acttype 1. The reply's "response" field is itself a
	 * JSON string, so it is parsed a second time. The handler then starts the download, fills
	 * clickid into the dws, dwe and inst templates, and stores them under the link's file name
	 * plus "_gdt".
	 */
	private ResponseListener mGDTListener = new ResponseListener() {

		@Override
		public void onSuccess(HttpRequest httpReqParams, JSONObject response) {
			try {
				JSONObject gdtJs = new JSONObject(response.getString("response"));
				JSONObject data = gdtJs.getJSONObject("data");
				mGDTDstlink = data.getString("dstlink");
				mGDTClickid = data.getString("clickid");
				// The download starts before the macros are replaced, so it does not wait on the
				// tracking data.
				downloadApp(mGDTDstlink);
				HashMap<String, Object> data_map = new HashMap<String, Object>();
				data_map.put("clickid", mGDTClickid);
				mGDTdws = UrlMacroReplacer.replace(mGDTdws, data_map,
						DeviceInfo.getInstance().getParams(), true);
				mGDTdwe = UrlMacroReplacer.replace(mGDTdwe, data_map,
						DeviceInfo.getInstance().getParams(), true);
				mGDTinst = UrlMacroReplacer.replace(mGDTinst, data_map,
						DeviceInfo.getInstance().getParams(), true);
				JSONObject bdtrack = new JSONObject();
				bdtrack.put("dws", mGDTdws);
				bdtrack.put("dwe", mGDTdwe);
				bdtrack.put("inst", mGDTinst);
				LocalStore.putString(FileNameUtil.getName(mGDTDstlink)
						+ "_gdt", bdtrack.toString());
				saveData(mGDTDstlink);
				// mIso stays 1 unless getIso has read an "iso" value.
				LocalStore.putInt(FileNameUtil.getName(mGDTDstlink), mIso);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Failures are ignored, so mGDTDstlink stays empty and the next click requests the link
		// again.
		@Override
		public void onHttpError(HttpRequest httpReqParams, int code, HttpResponse response) {
		}

		@Override
		public void onError(HttpRequest httpReqParams, Exception e,
				String errorResponse) {
		}
	};
	private int mIso = 1;

	protected void handleViewMessage(Message msg) {
	};

	protected void noticeSuccess() {
	};

	protected void noticeShow() {
	};

	protected void noticeClose() {
	};

	protected void preShow() {
	};

	protected void noticeClick() {
	};

	protected void noticeError(String errorMsg) {
	};

	protected void noticeContentSuccess() {
	};

	protected void noticeContentError(String errorMsg) {
	};

	protected void downloadEvent(int cid, int event) {
	};

	/**
	 * Does nothing until a web view exists; otherwise sends its current pixel size to
	 * TemplateCache under mSlotId.
	 */
	protected void noticeWebViewSize() {
		if (mWebView != null && mWebView.getWebView() != null) {
			TemplateCache.getInstance().setFrame(mSlotId,
					mWebView.getWebView().getWidth(), mWebView.getWebView().getHeight());
		}
	}

	/**
	 * Fills the error-tracking URL in two passes, first the dev macros from device parameters,
	 * then the data macros from this map. For example, event "5001" with err "de no template"
	 * carries the current agid and cid.
	 */
	protected void sendM1Error(String event, int agid, int cid, String err) {
		HashMap<String, Object> data_map = new HashMap<String, Object>();
		data_map.put("token", mToken);
		data_map.put("agid", agid);
		data_map.put("adid", cid);
		data_map.put("sltkn", mSlotToken);
		data_map.put("cdata", "");
		data_map.put("dist", mDisplayType);
		data_map.put("cache", mCached);
		data_map.put("event", event);
		data_map.put("err", err);
		HttpRequester
				.getInstance()
				.send(UrlMacroReplacer.replaceGroup(UrlMacroReplacer.replaceGroup("http://stats.tracking.example/trc/sdk/x.gif?ver=M1_ERR_1&token={#data.token#}&agid={#data.agid#}&adid={#data.adid#}&sltkn={#data.sltkn#}&time={#dev.time#}&uid={#dev.uid#}&sdkv={#dev.sdkv#}&cdata={#data.cdata#}&mid={#dev.mid#}&midt={#dev.midt#}&loc={#dev.loc#}&oid={#dev.oid#}&cn={#dev.cn#}&uidt={#dev.uidt#}&oudid=&dist={#data.dist#}&cache={#data.cache#}&pid={#dev.pid#}&event={#data.event#}&aid={#dev.aid#}&err={#data.err#}&sd_avail={#dev.sd_avail#}&sys_avail={#dev.sys_avail#}&addm=1",
						"dev", DeviceInfo.getInstance().getParams(), true), "data", data_map, true), null, false);
	}

	protected void init(Context context) {
	}

	/**
	 * Subclass fields exist by now, but init runs before the assignments below, so an override of
	 * init still sees mContext and mSlotId as null.
	 */
	protected AdView(Context context, String slotToken, final int displayType) {
		super(context);
		init(context);

		mContext = context;
		mSlotId = UUID.randomUUID().toString();
		mDisplayType = displayType;
		mCached = 0;
		mSlotToken = slotToken;

		// Must follow the assignments, since it copies mSlotToken, mDisplayType and mCached into
		// mDeInfo.
		initJallaTixAdView();
	}

	protected void onDestroy() {
		// Only requests a garbage collection; subclasses add their own cleanup.
		System.gc();
	}

	protected void initJallaTixAdView() {

		// A snapshot taken at construction: later changes to mCached are not reflected here.
		mDeInfo.put("sltken", mSlotToken);
		mDeInfo.put("dist", mDisplayType);
		mDeInfo.put("cache", mCached);
		mDeInfo.put("so", ORIENTATION_NONE);
		mDeInfo.put("nst", "");
		mDEListener = new ResponseListener() {

			@Override
			public void onSuccess(HttpRequest httpReqParams,
					final JSONObject response) {

				// A null response or one that prints empty reports 5001 both as a tracked error
				// and as an error notice.
				if (response == null || TextUtils.isEmpty(response.toString())) {
					sendM1Error("5001", 0, 0, "response no message");
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_ERROR, "5001:response no message"));
				} else {

					try {
						final JSONObject jsObject = new JSONObject(
								response.toString());
						final JSONArray ad_data = jsObject.getJSONArray("data");
						// An empty "data" array makes this throw, so that case ends in the 5003
						// branch below.
						final JSONObject ad = ad_data.getJSONObject(0);
						mAdDatas = ad_data;
						final String template = getJsonString(jsObject, "template");

						// handleDe is posted to the main thread because subclasses may touch views
						// in it.
						mHandler.post(new Runnable() {

							public void run() {
								// Only a native ad that is not a module may go on without a
								// template; every other kind needs a non-empty "template".
								if ((mDisplayType == DISPLAY_TYPE_NATIVE && mIsModule == false)
										|| !(TextUtils.isEmpty(template))) {
									handleDe(ad_data, ad, template);
								} else {
									sendM1Error("5001", mAgid, mCid,
											"de no template");
									mHandler.sendMessage(mHandler.obtainMessage(
											MSG_NOTICE_ERROR,
											"5001:de no template"));
								}
							}

						});
					} catch (JSONException e) {
						// The error text ends with the source line taken from a fresh Throwable's
						// stack trace.
						sendM1Error("5003", 0, 0,
								":json错误:adView:" + new Throwable().getStackTrace()[0]
										.getLineNumber());
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR,
								"5001analytical de json failed"));
					}
				}
			}

			public void onError(HttpRequest httpReqParams, Exception e,
					String errorResponse) {

				// A callback without an exception sends nothing.
				if (e == null) {
					return;
				} else if (e instanceof JSONException) {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR,
								"5001:analytical de json failed"));
					}
					sendM1Error("5001", 0, 0, "JsonError:" + errorResponse);

				} else {
					// Example: a SocketTimeoutException gives "6003:de time out", while another
					// exception with message "x" gives "6001:x". Both are tracked with the error
					// response appended.
					int number = 6001;
					String errormsg = "";
					if (e instanceof SocketTimeoutException
							|| e instanceof ConnectTimeoutException) {
						errormsg = "de time out";
						number = 6003;
					} else if (e.getMessage() == null) {
						errormsg = "http.run.execute.Exception.nomessage";
					} else {
						errormsg = e.getMessage();
					}

					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, number + ":" + errormsg));
					}

					sendM0ErrorTrack(number, errormsg + ":" + errorResponse);
				}
			}

			@Override
			public void onHttpError(HttpRequest httpReqParams, int statusCode,
					HttpResponse response) {

				String error_message = null;

				// Uses the value of the first header named exactly "error_code"; response must not
				// be null.
				Header[] heads = response.getAllHeaders();
				if (heads != null) {
					for (int i = 0; i < heads.length; i++) {
						if (heads[i].getName().equals("error_code")) {
							error_message = heads[i].getValue();
							break;
						}
					}
				}

				// Example: status 500 with no such header notifies "6002:500" and tracks
				// "state:500".
				if (TextUtils.isEmpty(error_message)) {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, "6002:" + statusCode));
					}

					sendM0ErrorTrack(6002, "state:" + statusCode);

				} else {
					if (mHandler != null) {
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_NOTICE_ERROR, "6002:" + error_message));
					}
					sendM0ErrorTrack(6002, error_message);
				}

			}

		};

		TemplateCache.getInstance().addObserver(this);

	}

	/**
	 * Request-level error report: it carries the ad size, format and event code rather than the
	 * per-ad ids that sendM1Error sends.
	 */
	private void sendM0ErrorTrack(int en, String error_message) {
		HashMap<String, Object> data_map = new HashMap<String, Object>();
		data_map.put("w", mAdWidth);
		data_map.put("h", mAdHeight);
		data_map.put("admc", 1);
		data_map.put("dist", mDisplayType);
		data_map.put("sltkn", mSlotToken);
		data_map.put("fmt", mFormat);
		data_map.put("event", en);
		data_map.put("err", error_message);
		data_map.put("pv", 18);
		HttpRequester
				.getInstance()
				.send(UrlMacroReplacer.replaceGroup(UrlMacroReplacer.replaceGroup("http://stats.tracking.example/trc/sdk/x.gif?ver=M0_ERR_1&pv={#data.pv#}&scr={#dev.scr#}&w={#data.w#}&h={#data.h#}&tzone={#dev.tzone#}&loc={#dev.loc#}&sl={#dev.language#}&mac={#dev.mac#}&devt={#dev.devt#}&density={#dev.density#}&ijb={#dev.ijb#}&mid={#dev.mid#}&midt={#dev.midt#}&oid={#dev.oid#}&uidt={#dev.uidt#}&uid={#dev.uid#}&osv={#dev.osv#}&nws={#dev.nws#}&appn={#dev.appn#}&opers={#dev.opers#}&locip={#dev.ip#}&sdkv={#dev.sdkv#}&pid={#dev.pid#}&pf={#dev.pf#}&bdid={#dev.appkey#}&cn={#dev.cn#}&cot=36&at=15&fmt={#data.fmt#}&dfmt=json&aid={#dev.aid#}&admc={#data.admc#}&clientt={#dev.clientt#}&dist={#data.dist#}&sltkn={#data.sltkn#}&event={#data.event#}&err={#data.err#}&addm=1",
						"dev", DeviceInfo.getInstance().getParams(), true), "data", data_map, true), null, false);
	}

	/**
	 * The base version only reads dspExt. Type 2 marks the ad with mIsGDTAd. Acttype 0, 1 or 18
	 * reads the imp and cli URLs, and acttype 1 also reads dws, dwe and inst. A missing key throws
	 * partway through, and any fields already set keep their new values.
	 */
	protected void handleDe(JSONArray adDatas, JSONObject adData,
			String ad_template) {

		if (adData.has("dspExt")) {
			try {
				JSONObject dspext = adData.getJSONObject("dspExt");
				if (dspext.has("type")) {
					int type = dspext.getInt("type");
					if (type == 2) {
						mIsGDTAd = true;
						JSONObject dspdata = dspext.getJSONObject("data");
						mGDTClickAction = dspdata.getInt("acttype");
						if (mGDTClickAction == 0 || mGDTClickAction == 1 || mGDTClickAction == 18) {
							mGDTimp = dspdata.getString("imp");
							mGDTcli = dspdata.getString("cli");

							if (mGDTClickAction == 1) {
								mGDTdws = dspdata.getString("dws");
								mGDTdwe = dspdata.getString("dwe");
								mGDTinst = dspdata.getString("inst");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the link makes the next acttype 1 click request a fresh one.
	 */
	protected void getDe() {
		mGDTDstlink = "";
	}

	/**
	 * Scans mAdDatas, which a successful response must already have set, for entries whose token
	 * matches. For each match it loads the ids and M1_Track and stores the "mon" JSON under the
	 * landing page's file name plus "_bdbt". Click ids are saved here unless the ad is marked with
	 * mIsGDTAd, in which case mGDTListener saves them.
	 */
	protected void adShow(String token) {
		for (int i = 0; i < mAdDatas.length(); i++) {
			JSONObject data = null;
			try {
				data = mAdDatas.getJSONObject(i);
				// An entry without "token" throws; it is logged and the scan goes on.
				if (data.getString("token").equals(token)) {
					mToken = data.getString("token");
					JSONObject group = data.getJSONObject("gp");
					mAgid = getJsonInt(group, "gid");
					JSONObject ad = data.getJSONObject("ad");
					mCid = getJsonInt(ad, "cid");
					M1_Track.put("token", mToken);
					M1_Track.put("agid", mAgid);
					M1_Track.put("adid", mCid);
					M1_Track.put("sltkn", mSlotToken);
					M1_Track.put("pid", AppUtils.getPublisherId(mContext));
					M1_Track.put("dist", mDisplayType);
					M1_Track.put("cdata", "");
					M1_Track.put("pos", 0);
					M1_Track.put("cache", mCached);
					M1_Track.put("tag", "");
					JSONObject monitor = ad.getJSONObject("mon");
					LocalStore.putString(FileNameUtil.getName(getJsonString(ad, "lpg"))
							+ "_bdbt", monitor.toString());
					if (!mIsGDTAd) {
						saveData(getJsonString(ad, "lpg"));
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Sent even when no entry matched the token.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_SHOW, null));

		if (mImp != null) {
			for (int i = 0; i < mImp.length(); i++) {
				try {
					// Each impression URL goes out with the current M1_Track macros; an unreadable
					// index is skipped.
					TrackSender.send(mImp.getString(i), M1_Track);
				} catch (JSONException e) {
				}
			}
		}

		if (mIsGDTAd) {
			if (!TextUtils.isEmpty(mGDTimp)) {
				HttpRequester.getInstance().send(mGDTimp,
						null, true);
			}
		}
	}

	protected void clickAd() {
	}

	/**
	 * Stores token, slot token, agid and adid under the link's file name plus "_m9".
	 */
	private void saveData(String landingPage) {
		JSONObject clicks = new JSONObject();
		try {
			clicks.put("token", mToken);
			clicks.put("sltkn", mSlotToken);
			clicks.put("agid", mAgid);
			clicks.put("adid", mCid);
			LocalStore.putString(FileNameUtil.getName(landingPage)
					+ "_m9", clicks.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the click notice, then acts on the click. Ads marked with mIsGDTAd fill the position
	 * macro of the cli URL with the last touch point, used for both down and up. Acttype 0 or 18
	 * opens that URL. Acttype 1 forces DOWNLOAD and either requests the destination link or
	 * downloads the known link.
	 */
	protected void adClick() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_CLICK, null));

		if (mIsGDTAd) {
			JSONObject jsonPosition = new JSONObject();
			try {
				// With no touch detail received, the points are null and org.json's put leaves
				// those keys out.
				jsonPosition.put("down_x", mClickPointX);
				jsonPosition.put("up_x", mClickPointX);
				jsonPosition.put("down_y", mClickPointY);
				jsonPosition.put("up_y", mClickPointY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("position", jsonPosition.toString());
			String clickUrl = UrlMacroReplacer.replace(mGDTcli, dataMap,
					DeviceInfo.getInstance().getParams(), true);
			switch (mGDTClickAction) {
			case 18:
			case 0:
				switch (mAdAction) {
				case BROWSER:
						AdLauncher.getInstance().launch(mAdAction, mContext, null, clickUrl, mTip);									
					break;
				default:
					// The launcher's target activity is set before launching, and the BROWSER case
					// leaves it as it was.
					AdLauncher.getInstance().targetActivity = "com.jallatix.android.JallaTixActivity";
					AdLauncher.getInstance().launch(mAdAction, mContext, null, clickUrl);
					break;

				}
				break;
			case 1:
				mAdAction = DOWNLOAD;
				if (TextUtils.isEmpty(mGDTDstlink)) {
					HttpRequester.getInstance().sendForResponse(clickUrl,
							mGDTListener, true, true);
				} else {
					downloadApp(mGDTDstlink);
				}
				break;
			default:
				break;
			}
		} else {
			// An action value with no case here does nothing beyond the click notice.
			switch (mAdAction) {
			case BROWSER:
				AdLauncher.getInstance().launch(mAdAction, mContext, null, mLandingPage);
				break;
			case SMS:
				AdLauncher.getInstance().launch(mAdAction, mContext, null, mSmsNumbers,
						mSmsContent);
				break;
			case DEEPLINK:
				AdLauncher.getInstance().launch(mAdAction, mContext,
						new AdLauncher.LaunchCallback() {

							@Override
							public Object onResult(Object obj) {
								// The callback result is read through toString, so it must hold an
								// integer.
								sendDeepLinkTrack(Integer.valueOf(obj
										.toString()));
								return null;
							}
						}, mOpenType, mLandingPage,
						mPackgeName, mAppScheme, mOpenUrl);
				break;
			case CALL:
				AdLauncher.getInstance().launch(mAdAction, mContext, null, mLandingPage,
						mTip);
				break;
			case DOWNLOAD:
				downloadApp(mLandingPage);
				break;
			case LANDPAGE:
				AdLauncher.getInstance().targetActivity = "com.jallatix.android.JallaTixActivity";
				AdLauncher.getInstance().launch(mAdAction, mContext, null, mLandingPage);
				break;
			}
		}
	}

	/**
	 * Branches on the status that AppInstaller reports for the package and link. One status
	 * launches the download. Another opens the app. Another reuses the finished file: a missing
	 * file relaunches the download, a valid APK sends event 21 and installs, and anything else
	 * sends event 71. Another status shows a short toast. Other values do nothing.
	 */
	private void downloadApp(String link) {
		mAdStatus = AppInstaller.getStatus(mPackgeName, link);
		switch (mAdStatus) {
		case 1:
			AdLauncher.getInstance().launch(mAdAction, mContext, null, link,
					mPackgeName, "");
			break;
		case 4:
			AppInstaller.init();
			AppInstaller.openApp(mPackgeName);
			break;
		case 3:
			// For this status the download manager must already hold a task for the link.
			String path = DownloadManager.getInstance().getTask(link)
					.getFilePath();
			File file = new File(path);
			if (!file.exists() || !file.isFile()) {
				AdLauncher.getInstance().launch(mAdAction, mContext, null, link,
						mPackgeName, "");
			} else if (AppInstaller.isValidApk(path)) {
				DownloadManager.getInstance().notifyEvent(21,
						mPackgeName);
				AppInstaller.install(mPackgeName, path);
			} else {
				DownloadManager.getInstance().notifyEvent(71,
						mPackgeName);
			}
			break;
		case 2:
			Toast.makeText(mContext, "应用正在下载中...", Toast.LENGTH_SHORT)
					.show();

			break;

		default:
			break;

		}
	}

	/**
	 * Sends each click URL with M1_Track; it does nothing while mClick is still null.
	 */
	protected void sendClick() {
		if (mClick != null) {
			for (int i = 0; i < mClick.length(); i++) {
				try {
					TrackSender.send(mClick.getString(i), M1_Track);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * A missing or unreadable key yields "", so callers can test the result with
	 * TextUtils.isEmpty.
	 */
	protected String getJsonString(JSONObject data, String key) {
		String value = "";
		try {
			value = data.getString(key);
		} catch (JSONException e) {
			value = "";
		}

		return value;
	}

	/**
	 * A missing or non-numeric value yields 0.
	 */
	protected int getJsonInt(JSONObject data, String key) {
		int value = 0;
		try {
			value = data.getInt(key);
		} catch (JSONException e) {
			value = 0;
		}

		return value;
	}

	/**
	 * Defaults to 1, and only a value it actually reads is written to mIso.
	 */
	private int getIso(JSONObject data) {
		int value = 1;
		try {
			value = data.getInt("iso");
			mIso = value;
		} catch (JSONException e) {
			value = 1;
		}

		return value;
	}

	/**
	 * A missing or unreadable value yields 0.0.
	 */
	protected double getJsonDouble(JSONObject data, String key) {
		double value = 0.00;
		try {
			value = data.getDouble(key);
		} catch (JSONException e) {
			value = 0.00;
		}
		return value;
	}

	/**
	 * Subclass hook, run only after analyticalDE has parsed every base field.
	 */
	protected void analyticalDECustomize(JSONObject ad, String ad_template) {
	}

	protected void close() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_CLOSE));
	}

	protected void sendFirstClick() {
		HashMap<String, Object> data_map = new HashMap<String, Object>();
		data_map.put("event", 2);
		data_map.put("token", mToken);
		data_map.put("agid", mAgid);
		data_map.put("adid", mCid);
		data_map.put("sltkn", mSlotToken);
		data_map.put("dist", mDisplayType);
		data_map.put("cache", mCached);
		data_map.put("w", mWidth);
		data_map.put("h", mHeight);
		data_map.put("post", 1);
		HttpRequester
				.getInstance()
				.send(UrlMacroReplacer.replaceGroup(UrlMacroReplacer.replaceGroup("http://stats.tracking.example/trc/sdk/x.gif?ver=MFC&event={#data.event#}&token={#data.token#}&&agid={#data.agid#}&adid={#data.adid#}&sltkn={#data.sltkn#}&time={#dev.time#}&uid={#dev.uid#}&tag={#data.tag#}&sdkv={#dev.sdkv#}&cdata={#dev.cdata#}&mid={#dev.mid#}&loc={#dev.loc#}&oid={#dev.oid#}&cn={#dev.cn#}&uidt={#dev.uidt#}&oudid=&dist={#data.dist#}&cache={#data.cache#}&pid={#dev.pid#}&pos={#data.pos#}&midt={#dev.midt#}&pf={#dev.pf#}&w={#data.w#}&h={#data.h#}&nws={#dev.nws#}&devt={#dev.devt#}&appn={#dev.appn#}&addm=1",
						"dev", DeviceInfo.getInstance().getParams(), true), "data", data_map, false), null, true);
	}

	protected void sendDeepLinkTrack(int en) {
		HashMap<String, Object> data_map = new HashMap<String, Object>();
		data_map.put("event", en);
		data_map.put("token", mToken);
		data_map.put("agid", mAgid);
		data_map.put("adid", mCid);
		data_map.put("sltkn", mSlotToken);
		DeepLinkTracker deepLinkTracker = new DeepLinkTracker();
		deepLinkTracker.track(data_map);

	}

	/**
	 * Parses one ad: its token, the "ad", "ext" and "gp" objects, the landing page, package and
	 * action. Action 5 reads the SMS fields from ext, and action 64 reads the deep-link fields
	 * from the top-level object. A missing required object, the token or the "mon" arrays throws
	 * and reports "5001", leaving the later fields at their previous values.
	 */
	protected void analyticalDE(JSONObject ad, String ad_template) {

		try {
			mToken = ad.getString("token");
			JSONObject group = ad.getJSONObject("ad");
			JSONObject ext = group.getJSONObject("ext");
			mImage = getJsonString(ext, "banner");
			mLandingPage = getJsonString(group, "lpg");
			mPackgeName = getJsonString(ext, "pack");

			JSONObject gp = ad.getJSONObject("gp");
			mAdAction = getJsonInt(gp, "act");
			
			// The ad's "iso" value, or 0 when missing, is stored under the landing page's file
			// name.
			LocalStore.putInt(FileNameUtil.getName(mLandingPage),
					getJsonInt(ext, "iso"));

			switch (mAdAction) {
			case SMS:
				mSmsContent = getJsonString(ext, "smscontent");
				mSmsNumbers = getJsonString(ext, "smsnumbers");
				break;
			case DEEPLINK:
				mAppScheme = getJsonString(ad, "AppScheme");
				mOpenType = getJsonString(ad, "OpenType");
				mOpenUrl = getJsonString(ad, "OpenUrl");
				break;
			}

			JSONObject monitor = group.getJSONObject("mon");
			mImp = monitor.getJSONArray("imp");
			mClick = monitor.getJSONArray("cli");
			
			// The flag is written into both ext and the ad object, changing the caller's JSON so
			// that templates reading either one see it.
			if (AppUtils.isDownloadButtonEnabled(mContext)) {
				ext.put("downbtn", 1);
				ad.put("downbtn", 1);
			}

			mTip = getJsonString(ext, "tip");

			mAdStatus = AppInstaller.getStatus(mPackgeName,
					mLandingPage);
			mCid = getJsonInt(group, "cid");
			mAgid = getJsonInt(gp, "gid");
			M1_Track.put("token", mToken);
			M1_Track.put("agid", mAgid);
			M1_Track.put("adid", mCid);
			M1_Track.put("sltkn", mSlotToken);
			M1_Track.put("pid", AppUtils.getPublisherId(mContext));
			M1_Track.put("dist", mDisplayType);
			M1_Track.put("cdata", "");
			M1_Track.put("pos", 0);
			M1_Track.put("cache", mCached);
			M1_Track.put("tag", "");

			analyticalDECustomize(ad, ad_template);
			
		} catch (JSONException e) {
			// Unlike the other parse failures, this one sends no error-tracking request.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR,
					"5001"));
		}
	}

	protected void onPageFinished() {
	}

	/**
	 * An override should call this to keep mLocalTemp set.
	 */
	protected void onPackageingSuccess(String path) {
		mLocalTemp = path;
	}

	/**
	 * The url is appended only when non-empty. Example: error "timeout" with url "u" tracks
	 * "timeout,url:u".
	 */
	protected void downloadCacheFail(String error, String url) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5004:"
				+ error));
		sendM1Error("5004", mAgid, mCid,
				error + (TextUtils.isEmpty(url) ? "" : ",url:" + url));
	}

	protected void onDownloadSuccess(String url) {
	}

	protected void DownloadFail(String error, String url) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5002:"
				+ error));
		sendM1Error("5002", mAgid, mCid,
				error + (TextUtils.isEmpty(url) ? "" : ",url:" + url));
	}

	/**
	 * Loading is asynchronous: results come back through update, matched by mSlotId.
	 */
	protected void downloadTemplate(String template, JSONObject ad_data) {
		mAdData = ad_data;
		TemplateCache.getInstance().loadItem(mSlotId, template);
	}

	/**
	 * Unregistering stops further update calls before the subclass cleanup in onDestroy.
	 */
	protected void destroyAdView() {
		if (mWebView != null) {
			mWebView.destroy();
		}
		TemplateCache.getInstance().deleteObserver(this);
		onDestroy();
	}

	/**
	 * getDeclaredMethod finds only methods declared by the object's own runtime class, not
	 * inherited ones. Any lookup or invocation failure is logged instead of thrown.
	 */
	protected void invodMethod(Object ob, String method, String mInview) {
		try {
			ob.getClass().getDeclaredMethod(method, String.class)
					.invoke(ob, mInview);
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}

	}

	/**
	 * The two ints are boxed for invoke and matched against a method taking two primitive int
	 * parameters.
	 */
	protected void invodMethod(Object ob, String method, int x, int y) {
		try {
			ob.getClass()
					.getDeclaredMethod(method, int.class, int.class)
					.invoke(ob, x, y);
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}
	}

	protected void invodMethod(Object ob, String method) {
		try {
			ob.getClass().getDeclaredMethod(method).invoke(ob);
		} catch (Exception e) {
			ErrorLogger.log(this.getClass(), e);
		}

	}

	protected WebViewListener onWebViewChangedListener = new WebViewListener() {
		@Override
		public void onLoadFinished() {
			onPageFinished();
		};

		@Override
		public void onMessage(String type, String message) {
			// An "impAd" message is JSON carrying the shown ad's token; bad JSON is logged and no
			// impression is sent.
			if (type.equals("impAd")) {
				try {
					String token = new JSONObject(message).getString("token");
					adShow(token);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("clickAd")) {
				// Touch details are optional. Example: X "12" and Y "30" store clipos "12 30". A
				// parse failure still leads to clickAd.
				if (!TextUtils.isEmpty(message)) {
					try {
						JSONObject js = new JSONObject(message);
						JSONObject touchDetail = js.getJSONObject("touchDetail");
						mClickPointX = touchDetail.getString("touchClientX");
						mClickPointY = touchDetail.getString("touchClientY");
						String click_time = touchDetail.getString("touchTime");
						M1_Track.put("sctime", click_time);
						M1_Track.put("clipos", mClickPointX + " "
								+ mClickPointY);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// The base clickAd is empty; subclasses decide whether to call adClick or
				// sendClick.
				clickAd();
			} else if (type.equals("closeAd")) {
				close();
			} else if (type.equals("getWebViewFrame")) {
				noticeWebViewSize();
			}
		};
	};

	@Override
	public void update(Observable observable, Object data) {
		// Observers receive a JSONObject; notifications for other views are dropped by the token
		// check.
		JSONObject jsonObject = (JSONObject) data;
		boolean updateAd = jsonObject.optString("token", "").equals(mSlotId);
		if (updateAd) {
			if (jsonObject.optString("action", "")
					.equals("packageingSuccess")) {
				try {
					// A notification without "msg" or "url" is silently dropped.
					onPackageingSuccess(jsonObject.getString("msg"));
				} catch (JSONException e) {
				}

			} else if (jsonObject.optString("action", "").equals(
					"downloadCacheFail")) {
				try {
					downloadCacheFail(jsonObject.getString("msg"),
							jsonObject.getString("url"));
				} catch (JSONException e) {
				}
			} else if (jsonObject.optString("action", "").equals(
					"downloadSuccess")) {
				try {
					onDownloadSuccess(jsonObject.getString("msg"));
				} catch (JSONException e) {
				}
			} else if (jsonObject.optString("action", "").equals(
					"downloadFail")) {
				try {
					DownloadFail(jsonObject.getString("msg"),
							jsonObject.getString("url"));
				} catch (JSONException e) {
				}
			}
		}
	}
}
