/*
 * Checks and requests single runtime permissions for an Activity. The three-argument
 * requestPermissions maps camera, write-settings and the two external-storage permissions to their
 * own request codes, and every other permission to 0. It then hands off to the four-argument
 * overload, which either asks at once or first shows the Alert tip. The Activity's
 * permission-result callback receives whichever code was chosen.
 */
package com.lantalin.secure.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.lantalin.secure.wiget.dialog.Alert;

public class PermissionUtils {

    /**
     * Request codes passed to ActivityCompat.requestPermissions; result handlers compare against
     * these to learn which permission was answered.
     */
    public static final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 0;

    public static final int CAMERA = 100;
    public static final int WRITE_SETTINGS = 200;
    public static final int WRITE_EXTERNAL_STORAGE = 300;
    public static final int READ_EXTERNAL_STORAGE = 400;


    /**
     * Returns true only when the permission is granted. The SDK check uses ContextCompat from
     * Android M on and PermissionChecker below it, and both results are compared with
     * PERMISSION_GRANTED.
     */
    public static boolean checkSelfPermission(Activity activity, String permission) {
        boolean checkResult = false;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkResult = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        }else {
            checkResult = PermissionChecker.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return checkResult;
    }

    /**
     * Any permission not listed is requested with REQUEST_CODE_SOME_FEATURES_PERMISSIONS, so result
     * handlers cannot tell those apart by code.
     */
    public static void requestPermissions(final Activity activity, final String permission, String tip) {
        int requestCode = REQUEST_CODE_SOME_FEATURES_PERMISSIONS;
        if (android.Manifest.permission.CAMERA.equals(permission)) {
            requestCode = CAMERA;
        }else if (android.Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            requestCode = WRITE_SETTINGS;
        }else if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            requestCode = WRITE_EXTERNAL_STORAGE;
        }else if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            requestCode = READ_EXTERNAL_STORAGE;
        }

        requestPermissions(activity, permission, tip, requestCode);
    }

    /**
     * When a rationale is due, the tip dialog comes first and the request is made only on its
     * positive button. When none is due, the request is made at once with no tip.
     */
    public static void requestPermissions(final Activity activity, final String permission, String tip, final int requestCode) {
        // shouldShowRequestPermissionRationale is true once the user has denied the permission
        // without choosing not to be asked again, so a first request goes straight to the system
        // dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Alert.show(activity, tip, new Alert.OnClickListener() {
                @Override
                public void onPositiveActionClicked(View view) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }



}
