package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (not on Maven Central). There are no Play
 * services here: connect() and disconnect() only track the state. Only what the app calls.
 */
public class GoogleApiClient {
    private final Context mContext;
    private final List<Api> mApis;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<Api> apis) {
        mContext = context;
        mApis = apis;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public static class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mApis);
        }
    }
}
