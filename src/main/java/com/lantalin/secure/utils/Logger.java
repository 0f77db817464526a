/*
 * Sends messages to android.util.Log, with the fixed tag "Logger" unless a tag string or a class
 * is given. Only the two debug overloads that take a message, or a tag and a message, go through
 * divideMsg, which cuts long text into pieces of at most 500 characters and logs them in order.
 * All other levels, and the class-tagged overloads, log the text whole, using the class's simple
 * name as the tag.
 */
package com.lantalin.secure.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static final boolean debug = true;

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    private static final int LOG_MAX_SIZE = 500; // 单条日志最大长度，超出则分段打印

    public static void d(String message) {
        String[] msgs = divideMsg(message);
        for (String msg : msgs)
            Log.d(TAG, msg);
    }

    /**
     * Returns the message as consecutive slices. For 1200 characters, count is 2 and rest is 200,
     * giving three pieces of 500, 500 and 200. For exactly 1000, rest is 0 and there are two
     * pieces of 500. For 500 or fewer, including an empty string, the message comes back alone. A
     * null message throws at length().
     */
    private static String[] divideMsg(String message) {
        String[] msgs;
        int msgLen = message.length();
        if (msgLen > LOG_MAX_SIZE) {
            int count = msgLen / LOG_MAX_SIZE;
            int rest = msgLen % LOG_MAX_SIZE;
            int splitSize = count;
            if (rest > 0)
                splitSize++;
            msgs = new String[splitSize];
            for (int i = 0; i < splitSize - 1; i++) {
                msgs[i] = message.substring(i * LOG_MAX_SIZE, (i + 1) * LOG_MAX_SIZE);
            }
            // The last slice runs to the end of the text, so it is the only piece that can be
            // shorter than LOG_MAX_SIZE.
            msgs[splitSize - 1] = message.substring((splitSize - 1) * LOG_MAX_SIZE);
        } else {
            msgs = new String[]{
                    message
            };
        }
        return msgs;
    }

    public static void d(String tag, String message) {
        String[] msgs = divideMsg(message);
        for (String msg : msgs)
            Log.d(tag, msg);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void w(String tag, String message){
        Log.w(tag, message);
    }

    public static String makeLogTag(Class<?> cls)
    {
        return cls.getSimpleName();
    }

    public static void d(Class<?> cls, String message){
        Log.d(makeLogTag(cls), message);
    }

    public static void e(Class<?> cls, String message){
        Log.e(makeLogTag(cls), message);
    }

    public static void i(Class<?> cls, String message){
        Log.i(makeLogTag(cls), message);
    }

    public static void v(Class<?> cls, String message){
        Log.v(makeLogTag(cls), message);
    }

    public static void w(Class<?> cls, String message){
        Log.w(makeLogTag(cls), message);
    }
}
