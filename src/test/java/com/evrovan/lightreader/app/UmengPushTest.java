/*
 * Robolectric tests of dealPushMsg: a JSON message of type 1 starts the search screen with its
 * query, type 2 starts the topic screen with its url and title, and anything else starts nothing.
 * Each test takes the started intent from the Application's shadow, then builds the screen from it
 * to check what the screen loads, and that home is opened only when that screen was the last one
 * open.
 */
package com.evrovan.lightreader.app;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.home.MainActivity;
import com.evrovan.lightreader.reader.NovelTopicActivity;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.evrovan.lightreader.reader.search.SearchHistoryTable;
import com.evrovan.stub.StubServer;
import com.umeng.analytics.AnalyticsConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom push messages as the notification click handler hands them to dealPushMsg. */
@RunWith(RobolectricTestRunner.class)
public class UmengPushTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    private static Intent started() {
        Application app = RuntimeEnvironment.getApplication();
        // Pops the next activity the Application was asked to start, or null when there was none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void searchMessageOpensTheResultsAndThenHome() throws Exception {
        UmengPush.dealPushMsg(RuntimeEnvironment.getApplication(), "{\"type\":1,\"push_msg\":{\"query\":\"雪中悍刀行\"}}");
        Intent intent = started();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // The start comes from the Application, not an activity, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // 9 marks the push as the search source; it comes back as from=9 in the results url.
        assertEquals("9", intent.getStringExtra(SearchActivity.EXTRA_FROM));

        // the query extra opens the results at once
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).create().start();
        WebView results = search.get().findViewById(R.id.webview);
        // The results url is the search prefix, the query url-encoded as UTF-8, then from=9.
        assertEquals(ApiConsts.URL_SEARCH + URLEncoder.encode("雪中悍刀行", "utf-8") + "&from=9",
                shadowOf(results).getLastLoadedUrl());
        assertEquals("雪中悍刀行", ((TextView) search.get().findViewById(R.id.ed_search_text)).getText().toString());
        // The pushed query is also stored as the newest search history entry.
        assertEquals("雪中悍刀行", SearchHistoryTable.getInstance().getSearchRecordList().get(0).getSearchText());
        search.resume().visible();
        assertEquals("YOUR_UMENG_APP_KEY", AnalyticsConfig.getAppkey(search.get())); // Umeng reads its key from the manifest

        search.get().finish(); // the only screen: home comes back
        Intent home = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // After a pushed search, home opens on tab 0.
        assertEquals(0, home.getIntExtra(MainActivity.KEY_TAB_JUMP, -1));
    }

    @Test
    public void topicMessageOpensTheTopicAndHomeOnlyAfterTheLastScreen() {
        // The url rides in the push_msg JSON unchanged and must reach the topic screen as given.
        String url = "http://light.reader.example/pages/topic.html?id=3";
        UmengPush.dealPushMsg(RuntimeEnvironment.getApplication(),
                "{\"type\":2,\"push_msg\":{\"title\":\"新书榜\",\"url\":\"" + url + "\"}}");
        Intent intent = started();
        assertEquals(NovelTopicActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(url, intent.getStringExtra(NovelTopicActivity.JUMP_URL));
        NovelTopicActivity topic = Robolectric.buildActivity(NovelTopicActivity.class, intent).setup().get();
        // The title from the message becomes the title bar text.
        assertEquals("新书榜", ((TextView) topic.findViewById(R.id.tv_title_middle)).getText().toString());

        // The right title button opens search on top of the topic.
        topic.findViewById(R.id.im_title_right).performClick();
        ActivityController<SearchActivity> search =
                Robolectric.buildActivity(SearchActivity.class, shadowOf(topic).getNextStartedActivity()).setup();
        search.get().finish(); // the topic is still open below
        // Finishing search starts no home, because the topic is still open below.
        assertNull(shadowOf(search.get()).getNextStartedActivity());
        search.pause().stop().destroy();

        // The left title button closes the topic, which as the last screen opens home.
        topic.findViewById(R.id.im_title_left).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherMessagesAreIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // An unknown type, type 1 without push_msg, type 2 without url, and text that is not JSON
        // must each be dropped without throwing.
        UmengPush.dealPushMsg(app, "{\"type\":3,\"push_msg\":{\"query\":\"诛仙\"}}");
        UmengPush.dealPushMsg(app, "{\"type\":1}");
        UmengPush.dealPushMsg(app, "{\"type\":2,\"push_msg\":{\"title\":\"无链接\"}}");
        UmengPush.dealPushMsg(app, "not json");
        // None of the four messages started anything.
        assertNull(started());
    }
}
