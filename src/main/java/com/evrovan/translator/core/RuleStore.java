/*
 * Holds per-site rules for chapter text and for contents pages, and says which rule applies to a
 * URL: the first rule, in JSON order, whose regex finds a match. The constructor loads the JSON
 * last saved in LocalStorage. updateFromRemote fetches new JSON, parses it, saves it and only then
 * swaps it in. Lookups read the volatile field once, so a refresh on another thread never shows
 * them a half-built set.
 */
package com.evrovan.translator.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.translator.utils.HttpUtils;
import com.evrovan.translator.utils.IOUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各站点的规则：从翻译服务端更新，原样存进LocalStorage，启动时从LocalStorage加载。
 * 规则json: {"version": "1.0", "text_rules": [NovelTextRule...], "chapter_rules": [ChapterRule...]}
 */
class RuleStore {
    private static final String RULE_API = "http://novel-api.example/data/rules";
    private static final String KEY_RULES = "novel_rules";

    private final LocalStorage localStorage;
    private final String version;
    private final String ruleSource;
    /**
     * 整体替换，读的线程总能看到一套完整的规则
     */
    private volatile Rules rules = new Rules();

    RuleStore(@NonNull LocalStorage localStorage, String version, String ruleSource) {
        this.localStorage = localStorage;
        this.version = version;
        this.ruleSource = ruleSource;
        // A missing or unparsable saved copy leaves the empty set, so both lookups return null
        // until a remote update succeeds.
        String stored = localStorage.get(KEY_RULES);
        if (!TextUtils.isEmpty(stored)) {
            try {
                rules = parse(stored);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return 第一条pattern能匹配url的规则，没有则null
     */
    @Nullable
    NovelTextRule getTextRule(String url) {
        // The field is read once so that both lists in the loop belong to the same set, even if a
        // refresh replaces it meanwhile; a null url returns null.
        Rules current = rules;
        for (int i = 0; url != null && i < current.textRules.size(); i++) {
            if (current.textPatterns.get(i).matcher(url).find()) {
                return current.textRules.get(i);
            }
        }
        return null;
    }

    @Nullable
    ChapterRule getChapterRule(String url) {
        Rules current = rules;
        for (int i = 0; url != null && i < current.chapterRules.size(); i++) {
            if (current.chapterPatterns.get(i).matcher(url).find()) {
                return current.chapterRules.get(i);
            }
        }
        return null;
    }

    /**
     * 同步请求，在调用线程执行。失败时保留已有规则
     */
    void updateFromRemote() {
        try {
            // String.valueOf turns a null key or version into the text null instead of throwing.
            String url = RULE_API + "?appkey=" + URLEncoder.encode(String.valueOf(ruleSource), "utf-8")
                    + "&version=" + URLEncoder.encode(String.valueOf(version), "utf-8");
            HttpURLConnection connection = HttpUtils.getDefaultConnection(url, null);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return;
            }
            String json = IOUtils.inputStream2String(connection.getInputStream(), "utf-8");
            connection.disconnect();
            // Parsing comes first, so JSON that fails to parse is neither saved nor applied, and
            // the previous rules stay in use.
            Rules newRules = parse(json);
            localStorage.put(KEY_RULES, json);
            rules = newRules;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing text_rules or chapter_rules array gives an empty list; a malformed entry or an
     * invalid regex throws, and both callers then keep their current rules.
     */
    private static Rules parse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        Rules result = new Rules();
        JSONArray textRules = jo.optJSONArray("text_rules");
        for (int i = 0; textRules != null && i < textRules.length(); i++) {
            NovelTextRule rule = NovelTextRule.fromJson(textRules.getJSONObject(i));
            result.textRules.add(rule);
            result.textPatterns.add(Pattern.compile(rule.urlPattern));
        }
        JSONArray chapterRules = jo.optJSONArray("chapter_rules");
        for (int i = 0; chapterRules != null && i < chapterRules.length(); i++) {
            ChapterRule rule = ChapterRule.fromJson(chapterRules.getJSONObject(i));
            result.chapterRules.add(rule);
            result.chapterPatterns.add(Pattern.compile(rule.urlPattern));
        }
        return result;
    }

    /**
     * Parallel lists: entry i of each pattern list is the compiled urlPattern of entry i of the
     * rule list beside it.
     */
    private static class Rules {
        final List<NovelTextRule> textRules = new ArrayList<>();
        final List<Pattern> textPatterns = new ArrayList<>();
        final List<ChapterRule> chapterRules = new ArrayList<>();
        final List<Pattern> chapterPatterns = new ArrayList<>();
    }
}
