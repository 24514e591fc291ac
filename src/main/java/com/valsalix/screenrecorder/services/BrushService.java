/*
 * Runs a full-screen overlay window on which the user draws with a finger. The first start command
 * inflates the overlay, puts a DrawView into its canvas container, wires clear to wipe the strokes
 * and close to stop the service, and then adds the window. Later start commands find the overlay
 * already present and do nothing. onDestroy removes the window, so any stop of the service takes
 * the drawing off the screen.
 */
package com.valsalix.screenrecorder.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valsalix.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen overlay to draw on the screen with a finger; clear wipes the drawing and close
 * removes the overlay.
 */
public class BrushService extends Service {
    private WindowManager windowManager;
    private View overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("InflateParams")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against adding a second window when the service is started again.
        if (overlay == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlay = LayoutInflater.from(this).inflate(R.layout.layout_brush_overlay, null);
            DrawView drawView = new DrawView(this);
            ((ViewGroup) overlay.findViewById(R.id.brush_canvas)).addView(drawView);
            overlay.findViewById(R.id.brush_clear).setOnClickListener(v -> drawView.clear());
            overlay.findViewById(R.id.brush_close).setOnClickListener(v -> stopSelf());
            // Full screen but not focusable, so key input keeps going to the app underneath;
            // Android versions below O get the older phone window type.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE
                            : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            windowManager.addView(overlay, params);
        }
        // Not sticky: if the process is killed, the overlay is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (overlay != null) {
            windowManager.removeView(overlay);
            overlay = null;
        }
        super.onDestroy();
    }

    /** Keeps each stroke as a path and draws them all in red. */
    static class DrawView extends View {
        /**
         * One Path per finger-down; every path is redrawn on each frame, and clear empties the
         * list.
         */
        private final List<Path> strokes = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawView(Context context) {
            super(context);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // 8 dp converted to pixels, e.g. 24 px at a display density of 3.
            paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        }

        void clear() {
            strokes.clear();
            invalidate();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Path path = new Path();
                    path.moveTo(event.getX(), event.getY());
                    strokes.add(path);
                    break;
                // Move and up both extend the latest stroke to the touch point; the empty check
                // covers a move that arrives after clear has wiped the stroke in progress.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (!strokes.isEmpty()) {
                        strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
                    }
                    break;
                default:
                    return false;
            }
            // Redraws after every handled event so the line follows the finger.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, paint);
            }
        }
    }
}
