// Stand-in for the Google Play Services class com.google.android.gms.ads.AdRequest
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
