// Stand-in for the Google Play Services type com.google.android.gms.common.api.Result
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
