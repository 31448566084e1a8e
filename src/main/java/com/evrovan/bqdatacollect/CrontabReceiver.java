/*
 * Handles the upload broadcast by first storing an alive record ("mj_alive" = "1") through
 * BQLogAgent on a background thread. It then starts uploading every target.
 */
package com.evrovan.bqdatacollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * 接收上传日志的广播
 *
 */
public class CrontabReceiver extends BroadcastReceiver {

	public static final String ACTION_UPLOAD_LOGS = "com.bqlog.upload_logs";
	public static final int REQUEST_CODE_UPLOAD_LOG = 0x1;
	public static final String KEY = "mj_alive";
	public static final String VALUE = "1";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_UPLOAD_LOGS.equals(intent.getAction())) {
			// onPostExecute runs only after doInBackground returns, so the alive record has been
			// written before uploadAllData queues any upload.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					BQLogAgent.onEventSync(KEY, VALUE);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					BQLogAgent.uploadAllData();
				}

			}.execute();
		}
	}
}
