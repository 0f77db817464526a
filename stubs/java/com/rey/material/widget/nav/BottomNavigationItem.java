// Stand-in for com.rey.material.widget.nav.BottomNavigationItem, which rey5137's material library
// does not ship. Written from the app's callers only; none of the maker's code. Hands on to
// AHBottomNavigationItem 1.3.3.
package com.rey.material.widget.nav;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

public class BottomNavigationItem extends AHBottomNavigationItem {

    public BottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        super(titleRes, drawableRes, colorRes);
    }
}
