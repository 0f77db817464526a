// Stand-in for the Baidu location SDK's BDLocation (not served by any registry).
// Written from the app's callers only; none of the maker's code. Holds one fix made by
// LocationClient from Android's LocationManager and Geocoder.
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String city;
    private final String province;
    private final String district;

    BDLocation(double latitude, double longitude, String city, String province, String district) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.province = province;
        this.district = district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getDistrict() {
        return district;
    }
}
