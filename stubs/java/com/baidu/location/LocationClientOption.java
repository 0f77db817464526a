// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry).
// Written from the app's callers only; none of the maker's code. The values are kept as they
// are; LocationClient reads scanSpan, openGps and needAddress.
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;
    /**
     * Never read here, though Baidu's setCoorType chooses the coordinate system of returned fixes.
     */
    int timeOut;
    String coorType;
    boolean needAddress;
    boolean openGps;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
