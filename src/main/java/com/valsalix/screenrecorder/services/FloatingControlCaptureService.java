/*
 * Keeps a draggable floating button over other apps that opens ScreenShotActivity when tapped,
 * unless FloatingControlService.screenshotBlocked is set. onCreate inflates the button and a
 * hidden remove target, adds both as overlay windows, and attaches a touch listener that moves the
 * shared layoutParams with the finger and snaps the button to the nearer side on release. Dropping
 * it on the target writes false to "tools_capture" and stops the service. A handler shrinks, fades
 * and docks the button two seconds after start, a tap or a drag, and any new touch cancels it. A
 * broadcast with a "capture" extra hides or shows the button.
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsalix.screenrecorder.R;
import com.valsalix.screenrecorder.ui.ScreenShotActivity;

public class FloatingControlCaptureService extends Service
{
    /**
     * Binder with no members of its own; onBind hands it out, so a bound client gets a connection
     * but no methods to call through it.
     */
    public class CaptureLocalBinder extends Binder {
    }
    
	private LinearLayout controlLayout;
    private View removeOverlay;
    private ImageView iconView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Reused buffers for getLocationOnScreen, refilled on every ACTION_MOVE.
	 */
	private final int[] controlLocation;
    private final int[] removeOverlayLocation;
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set on each ACTION_MOVE by comparing the control with the remove target and read on
     * ACTION_UP to decide between stopping and snapping.
     */
    private boolean inRemoveZone;

	private final IBinder binder;

	/**
	 * Built without a Looper, so it posts to the thread constructing the service, the main thread
	 * for a Service, where dockToEdge must touch its views.
	 */
	private final Handler handler;
	/**
	 * Posted with hideDelayMillis after onCreate, after a tap and after a drag ends, and removed
	 * on every touch event, so no dock happens while a finger is down.
	 */
	private final Runnable dockRunnable;
	
	private Vibrator vibrator;
	private SharedPreferences preferences;
	
    private final int hideDelayMillis = 2000;

    public FloatingControlCaptureService() {
		this.controlLocation = new int[] { 0, 0 };
        this.removeOverlayLocation = new int[] { 0, 0 };
		
        this.binder = new CaptureLocalBinder();
		
		this.handler = new Handler();
		this.dockRunnable = () -> onDelayedDock();
	}
	
    /**
     * The idle icon is a tenth of the shorter screen side, e.g. min(108, 234) = 108 px on 1080 x
     * 2340, and the control drops to half alpha.
     */
    private void dockToEdge() {
		
		ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

		layoutParams.height = Math.min(screenWidth / 10, screenHeight / 10);
		layoutParams.width = Math.min(screenWidth / 10, screenHeight / 10);
		iconView.setImageResource(R.drawable.ic_camera_service);
		controlLayout.setAlpha(0.5f);
		iconView.setLayoutParams(layoutParams);
		
		// Nearer side wins: with width 1080, x = 400 gives 400 < 680 and x = 0, while x = 800
		// gives 800 < 280 false and x = 1080, not screenWidth minus the control width as on
		// ACTION_UP.
		if(this.layoutParams.x < screenWidth - this.layoutParams.x) {
            this.layoutParams.x = 0;
		}
		else {
			this.layoutParams.x = screenWidth;

		}
		// An exception from updateViewLayout, such as when the control is not attached, is
		// swallowed; the size and alpha set above stay changed.
		try{
			windowManager.updateViewLayout(controlLayout, this.layoutParams);
		}catch(Exception e){}
    }
	
    /**
     * Added as GONE, so the target draws nothing until a drag makes it visible.
     */
    private void attachHiddenView(View view) {
        view.setVisibility(View.GONE);
        this.windowManager.addView(view, createRemoveViewParams());
    }

    /**
     * True when (x1, y1) lies in the square of half-side size around (x2, y2), both top-left
     * corners. Target at (490, 1900) and width 100: a control at (580, 1990) is inside, one at
     * (591, 1990) is not.
     */
    private boolean isInsideArea(int x1, int y1, int x2, int y2, int size) {
        return x1 >= x2 - size && x1 <= x2 + size && y1 >= y2 - size && y1 <= y2 + size;
    }

	private void onDelayedDock() {
        dockToEdge();
	}

	/**
	 * TYPE_PHONE below Android O, TYPE_APPLICATION_OVERLAY from O on as apps there must use it;
	 * the window is not focusable, so key input stays with the app underneath.
	 */
	private WindowManager.LayoutParams createRemoveViewParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
					WindowManager.LayoutParams.TYPE_PHONE :
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
			PixelFormat.TRANSLUCENT
		);
		// BOTTOM gravity makes y count up from the bottom edge: 2340 / 6 = 390 px above it.
		// screenHeight is read once, when onCreate adds the target.
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.y = this.screenHeight / 6;
		return params;
	}

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a Service is not an Activity context and has no
     * task to start into.
     */
    private void startScreenShotActivity() {
		
		Intent intent = new Intent(this, ScreenShotActivity.class);
		
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("SCREENRECORDER_LOG", "Binding successful!");
		return this.binder;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the cached sizes change here; nothing is moved, so the new values apply at the next
        // dock, touch or start command.
        super.onConfigurationChanged(newConfig);
        // displayMetrics is filled only in onCreate, in the orientation of that moment, so the
        // longer of its sides is the width in landscape and the shorter one in portrait. Any other
        // orientation value leaves the sizes unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenWidth  = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
			screenHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth  = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			screenHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		windowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);

		// Sizes are read from the default display once; onConfigurationChanged reuses this
		// snapshot.
		displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);
			
		// Inflated without a parent; attachControlLayout supplies its window layout params.
		controlLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_floatbutton_control_capture, null);
		
		iconView = controlLayout.findViewById(R.id.imgIcon);

		// Built after the sizes are set, since createRemoveViewParams reads screenHeight.
		removeOverlay = createRemoveView();
		attachHiddenView(removeOverlay);
		
		layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
					WindowManager.LayoutParams.TYPE_PHONE :
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT
		);
		
		layoutParams.gravity = Gravity.TOP | Gravity.START;
		layoutParams.x = screenWidth;
		// Starts on the right at x = screenWidth and halfway down, e.g. y = 1170 for a 2340 px
		// height.
		layoutParams.y = screenHeight / 2;
		
		// Only onSingleTapUp returns true, so onTouchEvent is true just for the up event ending a
		// tap, and false for down, move and the end of a drag.
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {					
					return true;
				}
			});

		controlLayout.setOnTouchListener(new View.OnTouchListener() {
				private int viewStartX, viewStartY;
				private float touchStartX, touchStartY;

				// Same object as the service's layoutParams field, so drag positions are what
				// dockToEdge and ACTION_UP read.
				private final WindowManager.LayoutParams params = layoutParams;
				private boolean dragging = false;
				private boolean vibrated = false;
				
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					handler.removeCallbacks(dockRunnable);
					
                    // A tap skips the switch below, so its up event neither snaps the button nor
                    // reads inRemoveZone, and dragging stays true from ACTION_DOWN.
                    if (gestureDetector.onTouchEvent(event)) {
                        removeOverlay.setVisibility(View.GONE);
						
						handler.removeCallbacks(dockRunnable);
						handler.postDelayed(dockRunnable, hideDelayMillis);
						
						// With the static flag set, a tap still hides the target and reschedules
						// the dock but opens nothing.
						if (!FloatingControlService.screenshotBlocked) {
							startScreenShotActivity();
						}
                    }
					else
					{
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// The touched icon grows to an eighth of the shorter side, e.g.
								// 1080 / 8 = 135 px on 1080 x 2340, at full alpha.
								ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

								layoutParams.height = Math.min(screenWidth / 8, screenHeight / 8);
								layoutParams.width = Math.min(screenWidth / 8, screenHeight / 8);

								iconView.setLayoutParams(layoutParams);
								controlLayout.setAlpha(1f);
								
								// A docked control keeps x = screenWidth, past where the window
								// shows it, so the drag starts from where it shows.
								viewStartX = Math.min(params.x, screenWidth - controlLayout.getWidth());
								viewStartY = params.y;

								touchStartX = event.getRawX();
								touchStartY = event.getRawY();
								dragging = true;
								break;
							case MotionEvent.ACTION_MOVE:
								// Offsets are measured from the down position in raw screen
								// coordinates, so each move places the window absolutely; down at
								// 300 and a move at 260 gives dy = -40.
								int dx = (int) (event.getRawX() - touchStartX);
								int dy = (int) (event.getRawY() - touchStartY);

								params.x = viewStartX + dx;  
								params.y = viewStartY + dy;  

								if (dragging) {
									removeOverlay.setVisibility(View.VISIBLE);
								}

								windowManager.updateViewLayout(controlLayout, params);
								
								// Read after the window is moved and compared corner to corner
								// with the target.
								controlLayout.getLocationOnScreen(controlLocation);
								removeOverlay.getLocationOnScreen(removeOverlayLocation);
								
								inRemoveZone = isInsideArea(
									controlLocation[0],
									controlLocation[1],
									removeOverlayLocation[0],
									removeOverlayLocation[1],
									removeOverlay.getWidth()
								);

								// vibrated is true while outside the target; the first move inside
								// vibrates and clears it, so the buzz happens once per entry and
								// leaving arms it again.
								if (inRemoveZone) {
									if(vibrated) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            vibrator.vibrate(200);
                                        }else {
                                            // A 200 ms pulse; 0xFF is the highest amplitude
                                            // VibrationEffect accepts.
                                            vibrator.vibrate(VibrationEffect.createOneShot(200, 0xFF));
                                        }
									}
									vibrated = false;
								} else {
									vibrated= true;
								}
								break;
							case MotionEvent.ACTION_UP:
								dragging = false;
								WindowManager.LayoutParams windowParams = FloatingControlCaptureService.this.layoutParams;
								// Unlike dockToEdge, the right case keeps the whole control on
								// screen: x = 700, width 1080 and a 150 px control give x = 930.
								if(windowParams.x < screenWidth - windowParams.x) {
									windowParams.x = 0;
								}
								else {
									windowParams.x = screenWidth - controlLayout.getWidth();
								}                        

								// On the target the preference is cleared and the service stopped,
								// and onDestroy removes both windows; otherwise the snapped
								// position is applied and a dock queued.
								if (inRemoveZone) {
									preferences.edit().putBoolean("tools_capture", false).apply();
									stopSelf();
								} else {
									windowManager.updateViewLayout(controlLayout, windowParams); 
									handler.postDelayed(dockRunnable, hideDelayMillis);
								}
								removeOverlay.setVisibility(View.GONE);
								break;
							// Cancel hides the target but neither snaps nor posts a dock, so the
							// button stays enlarged until the next touch.
							case MotionEvent.ACTION_CANCEL:
								removeOverlay.setVisibility(View.GONE);
								break;
						}
					}
					return false;
				}
			});

        // addView throws if the control is already attached, so this runs once per service
        // instance.
        attachControlLayout();
		
		handler.postDelayed(dockRunnable, hideDelayMillis);
        
		registerReceiver(captureReceiver, new IntentFilter("acction screen shot"));
		
	}

	@Override
	public void onDestroy() {

		detachControlLayout();

        if (captureReceiver != null) {
            unregisterReceiver(captureReceiver);
        }
		
		if (windowManager != null && removeOverlay != null) {
            windowManager.removeView(removeOverlay);
        }

		super.onDestroy();
	}
	
	/**
	 * Each start command enlarges the icon and restores full alpha without posting dockRunnable,
	 * so after a later start it stays enlarged until a touch ends.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

		layoutParams.height = Math.min(screenWidth / 8, screenHeight / 8);
		layoutParams.width = Math.min(screenWidth / 8, screenHeight / 8);

		iconView.setLayoutParams(layoutParams);
		controlLayout.setAlpha(1f);
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Call once, and again only after detachControlLayout, since adding the same view twice
     * throws.
     */
    public void attachControlLayout() {
        if (this.windowManager != null && this.controlLayout != null) {
            this.windowManager.addView(this.controlLayout, this.layoutParams);
        }
    }

	@SuppressLint("InflateParams")
	protected View createRemoveView() {
		return LayoutInflater.from(this).inflate(R.layout.overlay_remove_view, null);
	}
	
    /**
     * removeView throws if the control is not attached, so this pairs with one earlier
     * attachControlLayout.
     */
    public void detachControlLayout() {
        if (this.windowManager != null && this.controlLayout != null) {
            this.windowManager.removeView(this.controlLayout);
        }
    }

    /**
     * Int extra "capture": 0 makes the button INVISIBLE, keeping its window but drawing nothing,
     * and 1 makes it VISIBLE. A missing key reads as 0 and hides it; other values and intents
     * without extras change nothing.
     */
    public final BroadcastReceiver captureReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null)
			{
				int code = intent.getExtras().getInt("capture");
				switch (code)
				{
					case 0:
						controlLayout.setVisibility(View.INVISIBLE);
						break;
					case 1:
						controlLayout.setVisibility(View.VISIBLE);
						break;
				}
			}
        }
    };
}
