/*
 * Shows the splash layout for 800 ms, then routes by the stored user status: temporary or
 * pending-verification users go to the login screen and logged-in users go to the main screen. The
 * splash always finishes itself, so any other status closes it without opening another screen.
 */
package com.lantalin.secure.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lantalin.secure.R;
import com.lantalin.secure.app.User;

public class SplashActivity extends BaseActivity implements Runnable {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // From API 23, the window gets a white background, dark status bar icons and a transparent
        // status bar drawn over the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        handler.postDelayed(this, 800);
    }

    @Override
    public void run() {
        switch (user.getStatus()) {
            case User.STATUS_TEMP:
            case User.STATUS_VERIFY:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case User.STATUS_LOGIN:
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the splash is destroyed before the 800 ms pass, the delayed routing is cancelled, so
        // no screen is launched afterwards.
        handler.removeCallbacks(this);
    }
}
