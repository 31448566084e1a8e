/*
 * Turns a fetched page into data in a fixed order. cleanHtml parses the raw HTML with HtmlCleaner,
 * createDocument turns that tree into a W3C DOM, and the three parse methods run a rule's XPath
 * expressions against the DOM to fill a NovelTextInfo or NovelChapterInfo. One CleanerProperties
 * builder serves both steps, so the charset and the pruning chosen in the constructor apply to
 * each. An empty rule expression gives an empty result, while a malformed one raises
 * TranslateException with REASON_PARSE_EX. Extracted text is trimmed of Unicode spaces, and
 * relative links are resolved against the page address.
 */
package com.evrovan.translator.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.translator.utils.HttpUtils.HtmlResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 把网页清理成DOM，再按规则里的XPath抽取正文、书籍信息和目录
 */
class ContentParser {
    /**
     * 这些标签前后断段
     */
    private static final String BLOCK_TAGS = ",p,div,br,h1,h2,h3,h4,h5,h6,li,dd,dt,tr,";

    private final RuleStore ruleStore;
    /**
     * cleanJs adds script and noscript to the prune list and cleanCss adds style; with both false,
     * nothing is pruned.
     */
    private final boolean cleanJs;
    private final boolean cleanCss;

    ContentParser(RuleStore ruleStore, boolean cleanJs, boolean cleanCss) {
        this.ruleStore = ruleStore;
        this.cleanJs = cleanJs;
        this.cleanCss = cleanCss;
    }

    /**
     * @return 整个页面(html节点)，按设置去掉script、style
     */
    @NonNull
    TagNode cleanHtml(HtmlResult htmlResult) {
        return new HtmlCleaner(createProperties(htmlResult.encoding)).clean(htmlResult.html);
    }

    /**
     * @return null 生成DOM失败
     */
    @Nullable
    Document createDocument(TagNode node, String encoding) {
        try {
            return new DomSerializer(createProperties(encoding), false).createDOM(node);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private CleanerProperties createProperties(String encoding) {
        CleanerProperties props = new CleanerProperties();
        // Comments are dropped and namespace handling is off; a null encoding leaves HtmlCleaner's
        // default charset in place.
        props.setOmitComments(true);
        props.setNamespacesAware(false);
        if (encoding != null) {
            props.setCharset(encoding);
        }
        List<String> pruneTags = new ArrayList<>();
        if (cleanJs) {
            pruneTags.add("script");
            pruneTags.add("noscript");
        }
        if (cleanCss) {
            pruneTags.add("style");
        }
        // The tags are passed as one comma-separated string, such as "script,noscript,style" when
        // both flags are set; an empty list gives an empty string.
        props.setPruneTags(TextUtils.join(",", pruneTags));
        return props;
    }

    /**
     * 填充标题、正文、上一章、下一章、目录地址(相对地址按url补全)
     */
    void parseText(String url, NovelTextInfo info, NovelTextRule rule, Document document) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The chapter address is recorded as given. Title and content are filled even when their
        // rules are empty, in that case as empty strings.
        info.setCurrChapter(url);
        info.setTitle(evalString(xpath, rule.tilteRule, document));
        info.setNovelContent(evalText(xpath, rule.contentRule, document));
        // A link rule that yields nothing or a javascript: link becomes an empty string, so a
        // missing previous or next link shows as "".
        info.setPrevChapter(toAbsoluteUrl(url, evalString(xpath, rule.prevChapterRule, document)));
        info.setNextChapter(toAbsoluteUrl(url, evalString(xpath, rule.nextChapterRule, document)));
        info.setChapterListUrl(toAbsoluteUrl(url, evalString(xpath, rule.chapterListRule, document)));
    }

    /**
     * 填充书名、作者、封面(封面按info的url补全)
     *
     * @return 用到的规则
     */
    ChapterRule parseNovelInfo(NovelChapterInfo info, ChapterRule rule, Document document) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        info.setName(evalString(xpath, rule.novelNameRule, document));
        info.setAuthor(evalString(xpath, rule.authorRule, document));
        // Relative covers resolve against info's url, so that url has to be set before this call;
        // the rule passed in is returned unchanged.
        info.setPic(toAbsoluteUrl(info.getUrl(), evalString(xpath, rule.picRule, document)));
        return rule;
    }

