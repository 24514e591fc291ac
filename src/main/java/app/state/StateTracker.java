/*
 * Tracks a value of type T for a set of listeners and does work only while at least one listener
 * is registered. Adding the first listener calls computeInitialState and onStartTracking. Removing
 * the last one calls onStopTracking, and subclasses report changes through setState. One lock
 * guards both the listener set and the current state, while change notifications run on the task
 * executor's background thread.
 */
package app.state;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Logger;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class StateTracker<T> {

    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    protected final Context appContext;
    protected final TaskExecutor taskExecutor;
    /**
     * Guards listeners and state. The callback in addListener runs while it is held.
     */
    private final Object lock = new Object();
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<ConstraintListener<T>>();
    /**
     * Null until the first listener is added. A value set before then is overwritten by the
     * initial state.
     */
    T state;

    StateTracker(@NonNull Context context, @NonNull TaskExecutor executor) {
        // Only the application context is kept, so the tracker holds no Activity.
        appContext = context.getApplicationContext();
        taskExecutor = executor;
    }

    public void addListener(@NonNull ConstraintListener<T> listener) {
        synchronized (lock) {
            // Adding a listener already in the set returns false, and that listener is sent
            // nothing.
            if (listeners.add(listener)) {
                // The first listener starts tracking and fixes the initial state
                if (listeners.size() == 1) {
                    state = computeInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), state));
                    onStartTracking();
                }
                // Every new listener is called at once, on the calling thread, with the current
                // state.
                listener.onConstraintChanged(state);
            }
        }
    }

    public void removeListener(@NonNull ConstraintListener<T> listener) {
        synchronized (lock) {
            // Removing an unknown listener does nothing. Only removing the last one stops
            // tracking.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                onStopTracking();
            }
        }
    }

    public void setState(@Nullable final T newState) {
        synchronized (lock) {
            // The identity check covers two nulls and equals covers the rest. With state 5,
            // setState(5) does nothing, while setState(null) counts as a change.
            if (state != newState && (state == null || !state.equals(newState))) {
                state = newState;
                // Notify a snapshot of the listeners on the background executor
                final List<ConstraintListener<T>> listenersList = new ArrayList<ConstraintListener<T>>(listeners);
                taskExecutor.getBackgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ConstraintListener<T> listener : listenersList) {
                            listener.onConstraintChanged(newState);
                        }
                    }
                });
            }
        }
    }

    public abstract T computeInitialState();

    public abstract void onStartTracking();

    public abstract void onStopTracking();
}
