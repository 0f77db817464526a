/*
 * Lazily created singleton that starts and stops DynamicPwdService through explicit intents, doing
 * nothing when the context is null.
 */
package com.lantalin.secure.app.manager;

import android.content.Context;
import android.content.Intent;

import com.lantalin.secure.app.service.DynamicPwdService;

public class DynamicPwdManager {

    private static DynamicPwdManager mInstance;

    public static DynamicPwdManager getInstance() {
        if (mInstance == null) {
            mInstance = new DynamicPwdManager();
        }
        return mInstance;
    }

    public void start(Context context) {
        if(context != null) {
            Intent intent = new Intent(context, DynamicPwdService.class);
            // Starting a service that is already running does not create a second instance;
            // Android delivers another start command to it.
            context.startService(intent);
        }
    }

    public void stop(Context context) {
        if(context != null) {
            Intent intent = new Intent(context,DynamicPwdService.class);
            // stopService stops the service however many start calls came before, unless clients
            // are still bound to it.
            context.stopService(intent);
        }
    }
}
