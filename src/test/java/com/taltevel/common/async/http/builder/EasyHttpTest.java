/*
 * Exercises the EasyHttp builder against the stub server: GET and POST, JSON and string
 * conversion, and failures that still reach the callback. It also covers cancelling by tag and
 * priority ordering on a one-thread pool. Another test checks that priorities registered from
 * several threads at once are all kept, and one checks that the CallbackEx variants run a
 * background step before success or fail. The await helper turns each asynchronous call into a
 * blocking one by polling for the response. Tests that replace the network connector or executor
 * change EasyHttp's static state, which later tests then share.
 */
package com.taltevel.common.async.http.builder;

import android.app.Application;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;
import com.taltevel.common.async.http.NetworkNotConnectException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkPriority;
import okhttp3.OkPriorityThreadPoolExecutor;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyHttpTest {
    /**
     * Host answered by the stub server; received(...) filters the recorded requests by this host
     * name.
     */
    private static final String API = "http://light.reader.example/";
    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; tests that count requests clear its record first.
        sServer = StubServer.start();
    }

    /**
     * Blocks until the callback has delivered a response, so a test can assert on it in line.
     */
    private static <T> IResponse<T> await(Call<T> call) throws Exception {
        final AtomicReference<IResponse<T>> result = new AtomicReference<>();
        call.async(new Callback<T>() {
            @Override
            public void onResponse(IResponse<T> response) {
                result.set(response);
            }
        });
        Await.until("response", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void getJsonAndString() throws Exception {
        // The query is percent-encoded UTF-8, and the server's JSON echoes it back decoded in
        // searchquery.
        IResponse<JSONObject> json = await(EasyHttp.get(API + "suggestion/api?query=%E4%BB%99").callForJson());
        assertTrue(json.isSuccess());
        assertEquals("仙", json.body().getString("searchquery"));
        assertEquals("[\"凡人修仙传\",\"诛仙\"]", json.body().getJSONArray("suggestion").toString());

        IResponse<String> text = await(EasyHttp.get(API + "/data/hotwords").callForString());
        // The throwable is passed as the assertion message, so a failure shows why the request
        // failed.
        assertNull(String.valueOf(text.throwable()), text.throwable());
        assertTrue(text.body().startsWith("{\"hots\":{\"item_l\":[{\"title\":\"斗破苍穹\"}"));
    }

    @Test
    public void postSendsTheBody() throws Exception {
        // Clears earlier tests' requests, so index 0 below is this POST.
        sServer.clearReceived();
        IResponse<String> response = await(EasyHttp.post(API + "data/hotwords").body("a=1&b=2").callForString());
        assertTrue(response.isNetworkSuccess());
        List<StubServer.Request> received = sServer.received("light.reader.example");
        assertEquals("POST", received.get(0).method);
        assertEquals("a=1&b=2", received.get(0).bodyText());
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        IResponse<JSONObject> missing = await(EasyHttp.get(API + "no/such/api").callForJson());
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.code());
        assertNull(missing.body());

        // Makes every call fail as if offline; the finally block restores the default, so later
        // tests are not left offline.
        EasyHttp.setNetworkConnector(() -> {
            throw new NetworkNotConnectException();
        });
        try {
            IResponse<String> offline = await(EasyHttp.get(API + "data/hotwords").callForString());
            assertTrue(offline.throwable() instanceof NetworkNotConnectException);
        } finally {
            EasyHttp.setNetworkConnector(null);
        }

        // A malformed URL must still reach the callback as a failed response rather than throw
        // from async.
        IResponse<String> badUrl = await(EasyHttp.get("not a url").callForString());
        assertFalse(badUrl.isSuccess());
    }

    @Test(expected = IllegalStateException.class)
    public void aClassWithoutConverterIsRefused() {
        // Integer has no response converter, so building the call must throw
        // IllegalStateException.
        EasyHttp.get(API).call(Integer.class);
    }

    @Test
    public void aCancelledTagNeverCallsBack() throws Exception {
        // Tagged with the application, then cancelled by that tag before it can finish.
        final List<String> called = new ArrayList<>();
        EasyHttp.get(API + "data/hotwords").tag(RuntimeEnvironment.getApplication()).callForString()
                .async(response -> called.add("cancelled"));
        EasyHttp.cancelRequest(RuntimeEnvironment.getApplication());
        // An untagged request to the same URL is awaited, the sleep allows extra time, and the
        // idle poll runs the main looper, so a late callback from the cancelled call would show up
        // in the list.
        await(EasyHttp.get(API + "data/hotwords").callForString());
        Thread.sleep(200);
        Await.until("idle", () -> true);
        assertTrue(called.isEmpty());
    }

    @Test
    public void highPriorityRunsFirstWhileThePoolIsBusy() throws Exception {
        // A single-thread pool with a priority queue; the first task blocks that thread, so the
        // three requests below wait in the queue and are ordered there.
        OkPriorityThreadPoolExecutor pool = new OkPriorityThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), Thread::new);
        final CountDownLatch busy = new CountDownLatch(1);
        pool.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        EasyHttp.setExecutorService(pool);
        sServer.clearReceived();
        final List<String> done = new ArrayList<>();
        for (String name : new String[]{"first", "second", "urgent"}) {
            EasyHttp.Builder builder = EasyHttp.get(API + "suggestion/api?query=" + name);
            (name.equals("urgent") ? builder.highPrority() : builder).callForString().async(r -> done.add(name));
        }
        // Releasing the blocker lets the queue drain by priority: urgent goes first, and the two
        // normal requests keep their submission order.
        busy.countDown();
        Await.until("three answers", () -> done.size() == 3);
        List<String> order = new ArrayList<>();
        for (StubServer.Request request : sServer.received("light.reader.example")) {
            order.add(request.params.get("query"));
        }
        assertEquals("[urgent, first, second]", order.toString());
    }

    @Test
    public void prioritiesRegisteredOnSeveralThreadsAreAllKept() throws Exception {
        // Four threads each register 5000 high priorities, 20000 in all, to check that concurrent
        // setPriority loses none.
        final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
        // daemon threads: a map broken by the race may leave one spinning
        ExecutorService threads = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        List<Future<?>> registered = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            registered.add(threads.submit(() -> {
                // what buildOkCall does for each high priority request
                for (int i = 1; i <= 5000; i++) {
                    Request request = new Request.Builder().url(API + "data/hotwords").build();
                    OkPriority.setPriority(request, new OkPriority(OkPriority.PriorityValue.HIGH, i));
                    requests.add(request);
                }
            }));
        }
        for (Future<?> done : registered) {
            // The 10-second bound makes a stuck worker fail the test instead of hanging it.
            done.get(10, TimeUnit.SECONDS);
        }
        Future<Integer> lost = threads.submit(() -> {
            int count = 0;
            for (Request request : requests) {
                // Counts each request whose recorded priority is not HIGH; any such request is one
                // whose registration was lost.
                count += OkPriority.findPriority(request).toString().contains("HIGH") ? 0 : 1;
            }
            return count;
        });
        assertEquals(0, (int) lost.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void callbackExRunsItsBackgroundStepBeforeSuccess() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        // The background step turns the response into a count, two suggestions here, and onSuccess
        // receives it, giving "success 2".
        EasyHttp.get(API + "suggestion/api?query=%E4%BB%99").callForJson().async(new CallbackEx2<JSONObject, Integer>() {
            @Override
            public Integer doInBackgroundAfterNetwork(IResponse<JSONObject> response) {
                assertFalse(Thread.currentThread().getName().equals("main"));
                return response.body().optJSONArray("suggestion").length();
            }

            @Override
            public void onSuccess(IResponse<JSONObject> response, Integer count) {
                result.set("success " + count);
            }

            @Override
            public void onFail(IResponse<JSONObject> response) {
                result.set("fail");
            }
        });
        Await.until("result", () -> result.get() != null);
        assertEquals("success 2", result.get());

        result.set(null);
        // A 404 must go to onFail with the response still carrying its status code.
        EasyHttp.get(API + "missing").callForJson().async(new CallbackEx1<JSONObject>() {
            @Override
            public void onSuccess(IResponse<JSONObject> response) {
                result.set("success");
            }

            @Override
            public void doInBackgroundAfterNetwork(IResponse<JSONObject> response) {
            }

            @Override
            public void onFail(IResponse<JSONObject> response) {
                result.set("fail " + response.code());
            }
        });
        Await.until("result", () -> result.get() != null);
        assertEquals("fail 404", result.get());
    }
}
