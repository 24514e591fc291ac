/*
 * A screen with two buttons: one opens the system developer-options settings, where showing taps
 * can be switched on, and the other closes the screen.
 */
package touches;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.screenrecorder.R;

/**
 * Explains that taps are shown by the system's "Show taps" developer option and opens it.
 */
public class ShowTouchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_touch);
        findViewById(R.id.btn_open_settings).setOnClickListener(v -> openDeveloperOptions());
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }

    private void openDeveloperOptions() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.developer_options_missing, Toast.LENGTH_LONG).show();
        }
    }
}
