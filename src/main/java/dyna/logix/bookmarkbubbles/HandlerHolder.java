package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Holder view that draws the watch face's info rows over the overlay panel's main layer. The
 * panel's redraw runnable invalidates it and posts its next redraw for nextTime; stop() ends that
 * chain and release() also drops the view from its parent.
 */
public class HandlerHolder extends View {
    /** Time of the next redraw in milliseconds; Long.MAX_VALUE: no further redraws. */
    public long nextTime = Long.MAX_VALUE;
    private boolean stopped;

    public HandlerHolder(Context context) {
        super(context);
    }

    /** The next redraw is due after the given delay. */
    public void scheduleNext(long delay) {
        if (!stopped) nextTime = System.currentTimeMillis() + delay;
    }

    public void stop() {
        stopped = true;
        nextTime = Long.MAX_VALUE;
    }

    public void release() {
        stop();
        if (getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
        if (stopped || engine == null) return;
        // the face's two info rows, drawn over the panel
        for (int i = 0; i < 2; i++)
            engine.drawComplication(canvas, i);
        // rows with seconds change every second, the others every minute
        long now = System.currentTimeMillis();
        scheduleNext(DraWearService.hasSecondsClock ? 1000 - now % 1000 : 60000 - now % 60000);
    }
}
