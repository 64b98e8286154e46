/*
 * An EditText that reports selection changes through two callbacks, one for a collapsed cursor and
 * one for a selected range.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SelectionWatchEditText extends EditText {
    public SelectionWatchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Runnable onRangeSelected, onCursorMoved;
    public void setSelectionListeners(Runnable onRangeSelected, Runnable onCursorMoved){
        this.onRangeSelected=onRangeSelected;
        this.onCursorMoved=onCursorMoved;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        Runnable r = this.onRangeSelected;
        // Equal start and end mean a plain cursor move; both callbacks are skipped whenever
        // onRangeSelected is null.
        if (r !=null) (selStart==selEnd? onCursorMoved :r).run();

        super.onSelectionChanged(selStart, selEnd);
    }
}
