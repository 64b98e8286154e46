// Stand-in for the Google Play Services class com.google.android.gms.wearable.DataMapItem
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    /** Each call reads a fresh DataMap from the item's bytes. */
    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(DataMap.fromByteArray(item.data));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
