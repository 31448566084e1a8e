/*
 * Wraps an asynchronous call as a Runnable ordered by the priority found for its request at wrap
 * time. Running it executes the call, and a SecurityException or AssertionError escaping the call
 * is reported to the call's Callback as an IOException failure.
 */
package okhttp3;

import com.taltevel.common.util.ReflectionUtils;

import java.io.IOException;

public class OkPriorityRunnable implements Runnable, Comparable<OkPriorityRunnable> {
    RealCall.AsyncCall call;
    OkPriority priority;
    public static OkPriorityRunnable of(RealCall.AsyncCall call){
        // The priority is read once here, so a later setPriority does not change this runnable's
        // order.
        return new OkPriorityRunnable(call, OkPriority.findPriority(call.request()));
    }
    private OkPriorityRunnable(RealCall.AsyncCall call, OkPriority priority) {
        this.call = call;
        this.priority = priority;
    }

    @Override
    public int compareTo(OkPriorityRunnable another) {
        return priority.compareTo(another.priority);
    }

    @Override
    public void run() {
        try {
            this.call.run();
        } catch (SecurityException ex) {
            triggerOnFailure(new SecurityIOWrapperException(ex));
        } catch (AssertionError ex) {
            triggerOnFailure(new IOException(ex));
        }
    }

    private void triggerOnFailure(IOException ex) {
        try {
            // The callback is only reachable through a field of AsyncCall, so it is read by reflection.
            Callback okCallback = (Callback) ReflectionUtils.findFirstFieldByExactType(call.getClass(), Callback.class).get(call);
            if (okCallback == null) {
                throw new IllegalStateException("Cannot find Callback in RealCall.AsyncCall", ex);
            }
            // call.get() supplies the RealCall that the Callback receives with the error.
            okCallback.onFailure(call.get(), ex);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access Callback in RealCall.AsyncCall", e);
        }
    }
}
