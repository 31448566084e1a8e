/*
 * Mutable result of reading one book's table of contents. ContentParser fills the name, author and
 * cover from rule XPaths and replaces chapterList with the parsed chapters; every other field is
 * set only through its own setter. isValid looks only at the chapter list, so a book with no name
 * or author can still be valid.
 */
package com.evrovan.translator.core;

import com.evrovan.translator.utils.ListUtils;

import java.util.List;

/**
 * 一本书的信息和目录
 */
public class NovelChapterInfo {
    //书名
    private String name;
    private String author;
    //站点名称(来自规则)
    private String site;
    //服务端的小说id，服务端不认识这本书时为空
    private String novelId;
    //取目录的页面地址
    private String url;
    //封面
    private String pic;
    /**
     * Stored exactly as passed to setChapterList, so later changes the caller makes to that list
     * show through here.
     */
    private List<Chapter> chapterList;
    /**
     * Both timings are stored as given; this class fixes no unit for them.
     */
    private long fetchUsedTime;
    private long parseUsedTime;

    /**
     * 有目录才算有效
     */
    public boolean isValid() {
        return ListUtils.isNotEmpty(chapterList);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public List<Chapter> getChapterList() {
        return chapterList;
    }

    public void setChapterList(List<Chapter> chapterList) {
        this.chapterList = chapterList;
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

    /**
     * 目录里的一章
     */
    public static class Chapter {
        /**
         * Immutable once built. When ContentParser found an empty or javascript: link, the chapter
         * keeps an empty url string instead of being skipped, and its name may also be empty.
         */
        private final String chapterName;
        private final String chapterUrl;

        public Chapter(String chapterName, String chapterUrl) {
            this.chapterName = chapterName;
            this.chapterUrl = chapterUrl;
        }

        public String getChapterName() {
            return chapterName;
        }

        public String getChapterUrl() {
            return chapterUrl;
        }
    }
}
