/*
 * LinearLayoutManager that catches an IndexOutOfBoundsException thrown while laying out children.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * The exception ends that layout pass silently; the next layout pass starts over.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler,
                         RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
        }
    }
}
