/*
 * Hands out two shared key-value stores: a short one kept in SharedPreferences and a long one kept
 * as files, each behind a wrapper that checks parameters. init must be called before the first get
 * call, because each holder class builds its store once, from the static context, when first
 * touched; a later init does not rebuild it. DEBUG is read on every call, and when true the same
 * underlying store is returned inside a proxy that logs call timing.
 */
package com.taltevel.store;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONObject;

/**
 * store相关文件
 */
@Deprecated
public class StoreFactory {
    public static boolean DEBUG = false;
    static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static IStore getShortStore() {
        // The proxied and plain short stores wrap one instance, so switching DEBUG never changes
        // which data is seen.
        return DEBUG ? ProxyStoreHolderInternal.INSTANCE_SHORT : SPStoreHolderInternal.INSTANCE;
    }

    public static IStore getLongStore() {
        return DEBUG ? ProxyStoreHolderInternal.INSTANCE_LONG : FileStoreHolderInternal.INSTANCE;
    }

    public interface IStore {
        boolean save(String key, String val);
        String get(String key);
        boolean save(String key, JSONObject jsonObject);
        JSONObject getJson(String key);
        void remove(String key);
    }

    public interface ILongStore extends IStore {
        boolean exists(String key);
        List<String> getPrefixKey(String prexKey, int maxItem);
    }

    private static final class SPStoreHolderInternal {
        private static final IStore INSTANCE = new StoreParamCheckImpl(new StoreSpImpl(context));
    }

    private static final class ProxyStoreHolderInternal {
        private static final IStore INSTANCE_LONG = getInstance(FileStoreHolderInternal.INSTANCE);
        private static final IStore INSTANCE_SHORT = getInstance(SPStoreHolderInternal.INSTANCE);

        private static IStore getInstance(IStore impl) {
            InvocationHandler storeProxy = new StoreTimeDynamicProxy(impl);
            // The wrapper class declares ILongStore directly, and ILongStore extends IStore, so
            // the proxy can be cast to IStore.
            return (IStore) Proxy.newProxyInstance(storeProxy.getClass().getClassLoader(),
                    impl.getClass().getInterfaces(), storeProxy);
        }
    }

    private static final class FileStoreHolderInternal {
        private static final IStore INSTANCE = new StoreParamCheckImpl(new StoreFileImpl(context));
    }

}
