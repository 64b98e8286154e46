/*
 * Heading row for a group of preferences that shows an icon beside its text. It follows the same
 * icon rules as PrefButton but uses its own layout and offers only the XML constructor.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PrefGroupHead extends PrefBase {
    protected Drawable iconDrawable;
    protected ImageView iconView;
    protected int iconRes = 0;

    public PrefGroupHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        iconView = (ImageView)findViewById(R.id.pref_icon);
        // A resource id stored by setIcon before inflation wins over the drawable read from XML.
        if(iconRes == 0)
            iconView.setImageDrawable(iconDrawable);
        else
            iconView.setImageResource(iconRes);
    }
    @Override
    protected int getLayoutId(TypedArray attr){
        if(attr != null) {
            // Index 2 of the typed array supplies the XML icon; nothing is read when attr is null.
            iconDrawable = attr.getDrawable(2);
        }
        return R.layout.pref_group_head;
    }

    public void setIcon(int icon) {
        iconRes = icon;
        if(iconView != null)
            iconView.setImageResource(icon);
    }
}
