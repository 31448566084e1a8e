/*
 * Hands out one shared SearchApi, built as a SearchApiImpl on the first getSearchApi call through
 * a nested holder class that the JVM initialises lazily and thread-safely.
 */
package com.evrovan.lightreader.reader;

import com.evrovan.lightreader.reader.network.SearchApi;
import com.evrovan.lightreader.reader.network.SearchApiImpl;

public class NovelApiHolder {
    private NovelApiHolder(){}

    public static SearchApi getSearchApi() {
        return SearchApiInternal.INSTANCE;
    }

    private static final class SearchApiInternal {
        private static final SearchApi INSTANCE = new SearchApiImpl();
    }
}
