package constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Base class to track changes in constraints. Whenever constraints are changed
 * {@link ConstraintTracker#setState(Object)} needs to be called.
 */
public abstract class ConstraintTracker<T> {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    private final Object lock = new Object();
    /**
     * A linked set ignores duplicates and keeps listeners in registration order.
     */
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();
    protected final Context appContext;
    protected final TaskExecutor taskExecutor;
    /**
     * Meaningful only while listeners exist. It is fetched fresh from getInitialState() on the
     * first subscription.
     */
    T state;

    /**
     * @param context any context; its application context is kept
     * @param taskExecutor The {@link TaskExecutor} whose executor notifies the listeners
     */
    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }


    /**
     * Adds a listener which gets notified of constraint change.
     */
    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Re-adding an existing listener returns false and produces no second callback.
            if (listeners.add(listener)) {
                // If this is the first listener, subscribe.
                if (listeners.size() == 1) {
                    // The state is read before startTracking(). The new listener is then called
                    // synchronously under the lock, unlike the executor dispatch in setState().
                    state = getInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s",
                            getClass().getSimpleName(), state));

                    startTracking();
                }
                // Broadcast the current state to this new subscriber.
                listener.onConstraintChanged(state);
            }
        }
    }

    /**
     * Removes a listener which gets notified of constraint change.
     */
    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Removing an unknown listener does nothing. Only the step from one listener to none
            // stops tracking.
            if (listeners.remove(listener)) {
                // If the last listener was removed, unsubscribe.
                if (listeners.isEmpty()) {
                    stopTracking();
                }
            }
        }
    }

    /** @return Returns current value of the state. */
    public abstract T getInitialState();

    /** Starts tracking value for controller changes. */
    public abstract void startTracking();

    /** Stops tracking value. */
    public abstract void stopTracking();

    /** Updates the constraint value and notifies listeners */
    public void setState(final T state) {
        synchronized (lock) {
            // Skips an identical or equal value. The null check lets a change from null through
            // without calling equals on null.
            if (this.state != state && (this.state == null || !this.state.equals(state))) {
                this.state = state;
                // Create a new list of listeners so that if a listener calls addListener or
                // removeListener while iterating here, we don't get a ConcurrentModificationException
                final List<ConstraintListener<T>> listenersCopy = new ArrayList<>(listeners);
                taskExecutor.getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ConstraintListener<T> listener : listenersCopy) {
                            // Reads the field when the task runs, so listeners receive the state
                            // current at that moment.
                            listener.onConstraintChanged(ConstraintTracker.this.state);
                        }
                    }
                });
            }
        }
    }
}
