/*
 * Completes a login that needs an extra SMS check. The caller passes a mobile number and a
 * verification token through launch, and the user enters a code sent to that number. The code
 * button asks the generator for a VERIFY code and drives a one-second countdown on a shared
 * main-thread Handler; a countdown still cached when the screen opens resumes. Submitting sends
 * the mobile number, token and code to the server. A result with data is stored as a logged-in
 * user, the cached code is cleared, and all screens are replaced by the main one.
 */
package com.lantalin.secure.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.lantalin.secure.R;
import com.lantalin.secure.app.User;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.LoginResponse;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.text.RoundRectTextView;
import com.lantalin.secure.wiget.text.SimpleTextWatcher;

public class VerifyLoginActivity extends ActionBarActivity implements View.OnClickListener {
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These intent extra keys are written by launch and read in onCreate, so both sides must use
     * the same constants.
     */
    private static final String TOKEN = "token";
    private static final String MOBILE = "mobile";

    private EditText valCodeInput;
    private RoundRectTextView vCodeBtn;
    private RoundRectTextView okBtn;
    private PhoneVCodeGenerator generator;
    /**
     * These fields are only set from the intent; getStringExtra returns null for a missing extra,
     * so a start that bypasses launch leaves them null.
     */
    private String verifyToken;
    private String verifyMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_login);
        setTitle(R.string.verify_login);
        verifyToken = getIntent().getStringExtra(TOKEN);
        verifyMobile = getIntent().getStringExtra(MOBILE);
        initUI();
    }

    private void initUI() {
        vCodeBtn = (RoundRectTextView) findViewById(R.id.validate_code_btn);
        valCodeInput = (EditText) findViewById(R.id.validate_code);
        okBtn = (RoundRectTextView) findViewById(R.id.ok_btn);

        // Despite its name, this watcher only checks the code field, because the phone number is
        // fixed by the caller.
        valCodeInput.addTextChangedListener(phoneNumWatcher);
        okBtn.setOnClickListener(this);
        vCodeBtn.setOnClickListener(this);

        generator = PhoneVCodeGenerator.getDefault();

        // A recent VERIFY request with time left restarts the countdown from the remaining
        // seconds. No number is restored because codes always go to verifyMobile.
        PhoneVCodeGenerator.Data data = generator.getCacheVCode(getVCodeType());
        if (data != null && data.getWaitTime() > 0) {
            waitSeconds = data.getWaitTime();
            startCountDown();
        }
        generator.addSMSCodeListener(this, smsCodeListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                String vcode = valCodeInput.getText().toString();
                // The code is validated locally before the network call, and any nonzero result is
                // shown as the toast message.
                int result = StringUtils.validateCode(vcode);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }

                API.verifyLogin(this, verifyMobile, verifyToken, vcode, new ResponseListener<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        LoginResponse.Result result = response.getData();
                        // A success without data only shows a toast; the user stays on this screen
                        // and can submit again.
                        if (result != null) {
                            // The stored phone number is the one the caller passed in, since
                            // nothing on this screen edits it.
                            user.storeUserInfo(verifyMobile, result.token, result.key, User.STATUS_LOGIN);
                            generator.reset(getVCodeType());
                            getActivityStack().finishAll();
                            startActivity(new Intent(VerifyLoginActivity.this, MainActivity.class));
                        } else {
                            ToastMaster.toast(VerifyLoginActivity.this, "验证失败");
                        }
                    }
                });
                break;
            case R.id.validate_code_btn:
                getValidateCode();
                break;
        }
    }

    protected int getVCodeType() {
        return PhoneVCodeGenerator.VERIFY;
    }

    private void getValidateCode() {
        // The caller's number is validated before a code is requested, so a malformed mobile extra
        // gets a toast instead of a request.
        int result = StringUtils.validatePhoneNumber(verifyMobile);
        if (result != 0) {
            ToastMaster.toast(this, result);
        } else {
            // The button stays disabled during the request. Error, complete and frequently
            // re-enable it, and waitTime hands it to the countdown.
            vCodeBtn.setEnabled(false);
            int type = getVCodeType();
            generator.getValidateCode(this, verifyMobile, type, new PhoneVCodeGenerator.ValidateCodeListener() {
                @Override
                public void waitTime(long s) {
                    waitSeconds = s;
                    startCountDown();
                }

                @Override
                public void error() {
                    vCodeBtn.setEnabled(true);
                }

                @Override
                public void complete() {
                    vCodeBtn.setEnabled(true);
                }

                @Override
                public void frequently() {
                    ToastMaster.toast(VerifyLoginActivity.this, "请求验证码过于频繁，请稍后在试");
                    vCodeBtn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Auto-fills the code field from an incoming SMS; this also re-runs the watcher, which
     * recolours the OK button.
     */
    private PhoneVCodeGenerator.SMSCodeListener smsCodeListener = new PhoneVCodeGenerator.SMSCodeListener() {
        @Override
        public void accept(String code) {
            valCodeInput.setText(code);
        }
    };

    private TextWatcher phoneNumWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String vCode = valCodeInput.getText().toString();
            if (StringUtils.validateCode(vCode) == 0) {
                okBtn.setRectColor(getResources().getColor(R.color.app_theme));
            } else {
                okBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    /**
     * Countdown seconds, defaulting to 60 and replaced by the generator's or the cache's wait
     * time.
     */
    private long waitSeconds = 60;
    /**
     * Shows the count, posts itself again after one second and decrements. At 0 the button is
     * re-enabled with the retry label and the count is reset to 60 before the decrement, so a
     * start of 2 shows 2s, then 1s, then the retry label.
     */
    private Runnable waitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitSeconds == 0) {
                setVCodeBtnEnable(true, R.string.get_validate_code_again);
                waitSeconds = 60;
            } else {
                setVCodeBtnEnable(false, String.format("%ds", waitSeconds));
                if (!isFinishing())
                    handler.postDelayed(waitTimeRunnable, 1000);
            }
            waitSeconds--;
        }
    };

    /**
     * Removing pending callbacks first keeps a restarted countdown from running a second loop in
     * parallel.
     */
    private void startCountDown() {
        handler.removeCallbacks(waitTimeRunnable);
        handler.post(waitTimeRunnable);
    }

    private void setVCodeBtnEnable(boolean enable, int resId) {
        setVCodeBtnEnable(enable, getString(resId));
    }

    private void setVCodeBtnEnable(boolean enable, String label) {
        vCodeBtn.setEnabled(enable);
        vCodeBtn.setClickable(enable);
        if (enable) {
            vCodeBtn.setText(label);
            vCodeBtn.setTextColor(getResources().getColor(R.color.app_theme));
            vCodeBtn.setBorderColor(getResources().getColor(R.color.app_theme));
        } else {
            vCodeBtn.setText(label);
            vCodeBtn.setTextColor(getResources().getColor(R.color.gray_bfbfbf));
            vCodeBtn.setBorderColor(getResources().getColor(R.color.gray_d8d8d8));
        }
    }

    /**
     * Packs the token and mobile number under the keys onCreate reads, then starts this screen
     * from the given activity.
     */
    public static void launch(Activity activity, String mobile, String token) {
        Intent intent = new Intent(activity, VerifyLoginActivity.class);
        intent.putExtra(TOKEN, token);
        intent.putExtra(MOBILE, mobile);
        activity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the SMS listener so the generator stops passing codes to this destroyed
        // screen.
        generator.removeSMSCodeListener(this, smsCodeListener);
    }
}
