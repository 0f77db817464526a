/*
 * Singleton that keeps the offset between the device clock and server time, persisted in
 * preferences. checkTime reuses the stored offset unless it is unset, older than MAX_EXPIRE or
 * forced; then it asks the server and corrects for half the round trip before saving.
 * getCurrentServerTime adds the offset to the local clock.
 */
package com.lantalin.secure.app.manager;

import com.lantalin.secure.app.SP;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;

public class ServerTimeManager {
    private static final String OFFSET_TIME = "time.offset.on.server";
    private static final String LAST_UPDATE_TIME = "last.update.time";
    /**
     * 100 minutes: 100 × 60 × 1000 = 6,000,000 ms.
     */
    private static final long MAX_EXPIRE = 100 * 60 * 1000;

    private static ServerTimeManager mInstance;

    /**
     * Milliseconds added to the local clock to get server time; Long.MAX_VALUE marks that no sync
     * has happened yet.
     */
    private long offsetTime;
    /**
     * Local time of the last sync, 0 if never, which makes isExpire true.
     */
    private long lastUpdateTime;
    private SP sp;

    private ServerTimeManager() {
        sp = new SP("SERVERTIME");
        initConfig();
    }

    private void initConfig() {
        // Persisted values are loaded so that a sync survives an app restart.
        offsetTime = sp.getLong(OFFSET_TIME,Long.MAX_VALUE);
        lastUpdateTime = sp.getLong(LAST_UPDATE_TIME,0);
    }

    public static ServerTimeManager getInstance() {
        if(mInstance == null) {
            mInstance = new ServerTimeManager();
        }
        return  mInstance;
    }

    public boolean isValidOffsetTime() {
        return offsetTime != Long.MAX_VALUE ;
    }

    public boolean isExpire() {

        // Example: last sync at 1,000,000 and now 7,000,000 gives 6,000,000, equal to MAX_EXPIRE,
        // so expired; a clock set backwards gives a negative gap that does not expire.
        return System.currentTimeMillis()  - lastUpdateTime >= MAX_EXPIRE;
    }

    private void setOffsetTimeOfLocal(long offsetTime ,long localTime) {

        // Memory and preferences are updated together so getCurrentServerTime and a later restart
        // agree.
        this.offsetTime = offsetTime;
        this.lastUpdateTime = localTime;
        sp.putLong(OFFSET_TIME,offsetTime);
        sp.putLong(LAST_UPDATE_TIME,localTime);
    }

    public long getCurrentServerTime() {
        // Meaningful only when isValidOffsetTime is true; the Long.MAX_VALUE marker would wrap the
        // sum.
        return System.currentTimeMillis() + offsetTime;
    }

    public void forceUpdate() {
        // With a null listener the sync runs without callbacks.
        checkTime(null,true);
    }


    public void checkTime(final CheckTimeListener listener) {
        checkTime(listener,false);
    }


    public void checkTime(final CheckTimeListener listener,boolean force) {
        if(listener !=null) {
            // onStart runs synchronously before any other callback, even when the cached offset is
            // used.
            listener.onStart();
        }
        if(!isValidOffsetTime() || isExpire() || force) {
            final long currentTime = System.currentTimeMillis();
            API.getServerOffsetTime(currentTime,new ResponseListener<Long>() {
                @Override
                public void onSuccess(Long aLong) {
                    // Half the round trip estimates the one-way delay; example: sent at 1000,
                    // answered at 1400, so pastTime is 200.
                    long pastTime = (System.currentTimeMillis() - currentTime) /2;
                    // Continuing the example, an answer of 5000 stores offset 4800, dated at local
                    // time 1200, the midpoint of the round trip.
                    long tempOffsetTime = aLong - pastTime;
                    long tempLocalTime = currentTime + pastTime;
                    setOffsetTimeOfLocal(tempOffsetTime,tempLocalTime);
                    if(listener !=null) {
                        listener.onComplete(getCurrentServerTime());
                    }
                }

                @Override
                public void onError(HError error) {
                    // super shows the error toast; the stored offset and update time stay
                    // unchanged.
                    super.onError(error);
                    if(listener != null) {
                        listener.onFail();
                    }

                }
            });
        } else {
            // The cached path answers with onComplete right after onStart, on the caller's thread.
            if(listener !=null) {
                listener.onComplete(getCurrentServerTime());
            }
        }
    }

    public interface CheckTimeListener {
        public void onComplete(long time);
        public void onFail();
        public void onStart();
    }

}
