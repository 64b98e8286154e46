// Stand-in for the Google Play Services type com.google.android.gms.wearable.DataItem
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final byte[] data;

    DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }
}
