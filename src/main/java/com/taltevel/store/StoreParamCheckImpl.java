/*
 * Guards a store against empty keys before delegating: saves return false, get returns "" and
 * remove does nothing. It supplies JSON storage itself by saving a JSONObject's text through the
 * string save and parsing the string from get. The long-store calls reach the delegate only when
 * it implements ILongStore; otherwise exists gives false and getPrefixKey an empty list.
 */
package com.taltevel.store;

import android.text.TextUtils;

import com.taltevel.store.StoreFactory.ILongStore;
import com.taltevel.store.StoreFactory.IStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class StoreParamCheckImpl implements ILongStore {
    private ILongStore longStoreDelegate;
    private IStore delegate;

    StoreParamCheckImpl(IStore delegate) {
        this.delegate = delegate;
        if(delegate instanceof ILongStore) {
            this.longStoreDelegate = (ILongStore) delegate;
        }
    }

    @Override
    public boolean save(String key, String val) {
        if(TextUtils.isEmpty(key))
            return false;
        // A null value is stored as "", so the delegate never receives null and a later get
        // returns "".
        if(val == null) val = "";
        return delegate.save(key, val);
    }

    @Override
    public String get(String key) {
        if (TextUtils.isEmpty(key))
            return "";
        return delegate.get(key);
    }

    @Override
    public boolean save(String key, JSONObject jsonObject) {
        if (TextUtils.isEmpty(key) || jsonObject == null)
            return false;
        // Going through the string save lets the JSON form work with any delegate, whatever its
        // own JSON methods do.
        return delegate.save(key, jsonObject.toString());
    }

    @Override
    public JSONObject getJson(String key) {
        String jsonStr = delegate.get(key);
        if(!TextUtils.isEmpty(jsonStr)) {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void remove(String key) {
        if (TextUtils.isEmpty(key))
            return;
        delegate.remove(key);
    }

    @Override
    public boolean exists(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return longStoreDelegate != null && longStoreDelegate.exists(key);
    }

    @Override
    public List<String> getPrefixKey(String prexKey, int maxItem) {
        // A maxItem of zero or below returns an empty list without touching the delegate.
        if(maxItem <= 0)
            return new ArrayList<>();
        return longStoreDelegate != null ? longStoreDelegate.getPrefixKey(prexKey, maxItem) : new ArrayList<String>();
    }
}
