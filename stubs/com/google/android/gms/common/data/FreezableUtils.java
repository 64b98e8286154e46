// Stand-in for the Google Play Services class com.google.android.gms.common.data.FreezableUtils
// (Play Services is a host program these machines lack), written from its callers.
// The stand-in's buffer items are plain immutable objects, so freezing is copying them out.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> items) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }
}
