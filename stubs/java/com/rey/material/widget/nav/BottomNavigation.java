// Stand-in for com.rey.material.widget.nav.BottomNavigation, which rey5137's material library does
// not ship. Written from the app's callers only; none of the maker's code. Hands on to
// AHBottomNavigation 1.3.3, which does the drawing and the tab switching.
package com.rey.material.widget.nav;

import android.content.Context;
import android.util.AttributeSet;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;

public class BottomNavigation extends AHBottomNavigation {

    public interface OnTabSelectedListener {
        void onTabSelected(int position, boolean wasSelected);
    }

    public BottomNavigation(Context context) {
        super(context);
    }

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addItems(ArrayList<BottomNavigationItem> items) {
        super.addItems(new ArrayList<AHBottomNavigationItem>(items));
    }

    public void setOnTabSelectedListener(final OnTabSelectedListener listener) {
        super.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                listener.onTabSelected(position, wasSelected);
                return true;
            }
        });
    }
}
