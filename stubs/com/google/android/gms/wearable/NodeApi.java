// Stand-in for the Google Play Services type com.google.android.gms.wearable.NodeApi
// (Play Services is a host program these machines lack), written from its callers.
// One peer node is always connected; data items are put on the local node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    static final String LOCAL_NODE_ID = "local-node";
    static final String PEER_NODE_ID = "peer-node";

    public static class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS, null);
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(Collections.singletonList(new Node(PEER_NODE_ID))));
    }
}
