/*
 * Contract for an image disk cache: init, clear, flush and close it, map a URI to its file path,
 * and get an image stream through processBitmap, which is given a Downloader and timeouts.
 */
package com.taltevel.common.imagecache;

import android.support.annotation.NonNull;

import com.taltevel.common.DiskCacheInitFailedException;

public interface DiskCache {
  void initDiskCache();

  void clearCache();

  void flushCache();

  void closeCache();

  @NonNull
  String getFileName(String uri);

  ImageWorker.InputStreamAndFrom processBitmap(String data, String md5,
                                               ImageFetcher.Downloader downloader,
                                               HttpDownloadListener httpDownloadListener,
                                               int connTimeout, int readTimeout)
      throws DiskCacheInitFailedException, ImageLoadingException;
}
