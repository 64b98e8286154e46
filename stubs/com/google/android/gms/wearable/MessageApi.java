// Stand-in for the Google Play Services type com.google.android.gms.wearable.MessageApi
// (Play Services is a host program these machines lack), written from its callers.
// A message to a known node reaches this app's own WearableListenerService (the same app stands
// for the peer), posted to the main looper.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public static class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!NodeApi.PEER_NODE_ID.equals(nodeId) && !NodeApi.LOCAL_NODE_ID.equals(nodeId)) {
            return new PendingResult<>(new SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED, "node not connected: " + nodeId)));
        }
        WearableListenerService.deliverMessage(client.getContext().getApplicationContext(), new MessageEvent(path));
        return new PendingResult<>(new SendMessageResult(new Status(Status.SUCCESS, null)));
    }
}
