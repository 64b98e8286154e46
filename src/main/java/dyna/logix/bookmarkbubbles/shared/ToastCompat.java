/*
 * Shows short text messages, optionally with icons, and picks the mechanism by API level. Below 25
 * it uses the platform Toast, at 25 a support-library toast, and above that an inflated layout
 * placed in an overlay window by ToastWindow. The make* factories already display the message, so
 * the returned handle needs no show() call. Overlay toasts share the static lastShownTime so they
 * run one after another instead of overlapping. The statics pendingText and pendingDuration carry
 * the latest message to ToastWindow, which shows it as a plain Toast if the overlay cannot be
 * added.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class ToastCompat{
	
	/**
	 * Created only above API 25 and null otherwise, so show2 and getWindowParams may run only on
	 * the overlay path.
	 */
	final ToastWindow window;
	int duration;
	View view;
	
	/**
	 * End time, in epoch milliseconds, of the latest overlay toast shown or queued. It is shared
	 * by all instances.
	 */
	static long lastShownTime;
	
	public ToastCompat(Context context){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			window = new ToastWindow();
			window.yOffset = context.getResources().getDimensionPixelSize(DimenIds.toastYOffset);
			window.gravity = context.getResources().getInteger(IntegerIds.toastGravity);
		}else{
			window = null;
		}
	}
	
	public static ToastCompat makeTextResource(Context context, int resId, int duration){
		return makeText(context, context.getResources().getText(resId), duration);
		
	}
	
public static ToastCompat makeTextResourceWithIcons(Context context, int resId, int duration, int DrawableId){
		
	return makeTextWithIcons(context, context.getResources().getText(resId), duration, DrawableId, 0);
		
	}
	
	/**
	 * Every makeTextFull call overwrites these, so a fallback shows the newest message.
	 * pendingText is cleared once ToastWindow has handled a view.
	 */
	static CharSequence pendingText;
	static int pendingDuration;
	
	public static ToastCompat makeTextFull(Context context, Looper looper, CharSequence text, int duration, int leftIcon, int rightIcon){
		
		final ToastCompat ne = new ToastCompat(context);
		// durations above 2 are milliseconds, smaller values are Toast constants
		pendingDuration = duration > 2 ? (duration < 2500 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG) : duration;
		
		pendingText = text;
		
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
			me.drakeet.support.toast.ToastCompat.makeText(context, text, pendingDuration).show();
			return ne;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ) {
			Toast.makeText(context, text, pendingDuration).show();
			return ne;
		}
		else {
			final View vew = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.toastLayout, null);
			final TextView tv = vew.findViewById(ViewIds.toastText);
			if ((Build.VERSION.SDK_INT >= 23)) {
				if (Settings.canDrawOverlays(context)) {
					tv.setPadding(10, 10, 10, 10);
				}
			}
			tv.setText(text);
			// If both icons are set, or either is -1, they go left and right, with -1 meaning
			// none. A single non-zero icon goes above the text (leftIcon) or below it (rightIcon).
			if ((leftIcon != 0 && rightIcon != 0) || leftIcon == -1 || rightIcon == -1) {
				
				tv.setCompoundDrawablesWithIntrinsicBounds(leftIcon == -1 ? 0 : leftIcon, 0, rightIcon == -1 ? 0 : rightIcon, 0);
			} else {
				if (leftIcon != 0 || rightIcon != 0) {   // top + bottom
					tv.setCompoundDrawablesWithIntrinsicBounds(0, leftIcon, 0, rightIcon);
				}
			}
			
			ne.view = vew;
			// Stores the caller's raw value rather than the Toast constant, so getDuration can
			// honour millisecond durations.
			ne.duration = duration;
			ne.show2();
			return ne;
		}
	}
