package com.taltevel.common.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.resource.CountingResource;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.resource.ResourceFactory;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.imagecache.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base loader. It looks in the memory cache on the calling thread, then loads from disk or network
 * on a shared pool of worker threads and delivers the result on the main thread. Subclasses fetch
 * the network stream through processBitmap.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";

    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;
    
    /**
     * Static, so all ImageWorker instances share these three threads.
     */
    private static ExecutorService sNetExecutors = Executors.newFixedThreadPool(3, new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND));
    /**
     * Async results are posted here, so Target and callback methods run on the main thread.
     */
    private static Handler sHandler = new  Handler(Looper.getMainLooper());

    private ImageCache mImageCache;
    private ImageCache.ImageCacheParams mImageCacheParams;

    // 根据uri获取 loadingLock
    private final Map<String, ReentrantLock> mUriLocks = new WeakHashMap<String, ReentrantLock>();

    // Used to pause/resume run
    protected boolean mPauseWork = false;
    /**
     * Monitor for mPauseWork. Workers wait on it in waitPause; setPauseWork(false) and onCancelled
     * wake them.
     */
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    /**
     * 
     * <br/>Description: Creates an ImageWorker to creates tasks that fetch and decode images.
     */
    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    public Resources getResources() {
        return mResources;
    }
    
    /**
     * 从网络加载图片
     * @param object
     * @param imageView
     */
    public void loadImage(Object object, RecyclingImageView imageView) {
        loadImage(object, imageView, null);
    }

    public void loadImage(Object object, LoadResultCallback processCallback) {
        loadImage(object, null, processCallback);
    }
    
    public void loadImage(Object object, RecyclingImageView imageView, LoadResultCallback processCallback) {
        loadImage(object, imageView, processCallback, null);
    }
    
    /**
     * A memory hit is delivered before this returns. If a task for the same URL is already
     * attached and not cancelled, no new task starts and this request's callbacks are never
     * called; the running task reports to the callback of its own request.
     */
    public void loadImageWithRequest(@NonNull final Target target, @NonNull final ImageRequestInfo request) {
        // 存request 和 url
        target.setRequestInfo(request);

        String url = request.mUrl;
        
        // 如果url是空，取消之前的请求
        if (TextUtils.isEmpty(url)) {
            cancelCurrentTask(target);
            if(!setFailureImage(target, request, ErrorType.EmptyUrl)){
                setPlaceholder(target, request);
            }
            request.mProcessCallback.onError(url, ErrorType.EmptyUrl);
            return;
        }

        String cacheKey = null;
        CountingResource<?> resource = null;

        // 检查缓存中是否存在此图
        cacheKey = createCacheKey(target, request);
        // mImageCache is null until setImageCache and after closeCache; non-cacheable requests
        // never read the memory cache.
        if (mImageCache != null && request.mCacheable) {
            resource = mImageCache.getResourceFromMemCache(cacheKey);
        }

        if (resource != null) {
            // 如果从缓存中获取的图片不为空，取消之前的网络下载请求
            cancelCurrentTask(target);
            target.onResourceReady(resource, ImgSource.MemCache);
            request.mProcessCallback.onSuccess(url, ImgSource.MemCache);
        } else if (cancelPotentialWork(target)) {
            // 如果之前的请求与当前不同则取消，否则沿用进行中的请求
            processLoadFromDiskOrNet(target, request, cacheKey, new LoadFromDiskOrNetCallback() {

                @Override
                public void onSuccess(Resource<?> resource, ImgSource imgSource) {
                    target.onResourceReady(resource, imgSource);
                    // Detaching the finished task lets the next load on this target start fresh.
                    // onCancel does not detach.
                    target.clearTask();
                    request.mProcessCallback.onSuccess(request.mUrl, imgSource);
                }

                @Override
                public void onFail(ErrorType errorType) {
                    setFailureImage(target, request, errorType);
                    target.clearTask();
                    request.mProcessCallback.onError(request.mUrl, errorType);
                }

                @Override
                public void onCancel() {
                    request.mProcessCallback.onCancel(request.mUrl);
                }
            });
        }
    }


    /**
     * Sets the cancel flag and detaches the task. Work already running still finishes, but then
     * reports onCancel.
     */
    private void cancelCurrentTask(@NonNull Target target) {
        if (target.getTask() != null) {
            target.getTask().cancel();
            target.clearTask();
        }
    }
    
    /**
     * 
     * @param target
     * @param request
     */
    private void setPlaceholder(@NonNull Target target, @NonNull ImageRequestInfo request){
        target.setPlaceholder(request.mPlaceholder);
    }
    
    /**
     * Returns true only when a drawable is mapped to errorType; the empty-URL path then skips the
     * placeholder.
     */
    private static boolean setFailureImage(@NonNull Target target, @NonNull ImageRequestInfo request, ErrorType errorType){
        if(request.mFailureDrawableMap == null || target == null){
            return false;
        }
        Drawable drawable = request.mFailureDrawableMap.get(errorType);
        if(drawable != null){
            target.setPlaceholder(drawable);
            return true;
        }
        return false;
    }

    private String createCacheKey(@NonNull Target target, @NonNull ImageRequestInfo request) {
        String cacheKey;
        // The variant without a StringBuilder is used only on the main thread; other threads pass
        // a new builder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cacheKey = CacheKeyFactory.createMemCacheKey(target, request);
        } else {
            cacheKey = CacheKeyFactory.createMemCacheKey(target, request, new StringBuilder());
        }
        return cacheKey;
    }

    /**
     * 
     * <br/>Description:
     * 
     * @param target
     * @param request
     * @param cacheKey
     * @param callback
     */
    private void processLoadFromDiskOrNet(Target target, @NonNull ImageRequestInfo request, String cacheKey, LoadFromDiskOrNetCallback callback) {
        // The task is stored on the target before it starts, so cancelPotentialWork and cancelWork
        // can reach it.
        BitmapWorkerTask task = new BitmapWorkerTask(request, cacheKey, ImageSizePolicy.getWidth(target, request),
                ImageSizePolicy.getHeight(target, request), getLockForUri(request.mUrl), callback);
        // Store the task in the target, so we can cancel it later
        target.setTask(task);
        if (request.mAsync) {
            setPlaceholder(target, request);
            
            if (request.mPlaceHolderCallback != null) {
                request.mPlaceHolderCallback.onSetPlaceHolder();
            }
            task.executeOnExecutor();
        } else {
            // Runs the load and delivery on the calling thread, blocking on the URL lock and disk
            // or network I/O; no placeholder is shown.
            task.executeSync();
        }
    }

    /**
     * 从网络加载图片
     * @param object
     * @param imageView
     */
    public void loadImage(Object object, RecyclingImageView imageView, LoadResultCallback processCallback,
            HttpDownloadListener httpDownloadListener) {
        // A null object becomes the text "null", which is not empty and so goes to the network
        // path.
        ImageLoader.load(String.valueOf(object))
                .httpDownloadListener(httpDownloadListener)
                .into(imageView, processCallback);
    }

    /**
     * Set the {@link ImageCache} object to use with this ImageWorker.
     * 
     * @param cacheParams
     */
    public void setImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        // The memory cache is usable at once; disk cache setup is queued on a background thread.
        mImageCache = ImageCache.getInstance(mImageCacheParams);

        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }
    
    /*
     * Cancels any pending work attached to Target
     */
    public void cancelWork(Target target) {
        // Only sets the cancel flag; unlike cancelCurrentTask, the task stays attached to the
        // target.
        final BitmapWorkerTask bitmapWorkerTask = target.getTask();
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel();
        }
    }

    /*
     * Returns true if the current work has been canceled or if there was no work in progress on this image view. Returns false if the work in progress deals with the same request as target. The work is
     * not stopped in that case.
     */
    public static boolean cancelPotentialWork(@NonNull Target target) {
        // Example: a running task for "a" on a target whose request is now "b" is cancelled, and
        // the result is true. If the target's request is still "a", the result is false and the
        // task keeps running.
        final BitmapWorkerTask bitmapWorkerTask = target.getTask();

        final String url;
        if (bitmapWorkerTask != null) {
            url = bitmapWorkerTask.mRequest.mUrl;

            if (TextUtils.isEmpty(url) || bitmapWorkerTask.isCancelled() || isNotSameTask(target, url)) {
                bitmapWorkerTask.cancel();
                target.clearTask();
                
                ImageLog.i("cancelPotentialWork - cancelled work for " + target.hashCode() + ", " + url);
            } else {
                ImageLog.i("cancelPotentialWork - already in progress " + target.hashCode() + ", " + url);
                return false;
            }
        }else{
            ImageLog.i("cancelPotentialWork - task = null " + target.hashCode() + ", " + (target.getRequestInfo() != null ? target.getRequestInfo().mUrl : " null"));
        }
        return true;
    }

    private static boolean isNotSameTask(@NonNull Target target, String url) {
        // False when the target has no request info, so the running task is kept.
        return target.getRequestInfo() != null && !url.equals(target.getRequestInfo().mUrl);
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary measure to improve performance. For example background work could be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep scrolling smooth.
     * <p>
     * If work is paused, be sure setPauseWork(false) is called again before your fragment or activity is destroyed (for example during {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            // Only resuming needs a wake-up. Waiters re-check the flag, so setting it needs none.
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * 根据uri获取 loadingLock
     * 
     * @param uri
     * @return
     */
    synchronized ReentrantLock getLockForUri(String uri) {
        // One lock per URL, so tasks for the same URL run doInBackground one after another. The
        // later task then finds the earlier result in the memory cache.
        ReentrantLock loadingLock = mUriLocks.get(uri);
        if (loadingLock == null) {
            loadingLock = new ReentrantLock();
            mUriLocks.put(uri, loadingLock);
        }
        return loadingLock;
    }

    /**
     * Initializes the disk cache. Note that this includes disk access so this should not be executed on the main/UI thread. By default an ImageCache does not initialize the disk cache when it is created,
     * instead you should call initDiskCache() to initialize it on a background thread.
     */
    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // Later loads skip both memory and disk caches until setImageCache is called again.
            mImageCache = null;
        }

        clearUrlLocks();
    }

    private synchronized void clearUrlLocks() {
        // Tasks already holding a lock keep it; later calls create new locks.
        mUriLocks.clear();
    }

    /**
     * Clears the image cache used internally to cache the work done by this ImageWorker.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * Flushes the disk cache associated with this ImageWorker if one exists. Note that this includes disk access so this should not be executed on the main/UI thread.
     */
    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    /**
     * Closes the disk cache associated with this ImageWorker if one exists. Note that this includes disk access so this should not be executed on the main/UI thread.
     */
    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    @Deprecated
    public void clearQueue(){
        AsyncTask.clearQueue();
    }

    /**
     * Fetches a URL's image from the http cache and reads the Bitmap; The Bitmap will be decoded subsampled according to the dimensions given.
     */
    public class BitmapWorkerTask {
        private String mCacheKey; // 图片在缓存中的key
        private LoadFromDiskOrNetCallback mCallback;
        private ReentrantLock mUriLock;
        private ImageRequestInfo mRequest;
        private int mImageWidth;
        private int mImageHeight;

        /**
         * Volatile because cancel() runs on the main thread while a worker thread reads the flag.
         */
        private volatile boolean mCancel;
        private ImgSource mImgSource;
        private ErrorType mErrorType;
        private boolean mIsError = false;
        public BitmapWorkerTask(@NonNull ImageRequestInfo request, 
                String cacheKey, 
                int imageWidth, 
                int imageHeight, 
                ReentrantLock uriLock, 
                LoadFromDiskOrNetCallback callback){
            mCacheKey = cacheKey;
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mRequest = request;
            mUriLock = uriLock;
            mCallback = callback;
        }
        
        public boolean isCancelled(){
            return mCancel;
        }
        
        public void cancel(){
            mCancel = true;
        }
        /**
         * Loads the image in the background.
         */
        protected Resource<?> doInBackground() {
            // The lock is taken before the cancel check and released in finally, even when
            // ImageLoadingException is thrown.
            mUriLock.lock();
            try{
                if(isCancelled()){
                    return null;
                }
                
                // 再次检查缓存中是否存在此图
                Resource<?> resource = null;
                // While this task waited for the lock, another task for the same URL may have
                // filled the cache.
                if (mImageCache != null && mRequest.mCacheable) {
                    resource = mImageCache.getResourceFromMemCache(mCacheKey);
                    if (resource != null) {
                        mImgSource = ImgSource.MemCache;
                        return resource;
                    }
                }
                
                // load from disk or net
                resource = doLoadImage();
                return resource;
            }catch(ImageLoadingException e){
                mIsError = true;
                mErrorType = e.mErrorType;
            }catch(RuntimeException | OutOfMemoryError e){
                // Reported as a failure too. On the pool thread it would otherwise end unseen in
                // the discarded Future.
                mIsError = true;
                mErrorType = ErrorType.DecodeFailed;
            }finally{
                mUriLock.unlock();
            }
            // Reached only after a caught failure; mIsError makes the main thread report onFail.
            return null;
        }

        private Resource<?> doLoadImage() throws ImageLoadingException{
            // May block here before any disk or network access while work is paused.
            waitPause();
            
            Resource<?> resource = null;
            // get resource from disk
            if (mImageCache != null && !isCancelled()) {
                resource = loadResourceFromDiskCache();
            }
            
            // get bitmap from net
            if (resource == null && !isCancelled()) {
                InputStreamAndFrom result = fetchInputStreamFromNetwork();
                if(result != null){
                    try{
                        if(result.mInputStream != null){
                            // The stream is closed here only when mResourceClass is set and is not
                            // an InputStream type. Otherwise it is left open for the resource.
                            resource = ResourceFactory.decodeResource(result.mInputStream, mImageWidth, mImageHeight, mImageCache, 
                                    mRequest.mResourceClass,
                                    mRequest.mDecodeAsGif, mRequest.mDecodeGifFailedThrowException);
                        }
                    }finally{
                        if(result.mInputStream != null){
                            if(mRequest.mResourceClass != null && !InputStream.class.isAssignableFrom(mRequest.mResourceClass)){
                                try{
                                    result.mInputStream.close();
                                }catch(IOException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            
            
            // 对原始的图片进行缩放等操作
            // postProcessor
            if (resource != null && !isCancelled() && resource instanceof BitmapResource) {
                // A new bitmap replaces the original, and the original goes to the pool unless it
                // is recycled. If the processor returns null or the same bitmap, the original is
                // kept.
                if(mRequest.mPostProcessor != null){
                    Bitmap originBitmap = ((BitmapResource)resource).get();
                    Bitmap bitmap = mRequest.mPostProcessor.process(originBitmap);
                    if (bitmap != null && bitmap != originBitmap) {
                        ((BitmapResource)resource).set(bitmap);
                        if(!originBitmap.isRecycled()){
                            ImageLoader.sBitmapPool.put(originBitmap);
                        }
                    }
                }
            }

            return resource;
        }
        
        private void waitPause(){
            if (mPauseWork) {
                synchronized (mPauseWorkLock) {
                    // Re-checked after every wake-up. The wait ends when work resumes, or when a
                    // wake-up finds the task cancelled.
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            // Keeps the interrupt and stops waiting.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        }
        
        private InputStreamAndFrom fetchInputStreamFromNetwork() throws ImageLoadingException{
            // The result must not be null. A null stream yields null here, so no decode happens
            // and mImgSource stays unset.
            InputStreamAndFrom result = processBitmap(mRequest, mImageWidth, mImageHeight);
            if (result.mInputStream != null) {
                mImgSource = result.mImgSource;
            } else {
                result = null;
            }
            return result;
        }
        
        @Nullable
        private Resource<?> loadResourceFromDiskCache() {
            // Decode failures are logged and yield null, so a network fetch follows. DiskCache is
            // recorded only after a successful decode.
            InputStream inputStream = mImageCache.getInputStreamFromDiskCache(mRequest.mUrl);
            Resource<?> resource = null;

            if (inputStream != null) {
                try {
                    resource = ResourceFactory.decodeResource(inputStream, mImageWidth, mImageHeight, 
                            mImageCache, mRequest.mResourceClass,
                            mRequest.mDecodeAsGif, mRequest.mDecodeGifFailedThrowException);
                    
                    mImgSource = ImgSource.DiskCache;
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    try{
                        if(mRequest.mResourceClass != null && !InputStream.class.isAssignableFrom(mRequest.mResourceClass)){
                            inputStream.close();
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
            return resource;
        }
        
        protected void onCancelled(){
            synchronized (mPauseWorkLock) {
                // Wakes any task waiting in waitPause so it can see its cancel flag.
                mPauseWorkLock.notifyAll();
            }
            mCallback.onCancel();
            
            ImageLog.i("onCancelled : " + mRequest.mUrl);
        }

        
        public void executeOnExecutor(){
            sNetExecutors.submit(new Runnable() {
                
                @Override
                public void run() {
                    // Runs on a pool thread; the cancel flag is checked again on the main thread.
                    final Resource<?> resource = doInBackground();
                    sHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            handleResultInMainThread(resource);
                        }
                    });
                }
            });
        }
        
        public void executeSync(){
            handleResultInMainThread(doInBackground());
        }
        
        /**
         * Once the image is processed, associates it to the imageView
         */
        private void handleResultInMainThread(Resource<?> resource) {
            Resource<?> wrapResource = resource;
            // If the task was cancelled, onCancel is reported instead of either the result or the
            // failure.
            if (wrapResource != null && !mIsError) {
                
                // 如果图片不是从内存中加载的，放入缓存中
                if (mImgSource != ImgSource.MemCache && mRequest.mCacheable) {
                    // Only results from disk or network are wrapped and cached. The acquire(2)
                    // here is balanced by the release(2) after delivery.
                    wrapResource = new CountingResource(wrapResource);
                    ((CountingResource)wrapResource).acquire(2);
                    if (mImageCache != null) {
                        mImageCache.addBitmapToMemCache(mCacheKey, (CountingResource)wrapResource);
                    }
                } else {
                    // 如果图片可以重用，检查图片是否被回收
                    if (wrapResource instanceof CountingResource) {
                        if(((CountingResource) wrapResource).isRecycled()){
                            ImageLog.w("restart new task " + mRequest.mUrl + ", by " + wrapResource.hashCode());
                            
                            // restart
                            new BitmapWorkerTask(mRequest, mCacheKey, mImageWidth, mImageHeight, mUriLock, mCallback).executeOnExecutor();
                            return;
                        }
                        ((CountingResource) wrapResource).acquire(10);
                    }
                }

                if(isCancelled()){
                    onCancelled();
                }else{
                    mCallback.onSuccess(wrapResource, mImgSource);
                    ImageLog.i("onSuccess : " + mRequest.mUrl);
                }

                // 释放引用
                if (wrapResource instanceof CountingResource) {
                    ((CountingResource)wrapResource).release(2);
                }

            } else {
                if(isCancelled()){
                    onCancelled();
                }else{
                    // mErrorType is null when no image was found without an exception, for example
                    // when processBitmap gave no stream.
                    mCallback.onFail(mErrorType);
                }
            }
        }
    }
    
    /**
     * A null mInputStream means nothing was found.
     */
    public static class InputStreamAndFrom{
        InputStream mInputStream;
        ImgSource mImgSource;
    }
    
    /**
     * Runs on a worker thread while holding the URL lock. It must not return null; throw
     * ImageLoadingException to report a typed error.
     */
    protected abstract InputStreamAndFrom processBitmap(ImageRequestInfo requestInfo, int reqWidth, int reqHeight) throws ImageLoadingException;
    
    /**
     * For async loads, every method is called on the main thread.
     */
    public interface LoadFromDiskOrNetCallback{
        void onSuccess(@NonNull Resource<?> resource, ImgSource imgSource);
        void onFail(ErrorType errorType);
        void onCancel();
    }

    /**
     * Runs cache operations in the background.
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be one of the MESSAGE_ codes as an Integer; any other code does
            // nothing.
            switch ((Integer)params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory{
        private final int mThreadPriority;
        public PriorityThreadFactory(int threadPriority){
            mThreadPriority = threadPriority;
        }
        
        @Override
        public Thread newThread(final Runnable runnable){
            Runnable wrapperRunnable = new Runnable() {
                
                @Override
                public void run() {
                    try{
                        // setThreadPriority applies to the calling thread, so it runs inside the
                        // new thread. A failure is ignored and the runnable still runs.
                        android.os.Process.setThreadPriority(mThreadPriority);
                    }catch(Throwable t){
                        
                    }
                    runnable.run();
                }
            };
            return new Thread(wrapperRunnable);
        }
    }
}
