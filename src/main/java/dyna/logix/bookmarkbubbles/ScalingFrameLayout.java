/*
 * A FrameLayout whose drawing canvas is scaled uniformly around a pivot point; setScale stores the
 * factor and requests a redraw.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScalingFrameLayout extends FrameLayout {

	private String simpleName=this.getClass().getSimpleName();

	private float pivotX;
	private float pivotY;
	private float scale=1f;

	public ScalingFrameLayout(Context context) {
		super(context);
		// A FrameLayout skips onDraw by default, so without this the scaling would never run. The
		// other constructors repeat it.
		setWillNotDraw(false);
	}

	public ScalingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public ScalingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}



	/**
	 * There is no invalidate here, so a new pivot appears only at the next redraw, for example
	 * after setScale.
	 */
	public void setPivot(float pivotX,float pivotY){

		this.pivotX = pivotX;
		this.pivotY = pivotY;

	}

	public void setScale(float scale){
		this.scale = scale;
		invalidate();
	}

	public float getScale(){
		return this.scale;
	}



	@Override
	public void onDraw(Canvas canvas) {
		// The pivot stays fixed. With scale 2 and pivot (100,50), the point (110,50) is drawn at
		// (120,50).
		canvas.scale(scale, scale, pivotX, pivotY);
		super.onDraw(canvas);
	}





}
