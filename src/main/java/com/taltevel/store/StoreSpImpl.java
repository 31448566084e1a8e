/*
 * Keeps string values in a private SharedPreferences file named "key_val", and missing keys read
 * back as "".
 */
package com.taltevel.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltevel.store.StoreFactory.IStore;

import org.json.JSONObject;

class StoreSpImpl implements IStore {
    private final SharedPreferences sharedPreferences;

    public StoreSpImpl(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences("key_val", Context.MODE_PRIVATE);
    }

    @Override
    public boolean save(String key, String val) {
        // apply writes to disk in the background, so true is returned without knowing whether that
        // write succeeded; get sees the new value at once.
        sharedPreferences.edit()
                .putString(key, val).apply();
        return true;
    }

    @Override
    public String get(String key) {
        return sharedPreferences.getString(key, "");
    }

    @Override
    public boolean save(String key, JSONObject jsonObject) {
        return false;
    }

    @Override
    public JSONObject getJson(String key) {
        return null;
    }

    @Override
    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
