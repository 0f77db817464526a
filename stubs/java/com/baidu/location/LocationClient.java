// Stand-in for the Baidu location SDK's LocationClient (not served by any registry).
// Written from the app's callers only; none of the maker's code. Hands on to Android's
// LocationManager (gps / network providers, main looper) and Geocoder for the place names.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        List<String> providers = new ArrayList<>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        Location lastKnown = null;
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // scanSpan goes straight in as the minimum interval, so 0 asks for continuous
                // updates. Baidu's client treats a span under 1000 ms as a single fix.
                locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0,
                        androidListener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (lastKnown == null || last.getTime() > lastKnown.getTime())) {
                    lastKnown = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "provider " + provider + " unavailable: " + e.getMessage());
            }
        }
        if (lastKnown != null) {
            final Location location = lastKnown;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(location);
                }
            });
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            locationManager.removeUpdates(androidListener);
        } catch (SecurityException e) {
            Log.w(TAG, "removeUpdates: " + e.getMessage());
        }
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        String city = "";
        String province = "";
        String district = "";
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    city = orEmpty(address.getLocality());
                    province = orEmpty(address.getAdminArea());
                    district = orEmpty(address.getSubLocality());
                }
            } catch (Exception e) {
                Log.w(TAG, "geocoder: " + e.getMessage());
            }
        }
        // Coordinates stay as Android's provider reports them, in WGS-84, whatever coordinate type
        // is set.
        BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
                city, province, district);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
