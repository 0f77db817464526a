/*
 * Main screen that switches between two fragments from a bottom navigation bar. On each resume it
 * sends the JPush registration id to the server, until one upload succeeds. At creation it checks
 * for a new version and keeps the server's upgrade record as the only cached row. If the check
 * fails, it uses that cached row instead, and it offers an upgrade dialog when the record is
 * newer. Storage permission granted later resumes the download from the cached row. Back moves the
 * app to the home screen instead of finishing it.
 */
package com.lantalin.secure.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.CheckVersionResponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.db.DBUpgrade;
import com.lantalin.secure.app.manager.UpgradeManager;
import com.lantalin.secure.app.ui.fragment.DynamicPwdFragment;
import com.lantalin.secure.app.ui.fragment.MineFragment;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.wiget.dialog.Alert;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {

    //底部导航栏视图
    private AHBottomNavigation bottomNavigation;
    //底部导航栏选项列表
    private ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<>();
    /**
     * uploadJPushTokenSuccess stops further uploads for this activity instance once the server has
     * accepted one. isUploading keeps a second request from starting while one is still pending.
     */
    private boolean uploadJPushTokenSuccess;
    private boolean isUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUI();
        checkVersion();
    }
    //初始化
    private void initUI(){
        //初始化底部导航栏视图
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        bottomNavigation.setAccentColor(getResources().getColor(R.color.app_theme));
        bottomNavigation.setInactiveColor(Color.parseColor("#A7A7A7"));
        bottomNavigation.setNotificationBackgroundColor(Color.parseColor("#F63D2B"));
        // The order of these items sets the positions 0 and 1 that the tab listener switches on.
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.dynamic_pwd, R.drawable.home_lock, R.color.app_theme);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.mine, R.drawable.home_mine, R.color.app_theme);
        bottomNavigationItems.add(item1);
        bottomNavigationItems.add(item2);
        //添加导航项
        bottomNavigation.addItems(bottomNavigationItems);
        //添加导航项的点机监听
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            //监听某一项是否点击
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position){
                    //position为导航栏被点击项的位置
                    case 0:
                        showFragment(DynamicPwdFragment.class);
                        break;
                    case 1:
                        showFragment(MineFragment.class);
                        break;
                    default:
                        break;
                }
                // Returning true accepts the selection, including a tab that is already selected.
                return true;
            }
        });
        //默认显示的fragment为DynamicPwdFragment
        showFragment(DynamicPwdFragment.class);
        // This keeps the highlighted tab in line with the fragment shown by default just above.
        bottomNavigation.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //上传JPush token
        if (!uploadJPushTokenSuccess && !isUploading) {
            uploadJpushToken();
        }
    }

    /**
     * 上传JPush 注册Token 号码
     */
    private void uploadJpushToken() {
        if (!isUploading) {
            isUploading = true;
        }
        //传递给服务器的步骤
        //1.获取注册Token
        //2.通知服务器 绑定注册Token
        API.bindJpushToken(this, user.getPhoneNum(), JPushInterface.getRegistrationID(this), new ResponseListener<NullResponse>() {
            @Override
            public void onSuccess(NullResponse response) {
                uploadJPushTokenSuccess = true;
                isUploading = false;
            }
            @Override
            public void onError(HError error) {
                isUploading = false;
                uploadJPushTokenSuccess = false;
            }
        });
    }
    //检查版本更新
    private void checkVersion(){
        API.checkVersion(this, user.getToken(), user.getPhoneNum(), session.getVersionCode(), false, new ResponseListener<CheckVersionResponse>() {
            @Override
            public void onSuccess(CheckVersionResponse response) {
                DBUpgrade upgrade = response.getData();
                if (upgrade != null) {
                    //清空以前数据，缓存这次升级内容
                    session.getDaoSession().getDBUpgradeDao().deleteAll();
                    session.getDaoSession().getDBUpgradeDao().insertOrReplace(upgrade);
                    //显示升级日志内容
                    showUpgradeDialog(upgrade);
                }
            }

            @Override
            public void onError(HError error) {
                // When the version check fails, the last cached record is offered again, so a
                // known upgrade still prompts the user while offline.
                List<DBUpgrade> upgrades = session.getDaoSession().getDBUpgradeDao().loadAll();
                if (upgrades != null && upgrades.size() > 0) {
                    showUpgradeDialog(upgrades.get(0));
                }
            }
        });
    }

    private void showUpgradeDialog(final DBUpgrade upgrade) {
        // The dialog appears only if the record's version code is higher than the installed one
        // and that URL is not already downloading. For example, installed 12 and record 13 shows
        // the dialog, while 13 against 13 shows nothing.
        if (session.getVersionCode() < upgrade.getVersionCode() && !UpgradeManager.getDefault().isDownloading(upgrade.getUrl())) {
            //显示升级对话框
            Alert.show(this, upgrade.getIntroduce(), getString(R.string.upgrade), getString(R.string.cancel), 
                    true, new Alert.OnClickListener() {
                @Override
                public void onPositiveActionClicked(View view) {
                    // Without storage permission the click only requests it and returns. The
                    // download then starts in onRequestPermissionsResult from the cached row,
                    // which is written before this dialog can appear.
                    if (!PermissionUtils.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.requestPermissions(MainActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, "未获得授权使用存储空间,请设置");
                        return;
                    }
                    UpgradeManager.getDefault().update(MainActivity.this, upgrade.getUrl(), upgrade.getVersionName());
                }
            });
        }
    }
    //权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // The storage request is handled here; the others go on to the fragments. A single
            // permission is requested, so only grantResults[0] is checked.
            case PermissionUtils.WRITE_EXTERNAL_STORAGE:
                // An empty result array counts as a denial, and so does any result other than
                // granted. In either case no download starts.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    List<DBUpgrade> upgrades = session.getDaoSession().getDBUpgradeDao().loadAll();
                    if (upgrades != null && upgrades.size() > 0) {
                        // The callback has no reference to the dialog's record, so it reads the
                        // same single cached row back from the database.
                        UpgradeManager.getDefault().update(this, upgrades.get(0).getUrl(), upgrades.get(0).getVersionName());
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onBackPressed() {
        //模拟返回按钮
        Intent mIntent = new Intent();
        //添加过滤条件.这里可以设置多个过滤
        mIntent.setAction("android.intent.action.MAIN");
        //添加HOME过滤
        mIntent.addCategory("android.intent.category.HOME");
        // super.onBackPressed is never called. The activity is not finished; the home intent puts
        // the launcher in front, and the app stays in its current state.
        startActivity(mIntent);
    }
}
