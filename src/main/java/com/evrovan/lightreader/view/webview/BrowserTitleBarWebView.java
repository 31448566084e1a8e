/*
 * Extends the app's CustomWebView so back navigation can restore the custom title that an earlier
 * page set. Callers push a title for the current URL with setCustomTitle. The URLs go into
 * titleUrls in order, the titles go into titlesMap, and customTitleIndex points at the entry that
 * getCustomTitle reports. tryGoBack picks a target history item, moves there, and calls
 * updateCustomTitle, which walks titleUrls and the history list backward to re-point the index.
 * loadUrl and tryGoBack keep urlCurr in step with the page shown, and destroy or a failed back
 * search clears all title state.
 */
package com.evrovan.lightreader.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 增添自订义标题相关的改造
 *
 */
@SuppressLint("NewApi")
public class BrowserTitleBarWebView extends CustomWebView {

    /**
     * Value returned by getCustomTitle. It is null after clearing, and an empty string when a
     * title was set without text or when a back move finds no earlier entry.
     */
    private String customTitle;

    /**
     * URLs in the order their titles were set. titlesMap keys by URL, so a URL set twice keeps
     * only its latest title.
     */
    private List<String> titleUrls = new ArrayList<>();
    private Map<String, String> titlesMap = new HashMap<>();
    //指向当前customTitle对应的url下的位置
    private int customTitleIndex = -1;

    /**
     * Exact URLs that tryGoBack steps over on the Chromium path, filled through addBackIgnoreUrl.
     */
    private List<String> backIgnoreUrls = new ArrayList<String>();

    /* 当前webview打开的url */
    private String urlCurr = "";

    public BrowserTitleBarWebView(Context context) {
        super(context);
    }
    public BrowserTitleBarWebView(Context context,AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the base setup first, then turns off cache use for loads and turns on database storage
     * and geolocation.
     */
    @Override
    protected void initializeOptions(WebSettings settings) {
        super.initializeOptions(settings);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);

        settings.setGeolocationEnabled(true);
    }


    /**
     * Records the URL after starting the load. setUrlCurr drops javascript: URLs so a script call
     * does not replace the page URL.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        setUrlCurr(url);
    }


    /**
     * Title state is cleared after the WebView itself is torn down.
     */
    @Override
    public void destroy() {
        super.destroy();

        clearCustomTitles();

    }

    /**
     * 返回 回退 功能
     */
    @Override
    public boolean tryGoBack()
    {
        // Returns true when a back move was started. On Chromium it returns false when every
        // earlier entry is skipped, and then urlCurr becomes null and all title state is cleared.
        boolean ret = false;
        if (canGoBack()) {

            WebBackForwardList backForwardList = copyBackForwardList();
            if (WebViewUtils.isChromiumCore()) {
                if(null != backForwardList && backForwardList.getCurrentIndex() > 0){
                    int indexCurr = backForwardList.getCurrentIndex();
                    // This local urlCurr shadows the field. It holds the URL being left and is
                    // passed to updateCustomTitle as the old URL.
                    String urlCurr = backForwardList.getItemAtIndex(indexCurr).getUrl();

                    WebHistoryItem curr = null;

                    boolean isFind = false;
                    int indexTmp = 0;
                    int indexResult = 0;
                    WebHistoryItem item = null;

                    indexTmp = indexCurr - 1;
                    // 跳过重定向页和忽略列表中的页
                    while (indexTmp >= 0) {
                        item = backForwardList.getItemAtIndex(indexTmp);
                        // indexResult is decremented before the test, so at a match it equals
                        // indexTmp - indexCurr, the negative step count for goBackOrForward.
                        // Example: with history [P0, P1 containing redirect, P2] and current index
                        // 2, P1 is skipped at -1 and P0 matches at -2.
                        indexResult--;

                        if (item != null) {
                            if (!item.getUrl().contains("redirect") && !backIgnoreUrls.contains(item.getUrl())) {
                                isFind = true;
                                curr = item;
                                break;
                            }

                        }

                        indexTmp--;
                    }

                    if (isFind) {
                        goBackOrForward(indexResult);
                        this.urlCurr = curr.getUrl();
                        // Passes the chosen item's position, which is below indexCurr, so
                        // updateCustomTitle treats this as a back move.
                        updateCustomTitle(urlCurr, indexCurr, curr.getUrl(), indexTmp);

                        ret = true;
                    } else {
                        this.urlCurr = null;
                        clearCustomTitles();
                    }
                } else {
                    this.urlCurr = null;
                    clearCustomTitles();
                }
            } else {
                /* 在底层，始终返回到上一个id */
                if (null != backForwardList && backForwardList.getCurrentIndex() > 0) {
                    int indexCurr = backForwardList.getCurrentIndex();
                    String urlCurr = backForwardList.getItemAtIndex(indexCurr).getUrl();

                    // The field and the title follow the item just before the current one, which
                    // is where goBack lands.
                    int indexTmp = backForwardList.getCurrentIndex() - 1;
                    WebHistoryItem item = backForwardList.getItemAtIndex(indexTmp);

                    this.urlCurr = item.getUrl();

                    updateCustomTitle(urlCurr, indexCurr, item.getUrl(), indexTmp);
                }

                // goBack runs whenever canGoBack is true, even if the list copy gave no usable
                // index and the title state was left unchanged.
                goBack();
                ret = true;
            }
        }else{
            ret = false;
        }

        return ret;
    }

