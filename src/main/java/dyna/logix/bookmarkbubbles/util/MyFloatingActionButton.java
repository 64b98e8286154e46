/*
 * Floating action button that reads its size mode from style attributes. Below API 21 it pulls its
 * margins in whenever its size changes, so a view larger than the design size keeps the button
 * where a design-size one would sit.
 */
package dyna.logix.bookmarkbubbles.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dyna.logix.bookmarkbubbles.AttrIds;
import dyna.logix.bookmarkbubbles.R;

public class MyFloatingActionButton extends FloatingActionButton
{
	/**
	 * 1 selects the mini design size, and any other value selects normal.
	 */
	private int sizeMode;

	public MyFloatingActionButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@SuppressLint("PrivateResource") private int getSizeDimension()
	{
		if (sizeMode != 1)
		{
			return getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
		}
		else
		{
			return getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
		}
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (Build.VERSION.SDK_INT < 21)
		{
			int sizeDimension = getSizeDimension();
			// Example: a 66x66 view with a normal size of 56 gives 5, so each margin shrinks by 5.
			// Odd differences round toward zero.
			int deltaY = (h - sizeDimension) / 2;
			int deltaX = (w - sizeDimension) / 2;
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			params.leftMargin -= deltaX;
			params.rightMargin -= deltaX;
			params.topMargin -= deltaY;
			params.bottomMargin -= deltaY;
			setLayoutParams(params);
		}
	}

	@SuppressLint("PrivateResource") public MyFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		String simpleName = getClass().getSimpleName();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrIds, defStyleAttr, R.style.Widget_Design_FloatingActionButton);
		// Reads index 7 of AttrIds.attrIds, defaulting to 0, which means normal size.
		sizeMode = typedArray.getInt(7, 0);
		typedArray.recycle();
	}
}
