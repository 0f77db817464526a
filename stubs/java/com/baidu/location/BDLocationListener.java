// Stand-in for the Baidu location SDK's BDLocationListener (not served by any registry).
// Written from the app's callers only; none of the maker's code.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
