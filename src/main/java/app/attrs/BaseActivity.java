package app.attrs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.screenrecorder.App;

/**
 * Base of the app's screens: each joins App's listener list while it lives, so that
 * App.notifyListenersAndClear closes it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void onAppNotified() {
        finish();
    }
}
