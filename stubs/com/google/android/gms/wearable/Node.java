// Stand-in for the Google Play Services type com.google.android.gms.wearable.Node
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
