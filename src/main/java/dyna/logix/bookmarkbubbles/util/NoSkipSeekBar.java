/*
 * Seek bar whose key increment comes from a layout attribute. Taps off the thumb are replayed as
 * one D-pad key press, so progress moves by that increment instead of jumping to the touch point;
 * a hint toast appears when a touch starts off the thumb.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import dyna.logix.bookmarkbubbles.AttrIds;
import dyna.logix.bookmarkbubbles.R;

public class NoSkipSeekBar extends AppCompatSeekBar
{
	/**
	 * Kept for showing the hint toast.
	 */
	Context context;

	public NoSkipSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The attribute is not read in the layout editor preview.
		if (!isInEditMode())
		{
			readProgressIncrement(context, attrs);
		}
		this.context = context;
	}

	// Steps the progress one key increment toward the tapped side
	private void moveByKeys(int progresses)
	{
		if (progresses != 0)
		{
			final int i = progresses < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
			KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, i);
			onKeyDown(ev.getKeyCode(), ev);
		}
	}

	private void readProgressIncrement(Context context, AttributeSet attrs)
	{
		TypedArray value = context.getTheme().obtainStyledAttributes(attrs, AttrIds.extraAttrId, 0, 0);
		try
		{
			// Defaults to 1 when the attribute is absent.
			setKeyProgressIncrement(value.getInteger(0, 1));
		}
		finally
		{
			value.recycle();
		}
	}

	/**
	 * Set when a touch starts on the thumb and cleared on up or cancel; it decides whether move
	 * and up events reach the superclass.
	 */
	private boolean dragging;

	private boolean isOnThumb(MotionEvent event)
	{
		Rect r = getThumb().getBounds();
		return r.contains((int) event.getX(), (int) event.getY());
	}

	// Only drags that start on the thumb move freely; taps elsewhere step by one increment
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (isEnabled() && getThumb() != null)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (!isOnThumb(event))
					{
						Toast.makeText(context, R.string.drag_bar, Toast.LENGTH_SHORT).show();
						// The down event is consumed, so the superclass never sees it and progress
						// does not jump.
						return true;
					}
					dragging = true;
					break;
				case MotionEvent.ACTION_UP:
					if (!dragging)
					{
						Rect r = getThumb().getBounds();
						// Example: a thumb spanning 90 to 110 has centre 100, so lifting at x 40
						// gives -60 and one step left. Lifting exactly at 100 moves nothing.
						int deltaPos = (int) event.getX() - (r.left + r.right) / 2;
						moveByKeys(deltaPos);
						return true;
					}
				// An up event after a drag falls through to clear the flag and reaches the
				// superclass.
				case MotionEvent.ACTION_CANCEL:
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!dragging)
					{
						// Moves from a touch not started on the thumb are swallowed.
						return true;
					}
			}
		}
		return super.onTouchEvent(event);
	}
}
