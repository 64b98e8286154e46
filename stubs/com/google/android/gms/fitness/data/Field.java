// Stand-in for the Google Play Services class com.google.android.gms.fitness.data.Field
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
