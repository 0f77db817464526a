/*
 * Shows short toasts from text or a string resource id; each call builds and shows a new Toast,
 * and a null context is skipped without error.
 */
package com.lantalin.secure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastMaster {

    /**
     * The private constructor leaves only the static helpers.
     */
    private ToastMaster(){}

    public static void toast(Context context, String toastText){
        toast(context, toastText, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, int textId){
        toast(context, textId, Toast.LENGTH_SHORT);
    }

    @SuppressLint("ShowToast")
    private static void toast(Context context, String text, int duration){
        if(context!=null){
            Toast mToast = Toast.makeText(context, text, duration);
            mToast.setText(text);
            mToast.show();
        }
    }

    @SuppressLint("ShowToast")
    private static void toast(Context context, int text, int duration){
        if(context!=null){
            Toast mToast = Toast.makeText(context, text, duration);
            mToast.setText(text);
            mToast.show();
        }
    }
}
