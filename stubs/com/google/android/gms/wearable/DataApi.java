// Stand-in for the Google Play Services type com.google.android.gms.wearable.DataApi
// (Play Services is a host program these machines lack), written from its callers.
// Keeps the put items of this process by uri (wear://<node>/<path>) and hands each change to this
// app's own WearableListenerService, as a device does (a node also hears its own items).
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataApi {
    private static final int ASSET_UNAVAILABLE = 4005;

    public static class DataItemResult implements Result {
        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS, null);
        }
    }

    public static class DeleteDataItemsResult implements Result {
        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS, null);
        }
    }

    public static class GetFdForAssetResult implements Result {
        private final Status status;
        private final InputStream in;

        GetFdForAssetResult(Status status, InputStream in) {
            this.status = status;
            this.in = in;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public InputStream getInputStream() {
            return in;
        }
    }

    // One store per process; under Robolectric each test's new Application counts as a new process.
    private static Context owner;
    private static final Map<String, DataItem> items = new HashMap<>();

    DataApi() {
    }

    private static Map<String, DataItem> itemsOf(Context app) {
        if (app != owner) {
            items.clear();
            owner = app;
        }
        return items;
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Context app = client.getContext().getApplicationContext();
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(NodeApi.LOCAL_NODE_ID)
                .path(request.path).build();
        DataItem item = new DataItem(uri, request.data);
        DataItem old;
        synchronized (DataApi.class) {
            old = itemsOf(app).put(uri.toString(), item);
        }
        // As on a device, putting the same data again is no change and is not delivered.
        if (old == null || !Arrays.equals(old.data, item.data)) {
            WearableListenerService.deliverData(app, Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        }
        return new PendingResult<>(new DataItemResult());
    }

    /** Deletes the items at uri's path, on uri's node if it names one, else on every node. */
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        Context app = client.getContext().getApplicationContext();
        List<DataEvent> events = new ArrayList<>();
        synchronized (DataApi.class) {
            for (Iterator<DataItem> it = itemsOf(app).values().iterator(); it.hasNext(); ) {
                DataItem item = it.next();
                Uri u = item.getUri();
                if (u.getPath().equals(uri.getPath()) && (uri.getHost() == null || uri.getHost().equals(u.getHost()))) {
                    it.remove();
                    events.add(new DataEvent(DataEvent.TYPE_DELETED, item));
                }
            }
        }
        if (!events.isEmpty()) WearableListenerService.deliverData(app, events);
        return new PendingResult<>(new DeleteDataItemsResult());
    }

    /** Bytes of an asset; an asset made from a uri is read now, from the file or the ContentResolver. */
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        if (asset.data != null) {
            return new PendingResult<>(new GetFdForAssetResult(new Status(Status.SUCCESS, null), new ByteArrayInputStream(asset.data)));
        }
        try {
            InputStream in = asset.uri.getScheme() == null || "file".equals(asset.uri.getScheme())
                    ? new FileInputStream(asset.uri.getPath())
                    : client.getContext().getContentResolver().openInputStream(asset.uri);
            return new PendingResult<>(new GetFdForAssetResult(new Status(Status.SUCCESS, null), in));
        } catch (IOException e) {
            return new PendingResult<>(new GetFdForAssetResult(new Status(ASSET_UNAVAILABLE, e.toString()), null));
        }
    }
}
