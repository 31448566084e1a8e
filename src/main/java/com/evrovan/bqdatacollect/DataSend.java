/*
 * Stores events as text records in per-user, per-target private files and uploads them over HTTP
 * POST. sendData queues writes on a single-thread executor. sendDataSync writes on the caller's
 * thread. sendDataOnline, sendDataRealTime and reportError post one record at once and write it to
 * the file if the post fails. doUpload sends a file's contents, aggregated by BQUtils.getUrlParams
 * or raw for crash logs, and deletes the file after the response. The synchronized do* methods
 * share the instance lock, so file writes and uploads never overlap.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * 每条外部传入数据以"log:"用来标识，以";"分割每个field，以"\r\n"作为行的结尾
 *
 */
public class DataSend {
	public static final String TAG = "DataSend";

	/**
	 * Indexed by the TYPE_* constants; sendDataRealTime sends the entry as the value of a "type"
	 * record.
	 */
	public static final String[] TYPE_STRING = new String[] { "other",
			"active", "passive" };
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_ACTIVE = 1;
	public static final int TYPE_PASSIVE = 2;

	private static final String SEPARATOR = ";";
	/**
	 * Because the executor has one thread, queued records reach the file in call order.
	 */
	private final ExecutorService PUT_LOG_SERVICE = Executors
			.newSingleThreadExecutor();// 保证有序入队
	private final ExecutorService UPLOAD_LOG_SERVICE = Executors
			.newSingleThreadExecutor();// 只允许有一个上发线程
	public static final int TARGET_UV = 0;
	public static final int TARGET_ULTRAMAN = 1;
	public static final int TARGET_CRASH_LOG = 2;

	/**
	 * uploadAllData uploads the targets in this order; each value also selects the upload URL and
	 * forms the file name suffix.
	 */
	public final int[] TARGETS = new int[] { TARGET_UV, TARGET_ULTRAMAN,
			TARGET_CRASH_LOG };
	private Context mContext;
	private static DataSend mDataSend;
	private static Object instanceLock = new Object();

