// Stand-in for the Google Play Services class com.google.android.gms.wearable.Wearable
// (Play Services is a host program these machines lack), written from its callers.
// Its APIs form a small in-process data layer, one per process.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
