/*
 * Drives the debug screen under Robolectric, always reaching it by letting
 * DebugActivity.gotoDebugActivity start it from a plain host activity and replaying that intent.
 * Each test clicks views by id and then checks one of these: the shared NovelLightPreference
 * store, the clipboard, the latest toast, the latest dialog, the process-kill record or the next
 * started intent. Preferences are written before open(), because the screen reads them when it is
 * built. StubServer is started once for the class so that network work done at app start has
 * something to answer it.
 */
package com.evrovan.lightreader.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.reader.NovelTranslateActivity;
import com.evrovan.lightreader.reader.NovelWebViewActivity;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.NovelTranslator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug screen, opened as MainActivity opens it. The servers chosen here are only stored, never called. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /**
     * Starts StubServer once, before any activity in this class is built.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Builds a throwaway host activity and lets gotoDebugActivity start from it. It then takes the
     * intent that was started from the host's shadow and sets up DebugActivity with it, so any
     * extras or flags the launcher adds reach the screen. Each call yields a new instance that
     * reads the stored preferences afresh.
     */
    private static DebugActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DebugActivity.gotoDebugActivity(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
    }

    @Test
    public void copiesThePushDeviceToken() {
        shadowOf(Looper.getMainLooper()).idle(); // the push registration answers on the main thread
        String token = NovelLightPreference.getInstance().getString(NovelLightPreference.UMENT_PUSH_DEVICE_TOKEN, "");
        // The stored token is expected to be 44 characters long. With the empty default this fails
        // if the push registration has not answered yet.
        assertEquals(44, token.length());
        DebugActivity debug = open();
        assertEquals(token, ((TextView) debug.findViewById(R.id.tv_device_token)).getText().toString());
        // Clicking the token row is expected to put the same text on the clipboard and at the end
        // of the toast.
        debug.findViewById(R.id.device_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) debug.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(token));
    }

    @Test
    public void aChosenServerIsStoredAndTheAppRestarts() {
        // Choice 1 is written before open(), so the label reads the debug_server string followed
        // by cardServers[1].
        NovelLightPreference.getInstance().putInt(NovelLightPreference.DEBUG_SERVER, 1);
        DebugActivity debug = open();
        String label = debug.getString(R.string.debug_server);
        assertEquals(label + DebugActivity.cardServers[1], ((TextView) debug.findViewById(R.id.card_server_tv)).getText().toString());
        debug.findViewById(R.id.server_setting).performClick();
        // Picking item 2 stores it at once. The process is only killed by delayed work on the main
        // looper, which is why the first check sees no kill and the second comes after one second
        // of looper time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, NovelLightPreference.getInstance().getInt(NovelLightPreference.DEBUG_SERVER, -1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the kill record so the second half can check a fresh kill.
        ShadowProcess.clearKilledProcesses();

        debug = open(); // the next start shows the choice
        assertEquals(label + DebugActivity.cardServers[2], ((TextView) debug.findViewById(R.id.card_server_tv)).getText().toString());
        debug.findViewById(R.id.server_setting).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText("light.reader.example/custom");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the looper so the positive button's handler has run before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, NovelLightPreference.getInstance().getInt(NovelLightPreference.DEBUG_SERVER, -1));
        assertEquals("http://light.reader.example/custom",
                NovelLightPreference.getInstance().getString(NovelLightPreference.DEBUG_SERVER_ADDR, ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sampleLinksOpenTheOriginalPageOrReadingModeWithAutoTrans() throws Exception {
        // Fetches the reading-mode rules and waits until the sample chapter link can be
        // translated, since the reading-mode route below depends on them.
        NovelTranslator.getInstance().updateRulesFromRemote();
        Await.until("rules", () -> NovelTranslator.getInstance().canTranslate("http://www.37zw.com/4/4364/2703248.html"));
        // Auto translation is off first, so the first sample link opens the plain web view with
        // its URL.
        NovelLightPreference.getInstance().putBoolean(NovelLightPreference.IS_AUTO_TRANS, false);
        DebugActivity debug = open();
        debug.findViewById(R.id.rl_qushuba).performClick();
        Intent intent = shadowOf(debug).getNextStartedActivity();
        assertEquals(NovelWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.qushuba.com/shu34/6315340.html", intent.getStringExtra(NovelWebViewActivity.INTENT_URL));

        // Ticking the box writes IS_AUTO_TRANS at once. From then on a sample link goes to
        // NovelTranslateActivity with the from extra set to FROM_DEBUG.
        debug.findViewById(R.id.cb_auto_open_trans).performClick();
        assertTrue(NovelLightPreference.getInstance().getBoolean(NovelLightPreference.IS_AUTO_TRANS, false));
        debug.findViewById(R.id.rl_37zw).performClick();
        intent = shadowOf(debug).getNextStartedActivity();
        assertEquals(NovelTranslateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.37zw.com/4/4364/2703248.html", intent.getStringExtra(NovelTranslateActivity.INTENT_KEY_URL));
        assertEquals(NovelTranslateActivity.FROM_DEBUG, intent.getIntExtra("from", -1));

        ((EditText) debug.findViewById(R.id.ed_open_url)).setText("http://m.qu.la/book/24868/10539075.html");
        // A typed URL is opened the same way as the sample links.
        debug.findViewById(R.id.tv_open_novel).performClick();
        intent = shadowOf(debug).getNextStartedActivity();
        assertEquals("http://m.qu.la/book/24868/10539075.html", intent.getStringExtra(NovelTranslateActivity.INTENT_KEY_URL));
        // A freshly opened screen shows the box checked, read back from the stored flag.
        assertTrue(((CheckBox) open().findViewById(R.id.cb_auto_open_trans)).isChecked());
    }
}
