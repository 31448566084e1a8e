/*
 * Builds OkHttp requests through a fluent Builder and runs them on a single static OkHttpClient
 * shared by every request. A request's settings go from Builder into an immutable EasyHttp object,
 * which Builder.call wraps with a BodyConverter in a DefaultCall; buildOkCall then turns it into
 * an okhttp3.Call. The static state is the client, the converter registry keyed by class, the
 * call-to-tag map used for cancelling, and an optional HttpStatProvider. The static initializer
 * runs first, so the client and the String and JSONObject converters exist before any static
 * method or Builder is used.
 */
package com.taltevel.common.async.http.builder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.taltevel.common.async.http.IllegalUrlException;
import com.taltevel.common.async.http.NetworkConnector;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.OkPriority;
import okhttp3.OkPriorityThreadPoolExecutor;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Simple http client.
 */

public class EasyHttp {


    /**
     * Replaced by a rebuilt client whenever an interceptor or executor is added, so calls created
     * earlier keep the client they were made with.
     */
    private static OkHttpClient sOkHttpClient;

    private static boolean sInitConverter;
    /**
     * Lookup is by exact class key, so a converter registered for a superclass is not found when a
     * subclass is asked for.
     */
    private static Map<Class<?>, BodyConverter<?>> sBodyConverterContainer = new ConcurrentHashMap<>();

    /**
     * Weak keys let an entry disappear once nothing else holds its call, so the map never keeps
     * finished calls alive. All access goes through sOkCallMapsLock because WeakHashMap is not
     * thread-safe.
     */
    private static Map<okhttp3.Call, String> sOkCallMaps = new WeakHashMap<>();
    private static final Object sOkCallMapsLock = new Object();

    private static final int THREAD_POOL_SIZE = 5;
    private static HttpStatProvider sHttpStatProvider;

    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    /**
     * 添加你自己的NetworkInterceptor
     *
     * @param i
     */
    public static void addNetworkInterceptor(Interceptor i) {
        // Clones the current client through newBuilder, which keeps its existing interceptors and
        // dispatcher and appends the new one after them.
        sOkHttpClient = sOkHttpClient.newBuilder().addNetworkInterceptor(i).build();
    }

    @VisibleForTesting
    public static void setExecutorService(ExecutorService service) {
        // Mirrors the limits set in the static initializer: up to 128 concurrent requests overall
        // and per host.
        Dispatcher dispatcher = new Dispatcher(service);
        dispatcher.setMaxRequests(128);
        dispatcher.setMaxRequestsPerHost(128);
        sOkHttpClient = sOkHttpClient.newBuilder()
                .dispatcher(dispatcher)
                .addNetworkInterceptor(new HttpStatInterceptor())
                .build();
    }

