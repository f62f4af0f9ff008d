package com.jallatix.base.download;

import com.jallatix.base.async.Dispatcher;
import com.jallatix.sdk.track.HttpRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Downloads each url to its path, one after the other, on a background thread, and calls the
 * callback on the main thread. Each download writes its own file beside its path and moves it
 * there when whole, so a file at the path is always complete, even when two fetch one url.
 */
public final class DownloadTask {

	public interface Callback {
		void onComplete();

		void onError(String errorCode, String errorMsg);
	}

	private final ArrayList<String> urls;
	private final ArrayList<String> paths;
	private Callback callback;

	public DownloadTask(String url, String path) {
		this(new ArrayList<String>(Collections.singletonList(url)),
				new ArrayList<String>(Collections.singletonList(path)));
	}

	public DownloadTask(ArrayList<String> urls, ArrayList<String> paths) {
		this.urls = urls;
		this.paths = paths;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public String getFilePath() {
		return paths.get(0);
	}

	/** onComplete after the last file, or onError(reason, url) at the first that fails. */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < urls.size(); i++) {
					try {
						fetch(urls.get(i), new File(paths.get(i)));
					} catch (IOException e) {
						final String reason = String.valueOf(e.getMessage()), url = urls.get(i);
						Dispatcher.dispatch(new Runnable() {
							@Override
							public void run() {
								callback.onError(reason, url);
							}
						});
						return;
					}
				}
				Dispatcher.dispatch(new Runnable() {
					@Override
					public void run() {
						callback.onComplete();
					}
				});
			}
		}).start();
	}

	private static void fetch(String url, File file) throws IOException {
		HttpURLConnection connection = HttpRequester.open(url);
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("http " + status);
		}
		file.getParentFile().mkdirs();
		File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
		try {
			HttpRequester.copy(connection.getInputStream(), new FileOutputStream(part));
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} finally {
			part.delete();
		}
	}
}
