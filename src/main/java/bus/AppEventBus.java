/*
 * Process-wide singleton that passes each posted event to all registered listeners on the main
 * thread. post delivers at once when the caller is already on the main thread, and otherwise
 * queues the delivery on a main-looper handler.
 */
package bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bus of the recording events (toggle, clock, stop, float control); each registered listener hears
 * every posted event on the main thread.
 */
public class AppEventBus {
    private static AppEventBus instance;
    private final List<AppEventListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AppEventBus getInstance() {
        if (instance == null) {
            instance = new AppEventBus();
        }
        return instance;
    }

    public synchronized void register(AppEventListener listener) {
        // Duplicates are skipped, so a listener registered twice still hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(AppEventListener listener) {
        listeners.remove(listener);
    }

    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(() -> deliver(event));
        }
    }

    private void deliver(Object event) {
        List<AppEventListener> snapshot;
        synchronized (this) {
            // Copying under the lock lets listeners register or unregister during delivery without
            // disturbing the loop.
            snapshot = new ArrayList<>(listeners);
        }
        for (AppEventListener listener : snapshot) {
            listener.onAppEvent(event);
        }
    }
}