    private static ExecutorService createEasyHttpExecutorService() {
        // A fixed pool of exactly THREAD_POOL_SIZE threads. Idle threads never time out because
        // core and maximum size are equal. Tasks that wait are held in a PriorityBlockingQueue
        // rather than a FIFO queue.
        return new OkPriorityThreadPoolExecutor(
                THREAD_POOL_SIZE,
                THREAD_POOL_SIZE,
                0L,
                TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    // Numbers the threads from 1, giving names such as "EasyHttp Net Thread #1".
                    private AtomicInteger mCounter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setName("EasyHttp Net Thread #" + mCounter.getAndIncrement());
                        return t;
                    }
                });
    }

    /**
     * The flag makes this run at most once. It is called only from the static initializer.
     */
    private static void initDefaultBodyConverterIfNeed() {
        if (!sInitConverter) {
            sBodyConverterContainer.put(String.class, new StringBodyConverter());
            sBodyConverterContainer.put(JSONObject.class, new JSONObjectBodyConverter());
            sInitConverter = true;
        }
    }

    static {
        Dispatcher dispatcher = new Dispatcher(createEasyHttpExecutorService());
        dispatcher.setMaxRequests(128);
        dispatcher.setMaxRequestsPerHost(128);
        // The stat interceptor is a network interceptor, so it times each network exchange instead
        // of the whole call.
        sOkHttpClient = new OkHttpClient().newBuilder().dispatcher(dispatcher).addNetworkInterceptor(new HttpStatInterceptor()).build();
        initDefaultBodyConverterIfNeed();
    }

    public static void setNetworkConnector(NetworkConnector connector) {
        sNetworkConnector = connector;
    }

    public static void setHttpStatProvider(HttpStatProvider provider) {
        sHttpStatProvider = provider;
    }

    /**
     * Replaces any converter already registered for the same class, including the default String
     * and JSONObject ones.
     */
    public static void registerConverter(Class clz, BodyConverter converter) {
        sBodyConverterContainer.put(clz, converter);
    }


    public static void cancelRequest(Context context) {
        // Relies on the same toString value that Builder.tag(Context) stores, so it matches only
        // requests tagged with this same Context.
        cancelRequest(context.toString());
    }

    public static void cancelRequest(String tag) {
        if (tag == null) {
            return;
        }
        synchronized (sOkCallMapsLock) {
            okhttp3.Call call;
            // Iterates under the lock and removes entries through the iterator, which is the only
            // way to delete while iterating without a ConcurrentModificationException.
            Iterator<Map.Entry<okhttp3.Call, String>> iter = sOkCallMaps.entrySet().iterator();
            Map.Entry<okhttp3.Call, String> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                if (tag.equals(entry.getValue())) {
                    call = entry.getKey();
                    if (call != null) {
                        call.cancel();
                    }
                    // The entry is removed even if its call was already collected, so a tag can be
                    // cancelled only once.
                    iter.remove();
                }
            }
        }
    }

    public static void cancelAllRequest() {
        // Cancels every queued and running call on the current client's dispatcher, whether or not
        // it has a tag.
        sOkHttpClient.dispatcher().cancelAll();
    }


    /**
     * Shared sequence that gives each built request a unique priority ordinal.
     */
    private static AtomicInteger sPriorityCounter = new AtomicInteger();


    static NetworkConnector sNetworkConnector;


    private String mUrl;
    private int mMethod;
    private RequestBody mBody;
    private Map<String, String> mHeader;
    private boolean mIsHighPriority;
    private String mTag;
    /**
     * -1 means "not set"; the shared client's timeouts are used instead.
     */
    private int mConnTimeout = -1;
    private int mSockTimeout = -1;

    private EasyHttp(String url, int method, String contentType, Map<String, String> header, RequestBody body,
                     boolean isHighPriority, int connTimeout, int sockTimeout, String tag) {
        mUrl = url;
        mMethod = method;
        mBody = body;
        mHeader = header;
        mIsHighPriority = isHighPriority;
        mTag = tag;
        mConnTimeout = connTimeout;
        mSockTimeout = sockTimeout;
    }


    public static class Builder {

        String mUrl;
        int mMethod;
        Map<String, String> mHeader;
        RequestBody mBody;
        boolean mIsHighPriority;
        String mTag;

        String mContentType;
        int mConnTimeout = -1;
        int mSockTimeout = -1;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder method(int method) {
            mMethod = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            mHeader = headers;
            return this;
        }


        public Builder timeout(int connTimeout, int sockTimeout) {
            // Zero or negative values become -1. For example, timeout(10, 0) stores 10 and -1, and
            // buildOkCall then ignores both because it needs both values set.
            mConnTimeout = connTimeout <= 0 ? -1 : connTimeout;
            mSockTimeout = sockTimeout <= 0 ? -1 : sockTimeout;
            return this;
        }

        public Builder body(byte[] body) {
            // A null media type means the request carries no Content-Type from the body itself;
            // any type must come from headers.
            mBody = RequestBody.create(null, body);
            return this;
        }

        public Builder body(JSONObject jo) {
            return body(jo.toString());
        }

        public Builder body(String str) {
            mBody = RequestBody.create(null, str);
            return this;
        }

        public Builder body(RequestBody body) {
            mBody = body;
            return this;
        }

        /**
         * 添加高优先级标识
         *
         * @return
         */
        public Builder highPrority() {
            mIsHighPriority = true;
            return this;
        }

        public Builder highPrority(boolean b) {
            mIsHighPriority = b;
            return this;
        }


        /**
         * tag的目的是帮助你在调用cancelRequest时，取消一系列的请求
         *
         * @param tag
         * @return
         */
        public Builder tag(@Nullable String tag) {
            mTag = tag;
            return this;
        }

        /**
         * A null Context leaves any tag already set unchanged.
         */
        public Builder tag(@Nullable Context context) {
            if (context != null) {
                return tag(context.toString());
            }
            return this;
        }


        /**
         * 获取请求对象
         *
         * @param <T>
         * @return
         */
        public <T> Call<T> call(BodyConverter<T> converter) {
            // Also reached when call(Class) finds no registered converter. For example,
            // call(Integer.class) with nothing registered throws here.
            if (converter == null) {
                throw new IllegalStateException("converter cannot be null, or cannot find this converter for class");
            }
            return new DefaultCall<>(build(), converter);
        }

        public <T> Call<T> call(Class<? extends T> clz) {
            // Unchecked cast: the registry is keyed only by class, so the caller's T is trusted to
            // match the converter's output type.
            BodyConverter<T> converter = (BodyConverter<T>) sBodyConverterContainer.get(clz);
            return call(converter);
        }

        /**
         * 快速调用
         *
         * @return
         */
        public Call<String> callForString() {
            return call(String.class);
        }


        /**
         * 下载文件
         *
         * @param path
         * @return
         */
        public Call<File> callForFile(String path) {
            return callForFile(path, false, null);
        }

        public Call<File> callForFile(String path, boolean isAppend, FileConverter.FileDownloadProgressListener listener) {
            // The file converter is created per call because it carries the path, append flag and
            // listener. It is never stored in the registry.
            return call(new FileConverter(path, isAppend, listener));
        }

        /**
         * 快速调用
         *
         * @return
         */
        public Call<JSONObject> callForJson() {
            return call(JSONObject.class);
        }

        private EasyHttp build() {
            return new EasyHttp(mUrl, mMethod, mContentType, mHeader, mBody, mIsHighPriority, mConnTimeout, mSockTimeout, mTag);
        }
    }


    okhttp3.Call buildOkCall() throws IllegalUrlException {
        okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder();
        try {
            // OkHttp rejects malformed or non-http(s) URLs with IllegalArgumentException; this
            // turns that into the checked IllegalUrlException.
            okReqBuilder.url(mUrl);
        } catch (IllegalArgumentException ex) {
            throw new IllegalUrlException("url is " + mUrl, ex);
        }
        switch (mMethod) {
            case Method.DELETE:
                // DELETE is the only method whose body is optional here.
                if (mBody == null) {
                    okReqBuilder.delete();
                } else {
                    okReqBuilder.delete(mBody);
                }
                break;
            case Method.GET:
                okReqBuilder.get();
                break;
            case Method.POST:
                okReqBuilder.post(mBody);
                break;
            case Method.PUT:
                okReqBuilder.put(mBody);
                break;
            default:
                throw new IllegalArgumentException("method = " + mMethod + " is not support");
        }
        if (mHeader != null) {
            Iterator<Map.Entry<String, String>> iter = mHeader.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                // addHeader keeps any earlier value for the same name rather than replacing it.
                okReqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }


        OkHttpClient okHttpClient;
        // Both timeouts must be set to get a derived client, in seconds. The socket value covers
        // both read and write. The derived client shares the dispatcher, so its call still runs on
        // the same executor.
        if (mConnTimeout != -1 && mSockTimeout != -1) {
            okHttpClient = sOkHttpClient.newBuilder()
                    .connectTimeout(mConnTimeout, TimeUnit.SECONDS)
                    .readTimeout(mSockTimeout, TimeUnit.SECONDS)
                    .writeTimeout(mSockTimeout, TimeUnit.SECONDS)
                    .build();
        } else {
            okHttpClient = sOkHttpClient;
        }


        okhttp3.Request request = okReqBuilder.build();
        if (mIsHighPriority) {
            // High-priority requests get positive, rising ordinals and normal ones get negative,
            // falling ones. With three builds (high, normal, high), the values are HIGH/1,
            // NORMAL/-2 and HIGH/3.
            OkPriority.setPriority(request, new OkPriority(OkPriority.PriorityValue.HIGH, sPriorityCounter.incrementAndGet()));
        } else {
            OkPriority.setPriority(request, new OkPriority(OkPriority.PriorityValue.NORMAL, -sPriorityCounter.incrementAndGet()));
        }

        okhttp3.Call okCall = okHttpClient.newCall(request);
        // Untagged calls are not recorded and can only be stopped by cancelAllRequest.
        if (mTag != null) {
            synchronized (sOkCallMapsLock) {
                sOkCallMaps.put(okCall, mTag);
            }
        }
        return okCall;
    }


    /**
     * Each of these factories just presets the method and URL. Everything else stays at the
     * Builder defaults.
     */
    public static Builder get(String url) {
        Builder builder = new Builder();
        builder.method(Method.GET).url(url);
        return builder;
    }

    public static Builder post(String url) {
        Builder builder = new Builder();
        builder.method(Method.POST).url(url);
        return builder;
    }

    public static Builder put(String url) {
        Builder builder = new Builder();
        builder.method(Method.PUT).url(url);
        return builder;
    }

    public static Builder delete(String url) {
        Builder builder = new Builder();
        builder.method(Method.DELETE).url(url);
        return builder;
    }


    /**
     * Reports each exchange to a fresh HttpStat from the current provider, if one is set. Failures
     * do not change the response or the exception passed on.
     */
    private static class HttpStatInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Request req = chain.request();
            // Stays null when no provider is set, so every stop call below is skipped.
            HttpStat httpStat = null;
            if (sHttpStatProvider != null) {
                httpStat = sHttpStatProvider.createHttpStat();
                httpStat.start(chain.request().url().uri());
            }
            try {
                okhttp3.Response okResp = chain.proceed(req);
                if (httpStat != null) {
                    if (okResp.isSuccessful()) {
                        httpStat.stopForSuccess();
                    } else {
                        // A non-2xx response is reported with its code and no throwable, then
                        // returned as is.
                        httpStat.stopForFailed(okResp.code(), null);
                    }
                }
                return okResp;
            } catch (IOException ex) {
                if (httpStat != null) {
                    // Code 0 marks a transport failure with no HTTP status. The exception is
                    // rethrown so OkHttp handles it normally.
                    httpStat.stopForFailed(0, ex);
                }
                throw ex;
            }
        }
    }
}
