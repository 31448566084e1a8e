package com.evrovan.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sample novel sites of DebugActivity's links (www.qushuba.com, www.37zw.com, www.x81zw.com,
 * m.qu.la): chapter pages, tables of contents and m.qu.la's full chapter list, built from
 * stubs/data/novel-sites.json. A book exists when catalogue.json names a chapter of it (title and
 * author come from there); its chapters are numbered from "first" (novel-sites.json, else the
 * default) for "count" chapters. qushuba answers in GBK (charset only in the page's meta), x81zw's
 * old /html/ addresses redirect to the new ones, 37zw sends chapters out of range to the table of
 * contents, the other sites answer 404.
 */
class NovelSiteHost implements StubServer.Host {

    /** One book of a site, with its chapter range. */
    static class Book {
        JSONObject site;
        String id;
        String title;
        String author;
        String image;
        String novelId;
        int first;
        int count;

        String tocPath() throws Exception {
            return fill(site.getString("toc"), id, 0);
        }

        String chapterPath(int chapter) throws Exception {
            return fill(site.getString("chapter"), id, chapter);
        }

        String chapterTitle(JSONObject data, int chapter) throws Exception {
            JSONArray words = data.getJSONArray("chapterWords");
            int n = chapter - first + 1;
            return "第" + n + "章 " + words.getString((n - 1) % words.length());
        }
    }

    @Override
    public void handle(StubServer.Request request) throws Exception {
        JSONObject data = new JSONObject(StubServer.data("novel-sites.json"));
        JSONObject site = site(data, request.host);
        String path = request.path;
        Integer[] ids;
        if ((ids = match(site.getString("chapter"), path)) != null) {
            Book book = findBook(data, site, ids[0]);
            if (book == null) {
                request.notFound();
            } else if (ids[1] < book.first || ids[1] >= book.first + book.count) {
                if ("toc".equals(site.getString("outOfRange"))) {
                    request.redirect(book.tocPath());
                } else {
                    request.notFound();
                }
            } else {
                page(request, site, chapterPage(data, book, ids[1]));
            }
        } else if ((ids = match(site.getString("toc"), path)) != null) {
            Book book = findBook(data, site, ids[0]);
            if (book == null) {
                request.notFound();
            } else {
                page(request, site, tocPage(data, book, "mobile".equals(site.getString("layout")) ? 3 : book.count));
            }
        } else if (site.has("list") && (ids = match(site.getString("list"), path)) != null) {
            Book book = findBook(data, site, ids[0]);
            if (book == null) {
                request.notFound();
            } else {
                page(request, site, chapterListPage(data, book));
            }
        } else if (site.has("moved") && (ids = moved(site.getJSONObject("moved"), path)) != null) {
            // the site's old addresses, moved for good to the new layout (a relative Location)
            String target = site.getJSONObject("moved").getString(movedFrom(site.getJSONObject("moved"), path));
            request.redirect(fill(site.getString(target), String.valueOf(ids[0]), ids[1] == null ? 0 : ids[1]));
        } else {
            request.notFound();
        }
    }

    /** qushuba's pages name their charset only in the page; the others in the header too. */
    private static void page(StubServer.Request request, JSONObject site, String html) throws Exception {
        String charset = site.getString("charset");
        String contentType = "gbk".equals(charset) ? "text/html" : "text/html; charset=" + charset;
        request.send(200, contentType, html.getBytes(charset));
    }

    private String chapterPage(JSONObject data, Book book, int chapter) throws Exception {
        JSONArray sentences = data.getJSONArray("sentences");
        String title = book.chapterTitle(data, chapter);
        String prev = chapter > book.first ? chapter - 1 + ".html" : null;
        String next = chapter < book.first + book.count - 1 ? chapter + 1 + ".html" : null;
        StringBuilder text = new StringBuilder();
        boolean mobile = "mobile".equals(book.site.getString("layout"));
        for (int i = 1; i <= 4; i++) {
            String paragraph = "《" + book.title + "》" + title + "，第" + i + "段。" + sentences.getString((chapter + i) % sentences.length());
            text.append(mobile ? "<p>" + paragraph + "</p>" : "&nbsp;&nbsp;&nbsp;&nbsp;" + paragraph + "<br/><br/>");
        }
        // the sites' ad script inside the text
        text.append("<script>show_ad('").append(book.id).append("');</script>");
        StringBuilder html = head(book, title + "_" + book.title);
        if (mobile) {
            html.append("<div class=\"header\"><a href=\"/\">返回</a><h1 class=\"title\">").append(book.title).append("</h1></div>")
                    .append("<div id=\"chaptername\">").append(title).append("</div>")
                    .append("<div class=\"author\">作者：").append(book.author).append("</div>")
                    .append("<div id=\"chaptercontent\">").append(text).append("</div><div class=\"pager\">")
                    .append(prev == null ? "" : "<a id=\"pt_prev\" href=\"" + prev + "\">上一章</a>")
                    .append("<a id=\"pt_mulu\" href=\"").append(book.tocPath()).append("\">目录</a>")
                    .append(next == null ? "" : "<a id=\"pt_next\" href=\"" + next + "\">下一章</a>")
                    .append("</div>");
        } else {
            String links = "<div class=\"bottem1\"><a href=\"" + (prev == null ? "javascript:;" : prev) + "\">上一章</a> &larr; "
                    + "<a href=\"./\">章节目录</a> &rarr; <a href=\"" + (next == null ? "javascript:;" : next) + "\">下一章</a></div>";
            html.append("<div class=\"con_top\"><a href=\"/\">").append(book.site.getString("name")).append("</a> &gt; <a href=\"./\">")
                    .append(book.title).append("</a> &gt; ").append(title).append("</div>")
                    .append("<div class=\"bookname\"><h1>").append(title).append("</h1>").append(links).append("</div>")
                    .append("<div id=\"content\">").append(text).append("</div>");
        }
        return html.append("</body></html>").toString();
    }

    /** The table of contents; the mobile one shows only the newest chapters and links the full list. */
    private String tocPage(JSONObject data, Book book, int shown) throws Exception {
        StringBuilder html = head(book, book.title + "最新章节列表");
        boolean mobile = "mobile".equals(book.site.getString("layout"));
        if (mobile) {
            html.append("<div class=\"header\"><h1 class=\"title\">").append(book.title).append("</h1></div>")
                    .append("<div class=\"author\">作者：").append(book.author).append("</div><ul class=\"latest\">");
        } else {
            html.append("<div id=\"info\"><h1>").append(book.title).append("</h1><p>作&nbsp;&nbsp;&nbsp;&nbsp;者：")
                    .append(book.author).append("</p></div><div id=\"list\"><dl><dt>《").append(book.title).append("》正文</dt>");
        }
        for (int c = book.first + book.count - shown; c < book.first + book.count; c++) {
            String link = "<a href=\"" + c + ".html\">" + book.chapterTitle(data, c) + "</a>";
            html.append(mobile ? "<li>" + link + "</li>" : "<dd>" + link + "</dd>");
        }
        if (mobile) {
            html.append("</ul><a href=\"").append(fill(book.site.getString("list"), book.id, 0)).append("\">查看全部章节</a>");
        } else {
            html.append("</dl></div>");
        }
        return html.append("</body></html>").toString();
    }

    private String chapterListPage(JSONObject data, Book book) throws Exception {
        StringBuilder html = head(book, book.title + "全部章节").append("<ul class=\"chapters\">");
        for (int c = book.first; c < book.first + book.count; c++) {
            // absolute paths here, the page is not in the book's folder
            html.append("<li><a href=\"").append(book.chapterPath(c)).append("\">").append(book.chapterTitle(data, c)).append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static StringBuilder head(Book book, String title) throws Exception {
        String charset = book.site.getString("charset");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head>")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charset).append("\"/>")
                .append("<title>").append(title).append("_").append(book.site.getString("name")).append("</title>")
                .append("<meta property=\"og:novel:book_name\" content=\"").append(book.title).append("\"/>")
                .append("<meta property=\"og:novel:author\" content=\"").append(book.author).append("\"/>");
        if (book.image != null) {
            html.append("<meta property=\"og:image\" content=\"").append(book.image).append("\"/>");
        }
        return html.append("<style>#content{line-height:1.8}</style><script>var bookid='").append(book.id)
                .append("';</script></head><body>");
    }

    static JSONObject site(JSONObject data, String host) throws Exception {
        JSONArray sites = data.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).getString("host").equals(host)) {
                return sites.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no site " + host);
    }

    /** The book with this id on the site, when catalogue.json names a chapter of it; else null. */
    static Book findBook(JSONObject data, JSONObject site, int bookId) throws Exception {
        for (Book book : books(data, site)) {
            if (book.id.equals(String.valueOf(bookId))) {
                return book;
            }
        }
        return null;
    }

    /** Every book of the site that catalogue.json names. */
    static List<Book> books(JSONObject data, JSONObject site) throws Exception {
        List<Book> result = new ArrayList<>();
        JSONArray catalogue = new JSONObject(StubServer.data("catalogue.json")).getJSONArray("books");
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.getJSONObject(i);
            URI uri = URI.create(item.getString("currChapter"));
            Integer[] ids = match(site.getString("chapter"), uri.getPath());
            if (!site.getString("host").equals(uri.getHost()) || ids == null) {
                continue;
            }
            Book book = new Book();
            book.site = site;
            book.id = String.valueOf(ids[0]);
            book.title = item.getString("title");
            book.author = item.getString("author");
            book.image = item.optString("imgUrl", null);
            JSONObject range = data.getJSONObject("defaultBook");
            JSONArray known = data.getJSONArray("books");
            for (int k = 0; k < known.length(); k++) {
                JSONObject entry = known.getJSONObject(k);
                if (entry.getString("host").equals(site.getString("host")) && entry.getString("book").equals(book.id)) {
                    range = entry;
                    book.novelId = entry.optString("novelid", null);
                }
            }
            book.first = range.getInt("first");
            book.count = range.getInt("count");
            result.add(book);
        }
        return result;
    }

    /** {book} and {chapter} of a path in the template's form ({cat} is the book's thousands), else null. */
    static Integer[] match(String template, String path) {
        String regex = Pattern.quote(template).replace("{book}", "\\E(\\d+)\\Q").replace("{chapter}", "\\E(\\d+)\\Q")
                .replace("{cat}", "\\E(\\d+)\\Q");
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        Matcher n = Pattern.compile("\\{(\\w+)\\}").matcher(template);
        while (n.find()) {
            names.add(n.group(1));
        }
        Integer[] ids = new Integer[2];
        for (int i = 0; i < names.size(); i++) {
            int value = Integer.parseInt(matcher.group(i + 1));
            if (names.get(i).equals("book")) {
                ids[0] = value;
            } else if (names.get(i).equals("chapter")) {
                ids[1] = value;
            }
        }
        if (template.contains("{cat}") && ids[0] != null) {
            int cat = Integer.parseInt(matcher.group(names.indexOf("cat") + 1));
            if (cat != ids[0] / 1000) {
                return null;
            }
        }
        return ids;
    }

    private static Integer[] moved(JSONObject moved, String path) {
        String from = movedFrom(moved, path);
        return from == null ? null : match(from, path);
    }

    private static String movedFrom(JSONObject moved, String path) {
        for (java.util.Iterator<String> it = moved.keys(); it.hasNext(); ) {
            String from = it.next();
            if (match(from, path) != null) {
                return from;
            }
        }
        return null;
    }

    static String fill(String template, String book, int chapter) {
        return template.replace("{cat}", String.valueOf(Integer.parseInt(book) / 1000)).replace("{book}", book)
                .replace("{chapter}", String.valueOf(chapter));
    }
}
