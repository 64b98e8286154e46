// Stand-in for the Google Play Services class com.google.android.gms.fitness.data.DataSet
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final List<DataPoint> dataPoints = new ArrayList<>();

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }
}
