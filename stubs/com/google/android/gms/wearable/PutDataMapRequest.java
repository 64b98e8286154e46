// Stand-in for the Google Play Services class com.google.android.gms.wearable.PutDataMapRequest
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

public class PutDataMapRequest {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    /** The path gets a suffix unique in this process, so each put makes a new item. */
    public static PutDataMapRequest createWithAutoAppendedId(String pathPrefix) {
        return new PutDataMapRequest(pathPrefix + nextId.getAndIncrement());
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return asPutDataRequest().getUri();
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.toByteArray());
    }
}
