/*
 * Object whose @JavascriptInterface methods a WebView page can call: they open app screens from
 * the stored activity, read and add shelf entries, give the stored sex choice and device
 * information, and forward analytics events. The navigation methods pass the page's arguments
 * unchanged to a static launcher on the target activity. Results go back to the page as strings:
 * JSON for the shelf check and system info, and "true" or "false" for adding a book. setActivity
 * replaces the activity that later calls use.
 */
package com.evrovan.lightreader.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.MainActivity;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.CommonWebViewActivity;
import com.evrovan.lightreader.reader.NovelDetailActivity;
import com.evrovan.lightreader.reader.NovelTopicActivity;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.lightreader.reader.TranslateOnlineHelper;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.evrovan.lightreader.utils.AppUtils;
import com.evrovan.lightreader.utils.UmengUtils;
import com.taltevel.common.util.AppUtil;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class JSInvoker {
	private static final String TAG = "JSInvoker";
	private Activity mActivity;
	private WebView mWebView;
	public static String curHtml;

	public JSInvoker(Activity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	/**
	 * Replaces the activity used by every later navigation, toast and finish call.
	 */
	@JavascriptInterface
	public void setActivity(Activity activity) {
		if (Consts.DEBUG) {
			LoggerInternal.d(TAG, "setActivity.");
		}
		mActivity = activity;
		if (Consts.DEBUG) {
			LoggerInternal.d(this + " -> setActivity " + mActivity);
		}
	}

	/**
	 * 跳搜索结果页
	 * 
	 * @param key
	 */
	@JavascriptInterface
	public void goToSearch(String key, String from) {
		SearchActivity.gotoSearchActivity(mActivity, key, from);
	}

	/**
	 * 跳搜索页
	 */
	@JavascriptInterface
	public void goToSearch() {
		SearchActivity.gotoSearchActivity(mActivity);
	}

	/**
	 * 去榜单
	 */
	@JavascriptInterface
	public void goToTopic(String url, String title) {
		NovelTopicActivity.goToTopicActivity(mActivity, url, title);
	}

	/**
	 * 去书籍详情页
	 */
	@JavascriptInterface
	public void goToNovelDetail(String url, String title) {
		NovelDetailActivity.goToDetailActivity(mActivity, url, title);
	}

	/**
	 * 进入第三方小说网页
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void goToNovelTranslator(String url, int type, String extra) {
		TranslateOnlineHelper.transSkipPath(mActivity, url, extra, type);
	}

	/**
	 * 调用书架函数, 获取当前的书架列表
	 */
	@JavascriptInterface
	public String getShelfList() {
		return ShelfTable.wrapBookInfoJson(ShelfTable.getInstance().getBookList());
	}

	/**
	 * 跳转到通用WebView页面
	 */
	@JavascriptInterface
	public void goToCommonWebView(String url, String titleName) {
		CommonWebViewActivity.goActivity(mActivity, url, titleName);
	}

	/**
	 * 根据书名和作者检测是否在书架中
	 */
	@JavascriptInterface
	public String isInShelf(String name, String author) {
		// Any exception while filling the object is swallowed, so on failure the page gets the
		// keys put so far, possibly none.
		JSONObject jo = new JSONObject();
		try {
			TransNovelBean bean = ShelfTable.getInstance().queryExistNovel(null, name, author, true);
			if (bean != null) {
				jo.put("isExist", true);
				jo.put("site", bean.getSite());
				jo.put("title", bean.getName());
				jo.put("author", bean.getAuthor());
				// The chapter URL goes out as currChapter, the same key addToBookRack reads into
				// setUrl, so both methods share one JSON shape.
				jo.put("currChapter", bean.getUrl());
				jo.put("imgUrl", bean.getPic());
				jo.put("chapterUrl", bean.getChapterListUrl());
				jo.put("extraData", bean.getExtraData());
			} else {
				jo.put("isExist", false);
			}
		} catch (Exception e) {
		}
		return jo.toString();
	}

	/**
	 * 调用书架, 跳转到书架Activity
	 */
	@JavascriptInterface
	public void goToShelf() {
		MainActivity.goActivity(mActivity, MainActivity.TAB_SHELF, false);
	}

	/**
	 * 调用书架函数, 添加一本小说到书架
	 */
	@JavascriptInterface
	public String addToBookRack(String book) {
		TransNovelBean item = new TransNovelBean();
		try {
			// Expects a JSON object with title, imgUrl, author, currChapter, extraData and from;
			// getString throws for a missing key, and the catch turns that into "false".
			JSONObject jb = new JSONObject(book);
			item.setName(jb.getString("title"));
			item.setPic(jb.getString("imgUrl"));
			item.setAuthor(jb.getString("author"));
			item.setUrl(jb.getString("currChapter"));
			item.setExtraData(jb.getString("extraData"));
			ShelfTable shelfTable = ShelfTable.getInstance();
			shelfTable.addToBookRack(item);
			String from = jb.getString("from");
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(EventIDConsts.PROP_FROM, from);
			UmengUtils.trackCustomKVEvent(EventIDConsts.ADD_SHELF_FROM, hashMap);
			// Counts only shelf entries of the normal type, after the add, and sends that count as
			// the event value.
			int size = 0;
			for (TransNovelBean novelBean : shelfTable.getBookList()) {
				if (TextUtils.equals(novelBean.getType(), TransNovelBean.TYPE_NORMAL)) {
					size++;
				}
			}
			BQLogAgent.onEvent("mj_3_2_1", Integer.toString(size));
		} catch (Exception e) {
			e.printStackTrace();
			return "false";
		}
		return "true";
	}

	@JavascriptInterface
	public void finishNovelDetailActivity() {
		// Only finishes when the current activity is a detail page; calls from other pages do
		// nothing.
		if (mActivity instanceof NovelDetailActivity) {
			mActivity.finish();
		}
	}

	@JavascriptInterface
	public int getSex() {
		// Falls back to the boy value when no choice is stored under sex_result.
		return NovelLightPreference.getInstance().getInt("sex_result", SexSelectActivity.SEX_BOY);
	}

	@JavascriptInterface
	public String getSystemInfo() {
		// Keys as sent: mode holds the device model, phone the network type and eid the channel
		// id; any exception gives the empty string instead.
		try {
			JSONObject systemInfo = new JSONObject();
			systemInfo.put("ppid", AppUtils.getDeviceId());
			systemInfo.put("mode", Build.MODEL);
			systemInfo.put("os", "android");
			systemInfo.put("version", AppUtil.getVersionCode(NovelLightApplication.getInstance()));
			systemInfo.put("phone", NetworkUtil.getNetType(NovelLightApplication.getInstance()));
			systemInfo.put("eid", AppUtils.getChannelId(NovelLightApplication.getInstance()));
			return systemInfo.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * These three pass the page's event id and values straight to the analytics agent.
	 */
	@JavascriptInterface
	public void onCountEvent(String eventId) {
		BQLogAgent.onEvent(eventId);
	}

	@JavascriptInterface
	public void onEnumEvent(String eventId, String value) {
		BQLogAgent.onEvent(eventId, value);
	}

	@JavascriptInterface
	public void onCustomEvent(String eventId, String kvs) {
		BQLogAgent.onEventCustom(eventId, kvs);
	}

	@JavascriptInterface
	public void toast(String msg) {
		ToastUtil.showShort(mActivity, msg);
	}

	@JavascriptInterface
	public void closeActivity() {
		// Finishes whatever activity is current, unlike finishNovelDetailActivity.
		mActivity.finish();
	}

}
