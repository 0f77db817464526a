/*
 * Turns a finished OkHttp call into a single event on a ResponseListener: a success value, an
 * error, or a token-expiry notice sent to an optional TokenListener. OkHttp calls onFailure and
 * onResponse on its own thread. Each dispatch method therefore posts a Runnable to a Handler bound
 * to the main looper, so listener code runs on the UI thread. When showProgressBar is set, onStart
 * posts a loading dialog and the completion paths post its dismissal through the same handler, so
 * show and dismiss run in the order they were posted.
 */
package com.lantalin.secure.app.api.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lantalin.secure.app.api.http.response.JsonResponse;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.wiget.dialog.LoadingDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpCallback implements Callback {

    public interface TokenListener {
        void onExpire();

        void onInvalid();
    }

    /**
     * Every listener callback and every dialog operation goes through this handler, so they run on
     * the UI thread whichever thread OkHttp calls from.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected Activity context;
    protected ResponseListener listener;
    protected TokenListener tokenListener;

    protected boolean showProgressBar;
    protected Dialog dialog;

    /**
     * showProgressBar has visible effect only with a non-null Activity, because the show runnable
     * does nothing when context is null.
     */
    public HttpCallback(Activity context, ResponseListener listener, boolean showProgressBar) {
        this.context = context;
        this.listener = listener;
        this.showProgressBar = showProgressBar;
    }

    public HttpCallback(Activity context, ResponseListener listener) {
        this(context, listener, false);
    }

    public HttpCallback(ResponseListener listener) {
        this(null, listener);
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    /**
     * onStart is not part of OkHttp's Callback, so the caller must invoke it itself for the dialog
     * to appear.
     */
    public void onStart() {
        showDialog();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // While the Activity is finishing, nothing is dispatched and the listener hears nothing;
        // with a null context the error is always sent.
        if (context == null || !context.isFinishing()) {
            dismissDialog();
            dispatchErrorEvent(new HError("-1002", "\u7f51\u7edc\u7f62\u5de5\u5566\uff0c\u7a0d\u540e\u518d\u8bd5!"));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The finally releases the response even if parsing throws; parseResponse consumes the
        // body with string().
        try {
            parseResponse(response);
        } finally {
            response.close();
        }
    }

    /**
     * Unlike onFailure, this sends the error without checking whether the Activity is finishing.
     */
    public void onStop() {
        dismissDialog();
        dispatchErrorEvent(new HError("-1002", "\u5931\u8054\u4e2d\uff0c\u7b49\u4f1a\u513f\u518d\u8bd5\u4e0b\uff0c\u4e48\u4e48\u54d2~"));
    }

    private void parseResponse(Response response) {
        if (context == null || !context.isFinishing()) {
            dismissDialog();

            if (listener == null) {
                return;
            }

            // Only status 200 is parsed; any other status skips straight to the generic error at
            // the end.
            if (response.code() == 200) {
                if (listener != null) {
                    // The parameter type of the listener's onSuccess decides how the body is parsed
                    Method objectMethod = null;
                    // The parameter type of the public onSuccess picks the parse path. The bridge
                    // onSuccess(Object) that the compiler adds may come first in getMethods, so it
                    // is skipped. A parameter of type Object matches no branch.
                    Method[] methods = listener.getClass().getMethods();
                    for (int i = 0; i < methods.length; i++) {
                        objectMethod = methods[i];
                        if (objectMethod.getName().equals("onSuccess") && !objectMethod.isBridge()) {
                            break;
                        }
                    }
                    // The first parameter type decides the result. String gets the raw body. Long
                    // gets the body parsed as a number. A JsonResponse subclass gets a Gson object
                    // of that exact class; for example, onSuccess(UserResponse) yields a
                    // UserResponse.
                    if (objectMethod != null && objectMethod.getParameterTypes() != null && objectMethod.getParameterTypes().length > 0) {
                        Gson gson = new Gson();
                        Class classType = objectMethod.getParameterTypes()[0];
                        try {
                            String string = response.body().string();
                            if (classType == String.class) {
                                dispatchCompleteEvent(string);
                                return;
                            } else if (classType == Long.class) {
                                try {
                                    // A body of "42" becomes 42L. A body of "abc" throws, is
                                    // printed, and falls through to the generic error.
                                    Long longNum = Long.valueOf(string);
                                    dispatchCompleteEvent(longNum);
                                    return;
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                            } else if (JsonResponse.class.isAssignableFrom(classType)) {
                                Object fromJson = gson.fromJson(string, classType);
                                JsonResponse jResp = (JsonResponse) fromJson;
                                // Success is checked before token expiry. Any other outcome
                                // becomes an error carrying the server's code and message.
                                if (jResp.isSuccess()) {
                                    dispatchCompleteEvent(fromJson);
                                } else if (jResp.isTokenExpire()) {
                                    // Token expiry goes only to tokenListener, so the
                                    // ResponseListener gets no callback at all; with no
                                    // TokenListener set, the event is dropped.
                                    dispatchTokenExpireEvent();
                                } else {
                                    dispatchErrorEvent(new HError(jResp.getCode(), jResp.errorMsg));
                                }
                                // Returning here keeps the generic error from also firing after a
                                // JsonResponse has been dispatched.
                                return;
                            }
                        } catch (Exception e) {
                            // JsonSyntaxException
                            // 类型转换错误
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Reached for a non-200 status, a parameter type outside the three handled, a failed
            // Long parse, or any exception while reading or parsing the body.
            dispatchErrorEvent(new HError("-1002", "\u5931\u8054\u4e2d\uff0c\u7b49\u4f1a\u513f\u518d\u8bd5\u4e0b\uff0c\u4e48\u4e48\u54d2~"));

            return;
        }
    }

    /**
     * The null check sits inside the Runnable because the listener is read when the posted task
     * runs, not when it is posted.
     */
    private void dispatchErrorEvent(final HError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    private void dispatchCompleteEvent(final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(obj);
                }
            }
        });
    }

    private void dispatchTokenExpireEvent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tokenListener != null) {
                    tokenListener.onExpire();
                }
            }
        });
    }

    /**
     * The dialog is created on first show and reused afterwards. Both runnables do nothing while
     * the Activity is finishing.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null && !context.isFinishing()) {
                if (dialog == null) {
                    dialog = createLoadingDialog(context,false);
                }
                if (!dialog.isShowing())
                    dialog.show();
            }
        }
    };

    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (context != null && !context.isFinishing()) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        }
    };

    public void showDialog() {
        if (showProgressBar) {
            // Removing a pending copy before posting leaves at most one show queued when
            // showDialog is called repeatedly.
            handler.removeCallbacks(showDialogRunnable);
            handler.post(showDialogRunnable);
        }
    }

    public void dismissDialog() {
        if (showProgressBar) {
            handler.removeCallbacks(dismissDialogRunnable);
            handler.post(dismissDialogRunnable);
        }
    }


    /**
     * With isCancel false, which the only call here passes, neither the back key nor an outside
     * touch can dismiss the dialog.
     */
    private Dialog createLoadingDialog(Activity context, boolean isCancel) {
        Dialog dialog = new LoadingDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(isCancel);
        if (isCancel)
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        return dialog;
    }

}
