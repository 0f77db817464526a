/*
 * Abstract base for two-step forms that use a phone number, an SMS code and a password. Next
 * validates the phone number and code, then hands them to onNext. Finish validates the password
 * and code, then calls onComplete with the phone number saved at the Next step. Subclasses supply
 * the code type and both handlers. The class runs the get-code button countdown, which resumes
 * from PhoneVCodeGenerator's cache when the screen is recreated, and it fills in SMS codes the
 * generator passes in.
 */
package com.lantalin.secure.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.lantalin.secure.R;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.text.RoundRectTextView;
import com.lantalin.secure.wiget.text.SimpleTextWatcher;

public abstract class PwdActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * This is looked up in initUI but never switched here, so subclasses decide which child it
     * shows.
     */
    protected ViewAnimator viewAnimator;

    /* 第一个参数的输入框 */
    protected EditText pnumInput;
    //密码输入框
    protected EditText passInput;

    //下一步按钮
    protected RoundRectTextView nextBtn;
    protected RoundRectTextView vCodeBtn;

    protected RoundRectTextView finishBtn;

    protected View agreeBtn;
    protected EditText valCodeInput;
    protected PhoneVCodeGenerator generator;

    /**
     * Nothing in this class assigns token; it is left for subclasses.
     */
    protected String token;
    /**
     * Only the next_btn branch assigns this, so onComplete receives the number captured when Next
     * passed validation, or null if that never happened.
     */
    protected String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd);
        initUI();
    }
    //初始化界面
    private void initUI(){
        viewAnimator = (ViewAnimator) findViewById(R.id.va);
        //输入框
        pnumInput = (EditText) findViewById(R.id.register_username);
        passInput = (EditText) findViewById(R.id.register_password);
        vCodeBtn = (RoundRectTextView) findViewById(R.id.validate_code_btn);
        valCodeInput = (EditText) findViewById(R.id.register_validate_code);
        nextBtn = (RoundRectTextView) findViewById(R.id.next_btn);
        finishBtn = (RoundRectTextView) findViewById(R.id.finish_btn);
        agreeBtn = findViewById(R.id.agreement_label);
        //给输入框添加监听
        pnumInput.addTextChangedListener(phoneNumWatcher);
        // The phone watcher is also attached to the code field, because the Next button colour
        // depends on both values.
        valCodeInput.addTextChangedListener(phoneNumWatcher);
        passInput.addTextChangedListener(passwordWatcher);
        //点击事件绑定
        nextBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        agreeBtn.setOnClickListener(this);
        vCodeBtn.setOnClickListener(this);

        generator = PhoneVCodeGenerator.getDefault();
        // The cache is looked up by code type. If a wait remains, for example a 60 s wait
        // requested 20 s before the screen reopened, the phone number is restored and the
        // countdown resumes from that value.
        PhoneVCodeGenerator.Data data = generator.getCacheVCode(getVCodeType());
        //缓存短信数据
        if (data != null && data.getWaitTime() > 0){
            pnumInput.setText(data.phoneNumber);
            waitSeconds = data.getWaitTime();
            startCountDown();
        }
        // Paired with the removal in onDestroy, so codes only reach the views while this screen
        // exists.
        generator.addSMSCodeListener(this,smsCodeListener);
    }

    //点击监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.validate_code_btn:
                getValidateCode();
                break;
            case R.id.next_btn:
                phoneNumber = pnumInput.getText().toString();
                String vCode = valCodeInput.getText().toString().trim();
                int result = StringUtils.validatePhoneNumber(phoneNumber);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }
                // Next and Finish both check the code with validateCode, and a nonzero result is
                // shown as a toast.
                result = StringUtils.validateCode(vCode);
                if (result != 0) {
                    ToastMaster.toast(this, result);
                    return;
                }

                onNext(phoneNumber, vCode);
                break;
            case R.id.agreement_label:
                WebActivity.launch(this,"http://agreement.example/mm/api/share/article-detail-1563",getString(R.string.user_agreement));
                break;
            case R.id.finish_btn:
                String password = passInput.getText().toString();
                String vCode1 = valCodeInput.getText().toString().trim();
                int result1 = StringUtils.validatePassword(password);
                if (result1 != 0) {
                    ToastMaster.toast(this, result1);
                    return;
                }
                result1 = StringUtils.validateCode(vCode1);
                if (result1 != 0) {
                    ToastMaster.toast(this, result1);
                    return;
                }
                // This blocks repeat submissions while onComplete runs. Nothing in this class
                // makes the button clickable again.
                finishBtn.setClickable(false);
                onComplete(phoneNumber, password, vCode1);
                break;
            default: break;
        }
    }

    private PhoneVCodeGenerator.SMSCodeListener smsCodeListener = new PhoneVCodeGenerator.SMSCodeListener(){
        @Override
        public void accept(String code) {
            // setText fires phoneNumWatcher, so an auto-filled code also recolours the Next
            // button.
            valCodeInput.setText(code);
        }
    };

    //获得注册验证码
    private void getValidateCode(){
        String phoneNum = pnumInput.getText().toString().trim();
        int result = StringUtils.validatePhoneNumber(phoneNum);
        if (result != 0){
            ToastMaster.toast(this,result);
        }else{
            // The button stays disabled until the generator calls back. waitTime hands control to
            // the countdown, while error, complete and frequently enable the button again.
            vCodeBtn.setEnabled(false);
            int type = getVCodeType();
            generator.getValidateCode(this, phoneNum, type, new PhoneVCodeGenerator.ValidateCodeListener() {

                //在规定时间内启动等待时间
                @Override
                public void waitTime(long seconds) {
                    waitSeconds = seconds;
                    startCountDown();
                }

                //获取验证码失败
                @Override
                public void error() {
                    vCodeBtn.setEnabled(true);
                }

                //获取验证时成功
                @Override
                public void complete() {
                    vCodeBtn.setEnabled(true);
                }

                //获取验证码过于频繁
                @Override
                public void frequently() {
                    ToastMaster.toast(PwdActivity.this,"请求验证码过于频繁，请稍后在试");
                    vCodeBtn.setEnabled(true);
                }
            });
        }

    }

    //给密码框添加文本变更监听
    private TextWatcher passwordWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String pass = passInput.getText().toString();
            // This uses the full validatePassword check, the same one the finish_btn branch
            // applies before onComplete.
            if (StringUtils.validatePassword(pass)==0){
                finishBtn.setRectColor(getResources().getColor(R.color.app_theme));
            }else{
                finishBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    //手机号或验证码输入框变更监听
    private TextWatcher phoneNumWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String pNum = pnumInput.getText().toString();
            String vCode = valCodeInput.getText().toString();
            if (StringUtils.validatePhoneNumber(pNum)==0 && StringUtils.validateCode(vCode)==0){
                nextBtn.setRectColor(getResources().getColor(R.color.app_theme));
            }else{
                nextBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }
        }
    };

    /**
     * Both the countdown ticks and the restored or server-supplied wait time write to this field.
     */
    private long waitSeconds = 60;
    //开始统计时间
    private void startCountDown(){
        // Removing before posting keeps a single tick chain running, even when a cache restore and
        // a new request both start the countdown.
        handler.removeCallbacks(waitTimeRunnable);
        handler.post(waitTimeRunnable);
    }

    protected static Handler handler = new Handler(Looper.getMainLooper());
    private Runnable waitTimeRunnable = new Runnable(){

        @Override
        public void run() {
            // Tracing a wait of 2: the first tick shows "2s", schedules the next and drops to 1.
            // The next shows "1s" and drops to 0. The third tick re-enables the button with the
            // "get again" label.
            if (waitSeconds == 0){
                setVCodeBtnEnable(true, R.string.get_validate_code_again);
                waitSeconds = 60;
            }else{
                setVCodeBtnEnable(false, String.format("%ds", waitSeconds));
                // Rescheduling stops once the activity is finishing, and onDestroy removes a
                // pending tick, so the ticker does not outlive the screen.
                if (!isFinishing())
                    handler.postDelayed(waitTimeRunnable, 1000L);
            }
            waitSeconds--;
        }
    };
    private void setVCodeBtnEnable(boolean enable, int resId){
        setVCodeBtnEnable(enable, getString(resId));
    }

    /**
     * Enabled and clickable are both switched, and the text and border colours follow the enabled
     * state.
     */
    private void setVCodeBtnEnable(boolean enable, String label){
        vCodeBtn.setEnabled(enable);
        vCodeBtn.setClickable(enable);
        if (enable){
            vCodeBtn.setText(label);
            vCodeBtn.setTextColor(getResources().getColor(R.color.app_theme));
            vCodeBtn.setBorderColor(getResources().getColor(R.color.app_theme));
        }else{
            vCodeBtn.setText(label);
            vCodeBtn.setTextColor(getResources().getColor(R.color.gray_bfbfbf));
            vCodeBtn.setBorderColor(getResources().getColor(R.color.gray_d8d8d8));
        }
    }

    /**
     * The same type is used both to request a code and to look up the cached wait in initUI.
     */
    protected abstract int getVCodeType();

    protected abstract void onNext(String phoneNumber, String code);

    protected abstract void onComplete(String phoneNumber, String password, String code);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen restores the countdown from the generator's cache.
        handler.removeCallbacks(waitTimeRunnable);
        // This undoes the registration from initUI, so received codes stop reaching this screen's
        // input field.
        generator.removeSMSCodeListener(this, smsCodeListener);
    }
}
