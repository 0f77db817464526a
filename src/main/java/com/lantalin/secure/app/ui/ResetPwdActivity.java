/*
 * Runs the password-reset variant of the two-step PwdActivity screen. The first step verifies the
 * SMS code with the server and moves the view animator to the password page. The second step sends
 * the phone number, new password and code to the reset call. On success the cached RESET code is
 * cleared and only this screen closes, so the user returns to whichever screen opened it.
 */
package com.lantalin.secure.app.ui;

import android.os.Bundle;
import android.view.View;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;

public class ResetPwdActivity extends PwdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reset_password);
        // The agreement button only belongs to registration, so it is hidden here.
        agreeBtn.setVisibility(View.GONE);
        finishBtn.setText(R.string.reset);
    }

    @Override
    protected void onNext(final String phoneNumber, String vCode) {
        API.checkMobileVCode(this, phoneNumber, vCode, new ResponseListener<NullResponse>() {
            @Override
            public void onSuccess(NullResponse response) {
                viewAnimator.setDisplayedChild(1);
            }
        });
    }

    @Override
    protected void onComplete(final String phoneNumber, String password, String vCode) {
        API.reset(this, phoneNumber, password, vCode, new ResponseListener<NullResponse>() {
            @Override
            public void onSuccess(NullResponse response) {
                generator.reset(getVCodeType());
                finish();
            }

            @Override
            public void onError(HError error) {
                // The default error handling runs first, then the finish button is made clickable
                // again so the user can retry.
                super.onError(error);
                finishBtn.setClickable(true);
            }
        });
    }

    protected int getVCodeType() {
        return PhoneVCodeGenerator.RESET;
    }
}
