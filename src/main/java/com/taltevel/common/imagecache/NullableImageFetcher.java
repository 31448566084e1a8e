/*
 * An ImageFetcher that turns every public load, cancel, pause and cache call into a no-op, so no
 * task starts, no target is changed and no LoadResultCallback is ever invoked. It can stand in
 * wherever an ImageFetcher is expected but no image work should happen.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.imagecache.target.Target;

public class NullableImageFetcher extends ImageFetcher {

    NullableImageFetcher(Context context) {
        super(context);
    }

    @Override
    public Resources getResources() {
        // Returns null rather than any Resources, so callers must check for null before using the
        // result.
        return null;
    }

    @Override
    public void loadImage(Object data, RecyclingImageView imageView) {

    }

    @Override
    public void loadImage(Object data, LoadResultCallback processCallback) {

    }

    @Override
    public void loadImage(Object data, RecyclingImageView imageView, LoadResultCallback processCallback) {

    }
    
    /**
     * The target and request are ignored, so request.mProcessCallback never receives onSuccess,
     * onError or onCancel.
     */
    @Override
    public void loadImageWithRequest(@NonNull Target target, @NonNull ImageRequestInfo request) {
    }

    @Override
    public void loadImage(Object data, RecyclingImageView imageView, LoadResultCallback processCallback,
            HttpDownloadListener httpDownloadListener) {

    }

    @Override
    public void setImageCache(ImageCache.ImageCacheParams cacheParams) {

    }

    @Override
    public void cancelWork(Target target) {

    }

    @Override
    public void setPauseWork(boolean pauseWork) {
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void flushCache() {

    }

    @Override
    public void closeCache() {

    }
    
    @Override
    public void clearQueue(){
        
    }

}
