/*
 * Robolectric tests of the analytics collector: events are recorded to per-target files,
 * aggregated and POSTed to a stub server, written back when a post fails, and uploaded on the last
 * activity stop, the file size limit, the daily alarm or an explicit call. Each test resets the
 * collector's static state and configuration in initLikeTheApp, then drives BQLogAgent and polls
 * files and received requests with Await.until, because writing and uploading run on other
 * threads. As these tests use them, target 0 holds uv records, 1 event records and 2 custom
 * records.
 */
package com.evrovan.bqdatacollect;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BQLogAgentTest {

    /**
     * The host the stub server files analytics requests under; posts() reads only its requests.
     */
    private static final String HOST = "pb.analytics.example";
    /**
     * The current test's Application, set in initLikeTheApp; record file paths resolve against it.
     */
    private Application mApp;

    /** Makes the BQ calls BaseActivity makes in its lifecycle. */
    public static class BQActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same calls in the same lifecycle methods as the app's base activity, so building and
            // stopping this activity drives the collector as a real screen would.
            BQLogAgent.onCreate(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            BQLogAgent.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
            // In the first test this stop, of the only started activity, is what sets off the
            // upload.
            BQLogAgent.onStop();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            BQLogAgent.onDestroy(this);
            // The first test expects this destroy to add one more novel_base post, of type
            // passive.
            BQLogAgent.onBroadcastReceive();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class; later calls to start() are used to reach the same server and
        // read or clear what it received.
        StubServer.start();
    }

    @Before
    public void initLikeTheApp() throws Exception {
        // DataSend and BQStorage keep the first context they get; each test has a new Application.
        for (String[] f : new String[][]{{"DataSend", "mDataSend"}, {"BQStorage", "instance"}}) {
            // Each pair names a class in this package and the static field that holds its
            // instance; nulling it makes the next use build a new one.
            Field field = Class.forName("com.evrovan.bqdatacollect." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Activities that earlier test classes left started still count, and the app's own
        // start-count callback may be set: the collector starts as in a new process.
        ReflectionHelpers.setStaticField(BQLogAgent.class, "activeActivityCount", 0);
        BQAnalysisConfig.setStartAppCountInter(null);
        // Drops requests earlier tests caused, so the counts in posts() start at zero.
        StubServer.start().clearReceived();
        mApp = RuntimeEnvironment.getApplication();
        // The tests read the lakes novel_base, novel_event and novel_custom.
        BQAnalysisConfig.init(mApp, "novel");
        // A 2 KB limit the few records of most tests stay under, so they upload only when a test
        // triggers it; aFileOverTheSizeLimitIsUploaded lowers it to 100.
        BQAnalysisConfig.setMaxFileLength(1024 * 2);
        BQAnalysisConfig.setDebugMode(false);
        final Map<String, String> params = new HashMap<>();
        params.put("versioncode", "1220");
        params.put("gender", "1");
        // Common parameters each post must carry; the tests expect versioncode 1220 in bodies and
        // query strings and gender 1 in the event body.
        BQAnalysisConfig.setParamInter(() -> params);
    }

    /** POSTs that reached one lake (novel_base, novel_event, novel_custom). */
    private List<StubServer.Request> posts(String lake) throws Exception {
        List<StubServer.Request> list = new ArrayList<>();
        for (StubServer.Request r : StubServer.start().received(HOST)) {
            // Only POSTs whose uigs_productid query parameter names the lake count, so GETs to the
            // same host are skipped.
            if (lake.equals(r.params.get("uigs_productid")) && "POST".equals(r.method)) {
                list.add(r);
            }
        }
        return list;
    }

    private Map<String, String> lastBody(String lake) throws Exception {
        List<StubServer.Request> list = posts(lake);
        // The newest POST wins, and its form body parses into a field map; with no POST yet,
        // get(-1) throws.
        return StubServer.parseForm(list.get(list.size() - 1).bodyText());
    }

    private File file(int target) {
        // Record files sit in the app's private files folder as userId_target, so with user id u
        // the event file is u_1.
        return mApp.getFileStreamPath(BQStorage.getInstance(mApp).getUserId() + "_" + target);
    }

    private String read(int target) throws IOException {
        File f = file(target);
        // A missing file reads as empty, which records() counts as zero.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private int records(int target) throws IOException {
        // Each record starts with CRLF then log:, so n records split into n+1 parts: a header and
        // two records give 3 parts, hence 2. The -1 limit keeps trailing empty parts, and an empty
        // string gives one part, hence 0.
        return read(target).split("\r\nlog:", -1).length - 1;
    }

    @Test
    public void eventsAreAggregatedAndUploadedWhenTheLastActivityStops() throws Exception {
        // The three js_ counts 2, 3 and 4 must reach the server as one field.
        BQLogAgent.onEvent("js_1_1_0", "2");
        BQLogAgent.onEvent("js_1_1_0", "3");
        BQLogAgent.onEvent("js_1_1_0", "4");
        // The mj_ values 0 then 1 must reach the server as 1.
        BQLogAgent.onEvent("mj_7_1_0", "0");
        BQLogAgent.onEvent("mj_7_1_0", "1");
        // A custom event goes to target 2, whose records keep their text instead of being counted.
        BQLogAgent.onEventCustom("zdy_3_2_0", "name=a");
        // Five event records and one custom; writing happens off the test thread, so the test
        // polls.
        Await.until("records written", () -> records(1) == 5 && records(2) == 1);
        String customFile = read(2);
        // The custom file begins with a header of log version and product before any record.
        assertTrue(customFile, customFile.startsWith("applog.info:v2;novel;"));

        // setup() creates, starts and resumes the activity, so the stop below is the only started
        // activity stopping.
        ActivityController<BQActivity> activity = Robolectric.buildActivity(BQActivity.class).setup();
        activity.stop();
        // The uploads count as done only when both posts arrived and both files are deleted.
        Await.until("uploads", () -> posts("novel_event").size() == 1 && posts("novel_custom").size() == 1
                && !file(1).exists() && !file(2).exists());

        Map<String, String> event = lastBody("novel_event");
        // 9 is the sum 2 + 3 + 4 of the js_ records.
        assertEquals("9", event.get("js_1_1_0"));
        assertEquals("1", event.get("mj_7_1_0"));
        assertEquals("1220", event.get("versioncode"));
        assertEquals("1", event.get("gender"));
        assertTrue(event.containsKey("timestamp"));
        // On event posts the log version travels as a query parameter, not in the body.
        assertEquals("v2", posts("novel_event").get(0).params.get("log"));
        // the custom (crash) target: common parameters in the query, the file itself as the body
        StubServer.Request custom = posts("novel_custom").get(0);
        assertEquals("1220", custom.params.get("versioncode"));
        assertTrue(custom.params.containsKey("timestamp"));
        // The body is the file's text unchanged, header included.
        assertEquals(customFile, custom.bodyText());
        assertTrue(customFile.contains("\r\nlog:v2;zdy_3_2_0;name=a;"));

        // Two base posts exist before destroy, and the latest is active.
        Map<String, String> uv = lastBody("novel_base");
        assertEquals("active", uv.get("type"));
        assertEquals("1220", uv.get("versioncode"));
        // Destroying the only activity adds a third base post, of type passive.
        activity.destroy();
        Await.until("destroy uv", () -> posts("novel_base").size() == 3);
        assertEquals("passive", lastBody("novel_base").get("type"));
    }

    @Test
    public void onlineEventIsPostedAtOnceAndFailedPostsAreWrittenBack() throws Exception {
        // An online event skips the file: one post with count 1 and no event file afterwards.
        BQLogAgent.onEventOnline("js_6_1_0");
        Await.until("online post", () -> posts("novel_event").size() == 1);
        assertEquals("1", lastBody("novel_event").get("js_6_1_0"));
        assertFalse(file(1).exists());

        ProxySelector original = ProxySelector.getDefault();
        // Binding then closing a socket gives a local port nothing listens on; proxying every
        // request there makes each post fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        proxyTo(closed.getLocalPort());
        try {
            BQLogAgent.onEventOnline("js_6_1_0", "2");
            BQLogAgent.onServiceCreate();  // passive
            BQLogAgent.onStart();          // active
            BQLogAgent.onServiceStart();   // passive
            // The failed online event comes back as one event record, and the three uv values as
            // three records in target 0.
            Await.until("written back", () -> records(1) == 1 && records(0) == 3);
        } finally {
            // Restoring the default selector lets the upload below reach the stub server again.
            ProxySelector.setDefault(original);
        }
        // Pairs with the onStart above, so this stop uploads the records written back.
        BQLogAgent.onStop();
        // The three uv records leave in a single base post, and the event post carries the
        // written-back count 2.
        Await.until("upload", () -> posts("novel_event").size() == 2 && posts("novel_base").size() == 1);
        assertEquals("2", lastBody("novel_event").get("js_6_1_0"));
        // uv values are kept until one is active
        assertEquals("active", lastBody("novel_base").get("type"));
    }

    /** Sends every request through an HTTP proxy on this port. */
    private static void proxyTo(int port) {
        // The proxy is on loopback at the given port; the stub host's own address is never
        // dialled.
        final SocketAddress proxy = new InetSocketAddress("127.0.0.1", port);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, the stub host included, goes to this one HTTP proxy.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
            }

            // Empty, so connection failures are not reported back to the selector.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Test
    public void recordsStayInTheFileWhenTheServerAnswersAnError() throws Exception {
        BQLogAgent.onEvent("js_4_1_0");
        Await.until("record written", () -> records(1) == 1);
        // A server on a free port that answers each request with status 500 and an empty body, so
        // uploads reach a server but fail.
        final ServerSocket failing = new ServerSocket(0);
        new Thread(() -> {
            while (true) {
                try (Socket s = failing.accept()) {
                    // Reads up to 8 KB of the request before answering, so the client has sent
                    // before it gets the reply.
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException closed) {
                    // accept throws once failing.close() runs in the finally block, ending the
                    // loop and the thread.
                    return;
                }
            }
        }).start();
        ProxySelector original = ProxySelector.getDefault();
        proxyTo(failing.getLocalPort());
        try {
            // This upload gets the 500 answer and must leave the record in the event file.
            BQLogAgent.uploadAllData();
            // the failed online post runs after the upload on the same thread and is written back
            BQLogAgent.onEventOnline("js_probe");
            Await.until("probe written back", () -> read(1).contains(";js_probe;"));
        } finally {
            ProxySelector.setDefault(original);
            failing.close();
        }
        // The original record is still in the file in its stored form v2;key;count;.
        assertTrue(read(1).contains("\r\nlog:v2;js_4_1_0;1;"));
    }

    @Test
    public void anEmptyOrLongCountDoesNotLoseTheOtherCounts() throws Exception {
        // The empty count adds nothing, so the later 2 stands alone as the sum.
        BQLogAgent.onEvent("js_5_1_0", "");
        BQLogAgent.onEvent("js_5_1_0", "2");
        // 3000000000 is above the int range; the expected sum 3000000001 shows counts are added
        // beyond 32 bits.
        BQLogAgent.onEvent("js_8_1_0", "3000000000");
        BQLogAgent.onEvent("js_8_1_0", "1");
        Await.until("records written", () -> records(1) == 4);
        BQLogAgent.uploadAllData();
        Await.until("upload", () -> posts("novel_event").size() == 1);
        assertEquals("2", lastBody("novel_event").get("js_5_1_0"));
        assertEquals("3000000001", lastBody("novel_event").get("js_8_1_0"));
    }

    @Test
    public void keyWithJsAndMjIsSummedWhenNumericAndKeptAsEnumOtherwise() throws Exception {
        // A key holding both js and mj: numeric values 2 and 5 sum to 7, while letters a then b
        // keep the last, b.
        BQLogAgent.onEvent("js_mj_1", "2");
        BQLogAgent.onEvent("js_mj_1", "5");
        BQLogAgent.onEvent("js_mj_2", "a");
        BQLogAgent.onEvent("js_mj_2", "b");
        Await.until("records written", () -> records(1) == 4);
        BQLogAgent.uploadAllData();
        Await.until("upload", () -> posts("novel_event").size() == 1);
        assertEquals("7", lastBody("novel_event").get("js_mj_1"));
        assertEquals("b", lastBody("novel_event").get("js_mj_2"));
    }

    @Test
    public void withoutNetworkTheRecordsStayInTheFile() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info, so the collector sees itself offline for the upload below.
        shadowOf(cm).setActiveNetworkInfo(null);
        BQLogAgent.onEvent("js_2_1_0");
        Await.until("record written", () -> records(1) == 1);
        BQLogAgent.uploadAllData();
        // an online post goes through the same upload thread, so anything queued before it is done
        BQLogAgent.onEventOnline("js_probe");
        Await.until("probe", () -> posts("novel_event").size() == 1);
        // The online post is sent even with no active network info, while the queued upload left
        // the record in place.
        assertEquals("1", lastBody("novel_event").get("js_probe"));
        assertTrue(read(1).contains("\r\nlog:v2;js_2_1_0;1;"));
    }

    @Test
    public void aFileOverTheSizeLimitIsUploaded() throws Exception {
        // Low enough that a single record sets off the upload with no other trigger.
        BQAnalysisConfig.setMaxFileLength(100);
        BQLogAgent.onEvent("js_3_1_0");
        Await.until("upload", () -> posts("novel_event").size() == 1 && !file(1).exists());
        assertEquals("1", lastBody("novel_event").get("js_3_1_0"));
    }

    @Test
    public void crashHandlerReportsTheStackTraceThenRunsThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final AtomicReference<Throwable> previous = new AtomicReference<>();
        // Installed before startUsingCrashHandler, so the collector's handler wraps this one and
        // must pass the exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        try {
            BQAnalysisConfig.startUsingCrashHandler();
            IllegalStateException boom = new IllegalStateException("boom");
            // Called directly on the current thread instead of throwing, so the test keeps
            // running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The very same exception object reached the earlier handler.
            assertSame(boom, previous.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        Await.until("crash post", () -> posts("novel_custom").size() == 1);
        String crash = lastBody("novel_custom").get("crash");
        assertTrue(crash, crash.startsWith("java.lang.IllegalStateException: boom"));
        // The body holds this test method's frame, so the whole stack trace is sent, not just the
        // message.
        assertTrue(crash, crash.contains("at com.evrovan.bqdatacollect.BQLogAgentTest.crashHandler"));
        assertEquals("1220", lastBody("novel_custom").get("versioncode"));
    }

    @Test
    public void dailyAlarmBroadcastWritesAliveAndUploads() throws Exception {
        // Must schedule a repeating daily RTC_WAKEUP alarm whose first trigger is at hour 23 local
        // time.
        BQAnalysisConfig.startCrontabService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));

        // Fires the alarm's PendingIntent by hand; the broadcast must write an mj_alive record and
        // upload the event file.
        alarm.operation.send();
        Await.until("upload", () -> posts("novel_event").size() == 1 && !file(1).exists());
        assertEquals("1", lastBody("novel_event").get("mj_alive"));
    }
}
