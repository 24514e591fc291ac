/*
 * Asks the system for screen-capture consent and passes the result on to FloatingControlService.
 * onCreate leaves at once if that service's isRunning flag is set. Otherwise it broadcasts capture
 * 0, reads the TYPE extra and launches the consent screen 200 ms later. onActivityResult either
 * reports a denial or starts the service with the consent data and closes this screen.
 */
package com.valsalix.screenrecorder.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.services.FloatingControlService;

import app.attrs.BaseActivity;

public class ScreenShotActivity extends BaseActivity {
    private final Handler handler = new Handler();
    /**
     * Stays 0 when the launching intent has no extras; it is sent to the service as
     * screenshort_type.
     */
    private int captureType = 0;

    private void forwardCaptureResult(int resultCode, Intent data) {
        startCaptureService(resultCode, data);
    }

    private void requestScreenCapture(MediaProjectionManager projectionManager) {
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
    }

    private void startCaptureService(int resultCode, Intent data) {
        Intent intent = new Intent(this, FloatingControlService.class);
        intent.setAction("action.screenshort");
        intent.putExtra("screenshort_resultcode", resultCode);
        intent.putExtra("screenshort_intent", data);
        intent.putExtra("screenshort_type", captureType);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 comes from requestScreenCapture; 1001 is handled the same way.
        if (requestCode == 100 || requestCode == 1001) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                // Sends the same broadcast action as onCreate, now with capture 1, so a denial is
                // reported to whoever received capture 0.
                sendBroadcast(new Intent("acction screen shot").putExtra("capture", 1));
                finish();
                return;
            }

            // finish() does not clear the main queue, so the service still starts 250 ms later
            // with this activity as its Context.
            new Handler().postDelayed(() -> forwardCaptureResult(resultCode, data), 250L);
            finish();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FloatingControlService.isRunning) {
            finish();
            return;
        }
        sendBroadcast(new Intent("acction screen shot").putExtra("capture", 0));
        if (getIntent() != null && getIntent().getExtras() != null) {
            // When extras exist, TYPE is read as an Integer.
            captureType = (Integer) getIntent().getExtras().get("TYPE");
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent screen opens 200 ms after creation, not inside onCreate.
        handler.postDelayed(() -> requestScreenCapture(projectionManager), 200L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Any permission result closes the screen, granted or not.
            finish();
        } catch (Exception ignored) {
        }
    }
}
