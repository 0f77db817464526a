/*
 * Sends requests built by API, either directly or only after a server time check. The checked path
 * wraps the builder in a CheckListener and gives it to ServerTimeManager. When the check finishes,
 * the listener signs the request with the server's date and the sign key and passes it to one
 * shared HttpExecutor. The same HttpCallback drives the progress state from the start of the time
 * check to the final response.
 */
package com.lantalin.secure.app.api;

import android.app.Activity;

import com.lantalin.secure.app.Config;
import com.lantalin.secure.app.api.http.HttpCallback;
import com.lantalin.secure.app.api.http.HttpExecutor;
import com.lantalin.secure.app.api.http.request.JsonRequestBuilder;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.utils.TimeUtils;

import java.util.Date;

public class APIExecute {

    /**
     * A single static executor carries every request, so all callers share its queue.
     */
    private static HttpExecutor httpExecutor = new HttpExecutor();

    public static void execute(JsonRequestBuilder builder, ResponseListener listener) {
        httpExecutor.execute(builder.build(), new HttpCallback(listener));
    }

    public static void execute(Activity context, JsonRequestBuilder builder, ResponseListener listener, boolean showProgressBar) {
        httpExecutor.execute(builder.build(), new HttpCallback(context, listener, showProgressBar));
    }

    public static void checkExecute(JsonRequestBuilder builder, ResponseListener listener) {
        // Without an Activity the context is null and the progress bar is forced off.
        ServerTimeManager.getInstance().checkTime(new CheckListener(null, builder, listener, false));
    }

    public static void checkExecute(Activity context, JsonRequestBuilder builder, ResponseListener listener) {
        ServerTimeManager.getInstance().checkTime(new CheckListener(context, builder, listener, false));
    }

    public static void checkExecute(Activity context, JsonRequestBuilder builder, ResponseListener listener, boolean showProgressBar) {
        ServerTimeManager.getInstance().checkTime(new CheckListener(context, builder, listener, showProgressBar));
    }

    public static void cancelAll() {
        // This cancels only what has already reached the shared executor. A time check still
        // running is not affected, and when it completes, onComplete still sends its request.
        httpExecutor.cancelAll();
    }

    public static class CheckListener implements ServerTimeManager.CheckTimeListener {

        private HttpCallback callback;
        private JsonRequestBuilder builder;

        public CheckListener(Activity context, JsonRequestBuilder builder, ResponseListener listener, boolean showProgressBar) {
            this.builder = builder;
            // The callback is made here rather than in onComplete, so the same instance reports
            // the start of the time check and the final response.
            this.callback = new HttpCallback(context, listener, showProgressBar);
        }

        @Override
        public void onStart() {
            callback.onStart();
        }

        @Override
        public void onComplete(long time) {
            // prepend the server date and the sign key to the signature before sending
            this.builder.addSign(TimeUtils.format(new Date(time), "yyyy-MM-dd"), 0);
            // Both parts are inserted at index 0, so the key, added second, ends up ahead of the
            // date, and both come before the caller's own sign parts. This changes the builder
            // itself, so each builder must be completed only once; a second call would add the
            // parts again.
            this.builder.addSign(Config.getSignKey(), 0);
            httpExecutor.execute(this.builder.build(), callback);
        }

        @Override
        public void onFail() {
            // If the time check fails, the request is never sent. Only callback.onStop runs, and
            // the listener gets no response through this path.
            callback.onStop();
        }
    }
}
