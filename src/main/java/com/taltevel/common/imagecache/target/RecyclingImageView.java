/*
 * ImageView that is its own load target: every Target call is forwarded to a ViewTarget made by
 * initViewTarget, which by default registers itself as this view's attach listener. Window attach
 * and detach are relayed to that listener, so the target can release its image when the view is
 * detached and reload it on reattach. Any direct setImage call first clears the pending async
 * load. setImageDrawableFromLoader is the path the target uses to show loader output without that
 * clearing.
 */
package com.taltevel.common.imagecache.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageRequestInfo;
import com.taltevel.common.imagecache.ImageWorker;
import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.LoadResultCallback;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * recycling ImageView, will release bitmap when view leaves window,
 * has same method with ImageView
 */
public class RecyclingImageView extends ImageView implements AbsViewTarget,
        ViewAttachListenerHolder {

    /**
     * Current window attachment; false until the first onAttachedToWindow.
     */
    private boolean mIsAttach;
    /**
     * Field initializers run after the ImageView constructor returns, so mViewTarget is null
     * during it. An overriding initViewTarget runs before the subclass's own fields are set.
     */
    private ViewTarget<RecyclingImageView> mViewTarget = initViewTarget();
    /**
     * Single listener; setting a new one replaces the old.
     */
    private ViewAttachListener mViewAttachListener;

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected ViewTarget<RecyclingImageView> initViewTarget() {
        return new RecyclingImageViewTarget(this);
    }

    public void loadImage(@DrawableRes int placeholderResId, String url) {
        ImageLoader.load(url).placeholder(placeholderResId).into(this);
    }

    public void loadImage(@DrawableRes int placeholderResId, String url,
                          LoadResultCallback callback) {
        ImageLoader.load(url).placeholder(placeholderResId).into(this, callback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttach = true;
        notifyAttachChange();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttach = false;
        notifyAttachChange();
    }

    /**
     * set view attach callback
     *
     * @param listener listener
     */
    public void setViewAttachCallback(ViewAttachListener listener) {
        mViewAttachListener = listener;
        // Reports the current state at once, so a listener set while detached, as during
        // RecyclingImageViewTarget's constructor, immediately gets onDetachFromWindow.
        notifyAttachChange();
    }

    /**
     * when attach change, call this method, will notify callback
     */
    private void notifyAttachChange() {
        if (mViewAttachListener != null) {
            if (mIsAttach) {
                mViewAttachListener.onAttachToWindow();
            } else {
                mViewAttachListener.onDetachFromWindow();
            }
        }
    }

    @Override
    public ImageRequestInfo getRequestInfo() {
        return mViewTarget.getRequestInfo();
    }

    @Override
    public void setRequestInfo(ImageRequestInfo request) {
        mViewTarget.setRequestInfo(request);
    }

    @Override
    public ImageWorker.BitmapWorkerTask getTask() {
        return mViewTarget.getTask();
    }

    @Override
    public void setTask(ImageWorker.BitmapWorkerTask task) {
        mViewTarget.setTask(task);
    }

    @Override
    public void clearTask() {
        mViewTarget.clearTask();

    }

    @Override
    public void setPlaceholder(@Nullable Drawable drawable) {
        mViewTarget.setPlaceholder(drawable);
    }

    @Override
    public void onResourceReady(@NonNull Resource resource, ImgSource imgSource) {
        mViewTarget.onResourceReady(resource, imgSource);
    }

    @Override
    public boolean isRecycle() {
        return mViewTarget.isRecycle();
    }

    /**
     * True while the target holds a task reference; clearTask and any direct setImage call reset
     * it.
     */
    public boolean isLoading() {
        return mViewTarget.getTask() != null;
    }

    @Override
    @Nullable
    public View getView() {
        return mViewTarget.getView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Null while the ImageView constructor is still running, because the field is not yet
        // initialized.
        if (mViewTarget != null) {
            // Releases the loaded resource and drops the request info and task, so a later
            // reattach does not reload over the image set here.
            mViewTarget.clearAsyncLoad();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (mViewTarget != null) {
            mViewTarget.clearAsyncLoad();
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        if (mViewTarget != null) {
            mViewTarget.clearAsyncLoad();
        }
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (mViewTarget != null) {
            mViewTarget.clearAsyncLoad();
        }
        super.setImageURI(uri);
    }

    /**
     * Sets the drawable without clearAsyncLoad, keeping the request info, task and current
     * resource intact.
     */
    public void setImageDrawableFromLoader(Drawable drawable) {
        super.setImageDrawable(drawable);
    }
}
