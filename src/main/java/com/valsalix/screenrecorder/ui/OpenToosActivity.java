/*
 * Starts the tools service unless the floating control service reports busy, then closes itself
 * without a layout, swallowing any startup exception.
 */
package com.valsalix.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;

import com.valsalix.screenrecorder.services.FloatingControlService;
import com.valsalix.screenrecorder.services.ToolsService;

import app.attrs.BaseActivity;

public class OpenToosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (FloatingControlService.isBusy) {
                finish();
                return;
            }

            startService(new Intent(this, ToolsService.class));
        } catch (Exception e) {
        }

        finish();
    }
}
