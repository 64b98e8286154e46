// Stand-in for the Wear OS platform class android.support.wearable.view.WatchViewStub
// (not served by any package registry), written from its callers in this app.
// When it is attached to a window it inflates, as its child, the layout named by its roundLayout
// or rectLayout attribute (by Configuration.isScreenRound) and tells the listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    private int rectLayout, roundLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read by attribute name, as a stand-in has no R.styleable of the app.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) rectLayout = attrs.getAttributeResourceValue(i, 0);
            else if ("roundLayout".equals(attrs.getAttributeName(i))) roundLayout = attrs.getAttributeResourceValue(i, 0);
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) return;
        inflated = true;
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this, true);
        if (listener != null) listener.onLayoutInflated(this);
    }
}
