/*
 * Drives the "mine" screen. After the layout is inflated it binds views, shows either the current
 * version name or a new-version notice depending on a stored upgrade record, and shows a one-time
 * guide over the secure label once that label is laid out. Row clicks open the account, phone and
 * web pages, run a version check or confirm logout. The version check keeps at most one upgrade
 * record in the local database and falls back to that record when the request fails.
 * showUpgradeDialog then chooses between an up-to-date toast, a downloading toast and an upgrade
 * prompt.
 */
package com.lantalin.secure.app.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.CheckVersionResponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.db.DBUpgrade;
import com.lantalin.secure.app.event.AppEvent;
import com.lantalin.secure.app.manager.UpgradeManager;
import com.lantalin.secure.app.ui.AccountListActivity;
import com.lantalin.secure.app.ui.SecurityPhoneActivity;
import com.lantalin.secure.app.ui.WebActivity;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.utils.ToastMaster;
import com.lantalin.secure.wiget.SimpleGuide;
import com.lantalin.secure.wiget.dialog.Alert;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MineFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Filled by the generated binder during ButterKnife.bind, so it is null before
     * onCreatedContentView runs.
     */
    @BindView(R.id.tv_version)
    TextView versionView;
    @BindView(R.id.secure_label)
    TextView secureLabel;

    @Override
    public int getContentViewId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void onCreatedContentView(View v) {
        super.onCreatedContentView(v);
        // Must come before updateUI, which writes to versionView and secureLabel.
        ButterKnife.bind(this, v);
        updateUI();
    }

    private void updateUI() {
        // Any stored upgrade row counts as pending here. Its version code is only compared in
        // showUpgradeDialog, so an outdated row still shows the notice.
        if (session.getDaoSession().getDBUpgradeDao().count() > 0) {
            versionView.setText(R.string.has_new_version);
        } else {
            versionView.setText(String.format("V %s", session.getVersionName()));
        }
        // Deferred to the first pre-draw pass so that secureLabel has its final position and size
        // when the guide highlight is placed around it.
        secureLabel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The same id string is both the key for the shown-once check and the guide's own
                // id, so the two must stay equal.
                if (!SimpleGuide.isGuided(getActivity(), "GuideNew_3")) {
                    SimpleGuide.Guide sg = new SimpleGuide.Guide();
                    sg.id = "GuideNew_3";
                    sg.targetView = secureLabel;
                    sg.gravity = SimpleGuide.Guide.BOTTOM_TARGET | SimpleGuide.Guide.CENTER_HOR;
                    sg.iconWidth = getResources().getDimension(R.dimen.w382);
                    sg.iconHeight = getResources().getDimension(R.dimen.h181);
                    sg.margin = getResources().getDimension(R.dimen.w10);
                    sg.type = SimpleGuide.Guide.OVAL;
                    sg.guideIconResId = R.drawable.g3;

                    SimpleGuide.guide(getActivity(), (View) secureLabel.getParent(), sg, null);

                }

                // The listener is removed after the first pass whether or not the guide was shown,
                // so the check runs once per updateUI. Returning true lets that frame draw.
                secureLabel.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @OnClick({R.id.my_account_layout, R.id.my_phone_layout, R.id.my_help_layout, R.id.my_about_layout, R.id.my_exit_layout, R.id.my_upgrade_layout})
    @Override
    public void onClick(View v) {
        // Only the six bound row ids reach here, and any other id falls through without action.
        switch (v.getId()) {
            case R.id.my_account_layout:
                startActivity(new Intent(getActivity(), AccountListActivity.class));
                break;
            case R.id.my_phone_layout:
                startActivity(new Intent(getActivity(), SecurityPhoneActivity.class));
                break;
            // Help and about open in WebActivity with a fixed page address and the row's title
            // string.
            case R.id.my_help_layout:
                WebActivity.launch(getActivity(), "http://secure.app.example/help.html", getString(R.string.my_help));
                break;
            case R.id.my_about_layout:
                WebActivity.launch(getActivity(), "http://secure.app.example/aboutUs.html", getString(R.string.my_about));
                break;
            case R.id.my_upgrade_layout:
                checkVersion();
                break;
            case R.id.my_exit_layout:
                logout();
                break;
        }

    }

    private void checkVersion() {
        // Sends the installed version code together with the user's token and phone number. The
        // response either carries an upgrade record or no data.
        API.checkVersion(getActivity(), user.getToken(), user.getPhoneNum(), session.getVersionCode(), true, new ResponseListener<CheckVersionResponse>() {
            @Override
            public void onSuccess(CheckVersionResponse response) {
                DBUpgrade result = response.getData();
                // Deleting before inserting keeps the table at a single row, so the count in
                // updateUI and loadAll in onError see only the latest offer.
                if (result != null) {
                    //清除版本升级信息
                    session.getDaoSession().getDBUpgradeDao().deleteAll();
                    //保存升级信息到本地
                    session.getDaoSession().getDBUpgradeDao().insertOrReplace(result);
                    //显示更新面版
                    showUpgradeDialog(result);

                } else {
                    //已是最新版本，清除版本升级信息
                    session.getDaoSession().getDBUpgradeDao().deleteAll();
                    // Null data means there is nothing newer, so the label replaces any earlier
                    // new-version notice with the version name.
                    versionView.setText(String.format("V %s", session.getVersionName()));
                    ToastMaster.toast(getActivity(), R.string.is_new_version);
                }
            }

            @Override
            public void onError(HError error) {
                // When the request fails, a record saved by an earlier successful check is reused
                // so the upgrade can still be offered. With nothing saved, the listener's default
                // error handling runs.
                List<DBUpgrade> upgrades = session.getDaoSession().getDBUpgradeDao().loadAll();
                if (upgrades != null && upgrades.size() > 0) {
                    //显示更新面版
                    showUpgradeDialog(upgrades.get(0));
                } else {
                    super.onError(error);
                }
            }
        });
    }

    private void showUpgradeDialog(final DBUpgrade upgrade) {
        // For example, installed code 12 and a record with code 12 gives the up-to-date toast,
        // since an equal code is not an upgrade. A record with code 13 moves on to the download
        // check.
        if (session.getVersionCode() >= upgrade.getVersionCode()) {
            ToastMaster.toast(getActivity(), R.string.is_new_version);
        } else if (UpgradeManager.getDefault().isDownloading(upgrade.getUrl())) {
            ToastMaster.toast(getActivity(), R.string.new_version_is_downloading);
        } else {
            versionView.setText(R.string.has_new_version);
            Alert.show(getActivity(), upgrade.getIntroduce(), getString(R.string.upgrade), getString(R.string.cancel), true, new Alert.OnClickListener() {
                @Override
                public void onPositiveActionClicked(View v) {
                    // Without storage permission, the tap only requests it. The update is not
                    // retried afterwards, so the user must tap upgrade again once permission is
                    // granted.
                    if (!PermissionUtils.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.requestPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "未获得授权使用存储空间,请设置");
                    } else {
                        UpgradeManager.getDefault().update(getActivity(), upgrade.getUrl(), upgrade.getVersionName());
                    }
                }
            });
        }
    }

    private void logout() {
        // The logout request is sent only after the user confirms this dialog.
        Alert.show(getActivity(), getString(R.string.exist_hint), new Alert.OnClickListener() {
            @Override
            public void onPositiveActionClicked(View v) {
                API.logout(getActivity(), user.getToken(), user.getPhoneNum(), new ResponseListener<NullResponse>() {
                    @Override
                    public void onSuccess(NullResponse response) {
                        // The fragment itself does not leave the screen. Subscribers on the
                        // default bus act on this logout event, and it is posted only when the
                        // request succeeds.
                        EventBus.getDefault().post(new AppEvent(AppEvent.EVENT_LOGOUT));
                    }
                });
            }
        });

    }
}
