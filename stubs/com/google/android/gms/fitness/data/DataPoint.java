// Stand-in for the Google Play Services class com.google.android.gms.fitness.data.DataPoint
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public class DataPoint {
    private final Map<Field, Value> values = new HashMap<>();

    DataPoint() {
    }

    public Value getValue(Field field) {
        Value v = values.get(field);
        return v != null ? v : new Value(0);
    }
}
