/*
 * Runs the TextUtil, IOUtils and TimeFormatUtil helpers under Robolectric, which gives IOUtils a
 * real cache directory to write in. The tests cover the edges of integer parsing, a UTF-8
 * character that a stream read splits in two, deleting a directory that still holds files, and day
 * checks under a fixed time zone.
 */
package com.taltevel.common.util;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    @Test
    public void isIntegerNeedsADigit() {
        assertTrue(TextUtil.isInteger("-12"));
        // "-12" shows that a leading sign is accepted, but the empty string and a lone sign must
        // be rejected because neither has a digit.
        assertFalse(TextUtil.isInteger(""));
        assertFalse(TextUtil.isInteger("+"));
    }

    @Test
    public void inputStream2StringKeepsACharacterSplitBetweenReads() throws Exception {
        // The first read takes 4096 bytes, which ends inside the three bytes of 斗.
        String text = new String(new char[4095]).replace('\0', 'a') + "斗破苍穹";
        // The text encodes to 4095 + 4 × 3 = 4107 bytes, so the first read holds only one of the
        // three bytes of 斗, and the result matches only if the bytes are joined before decoding.
        assertEquals(text, IOUtils.inputStream2String(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void deleteDirRemovesTheWholeTree() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        File sub = new File(dir, "sub");
        // The tree holds a file in a subfolder and a file at the top, so the folder is gone only
        // if deleteDir empties each folder before deleting it.
        sub.mkdirs();
        IOUtils.writeFile(sub, "a.txt", "x");
        IOUtils.writeFile(dir, "b.txt", "y");
        IOUtils.deleteDir(dir.getPath());
        assertFalse(dir.exists());
    }

    @Test
    public void sameDayFollowsTheLocalCalendar() {
        TimeZone zone = TimeZone.getDefault();
        // Fixing the zone puts midnight at the same instant on every machine, and the finally
        // block restores the JVM default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 2024-03-05 00:30 and 23:30, and 2024-03-04 23:30, all in UTC+8.
            assertTrue(TimeFormatUtil.isOnSameDay(1709569800000L, 1709652600000L));
            // These instants are one hour apart but on either side of midnight, while the pair
            // above is 23 hours apart on one day, so the check must compare calendar days and not
            // elapsed time.
            assertFalse(TimeFormatUtil.isOnSameDay(1709569800000L, 1709566200000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
