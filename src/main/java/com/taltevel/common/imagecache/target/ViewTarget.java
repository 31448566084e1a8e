/*
 * Shows loader results in a weakly held view and manages the lifetime of the resource on screen.
 * handleOnResourceReady releases the previous resource before taking a new one. A bitmap becomes a
 * drawable wrapped with optional scaling, transformation, debug overlay and fade-in, while a gif
 * starts a player that pushes each frame to the view. On window detach it posts a release and
 * cancel to the main thread; a reattach before that runs removes the post and reloads from the
 * stored request info.
 */
package com.taltevel.common.imagecache.target;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;

import com.taltevel.common.imagecache.ImageFetcher;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.drawable.DebugDrawable;
import com.taltevel.common.imagecache.drawable.ScaleTypeDrawable;
import com.taltevel.common.imagecache.gif.AnimableListener;
import com.taltevel.common.imagecache.gif.MyGifPlayer;
import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.resource.CountingResource;
import com.taltevel.common.imagecache.resource.GifResource;
import com.taltevel.common.imagecache.resource.Resource;

import java.lang.ref.WeakReference;

/**
 * view target
 */
public abstract class ViewTarget<T extends View> extends BaseTarget implements AbsViewTarget,
        ViewAttachListener {

    /**
     * Fade-in duration in milliseconds for the TransitionDrawable.
     */
    private static final int FADE_IN_TIME = 200;

    /**
     * Weak, so the target does not keep the view alive; once the view is collected, isRecycle is
     * true, size is 0 and Resources is null.
     */
    private WeakReference<T> mRefView;
    /**
     * Resource currently shown, kept as received with any wrapper included so release can return
     * its count; null when nothing is shown.
     */
    private Resource<?> mResource;
    @Nullable
    private MyGifPlayer mGifPlayer;
    /**
     * Main-looper handler, so the posted release runs on the main thread and onAttachToWindow can
     * still remove it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first attach and never reset; a detach before any attach, such as the one sent
     * during RecyclingImageViewTarget's constructor, posts nothing.
     */
    private boolean mHasAttach = false;

    public ViewTarget(T view) {
        mRefView = new WeakReference<>(view);
        log("new instance");
    }

    @Override
    public int getWidth() {
        return mRefView.get() != null ? mRefView.get().getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return mRefView.get() != null ? mRefView.get().getHeight() : 0;
    }

    @Override
    @Nullable
    public View getView() {
        return mRefView.get();
    }

    @Override
    public void onAttachToWindow() {
        mHasAttach = true;
        mHandler.removeCallbacks(mReleaseImageDrawableRunnable);
        log("onAttachToWindow");
        // Reloads with the stored request; clearAsyncLoad sets it to null, which stops this.
        if (getRequestInfo() != null) {
            ImageFetcher.getInstance().loadImageWithRequest(this, getRequestInfo());
        }
    }

    @Override
    public void onDetachFromWindow() {
        if (mHasAttach) {
            // Posted rather than run at once, so a reattach before it runs can cancel it and keep
            // the image.
            mHandler.post(mReleaseImageDrawableRunnable);
            log("onDetachFromWindow");
        }
    }

    private Runnable mReleaseImageDrawableRunnable = new Runnable() {
        @Override
        public void run() {
            log("mReleaseImageDrawableRunnable run");
            // Releases the shown resource, which takes effect only while request info is set, then
            // calls ImageLoader.cancel for this target.
            handleOnResourceReady(null, null);
            ImageLoader.cancel(ViewTarget.this);
        }
    };

    @Override
    public void setPlaceholder(Drawable drawable) {
        if (drawable != null) {
            // Releases the shown resource first. The placeholder gets the request's scale wrapping
            // but no transformation, debug overlay or fade, and is passed with isTargetResource
            // false.
            handleOnResourceReady(null, null);
            Drawable placeHolder = maybeWrapScalePlaceholder(drawable);
            setImageDrawableFromLoader(mRefView.get(), placeHolder, false);
        }
    }

    @Override
    public void onResourceReady(@NonNull Resource resource, ImgSource imgSource) {
        handleOnResourceReady(resource, imgSource);
    }

    void clearAsyncLoad() {
        // Must run before the request info is cleared, because handleOnResourceReady does nothing
        // without it.
        handleOnResourceReady(null, null);
        setRequestInfo(null);
        clearTask();
    }

    void handleOnResourceReady(@Nullable Resource resource, final ImgSource imgSource) {
        log("handleOnResourceReady resource = " + (resource == null ? "null" : hashCode()));
        // Does nothing without request info. Passing the current resource again is a no-op, and
        // null releases the current one, also once the view is collected; a new one needs a live
        // view.
        if (getRequestInfo() != null) {
            if (mResource != resource) {
                release(mResource);
                mResource = null;
                if (resource != null && mRefView.get() != null) {
                    Resource realResource;
                    // Counting resources are acquired with the same count that release returns,
                    // and their wrapped resource is what gets drawn. Any other resource is drawn
                    // directly and later recycled outright.
                    if (resource instanceof CountingResource) {
                        ((CountingResource) resource).acquire(3);
                        realResource = ((CountingResource) resource).getWrapResource();
                    } else {
                        realResource = resource;
                        Log.w("imgtag", "imageloader setresource not counting " + realResource
                            .getClass());
                    }
                    if (realResource instanceof BitmapResource) {
                        Bitmap bitmap = ((BitmapResource) realResource).get();
                        Drawable drawable = maybeWrapTransformationAndScale(imgSource, bitmap);
                        // when load from memory, does not use fade in effect
                        if (imgSource != ImgSource.MemCache && getRequestInfo().mFadeIn) {
                            // Crossfades from a transparent layer to the image over FADE_IN_TIME,
                            // when the request enables fade-in.
                            drawable = new TransitionDrawable(new Drawable[]{new ColorDrawable(
                                    Color.TRANSPARENT), drawable});
                            ((TransitionDrawable) drawable).startTransition(FADE_IN_TIME);
                        }
                        setImageDrawableFromLoader(mRefView.get(), drawable, true);
                    } else if (realResource instanceof GifResource) {
                        // Each decoded frame is wrapped like a bitmap and set on the view only
                        // while the view is attached, so frames after detach are dropped.
                        mGifPlayer = new MyGifPlayer(((GifResource) realResource).get());
                        mGifPlayer.setListener(new AnimableListener() {
                            @Override
                            public void onFrameReady(Bitmap bmp, int frameIndex, int frameCount) {
                                if (mRefView.get() != null && ViewCompat.isAttachedToWindow(mRefView
                                        .get
                                        ())) {
                                    Drawable drawable = maybeWrapTransformationAndScale(imgSource,
                                            bmp);
                                    setImageDrawableFromLoader(mRefView.get(), drawable, true);
                                }
                            }
                        });
                        mGifPlayer.start();
                    }
                    // Stored even when the resource is neither bitmap nor gif; then nothing was
                    // drawn, but it is still released on the next change.
                    mResource = resource;
                }
            }
        }
    }

    /**
     * Counting resources give back their count, stopping the gif player first when they wrap a
     * gif; any other resource is recycled directly. Null does nothing.
     */
    private void release(Resource releaseResource) {
        if (releaseResource != null) {
            if (releaseResource instanceof CountingResource) {
                Resource realResource = ((CountingResource) releaseResource).getWrapResource();
                if (realResource instanceof GifResource && mGifPlayer != null) {
                    // The listener is cleared before stopping, so the player holds no callback
                    // into this target.
                    mGifPlayer.setListener(null);
                    mGifPlayer.stop();
                    mGifPlayer = null;
                }

                ((CountingResource) releaseResource).release(3);
            } else {
                releaseResource.recycle();
                log("imageloader recycle !!!! " + releaseResource.getClass());
            }
        }
    }

    /**
     * isTargetResource is true for loaded bitmaps and gif frames and false for placeholders.
     */
    protected abstract void setImageDrawableFromLoader(T view, Drawable drawable,
                                                       boolean isTargetResource);

    protected abstract void disableSelfScaleInternal(T view);

    /**
     * Called each time maybeWrapScale applies the request's scale type, so the view's own scaling
     * is switched off whenever a ScaleTypeDrawable wraps the image.
     */
    public void disableSelfScale() {
        if (mRefView.get() != null) {
            disableSelfScaleInternal(mRefView.get());
        }
    }

    @Override
    public boolean isRecycle() {
        return mRefView.get() == null;
    }

    @Override
    public Resources getResources() {
        return mRefView.get() != null ? mRefView.get().getResources() : null;
    }

    private Drawable maybeWrapTransformationAndScale(ImgSource imgSource, Bitmap bitmap) {
        return maybeWrapTransformationAndScale(new BitmapDrawable(bitmap), getResources(),
                imgSource);
    }

    /**
     * Order matters: scaling wraps first, the transformation receives the scaled drawable, and the
     * debug overlay is outermost.
     */
    private Drawable maybeWrapTransformationAndScale(Drawable drawable, Resources res,
                                                     ImgSource imgSource) {
        Drawable targetDrawable = maybeWrapScale(drawable);
        targetDrawable = maybeWrapTransformation(targetDrawable);
        return maybeWrapDebuggable(targetDrawable, res, imgSource);
    }

    private Drawable maybeWrapDebuggable(Drawable drawable, Resources res, ImgSource imgSource) {
        boolean debug;
        ImageLoader.Debuggable globalDebuggable = ImageLoader.getGlobalDebuggable();
        // Global IGNORE with request info defers to the request's mDebuggable. In every other case
        // only global TRUE enables the overlay, so IGNORE without request info gives false.
        if (globalDebuggable == ImageLoader.Debuggable.IGNORE && getRequestInfo() != null) {
            debug = getRequestInfo() == null ? false : getRequestInfo().mDebuggable;
        } else {
            debug = globalDebuggable == ImageLoader.Debuggable.TRUE;
        }
        return debug ? new DebugDrawable(drawable, res, imgSource) : drawable;
    }

    private Drawable maybeWrapTransformation(Drawable drawable) {
        return getRequestInfo() != null && getRequestInfo().mTransformation != null ? getRequestInfo()
                .mTransformation.transform(drawable) : drawable;
    }

    private Drawable maybeWrapScale(Drawable drawable) {
        Drawable result;
        // Wraps only when the request enables scaling, using its scale type and focus point.
        if (getRequestInfo() != null && getRequestInfo().mUseScale) {
            ScaleTypeDrawable scaleTypeDrawable = new ScaleTypeDrawable(drawable,
                    getRequestInfo().mScaleType);
            result = scaleTypeDrawable;
            scaleTypeDrawable.setFocusPoint(getRequestInfo().mScaleFocus);
            disableSelfScale();
        } else {
            result = drawable;
        }
        return result;
    }

    private Drawable maybeWrapScalePlaceholder(Drawable drawable) {
        return maybeWrapScale(drawable);
    }

    private void log(String log) {
    }

}
