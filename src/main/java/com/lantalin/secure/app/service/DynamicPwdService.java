/*
 * Runs a repeating loop for as long as the service lives. Each pass recomputes the current
 * one-time password from the user's key and the server-corrected clock, and posts it over EventBus
 * with a progress value from 0 to 1. onCreate builds the Handler, forces a server-time refresh and
 * registers a receiver that repeats that refresh on any date, time or timezone change.
 * onStartCommand restarts the run loop, run reschedules itself on every pass, and onDestroy
 * removes both.
 */
package com.lantalin.secure.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.Config;
import com.lantalin.secure.app.event.DynamicPwdServiceEvent;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.TOTP;
import com.lantalin.secure.utils.TimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Started service that produces a TOTP code on a repeating Handler loop on the main thread and
 * publishes each tick as an EVENT_UPDATE_PWD_PROGRESS event.
 */
public class DynamicPwdService extends Service implements Runnable {
    /**
     * Length in milliseconds of the progress window. run takes the clock modulo this value, so
     * progress wraps every 30 seconds.
     */
    private static final int MAX = 30 * 1000;
    /**
     * Delay in milliseconds between ticks once a password can be made. Without a key or a valid
     * offset, the retry delay is 100 ms instead.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 60;
    @SuppressWarnings("FieldCanBeLocal")
    private static final String RETURN_DIGITS = "6";

    private Handler mHandler;
    private DateTimeReceiver mDateTimeReceiver;
    private boolean isRegisterReceiver;

    // Every distinct password generated, with its timestamp
    private StringBuilder pwds;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pwds = new StringBuilder();
        // onCreate runs on the main thread, so this Handler, and with it every run tick, uses the
        // main looper.
        mHandler = new Handler(Looper.myLooper());
        mDateTimeReceiver = new DateTimeReceiver();
        // A fresh server time is requested before the first tick, because until the offset is
        // valid run only emits empty updates.
        forceUpdateServerTime();
        registerDateTimeReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing pending callbacks first means repeated startService calls restart the single
        // loop instead of stacking extra copies of it.
        mHandler.removeCallbacks(this);
        mHandler.post(this);
        dispatchEvent(DynamicPwdServiceEvent.EVENT_SERVER_START);
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerDateTimeReceiver() {
        // The flag keeps registration and unregistration paired, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (!isRegisterReceiver) {
            isRegisterReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(mDateTimeReceiver, filter);
        }
    }

    private void removeDateTimeReceiver() {
        if (isRegisterReceiver) {
            isRegisterReceiver = false;
            unregisterReceiver(mDateTimeReceiver);
        }
    }

    @Override
    public void run() {
        ServerTimeManager stm = ServerTimeManager.getInstance();
        String key = App.getInstance().getSession().getUser().getKey();
        // Both a user key and a valid server offset are needed. Otherwise a null pwd with progress
        // 0 is sent and the check is retried after 100 ms.
        if (StringUtils.isEmpty(key) || !stm.isValidOffsetTime()) {
            Map<String, Object> data = new HashMap<>();
            data.put("pwd", null);
            data.put("progress", 0f);
            dispatchEvent(DynamicPwdServiceEvent.EVENT_UPDATE_PWD_PROGRESS, data);
            mHandler.postDelayed(this, 100);
        } else {
            long time = stm.getCurrentServerTime();
            // This is the milliseconds already elapsed in the current 30 s window. For time
            // 1,000,012,345 it is 22,345, which gives progress of about 0.745.
            long remainingTime = time % MAX;
            float currentProgress = remainingTime / (float) MAX;
            // The step counter is whole seconds divided by the HMAC step, written in upper-case
            // hex. With a step of 30 and the same time, 1,000,012 / 30 = 33333, which gives
            // "8235".
            String steps = Long.toHexString(time / 1000 / Config.getHmacStep()).toUpperCase();
            String pwd = TOTP.generateTOTP(key, steps, RETURN_DIGITS);
            // A code already present anywhere in the log is not appended again, so only its first
            // occurrence is kept with a timestamp.
            if (pwds.indexOf(pwd) == -1) {
                pwds.append(TimeUtils.format(new Date(time), "yyyy-MM-dd HH:mm:ss")).append("=").append(pwd).append(",");
            }
            Map<String, Object> data = new HashMap<>();
            data.put("pwd", pwd);
            data.put("progress", currentProgress);
            dispatchEvent(DynamicPwdServiceEvent.EVENT_UPDATE_PWD_PROGRESS, data);
            mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
    }

    private void forceUpdateServerTime() {
        ServerTimeManager.getInstance().forceUpdate();
    }

    private void dispatchEvent(int type) {
        dispatchEvent(type, null);
    }

    private void dispatchEvent(int type, Object data) {
        EventBus.getDefault().post(new DynamicPwdServiceEvent(type, data));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeDateTimeReceiver();
        if (mHandler != null) {
            // This stops the tick loop. EVENT_SERVER_STOP is sent only if onCreate has run.
            mHandler.removeCallbacks(this);
            dispatchEvent(DynamicPwdServiceEvent.EVENT_SERVER_STOP);
        }
    }

    /**
     * A change to the device date, clock or timezone can shift local time, so each one triggers a
     * fresh forceUpdate.
     */
    private class DateTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceUpdateServerTime();
        }
    }
}