    public void addBackIgnoreUrl(String ignoreUrl)
    {
        // Matching against history URLs is by exact string equality.
        backIgnoreUrls.add(ignoreUrl);
    }


    /**
     * 根据customTitleIndex更新当前的customTitle
     * @param urlOld 旧的url
     * @param indexOld 旧的historyindex
     * @param urlNew 新的url
     * @param indexNew 新的historyindex
     */
    private void updateCustomTitle(String urlOld, int indexOld, String urlNew, int indexNew) {

        // Only a back move (indexNew < indexOld) with a non-empty stack changes anything. It first
        // looks for urlNew itself at or below the pointer, then for any older history URL, and
        // otherwise falls back to the default title with the pointer at -1.
        int maxSize = titleUrls.size();
        if (maxSize > 0) {
            if (indexNew <= indexOld) {
                if (indexNew < indexOld) {
                    int indexTmp = backFindMaxCustomIndexByUrl(urlNew);
                    if (indexTmp >= 0) {
                        customTitleIndex = indexTmp;
                        customTitle = titlesMap.get(titleUrls.get(indexTmp));
                    } else {
                        // Example: titleUrls is [A, B] with the pointer at 1, and the page goes
                        // back to an untitled item X whose predecessor is A. X finds nothing, A
                        // matches position 0, so the pointer becomes 0 and A's title is used.
                        indexTmp = backFindMaxCustomIndex(indexNew);
                        if (indexTmp >= 0) {
                            customTitleIndex = indexTmp;
                            customTitle = titlesMap.get(titleUrls.get(indexTmp));
                        } else {
                            customTitleIndex = -1;
                            customTitle = getDefaultTitle();
                        }
                    }
                }
            }
        }

    }

    /**
     * 找到最大的customTitleIndex
     * @param indexStart 从indexStart指定的查找
     */
    private int backFindMaxCustomIndex(int indexStart) {
        // Each history URL from indexStart down to 0 is looked up in titleUrls at or below the
        // pointer, and the first hit, the nearest page back, wins.
        WebBackForwardList backForwardList = copyBackForwardList();
        if (backForwardList != null) {
            int indexTmp = indexStart;
            for (; indexTmp >=0; indexTmp--) {
                int indexResult = backFindMaxCustomIndexByUrl(backForwardList.getItemAtIndex(indexTmp).getUrl());
                if (indexResult >= 0) {
                    return indexResult;
                }
            }
        }

        return -1;
    }

    private String getDefaultTitle() {
        return "";
    }

