/*
 * Checks LocalAsync's two callback styles. In one, doInBackground's return value reaches onResult,
 * and the test records which thread ran each step. In the other, an exception thrown in the
 * background is delivered to onException. Each test polls an AtomicReference until a callback has
 * filled it, then asserts.
 */
package com.taltevel.common.async;

import android.app.Application;
import android.os.Looper;

import com.evrovan.lightreader.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalAsyncTest {

    @Test
    public void workRunsInTheBackgroundAndTheResultComesBackOnTheMainThread() throws Exception {
        // AtomicReferences carry values safely from the worker and main threads back to the
        // asserting code.
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<String> result = new AtomicReference<>();
        final AtomicReference<Thread> resultThread = new AtomicReference<>();
        LocalAsync.start(new LocalAsync.CallbackResultRunnable<String>() {
            @Override
            public String doInBackground() {
                worker.set(Thread.currentThread());
                return "done";
            }

            @Override
            public void onResult(String s) {
                resultThread.set(Thread.currentThread());
                result.set(s);
            }
        });
        // Polls until onResult has run, which also means the worker has already recorded its
        // thread.
        Await.until("result", () -> result.get() != null);
        assertEquals("done", result.get());
        // The work must run on a thread other than the main looper's, and the result must arrive
        // on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), resultThread.get());
    }

    @Test
    public void anExceptionInTheBackgroundReachesOnException() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // Throwing from doInBackground must route to onException with the same exception; the
        // assertion expects its message and not the completed marker.
        LocalAsync.start(new LocalAsync.CallbackRunnableWithExpt() {
            @Override
            public void doInBackground() {
                throw new IllegalStateException("broken");
            }

            @Override
            public void onCompleted() {
                result.set("completed");
            }

            @Override
            public void onException(Exception ex) {
                result.set(ex.getMessage());
            }
        });
        Await.until("result", () -> result.get() != null);
        assertEquals("broken", result.get());
    }
}
