/*
 * Shows a guide screen whose OK button closes it and, on Android 13 and later, asks for the
 * notification permission. A flag stored in AppAdPrefs is set when the permission is granted or
 * when the user follows the dialog into the system notification settings. While that flag is set,
 * or the permission is already held, onCreate skips the request. A denial shows a dialog offering
 * those settings; cancelling leaves the flag unset, so the next launch asks again.
 */
package com.valsalix.screenrecorder.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valsalix.screenrecorder.R;

import app.prefs.AppAdPrefs;

public class DrawOverActivity extends AppCompatActivity {

    // 0. 请求安卓通知权限的回调
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    // 0.1 初始化通知权限授权
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            AppAdPrefs.getInstance(this).setNotificationPermission(true);
        } else {
            // 请求开启通知
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.if_you_enable));
            builder.setPositiveButton(getString(R.string.ok), this::openNotificationSettings);
            builder.setNegativeButton(getString(R.string.cancel), DrawOverActivity::dismissDialog);
            Dialog dialog = builder.create();
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }
    // 2. 用户确认后，进入通知设置
    private void openNotificationSettings(DialogInterface dialog, int which) {
        // The flag is saved before the settings screen opens, so it stays set whatever the user
        // chooses there.
        AppAdPrefs.getInstance(this).setNotificationPermission(true);
        startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
        dialog.dismiss();
    }
    // 3. 取消，关闭dialog
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    // 4. 尝试执行退出
    private void onOkClicked(View view) {
        finish();
    }

    // 1. 进入DrawOver界面，尝试获取通知权限
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_over);

        findViewById(R.id.na_guide_ok).setOnClickListener(this::onOkClicked);
        // 是否有通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (!AppAdPrefs.getInstance(this).isNotificationPermission()
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            this.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }}
    }
}