    /**
     * 从目录页解析章节列表。目录页自己有规则时用它的规则，否则用传入的规则
     *
     * @param url 目录页的地址，章节的相对地址按它补全
     * @return 用到的规则
     */
    ChapterRule parseChapters(String url, NovelChapterInfo info, ChapterRule rule, Document document) {
        // A rule stored for the table-of-contents page itself takes precedence over the book rule
        // passed in; the returned rule shows which one was used.
        ChapterRule pageRule = ruleStore.getChapterRule(url);
        ChapterRule usedRule = pageRule != null ? pageRule : rule;
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList names = evalNodes(xpath, usedRule.chapterNameRule, document);
        NodeList urls = evalNodes(xpath, usedRule.chapterUrl, document);
        List<NovelChapterInfo.Chapter> chapterList = new ArrayList<>();
        // Names and links are paired by index, so extra nodes in the longer list are dropped. For
        // example, 120 names and 118 links give 118 chapters.
        int count = Math.min(names.getLength(), urls.getLength());
        for (int i = 0; i < count; i++) {
            String name = textOf(names.item(i));
            // The link node's text is cut with String.trim, which, unlike the trim below, keeps
            // non-breaking spaces.
            String chapterUrl = toAbsoluteUrl(url, urls.item(i).getTextContent().trim());
            chapterList.add(new NovelChapterInfo.Chapter(name, chapterUrl));
        }
        info.setChapterList(chapterList);
        return usedRule;
    }

    private static String evalString(XPath xpath, String expression, Document document) {
        // A null or empty expression means the rule does not provide this field, and it yields ""
        // without any evaluation.
        if (TextUtils.isEmpty(expression)) {
            return "";
        }
        try {
            // The XPath string value of a node set is the text of its first node in document order
            // only.
            return trim((String) xpath.evaluate(expression, document, XPathConstants.STRING));
        } catch (XPathExpressionException e) {
            throw new TranslateException(TranslateException.REASON_PARSE_EX, e);
        }
    }

    private static NodeList evalNodes(XPath xpath, String expression, Document document) {
        if (TextUtils.isEmpty(expression)) {
            // The child list of an empty fragment serves as an empty NodeList, so callers can loop
            // over it without a null check.
            return document.createDocumentFragment().getChildNodes();
        }
        try {
            return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new TranslateException(TranslateException.REASON_PARSE_EX, e);
        }
    }

    /**
     * 选中节点的文字，一段一行
     */
    private static String evalText(XPath xpath, String expression, Document document) {
        NodeList nodes = evalNodes(xpath, expression, document);
        StringBuilder sb = new StringBuilder();
        // Each selected node ends with a newline, so separate nodes never run together.
        for (int i = 0; i < nodes.getLength(); i++) {
            appendText(nodes.item(i), sb);
            sb.append('\n');
        }
        StringBuilder paragraphs = new StringBuilder();
        // Splitting on newlines and dropping lines that are blank after trim collapses the runs of
        // breaks added by block tags. For example, "\nOne\n\n \nTwo\n" becomes "One\nTwo".
        for (String line : sb.toString().split("\n")) {
            line = trim(line);
            if (line.length() > 0) {
                if (paragraphs.length() > 0) {
                    paragraphs.append('\n');
                }
                paragraphs.append(line);
            }
        }
        return paragraphs.toString();
    }

    private static String textOf(Node node) {
        StringBuilder sb = new StringBuilder();
        appendText(node, sb);
        // Keeps a chapter name on one line by turning breaks into spaces before trimming. Tracing
        // "<p>Chapter 1<br>Start</p>" gives "\nChapter 1\n\nStart\n", which becomes "Chapter 1
        // Start" with two spaces.
        return trim(sb.toString().replace('\n', ' '));
    }

    private static void appendText(Node node, StringBuilder sb) {
        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            // Attribute nodes add their value, so an XPath such as @title can supply names or
            // text.
            case Node.ATTRIBUTE_NODE:
                sb.append(node.getNodeValue());
                break;
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                // The surrounding commas make only whole tag names match: "b" does not match
                // inside "br", and "td", which is not in the list, is not treated as a block.
                boolean block = BLOCK_TAGS.contains("," + node.getNodeName().toLowerCase() + ",");
                if (block) {
                    sb.append('\n');
                }
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    appendText(child, sb);
                }
                if (block) {
                    sb.append('\n');
                }
                // Other node types, such as comments and processing instructions, add nothing.
                break;
        }
    }

    /**
     * 去掉两头的空白，包括&amp;nbsp;和全角空格
     */
    private static String trim(String text) {
        int start = 0, end = text.length();
        while (start < end && isBlank(text.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isBlank(char c) {
        // isSpaceChar adds the non-breaking spaces, such as the one &nbsp; produces, that
        // isWhitespace excludes.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * 相对地址按页面地址补全；空的或javascript:的链接给空串
     */
    private static String toAbsoluteUrl(String pageUrl, String href) {
        if (TextUtils.isEmpty(href) || href.startsWith("javascript:")) {
            return "";
        }
        try {
            // A relative href resolves against the page: "12.html" on a page at
            // .../book/1/index.html becomes .../book/1/12.html, and an absolute href comes back as
            // it is.
            return new URL(new URL(pageUrl), href).toString();
        } catch (MalformedURLException e) {
            // If either address cannot be parsed, the extracted href is returned unchanged instead
            // of failing the whole parse.
            return href;
        }
    }
}
