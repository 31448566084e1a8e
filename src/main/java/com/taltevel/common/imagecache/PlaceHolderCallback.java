/*
 * Notified after the placeholder is set, before an async load runs.
 */
package com.taltevel.common.imagecache;

public interface PlaceHolderCallback {
	public void onSetPlaceHolder();
}
