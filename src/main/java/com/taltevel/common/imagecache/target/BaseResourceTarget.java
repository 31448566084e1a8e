/*
 * Delivers loaded resources as data instead of drawing them: onResourceReady runs the subclass's
 * convert on the incoming resource and passes the typed result to onReady, together with where it
 * came from. Placeholders are ignored and the target never reports itself recycled. It reports
 * zero width and height and null Resources, so nothing view-sized is derived from it.
 */
package com.taltevel.common.imagecache.target;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * resource target
 */
@SuppressWarnings("unchecked")
abstract class BaseResourceTarget<T extends Resource<?>> extends BaseTarget {

    @Override
    public final void onResourceReady(@NonNull Resource resource, ImgSource imgSource) {
        Resource convert = convert(resource);
        if (convert == null) {
            // A null conversion means the subclass cannot take this resource kind, so delivery
            // fails instead of calling onReady with null.
            throw new IllegalStateException("cannot support resource convert to target");
        }
        onReady((T) convert, imgSource);
    }

    @Override
    public void setPlaceholder(Drawable drawable) {
        // ignore
    }

    protected abstract T convert(@NonNull Resource resource);

    public abstract void onReady(@NonNull T res, ImgSource from);

    @Override
    public boolean isRecycle() {
        return false;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public Resources getResources() {
        return null;
    }
}
