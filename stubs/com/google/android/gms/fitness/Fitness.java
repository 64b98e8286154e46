// Stand-in for the Google Play Services class com.google.android.gms.fitness.Fitness
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
