// Stand-in for the Google Play Services class com.google.android.gms.wearable.DataEventBuffer
// (Play Services is a host program these machines lack), written from its callers.
// As with the real buffer, its events are gone once it is closed; callers copy them out first.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    public void close() {
        events.clear();
    }
}
