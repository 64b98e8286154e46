/*
 * Text clock that, on the first draw after DraWearService.instance is set, applies the service's
 * layout params to the overlay root when shown, then clears instance. If the update throws,
 * instance stays set and the next draw retries.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MyTextClock extends CustomTextClock
{

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (DraWearService.instance !=null)
        {
            try {
                if (DraWearService.overlayShown)
                    DraWearService.instance.windowManager.updateViewLayout(DraWearService.rootLayout, DraWearService.instance.layoutParams);
                DraWearService.instance = null;
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    public MyTextClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
