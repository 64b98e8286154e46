/*
 * Runs a touch-driven overlay of bubbles and cards from a JobService, keeping its overlay state
 * (root layout, screen size, side, lock and ambient flags) in static fields that other classes
 * read and write. onTouch2 decides whether a touch is a tap or a drag. A drag snaps the overlay
 * window with fadeInAnimator. A tap runs the configured target through settings, then slides,
 * hides or animates the overlay. resizeWindow switches the window between card size and full size.
 * updateComplicationCard builds a card view from complication data, colors it, adds it to
 * bubbleLayers[0] and slides it to peekOffset; getBrightnessMode reports the brightness mode in
 * effect.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.provider.Settings;
import android.support.wearable.complications.ComplicationData;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import common.IconItem;
import common.Starter;
import dyna.logix.bookmarkbubbles.shared.ImageUtils;
import java.util.ArrayList;
import java.util.List;

public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

	private String tag = this.getClass().getSimpleName();
	public static boolean brightnessEnabled = true;
	public static boolean showColon = true;
	public static long chargeEndTime = 0;
	public static long inactiveUntil = 0;
	public static int cardIndex = 0;
	public static boolean cardShown = false;
	public static boolean cardEnabled = false;
	/**
	 * Titles containing this separator never count as instant in updateComplicationCard.
	 */
	public static String separator = "~";

	public static FrameLayout rootLayout = null;
	public static boolean overlayShown = false;
	/**
	 * Width is the divisor for tap thresholds and animation durations, so it must be set before
	 * touches arrive.
	 */
	public static Point screenSize = new Point(0, 0);
	public static boolean rightSide = false;
	public static FrameLayout[] bubbleLayers = null;

	public static boolean ambientMode3 = false;
	public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
	public static boolean reducedSensitivity = false;
	/**
	 * Any nonzero alpha here makes resizeWindow a no-op.
	 */
	public static int backgroundColor = 0xff000000;

	public static boolean locked = false;
	public static boolean autoLock = false;
	static boolean firstRun = true;
	public static boolean showTitle = false;
	/**
	 * -1 means no slot. -2 marks the placeholder card, which may be built without any complication
	 * and shows setup text.
	 */
	public static int activeBubbleId = -1;
	protected int baseSize;
	private int cardHeight;
	private int cardX;
	public static int fullHeight;
	public static int peekOffset;
	private int bottomInset;
	private int baseWidth;
	private int ambientOffset;
	private ComponentName componentName;
	GoogleApiClient googleApiClient;
	Context appContext;
	public BubbleManager settings;
	private i0.a_2 broadcastManager;
	View cardView;
	View cardViewSecondary;
	int displayState;
	private ContentResolver resolver;
	protected WindowManager windowManager;
	protected WindowManager.LayoutParams layoutParams;
	int currentPosition;
	public String currentAction;
	boolean cardActive;
	private int archiveMode;
	public FrameLayout scrollContainer;
	private FrameLayout.LayoutParams containerParams;
	private List<Integer> hiddenIds;
	/**
	 * Holds a raw X coordinate compared with event.getRawX() in the tap test of onTouch2, paired
	 * with startY.
	 */
	float alpha;
	List<Integer>[] idLists;
	float startY;
	int[] appIndexes;
	private Canvas canvas;
	private List<IconItem> bubbleItems;
	private int screenWidth;
	int colorOverride;
	public Handler handler;
	private Handler timerHandler;
	int activeSlot;
	/**
	 * Milliseconds for the launch animation; the finish task in onTouch2 runs 400 ms later, at
	 * 8600 ms.
	 */
	long animDuration = 8200;
	/**
	 * Integer animator for window and slot positions; fadeOutAnimator runs the 0 to 1 launch
	 * animation.
	 */
	private ValueAnimator fadeInAnimator = new ValueAnimator();
	private ValueAnimator fadeOutAnimator = new ValueAnimator();
	private boolean animating5 = false;
	private boolean paused2 = false;
	public boolean ambientMode5;
	private int centerOffset;
	private GradientDrawable bubbleDrawable;
	private GradientDrawable arcDrawable;
	/**
	 * In ambient mode a tap only counts within 900 ms (200 with reduced sensitivity) of this time.
	 */
	long lastFrameTime;
	private int ringWidth;
	private boolean drawerEnabled;
	protected boolean verticalLayout;
	private FrameLayout.LayoutParams childParams;
	String cachedText;
	String lastFilter;
	boolean empty;
	boolean bubbleEnabled;
	private Runnable hideIconRunnable;
	private boolean hidden;
	Drawable backgroundDrawable;
	int iconIndex;
	protected View.OnClickListener clickListener2;
	boolean ambientAllowed;
	boolean animating6;
	Runnable openRunnable;
	Runnable closeRunnable;
	private View.OnScrollChangeListener dragScrollListener;
	public View.OnTouchListener touchListener;
	final Runnable updateRunnable;
	boolean animating2;
	private ArrayList<IconItem> bubbleCache;
	private int[] bubblePositions;
	String amPmSuffix;
	boolean cardVisible;
	private SensorEventListener sensorListener;

	boolean onTouch2(View v, MotionEvent event) {
		// While locked, only the lock_bubble target, or the hide target after the first run, gets
		// through; returning false leaves the event unhandled.
		if (locked && !settings.target[1].equals("lock_bubble") && (!settings.target[1].equals("hide") || firstRun))
			return false;
		// Recomputed on every touch because the overlay permission and the preference can change
		// between touches.
		settings.animateLaunch = BegForPermission.hasOverlayPermission(appContext) && settings.prefs.getBoolean("animate", false);
		// A sticky launch still waiting out its delay consumes this touch to reset sticky state
		// instead of launching again.
		if (settings.prefs.getBoolean("sticky", settings.animateLaunch) && settings.launchDelay > 0) {
			settings.launchDelay = 0;
			settings.resetSticky(false);
			return true;
		}
		if (settings.launching)
			return true;
		// anything but a short tap is treated as a drag of the overlay
		if (event != null && !(settings.touchDown && Math.abs(event.getRawX() - alpha) + Math.abs(event.getRawY() - startY) < screenSize.x / (reducedSensitivity ? 40 : 30) && (!ambientMode3 || Math.max(0, System.currentTimeMillis() - lastFrameTime)< (reducedSensitivity ? 200 : 900)))) {
			// Snapping applies only with the overlay shown, in vertical layout, or outside ambient
			// mode once the position is past activeSlot on the overlay's side.
			if (overlayShown && (verticalLayout || !ambientMode3 && (rightSide ? currentPosition > activeSlot : currentPosition < activeSlot))) {
				ambientAllowed = false;
				if (verticalLayout && (rightSide ? currentPosition < 0 : currentPosition > 0)) {
					// Past a third of the screen width the overlay slides off to -baseSize, else
					// back to activeSlot. Duration is distance*1000/width/2, so 200 px on a 400 px
					// screen takes 250 ms.
					int end = Math.abs(currentPosition) > screenSize.x / 3 ? -baseSize : activeSlot;
					if (!settings.launching) {
						fadeInAnimator.setIntValues(currentPosition, end);
						fadeInAnimator.setDuration(Math.abs(end - currentPosition) * 1000 / screenSize.x / 2).start();
					}
					return true;
				}
				// Right side snaps to baseSize once x exceeds a third of the screen width; left
				// side once x is below minus a third of the window width.
				int dest = rightSide ? (layoutParams.x > screenSize.x / 3 ? baseSize : activeSlot) : (layoutParams.x < -layoutParams.width / 3 ? baseSize : activeSlot);
				if (layoutParams.x != dest) {
					if (!settings.launching) {
						fadeInAnimator.setIntValues(layoutParams.x, dest);
						fadeInAnimator.setDuration(Math.abs(dest - layoutParams.x) * 1000 / screenSize.x / 2).start();
					}
					return true;
				}
			}
			return false;
		}
		// From here on the touch is a tap.
		settings.vibrate(20);
		// Outside ambient mode, with animation and no drawer, a HOME intent starts before the
		// target launches.
		if (!drawerEnabled && settings.animateLaunch && !ambientMode3) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		settings.launched = true;
		// target[1] names the action or app; a false result from handleAction or launchBubble
		// aborts, still consuming the touch.
		if (settings.target[1].equals("hide")) {
			if (!handleAction(5))
				return true;
			settings.launchDelay = 0;
		} else if (settings.target[1].equals("light_bubble")) {
			settings.launched = true;
			try {
				Intent intent = new Intent(appContext, FlashLight.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				settings.startIntent(intent);
				if (ambientMode3) {
					handler.removeCallbacks(closeRunnable);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onBubbleTapped(cardX);
						}
					}, 500);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (settings.target[0].equals("row")) {
			// For row targets, target[1] is a number that is negated and passed to handleAction.
			if (!handleAction(-Integer.parseInt(settings.target[1])))
				return true;
		} else {
			if (settings.target[1].equals("lock_bubble")) {
				toggleHiddenMode();
				return true;
			}
			if (!settings.launchBubble(v, updateRunnable, handler, closeRunnable, openRunnable))
				return true;
		}
		settings.touchDown = false;
		// system settings screens and listed apps are opened with the overlay hidden
		if (!ambientMode3 && overlayShown && (settings.target[1] != null && settings.target[1].startsWith("com.google.android.clockwork.settings.") && settings.target[1].endsWith("SettingsActivity") || settings.stopApps.contains(settings.target[1]))) {
			Intent intent = new Intent(appContext, HideForSettingsService.class);
			Starter.startService(this, intent.putExtra("sticky", settings.stickyApps.contains(settings.target[1])));
			// overlay_warn counts shown warnings, so at most five appear; the first two pass 1 to
			// notifyThrottled, the rest 0.
			int warnCount; if ((warnCount = settings.prefs.getInt("overlay_warn",0)) < 5) {
				notifyThrottled(appContext, R.string.marshmallow_settings, warnCount < 2 ? 1 : 0, R.drawable.drawer_drag_2x);
				settings.prefs.edit().putInt("overlay_warn", warnCount + 1).apply();
			}
			onBubbleTapped(cardX);
			if (settings.stopApps.contains(settings.target[1]))
				stopSelf();
			settings.launchDelay = 0;
			return true;
		}
		if (settings.launched && !settings.launching) {
			if (settings.animateLaunch) {
				// Cancelling first keeps two launch animations from overlapping on the same
				// animator.
				if (fadeOutAnimator.isStarted())
					fadeOutAnimator.cancel();
				// If showBubble fails, animateLaunch is dropped and the delayed slide below runs
				// instead.
				if (showBubble(v)) {
					settings.launching = true;
					animating6 = false;
					fadeOutAnimator.setFloatValues(0, 1);
					fadeOutAnimator.setDuration(animDuration).start();
				} else
					settings.animateLaunch = false;
			}
			if (!settings.animateLaunch) {
				// After launchDelay the overlay slides from activeSlot to baseSize in 1000 minus
				// the delay, read when the task runs; e.g. 300 ms delay gives a 700 ms slide. A
				// hidden overlay hides the dock instead.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (overlayShown) {
							fadeInAnimator.setIntValues(activeSlot, baseSize);
							fadeInAnimator.setDuration(1000 - settings.launchDelay).start();
						} else
							hideDock();
						settings.launchDelay = 0;
					}
				}, settings.launchDelay);
				if (v != null) {
					try {
						// The tapped view fades back in over one second; any exception here is
						// ignored.
						v.setAlpha(0);
						v.animate().alpha(1).setDuration(1000).start();
					} catch (Exception ignored) {
					}
				}
			} else if (settings.launchDelay > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						settings.launchDelay = 0;
					}
				}, settings.launchDelay);
			}
			// Per-target size defaults to 1; positive sizes fall under freeze_favorites, negative
			// ones under freeze_archive.
			float size = settings.prefs.getFloat("size." + settings.target[1], 1);
			// Only when animateSize reports an animation does the cleanup run, animDuration+400 ms
			// later, clearing launching and starting the dim task.
			if (settings.animateSize(size, settings.prefs.getBoolean("freeze_favorites", false) && size > 0 || settings.prefs.getBoolean("freeze_archive", false) && size < 0, settings.target[1]))
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAnimation();
						settings.launching = false;
						animating6 = false;
						startDimTask(size > 0, size < 0);
					}
				}, animDuration + 400);
		}
		return true;
	}

	public void resizeWindow(boolean reset) {
		// Skipped in ambient mode or when the background color has any alpha.
		if (ambientMode3 || (backgroundColor & 0xff000000) != 0)
			return;
		// Returns early when the window already has the target size, avoiding a redundant layout
		// update.
		if (windowManager == null || !overlayShown || layoutParams.height == (reset ? cardHeight : fullHeight) && layoutParams.width == (reset && !rightSide ? bottomInset : screenSize.x + baseWidth))
			return;
		try {
			// Reset shrinks width to bottomInset only on the left side; the right side keeps
			// screenSize.x+baseWidth, and height switches between cardHeight and fullHeight.
			layoutParams.width = reset && !rightSide ? bottomInset : screenSize.x + baseWidth;
			layoutParams.height = reset ? cardHeight : fullHeight;
			// updateViewLayout throws when rootLayout is not attached; that exception is
			// swallowed.
			windowManager.updateViewLayout(rootLayout, layoutParams);
		} catch (Exception ignored) {
		}
	}

    /**
     * Returns whether the new card counts as instant, or false on any early exit; a null
     * complication rebuilds the card from the watch face's complication for activeBubbleId or the
     * stored notification complication.
     */
    public boolean updateComplicationCard(boolean justUpdate, int slot, ComplicationData complication) {
		String title = "";
		int navigationColor, textColor;
		boolean instant = true;
		// Bit flags: bit 0 icon-derived color, bit 1 second card, bit 2 passed to createBubble,
		// bit 3 showTitle, bit 5 alwaysShow. The default 10 sets bits 1 and 3.
		int complicationOptions = settings.prefs.getInt("cf_card_options", 10);
		if (complication != null) {
			activeBubbleId = slot;
			String shortTitle = null;
			// title joins the m() and k() texts, while shortTitle keeps only the m() part for the
			// prefix check.
			if (complication.m() != null) {
				title = complication.m().h(appContext, 0).toString();
				shortTitle = title;
			}
			if (complication.k() != null) {
				title += complication.k().h(appContext, 0).toString();
			}
			// An empty title, or one equal to lastFilter, drops the complication.
			if (!(empty = title.isEmpty()) && !title.equals(lastFilter)) {
				if (title.equals(getString(R.string.sync))) {
					empty = true;
					bubbleEnabled = true;
					return false;
				}
				// Unchanged text returns false while a card exists; otherwise the card is rebuilt
				// as not instant.
				if (title.equals(cachedText))
					if (cardView != null)
						return false;
					else
						instant = false;
				else
					instant = (shortTitle == null || !cachedText.startsWith(shortTitle)) && !title.contains(separator) && !similarText(title, cachedText);
				bubbleEnabled = false;
				cachedText = title;
				String upperCaseTiles = title.toUpperCase();
				boolean skip = false;
				// card_filter holds semicolon-separated, case-insensitive substrings; blank
				// entries are skipped and any match hides the card.
				String[] filter = settings.prefs.getString("card_filter", getString(R.string.no_notifications)).toUpperCase().split(";");
				for (String f : filter) {
					if (!f.isEmpty() && upperCaseTiles.contains(f.trim())) {
						empty = true;
						bubbleEnabled = true;
						skip = true;
						break;
					}
				}
				if (skip)
					complication = null;
			} else
				complication = null;
			// A filtered-out card falls back to the stored notification when alwaysShow is set.
			// The recursive null call takes the else branch, so it recurses only once.
			if (complication == null && PhoneNotificationTextReceiver.alwaysShow) {
				PhoneNotificationTextReceiver.showComplication = false;
				return updateComplicationCard(justUpdate, slot, null);
			}
			PhoneNotificationTextReceiver.showComplication = true;
		} else {
			if (watchFaceState == null)
				return false;
			PhoneNotificationTextReceiver.alwaysShow = (complicationOptions & 1 << 5) != 0;
			if (!PhoneNotificationTextReceiver.alwaysShow) {
				PhoneNotificationTextReceiver.showComplication = true;
			}
			complication = PhoneNotificationTextReceiver.showComplication ? watchFaceState.complicationData.get(activeBubbleId) : PhoneNotificationTextReceiver.complication;
			// Clearing lastFilter keeps the next title from being treated as already filtered.
			lastFilter = "";
		}
		if (!hasLocationPermissionOrTrue())
			return false;
		// Only the placeholder id -2 may continue without a complication.
		if (activeBubbleId != -2 && complication == null)
			return false;
		// maxCards is the card height in percent, default 30, read from the notification key when
		// the stored notification is shown.
		int maxCards = settings.prefs.getInt(!PhoneNotificationTextReceiver.showComplication && PhoneNotificationTextReceiver.alwaysShow ? "cf_noti_card_height" : "cf_card_height", 30);
		boolean two_cards = (complicationOptions & 1 << 1) != 0;
		showTitle = (complicationOptions & 1 << 3) != 0;
		// With scaled cards N = 6 + max(0, maxCards-25)*14/25, e.g. 30 gives 6+70/25 = 8
		// divisions; otherwise 20.
		int N = IconItem.scaledCards ? 6 + Math.max(0, maxCards - 25) * 14 / 25 : 20;
		int bubblePadding = fullHeight / N;
		// Default card color is white with 0xe0 alpha, keyed by slot or -1.
		navigationColor = settings.prefs.getInt("color.@" + (PhoneNotificationTextReceiver.showComplication ? activeBubbleId : -1), 0xe0ffffff);
		textColor = settings.luma(navigationColor);
		Icon icon = null;
		cardView = View.inflate(appContext, R.layout.card_complication, null);
		if (two_cards)
			cardViewSecondary = View.inflate(appContext, R.layout.card_complication, null);
		ImageView iconView = cardView.findViewById(R.id.icon);
		backgroundDrawable = null;
		if (complication == null) {
			iconView.setImageResource(R.drawable.peek_card);
			iconView.setColorFilter(0xff888888);
		} else {
			// g() is preferred; t() is the fallback and marks the icon as small.
			boolean isSmallIcon = (icon = complication.g()) == null;
			if (isSmallIcon)
				icon = complication.t();
			if (icon != null && (complicationOptions & 1) != 0) {
				try {
					j0.b_2 palette = j0.b_2.c(ImageUtils.toBitmap(icon.loadDrawable(appContext)), 12);
					int typeColor = palette.j(navigationColor);
					int size = palette.p().size();
					// With fewer than two entries from p(), or brightness below 0.2, the color
					// comes from withColorCode on the m() text instead.
					if (size < 2 || BubbleManager.brightness(palette.q(-1)) < 0.2f) {
						if (complication.m() != null)
							navigationColor = withColorCode(navigationColor, complication.m().h(appContext, System.currentTimeMillis()) + "abc");
					} else {
						// take the card color from the icon, keeping the configured alpha
						int adjusted;
						if (settings.luma(typeColor) < 128) {
							// Low 24 bits come from the computed color and alpha from the
							// configured one, e.g. 0xff336699 with 0xe0ffffff gives 0xe0336699;
							// the second call is used if nothing changed.
							adjusted = (palette.l(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
							if (adjusted == navigationColor)
								adjusted = (palette.k(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
						} else {
							adjusted = (palette.i(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
							if (adjusted == navigationColor)
								adjusted = (palette.h(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
						}
						navigationColor = adjusted;
					}
					textColor = settings.luma(navigationColor);
					// The icon is tinted white or black when luma differs by under 48 or few
					// entries exist; textColor below 96 picks white.
					if ((!isSmallIcon || size < 9) && (size < 3 || Math.abs(settings.luma(typeColor) - textColor) < 48)) {
						iconView.setColorFilter(textColor < 96 ? -1 : 0xff000000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					j0.b_2 palette = j0.b_2.c(ImageUtils.toBitmap(icon.loadDrawable(appContext)), 5);
					if (Math.abs(settings.luma(palette.j(navigationColor)) - textColor) < 48)
						iconView.setColorFilter(textColor < 96 ? -1 : 0xff000000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// A loaded icon's drawable is kept in backgroundDrawable, which later decides whether
			// applyIcon runs.
			if (icon == null)
				iconView.setVisibility(View.GONE);
			else {
				iconView.setImageIcon(icon);
				backgroundDrawable = icon.loadDrawable(appContext);
			}
		}
		cardView.setBackgroundColor(navigationColor);
		// The second card prefers e() tinted white, then g() tinted white, then t() through
		// applyOledMesh.
		if ((activeBubbleId != -2 || complication != null) && two_cards) {
			iconView = cardViewSecondary.findViewById(R.id.icon);
			if (iconView != null) {
				if (complication == null) {
					iconView.setImageResource(R.drawable.peek_card);
					iconView.setColorFilter(0xff888888);
				} else {
					if ((icon = complication.e()) != null) {
						iconView.setImageIcon(icon);
						iconView.setColorFilter(-1);
					} else {
						if ((icon = complication.g()) != null)
							iconView.setColorFilter(-1);
						else
							icon = complication.t();
						if (icon == null)
							iconView.setVisibility(View.GONE);
						else
							applyOledMesh(iconView, icon.loadDrawable(appContext));
					}
				}
			}
			// Only the alpha of navigationColor is kept, so the second card's background is black.
			cardViewSecondary.setBackgroundColor(navigationColor & 0xff000000);
		}
		BubbleInfo bubbleInfo = createBubble(bubblePadding, false, cardView, (complicationOptions & 1 << 2) != 0, activeBubbleId != -2 && icon == null);
		// Body turns white below luma 128, title below 144.
		bubbleInfo.bodyView.setTextColor(textColor < 128 ? -1 : 0xff000000);
		bubbleInfo.titleView.setTextColor(textColor < 144 ? -1 : 0xff000000);
		// peekOffset is the hidden top share, e.g. 30% on 400 px gives 280, leaving 120 px of card
		// visible.
		peekOffset = (100 - maxCards) * fullHeight / 100;
		if (activeBubbleId == -2 && (complication == null)) {
			bubbleInfo.titleView.setText(R.string.peek_cards);
			bubbleInfo.bodyView.setText(R.string.setup_or_remove);
		} else if (two_cards) {
			settings.fillCard(createBubble(bubblePadding, true, cardViewSecondary, (complicationOptions & 1 << 2) != 0, icon == null), true, complication);
			// The second card is measured and laid out at exactly the visible height because it is
			// not attached to a layer here.
			cardViewSecondary.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fullHeight - peekOffset, View.MeasureSpec.EXACTLY));
			cardViewSecondary.layout(0, 0, screenWidth, fullHeight - peekOffset);
		}
		cardView.setTag("complications:@" + activeBubbleId);
		cardView.setOnTouchListener(touchListener);
		bubbleLayers[0].addView(cardView);
		int slot2;
		if ((slot2 = activeBubbleId) > -1 || complication != null) {
			scrollAnimated(false, slot2);
			if (bubbleInfo.details.isEmpty())
				settings.fillCard(bubbleInfo, false, complication);
			if (settings.cardTextEnabled()) {
				settings.cardText = bubbleInfo.bodyView.getVisibility() == View.GONE ? "" : bubbleInfo.bodyView.getText().toString();
				settings.cardText = (bubbleInfo.titleView.getVisibility() != View.GONE ? bubbleInfo.titleView.getText().toString() + "\u2592" : "") + settings.cardText.substring(0, Math.min(settings.cardText.length(), 60)) + "\u2592";
			} else
				settings.cardText = null;
		}
		if (backgroundDrawable != null) {
			if (PhoneNotificationTextReceiver.showComplication)
				iconIndex = settings.notificationIcon();
			else {
				// Falls back from noification_icon0 to noification_icon when the first is
				// negative.
				iconIndex = settings.prefs.getInt("noification_icon0", -1);
				if (iconIndex < 0)
					iconIndex = settings.prefs.getInt("noification_icon", -1);
			}
			// The pending hide task is cancelled so it cannot hide the icon just applied.
			handler.removeCallbacks(hideIconRunnable);
			// A click listener is attached only when an icon index exists.
			if (iconIndex > -1) {
				hidden = false;
				applyIcon((activeBubbleId != -2 || complication != null) && two_cards, iconView, textColor).setOnClickListener(clickListener2);
			} else
				applyIcon((activeBubbleId != -2 || complication != null) && two_cards, iconView, textColor);
		}
		// The card jumps straight to peekOffset on updates, or for slot -1 while showing
		// complications; otherwise it slides up from fullHeight in 333 ms.
		if (slot == -1 && PhoneNotificationTextReceiver.showComplication || justUpdate)
			cardView.setY(peekOffset);
		else {
			cardView.setY(fullHeight);
			cardView.animate().setDuration(333).y(peekOffset).start();
		}
		return instant;
	}

    public int getBrightnessMode() {
        // While SunlightService is active its saved mode is returned; otherwise the system
        // setting, defaulting to manual.
        return SunlightService.active ? SunlightService.savedBrightnessMode : Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
}
