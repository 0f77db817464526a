/*
 * onExpire posts a token-expiry event and onInvalid posts a logout event; Session handles both by
 * logging out to the login screen. Calls run asynchronously, so callbacks arrive on OkHttp's
 * threads.
 */
package com.lantalin.secure.app.api.http;

import com.lantalin.secure.app.event.AppEvent;

import org.greenrobot.eventbus.EventBus;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends every request on one OkHttp client. Each callback gets the token listener, so an expired
 * token logs the user out wherever the request came from.
 */
public class HttpExecutor {

    private final OkHttpClient client = new OkHttpClient();

    private final HttpCallback.TokenListener tokenListener = new HttpCallback.TokenListener() {
        @Override
        public void onExpire() {
            EventBus.getDefault().post(new AppEvent(AppEvent.EVENT_TOKEN_EXPIRE));
        }

        @Override
        public void onInvalid() {
            EventBus.getDefault().post(new AppEvent(AppEvent.EVENT_LOGOUT));
        }
    };

    public void execute(Request request, HttpCallback callback) {
        // The listener is set before enqueue, so it is in place before any response can arrive.
        callback.setTokenListener(tokenListener);
        client.newCall(request).enqueue(callback);
    }

    public void cancelAll() {
        // Cancels both the queued and the running calls of the shared client.
        client.dispatcher().cancelAll();
    }
}
