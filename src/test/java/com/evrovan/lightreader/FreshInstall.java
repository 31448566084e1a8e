package com.evrovan.lightreader;

import com.evrovan.bqdatacollect.BQStorage;
import com.evrovan.bqdatacollect.DataSend;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.db.DBAdapter;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.chapter.ChapterTable;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives every test a new Application and data folder but keeps static fields: the
 * app's singletons that hold the previous Application's preferences and database are dropped, so
 * that a test starts as a fresh install does. Call it in @Before (the Application's onCreate does
 * not touch them; its push token arrives later on the main looper) and in @After, so that the
 * next test class in the same sandbox does not start with this one's shelf and choices.
 */
public final class FreshInstall {
    private FreshInstall() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(NovelLightPreference.class, "instance", null);
        ReflectionHelpers.setStaticField(NovelLightPreference.class, "mPreference", null);
        DBAdapter.clear();
        ReflectionHelpers.setStaticField(ShelfTable.class, "instance", null);
        ReflectionHelpers.setStaticField(ChapterTable.class, "instance", null);
        ReflectionHelpers.setStaticField(DataSend.class, "mDataSend", null);
        ReflectionHelpers.setStaticField(BQStorage.class, "instance", null);
    }
}
