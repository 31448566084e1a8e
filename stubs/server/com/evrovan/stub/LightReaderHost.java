/*
 * Answers three JSON paths from catalogue.json, reread on each request: hot words as hots.item_l
 * titles, titles containing the query (none for an empty query), and at most pageSize books whose
 * gender equals type, without gender; other paths get 404.
 */
package com.evrovan.stub;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * light.reader.example: the app's JSON APIs, each answer computed from stubs/data/catalogue.json.
 */
class LightReaderHost implements StubServer.Host {

    @Override
    public void handle(StubServer.Request request) throws Exception {
        JSONObject catalogue = new JSONObject(StubServer.data("catalogue.json"));
        switch (request.path) {
            case "/data/hotwords": {
                JSONArray items = new JSONArray();
                JSONArray words = catalogue.getJSONArray("hotwords");
                for (int i = 0; i < words.length(); i++) {
                    items.put(new JSONObject().put("title", words.getString(i)));
                }
                request.json(new JSONObject().put("hots", new JSONObject().put("item_l", items)).toString());
                break;
            }
            case "/suggestion/api": {
                String query = request.params.getOrDefault("query", "");
                JSONArray titles = new JSONArray();
                JSONArray books = catalogue.getJSONArray("books");
                for (int i = 0; i < books.length() && !query.isEmpty(); i++) {
                    String title = books.getJSONObject(i).getString("title");
                    if (title.contains(query)) {
                        titles.put(title);
                    }
                }
                request.json(new JSONObject().put("searchquery", query).put("suggestion", titles).toString());
                break;
            }
            case "/data/shelf/complete": {
                String type = request.params.getOrDefault("type", "");
                int pageSize = Integer.parseInt(request.params.getOrDefault("pageSize", "0"));
                JSONArray shelfs = new JSONArray();
                JSONArray books = catalogue.getJSONArray("books");
                for (int i = 0; i < books.length() && shelfs.length() < pageSize; i++) {
                    JSONObject book = books.getJSONObject(i);
                    if (book.getString("gender").equals(type)) {
                        JSONObject item = new JSONObject(book.toString());
                        item.remove("gender");
                        shelfs.put(item);
                    }
                }
                request.json(new JSONObject().put("shelfs", shelfs).toString());
                break;
            }
            default:
                request.notFound();
        }
    }
}