	/**
	 * Keeping the application context means the singleton does not hold on to the context the
	 * first caller passed.
	 */
	private DataSend(Context context) {

		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is used; later context arguments are ignored.
	 */
	static DataSend getInstance(Context context) {
		synchronized (instanceLock) {
			if (mDataSend == null) {
				mDataSend = new DataSend(context);
			}
			return mDataSend;
		}
	}

	protected void uploadAllData() {
		for (int target : TARGETS) {
			uploadData(target);
		}
	}

	protected void uploadData(final int target) {
		// Without a connection nothing is queued and the file is kept as it is until a later call.
		if (BQNetworkUtil.checkWifiAndGPRS(mContext)) {
			UPLOAD_LOG_SERVICE.submit(new Runnable() {

				@Override
				public void run() {
					doUpload(target);
				}
			});
		}
	}

	void sendData(String key, String value, final int target) {

		// The record is built on the caller's thread, so its timestamp is the call time, not the
		// write time.
		final String encodedLog = getEncodedLog(key, value);
		if (BQAnalysisConfig.isDebugMode()) {
			BQUtils.logd(TAG, "key : " + key);
			BQUtils.logd(TAG, "value : " + value);
		}

		PUT_LOG_SERVICE.execute(new Runnable() {

			@Override
			public void run() {
				doPutData(encodedLog, target);
			}
		});

	}

	void sendDataOnline(String key, String value, final int target) {
		if (BQAnalysisConfig.isDebugMode()) {
			BQUtils.logd(TAG, "key : " + key);
			BQUtils.logd(TAG, "value : " + value);
		}
		final String encodedLog = getEncodedLog(key, value);

		UPLOAD_LOG_SERVICE.execute(new Runnable() {

			@Override
			public void run() {
				doUploadOnline(encodedLog, target);
			}
		});
	}

	/**
	 * Runs doPutData on the caller's thread, which waits if an upload or write holds the instance
	 * lock.
	 */
	void sendDataSync(String key, String value, final int target) {

		final String encodedLog = getEncodedLog(key, value);
		if (BQAnalysisConfig.isDebugMode()) {
			BQUtils.logd(TAG, "key : " + key);
			BQUtils.logd(TAG, "value : " + value);
		}
		doPutData(encodedLog, target);
	}

	void sendDataRealTime(final int type) {
		UPLOAD_LOG_SERVICE.execute(new Runnable() {

			@Override
			public void run() {
				// type must be 0 to 2, or the index throws inside the task. A failed post stores
				// the record in the UV file, where getUrlParams treats "type" keys as UV events.
				final String encodedLog = getEncodedLog("type",
						TYPE_STRING[type]);
				doUploadOnline(encodedLog, TARGET_UV);
			}
		});
	}

	void reportError(String exception) {
		if (BQAnalysisConfig.isDebugMode()) {
			BQUtils.loge(TAG, "exception : " + exception);
		}
		// The key "crash" matches none of BQUtils' event kinds, so crash records reach the server
		// only through the raw file body in doUpload.
		String encodeException = BQIOUtil.getEncodedLog(exception, "utf-8");

		sendDataOnline("crash", encodeException, TARGET_CRASH_LOG);

	}

	private synchronized void doPutData(String encodedLog, int target) {
		String fileName = getFileName(target);
		OutputStream os = null;
		try {
			// Headers are written once, when the file is created; later writes append.
			if (!BQIOUtil.checkPrivateExist(mContext, fileName)) {
				os = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				os.write(BQAnalysisConfig.getDefaultHeader().getBytes());
				os.write(BQAnalysisConfig.getCustomHeader().getBytes());
			} else {
				os = mContext.openFileOutput(fileName, Context.MODE_APPEND);
			}
			os.write(encodedLog.getBytes());
			BQUtils.loge(
					TAG,
					"log file size:"
							+ BQIOUtil.getPrivateFileLength(mContext, fileName)
							+ "byte");
			// If the file exceeds the limit an upload is queued. It cannot start until this method
			// releases the instance lock.
			if (BQIOUtil.getPrivateFileLength(mContext, fileName) > BQAnalysisConfig
					.getMaxFileLength()) {
				uploadData(target);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void doUploadOnline(String encodedLog, int target) {
		BQUtils.loge(TAG, "doUploadOnline");
		URL url = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		DataOutputStream dos = null;

		try {
			String uigsUrl = BQAnalysisConfig.getUigsUrl(target);
			if (TextUtils.isEmpty(uigsUrl)) {
				return;
			}
			url = new URL(uigsUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true); // 允许输入流,得到服务器端返回内容
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");
			dos = new DataOutputStream(conn.getOutputStream());
			String logSend = getLogSend(encodedLog);
			dos.write(logSend.getBytes());
			dos.flush();
			in = conn.getInputStream();

			in.close();
			BQUtils.logd(TAG, "response code=" + conn.getResponseCode());
			// A status of 400 or above makes getInputStream throw, so the catch block stores the
			// record for every target, TARGET_ULTRAMAN included. This check covers other non-200
			// codes and skips storing for TARGET_ULTRAMAN.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && target != TARGET_ULTRAMAN) {
				// 失败的话，写入文件
				doPutData(encodedLog, target);
			}

		} catch (Throwable e) {
			// 失败的话，写入文件
			doPutData(encodedLog, target);
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (Exception e2) {
			}
		}
	}

	private synchronized void doUpload(int target) {
		BQUtils.loge(TAG, "doUpload");
		try {
			String urlPath = BQAnalysisConfig.getUigsUrl(target);
			if (!TextUtils.isEmpty(urlPath)) {
				String fileName = getFileName(target);
				if (BQIOUtil.checkPrivateExist(mContext, fileName)) {

					// For crash logs the aggregated parameters go in the URL, and the body carries
					// the file itself.
					if (target == TARGET_CRASH_LOG) {
						String paramStr = BQUtils.getUrlParams(mContext,
								fileName, urlPath);
						urlPath += paramStr;
					}

					URL url = new URL(urlPath);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					con.setDoInput(true); // 允许输入流,得到服务器端返回内容
					con.setDoOutput(true); // 允许输出流
					con.setUseCaches(false); // 不允许使用缓存
					con.setRequestMethod("POST"); // 请求方式
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-type",
							"application/x-www-form-urlencoded");
					DataOutputStream os = new DataOutputStream(
							con.getOutputStream());
					// getUrlParams starts with "?" when the URL has none, and otherwise usually
					// with "&". Either separator is stripped so the body begins with a name, as in
					// "js_a=7&...".
					if (target == TARGET_ULTRAMAN || target == TARGET_UV) {
						String body = BQUtils.getUrlParams(mContext,
								fileName, urlPath);
						if (!TextUtils.isEmpty(body)) {
							if (body.startsWith("?")) {
								body = body.substring(1);
								os.write(body.getBytes());
							} else {
								if (body.startsWith("&")){
									body = body.substring(1);
								}
								os.write(body.getBytes());
							}
						} else {
							// Reached when getUrlParams returned "" or null; the first character
							// of the parameter string is dropped.
							body = BQAnalysisConfig.getParamsString();
							os.write(body.substring(1).getBytes());
						}
					}
					else if (target == TARGET_CRASH_LOG) {
						// 先打开文件
						InputStream fis = mContext.openFileInput(fileName);

						byte[] buffer = new byte[4096];// 4k
						int len = 0;
						while ((len = fis.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}
						fis.close();
					}
					os.flush();

					InputStream is = con.getInputStream();
					is.close();
					// The file is deleted once the response is read. getInputStream throws for an
					// error status or a failed connection, and the file then stays for a later call.
					mContext.deleteFile(fileName);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * For user id "u1" and TARGET_CRASH_LOG the file is "u1_2".
	 */
	private String getFileName(int target) {
		return BQStorage.getInstance(mContext).getUserId() + "_" + target;
	}

	/**
	 * Produces "log:<version>;<key>;<value>;<millis>\r\n". A ";" inside key or value shifts the
	 * fields that getLogSend and getUrlParams read.
	 */
	private String getEncodedLog(String key, String value) {
		StringBuilder record = new StringBuilder();
		record.append("log:");
		record.append(BQAnalysisConfig.getVersion())
				.append(SEPARATOR);
		record.append(key).append(SEPARATOR);
		record.append(value).append(SEPARATOR);
		record.append(System.currentTimeMillis());
		record.append("\r\n");
		if (BQAnalysisConfig.isDebugMode()) {
			BQUtils.logd(TAG, record.toString());
		}
		return record.toString();
	}

	private String getLogSend(String encodedLog) {
		String log = "";
		StringBuilder body = new StringBuilder();
		// 判断字符串是否以log开头
		if (!encodedLog.startsWith("log")) {
			return log;
		}
		// For "log:1.0;mj_x;2;1700\r\n" the result is "mj_x=2" followed by the shared parameters
		// and "&timestamp=<now>". Input that is not a record gives "".
		String[] logs = encodedLog.split(";");
		if (logs.length < 4) {
			return log;
		}
		log = logs[1];
		String value = logs[2];
		body.append("&").append(log).append("=").append(value);
		body.append(BQAnalysisConfig.getParamsString());
		body.append("&timestamp=").append(System.currentTimeMillis());
		log = body.toString();
		if (!TextUtils.isEmpty(log)) {
			if (log.startsWith("&")) {
				log = log.substring(1);
			}
		}
		BQUtils.loge(TAG, log);
		return log;
	}
}
