package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (not on Maven Central): names an API that a GoogleApiClient
 * is built with.
 */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }
}
