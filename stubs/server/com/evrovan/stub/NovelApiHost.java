package com.evrovan.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * novel-api.example, the translator's API: the site rules (/data/rules, for the app key and
 * version asked, from stubs/data/novel-rules.json) and the chapter API (/data/chapter/book: the
 * chapters after offset of a book it knows, by title, author and host, i.e. a sample-site book
 * with a novelid in novel-sites.json; an empty answer for others).
 */
class NovelApiHost implements StubServer.Host {

    @Override
    public void handle(StubServer.Request request) throws Exception {
        switch (request.path) {
            case "/data/rules": {
                String appKey = request.params.get("appkey");
                if (appKey == null || appKey.isEmpty()) {
                    request.send(403, "text/plain", "no app key");
                    return;
                }
                JSONObject rules = new JSONObject(StubServer.data("novel-rules.json"));
                rules.put("version", request.params.getOrDefault("version", ""));
                request.json(rules.toString());
                break;
            }
            case "/data/chapter/book": {
                JSONObject data = new JSONObject(StubServer.data("novel-sites.json"));
                String host = request.params.getOrDefault("host", "");
                NovelSiteHost.Book book = null;
                JSONArray sites = data.getJSONArray("sites");
                for (int i = 0; i < sites.length(); i++) {
                    if (sites.getJSONObject(i).getString("host").equals(host)) {
                        for (NovelSiteHost.Book candidate : NovelSiteHost.books(data, sites.getJSONObject(i))) {
                            if (candidate.novelId != null && candidate.title.equals(request.params.get("title"))
                                    && candidate.author.equals(request.params.get("author"))) {
                                book = candidate;
                            }
                        }
                    }
                }
                if (book == null) {
                    request.send(200, "application/json; charset=utf-8", "");
                    return;
                }
                int offset = Integer.parseInt(request.params.getOrDefault("offset", "0"));
                JSONArray chapters = new JSONArray();
                for (int c = book.first + offset; c < book.first + book.count; c++) {
                    chapters.put(new JSONObject().put("ch_name", book.chapterTitle(data, c))
                            .put("ch_url", "http://" + host + book.chapterPath(c)));
                }
                request.json(new JSONObject().put("novelid", book.novelId).put("status", "append")
                        .put("chapters", chapters).toString());
                break;
            }
            default:
                request.notFound();
        }
    }
}
