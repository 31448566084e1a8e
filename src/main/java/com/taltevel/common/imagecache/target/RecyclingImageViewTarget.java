/*
 * Adapts ViewTarget to RecyclingImageView: it becomes the view's attach listener on construction
 * and shows loader drawables through the view's non-clearing setter. It disables the view's own
 * scaling by switching to FIT_XY.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * recycling image view target
 */
public class RecyclingImageViewTarget extends ViewTarget<RecyclingImageView> {

    public RecyclingImageViewTarget(RecyclingImageView view) {
        super(view);
        view.setViewAttachCallback(this);
    }

    @Override
    protected void disableSelfScaleInternal(RecyclingImageView view) {
        view.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void setImageDrawableFromLoader(RecyclingImageView view, Drawable drawable,
                                              boolean isTargetResource) {
        view.setImageDrawableFromLoader(drawable);
    }
}
