// Stand-in for the Google Play Services class com.google.android.gms.wearable.PutDataRequest
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** wear:/path; the stored item's uri also names the node (wear://node/path). */
    public Uri getUri() {
        return new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build();
    }
}
