// Stand-in for the Google Play Services class com.google.android.gms.common.ConnectionResult
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + errorCode + "}";
    }
}
