/*
 * Adapts chapter catalogues to the Cache interface by passing put, remove and get to the
 * ChapterTable singleton; put ignores its key and stores by the entry's own URL, so get and remove
 * expect that URL. clear and trim do nothing. Freshness is tracked apart from the rows: updateTime
 * stores a timestamp in preferences, and isOutOfUpdateSpan compares that timestamp with the clock.
 */
package com.evrovan.lightreader.reader.chapter;

import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.translator.cache.Cache;
import com.evrovan.translator.core.NovelChapterInfo;

/**
 * 图书列表内存缓存(封装数据库操作以及用时间戳记录本地目录更新时间)
 *
 */
public class ChapterMemCache implements Cache<NovelChapterInfo> {

    private static final String KEY_CACHE_TIME = "chapter_update_time";

    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1 800 000).
     */
    private long cacheTimeSpan = 30 * 60 * 1000;//缓存时间30分钟

    @Override
    public void put(String key, NovelChapterInfo entry) {

        ChapterTable.getInstance().insertOrUpdate(entry);
    }

    @Override
    public void remove(String key) {

        ChapterTable.getInstance().deleteChapter(key);
    }

    @Override
    public NovelChapterInfo get(String key) {

        return ChapterTable.getInstance().getChapter(key);
    }

    @Override
    public void clear() {

    }

    @Override
    public void trim() {

    }

    @Override
    public boolean isOutOfUpdateSpan() {

        long lastUpdateTime = NovelLightPreference.getInstance().getLong(
                KEY_CACHE_TIME, 0);
        // With no stored time, the default 0 makes the difference the whole epoch time, so the
        // cache reads as stale until updateTime is first called.
        return (System.currentTimeMillis() - lastUpdateTime) > cacheTimeSpan;
    }

    @Override
    public void updateTime(long timeStamp) {

        NovelLightPreference.getInstance().putLong(KEY_CACHE_TIME, timeStamp);
    }

}
