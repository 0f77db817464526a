/*
 * Lets a logged-in user move their account to a new phone number across two pages of a
 * ViewAnimator. Page one checks the current password with the server. Page two takes the new
 * number and an SMS code; the code can be requested from the generator, typed in, or filled in by
 * its SMS listener. A main-thread Handler drives a once-per-second countdown on the code button,
 * and a countdown already cached in the generator resumes when the screen opens. A successful
 * change logs the user out, clears the cached code, closes all activities and opens the login
 * screen.
 */
package com.lantalin.secure.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.LoginResponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.text.RoundRectTextView;
import com.lantalin.secure.wiget.text.SimpleTextWatcher;

public class SecurityPhoneActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * The handler is static and bound to the main looper, so it is shared by every instance and
     * outlives this activity; onDestroy removes the countdown callback from it.
     */
    protected static Handler handler = new Handler(Looper.getMainLooper());

    protected ViewAnimator viewAnimator;
    protected EditText currPhoneInput;
    protected EditText currPassInput;
    protected EditText newPhoneInput;
    protected RoundRectTextView vCodeBtn;
    protected EditText valCodeInput;
    protected RoundRectTextView nextBtn;
    protected RoundRectTextView finishBtn;

    /**
     * The shared default generator requests codes, keeps a cached code per type with a remaining
     * wait time, and passes SMS codes on to the listeners registered with it.
     */
    protected PhoneVCodeGenerator generator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_phone);

        setTitle(R.string.my_phone);
        initUI();
    }

    private void initUI() {
        viewAnimator = (ViewAnimator) findViewById(R.id.va);
        currPhoneInput = (EditText) findViewById(R.id.curr_phone_num);
        currPassInput = (EditText) findViewById(R.id.curr_password);
        newPhoneInput = (EditText) findViewById(R.id.new_phone_num);
        vCodeBtn = (RoundRectTextView) findViewById(R.id.validate_code_btn);
        valCodeInput = (EditText) findViewById(R.id.validate_code);
        nextBtn = (RoundRectTextView) findViewById(R.id.next_btn);
        finishBtn = (RoundRectTextView) findViewById(R.id.finish_btn);

        // The new-number and code fields share one watcher because the finish button's colour
        // depends on both being valid.
        currPassInput.addTextChangedListener(pwdWatcher);
        newPhoneInput.addTextChangedListener(phoneNumWatcher);
        valCodeInput.addTextChangedListener(phoneNumWatcher);
        nextBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        vCodeBtn.setOnClickListener(this);

        // The current number is only displayed; the server calls below use user.getPhoneNum, not
        // this field's text.
        currPhoneInput.setText(user.getDisplayPhoneNumber());
        generator = PhoneVCodeGenerator.getDefault();

        // If a code of this type was requested recently and its wait has not run out, the number
        // it was sent to is restored and the countdown resumes from the remaining seconds. For
        // example, with 42 seconds left the button shows "42s" at once instead of starting again
        // at 60.
        PhoneVCodeGenerator.Data data = generator.getCacheVCode(getVCodeType());
        if (data != null && data.getWaitTime() > 0) {
            newPhoneInput.setText(data.phoneNumber);
            waitSeconds = data.getWaitTime();
            startCountDown();
        }
        generator.addSMSCodeListener(this, smsCodeListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.validate_code_btn:
                getValidateCode();
                break;
            case R.id.next_btn:
                // The password length is checked locally first, and any nonzero result from
                // validatePasswordLength is handed to the toast as its message.
                String pwd = currPassInput.getText().toString();
                int result = StringUtils.validatePasswordLength(pwd);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }

                // Only a successful password check moves to page two; a failure goes to the
                // listener's default handling and leaves the user on page one.
                API.checkPwd(this, user.getToken(), user.getPhoneNum(), pwd, new ResponseListener<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        viewAnimator.setDisplayedChild(1);
                    }
                });
                break;
            case R.id.finish_btn:
                String newPNum = newPhoneInput.getText().toString();
                String vcode = valCodeInput.getText().toString();
                result = StringUtils.validatePhoneNumber(newPNum);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }

                result = StringUtils.validateCode(vcode);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }
                // The button is disabled before the request to block double submission. Only
                // onError turns it back on, because success leaves this screen.
                finishBtn.setClickable(false);
                API.changePhoneNumber(this, user.getToken(), user.getPhoneNum(), newPNum, vcode, new ResponseListener<NullResponse>() {
                    @Override
                    public void onSuccess(NullResponse response) {
                        // The user is logged out and the cached code is dropped before every
                        // activity is finished, so the login screen starts without the old session
                        // or countdown.
                        user.logout();
                        generator.reset(getVCodeType());
                        getActivityStack().finishAll();
                        startActivity(new Intent(SecurityPhoneActivity.this, LoginActivity.class));
                    }

                    @Override
                    public void onError(HError error) {
                        super.onError(error);
                        finishBtn.setClickable(true);
                    }
                });
                break;
        }
    }

    /**
     * This screen uses the RESET code type, the same value ResetPwdActivity returns, so the
     * generator's cache entry for that type is both read and cleared here.
     */
    protected int getVCodeType() {
        return PhoneVCodeGenerator.RESET;
    }

    private void getValidateCode() {
        String phoneNum = newPhoneInput.getText().toString().trim();
        int result = StringUtils.validatePhoneNumber(phoneNum);
        if (result != 0) {
            ToastMaster.toast(this, result);
        } else {
            // The button stays disabled while the request is in flight. The error, complete and
            // frequently outcomes re-enable it, while waitTime hands the button to the countdown.
            vCodeBtn.setEnabled(false);
            int type = getVCodeType();
            generator.getValidateCode(this, phoneNum, type, new PhoneVCodeGenerator.ValidateCodeListener() {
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
                    ToastMaster.toast(SecurityPhoneActivity.this, "请求验证码过于频繁，请稍后在试");
                    vCodeBtn.setEnabled(true);
                }
            });
        }
    }

    /**
     * Fills the code field when the generator receives a code by SMS; setting the text also fires
     * phoneNumWatcher, which recolours the finish button.
     */
    private PhoneVCodeGenerator.SMSCodeListener smsCodeListener = new PhoneVCodeGenerator.SMSCodeListener() {
        @Override
        public void accept(String code) {
            valCodeInput.setText(code);
        }
    };


    private TextWatcher pwdWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String pwd = currPassInput.getText().toString();
            if (StringUtils.validatePasswordLength(pwd) == 0) {
                nextBtn.setRectColor(getResources().getColor(R.color.app_theme));
            } else {
                nextBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    private TextWatcher phoneNumWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String pNum = newPhoneInput.getText().toString();
            String vCode = valCodeInput.getText().toString();
            if (StringUtils.validatePhoneNumber(pNum) == 0 && StringUtils.validateCode(vCode) == 0) {
                finishBtn.setRectColor(getResources().getColor(R.color.app_theme));
            } else {
                finishBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    /**
     * Seconds left on the code button. 60 is the default and is overwritten by the generator's
     * wait time or by the cached entry.
     */
    private long waitSeconds = 60;
    /**
     * Each run shows the remaining seconds, posts itself again one second later and decrements the
     * count. At 0 it re-enables the button with the retry label and sets the count back to 60
     * before the final decrement. Starting from 3, the button shows 3s, 2s and 1s, then becomes
     * enabled one second after 1s.
     */
    private Runnable waitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitSeconds == 0) {
                setVCodeBtnEnable(true, R.string.get_validate_code_again);
                waitSeconds = 60;
            } else {
                setVCodeBtnEnable(false, String.format("%ds", waitSeconds));
                // Reposting stops once the activity is finishing, which ends the loop.
                if (!isFinishing())
                    handler.postDelayed(waitTimeRunnable, 1000);
            }
            waitSeconds--;
        }
    };

    private void startCountDown() {
        // Pending callbacks are removed first so that restarting the countdown never runs two
        // loops at once, which would tick twice per second.
        handler.removeCallbacks(waitTimeRunnable);
        handler.post(waitTimeRunnable);
    }


    private void setVCodeBtnEnable(boolean enable, int resId) {
        setVCodeBtnEnable(enable, getString(resId));
    }

    /**
     * The label is set in both branches. Enabled means theme-coloured text and border; disabled
     * means grey text with a lighter grey border.
     */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static handler outlives this activity, so the pending tick is dropped here. The SMS
        // listener is unregistered so the generator no longer calls into this destroyed screen.
        handler.removeCallbacks(waitTimeRunnable);
        generator.removeSMSCodeListener(this, smsCodeListener);
    }
}