    /**
     * 逆向找到最大的customTitleIndex
     * @param urlStart 从urlStart指定的查找
     */
    private int backFindMaxCustomIndexByUrl(String urlStart) {
        // Scans titleUrls from the pointer down to 0 and returns the highest matching position. A
        // pointer of -1 skips the scan and gives -1.
        if (customTitleIndex >= 0) {
            int indexTmp = customTitleIndex;
            for (; indexTmp >= 0; indexTmp--) {
                if (titleUrls.get(indexTmp).equals(urlStart)) {
                    return indexTmp;
                }
            }
        }
        return -1;
    }

    /**
     * Mirror of the backward scan: it searches from the pointer up to the last entry, and only
     * when the pointer lies inside the list.
     */
    private int forwardFindMaxCustomIndexByUrl(String urlStart) {
        int maxSize = titleUrls.size();
        if ((customTitleIndex >= 0) && (customTitleIndex <= maxSize-1)) {
            int indexTmp = customTitleIndex;
            for (; indexTmp <= maxSize-1; indexTmp++) {
                if (titleUrls.get(indexTmp).equals(urlStart)) {
                    return indexTmp;
                }
            }
        }
        return -1;
    }

    /**
     * 清除自定义title相关的缓存
     */
    private void clearCustomTitles() {
        // The collections and the pointer are reset together, so the next setCustomTitle starts a
        // new stack through its pointer-below-zero branch.
        titleUrls.clear();
        titlesMap.clear();

        customTitle = null;
        customTitleIndex = -1;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    /**
     * 提供设置title的对外接口
     */
    public void setCustomTitle(String urlCurr, String customTitle) {
        // A null or empty URL changes nothing, not even the current title.
        if (!TextUtils.isEmpty(urlCurr)) {//url非空

            if (TextUtils.isEmpty(customTitle)) {
                customTitle = getDefaultTitle();
            }

            // The visible title is updated even in the branches below that skip recording an
            // entry.
            this.customTitle = customTitle;

            int indexTmp = customTitleIndex;
            int maxSize = titleUrls.size();

            if (indexTmp < 0) {//初始化
                // After a back move to an untitled page the list may still hold entries, so the
                // pointer goes to the entry just added at the end.
                titleUrls.add(urlCurr);
                titlesMap.put(urlCurr, customTitle);

                customTitleIndex = titleUrls.size() - 1;
            } else if (indexTmp == (maxSize - 1)) {//在末尾重复，跳过
                // With the pointer on the last entry, a repeated call for the same URL records
                // nothing and a new URL is appended.
                if (!titleUrls.get(indexTmp).equals(urlCurr)) {
                    titleUrls.add(urlCurr);
                    titlesMap.put(urlCurr, customTitle);

                    customTitleIndex = titleUrls.size() - 1;
                }
            } else {//由于删除了之后的记录
                // With the pointer in the middle after a back move, the entries beyond it belong
                // to the abandoned forward path and are dropped before appending. Example: [A, B,
                // C] with pointer 1 and new URL D gives removeCount 1, leaving [A, B, D] with
                // pointer 2.
                String urlTmp = titleUrls.get(indexTmp);

                if (urlCurr.equals(urlTmp)) {//在中间位置重复执行了，跳过
                } else {
                    int removeCount = maxSize - 1 - indexTmp;

                    while (removeCount > 0) {
                        // Always removes at pointer+1, because each removal shifts the later
                        // entries down.
                        titleUrls.remove(indexTmp + 1);
                        removeCount--;
                    }

                    titleUrls.add(urlCurr);
                    titlesMap.put(urlCurr, customTitle);

                    customTitleIndex = titleUrls.size() - 1;
                }
            }
        }
    }

    public String getUrlCurr() {
        return urlCurr;
    }


    /**
     * 因为加载的时候有些js的url也会进来，而且也会被记录下来，为了后面move前进后退在所有机型效果都是一致的，需要过滤这些url
     */
    public void setUrlCurr(String urlCurr) {
        // null is stored as is. Any URL containing javascript: is ignored and the previous value
        // is kept.
        if (null == urlCurr || !urlCurr.contains("javascript:")) {
            this.urlCurr = urlCurr;
        }
    }

}
