/*
 * Backs a native ad view that either renders a server template in a web view (auto-load) or
 * exposes parsed fields for the host app to draw itself. One constructor parses ad JSON it is
 * handed; the other checks size, tags and token and calls getDe to request an ad, and handleDe
 * feeds ad data into the same parseAd. parseAd fills the text, image, tracking and action fields,
 * then either downloads a template or reports success. The page-finished and shown states then
 * decide when renderAd runs. Results reach the host through invodMethod on listener objects and
 * through the flow callback as an argument list, while DownloadManager notifications update the
 * install status.
 */
package com.jallatix.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallatix.base.util.Crypto;
import com.jallatix.base.util.JsonUtils;
import com.jallatix.sdk.AppInstaller;
import com.jallatix.sdk.device.DeviceInfo;
import com.jallatix.sdk.download.DownloadManager;
import com.jallatix.sdk.store.LocalStore;
import com.jallatix.core.template.CacheParams;
import com.jallatix.cache.bridge.TemplateCache;
import com.jallatix.sdk.info.AppUtils;
import com.jallatix.core.util.RequestSender;
import com.jallatix.adview.AdView;
import com.jallatix.adview.ViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JallaTixAdCoreNativeFlow extends AdView {
    /**
     * Filled only in data-only mode by parseAd and returned by reference from getContent; stays
     * empty until a parse succeeds.
     */
    private HashMap<String, Object> content = new HashMap<String, Object>(8);
    /**
     * Category tags sent with each request; tagMode 0 sends them under "positive", any other value
     * under "opposite".
     */
    private String[] tags = new String[0];
    private int tagMode = 0;
    /**
     * Extra request fields; getDe turns them into the JSON object that also carries the adcat
     * entry.
     */
    private HashMap<String, Object> extraParams = new HashMap<String, Object>();
    /**
     * When true, parsed values go into content and clickListener ignores view clicks.
     */
    private boolean dataOnly = false;

    /**
     * The whole ad item last given to parseAd; its token is read on first show, and non-simple1
     * styles render it alone.
     */
    private JSONObject adJson;
    private String title;
    private String desc;
    private String logo;
    private int    people;
    private double star;
    private int    ratingCount;

    /**
     * Shorter and longer screen sides from DeviceInfo, used only to bound the requested size in
     * the options constructor.
     */
    private int minScreenSide;
    private int maxScreenSide;

    /**
     * Receives download state and progress through updateAdStatus; kept apart from the native
     * listener.
     */
    private Object  adStatusListener;
    
    private JallaTixAdCoreNativeFlow(Context context, String adId) {
    	super(context, adId, DISPLAY_TYPE_NATIVE);
    }
    
	/**
	 * Each notice method forwards one event to the native listener by callback name through
	 * invodMethod, and does nothing until a listener is set.
	 */
	@Override
    protected final void noticeSuccess() {
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixNativeSuccess");
    	}
    }

    @Override
    protected final void noticeShow() {
        // Setting shown here as well lets onPageFinished render and lets adClick proceed after a
        // show notice.
        this.shown = true;
        
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixNativeShow");
    	}
    }
    
    @Override
    protected final void noticeClick() {
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixNativeClick");
    	}
    }
    
    @Override
    protected final void noticeError(String reason) {
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixNativeError", reason);
    	}
    }
    
    @Override
	protected final void noticeContentSuccess() {
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixContentSuccess");
    	}
	}

    @Override
	protected final void noticeContentError(String reason) {
    	if (mDevListener != null) {
    		invodMethod(mDevListener, "onJallaTixContentFailed", reason);
    	}
	}
    
    /**
     * Download progress goes to the status listener, not to the native listener.
     */
    @Override
    protected final void downloadEvent(int state, int process) {
    	if (adStatusListener != null) {
			invodMethod(adStatusListener, "updateAdStatus", state, process);
		}
    }

    /**
     * Builds a view from ad JSON that is already fetched and parses it at once. style must not be
     * null, and image_slide is treated as simple1, so both render from the full adDatas array. If
     * json does not parse, parseAd never runs and parsed stays false.
     */
    public JallaTixAdCoreNativeFlow(Context context, String adId, int width, int height, String json,
			String temp, boolean isTemplate, int cId, int layout, int confirm,
			int cancel, JallaTixAdCoreNativeFlowFactory.FlowCallback callback, boolean dataOnly, JSONArray adDatas, String style) {
    	this(context, adId);
		this.dataOnly = dataOnly;
		mContext = context;
		mAdWidth  = width;
		mAdHeight = height;
		
		this.style = style;
		if (this.style.equals("image_slide")) {
			this.style = "simple1";
		}
		// cId becomes flowIndex, the second entry of every callback argument list, so the receiver
		// can match results to this flow.
		this.flowIndex = cId;
		// isTemplate sets auto-load, which parseAd reads to decide on web view setup and template
		// download.
		this.autoLoad = isTemplate;
		this.layoutId = layout;
		this.confirmButtonId = confirm;
		this.cancelButtonId = cancel;
		this.callback = callback;
		try {
			JSONObject jsItem = new JSONObject(json);
			parseAd(jsItem, temp, adDatas);
		} catch (JSONException e) {
		}
	}
    
	/**
	 * Request-driven constructor, always data-only. It checks, in order, the slot switch, the size
	 * against the screen, at most nine tags and the token. Only when all pass does it store the
	 * options and call getDe; otherwise it just logs and no listener hears anything.
	 */
	public JallaTixAdCoreNativeFlow(Context context, String adId, int width,
			int height, HashMap<String, Object> options, String gid, int state,
			String[] tag, int tagMode, HashMap<String, Object> extras) {
		this(context, adId);

		this.dataOnly = true;
		// For a 1080 by 1920 screen, minScreenSide is 1080 and maxScreenSide is 1080 + 1920 - 1080
		// = 1920.
		minScreenSide = (Integer) DeviceInfo.getInstance().get("sw") > (Integer) DeviceInfo.getInstance()
				.get("sh") ? (Integer) DeviceInfo.getInstance().get("sh")
				: (Integer) DeviceInfo.getInstance().get("sw");
		maxScreenSide = (Integer) DeviceInfo.getInstance().get("sw") + (Integer) DeviceInfo.getInstance().get("sh")
				- this.minScreenSide;
		// The request is sorted the same way, so orientation does not matter: 600x300 gives 300
		// and 600, both within 1080 and 1920.
		int shorterSide = width > height ? height : width;
		int longerSide = width + height - shorterSide;
		if (!AppUtils.isSlotEnabled(adId)) {
			Log.e("native", "开关关闭");
		} else if ((shorterSide <= this.minScreenSide) && (longerSide <= this.maxScreenSide)) {
			if ((tag != null) && (tag.length > 9)) {
				Log.e("native", "tag过长");
			} else if (!TokenValidator.isValid(adId, mDisplayType)) {
				Log.e("native", "token不合法");
			} else {
				this.mAdWidth = width;
				this.mAdHeight = height;
				this.options = options;
				// disableToLoad true turns auto-load off; a missing key leaves it on. The value
				// must be a Boolean or the cast throws.
				if ((this.options != null)
						&& (this.options.containsKey("disableToLoad"))) {
					this.autoLoad = !(Boolean) this.options.get("disableToLoad");
				} else {
					this.autoLoad = true;
				}
				// An options style replaces the default "image" before the image_slide mapping.
				if ((this.options != null)
						&& (this.options.containsKey("style"))) {
					style = (String) this.options.get("style");
				}
				if (style.equals("image_slide")) {
					style = "simple1";
				}
				this.tags = tag;
				this.tagMode = tagMode;
				this.extraParams = extras;
				getDe();
			}
		} else
			Log.e("native", "宽高不合法");
	}
    
    @Override 
    protected final void init(Context context) {
    	super.init(context);
        
    	// TokenValidator is set up here because the options constructor checks the token through
    	// it.
    	TokenValidator.init(context);
    }
    
    @Override
    protected final void initJallaTixAdView() {
    	super.initJallaTixAdView();
        // Registers for the download notifications handled in update; destroyAdView removes the
        // registration.
        DownloadManager.getInstance().addObserver(this);
    }
    
    @Override
	protected final void handleDe(JSONArray adDatas, JSONObject adJson, String temp) {
		// Ad data arriving here takes the same parseAd path as the JSON constructor.
		parseAd(adJson, temp, adDatas);
	}
	
	@Override
	protected final void getDe() {
		// Requests within 500 ms of the last one, timed by the shared
		// JallaTixCoreManager.lastDeTime, are refused with error 5005. A call 300 ms after another
		// posts the error and sends nothing.
		if (System.currentTimeMillis() - JallaTixCoreManager.lastDeTime < 500L) {
			if (mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_NOTICE_ERROR, "5005:get de to fast"));
			}
		} else {
			// The time is stamped before building, so even a request that then fails still starts
			// a new 500 ms window.
			JallaTixCoreManager.lastDeTime = System.currentTimeMillis();
			HashMap<String, Object> adBodyParam = new HashMap<String, Object>();
			// Width and height are sent only when positive, so a 0 side is left out.
			if (mAdWidth > 0) {
				adBodyParam.put("w", mAdWidth);
			}
			if (mAdHeight > 0) {
				adBodyParam.put("h", mAdHeight);
			}
			adBodyParam.put("nst", style);
	        JSONObject json = new JSONObject();
	        // The extras are the base of the tag object; with no extras an empty object is used.
	        if (extraParams != null) {
	            json = JsonUtils.toJson(extraParams);
	        }
	        JSONArray jsArr = new JSONArray();
	        if (tags != null) {
	            for (String tag : tags) {
	                jsArr.put(tag);
	            }
	        }
	        JSONObject jsonAdcat = new JSONObject();
	        try {
	            if (tagMode == 0) {
	                jsonAdcat.put("positive", jsArr);
	            } else {
	                jsonAdcat.put("opposite", jsArr);
	            }
	            json.put("adcat", jsonAdcat);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			adBodyParam.put("tag", json);
	        adBodyParam.put("admc", 1);
	        // The format follows auto-load: json_native for host-drawn ads, json_native_new7 for
	        // templates. The choice is also kept in mFormat.
	        if (!autoLoad) {
	            mFormat = "json_native";
	            adBodyParam.put("fmt", "json_native");
	        } else {
	            mFormat = "json_native_new7";
	            adBodyParam.put("fmt", "json_native_new7");
	        }
	        adBodyParam.put("cot", 36);
	        adBodyParam.put("actionType", 15);
	        // The fields are merged into mDeInfo, whose build output is what RequestSender sends,
	        // with mDEListener taking the result.
	        mDeInfo.putParams(adBodyParam);
	        JSONObject encryptedRequest = new JSONObject();
	        try {
	            JSONObject request = new JSONObject();
	            request.put("adv", mDeInfo.build(""));
	            encryptedRequest.put("pv", 18);
	            encryptedRequest.put("enc_index", 1);
	            String encrypted = Crypto.encrypt(DeviceInfo.getKey(0), request.toString());
	            encryptedRequest.put("data", encrypted);
	            RequestSender.getInstance().send(mDeInfo.build(""), mDEListener);
	        } catch (Exception e) {
	        }
		}
	}
    
    public final void setJallaTixAdStatusListener(Object listener) {
		adStatusListener = listener;
	}
    
    public final void setJallaTixAdNativeListener(Object listener) {
		mDevListener = listener;
	}
    
    @Override
    public final void destroyAdView() {
    	// Unregistering after the base teardown stops further install updates from reaching this
    	// view.
    	super.destroyAdView();
        DownloadManager.getInstance().deleteObserver(this);
    }
    
    @Override
    protected final void onPageFinished() {
        // Renders once the page has loaded if the view is already shown; onWindowVisibilityChanged
        // covers the reverse order, and mIsReady stops a second render. simple1 renders the whole
        // adDatas array, other styles a one-item array holding adJson.
        super.onPageFinished();
        this.mIsFinished = true;
        
        if (this.shown && !this.mIsReady) {
            if (!style.equals("simple1")) {
                TemplateCache.getInstance().renderAd(mSlotId, mLocalTemp, new JSONArray().put(adJson), mSlotId, mSlotToken, mDisplayType,
                        15, mAdWidth, mAdHeight, 0, 0, this.style);
            } else {
                TemplateCache.getInstance().renderAd(mSlotId, mLocalTemp, this.mAdDatas, mSlotId, mSlotToken, mDisplayType,
                        15, mAdWidth, mAdHeight, 0, 0, this.style);
            }
            this.mIsReady = true;
        }
    }
    
    @Override
	protected final void onPackageingSuccess(String html) {
		super.onPackageingSuccess(html);
		// The packaged HTML is loaded, and the web view is added at the adjusted ad size before
		// success is posted.
		mWebView.loadHtml(html);
		this.addView(mWebView.getView(), new FrameLayout.LayoutParams(mAdWidth, mAdHeight));
		mHandler.sendMessage(mHandler.obtainMessage(
				MSG_NOTICE_SUCCESS, null));
		// Only auto-load flows report here, as [true, flowIndex, true]; host-drawn flows already
		// reported from parseAd.
		if ((this.callback != null) && (this.autoLoad)) {
			this.callbackArgs.clear();
			this.callbackArgs.add(true);
			this.callbackArgs.add(this.flowIndex);
			this.callbackArgs.add(true);
			this.callback.onResult(this.callbackArgs);
		}
	}
    
    /**
     * The callback gets [true, flowIndex, false, "5004:" + reason]. The M1 error adds the url when
     * there is one, while the handler message carries only code and reason.
     */
    @Override
	protected final void downloadCacheFail(String reason, String url) {
        if (this.callback != null) {
            this.callbackArgs.clear();
            this.callbackArgs.add(true);
            this.callbackArgs.add(this.flowIndex);
            this.callbackArgs.add(false);
            this.callbackArgs.add("5004:" + reason);
            this.callback.onResult(this.callbackArgs);
        }
        this.sendM1Error("5004", this.mAgid, this.mCid, reason + (TextUtils.isEmpty(url) ? "" : ",url:" + url));
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5004:" + reason));
	}
    
    
    @Override
	protected final void onDownloadSuccess(String adData) {
        // Passes the downloaded data and mAdData to TemplateCache.parseCacheItems, keyed by slot.
        // A missing gp.gid or token in mAdData throws first, so nothing is passed and 5003 goes
        // out as M1 error, handler message and callback.
        CacheParams cacheParams = new CacheParams();
		try {
			cacheParams.put("gid", this.mAdData.getJSONObject("gp").get("gid"));
			cacheParams.put("token", this.mAdData.get("token"));
			cacheParams.put("webviewid", mSlotId);
			TemplateCache.getInstance().parseCacheItems(mSlotId, adData, this.mAdData.toString());
		} catch (JSONException e) {
			sendM1Error("5003", mAgid, mCid, "json exception");
			mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5003:json exception"));
			if (this.callback != null) {
				this.callbackArgs.clear();
				this.callbackArgs.add(true);
				this.callbackArgs.add(this.flowIndex);
				this.callbackArgs.add(false);
				this.callbackArgs.add("5003:json exception");
				this.callback.onResult(this.callbackArgs);
			}
		}
	}
    
    @Override
	protected final void DownloadFail(String reason, String url) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_ERROR, "5002:" + reason));
        this.sendM1Error("5002", this.mAgid, this.mCid, reason + (TextUtils.isEmpty(url) ? "" : ",url:" + url));
        if (this.callback != null) {
            this.callbackArgs.clear();
            this.callbackArgs.add(true);
            this.callbackArgs.add(this.flowIndex);
            this.callbackArgs.add(false);
            this.callbackArgs.add("5002:" + reason);
            this.callback.onResult(this.callbackArgs);
        }
    }
    
	
	/**
	 * Reads one ad item into the fields. ad.ext.native, ad.mon.imp, ad.mon.cli and gp are
	 * required. If any is missing, the JSONException skips the rest, including the parsed flag,
	 * and sends 5001 with the callback list [false, flowIndex, false, message], plus a content
	 * error in data-only mode.
	 */
	private void parseAd(JSONObject adItem, String temp, JSONArray adDatas) {
		try {
			adJson = adItem;
			this.mAdDatas = adDatas;
			JSONObject jsAd = adItem.getJSONObject("ad");
			JSONObject jsExt = jsAd.getJSONObject("ext");
			JSONObject jsNative = jsExt.getJSONObject("native");
			// adwidth and adheight are the ad's own size, kept apart from mAdWidth and mAdHeight,
			// the view size that the code below adjusts.
			mWidth = getJsonInt(jsAd, "adwidth");
			mHeight = getJsonInt(jsAd, "adheight");
			if (autoLoad) { // 模版自动塞数
				int templateWidth;
				int templateHeight;
				try {
					// ratio must be two integers as "w:h"; a missing or malformed value falls to
					// the catch, which uses adwidth:adheight instead.
					String adRatio = jsNative.getJSONObject("nativedata").getString("ratio");
					String[] adRatios = adRatio.split(":");
					templateWidth = Integer.parseInt(adRatios[0]);
					templateHeight = Integer.parseInt(adRatios[1]);
					// A 0 side is derived from the other: ratio 2:1 with width 300 and height 0
					// gives height (int)(300 * 0.5) = 150.
					if (mAdWidth == 0) {
						mAdWidth = (int) (mAdHeight * ((double) templateWidth / templateHeight));
					} else if (mAdHeight == 0) {
						mAdHeight = (int) (mAdWidth * ((double) templateHeight / templateWidth));
					} else {
						// With both sides given, the side too long for the ratio shrinks so the ad
						// fits inside. 500x200 at 2:1 is wider than 2, so width becomes (int)(200
						// * 2.0) = 400.
						if ((double) mAdWidth / mAdHeight > (double) templateWidth / templateHeight) {
							mAdWidth = (int) (mAdHeight * ((double) templateWidth / templateHeight));
						} else {
							mAdHeight = (int) (mAdWidth * ((double) templateHeight / templateWidth));
						}
					}
				} catch (Exception e) {
					// Same fitting by the ad's own size: adwidth 600 and adheight 300 with view
					// height 150 and width 0 give width (int)(150 * 2.0) = 300.
					if (mAdWidth == 0) {
						mAdWidth = (int) (mAdHeight * ((double) mWidth / mHeight));
					} else if (mAdHeight != 0 && (double) mAdWidth / mAdHeight > (double) mWidth / mHeight) {
						mAdWidth = (int) (mAdHeight * ((double) mWidth / mHeight));
					} else {
						mAdHeight = (int) (mAdWidth * ((double) mHeight / mWidth));
					}
				}
				// The slot's web view is bound to the change listener and sized with the adjusted
				// size before create.
				mWebView = ViewRegistry.get(mSlotId).bind(
						onWebViewChangedListener);
				mWebView.setType(0);
				mWebView.setSize(mAdWidth, mAdHeight);
				mWebView.create(mContext);
			}
			title = getJsonString(jsNative, "title");
			mImage = getJsonString(jsExt, "banner");
			logo = getJsonString(jsNative, "logo");
			desc = getJsonString(jsNative, "desc");
			star = getJsonDouble(jsNative, "star");
			people = getJsonInt(jsNative, "person");
			mLandingPage = getJsonString(jsAd, "lpg"); // 落地页
			mPackgeName = getJsonString(jsExt, "pack"); // 包名
			
			mAdAction = getJsonInt(adItem.getJSONObject("gp"), "act");
			// Saves ext.iso in LocalStore under the package name.
			LocalStore.putInt(mPackgeName, getJsonInt(jsExt, "iso"));
			// Only SMS ads read SMS content and numbers. Other actions leave those fields as they
			// were.
			switch (mAdAction) {
			case SMS:
				mSmsContent = getJsonString(jsExt, "smscontent");
				mSmsNumbers = getJsonString(jsExt, "smsnumbers");
				break;
			}
			// The impression and click tracking arrays are required; either missing aborts the
			// parse.
			mImp = jsAd.getJSONObject("mon").getJSONArray("imp");
			mClick = jsAd.getJSONObject("mon").getJSONArray("cli");
			// When the app-wide switch is on, downbtn 1 is also written into ext. Because ext
			// belongs to adJson, the template rendered later sees it too.
			if (AppUtils.isDownloadButtonEnabled(mContext)) {
				downloadButton = true;
				jsExt.put("downbtn", 1);
			} else {
				downloadButton = getJsonInt(jsExt, "downbtn") == 1;
			}
			mTip = getJsonString(jsExt, "tip");
			// The starting install status; update and adClick overwrite it later.
			mAdStatus = AppInstaller.getStatus(this.mPackgeName, this.mLandingPage);
			ratingCount = getJsonInt(jsNative, "ratingnum");
			mCid = getJsonInt(jsAd, "cid");
			// In data-only mode the parsed values are copied into content for getContent(), and
			// content success is posted. A parse failure posts a content error instead.
			if (dataOnly) {
				content.put("width", mWidth);
				content.put("height", mHeight);
				content.put("title", title);
				content.put("image", mImage);
				content.put("logo", logo);
				content.put("desc", desc);
				content.put("star", star);
				content.put("person", people);
				content.put("adStatus", mAdStatus);
				content.put("ratingnum", ratingCount);
				content.put("id", mCid);
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							MSG_NOTICE_CONTENT_SUCCESS, null));
				}
			}
			// Auto-load flows go on to fetch the template, and their callback comes from the
			// packaging or download results instead.
			if (autoLoad) {
				this.downloadTemplate(temp, adItem);
			}
			if (this.callback != null) {
				if (!this.autoLoad) {
					this.callbackArgs.clear();
					this.callbackArgs.add(false);
					this.callbackArgs.add(this.flowIndex);
					this.callbackArgs.add(true);
					this.callback.onResult(this.callbackArgs);
				}
			}
			// Set last, so onWindowVisibilityChanged ignores visibility until a parse has fully
			// completed.
			this.parsed = true;
		} catch (JSONException e) {
			if (dataOnly) {
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_NOTICE_CONTENT_ERROR, "5001:analytical de json failed"));
			}
			sendM1Error("5001", mAgid, mCid, "analytical de json failed");
			if (this.callback != null) {
				this.callbackArgs.clear();
				this.callbackArgs.add(false);
				this.callbackArgs.add(this.flowIndex);
				this.callbackArgs.add(false);
				this.callbackArgs.add("5001:analytical de json failed");
				this.callback.onResult(this.callbackArgs);
			}
		}
	}
	
	/**
	 * Places this view inside a host container for host-drawn ads; auto-load flows ignore it.
	 * Reattaching to the current parent does nothing. Otherwise the view first leaves its old
	 * parent, since Android lets a view have only one parent.
	 */
	public final void attachToView(ViewGroup view) {
		if(!autoLoad){
			ViewGroup parent = (ViewGroup) this.getParent();
			if(parent != view){
				if (parent != null)
					parent.removeView(this);
				
				// The container's clicks go to clickListener, so the host's own layout acts as the
				// click target.
				view.setOnClickListener(clickListener);
				
				view.addView(this, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				
				// Records where and how long the user pressed, for the click report kept in
				// M1_Track.
				view.setOnTouchListener(new View.OnTouchListener() {
					private String  downX = null;
					private String  downY = null;
					private long    downTime = 0;
					@Override							
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							// touch-down point and time
							downX = event.getX()+"";
							downY = event.getY()+"";
							downTime = System.currentTimeMillis();
						}else if(MotionEvent.ACTION_UP == event.getAction()){
							long upTime = System.currentTimeMillis();
							// A press from 1000 ms to 1120 ms stores sctime "120"; clipos holds
							// the down point as "x y".
							M1_Track.put("sctime", (upTime - downTime) + "");
							M1_Track.put("clipos", downX + " " + downY);
						}
						// Returning false leaves the event unconsumed, so the click listener still
						// fires.
						return false;
					}
				});
			}
		}
	}
	
	/**
	 * Besides leaving the parent, destroyAdView also unregisters the download observer, so the
	 * view should not be reused afterwards.
	 */
	public final void detachFromView(){
		ViewGroup parent = (ViewGroup) this.getParent();
		if (parent != null)
			parent.removeView(this);
		destroyAdView();
	}
	
	public final String getTitle(){
		return title;
	}
	
	public final String getDesc(){
		return desc;
	}
	
	public final String getLogo(){
		return logo;
	}
	
	public final String getImage(){
		return mImage;
	}
	
	public final int getPeople(){
		return people;
	}
	
	/**
	 * Install status, kept current by update and adClick.
	 */
	public final int getState(){
		return mAdStatus;
	}
	
	public final double getStar(){
		return star;
	}
	
	/**
	 * The ad's own adwidth from the JSON, not the fitted view width.
	 */
	public final int getAdWidth(){
		return mWidth;
	}
	
	public final int getAdId(){
		return mCid;
	}
    
    public final int getRatingnum(){
        return ratingCount;
    }
    
    public final int getAdHeight(){
        return mHeight;
    }
    
    /**
     * Options from the request constructor; only disableToLoad and style are read.
     */
    private HashMap<String, Object> options;
    private String style = "image";
    
    /**
     * Set on first visibility or show notice; adClick does nothing until then.
     */
    private boolean shown = false;
    private boolean parsed = false;
    private boolean autoLoad = true;
    /**
     * Layout and button IDs used by the custom confirmation dialog in clickAd.
     */
    private int flowIndex;
    private int layoutId;
    private int confirmButtonId;
    private int cancelButtonId;
    private JallaTixAdCoreNativeFlowFactory.FlowCallback callback;
    /**
     * When true, a download ad with status 0 or 1 asks for confirmation before the click is
     * reported.
     */
    private boolean downloadButton = false;
    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        // Acts once, on the first visible window after a parse. Auto-load renders if the page has
        // already finished; host-drawn ads report their impression with the token from adJson.
        if (!this.shown && visibility == View.VISIBLE && this.parsed) {
            this.shown = true;
            if (this.autoLoad) {
                if (!this.mIsReady && this.mIsFinished) {
                    if (!style.equals("simple1")) {
                        TemplateCache.getInstance().renderAd(mSlotId, mLocalTemp, new JSONArray().put(adJson), mSlotId, mSlotToken, mDisplayType,
                                15, mAdWidth, mAdHeight, 0, 0, this.style);
                    } else {
                        TemplateCache.getInstance().renderAd(mSlotId, mLocalTemp, this.mAdDatas, mSlotId, mSlotToken, mDisplayType,
                                15, mAdWidth, mAdHeight, 0, 0, this.style);
                    }
                    this.mIsReady = true;
                }
            } else {
                try {
                    this.adShow(adJson.getString("token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected final void adShow(String token) {
        super.adShow(token);
    }

    @Override
    protected final void adClick() {
        // Clicks before the ad has shown are dropped, the base click included.
        if (!this.shown) {
            return;
        }
        switch (mAdAction) {
            case DOWNLOAD:
                // For download ads the install status is read again just before the click is
                // handled, and posted as a download event.
                mAdStatus = AppInstaller.getStatus(mPackgeName, mLandingPage);
                mHandler.sendMessage(
                        mHandler.obtainMessage(DOWNLOAD_EVENT, Integer.valueOf(mAdStatus)));
                break;
        }
        super.adClick();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // Data-only views leave click handling to the host, which can call handleClick.
            if (!dataOnly) {
                clickAd();
            }
        }
    };

    /**
     * Triggers the click path directly, also in data-only mode where clickListener does nothing.
     */
    public final void handleClick() {
        this.clickAd();
    }

    public final HashMap<String, Object> getContent() {
        return this.content;
    }

    /**
     * Reports an impression with the given ID, for host-drawn ads that handle visibility
     * themselves.
     */
    public final void showAD(String impId) {
        this.adShow(impId);
    }
    
	/**
	 * One list reused for every callback and cleared before each fill; a receiver that keeps it
	 * sees it change on the next report.
	 */
	private ArrayList<Object> callbackArgs = new ArrayList<Object>();
    @Override
    protected final void clickAd() {
        // super.clickAd() runs before the 1000 ms check, so it runs even for a tap 600 ms after
        // the last accepted one, which goes no further.
        super.clickAd();
        if (System.currentTimeMillis() - mClickTime < 1000) {
            return;
        }
        mClickTime = System.currentTimeMillis();
        // The confirmation dialog is used only for a download-button download ad, status 0 or 1,
        // outside auto-load. The first-click report goes out right away, but the click report
        // waits for confirmation.
        if (this.downloadButton && mAdAction == DOWNLOAD && (mAdStatus == 0 || mAdStatus == 1) && !this.autoLoad)
        {
            sendFirstClick();
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
            final android.app.AlertDialog dialog = builder.create();
            final android.view.Window window = dialog.getWindow();
            // The dialog is shown before setContentView, so the custom layout replaces the
            // dialog's default content.
            dialog.show();
            try {
                window.setContentView(layoutId);
                final View confirm = window.findViewById(confirmButtonId);
                final View cancel = window.findViewById(cancelButtonId);
                if (confirm != null) {
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dialog.cancel();
                            sendClick();
                            adClick();
                        }
                    });
                }
                if (cancel != null) {
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                }
            } catch (Resources.NotFoundException e) {
                dialog.cancel();
                builder.setTitle("您刚才点击了广告,您确定要这样做吗?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        sendClick();
                        adClick();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            } catch (NullPointerException e) {
                dialog.cancel();
                builder.setTitle("您刚才点击了广告,您确定要这样做吗?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        sendClick();
                        adClick();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        } else {
            sendClick();
            adClick();
        }
    }

	@Override
	public final void update(Observable observable, Object data) {
		// Template cache notifications go to the base class; download notifications carry a
		// JSONObject and are matched by package name to this ad.
		if (observable instanceof TemplateCache) {
			super.update(observable, data);
		} else if (observable instanceof DownloadManager) {
			JSONObject jsInfo = (JSONObject) data;
			int action = jsInfo.optInt("action");
			String packName = jsInfo.optString("pakname");
			if (packName.equals(mPackgeName)) {
				// Actions map to status 1→2, 2→2, 3→3, 4→0 and 5→4. Action 2 changes the status
				// without posting the download event that the others send.
				switch (action) {
				case 1:
					mAdStatus = 2;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT,
							Integer.valueOf(mAdStatus)));
					break;
				case 2:
					mAdStatus = 2;
					break;
				case 3:
					mAdStatus = 3;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT,
							Integer.valueOf(mAdStatus)));
					break;
				case 4:
					mAdStatus = 0;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT,
							Integer.valueOf(mAdStatus)));
					break;
				case 5:
					mAdStatus = 4;
					mHandler.sendMessage(mHandler.obtainMessage(
							DOWNLOAD_EVENT,
							Integer.valueOf(mAdStatus)));
					break;
				}
			}
		}
	}

}
