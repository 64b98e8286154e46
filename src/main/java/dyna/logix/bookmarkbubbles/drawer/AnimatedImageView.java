/*
 * Wraps an image view so that each visibility change is first reported to an optional listener and
 * then passed on to the base class; the window-visibility override only calls the base.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class AnimatedImageView extends AppCompatImageView {
    interface VisibilityListener {
        void onChanged(int visibility);
    }

    /**
     * Stays null until setVisibilityListener is called, and onVisibilityChanged skips the callback
     * while it is null.
     */
    VisibilityListener listener;
    public AnimatedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        if (listener != null) {
            listener.onChanged(visibility);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setVisibilityListener(VisibilityListener l) {
        listener = l;
    }
}