public static ToastCompat makeText(Context context, CharSequence text, int duration){
	
	
	return makeTextFull(context, null, text, duration, 0, 0);
	}
	
	public static ToastCompat makeTextWithIcons(Context context, CharSequence text, int duration, int leftIcon, int rightIcon){
		
		return makeTextFull(context, null, text, duration, leftIcon, rightIcon);
	}
	
	
	
	
	/**
	 * Values up to 10 are treated as Toast constants: 1 (LENGTH_LONG) gives 6000 ms and any other
	 * small value 2500 ms. Larger values are milliseconds, so 4000 stays 4000.
	 */
	public int getDuration(){
		int d = duration;
		
		d = d <= 10 ? (d == 1 ? 6000 : 2500) : d;
		
		return d;
	}
	
	public WindowManager.LayoutParams getWindowParams(){
		return window.params;
	}
	
	public void cancel(){
	
	}
	
	/**
	 * The make* methods show the toast already; callers chain show() after them.
	 */
	public void show(){
	}
	
	/**
	 * Shows the view now if no overlay toast is still running, otherwise after the remaining time,
	 * and hides it getDuration() later. The Handlers bind to the calling thread's Looper, so that
	 * thread must have one.
	 */
	public void show2(){
		if (view == null)
		{
			throw new RuntimeException("setView must have been called");
		}
		
		ToastWindow w = window;
		
		w.pendingView = view;
		
		// wait for the previous toast to finish before showing this one
		if (ToastCompat.lastShownTime > System.currentTimeMillis()) {
			// Delay equals the time left on the previous toast; the end time is advanced now so
			// later toasts queue behind this one.
			final long delay = ToastCompat.lastShownTime - System.currentTimeMillis();
			// Example: the previous toast ends 1000 ms from now and this one lasts 2500 ms. It
			// shows in 1000 ms, and lastShownTime moves 2500 ms later, so the next toast queues
			// behind both.
			ToastCompat.lastShownTime += getDuration();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					long dur = getDuration();
					w.showWithToken(getWindowParams().token);
					// Taking the max keeps an end time that later calls have already pushed
					// further.
					ToastCompat.lastShownTime = Math.max(ToastCompat.lastShownTime, System.currentTimeMillis() + dur);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							w.hide();
						}
					}, dur);
				}
			}, delay);
		}else {
			long dur = getDuration();
			w.showWithToken(getWindowParams().token);
			lastShownTime = System.currentTimeMillis() + dur;
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				w.hide();
			}
		}, dur);
		}
	}
	
	/**
	 * Owns the overlay window. At most one view is attached at a time, and the same layout params
	 * are reused for each view.
	 */
	private static class ToastWindow {
		
		WindowManager windowManager;
		
		int gravity;
		int xOffset;
		int yOffset;
		float horizontalMargin;
		float verticalMargin;
		View currentView;
		View pendingView;
		
		
		
		
		
		private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		ToastWindow() {
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.format = PixelFormat.TRANSLUCENT;
			
			
			params.windowAnimations = android.R.style.Animation_Toast;
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			
			params.setTitle("Toast");
			
			
			// Not touchable or focusable, so touches and key events reach the windows beneath.
			params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		
		/**
		 * Clearing currentView lets the next addWindowView attach a view, even the same one again.
		 */
		public void removeWindowView() {
			if (currentView != null) {
				// only remove the view from the window if it has been attached
				if (windowManager != null && currentView.getParent() != null) {
					windowManager.removeViewImmediate(currentView);
				}
				
				currentView = null;
			}
		}
		
		public void addWindowView(IBinder windowToken) {
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
				return;
			}
			
			// Nothing happens while the pending view is already the attached one.
			if (currentView != pendingView) {
				
				// remove the old view if necessary
				removeWindowView();
				currentView = pendingView;
				Context context = currentView.getContext().getApplicationContext();
				if (context == null) {
					context = currentView.getContext();
				}
				
				Configuration config = currentView.getContext().getResources().getConfiguration();
				
				
				// Resolves relative gravity such as START to LEFT or RIGHT according to the view's
				// layout direction.
				int gr = Gravity.getAbsoluteGravity(gravity, config.getLayoutDirection());
				
				
				
				
				
				params.gravity = gr;
				if ((gr & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
					params.horizontalWeight = 1.0f;
				}
				if ((gr & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
					params.verticalWeight = 1.0f;
				}
				
				
				params.x = xOffset;
				params.y = yOffset;
				params.verticalMargin = verticalMargin;
				params.horizontalMargin = horizontalMargin;
				
				
				
				
				// From API 23, overlay windows need the draw-over-apps permission. Without it, the
				// view is shown through a plain Toast.
				if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)) {
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					if (windowToken != null) {
						params.token = windowToken;
					}
					if (currentView.getParent() != null) {
						windowManager.removeView(currentView);
					}
					try {
						windowManager.addView(currentView, params);
					}
					catch (Exception e) {
						// If the window manager refuses the view, the message text is shown as a
						// plain toast instead.
						if (pendingText != null) {
							if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
								me.drakeet.support.toast.ToastCompat.makeText(context, pendingText, pendingDuration).show();
							} else {
								Toast.makeText(context, pendingText, pendingDuration).show();
							}
						}
					}
				}else{
					// no overlay permission: fall back to a plain toast with the same view
					Toast to = new Toast(context);
					to.setView(currentView);
					to.setGravity(Gravity.CENTER, 0, 0);
					to.setDuration(pendingDuration);
					to.show();
					
				}
				pendingText = null;
				
			}
		}
		
			public void hide(){
				removeWindowView();
			}
			public void showWithToken(IBinder windowToken){
				addWindowView(windowToken);
			}
	}
}
