package com.valsalix.screenrecorder.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.screenrecorder.R;

/**
 * Tells why the app needs its permissions; OK goes back to Home, where Allow asks for them.
 */
public class GuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_ok).setOnClickListener(v -> finish());
    }
}
