/*
 * Shows the terms and conditions page under a toolbar whose navigation button closes the screen,
 * with the status bar tinted to the top colour.
 */
package com.valsalix.screenrecorder.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.valsalix.screenrecorder.R;

public class TermsConditionsActivity extends AppCompatActivity {
   private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // setStatusBarColor only takes effect when this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
// Set the status bar color to desired color resource
        int color = ContextCompat.getColor(this, R.color.top_color);
        window.setStatusBarColor(color);
        // The window is set up before super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow on the toolbar; the click is handled by the listener set below.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The navigation arrow only finishes this activity.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }
}
