/*
 * Receives the result of one token's batch cache download and records it in
 * TemplateCache.statusMap before calling notifyResult, which reads that status to pick the success
 * or failure event.
 */
package com.jallatix.cache.bridge;

import com.jallatix.base.download.DownloadTask;

final class DownloadCallback implements DownloadTask.Callback {
    final String token;
    final TemplateCache cache;

    DownloadCallback(TemplateCache cache, String token){
        this.cache = cache;
        this.token = token;
    }

    @Override
    public void onComplete() {
        cache.statusMap.put(token, 0);
        cache.notifyResult(token, "", "");
    }
    @Override
    public void onError(String errorCode, String errorMsg) {
        // -1 makes notifyResult report onDownloadCacheFail with the download's own error code and
        // message.
        cache.statusMap.put(token, -1);
        cache.errorCode = 5002;
        cache.notifyResult(token, errorCode, errorMsg);
    }
}
