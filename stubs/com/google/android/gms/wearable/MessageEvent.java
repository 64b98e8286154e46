// Stand-in for the Google Play Services type com.google.android.gms.wearable.MessageEvent
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;

    MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
