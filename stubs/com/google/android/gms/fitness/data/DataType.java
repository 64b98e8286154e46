// Stand-in for the Google Play Services class com.google.android.gms.fitness.data.DataType
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness.data;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
