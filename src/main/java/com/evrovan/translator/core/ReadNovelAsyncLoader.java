package com.evrovan.translator.core;

import android.support.annotation.NonNull;

public interface ReadNovelAsyncLoader {
    /**
     * 异步加载小说
     *
     * @param url     网页路径
     * @param useToc  使用目录来解析
     * @param context 上下文及回调
     */
    void load(String url, boolean useToc, LoadCallback context);

    /**
     * NovelTranslator calls onSuccess with NovelChapterInfo when useToc is true and with
     * NovelTextInfo otherwise, so T should match the flag passed to load.
     */
    interface LoadCallback<T> {
        /**
         * callback sucess data in main thread
         */
        void onSuccess(@NonNull T result);

        /**
         * callback exception in main thread
         */
        void onFail(TranslateException exception);

        /**
         * {@link PROCESS}
         */
        void onProcess(int process);

        /**
         * 在每个状态前进行回调，用来决定是否打断进度
         *
         * @return true 则直接抛出异常
         */
        boolean shouldInterruptOnProcess(int process);
    }

    /**
     * Each END code is the negated START code, for example FETCH_CONTENT_START 1 and
     * FETCH_CONTENT_END -1. START (0) has no END.
     */
    public interface PROCESS {
        int START = 0;

        /**
         * 正文
         */
        int FETCH_CONTENT_START = 1;
        int FETCH_CONTENT_END = -1;

        int PARSE_CONTENT_START = 2;
        int PARSE_CONTENT_END = -2;

        /**
         * 目录
         */
        int FETCH_CHAPTER_START = 3;
        int FETCH_CHAPTER_END = -3;

        int PARSE_CHAPTER_START = 4;
        int PARSE_CHAPTER_END = -4;

        /**
         * 清理HTML
         */
        int CLEAN_HTML_START = 5;
        int CLEAN_HTML_END = -5;

        /**
         * 创建DOM
         */
        int CREATE_DOM_START = 6;
        int CREATE_DOM_END = -6;
    }
}
