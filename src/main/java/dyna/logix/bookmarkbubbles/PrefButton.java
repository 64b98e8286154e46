/*
 * Preference row with an icon, built on PrefBase. The icon is either a resource id given to
 * setIcon or a drawable from the XML attribute at index 2, and it is applied once the layout is
 * inflated. setIcon works before or after inflation because the id is stored and applied again in
 * onFinishInflate.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PrefButton extends PrefBase{
    protected int iconRes = 0;
    protected Drawable iconDrawable;
    protected ImageView iconView;
    public PrefButton(Context context) {
        super(context);
    }

    public PrefButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        iconView = (ImageView)findViewById(R.id.pref_icon);
        // A non-zero resource id from setIcon takes priority over the XML drawable.
        if(iconRes == 0)
            iconView.setImageDrawable(iconDrawable);
        else
            iconView.setImageResource(iconRes);
    }
    @Override
    protected int getLayoutId(TypedArray attr){
        if(attr != null) {
            // attr is null when the row is built in code, so the drawable stays unset.
            iconDrawable = attr.getDrawable(2);
        }
        return R.layout.pref_button;
    }

    /** Builds a row made in code: inflates the layout and binds it as inflation from XML does. */
    public void initIcon() {
        // Inflation must come first so that pref_icon exists when onFinishInflate looks it up.
        inflateLayout(null);
        onFinishInflate();
    }

    public void setIcon(int icon) {
        iconRes= icon;
        if(iconView != null)
            iconView.setImageResource(icon);
    }
}
