/*
 * Receives download start, then progress as bytes read against total.
 */
package com.taltevel.common.imagecache;

public interface HttpDownloadListener {

  /**
   * 在UI线程回调
   */
  void onProgressChanged(int current, int total);

  void onStart();
}
