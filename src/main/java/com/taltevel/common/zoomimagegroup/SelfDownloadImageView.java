/*
 * Shows an image loaded from a URL through ImageLoader, switching between a loading layout and a
 * retry layout that the caller supplies. setImageSrcUrl starts a load unless the same URL has
 * already been shown. The custom view target sends the final drawable through setResultBmp, which
 * hides the loading layout, sets the bitmap and marks the view as downloaded. On failure the
 * listeners are told and the retry layout appears; tapping it requests the stored URL again.
 * mHasDownloaded and mImageSrcUrl are the state these paths share.
 */
package com.taltevel.common.zoomimagegroup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltevel.common.imagecache.ErrorType;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.LoadResultCallback;
import com.taltevel.common.imagecache.drawable.ForwardingDrawable;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.imagecache.target.RecyclingImageViewTarget;
import com.taltevel.common.imagecache.target.ViewTarget;

public class SelfDownloadImageView extends RecyclingImageView {
	protected Context mContext;

	// 图片Url
	protected String mImageSrcUrl = null;

	protected GetImageStatusListener mStatusListener = null;

	private ImageDetailViewPagerAdapter.DownLoadImageErrorListener mDownLoadImageErrorListener = null;

	private ImageDetailViewPagerAdapter.HasDownloadImageListener mHasDownloadImageListener = null;

	protected ImageDetailViewPagerAdapter.DismissOnLongClickListener mDismissOnLongClickListener = null;

	/**
	 * Set to true only in setResultBmp and false when a new load starts, so it tells
	 * setImageSrcUrl whether the current URL is already on screen.
	 */
	protected boolean       mHasDownloaded = false;

	protected RelativeLayout pb_loading_layout;
	protected RelativeLayout zoom_img_retry_layout;

	// 下载完毕后应用的scaleType与背景色
	private ImageView.ScaleType resultScaleType = null;
	/**
	 * -1 means no background is applied, since setResultBmp checks for a value of zero or more.
	 */
	private int       resultBgColor   = -1;
	protected String mGroupTag;

	/**
	 * 返回当前控件是否已有图片
	 */
	public boolean hasBitmap() {
		return getDrawable() != null;
	}

    public SelfDownloadImageView(Context context) {
        super(context);
        mContext = context;
    }

    public SelfDownloadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    protected int mOnConfigurationChanged = 0;

