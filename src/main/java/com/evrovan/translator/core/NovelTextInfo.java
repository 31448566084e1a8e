/*
 * Plain holder for one loaded chapter, handed to NovelTransJSInvoker through the load callback and
 * kept as the reader's current chapter; its previous and next addresses drive page turns.
 */
package com.evrovan.translator.core;

/**
 * 一章正文的翻译结果
 */
public class NovelTextInfo {
    //章节标题
    private String title;
    //正文，段落间以换行分隔
    private String novelContent;
    //本章地址
    private String currChapter;
    //上一章地址，没有时为空
    private String prevChapter;
    //下一章地址，没有时为空
    private String nextChapter;
    //目录页地址
    private String chapterListUrl;
    //取网页耗时(ms)
    private long fetchUsedTime;
    //解析耗时(ms)
    private long parseUsedTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * showPage splits this on \n into paragraphs, so it must be non-null once a chapter is shown.
     */
    public String getNovelContent() {
        return novelContent;
    }

    public void setNovelContent(String novelContent) {
        this.novelContent = novelContent;
    }

    /**
     * The invoker uses this as the page's base URL and as the address that reload and exit return.
     */
    public String getCurrChapter() {
        return currChapter;
    }

    public void setCurrChapter(String currChapter) {
        this.currChapter = currChapter;
    }

    public String getPrevChapter() {
        return prevChapter;
    }

    public void setPrevChapter(String prevChapter) {
        this.prevChapter = prevChapter;
    }

    public String getNextChapter() {
        return nextChapter;
    }

    public void setNextChapter(String nextChapter) {
        this.nextChapter = nextChapter;
    }

    /**
     * When empty, NovelTransJSInvoker.loadChapterList uses the current chapter's address as the
     * contents address.
     */
    public String getChapterListUrl() {
        return chapterListUrl;
    }

    public void setChapterListUrl(String chapterListUrl) {
        this.chapterListUrl = chapterListUrl;
    }

    public long getFetchUsedTime() {
        return fetchUsedTime;
    }

    public void setFetchUsedTime(long fetchUsedTime) {
        this.fetchUsedTime = fetchUsedTime;
    }

    public long getParseUsedTime() {
        return parseUsedTime;
    }

    public void setParseUsedTime(long parseUsedTime) {
        this.parseUsedTime = parseUsedTime;
    }
}
