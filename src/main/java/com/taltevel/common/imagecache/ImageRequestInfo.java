/*
 * Immutable snapshot of one request's settings, built by ImageRequestCreator at its terminal call.
 * Every field is public final and set once in the constructor. The constructor only assigns, so
 * the failure map and focus point are shared with the creator rather than copied. Later
 * failureImage calls on the same creator still write into the shared map.
 */
package com.taltevel.common.imagecache;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.drawable.ScalingUtils;
import com.taltevel.common.imagecache.transform.Transformation;

import java.util.Map;

public class ImageRequestInfo {

	/**
	 * Non-null when built by ImageRequestCreator, whose prepareDefaultParams substitutes a
	 * SimpleResultCallback for null.
	 */
	@NonNull
	public final LoadResultCallback mProcessCallback;

	@Nullable
	public final String mUrl;

	@Nullable
	public final HttpDownloadListener mHttpDownloadListener;

	@Nullable
	public final Transformation mTransformation;

	public final boolean mAsync;

	public final Drawable mPlaceholder;

	public final PlaceHolderCallback mPlaceHolderCallback;

	public final String mMd5;

	//期望加载至内存的图片的宽
	public final int mReqWidth;

	//期望加载至内存的图片的高
	public final int mReqHeight;

	@Nullable
	public final Map<ErrorType, Drawable> mFailureDrawableMap;

	public final boolean mUseScale;

	public final ScalingUtils.ScaleType mScaleType;

	/**
	 * Defaults to (0.5, 0.5) on the creator; only its scaleFocusCrop path replaces it with caller
	 * coordinates.
	 */
	@NonNull
	public final PointF mScaleFocus;

	public final boolean mUseSecondDiskCache;

	//是否启动debug
	public final boolean mDebuggable;

	//适配imageview的内部大小
	public final boolean mFit;

	public final boolean mFadeIn;

	public final boolean mIgnoreDiskCache;

	@Nullable
	public final PostProcessor mPostProcessor;

	/**
	 * False only for requests started through the intoNoCache variants, which also set
	 * mResourceClass to Bitmap.class or InputStream.class; otherwise the class is null.
	 */
	public final boolean mCacheable;

	public final Class<?> mResourceClass;

    public final boolean mDecodeAsGif;
    public final boolean mDecodeGifFailedThrowException;
    /**
     * -1 when the creator's timeout() was not called.
     */
    public final int mConnectionTimeoutMs;
    public final int mReadTimeoutMs;

	public ImageRequestInfo(@Nullable String url, @NonNull LoadResultCallback processCallback,
			HttpDownloadListener downloadListener,
			@Nullable Transformation transformation, PlaceHolderCallback placeHolderCallback,
			String md5, Drawable placeholder, Map<ErrorType, Drawable> failureDrawableMap,
			boolean async, int reqWidth, int reqHeight,
			boolean useScale, ScalingUtils.ScaleType scaleType, @NonNull PointF scaleFocus,
			boolean useSecondDiskCache, boolean debuggable, boolean fit, boolean alphaIn,
			boolean ignoreDiskCache, PostProcessor postProcessor, boolean cacheable,
			Class<?> resourceClass, boolean decodeAsGif, boolean decodeGifFailedThrowException,
            int connectionTimeoutMs, int readTimeoutMs) {

		mUrl = url;
		mProcessCallback = processCallback;
		mHttpDownloadListener = downloadListener;
		mTransformation = transformation;
		mAsync = async;
		mPlaceholder = placeholder;
		mPlaceHolderCallback = placeHolderCallback;
		mMd5 = md5;
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		mFailureDrawableMap = failureDrawableMap;
		mUseScale = useScale;
		mScaleType = scaleType;
		mScaleFocus = scaleFocus;
		mUseSecondDiskCache = useSecondDiskCache;
		mDebuggable = debuggable;
		mFit = fit;
		// The alphaIn argument is the creator's fade-in flag.
		mFadeIn = alphaIn;
		mIgnoreDiskCache = ignoreDiskCache;
		mPostProcessor = postProcessor;
		mCacheable = cacheable;
		mResourceClass = resourceClass;
		mDecodeAsGif = decodeAsGif;
		mDecodeGifFailedThrowException = decodeGifFailedThrowException;
        mConnectionTimeoutMs = connectionTimeoutMs;
        mReadTimeoutMs = readTimeoutMs;
	}

}
