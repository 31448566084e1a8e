/*
 * Opens the settings screen once and checks everything it offers. The screen shows the stored
 * gender and the version, writes the auto reading-mode switch to the preferences, and starts the
 * gender picker, the feedback page and the disclaimer page. Each start is read back in click order
 * from the recorded intents.
 */
package com.evrovan.lightreader.reader;

import android.content.Intent;
import android.widget.TextView;

import com.evrovan.lightreader.FreshInstall;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Runs before and after the test, so the gender set here does not carry over to other classes.
     */
    @Before
    @After
    public void freshInstall() {
        FreshInstall.reset();
    }

    // J8
    @Test
    public void settingsShowChoicesStoreTheSwitchAndOpenPages() {
        NovelLightPreference preference = NovelLightPreference.getInstance();
        // Stored before the activity is built, so the screen reads it when it is set up.
        preference.putInt("sex_result", SexSelectActivity.SEX_GIRL);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("女", ((TextView) setting.findViewById(R.id.tv_setting_sex)).getText().toString());
        assertEquals("v1.2.2", ((TextView) setting.findViewById(R.id.tv_setting_version)).getText().toString());

        // Each click flips the stored preference, so two clicks give on, then off.
        setting.findViewById(R.id.cb_auto_open_trans).performClick();
        assertTrue(preference.getBoolean("is_auto_trans", false));
        setting.findViewById(R.id.cb_auto_open_trans).performClick();
        assertFalse(preference.getBoolean("is_auto_trans", true));

        setting.findViewById(R.id.setting_sex_select).performClick();
        // getNextStartedActivity consumes each intent, so the feedback and disclaimer checks below
        // read only their own starts.
        assertEquals(SexSelectActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        setting.findViewById(R.id.rl_setting_feedback).performClick();
        Intent feedback = shadowOf(setting).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), feedback.getComponent().getClassName());
        String url = feedback.getStringExtra(CommonWebViewActivity.JUMP_URL);
        // The feedback URL is URL_FEEDBACK followed by type=feedback and includes a gender
        // parameter.
        assertTrue(url, url.startsWith(ApiConsts.URL_FEEDBACK + "type=feedback&") && url.contains("&gender=0&"));

        setting.findViewById(R.id.rl_setting_discdlaimer).performClick();
        Intent disclaimer = shadowOf(setting).getNextStartedActivity();
        // The disclaimer opens the fixed URL with its own title.
        assertEquals(ApiConsts.URL_DISCLAIMER, disclaimer.getStringExtra(CommonWebViewActivity.JUMP_URL));
        assertEquals("免责声明", disclaimer.getStringExtra(CommonWebViewActivity.JUMP_TITLE));
    }
}
