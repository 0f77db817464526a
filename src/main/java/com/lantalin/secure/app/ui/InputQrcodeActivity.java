/*
 * Lets the user type a binding code by hand. The OK button takes the theme colour while the field
 * has text, and tapping it sends bindByInput under a loading dialog that cannot be cancelled.
 * After a successful bind, the account list is fetched and written over the local DBAccount table.
 * A BIND_ACCOUNT_SUCCESS UserEvent is then posted, which AccountListActivity handles by reloading
 * from that table, and this page finishes.
 */
package com.lantalin.secure.app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.GetUerBindAccountListReponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.db.DBAccount;
import com.lantalin.secure.app.event.UserEvent;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.dialog.LoadingDialog;
import com.lantalin.secure.wiget.text.RoundRectTextView;
import com.lantalin.secure.wiget.text.SimpleTextWatcher;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class InputQrcodeActivity extends ActionBarActivity implements View.OnClickListener {
    protected LoadingDialog loadingDialog;
    private RoundRectTextView okBtn;
    private EditText qrcodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_qrcode);
        setTitle(R.string.qrcode_input_title);
        okBtn = (RoundRectTextView) findViewById(R.id.ok_btn);
        qrcodeInput = (EditText) findViewById(R.id.qrcode);
        qrcodeInput.addTextChangedListener(qrcodeInputWatcher);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The field is checked again here because the button colour alone does not block taps on
        // an empty field.
        String code = qrcodeInput.getText().toString();
        if (StringUtils.isEmpty(code)) {
            ToastMaster.toast(this, R.string.qrcode_input_hit);
        } else {
            API.bindByInput(this, user.getToken(), user.getPhoneNum(), code, bindListener());
        }
    }

    /**
     * Shows the loading dialog for a bind; the listener reloads the accounts once it is bound.
     */
    protected ResponseListener<NullResponse> bindListener() {
        // The dialog is created once and reused. Touch and back cannot dismiss it, so only the
        // callbacks below close it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        // The dialog is shown when this listener is built, which happens while the bindByInput
        // argument is evaluated, so before the request goes out.
        loadingDialog.show();
        return new ResponseListener<NullResponse>() {
            @Override
            public void onSuccess(NullResponse response) {
                // The dialog stays open on success, and loadUserAccounts dismisses it once the
                // list reload finishes.
                loadUserAccounts();
            }

            @Override
            public void onError(HError error) {
                super.onError(error);
                loadingDialog.dismiss();
            }
        };
    }

    public void loadUserAccounts() {
        API.getUserBindAccountList(this, user.getToken(), user.getPhoneNum(), new ResponseListener<GetUerBindAccountListReponse>() {
            @Override
            public void onSuccess(GetUerBindAccountListReponse response) {
                List<DBAccount> as = response.getData();
                // As on the account list screen, the local table is cleared and refilled so that
                // it matches the server answer exactly.
                session.getDaoSession().getDBAccountDao().deleteAll();
                if (as != null && as.size() > 0) {
                    session.getDaoSession().getDBAccountDao().insertOrReplaceInTx(as);
                }
                ToastMaster.toast(InputQrcodeActivity.this, "帐号绑定成功");
                loadingDialog.dismiss();
                EventBus.getDefault().post(new UserEvent(UserEvent.BIND_ACCOUNT_SUCCESS));
                finish();
            }

            @Override
            public void onError(HError error) {
                // The event is posted and the page finished on both outcomes of the reload, so the
                // screen closes after every successful bind.
                loadingDialog.dismiss();
                EventBus.getDefault().post(new UserEvent(UserEvent.BIND_ACCOUNT_SUCCESS));
                finish();
            }
        });
    }

    /**
     * This field initializer runs at construction, but its body reads qrcodeInput and okBtn only
     * when the text changes, after onCreate has set them.
     */
    private TextWatcher qrcodeInputWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String qrcode = qrcodeInput.getText().toString();
            if (!StringUtils.isEmpty(qrcode)) {
                okBtn.setRectColor(getResources().getColor(R.color.app_theme));
            } else {
                okBtn.setRectColor(getResources().getColor(R.color.gray_e3e3e3));
            }

        }
    };

}
