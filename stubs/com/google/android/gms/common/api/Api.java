// Stand-in for the Google Play Services class com.google.android.gms.common.api.Api
// (Play Services is a host program these machines lack), written from its callers:
// only a token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
