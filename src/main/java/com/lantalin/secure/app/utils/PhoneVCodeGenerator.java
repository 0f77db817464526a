/*
 * Handles SMS verification codes. getValidateCode asks the server to send a code for a phone
 * number and purpose, recording a per-purpose send time so that purpose cannot be requested again
 * within maxWaitSeconds. SMSMonitor watches the SMS store and passes a four-digit code from the
 * newest unread message of one sender to its registered listeners. One lazily created instance
 * holds the shared state: lastGetCodeTime is set when a request starts and lets the monitor ignore
 * messages that arrived earlier. Callers pair addSMSCodeListener with removeSMSCodeListener, and
 * the observer is unregistered once the last listener is removed.
 */
package com.lantalin.secure.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.GetMobileVCodeResponse;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.dialog.LoadingDialog;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//验证码管理类
public class PhoneVCodeGenerator {
    /**
     * Purpose codes sent to the server with the phone number. They also key map, so each purpose
     * has its own cooldown.
     */
    public static final int REGISTER = 0;
    public static final int BIND = 1;
    public static final int RESET = 2;
    public static final int VERIFY = 3;


    public static PhoneVCodeGenerator defaultGenerator;

    /**
     * Cooldown in seconds, shared by every purpose and by the countdown reported to listeners.
     */
    private int maxWaitSeconds = 60;
    /**
     * Milliseconds since the epoch, compared directly with the SMS date column, which Android also
     * stores in milliseconds.
     */
    private long lastGetCodeTime = 0;
    private SMSMonitor smsmonitor = null;
    /**
     * Keyed by purpose code. An entry is written only after a successful send and holds its send
     * time in whole seconds.
     */
    private SparseArray<Data> map;


    private PhoneVCodeGenerator() {
        smsmonitor = null;
        map = new SparseArray<>();
    }

    /**
     * Lazily created single instance, so all screens share its cooldowns and its SMS monitor.
     */
    public static PhoneVCodeGenerator getDefault() {
        if (defaultGenerator == null) {
            defaultGenerator = new PhoneVCodeGenerator();
        }
        return defaultGenerator;
    }


    /**
     * The monitor is created once and reused. start runs on every add: it updates the activity
     * used for queries and registers the observer only if it is not registered yet.
     */
    public void addSMSCodeListener(Activity context, SMSCodeListener listener) {
        if (context != null) {
            if (smsmonitor == null) {
                smsmonitor = new SMSMonitor();
            }
            smsmonitor.addListener(listener);
            smsmonitor.start(context);
        }
    }

    public void removeSMSCodeListener(Activity context, SMSCodeListener listener) {
        if (context != null && smsmonitor != null) {
            smsmonitor.removeListener(listener);
            // The observer stays registered while any listener remains, so every add must be
            // matched by a remove with the same listener instance.
            if (smsmonitor.getListenerCount() == 0) {
                smsmonitor.stop(context);
            }
        }
    }


    /**
     * Returns the stored entry for a purpose while its cooldown is running. For example, with a
     * send at second 1000, a call at second 1059 returns the entry, while a call at second 1060
     * drops it and returns null.
     */
    public Data getCacheVCode(int type) {

        Data data = map.get(type);
        if (data != null) {
            long waitTime = (System.currentTimeMillis() / 1000) - data.lastTime;//检查是否超时
            if (waitTime >= maxWaitSeconds) {
                //超时清除
                map.remove(type);
                data = null;
            }
        }
        return data;

    }


