/*
 * Runs an overlay panel of bubbles in a system window and keeps the window in step with a scroll
 * position. setScrollPosition turns an index into window position, size, background alpha and
 * clock visibility. updateExpandAnimation moves one bubble view per frame and then fades the root
 * view out. initVolumeControls connects a seek bar and an icon to audio stream volumes, and
 * computeSnapPosition picks the offset a finished drag settles on. Most layout state is kept in
 * public static fields, so the watch face engine and other classes read and change it alongside
 * these methods; rootLayout, layoutParams and settings must be set before any of these run.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import util.IconItem;
import util.ToastMaker;

/**
 * Implements touch and animator listeners on top of JobService; the static fields are one shared
 * state for the whole process, not per instance.
 */
public class DraWearService extends JobService
		implements
			View.OnTouchListener,
			ValueAnimator.AnimatorUpdateListener,
			Animator.AnimatorListener {
	public static int sizeHint;
	public static int fullHeight;
	public static int bandHeight;
	public static Bitmap backgroundBitmap2;
	public static long idleTimeout = 13 * 60000; // 13 minutes
	public static boolean brightnessEnabled = true;
	public static int sizeLevel = 3;
	public static int cachedSizeLevel = 3;
	public static boolean dimEnabled = false;
	public static int currentIndex = -3;
	public static boolean dragging = false;
	public static DraWearService instance = null;
	public static String lastTag = "~";
	public static FrameLayout rootLayout = null;
	public static boolean overlayShown = false;
	public static Point screenSize = new Point(0,0);
	public static boolean rightSide = false;
	static int scrollLimit = 0;
	public static String[] bubbleTags = {null, null};
	public static PanelHost ambientLayer = null;
	public static boolean ambientMode3 = false;
	public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
	public static int backgroundColor = 0xff000000;
	public static boolean locked = false;
	public static boolean autoLock = false;
	public static int bubbleAlignment = 2;
	public static boolean fullyShown = false;
	public static boolean busy = false;
	public static boolean stickyMode = false;
	public static int bubbleSlot = -1;
	public static long lastHideTime = 0;
	protected int baseSize;
	private int cardHeight;
	private int cardX;
	private int bottomInset;
	private int baseWidth;
	private int ambientOffset;
	GoogleApiClient apiClient;
	private PowerManager powerManager;
	Context appContext;
	public BubbleController settings;
	long cachedMillis;
	myHScrollbar scrollBar;
	View bubbleView;
	private boolean paused;
	View cardViewSecondary;
	View anchorView;
	int bubbleCount;
	int bubbleMinX;
	int animStep;
	int bubbleY2;
	int endX;
	int centerY;
	protected WindowManager windowManager;
	int fadeout;
	int frameCount;
	protected WindowManager.LayoutParams layoutParams;
	boolean animating4;
	int currentPosition;
	private View lowerBackgroundView;
	boolean floating;
	private SeekBar batteryColor;
	private int archiveMode;
	public FrameLayout scrollContainer;
	private FrameLayout.LayoutParams containerParams;
	int[] bubbleLocation;
	boolean padInside;
	private int screenWidth;
	public Handler handler;
	private Handler timerHandler;
	int activeSlot;
	private String tag = getClass().getSimpleName();
	long animDuration = 8200;
	private ValueAnimator fadeOutAnimator = new ValueAnimator();
	private boolean[] flags = {false, false};
	private int centerOffset;
	int drawerOffset;
	private GradientDrawable ringDrawable;
	private ImageView ambientBatteryIcon;
	private GradientDrawable bubbleDrawable;
	public View clockContainer;
	private int ringWidth;
	private ImageView statusIcon;
	private ImageView volumeIcon;
	private int accentColor1;
	int current2;
	private boolean dismissing2;
	protected boolean verticalLayout;
	boolean cardVisible;
	private Runnable hideIconRunnable;
	Drawable backgroundDrawable;
	BitmapDrawable backgroundBitmap;
	long animStartTime;
	boolean verticalSwipe;
	boolean shownFully;
	int backgroundMode;
	Runnable hideRunnable3;
	Runnable closeRunnable;
	private boolean dismissing;
	LoadTask loadTask;
	boolean bubbleEnabled;
	private ArrayList<IconItem> bubbleCache;
	private int[] bubbleSizes;
	boolean animating;
	Runnable autoCloseRunnable;
	final long startTime;
	private BroadcastReceiver screenReceiver;
	int clickCount;
	int audioStream;
	ViewGroup rootView;
	GoogleApiClient apiClient2;

	/**
	 * Applies a new scroll index, or only records it while the overlay is collapsed, and then
	 * updates the window layout. While settings.frozen is set, the min only ever moves
	 * animStartTime earlier, to at most 400 ms from now, and nothing else changes.
	 */
	void setScrollPosition(int index) {  if (settings.frozen) {
		// Extend freeze while the controller is frozen
		animStartTime = Math.min(animStartTime, System.currentTimeMillis() + 400);
		return;
	}

		// When collapsed, only two indices act: activeSlot shows the clock again and baseSize
		// hides the dock. Any other index is just stored in currentPosition.
		if (!overlayShown) {
			// Handle collapsed state
			if (index == activeSlot && !isActiveUi()) {
				cancelHideTimer();
				refreshClockAndBattery(false);
				resetTouchState();
				if (settings.jobsEnabled)
					scrollAnimated(false, -1);
				if (clockContainer != null && clockContainer.getVisibility() != View.VISIBLE) {
					if (ambientMode3)
						DraWearService.instance = DraWearService.this;
					clockContainer.setVisibility(View.VISIBLE);
				}
			} else if (index == baseSize) {
				if (!canSwipeNow()) {
					hideDock();
					if (settings.jobsEnabled)
						cancelJob(726);
					if (clockContainer != null) {
						if (ambientMode3 && watchFaceState != null && !busy) {
							watchFaceState.needsHide = true;
						} else {
							clockContainer.setVisibility(View.GONE);
						}
					}
					if (ambientMode3 && watchFaceState != null) {
						watchFaceState.forceRefresh = true;
						watchFaceState.scheduleRedraw();
					}
				}
				if (!busy)
					scheduleHide();
			}
			currentPosition = index;
				// The collapsed state never reaches the window layout code below.
				return;
		} else
			currentPosition = index;

		// Layout updates
		if (!ambientMode3 && verticalLayout && rightSide && verticalSwipe) {
			// Maps the horizontal index onto the vertical axis by the screen ratio, so on a
			// 400x400 screen index 100 gives y 100; x stays pinned to activeSlot.
			layoutParams.y = (screenSize.y * index) / screenSize.x;
			layoutParams.x = activeSlot;
		} else {
			layoutParams.x = index;
		}

		fullyShown = isActiveUi();

		// hidden drives the cleanup block further down; vertical layouts also count as hidden once
		// past -baseSize on the closed side.
		boolean hidden = canSwipeNow() || isPositionMatched();

		if (verticalLayout && !hidden) {
			hidden = rightSide ? (index < -baseSize) : (index > -baseSize);
		}

		if (!ambientMode3) {
			// Transparent means the alpha byte of backgroundColor is zero.
			boolean transparent = (backgroundColor & 0xff000000) == 0;

			// The height is bandHeight while a swipe is possible. An unlocked, horizontal,
			// transparent panel scrolled to within 2 px of its near edge gets cardHeight. Every
			// other case gets fullHeight.
			layoutParams.height = canSwipeNow()
					? bandHeight
					: (!locked && !verticalLayout && transparent && (rightSide
					? (scrollContainer.getScrollX() < 2)
					: (scrollContainer.getScrollX() > scrollLimit - 2)))
					? cardHeight
					: fullHeight;
			// The window narrows to bottomInset only on the left side, fully shown and scrolled to
			// the far end; otherwise it spans the screen plus baseWidth.
			layoutParams.width = (!locked && !verticalLayout && transparent && !rightSide && fullyShown
					&& scrollContainer.getScrollX() > (scrollLimit - 2))
					? bottomInset
					: screenSize.x + baseWidth;

			if (scrollBar != null) scrollBar.setOffset(
					rightSide ? 0 :
							baseWidth);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
				// On a right-side panel with a negative index, x is pinned at 0 and the width
				// shrinks instead, so index -50 on a 450 px window gives width 400 at x 0.
				if (rightSide && index < 0) {
					layoutParams.x = 0;
					layoutParams.width += index;
				}
			}

			if (backgroundMode == 2) {
				// Mode 2 scales the background alpha with distance. With alpha 200, a 400 px
				// screen, the left side and index -100, factor is -100*200/400 = -50, and the
				// applied alpha is 200 - 50 = 150.
				int alpha = backgroundColor >>> 24;
				int factor = rightSide ? (Math.min(index - activeSlot, screenSize.x) * alpha / screenSize.x) :
						Math.max(index, -screenSize.x) * alpha / screenSize.x;
				if (verticalLayout && rightSide) {
					factor = index < activeSlot ? (Math.min(activeSlot - index, screenSize.x) * alpha / screenSize.x) : (Math.min(index - activeSlot, screenSize.x) * alpha / screenSize.x);
				} else if (verticalLayout && index > activeSlot) {
					factor = (index > screenSize.x ? screenSize.x : (screenSize.x - index)) * alpha / screenSize.x;
				}

				rootLayout.setBackgroundColor(((rightSide ? (alpha - factor) : (alpha + factor)) << 24)
						| (backgroundColor & 0x00ffffff));
			}
		}

		// Runs once per reveal: shownFully latches until the panel is hidden or fully shown. Mode
		// 1 clears the top alpha bit, so 0xff becomes 0x7f, and mode 0 uses the full colour.
		if (!shownFully && !hidden) {
			shownFully = true;
			if (!ambientMode3 && !fullyShown && rootLayout != null) {
				if (backgroundMode == 1)
					rootLayout.setBackgroundColor(backgroundColor & 0x7fffffff);
				else if (backgroundMode == 0)
					rootLayout.setBackgroundColor(backgroundColor);
			}

			if (clockContainer != null && clockContainer.getVisibility() != View.VISIBLE) {
				if (ambientMode3)
					DraWearService.instance = this;
				clockContainer.setVisibility(View.VISIBLE);
			}
		}

		// When fully shown, the background goes solid except in mode 2, and shownFully is cleared
		// so the next partial reveal applies the mode background again.
		if (fullyShown) {
			resetTouchState();

			if (!ambientMode3) {
				if (backgroundMode != 2 && rootLayout != null)
					rootLayout.setBackgroundColor(backgroundColor);
				shownFully = false;
				refreshClockAndBattery(false);
				if (settings.jobsEnabled)
					scrollAnimated(false, -1);
			}
		}

		// In ambient mode a partly shown panel is not hidden here; the watch face redraw does it,
		// unless busy is set.
		boolean ambientHide = ambientMode3 && !fullyShown && watchFaceState != null;
		ambientHide = ambientHide && !busy;
		if (hidden) {
			try {
				// lastHideTime records when the panel last went hidden; exceptions in this block
				// are swallowed so the layout update below still runs.
				lastHideTime = System.currentTimeMillis();
				shownFully = false;
				if (!ambientMode3) {
					if (settings.jobsEnabled)
						cancelJob(726);
					if (backgroundMode != 2 && rootLayout != null)
						rootLayout.setBackgroundColor(0);
				}

				if (!ambientHide && clockContainer != null) {
					clockContainer.setVisibility(View.GONE);
				}
				if (!busy)
					scheduleHide();
			} catch (Exception ignored) {
			}
		}

		if (ambientHide) {
			// The ambient path skips updateViewLayout and instead asks the watch face to redraw,
			// posting hideRunnable3 after 300 ms.
			watchFaceState.needsHide = true;
			watchFaceState.forceRefresh = true;
			watchFaceState.scheduleRedraw();
			handler.postDelayed(hideRunnable3, 300);
		} else {
			// The window is updated only while instance is null; a successful update clears any
			// pending needsHide on the watch face.
			if (windowManager != null && instance == null)
				try {
					windowManager.updateViewLayout(rootLayout, layoutParams);
					if (watchFaceState != null)
						watchFaceState.needsHide = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}




	/**
	 * Colours the title, text and icon red when highlighted and white otherwise; it does nothing
	 * if the secondary card was never set.
	 */
	void highlightTitle(boolean highlight) {
		if (cardViewSecondary == null) return;
		((TextView) cardViewSecondary.findViewById(R.id.title)).setTextColor(highlight ? 0xffff0000 : 0xffffffff);
		((TextView) cardViewSecondary.findViewById(R.id.text)).setTextColor(highlight ? 0xffff0000 : 0xffffffff);
		((ImageView) cardViewSecondary.findViewById(R.id.icon)).setColorFilter(highlight ? 0xffff0000 : 0xffffffff);
	}

	/**
	 * Advances the expand animation by one frame for a progress value. It returns true when the
	 * animation is finished or the views are missing, and false while more frames are needed.
	 */
	boolean updateExpandAnimation(float percent) {
		if (rootView == null || rootLayout == null) return true;
		// Compute animation curve parameters
		float phase = (float) (Math.PI * 0.5f) * percent;
		View showable = null;
		// Until percent passes 0.09 this branch fades in the ambient backdrop; after that
		// animating4 stays set and every frame instead spins the bubble by (percent - 0.1) *
		// animDuration / 5 degrees, for example 820 at percent 0.6.
		if (!animating4) {
			animating4 = percent > 0.09f;
			if (overlayShown) {
				// dialEff is 1 - cos(10·phase): at percent 0.05, phase is about 0.0785, dialEff is
				// about 0.293, and the backdrop alpha is about 74.
				float dialEff = (float) (1 - Math.cos(phase * 10));
				if (ambientMode3)
					rootView.setBackgroundColor((animating4 ? 255 : (int) (dialEff * 255)) << 24);
				// On the frame that sets the latch, the window is moved and widened once and its
				// own background is cleared.
				if (animating4 && rootLayout.isAttachedToWindow()) {

					layoutParams.x = ambientMode3 ? cardX : baseSize;
					layoutParams.width = screenSize.x + baseWidth;
					windowManager.updateViewLayout(rootLayout, layoutParams);
					if (!ambientMode3) rootLayout.setBackgroundColor(0);
				}
				showable = anchorView == null ? null : (View) anchorView.getParent();
				if (showable != null) showable.setVisibility(View.VISIBLE);
				// The stop-animation hint shows at most three times across runs, counted in
				// preferences.
				if (ambientMode3 && settings.prefs.getInt("stopped_animation_ever", 0) < 3) {
					showOverlay(appContext, R.string.stop_animation, 1);
					settings.prefs.edit()
							.putInt("stopped_animation_ever", settings.prefs.getInt("stopped_animation_ever", 0) + 1)
							.apply();
				}
			}
		} else bubbleView.setRotationY((percent - 0.1f) * animDuration / 5);

		// curve is sin(min(π/2, 3·phase)), so it reaches 1 once percent is 1/3 and the movement
		// settles early.
		float curve = (float) Math.sin(Math.min(1.5708, phase * 3));
		// The size interpolates from bubbleMinX to bubbleCount, and the scale is that size's ratio
		// to bubbleMinX: with 40 and 120 and curve 0.5, the size is 80 and the scale is 2.
		float targetSize = (int) (bubbleMinX + (bubbleCount - bubbleMinX) * curve);
		float scaleTemp = targetSize / bubbleMinX;
		bubbleView.setScaleX(scaleTemp);
		bubbleView.setScaleY(scaleTemp);
		// Position interpolates from (animStep, bubbleY2) to (endX, centerY), shifted back by
		// bubbleMinX.
		bubbleView.setX(animStep + (endX - animStep) * curve - (bubbleMinX));
		bubbleView.setY((bubbleY2) + (centerY - (bubbleY2)) * curve - (bubbleMinX));

		// Handle visibility and completion timing
		if (!floating && (targetSize - bubbleMinX) > 2.0f) {

			// Once the bubble has grown by more than 2, the anchor's parent is hidden; floating
			// latches so this happens only once.
			if (showable == null) showable = anchorView == null ? null : (View) anchorView.getParent();
			if (showable != null) ((View) anchorView.getParent()).setVisibility(View.INVISIBLE);
			floating = true;
		}

		long now = System.currentTimeMillis();
		// After animStartTime the root alpha falls linearly over 800 ms, so at 200 ms it is 0.75;
		// at 800 ms finishAnimation runs and the method reports done.
		if (now > animStartTime) {
			rootView.setAlpha(Math.max(0, (animStartTime + 800 - now) * 1f / 800));
			if (now - animStartTime >= 800) {
				finishAnimation();
				return true;
			}
		}
		return false;
	}

	/**
	 * While the "vol_save_music" preference exists, three streams are set to volume zero on every
	 * call, each in its own try so one refusal does not stop the others. Otherwise the slider and
	 * icon are synced to the selected stream, in ambient mode only.
	 */
	public void updateVolumeIcon() {
		if (BubbleController.audioManager == null) BubbleController.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			if (settings.prefs.contains("vol_save_music")) {
				try {
					BubbleController.audioManager.setStreamVolume(3,
							0, 0);
				} catch (Exception ignore) {
				}
				try {
					BubbleController.audioManager.setStreamVolume(4,
							0, 0);
				} catch (Exception ignore) {
				}
				try {
					BubbleController.audioManager.setStreamVolume(2,
							0, 0);
				} catch (Exception ignore) {
				}
				// Outside ambient mode the slider views are never touched.
				if (!ambientMode3) return;
				rootLayout.findViewById(R.id.seek_volume_wrapper).setVisibility(View.GONE);
				volumeIcon.setImageResource(R.drawable.ic_mute);

			} else if (ambientMode3) {
				rootLayout.findViewById(R.id.seek_volume_wrapper).setVisibility(View.VISIBLE);

				// Volume maps onto 20..275 of a 0..295 bar: 7 of 15 gives 7*255/15 + 20 = 139. The
				// ends snap to 0 and 295, so silent and maximum sit at the bar's ends.
				int vol = (BubbleController.audioManager.getStreamVolume(audioStream) * 255) / BubbleController.audioManager.getStreamMaxVolume(audioStream) + 20;
				if (vol == 20) vol = 0;
				if (vol == 275) vol = 295;

				batteryColor.setProgress(vol);
				// A stream other than these three keeps the current icon.
				switch (audioStream) {
					case AudioManager.STREAM_RING:
						volumeIcon.setImageResource(R.drawable.vol_ring);
						break;
					case AudioManager.STREAM_MUSIC:
						volumeIcon.setImageResource(R.drawable.vol_media);
						break;
					case AudioManager.STREAM_ALARM:
						volumeIcon.setImageResource(R.drawable.vol_alarm);
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the volume views in rootLayout, so it must run after that layout is inflated; it
	 * ends by syncing the bar once.
	 */
	void initVolumeControls() {
		lowerBackgroundView = rootLayout.findViewById(R.id.volume);

		batteryColor = (SeekBar) rootLayout.findViewById(R.id.seek_volume);
		batteryColor.setMax(295);
		volumeIcon = (ImageView) rootLayout.findViewById(R.id.volume_type);

		// Long press toggles mute through settings and then redraws the controls.
		volumeIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				settings.vibrate(100);
				if (settings.prefs.contains("vol_save_music"))
					settings.unmute();
				else
					settings.mute();
				updateVolumeIcon();
				settings.logEvent("mute_bubble");
				return true;
			}
		});

		volumeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While muted, a tap only shows the long-press hint and does not change the
				// stream.
				settings.vibrate(20);
				if (settings.prefs.contains("vol_save_music")) {
					notifyThrottled(appContext, R.string.long_press_mute, 0, R.drawable.ic_mute);
					return;
				}

				// Cycle ring -> media -> alarm -> ring
				switch (audioStream) {
					case AudioManager.STREAM_ALARM:
						audioStream = AudioManager.STREAM_RING;
						break;
					case AudioManager.STREAM_RING:
						audioStream = AudioManager.STREAM_MUSIC;
						// The hint on moving to music appears only if the "vol_save_alarm"
						// preference is absent.
						if (!settings.prefs.contains("vol_save_alarm"))
							notifyThrottled(appContext, R.string.long_press_mute, 0, R.drawable.ic_mute);
						break;
					case AudioManager.STREAM_MUSIC:
						audioStream = AudioManager.STREAM_ALARM;
						break;
				}
				updateVolumeIcon();
			}
		});

		updateVolumeIcon();

		batteryColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stores the touch start time and cancels the pending closeRunnable while the bar
				// is held.
				cachedMillis = System.currentTimeMillis();
				handler.removeCallbacks(closeRunnable);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

				// A release within 50 ms counts as a tap, not a drag.
				if (System.currentTimeMillis() - cachedMillis < 50) {
					// Hint on every third tap without dragging
					if (++clickCount % 3 == 0)
						notifyThrottled(appContext, R.string.drag_bar, 0, R.drawable.vol_media);
				} else {
					// This reverses the display mapping: progress 139 gives 119, and 119*15/255 =
					// 7 on a 15-step stream. Drags into the 20-wide end zones snap the thumb to 0
					// or 295.
					int vol = seekBar.getProgress() - 20;
					if (vol < 0) {
						seekBar.setProgress(0);
						vol = 0;
					} else if (vol > 255) {
						seekBar.setProgress(295);
						vol = 255;
					}

					if (BubbleController.audioManager == null)
						BubbleController.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					try {
						int id = audioStream;
						BubbleController.audioManager.setStreamVolume(id, vol * BubbleController.audioManager.getStreamMaxVolume(id) / 255, 0);
					} catch (Exception ignored) {
						// If the system refuses the change, a toast shows and the bar is resynced
						// from the real volume.
						ToastMaker.show(appContext, R.string.no_volume_dnd, 0, R.drawable.pref_off);
						updateVolumeIcon();
					}
					clickCount = 0;
				}
				cachedMillis = 0;
			}
		});
	}

	/**
	 * Returns the offset a drag should settle on, or -1 when locked or when no rule applies
	 * (archiveMode not negative and not near an edge).
	 */
	public int computeSnapPosition(float totalDragDistance) {
		if (locked) return -1;
		int snapTarget = -1;
		int screenExtent = verticalLayout ? screenSize.y : screenSize.x;
		float scrollPosition = verticalLayout ? scrollContainer.getScrollY() : scrollContainer.getScrollX();
		// Dragging is slowed down on the edge pages
		float currentScroll = scrollPosition + (totalDragDistance * 3) / (brightnessEnabled && (rightSide
				? scrollPosition < screenExtent
				: scrollPosition > (scrollLimit - screenExtent)) ? 5 : 4);
		int quarter = screenExtent / 4;
		// Near the start on the right side, the target is drawerOffset within a quarter page, else
		// the half-way point if brightnessEnabled and close enough, else 0.
		if (rightSide && currentScroll < drawerOffset + quarter) {
			float target = 0;
			if (currentScroll > drawerOffset - quarter)
				target = drawerOffset;
			else if (brightnessEnabled && currentScroll >= (ambientOffset + screenExtent) / 2 - quarter)
				target = (ambientOffset + screenExtent) / 2;
			return Math.round(target);
		}
		// Near the end on the left side, the drag stays at scrollLimit unless it went a quarter
		// page past it; then bubbleSlot decides between a full page and the half-way point.
		if (!rightSide && currentScroll > scrollLimit - quarter) {
			int target = scrollLimit;
			if (currentScroll >= scrollLimit + quarter) {
				if (bubbleSlot < 2)
					target += screenExtent;
				else if (currentScroll < (ambientOffset + screenExtent) / 2 + scrollLimit + quarter)
					target += (ambientOffset + screenExtent) / 2;
				else
					target += screenExtent + ambientOffset;
			}
			return target;
		}
		if (archiveMode < 0) {
			if (ambientMode3 && rightSide) {
				// On the ambient right side, pages count from defaultIdx: with drawerOffset and
				// ambientOffset 0 and a 400 px extent, currentScroll 650 rounds 1.625 to 2 and
				// snaps to 800.
				boolean withOffset = bubbleSlot > 1 || bubbleSlot == 0 && brightnessEnabled;
				int defaultIdx = drawerOffset + (withOffset ? ambientOffset : 0);
				int res;
				if (withOffset && currentScroll < (ambientOffset + screenExtent) / 2 + drawerOffset + quarter)
					res = drawerOffset + (ambientOffset + screenExtent) / 2;
				else
					res = Math.round((currentScroll - defaultIdx) / screenExtent) * screenExtent + defaultIdx;
				snapTarget = res;
			} else {
				// centerIdx is the middle stop, mirrored from scrollLimit on the left side;
				// iconsStart shifts the page grid when icons are padded.
				int centerIdx = (verticalLayout ? centerOffset == 0 : screenWidth == 0) ? ambientOffset : (ambientOffset + screenExtent) / 2;
				if (!rightSide) centerIdx = scrollLimit - centerIdx;
				int iconsStart = rightSide && brightnessEnabled ? ambientOffset + (settings.padIcons ? (verticalLayout ? centerOffset : screenWidth) : 0) : 0;
				float target;
				if (brightnessEnabled && (rightSide ? currentScroll < quarter : currentScroll > scrollLimit - quarter))
					target = rightSide ? drawerOffset : scrollLimit;
				else if (brightnessEnabled && Math.abs(currentScroll - centerIdx) < screenExtent / 2)
					target = centerIdx;
				else if (verticalLayout && screenSize.x > screenSize.y)
					target = Math.round((currentScroll - iconsStart) / screenSize.x) * screenSize.x + iconsStart +
							(bubbleAlignment != 20 ? screenSize.y - screenSize.x : 0);
				else if (verticalLayout)
					target = Math.round((currentScroll - iconsStart) / screenSize.y) * screenSize.y + iconsStart;
				else
					target = Math.round((currentScroll - iconsStart) / screenSize.x) * screenSize.x + iconsStart;
				snapTarget = Math.round(target);
			}
		}
		return snapTarget;
	}

}