    protected int mCurrentConfigurationChanged = 0;

    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 初始化方向
		Configuration cf = getResources().getConfiguration();
        // Keeps the orientation seen when the view was attached.
        mOnConfigurationChanged = cf.orientation;
	}

	public void setNormalProgressBarLayout(RelativeLayout pb_loading_layout) {
		this.pb_loading_layout = pb_loading_layout;
	}


	public void setZoomImgRetryLayout(RelativeLayout zoom_img_retry_layout) {
		this.zoom_img_retry_layout = zoom_img_retry_layout;
		// Retry shows the loading layout again and reloads the stored URL; a failed load never
		// sets mHasDownloaded, so setImageSrcUrl does not skip it.
		zoom_img_retry_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Requires setNormalProgressBarLayout to have been called first, since the loading
				// layout is used here without a null check.
				pb_loading_layout.setVisibility(View.VISIBLE);
				zoom_img_retry_layout.setVisibility(View.GONE);
				setImageSrcUrl(mImageSrcUrl);
			}
		});
	}


	private void onNormalImageDownloaded() {
		// Null-checked because the loading layout is optional.
		if(pb_loading_layout != null && pb_loading_layout.getVisibility() != View.GONE){
			pb_loading_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取当前显示的图片的Url
	 */
	public String getImageSrcUrl() {
		return mImageSrcUrl;
	}


	public void setDownLoadImageErrorListener(ImageDetailViewPagerAdapter.DownLoadImageErrorListener downLoadImageErrorListener) {
		mDownLoadImageErrorListener = downLoadImageErrorListener;
	}

	private boolean isUrlChanged(String imageSrcUrl) {
		// Null-aware inequality: null to a URL, or a URL to a different value or to null, counts
		// as a change; null to null does not.
		return (mImageSrcUrl == null && imageSrcUrl != null) || (mImageSrcUrl != null && !mImageSrcUrl.equals(imageSrcUrl));
	}

	public synchronized void setImageSrcUrl(final String imageSrcUrl) {
		// Skips the load only when the view already holds a finished image for the same URL; a
		// load in progress or one that failed is started again.
		if (!mHasDownloaded || isUrlChanged(imageSrcUrl)) {

			// Cleared before the load so a stale true value cannot survive a switch to a new URL.
			mHasDownloaded = false;

			mImageSrcUrl = imageSrcUrl;

			ImageLoader.load(imageSrcUrl).asGif(true,false).fadeIn(false).into(this, new LoadResultCallback() {
				@Override
				public void onSuccess(String url, ImgSource source) {
					if (mHasDownloadImageListener != null) {
						// Reports the field, which holds whatever URL was set last, not
						// necessarily the one this callback was made for.
						mHasDownloadImageListener.onHasDownload(mImageSrcUrl);
					}
				}

				@Override
				public void onCancel(String url) {

				}

				@Override
				public void onError(String url, ErrorType errorType) {
					if (mDownLoadImageErrorListener != null) {
						// Uses the URL captured for this request, unlike onSuccess.
						mDownLoadImageErrorListener.onDownLoadImageError(imageSrcUrl);
					}

					if (mStatusListener != null) {
						mStatusListener.onImageRecvError(SelfDownloadImageView.this, imageSrcUrl);

					}
					// The loading and retry layouts are both optional, so each one is
					// null-checked.
					if (pb_loading_layout != null) {
						pb_loading_layout.setVisibility(View.GONE);
					}
					if (zoom_img_retry_layout != null) {
						zoom_img_retry_layout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}


	public void setGroupTag(String tag) {
		mGroupTag = tag;
	}


	/**
	 * Runs for the target resource only, through the view target below; this is where the view
	 * counts as downloaded.
	 */
	protected void setResultBmp(Bitmap bm) {

        onNormalImageDownloaded();

        // Receives null when findBitmap cannot unwrap the drawable to a bitmap.
        setImageBitmap(bm);
		mHasDownloaded = true;
        if (resultScaleType != null)
            setScaleType(resultScaleType);
        if (resultBgColor >= 0)
            setBackgroundColor(resultBgColor);

    }

    public void setHasDownloadImageListener(ImageDetailViewPagerAdapter.HasDownloadImageListener hasDownloadImageListener) {
		mHasDownloadImageListener = hasDownloadImageListener;
	}

	public interface GetImageStatusListener {
		public void onImageReceiving(SelfDownloadImageView view, Object obj, int status, int numsAll);

		public void onImageRecvOK(SelfDownloadImageView view, Bitmap bm);

		public void onImageRecvError(SelfDownloadImageView view, Object obj);
	}

	@Override
	protected ViewTarget<RecyclingImageView> initViewTarget() {
		return new RecyclingImageViewTarget(this) {
			@Override
			public void onResourceReady(@NonNull Resource resource, ImgSource imgSource) {
				super.onResourceReady(resource, imgSource);
			}

			@Override
			protected void setImageDrawableFromLoader(RecyclingImageView view, Drawable drawable, boolean isTargetResource) {
				// Only the final image goes through setResultBmp; any other drawable from the
				// loader is set directly, leaving mHasDownloaded and the loading layout unchanged.
				if (isTargetResource) {
					setResultBmp(findBitmap(drawable));
				} else {
					view.setImageDrawableFromLoader(drawable);
				}
			}

			// Unwraps ForwardingDrawable layers by recursing on getCurrent until it reaches a
			// BitmapDrawable; any other drawable type yields null.
			Bitmap findBitmap(Drawable drawable) {
				if (drawable instanceof ForwardingDrawable) {
					return findBitmap(drawable.getCurrent());
				} else if (drawable instanceof BitmapDrawable){
					return ((BitmapDrawable)drawable).getBitmap();
				}
				return null;
			}
		};
	}
}
