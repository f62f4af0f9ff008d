package com.jallatix.sdk.download;

import com.jallatix.base.async.Dispatcher;
import com.jallatix.base.download.DownloadTask;
import com.jallatix.cache.storage.CacheDirs;
import com.jallatix.store.FileNameUtil;

import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the apps of download ads. Observers get {"action": event, "pakname": package} on the
 * main thread: 1 started, 3 done, 4 failed, 5 installed, and the events that callers send.
 */
public final class DownloadManager extends Observable {
	private static final DownloadManager instance = new DownloadManager();
	private final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

	public static DownloadManager getInstance() {
		return instance;
	}

	/** The task of that link, while it runs and once it is done; a failed one is dropped. */
	public DownloadTask getTask(String link) {
		return tasks.get(link);
	}

	public void download(final String link, final String packageName) {
		DownloadTask task = new DownloadTask(link,
				CacheDirs.getInstance().getExternalDir() + FileNameUtil.getFileName(link));
		task.setCallback(new DownloadTask.Callback() {
			@Override
			public void onComplete() {
				notifyEvent(3, packageName);
			}

			@Override
			public void onError(String errorCode, String errorMsg) {
				tasks.remove(link);
				notifyEvent(4, packageName);
			}
		});
		tasks.put(link, task);
		notifyEvent(1, packageName);
		task.start();
	}

	public void notifyEvent(final int event, final String packageName) {
		Dispatcher.dispatch(new Runnable() {
			@Override
			public void run() {
				JSONObject info = new JSONObject();
				try {
					info.put("action", event);
					info.put("pakname", packageName);
				} catch (JSONException e) {
				}
				setChanged();
				notifyObservers(info);
			}
		});
	}
}
