/*
 * Holds one site's scraping rule for a novel's table-of-contents page and converts it to and from
 * JSON under the same keys, so a rule written by toJson reads back through fromJson with the same
 * shape. Equality and hashing use only the site, URL pattern, title rule and author rule, so two
 * rules that differ only in their chapter, picture or nested URL fields count as equal. The nested
 * ChapterUrlRule describes an optional second page from which the chapter list can be fetched.
 */
package com.evrovan.translator.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ChapterRule {

    public final String site;
    public final String urlPattern;
    public final String novelNameRule;
    public final String authorRule;
    final public ChapterUrlRule chapterUrlRule;
    public final String chapterNameRule;
    public final String chapterUrl;
    public final String picRule;

    private ChapterRule(String site, String urlPattern, String novelName, String author, String picRule, ChapterUrlRule chapterUrlRule, String chapterName, String chapterUrl) {
        this.site = site;
        this.urlPattern = urlPattern;
        this.novelNameRule = novelName;
        this.authorRule = author;
        this.chapterUrlRule = chapterUrlRule;
        this.chapterNameRule = chapterName;
        this.chapterUrl = chapterUrl;
        this.picRule = picRule;
    }

    @NonNull
    public static ChapterRule fromJson(JSONObject json) {
        // The constructor is private and only called here, and optString returns a string rather
        // than null for a missing key, so these fields are never null; equals and hashCode depend
        // on that.
        String site = json.optString("site");
        String urlPattern = json.optString("pattern");
        String novelName = json.optString("title");
        String author = json.optString("author");
        String picRule = json.optString("picRule");
        ChapterUrlRule chapterUrlRule = null;
        // The nested rule is read only when the key exists with a non-empty value; a JSONException
        // from a missing inner key is printed and leaves chapterUrlRule null instead of failing
        // the whole rule.
        if (json.has("ch_url_rule") && !TextUtils.isEmpty(json.optString("ch_url_rule"))) {
            try {
                chapterUrlRule = ChapterUrlRule.fromJson(json.optJSONObject("ch_url_rule"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String chapterName = json.optString("chapter_name");
        String chapterUrl = json.optString("chapter_url");
        return new ChapterRule(site, urlPattern, novelName, author, picRule, chapterUrlRule, chapterName, chapterUrl);
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("site", site);
            json.put("pattern", urlPattern);
            json.put("title", novelNameRule);
            json.put("author", authorRule);
            json.put("picRule", picRule);
            // A null nested rule is left out entirely, so fromJson on this output finds no
            // ch_url_rule key and yields null again.
            if (chapterUrlRule != null) {
                json.put("ch_url_rule", chapterUrlRule.toJson());
            }
            json.put("chapter_name", chapterNameRule);
            json.put("chapter_url", chapterUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Prints only the four identity fields that equals compares; the chapter and picture rules
        // are not shown.
        return "NovelChapterRule{" +
                "site='" + site + '\'' +
                ", urlPattern='" + urlPattern + '\'' +
                ", novelNameRule='" + novelNameRule + '\'' +
                ", authorRule='" + authorRule + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exactly the four fields that hashCode combines, so equal rules always have
        // equal hash codes.
        if (obj instanceof ChapterRule) {
            ChapterRule otherRule = (ChapterRule) obj;
            return site.equals(otherRule.site)
                    && (urlPattern.equals(otherRule.urlPattern))
                    && (novelNameRule.equals(otherRule.novelNameRule))
                    && (authorRule.equals(otherRule.authorRule));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into the running value times 31, so the same four strings in a
        // different order give a different hash.
        int result = site.hashCode();
        result = 31 * result + urlPattern.hashCode();
        result = 31 * result + novelNameRule.hashCode();
        result = 31 * result + authorRule.hashCode();
        return result;
    }

    /**
     * NovelTranslator passes regex and fetchUrl to the URL rewrite that builds the address of the
     * secondary chapter-list page.
     */
    static class ChapterUrlRule {
        public final String urlType;
        public final String regex;
        public final String fetchUrl;

        private ChapterUrlRule(String urlType, String reg, String fetchUrl) {
            this.urlType = urlType;
            this.regex = reg;
            this.fetchUrl = fetchUrl;
        }

        @NonNull
        public static ChapterUrlRule fromJson(JSONObject json) throws JSONException {
            // Unlike the outer rule, all three keys are required here: getString throws
            // JSONException on a missing key, and ChapterRule.fromJson catches it.
            String urlType = json.getString("url_type");
            String reg = json.getString("regex");
            String fetchUrl = json.getString("fetch_url");

            return new ChapterUrlRule(urlType, reg, fetchUrl);
        }

        @NonNull
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("url_type", urlType);
                json.put("regex", regex);
                json.put("fetch_url", fetchUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

}
