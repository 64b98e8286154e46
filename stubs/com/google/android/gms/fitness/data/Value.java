// Stand-in for the Google Play Services class com.google.android.gms.fitness.data.Value
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness.data;

public class Value {
    private final int value;

    Value(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
