/*
 * Fragments are tagged with their class name, so each class has at most one instance here.
 */
package com.lantalin.secure.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lantalin.secure.R;

/**
 * Hosts fragments in R.id.fragment_container, one shown at a time; the hidden ones stay alive.
 */
public class BaseFragmentActivity extends BaseActivity {

    public void showFragment(Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = fragmentClass.getName();
        Fragment target = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != target) {
                ft.hide(fragment);
            }
        }
        if (target == null) {
            // Fragment.instantiate builds the first instance from the class name by reflection, so
            // each fragment needs a public no-argument constructor.
            ft.add(R.id.fragment_container, Fragment.instantiate(this, tag), tag);
        } else {
            ft.show(target);
        }
        // commitAllowingStateLoss does not throw when called after the activity saved its state,
        // but such a change may be missing once the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Permissions are asked for through the activity, so their results are handed on to the
     * fragments that asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Every fragment gets every result, not only the one that asked, so each must check
            // requestCode.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
