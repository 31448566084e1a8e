/*
 * Runs StoreFactory's short and long key-value stores under Robolectric and calls
 * StoreFactory.init before each use. Both stores get the same checks: strings and JSON round-trip,
 * and a removed key reads back as an empty string. The long store is also checked for exists,
 * prefix lookups with a limit, freeing the file that get opens, and returning the same data while
 * the static StoreFactory.DEBUG flag is set, which the last test clears in finally so that it does
 * not leak into later tests.
 */
package com.taltevel.store;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreFactoryTest {

    /**
     * The same checks run against both stores, so they must agree that a missing key reads as ""
     * and not null.
     */
    private static void saveGetRemove(StoreFactory.IStore store) throws Exception {
        store.save("name", "斗破苍穹");
        assertEquals("斗破苍穹", store.get("name"));
        store.save("json", new JSONObject().put("count", 3));
        assertEquals(3, store.getJson("json").getInt("count"));
        store.remove("name");
        assertEquals("", store.get("name"));
    }

    @Test
    public void shortAndLongStoresKeepValues() throws Exception {
        StoreFactory.init(RuntimeEnvironment.getApplication());
        saveGetRemove(StoreFactory.getShortStore());
        saveGetRemove(StoreFactory.getLongStore());

        // The cast reaches exists and getPrefixKey, which the shared checks do not use.
        StoreFactory.ILongStore longStore = (StoreFactory.ILongStore) StoreFactory.getLongStore();
        longStore.save("book_1", "a");
        longStore.save("book_2", "b");
        longStore.save("other", "c");
        assertTrue(longStore.exists("book_1"));
        assertFalse(longStore.exists("book_3"));
        // The lookup returns the values of the matching keys, not the keys, and skips "other". The
        // list is sorted here because the test does not rely on any order.
        List<String> books = longStore.getPrefixKey("book_", 10);
        Collections.sort(books);
        assertEquals("[a, b]", books.toString());
        // Two keys match, but a limit of 1 caps the list at one entry.
        assertEquals(1, longStore.getPrefixKey("book_", 1).size());
    }

    @Test
    public void longStoreGetClosesTheFile() throws Exception {
        StoreFactory.init(RuntimeEnvironment.getApplication());
        StoreFactory.getLongStore().save("closed", "v");
        assertEquals("v", StoreFactory.getLongStore().get("closed"));
        // The store keeps the files dir of the first init, so the file is found by its key.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).endsWith("key_val/closed"));
            } catch (IOException gone) {
                // the descriptor closed while listing
            }
        }
    }

    @Test
    public void debugProxySeesTheSameData() throws Exception {
        StoreFactory.init(RuntimeEnvironment.getApplication());
        StoreFactory.getLongStore().save("shared", "x");
        StoreFactory.DEBUG = true;
        try {
            assertEquals("x", StoreFactory.getLongStore().get("shared"));
            assertTrue(((StoreFactory.ILongStore) StoreFactory.getLongStore()).exists("shared"));
        } finally {
            // DEBUG is static, so leaving it set would change getLongStore for every later test.
            StoreFactory.DEBUG = false;
        }
    }
}
