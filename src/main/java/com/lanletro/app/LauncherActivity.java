/*
 * Provides the launch screen, which gates the app on privacy consent. onCreate makes the window
 * fullscreen, clears the Huawei badge count, and then either opens MainActivity at once or shows
 * the consent dialog. When the user confirms, agreement is saved, the SDKs are started through
 * LanleTroLauncher, and the app moves on. After the third cancel the process exits.
 * startMainActivity passes the incoming intent's data and extras on to MainActivity and finishes
 * this screen.
 */
package com.lanletro.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lanletro.app.dialog.PrivacyPolicyDialog;
import com.lanletro.app.utils.HuaweiBadgeUtils;
import com.lanletro.app.utils.PrivacyUtils;

/**
 * app 启动页
 */
public class LauncherActivity extends Activity {

    /**
     * Counts cancels of the consent dialog. It lives as long as this activity and is passed to the
     * dialog on each re-show.
     */
    int repeatCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 设置全面屏
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        HuaweiBadgeUtils.clearBadgeNumber(this);
        if (PrivacyUtils.isAgreed()) {
            startMainActivity();
        } else {
            showPrivateRecommendDialog();
        }
    }

    /**
     * 隐私推荐弹窗
     */
    private void showPrivateRecommendDialog() {
        PrivacyPolicyDialog tipDialog = new PrivacyPolicyDialog(this);
        tipDialog.setOnConfirmListener(new PrivacyPolicyDialog.OnConfirmListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                // Agreement must be saved before onAppCreate runs, since that method checks
                // PrivacyUtils.isAgreed and would otherwise skip the SDK setup.
                PrivacyUtils.setAgreed();
                // 初始化三方库
                LanleTroLauncher.onAppCreate();
                startMainActivity();
            }

            @Override
            public void onCancel(Dialog dialog) {
                repeatCount++;
                // The first and second cancels re-show the dialog with counts 1 and 2; the third
                // makes repeatCount 3, which exits the process.
                if (repeatCount > 2) {// 统一退出app
                    System.exit(0);
                } else {
                    tipDialog.dismiss();
                    tipDialog.setRepeat(repeatCount);
                    tipDialog.show();
                }
            }
        });
        try {
            tipDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动首页
     */
    private void startMainActivity() {
        Intent currentIntent = getIntent();
        Intent newIntent;
        if (currentIntent != null) {
            // cloneFilter copies the action, data, type and categories but not the extras, so the
            // extras are copied on the next lines.
            newIntent = currentIntent.cloneFilter();
            if (currentIntent.getExtras() != null) {
                newIntent.putExtras(currentIntent.getExtras());
            }
            newIntent.setData(currentIntent.getData());
            // Keeps the copied filter and payload but redirects the intent to MainActivity, so
            // deep-link data reaches the main screen.
            newIntent.setClass(this, MainActivity.class);
        } else {
            newIntent = new Intent(this, MainActivity.class);
        }
        startActivity(newIntent);
        // Turns off the transition animation, and finish removes this screen from the back stack.
        overridePendingTransition(0, 0);
        finish();
    }
}
