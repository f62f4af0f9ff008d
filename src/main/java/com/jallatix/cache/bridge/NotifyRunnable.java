/*
 * Carries one event JSON object to a TemplateCache and hands it to its observers when the
 * Dispatcher runs it.
 */
package com.jallatix.cache.bridge;

import org.json.JSONObject;

final class NotifyRunnable implements Runnable {
    final JSONObject object;
    final TemplateCache cache;

    NotifyRunnable(TemplateCache cache, JSONObject object){
        this.cache = cache;
        this.object = object;
    }

    @Override
    public void run() {
        cache.notifyObservers(object);
    }
}
