/*
 * Shows a toolbar whose navigation button closes the screen, the installed version name in the
 * version string, and a link that opens the terms screen.
 */
package com.valsalix.screenrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.screenrecorder.R;

/**
 * The app's name and version, with the way to the terms and conditions.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView version = findViewById(R.id.tv_version);
        try {
            // If the package lookup fails, the version string is shown with an empty name.
            version.setText(getString(R.string.version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (Exception e) {
            version.setText(getString(R.string.version, ""));
        }
        findViewById(R.id.tv_terms).setOnClickListener(v -> startActivity(new Intent(this, TermsConditionsActivity.class)));
    }
}
