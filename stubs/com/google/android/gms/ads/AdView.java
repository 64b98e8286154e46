// Stand-in for the Google Play Services class com.google.android.gms.ads.AdView
// (Play Services is a host program these machines lack), written from its callers.
// An empty frame: ads never fill here, and the app sets no ad listener to be told so.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(AdRequest request) {
        // no fill: the view stays empty
    }
}
