/*
 * Holds one site's text-extraction rules as seven immutable strings and converts them to and from
 * a JSONObject using the key constants below. The private constructor means instances come only
 * from fromJson, and toJson writes the same seven keys back, so a rule survives a round trip and
 * compares equal afterward.
 */
package com.evrovan.translator.core;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class NovelTextRule {
    //匹配文章的地址格式
    public final String urlPattern;
    //文章的名
    public final String tilteRule;
    //对应站点的名称
    public final String site;
    //下一章地址抽取
    public final String nextChapterRule;
    //上一章地址抽取
    public final String prevChapterRule;
    //章节列表地址抽取
    public final String chapterListRule;
    //正文提取
    public final String contentRule;

    /**
     * Key names shared by fromJson and toJson; changing one changes the stored format in both
     * directions, and the chapter-list rule is stored under "directory".
     */
    private static final String SITE = "site";
    private static final String PATTERN = "pattern";
    private static final String TITLE = "title";
    private static final String CHAPTER_PREV = "prev_chapter";
    private static final String CHAPTER_NEXT = "next_chapter";
    private static final String CHAPTER_LIST = "directory";
    private static final String CONTENT = "content";

    /**
     * Private, so every instance passes through fromJson and its fields are never null.
     */
    private NovelTextRule(String site, String urlPattern,
                          String tilteRule, String prevChapterRule,
                          String nextChapterRule, String chapterListRule,
                          String contentRule) {
        this.site = site;
        this.urlPattern = urlPattern;
        this.tilteRule = tilteRule;
        this.chapterListRule = chapterListRule;
        this.prevChapterRule = prevChapterRule;
        this.nextChapterRule = nextChapterRule;
        this.contentRule = contentRule;
    }

    /**
     * optString yields an empty string for an absent key, so a partial or empty object still
     * produces a rule, with missing rules held as "" rather than null; a null jo throws.
     */
    @NonNull
    public static NovelTextRule fromJson(JSONObject jo) {
        String site = jo.optString(SITE);
        String urlPattern = jo.optString(PATTERN);
        String titleRule = jo.optString(TITLE);
        String prevChapterRule = jo.optString(CHAPTER_PREV);
        String nextChapterRule = jo.optString(CHAPTER_NEXT);
        String chapterListRule = jo.optString(CHAPTER_LIST);
        String contentRule = jo.optString(CONTENT);
        return new NovelTextRule(site, urlPattern, titleRule, prevChapterRule, nextChapterRule, chapterListRule, contentRule);
    }

    /**
     * If a put throws, the stack trace is printed and the object is returned holding only the keys
     * written before the failure.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(SITE, site);
            jo.put(PATTERN, urlPattern);
            jo.put(TITLE, tilteRule);
            jo.put(CHAPTER_PREV, prevChapterRule);
            jo.put(CHAPTER_NEXT, nextChapterRule);
            jo.put(CHAPTER_LIST, chapterListRule);
            jo.put(CONTENT, contentRule);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Since && binds tighter than ||, the casts run only after instanceof succeeds; the field
     * equals calls rely on this object's fields being non-null, which fromJson ensures.
     */
    @Override
    public boolean equals(Object o) {
        return this == o ||
                o instanceof NovelTextRule &&
                        site.equals(((NovelTextRule) o).site) &&
                        urlPattern.equals(((NovelTextRule) o).urlPattern) &&
                        tilteRule.equals(((NovelTextRule) o).tilteRule) &&
                        chapterListRule.equals(((NovelTextRule) o).chapterListRule) &&
                        prevChapterRule.equals(((NovelTextRule) o).prevChapterRule) &&
                        nextChapterRule.equals(((NovelTextRule) o).nextChapterRule) &&
                        contentRule.equals(((NovelTextRule) o).contentRule);
    }

    /**
     * Combines the same seven fields as equals with the multiply-by-31 step, so equal rules share
     * a hash; two fields hashing to 1 and 2 give 31*1+2 = 33 before the next field.
     */
    @Override
    public int hashCode() {
        int result = site.hashCode();
        result = 31 * result + urlPattern.hashCode();
        result = 31 * result + tilteRule.hashCode();
        result = 31 * result + chapterListRule.hashCode();
        result = 31 * result + prevChapterRule.hashCode();
        result = 31 * result + nextChapterRule.hashCode();
        result = 31 * result + contentRule.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "NovelTextRule{" +
                "site='" + site + '\'' +
                ", urlPattern='" + urlPattern + '\'' +
                ", tilteRule='" + tilteRule + '\'' +
                ", chapterListRule='" + chapterListRule + '\'' +
                ", prevChapterRule='" + prevChapterRule + '\'' +
                ", nextChapterRule='" + nextChapterRule + '\'' +
                ", contentRule='" + contentRule + '\'' +
                '}';
    }
}
