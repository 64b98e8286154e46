// Stand-in for the Google Play Services class com.google.android.gms.common.api.Status
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public String getStatusMessage() {
        return message;
    }
}
