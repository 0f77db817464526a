/*
 * Singleton around a location client that fetches one fix and hands it to waiting listeners.
 * requestLocation answers from the cached LocationInfo or queues the listener and starts locating;
 * the first fix, or a timeout, stops the client and then, on the handler, notifies and removes
 * each queued listener. The client is built once and reused, and each later fix replaces the
 * cached info.
 */
package com.lantalin.secure.app.manager;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.concurrent.CopyOnWriteArrayList;

public class MapManager {

    private static MapManager defaultManager;

    private LocationClient locationClient;

    /**
     * Milliseconds, 30000 by default; the client option takes it once when the client is built,
     * while the fallback timer reads it on every start, so setTimeout after that point only moves
     * the timer.
     */
    private int timeout = 30 * 1000;

    private LocationInfo  locationInfo;

    /**
     * Copy-on-write, so dispatch loops can remove listeners while iterating over a snapshot.
     */
    private CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<>();

    private LocationClientOption option;

    /**
     * Created when the class loads, so it binds to that thread's Looper; the class must first be
     * used on a thread that has one, such as the main thread.
     */
    private static Handler handler = new Handler();

    /**
     * Fires when no fix arrived within timeout plus 10 seconds and turns the wait into an error
     * for the queued listeners.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchError();
        }
    };
    private MapManager() {

    }

    public static MapManager getDefault() {
        if(defaultManager == null) {
            defaultManager = new MapManager();
        }
        return defaultManager;
    }

    public  LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void  requestLocation(Context context,LocationListener listener) {
        // A cached fix is delivered at once on the caller's thread; a null listener with a cache
        // still falls through and starts a new fix to refresh it.
        if(locationInfo != null && listener != null) {
            listener.onGetLocation(locationInfo);
        } else {
            if(listener != null) {
                listeners.add(listener);
            }
            startLocation(context);
        }
    }

    public void startLocation(Context context) {
        // Client, options and the callback are set up only on the first call.
        if(locationClient == null) {
            locationClient = new LocationClient(context);
            option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setTimeOut(timeout);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // A null location is ignored, so the timer stays armed and ends in an error
                    // unless a later fix arrives.
                    if(bdLocation != null) {
                        locationInfo = new LocationInfo();
                        locationInfo.latitude = bdLocation.getLatitude();
                        locationInfo.longitude = bdLocation.getLongitude();
                        locationInfo.city = bdLocation.getCity();
                        locationInfo.province = bdLocation.getProvince();
                        locationInfo.district = bdLocation.getDistrict();
                        dispatchComplete();
                    }
                }
            });
        }
        // If the client is already running, a request is in flight and the new listener just waits
        // for that fix.
        if(!locationClient.isStarted()) {
            // A 1000 ms scan span asks for repeated fixes; stopLocation ends them after the first
            // one.
            option.setScanSpan(1000);
            locationClient.setLocOption(option);
            locationClient.start();
            // With the default timeout the timer fires after 30000 + 10000 = 40000 ms.
            handler.postDelayed(stopRunnable,timeout + 10 * 1000);
        }
    }

    private void dispatchComplete() {
        // Stopping first cancels the timer, so a late timeout cannot report an error after a
        // success.
        stopLocation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(LocationListener listener:listeners) {
                    listener.onGetLocation(locationInfo);
                    // The copy-on-write list allows removal during the loop; listeners added after
                    // the snapshot are not notified by this pass.
                    listeners.remove(listener);
                }
            }
        });
    }

    private void stopLocation() {
        handler.removeCallbacks(stopRunnable);
        // The scan span is set back from the 1000 ms used while running before the client stops.
        option.setScanSpan(100);
        locationClient.setLocOption(option);
        locationClient.stop();
    }

    /**
     * Reached only from the timer; it stops the client and sends onError to each listener queued
     * at that moment.
     */
    private void dispatchError() {
        stopLocation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(LocationListener listener:listeners) {
                    listener.onError();
                    listeners.remove(listener);
                }
            }
        });

    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Coordinates are in the bd09ll system set on the client options; inner and non-static, so it
     * needs a MapManager instance.
     */
    public class LocationInfo {
        public double latitude;
        public double longitude;
        public String city;
        public String province;
        public String district;
    }


    public interface LocationListener {
        public void onGetLocation(LocationInfo locationInfo);
        public void onError();
    }
}
