/*
 * Acts as a screen with no interface of its own that finishes once it has acted. A false or
 * missing "boolean" extra stops both camera services. A true one starts the camera control service
 * when the camera permission is held, or first asks for it. When permission is refused, the screen
 * writes false to the "tools_camera" default preference and shows a toast.
 */
package com.valsalix.screenrecorder.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingCameraViewService;
import com.valsalix.screenrecorder.services.FloatingControlCameraService;

import app.attrs.BaseActivity;

/**
 * Turns the camera bubble on or off as the tools panel asks ("boolean" extra), asking for the
 * camera permission first when it is turned on. A refusal turns the panel's camera switch off.
 */
public class CheckPermissionActivity extends BaseActivity {
    private static final int CAMERA_REQUEST_CODE = 1116;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, so the bubble is turned off.
        if (!getIntent().getBooleanExtra("boolean", false)) {
            stopService(new Intent(this, FloatingControlCameraService.class));
            stopService(new Intent(this, FloatingCameraViewService.class));
            finish();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The outcome arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    private void startCamera() {
        startService(new Intent(this, FloatingControlCameraService.class));
        // Finishes straight away because the bubble runs in its own service.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode != CAMERA_REQUEST_CODE) return;
        // An empty result array, as from a cancelled request, is treated like a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // Clearing the "tools_camera" preference keeps the panel's switch from showing the
            // camera as on after a refusal.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tools_camera", false).apply();
            Toast.makeText(this, R.string.permission_deny, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
