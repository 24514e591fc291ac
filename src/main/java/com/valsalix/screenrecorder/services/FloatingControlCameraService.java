/*
 * Starts FloatingCameraViewService and binds to it on each start command, calling onBound on its
 * binder once connected. On destroy it unbinds and writes false to "tools_camera".
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class FloatingControlCameraService extends Service
{
	    private SharedPreferences preferences;

    private final ServiceConnection serviceConnection;

	private final IBinder binder;

    public FloatingControlCameraService() {
		this.serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast assumes the bound service returns a FloatingCameraViewBinder; onBound
				// runs on each connection.
				FloatingCameraViewService.FloatingCameraViewBinder binder = (FloatingCameraViewService.FloatingCameraViewBinder) service;
				binder.onBound();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		this.binder = new CameraLocalBinder();
	}
    public class CameraLocalBinder extends Binder {
    }
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("SCREENRECORDER_LOG", "Binding successful!");
		return this.binder;
	}

	@Override
	public void onDestroy() {
		try {
            // unbindService throws if this connection was never bound, as when no start command
            // arrived, so the exception is caught and printed.
            unbindService(this.serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
		if (preferences != null) {
            preferences.edit().putBoolean("tools_camera", false).apply();
        }
		super.onDestroy();
	}
	
	@SuppressLint("WrongConstant")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set only here, so a destroy without any start skips the preference write.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent it = new Intent(this, FloatingCameraViewService.class);
		startService(it);
		bindService(it, this.serviceConnection, BIND_AUTO_CREATE);  
		return super.onStartCommand(intent, flags, startId);
	}
}
