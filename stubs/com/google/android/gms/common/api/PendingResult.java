// Stand-in for the Google Play Services class com.google.android.gms.common.api.PendingResult
// (Play Services is a host program these machines lack), written from its callers.
// The stand-in APIs compute their result at once, so await never waits.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
