// Stand-in for the Google Play Services type com.google.android.gms.tasks.OnSuccessListener
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
