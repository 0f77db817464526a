/*
 * Login screen for phone number and password. The submit button is recoloured as the inputs
 * change, and on click both inputs are checked again before API.login runs. A successful response
 * either sends the user to SMS verification with a token, or saves the credentials, clears the
 * activity stack and opens MainActivity. On the first pre-draw it may also show a one-time guide
 * over the register text.
 */
package com.lantalin.secure.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lantalin.secure.R;
import com.lantalin.secure.app.User;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.LoginResponse;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.utils.ViewUtils;
import com.lantalin.secure.wiget.SimpleGuide;
import com.lantalin.secure.wiget.text.RoundRectTextView;
import com.lantalin.secure.wiget.text.SimpleTextWatcher;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    //登录按钮
    @BindView(R.id.submit) RoundRectTextView loginBtn;
    @BindView(R.id.login_username) EditText phoneNumInput;
    @BindView(R.id.login_password) EditText passwordInput;

    @BindView(R.id.register_label) View registerLayout;
    @BindView(R.id.register_text) View registerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        initUI();
    }

    private void initUI(){
        // This has to come first in initUI, because every line below uses the bound fields.
        ButterKnife.bind(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //获取当前Activity的 窗口
            Window window = this.getWindow();
            //窗口背景颜色
            window.setBackgroundDrawable(new ColorDrawable(0xFFF6F6F6));
            // This requests dark status-bar icons over a light background and lays content out
            // behind the status bar. The status bar itself is made transparent below, so the
            // F6F6F6 window background shows through it. The flags are gated on M because the
            // light-status-bar flag was added in API 23.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        loginBtn= (RoundRectTextView) findViewById(R.id.submit);
        // A tap on the container outside the inputs hides the soft keyboard (see the
        // login_container case in onClick).
        findViewById(R.id.login_container).setOnClickListener(this);
        findViewById(R.id.register_label).setOnClickListener(this);
        findViewById(R.id.find_password).setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        // One watcher serves both fields because the button colour depends on both values
        // together.
        phoneNumInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);

        // The watchers are attached before this prefill, so setting the stored phone number fires
        // afterTextChanged and the button colour matches the prefilled state at once.
        phoneNumInput.setText(user.getPhoneNum());

        // The pre-draw callback runs once registerText has been laid out, so the guide can be
        // positioned against it. The listener removes itself after the first call, and returning
        // true lets that frame draw as normal.
        registerText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The guide keyed "GuideNew_0" is shown only while SimpleGuide reports it as not
                // yet guided.
                if (!SimpleGuide.isGuided(LoginActivity.this,"GuideNew_0")){
                    SimpleGuide.Guide guide = new SimpleGuide.Guide();
                    guide.id = "GuideNew_0";
                    guide.targetView = registerText;
                    guide.gravity = SimpleGuide.Guide.TOP_TARGET | SimpleGuide.Guide.CENTER_HOR;
                    guide.iconWidth = getResources().getDimension(R.dimen.w249);
                    guide.iconHeight = getResources().getDimension(R.dimen.h178);
                    guide.margin = 0;
                    guide.type = SimpleGuide.Guide.OVAL;
                    guide.guideIconResId = R.drawable.g0;
                    SimpleGuide.guide(LoginActivity.this,registerLayout,guide,null);
                }
                registerText.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    //输入框改动监听
    private TextWatcher inputWatcher = new SimpleTextWatcher(){
        @Override
        public void afterTextChanged(Editable editable) {
            String name = phoneNumInput.getText().toString();
            String password = passwordInput.getText().toString();
            // The validators return 0 when the input is valid, and a nonzero value is passed to
            // ToastMaster as the message in onClick. This watcher only changes the colour; the
            // button stays clickable, so onClick has to validate again.
            if (StringUtils.validatePhoneNumber(name) == 0 && StringUtils.validatePasswordLength(password) == 0){
                loginBtn.setRectColor(getResources().getColor(R.color.app_theme));
            }else {
                loginBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.submit:
                // These are declared final because the anonymous response listener below captures
                // them.
                final String pnum = phoneNumInput.getText().toString();
                final String password = passwordInput.getText().toString();
                // Checks run in order and stop at the first failure. A bad phone number is
                // therefore reported even when the password is also wrong.
                int result = StringUtils.validatePhoneNumber(pnum);
                if (result != 0){
                    ToastMaster.toast(this,result);
                    return;
                }
                result = StringUtils.validatePasswordLength(password);
                if (result != 0){
                    ToastMaster.toast(this,result);
                    return;
                }
                API.login(this, pnum, password, new ResponseListener<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        // A response with no data counts as a failed login.
                        LoginResponse.Result result = response.getData();
                        if (result != null){
                            // Verification path: only STATUS_VERIFY is stored here, and the token goes
                            // on to VerifyLoginActivity. Token and key are not saved yet.
                            if (response.needVerify()){ //是否需要短信验证
                                user.storeStatus(User.STATUS_VERIFY);
                                VerifyLoginActivity.launch(LoginActivity.this, pnum, result.token);
                            } else {
                                // The stack is finished before MainActivity starts, so going back
                                // from the main screen cannot return to this login screen or to
                                // earlier screens.
                                getActivityStack().finishAll();
                                user.storeUserInfo(pnum, result.token, result.key, User.STATUS_LOGIN);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            }
                        }else {
                            ToastMaster.toast(LoginActivity.this,"登录失败");
                        }
                    }
                });
                break;
            case R.id.find_password:
                startActivity(new Intent(this, ResetPwdActivity.class));
                break;
            case R.id.login_container:
                ViewUtils.hideSoftInput(this);
                break;
            case R.id.register_label:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }
}