    public void getValidateCode(final Activity context, final String phoneNum, final int type, final ValidateCodeListener listener) {

        Data data = map.get(type);
        // Marks the listener active before anything else, so a cancel and a late success can be
        // told apart.
        listener.start();

        //检查是否在等待时间
        if (data != null && data.getWaitTime() != -1) {
            listener.frequently();
        } else {

            //显示dialog
            final LoadingDialog ld = new LoadingDialog(context);
            ld.setCanceledOnTouchOutside(false);
            ld.setCancelable(true);
            // Cancelling marks the listener stopped, so a late success is ignored: no entry is
            // stored and no cooldown starts.
            ld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.stop();
                    listener.error();
                }
            });
            ld.setMsg(R.string.pening_validate_code);
            ld.show();

            // Set before the request is sent, so any code message arriving afterwards passes the
            // monitor's time filter.
            lastGetCodeTime = new Date().getTime();

            API.getMobileVCode(phoneNum, type, new ResponseListener<GetMobileVCodeResponse>() {
                @Override
                public void onSuccess(GetMobileVCodeResponse response) {
                    // A finished activity or a cancelled listener skips everything here, including
                    // storing the cooldown entry.
                    if (!context.isFinishing() && !listener.isStop()) {
                        map.put(type, new Data(phoneNum, System.currentTimeMillis() / 1000, null));
                        listener.waitTime(maxWaitSeconds);
                        listener.complete();
                        ToastMaster.toast(context, R.string.get_validate_code_success);
                        ld.dismiss();
                    }
                }

                @Override
                public void onError(HError error) {
                    // The default handling runs first. The dialog and the listener are only
                    // touched while the activity is still alive.
                    super.onError(error);
                    if (!context.isFinishing()) {
                        ld.dismiss();
                        listener.error();
                    }

                }
            });
        }
    }

    public void reset(int type) {
        map.remove(type);
    }

    public class Data {
        public String phoneNumber;
        public long lastTime;
        public String token;

        public Data(String phoneNumber, long lastTime, String token) {
            this.phoneNumber = phoneNumber;
            this.lastTime = lastTime;
            this.token = token;
        }

        /**
         * Seconds left in the cooldown, or -1 once it has ended. For example, lastTime 1000 and a
         * current time of 1030 gives 30, while a current time of 1060 gives -1.
         */
        public long getWaitTime() {
            long waitTime = (System.currentTimeMillis() / 1000) - lastTime;
            if (waitTime < maxWaitSeconds) {
                return maxWaitSeconds - waitTime;
            }
            return -1;
        }
    }


    /**
     * Callback for one code request. Its state lets the generator tell a cancelled request from an
     * active one.
     */
    public abstract static class ValidateCodeListener {
        public static final int NORMAL = 0;
        public static final int START = 1;
        public static final int STOP = 2;
        private int state;

        public ValidateCodeListener() {
            state = NORMAL;
        }

        public abstract void waitTime(long seconds);

        public abstract void frequently();

        public abstract void error();

        public abstract void complete();


        public void stop() {
            state = STOP;
        }

        public boolean isStop() {
            return state == STOP;
        }

        public void start() {
            state = START;
        }
    }


    public class SMSMonitor {
        public static final String SMS_URI_INBOX = "content://sms/inbox";
        /**
         * Copy-on-write, so listeners can add or remove themselves, even from inside accept, while
         * the list is being iterated.
         */
        private CopyOnWriteArrayList<SMSCodeListener> listeners;
        private Handler handler;
        private ContentObserver contentObserver;
        private Activity activity;
        private boolean isStart;

        public SMSMonitor() {
            listeners = new CopyOnWriteArrayList<>();
            // Bound to the main looper, so both the observer callbacks and the SMS query run on
            // the main thread.
            handler = new Handler(Looper.getMainLooper());
            contentObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    // One inbox change can fire several notifications. Reposting the runnable with
                    // a 100 ms delay collapses such a burst into a single query.
                    handler.removeCallbacks(smsRunnable);
                    handler.postDelayed(smsRunnable, 100);
                }
            };
        }

        public int getListenerCount() {
            return listeners.size();
        }

        public void addListener(SMSCodeListener listener) {
            listeners.add(listener);
        }

        public void removeListener(SMSCodeListener listener) {
            listeners.remove(listener);
        }

        private Runnable smsRunnable = new Runnable() {

            @Override
            public void run() {

                // activity is set by start, and before that there is nothing to query with.
                if (activity != null) {
                    Cursor cursor = null;
                    try {
                        // Queries only unread messages from one fixed sender address, newest
                        // first, and only the first row is examined.
                        cursor = activity.getContentResolver().query(Uri.parse(SMS_URI_INBOX), new String[]{"_id", "address", "body", "read", "date"}, "address=? and read=?", new String[]{"106900000000", "0"}, "date desc");
                        if (cursor != null && cursor.moveToFirst()) {
                            String body = cursor.getString(cursor.getColumnIndex("body"));

                            try {
                                String date = cursor.getString(cursor.getColumnIndex("date"));
                                // If the date is missing or not a number, the time check is
                                // skipped and the body is still parsed.
                                long smsTime = Long.valueOf(date);
                                // ignore messages received before the code was requested
                                if (lastGetCodeTime > smsTime) {
                                    // Returning here still runs the finally block, which closes
                                    // the cursor.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The first run of four digits in the body is taken as the code, so
                            // "code 4821, valid 5 min" yields 4821 and a longer number yields its
                            // first four digits.
                            String regEx = "\\d{4}";
                            Pattern p = Pattern.compile(regEx);
                            Matcher m = p.matcher(body);
                            if (m.find()) {
                                String code = m.group();
                                for (SMSCodeListener listener : listeners) {
                                    listener.accept(code);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        /**
         * Registers only when READ_SMS is granted; otherwise isStart stays false so a later start
         * retries. The observer covers the whole sms tree including descendants, not just the
         * inbox.
         */
        public void start(Activity context) {
            activity = context;
            if (!isStart) {
                try {
                    if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.READ_SMS)) {
                        activity.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, contentObserver);
                        isStart = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Unregisters only if registered, and isStart is cleared only after unregistering
         * succeeds.
         */
        public void stop(Activity context) {
            if (isStart) {
                activity = context;
                try {
                    activity.getContentResolver().unregisterContentObserver(contentObserver);
                    isStart = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    public interface SMSCodeListener {
        void accept(String code);
    }
}
