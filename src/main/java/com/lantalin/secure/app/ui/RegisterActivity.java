/*
 * Runs the registration variant of the two-step phone and password screen inherited from
 * PwdActivity. Step one checks the SMS code with the server and, if it passes, switches the view
 * animator to its second child. Step two registers the account. A successful registration stores
 * the returned token and key as a logged-in user, clears the cached REGISTER code, closes the
 * stacked activities and opens the main screen.
 */
package com.lantalin.secure.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lantalin.secure.R;
import com.lantalin.secure.app.User;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.api.response.RegisterResponse;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;
import com.lantalin.secure.utils.ToastMaster;

public class RegisterActivity extends PwdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.register);
        // Registration shows the agreement button, while the reset flow hides it.
        agreeBtn.setVisibility(View.VISIBLE);
        finishBtn.setText(R.string.finish);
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
        API.register(this, phoneNumber, password, vCode, new ResponseListener<RegisterResponse>() {
            @Override
            public void onSuccess(RegisterResponse response) {
                RegisterResponse.Result result = response.getData();
                // A success callback without a data payload counts as a failure: the user sees a
                // toast and the finish button becomes clickable again for another attempt.
                if (result != null) {
                    user.storeUserInfo(phoneNumber, result.token, result.key, User.STATUS_LOGIN);
                    generator.reset(getVCodeType());
                    // The stacked screens are finished before MainActivity is started, so back
                    // navigation does not return to the registration pages.
                    getActivityStack().finishAll();
                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                } else {
                    ToastMaster.toast(RegisterActivity.this, "注册失败");
                    finishBtn.setClickable(true);
                }
            }

            @Override
            public void onError(HError error) {
                // The listener's default error handling still runs before the finish button is
                // made clickable again.
                super.onError(error);
                finishBtn.setClickable(true);
            }
        });
    }

    /**
     * This type is the key for the generator's cached code, so only the REGISTER entry is reset
     * after success.
     */
    protected int getVCodeType() {
        return PhoneVCodeGenerator.REGISTER;
    }
}
