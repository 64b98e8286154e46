// Stand-in for the Google Play Services type com.google.android.gms.fitness.HistoryApi
// (Play Services is a host program these machines lack), written from its callers.
// There is no fitness store or step sensor here: a daily total is read as an empty data set.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.result.DailyTotalResult;

public class HistoryApi {
    HistoryApi() {
    }

    public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        return new PendingResult<>(new DailyTotalResult(new Status(Status.SUCCESS, null), new DataSet()));
    }
}
