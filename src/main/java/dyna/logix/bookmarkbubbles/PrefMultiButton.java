/*
 * PrefSelector variant laid out as a plain button row, whose icons, name resource ids and values
 * are supplied from code and which starts with nothing selected. showOptions also builds its own
 * title view, sets itself as the click target and fires the given listener immediately.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PrefMultiButton extends PrefSelector {

    public PrefMultiButton(Context context) {
        super(context);
    }
    /**
     * The three arrays are matched by index, and selected is reset to -1, meaning no option is
     * selected.
     */
    public void setOptions(int[] iconres, int[] names, Object[] values){

        icons = iconres;
        summaryResIds = names;
        this.values = values;
        selected = -1;
    }

    public void showOptions(Context context, String title, int[] iconres, int[] descrs, Object[] values, View.OnClickListener listener) {

        titleView = new TextView(context);
        titleView.setText(title);
        this.icons = iconres;
        this.summaryResIds = descrs;
        this.values = values;
        selected = -1;
        // This row is both the click target and the view passed to the listener.
        clickTarget = this;
        setOnClickListener(listener);
        // Runs the listener synchronously, so the options are handled before showOptions returns.
        this.callOnClick();
    }

    public PrefMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId(TypedArray attr){
        if(attr != null) {
            iconDrawable = attr.getDrawable(2);
        }
        return R.layout.pref_button;
    }

    @Override
    public void setSelected(Object sel) {
        // Stores the value as given, with no lookup against values.
        selected = sel;
    }
}
