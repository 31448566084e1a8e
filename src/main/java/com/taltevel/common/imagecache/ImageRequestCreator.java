/*
 * Fluent builder for one image request: each configuration method stores a field and returns this.
 * A terminal call (fetch, into or an intoNoCache variant) snapshots every field into an
 * ImageRequestInfo and passes it, with a target, to
 * ImageFetcher.getInstance().loadImageWithRequest. Before the snapshot, prepareDefaultParams swaps
 * a null callback for a SimpleResultCallback. into for a view target first cancels any parked
 * request for that View. When fitting is on with no explicit size and the View still reports a
 * zero width or height, it parks this creator in ImageLoader instead of loading. Fields are not
 * reset after a terminal call, so a reused creator carries earlier settings forward.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.drawable.ScalingUtils;
import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.resource.InputStreamResource;
import com.taltevel.common.imagecache.target.AbsViewTarget;
import com.taltevel.common.imagecache.target.NoCacheTarget;
import com.taltevel.common.imagecache.target.NullableTarget;
import com.taltevel.common.imagecache.target.Target;
import com.taltevel.common.imagecache.transform.Transformation;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageRequestCreator {

	/**
	 * Only the intoNoCache overloads that take an async flag change this default.
	 */
	boolean mAsync = true;
	Drawable mPlaceholder;
	PlaceHolderCallback mPlaceHolderCallback;
	String mMd5;
	/**
	 * Zero until size() is called. Zero means no explicit size, so fitting falls back to the
	 * View's size.
	 */
	int mReqWidth;
	int mReqHeight;
	Map<ErrorType, Drawable> mFailureDrawableMap;
	/**
	 * The scale type and focus take effect only once scale or scaleFocusCrop sets this. The focus
	 * defaults to the centre (0.5, 0.5) and matters for FOCUS_CROP.
	 */
	boolean mUseScale = false;
	ScalingUtils.ScaleType mScaleType = ScalingUtils.ScaleType.FIT_XY;
	PointF mScaleFocus = new PointF(0.5f, 0.5f);
	boolean mUseSecondDiskCache = false;
	boolean mDebuggable = false;
	boolean mFit = true;
	boolean mFadeIn = true;
	String mUrl;
	HttpDownloadListener mHttpDownloadListener;
	Transformation mTransformation;
	PostProcessor mPostProcessor;
	private boolean mIgnoreDiskCache;
	/**
	 * Only the intoNoCache variants clear this and set mResourceClass; normal into and fetch leave
	 * it true and the class null.
	 */
	private boolean mCacheable = true;
	private Class<?> mResourceClass;
	LoadResultCallback mResultCallback;
    boolean mDecodeAsGif;
    boolean mDecodeGifFailedThrowException;
    /**
     * Both stay -1 until timeout() is called and go into ImageRequestInfo as they are.
     */
    int mConnectionTimeoutMs = -1;
    int mReadTimeoutMs = -1;

	public ImageRequestCreator(@NonNull String url) {
		mUrl = url;
	}

	public ImageRequestCreator httpDownloadListener(@NonNull HttpDownloadListener downloadListener) {
		mHttpDownloadListener = downloadListener;
		return this;
	}

	//设置加载时图片
	public ImageRequestCreator placeholder(@DrawableRes int resId) {
		// Any Throwable from the lookup is swallowed, and the earlier placeholder, or null, stays
		// in place.
		try{
			mPlaceholder = ImageFetcher.getInstance().mResources.getDrawable(resId);
		}catch(Throwable e){
		}
		return this;
	}

	public ImageRequestCreator placeholder(Drawable drawable) {
		mPlaceholder = drawable;
		return this;
	}

	public ImageRequestCreator placeholderCallback(PlaceHolderCallback callback){
		mPlaceHolderCallback = callback;
		return this;
	}

	//设置加载失败时图片
	public ImageRequestCreator failureImage(@DrawableRes int resId) {
		// Unlike placeholder(int), a failed lookup here is not caught and reaches the caller; the
		// drawable is registered for every ErrorType.
		Drawable drawable = ImageFetcher.getInstance().mResources.getDrawable(resId);
		putFailureImage(drawable, ErrorType.values());
		return this;
	}

	public ImageRequestCreator failureImage(@NonNull Drawable drawable) {
		putFailureImage(drawable, ErrorType.values());
		return this;
	}

	public ImageRequestCreator failureImage(@NonNull Drawable drawable, ErrorType ...errorTypes) {
		putFailureImage(drawable, errorTypes);
		return this;
	}

	public ImageRequestCreator failureImage(@DrawableRes int resId, ErrorType ...errorTypes){
		Drawable drawable = ImageFetcher.getInstance().mResources.getDrawable(resId);
		putFailureImage(drawable, errorTypes);
		return this;
	}

	/**
	 * Creates the map on first use; later calls overwrite per type. For example, failureImage(a)
	 * followed by failureImage(b, t) leaves t mapped to b and every other type mapped to a. An
	 * empty type list still creates the map but adds nothing.
	 */
	private void putFailureImage(Drawable drawable, ErrorType[] errorTypes) {
		if (mFailureDrawableMap == null) {
			mFailureDrawableMap = new HashMap<ErrorType, Drawable>();
		}
		for (ErrorType et : errorTypes) {
			mFailureDrawableMap.put(et, drawable);
		}
	}

	//设置图片md5值
	@Deprecated
	public ImageRequestCreator md5(String md5) {
		mMd5 = md5;
		return this;
	}

	//设置加载图片的尺寸
	public ImageRequestCreator size(int reqWidth, int reqHeight) {
		// Both sides must be positive: size(0, 100) throws, so a zero size can only mean the value
		// was never set.
		if (reqWidth <= 0 || reqHeight <= 0) {
			throw new IllegalArgumentException("reqWidth and reqHeight must upper than zero");
		}
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		return this;
	}

	/**
	 * 变换接口
	 */
	public ImageRequestCreator transformation(Transformation transformation) {
		mTransformation = transformation;
		return this;
	}

	/**
	 * 后处理接口,用于对结果Bitmap的后续处理
	 */
	public ImageRequestCreator processor(PostProcessor postprocessor) {
		mPostProcessor = postprocessor;
		return this;
	}

	public ImageRequestCreator scale(ScalingUtils.ScaleType scaleType) {
		// FOCUS_CROP needs a focus point, so only scaleFocusCrop may select it.
		if (scaleType == ScalingUtils.ScaleType.FOCUS_CROP) {
			throw new IllegalArgumentException("FOCUS_CROP must use method scaleFocusCrop");
		}
		mUseScale = true;
		mScaleType = scaleType;
		return this;
	}

	/**
	 * @param x x must between 0 and 1, image focus width position x
	 * @param y y must between 0 and 1, image focus width position y
	 */
	public ImageRequestCreator scaleFocusCrop(float x, float y) {
		// Bounds are inclusive: (0, 1) is accepted, while (1.2, 0.5) throws on x before y is
		// checked.
		if (x < 0.f || x > 1.f) {
			throw new IllegalArgumentException("x must between 0 and 1");
		}
		if (y < 0.f || y > 1.f) {
			throw new IllegalArgumentException("y must between 0 and 1");
		}
		mUseScale = true;
		mScaleType = ScalingUtils.ScaleType.FOCUS_CROP;
		mScaleFocus = new PointF(x, y);
		return this;
	}

	//是否启动二级缓存
	public ImageRequestCreator secondDiskCache(boolean useSecondDiskCache) {
		mUseSecondDiskCache = useSecondDiskCache;
		return this;
	}

	//是否启动debug
	public ImageRequestCreator debug(boolean debuggable) {
		mDebuggable = debuggable;
		return this;
	}

	/**
	 * 是否忽略硬盘缓存
	 * @param ignoreDiskCache 	为true时忽略硬盘缓存
	 */
	public ImageRequestCreator ignoreDiskCache(boolean ignoreDiskCache) {
		mIgnoreDiskCache = ignoreDiskCache;
		return this;
	}

	//适配imageview的内部大小
	public ImageRequestCreator fit() {
		// mFit already defaults to true, so this only undoes an earlier unfit().
		mFit = true;
		return this;
	}

	//不适配imageview的内部大小
	public ImageRequestCreator unfit() {
		mFit = false;
		return this;
	}

	public ImageRequestCreator fadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
		return this;
	}

    /** 以Gif形式decode，decode失败作为错误处理 */
    public ImageRequestCreator asGif(){
        // Same as asGif(true, true): decode as GIF and report a failed GIF decode as an error.
        return asGif(true, true);
    }

    /**
     *
     * @param decodeGifFailedThrowException gif解码失败是否作为错误抛出
     * */
    public ImageRequestCreator asGif(boolean asGif, boolean decodeGifFailedThrowException){
        mDecodeAsGif = asGif;
        mDecodeGifFailedThrowException = decodeGifFailedThrowException;
        return this;
    }

    public ImageRequestCreator timeout(int connectionTimeout, int readTimeout){
        mConnectionTimeoutMs = connectionTimeout;
        mReadTimeoutMs = readTimeout;
        return this;
    }

	//-----------异步请求---------------
	public void fetch(){
		fetch(null);
	}
	/**
	 * The NullableTarget gets the requested size, which is 0 by 0 when size() was not called.
	 */
	public void fetch(LoadResultCallback resultCallback){
		mResultCallback = resultCallback;
		prepareDefaultParams();
		ImageRequestInfo cfg = new ImageRequestInfo(mUrl, mResultCallback,
				mHttpDownloadListener, mTransformation, mPlaceHolderCallback, mMd5, mPlaceholder,
				mFailureDrawableMap, mAsync, mReqWidth, mReqHeight, mUseScale, mScaleType, mScaleFocus,
				mUseSecondDiskCache, mDebuggable, mFit, mFadeIn, mIgnoreDiskCache, mPostProcessor,
				mCacheable, mResourceClass, mDecodeAsGif, mDecodeGifFailedThrowException,
                mConnectionTimeoutMs, mReadTimeoutMs);
		NullableTarget target = new NullableTarget();
		target.setWidth(mReqWidth);
		target.setHeight(mReqHeight);
		ImageFetcher.getInstance().loadImageWithRequest(target, cfg);
	}

	//---------------加载为BitmapDrawable----------------------
	/**
	 * 必然以异步形式加载
	 */
	public void intoNoCacheBitmap(NoCacheTarget<BitmapResource> target) {
		intoNoCacheBitmap(target, null);
	}

	public void intoNoCacheBitmap(NoCacheTarget<BitmapResource> target, LoadResultCallback resultCallback) {
		// Turns caching off and asks for a Bitmap resource. It keeps the current mAsync, which is
		// true unless an async overload changed it earlier on this creator.
		mCacheable = false;
		mResourceClass = Bitmap.class;
		into(target, resultCallback);
	}

	public void intoNoCacheBitmap(boolean async, NoCacheTarget<BitmapResource> target, LoadResultCallback resultCallback) {
		mCacheable = false;
		mAsync = async;
		mResourceClass = Bitmap.class;
		into(target, resultCallback);
	}

	//---------------加载为inputstream----------------------
	/**
	 * 必然以异步形式加载
	 */
	public void intoNoCacheInputStream(NoCacheTarget<InputStreamResource> target) {
		intoNoCacheInputStream(target, null);
	}

	public void intoNoCacheInputStream(NoCacheTarget<InputStreamResource> target, LoadResultCallback resultCallback) {
		mCacheable = false;
		// Same as the Bitmap variant, but requests an InputStream resource.
		mResourceClass = InputStream.class;
		into(target, resultCallback);
	}

	public void intoNoCacheInputStream(boolean async, NoCacheTarget<InputStreamResource> target, LoadResultCallback resultCallback) {
		mCacheable = false;
		mAsync = async;
		mResourceClass = InputStream.class;
		into(target, resultCallback);
	}

	//--------------目标为ViewTarget(imagview)关联的异步加载------------
	public void into(@NonNull AbsViewTarget viewTarget) {
		into(viewTarget, null);
	}

	public void into(@NonNull AbsViewTarget viewTarget, LoadResultCallback resultCallback) {
		// Cancelling first means an earlier parked request for this View can no longer fire,
		// whether or not this call parks again.
		ImageLoader.cancelPendingRequest(viewTarget.getView());
		//需要适配View尺寸但未指定尺寸时，检查View是否已有尺寸
		if (mFit && (mReqWidth == 0 || mReqHeight == 0)) {
			int w = viewTarget.getWidth();
			int h = viewTarget.getHeight();
			if (w == 0 || h == 0) {//View尺寸尚未确定，先挂起请求
                // Parking returns before mResultCallback is set; the callback travels with the
                // parked entry instead. For example, with fit on and size unset, a View of width 0
                // parks, while a View of 300 by 200 loads now.
                pendingRequest(viewTarget, resultCallback);
                return;
			}
		}
		mResultCallback = resultCallback;
		prepareDefaultParams();
		ImageRequestInfo cfg = new ImageRequestInfo(mUrl, mResultCallback,
				mHttpDownloadListener, mTransformation, mPlaceHolderCallback, mMd5, mPlaceholder,
				mFailureDrawableMap, mAsync, mReqWidth, mReqHeight, mUseScale, mScaleType, mScaleFocus,
				mUseSecondDiskCache, mDebuggable, mFit, mFadeIn, mIgnoreDiskCache, mPostProcessor,
				mCacheable, mResourceClass, mDecodeAsGif, mDecodeGifFailedThrowException,
                mConnectionTimeoutMs, mReadTimeoutMs);
		ImageFetcher.getInstance().loadImageWithRequest(viewTarget, cfg);
	}

	//-----------------公共方法--------------------
	private void into(@NonNull Target target){
		into(target, null);
	}
	private void into(@NonNull Target target, LoadResultCallback resultCallback) {
		mResultCallback = resultCallback;
		prepareDefaultParams();
		ImageRequestInfo cfg = new ImageRequestInfo(mUrl, mResultCallback,
				mHttpDownloadListener, mTransformation, mPlaceHolderCallback, mMd5, mPlaceholder,
				mFailureDrawableMap, mAsync, mReqWidth, mReqHeight, mUseScale, mScaleType, mScaleFocus,
				mUseSecondDiskCache, mDebuggable, mFit, mFadeIn, mIgnoreDiskCache, mPostProcessor,
				mCacheable, mResourceClass, mDecodeAsGif, mDecodeGifFailedThrowException,
                mConnectionTimeoutMs, mReadTimeoutMs);
		ImageFetcher.getInstance().loadImageWithRequest(target, cfg);
	}

	/**
	 * Guarantees a non-null callback for ImageRequestInfo's mProcessCallback.
	 */
	private void prepareDefaultParams(){
		if (mResultCallback == null) {
			mResultCallback = new SimpleResultCallback();
		}
	}

	//挂起请求，待ImageView/ViewTarget视图宽高确定后再触发一次请求
	private void pendingRequest(AbsViewTarget viewTarget, LoadResultCallback resultCallback) {
		ImageLoader.pendingRequest(this, viewTarget, resultCallback);
	}
}
