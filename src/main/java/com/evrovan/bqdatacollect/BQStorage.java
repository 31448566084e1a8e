/*
 * Keeps a per-install random user id in a private SharedPreferences file, accessed through a
 * lazily created singleton. getUserId stores a UUID on its first call and reads the same value
 * back on later calls.
 */
package com.evrovan.bqdatacollect;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BQStorage {
    
    private static BQStorage instance;
    
    private Context mContext;
    private final String SHARE_STORAGE_NAME = "share_storage_name";
    private SharedPreferences mSharedPreferences;
    
    private static final String USER_STORAGE_ID = "user_storage_id";
    
    /**
     * Synchronized so that concurrent first calls build a single instance; the context from the
     * first call is kept, and later ones are ignored.
     */
    public static synchronized BQStorage getInstance(Context context){
        if(instance == null){
            instance = new BQStorage(context);
        }
        return instance;
    }
    
    /**
     * Keeps the application context rather than the passed one, so the long-lived instance holds
     * no Activity.
     */
    public BQStorage(Context context){
        if (context instanceof Application) {
            mContext = context;
        } else {
            mContext = context.getApplicationContext();
        }
        mSharedPreferences = mContext.getSharedPreferences(SHARE_STORAGE_NAME, Context.MODE_PRIVATE);
    }
    
    public String getUserId(){
        if (!mSharedPreferences.contains(USER_STORAGE_ID)) {
            putString(USER_STORAGE_ID, UUID.randomUUID().toString());
        }
        // apply updates the in-memory map at once, so this read already sees the new UUID; the
        // default is returned only if the stored value is missing.
        return getString(USER_STORAGE_ID, "default_user_id");
    }
    
    public void putString(String key, String value){
        mSharedPreferences.edit().putString(key, value).apply();
    }
    
    public String getString(String key, String defValue){
        return mSharedPreferences.getString(key, defValue);
    }
}
