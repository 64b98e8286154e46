/*
 * Holds the shared state and the deferred actions behind a bubble panel that is shown either as a
 * window overlay or inside a host activity, often with a watch face engine behind it. Dozens of
 * static fields act as one global state read by every runnable and listener here: overlayShown,
 * panelOpen, panelClosing, locked, watchFaceMode, rightSide and scrollLimit decide which branch
 * runs. The constructor builds all the runnables and listeners; they only run later, posted on
 * `handler` or called back by views, sensors and broadcasts. They use settings, handler,
 * scrollContainer and watchFaceState without null checks, so those must be set before any of them
 * fires. The touch listener is the main path: it records the down point, may post the long-press
 * runnable, and on move or up chooses between tap, page snap, drag, swipe or dismiss.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.wearable.complications.ComplicationData;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.common.api.GoogleApiClient;
import helpers.BubbleEntry;
import helpers.Prefs;
import helpers.ToastMaker;
import helpers.VibrationHelper;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Besides being the job service, the instance is the touch listener and animator callback target.
 * Most cross-component state is static, so a second instance shares flags such as locked and
 * panelOpen with the first.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
		Animator.AnimatorListener {
	/**
	 * Time of the last tap on a "hide" target in watch face mode. A second such tap within 700 ms
	 * is treated as a double tap in the touch listener.
	 */
	public static long lastHideTapTime;
	public static int savedState;
	/**
	 * Window height used while a finger is down in watch face mode. normalHeight is raised to at
	 * least this value, and settleRunnable later sets the height back to normalHeight unless the
	 * panel is expanded.
	 */
	public static int fullHeight;
	public static Bitmap sharedBitmap;
	// window type for the overlay: application overlay on O and later, phone window before
	public static final int overlayType = Build.VERSION.SDK_INT > 25 ? 2038 : 2002;
	public static int columnLimit = 5;
	public static int[] sharedPositions = null;
	public static int introState = 0;
	public static boolean firstRun = true;
	public static boolean restartPending = false;
	public static long lastStartTime = 0L;
	public static long lastStopTime = 0L;
	public static boolean startedFromFace = false;
	public static boolean stopRequested = false;
	/**
	 * Each flag blocks one swipe direction in the watch face swipe handling; with both set, only
	 * vertical swipes can act.
	 */
	public static boolean blockRightSwipe = false;
	public static boolean blockLeftSwipe = false;
	public static boolean autoRedraw = true;
	public static String separator = "~";
	/**
	 * The view attached to the window manager; every updateViewLayout call here passes it with
	 * layoutParams.
	 */
	public static FrameLayout rootLayout = null;
	/**
	 * True when the panel is a window overlay. When false, a closing drag finishes hostActivity
	 * instead of moving the window.
	 */
	public static boolean overlayShown = false;
	public static AnimationTicker hostActivity = null;
	public static Point screenSize = new Point(0, 0);
	/**
	 * Mirrors the scroll geometry: on the right side the open edge is at scroll 0 or startScroll,
	 * on the left side it is at scrollLimit.
	 */
	public static boolean rightSide = false;
	/**
	 * Scroll offset of the panel edge in the left-side layout. The snap listener treats a scroll
	 * more than 5 px past it as overscroll into extra pages.
	 */
	static int scrollLimit = 0;
	/**
	 * Only layer 0 is touched here: its children are reordered when layers are cycled in
	 * layoutMode 20.
	 */
	public static FrameLayout[] bubbleLayers = null;
	public static String[] bubbleTags = {null, null};
	/**
	 * Redraw target of redrawRunnable; its nextTime field sets when the next redraw is posted.
	 */
	static HandlerHolder handlerHolder = null;
	public static LayoutHelper layoutHelper = null;
	public static boolean panelOpen = false;
	public static boolean watchFaceMode = false;
	/**
	 * While true, redrawRunnable and settleRunnable do nothing, so a closing animation is not
	 * interrupted.
	 */
	public static boolean panelClosing = false;
	public static int normalHeight = -1;
	public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
	public static boolean sensitiveTouch = false;
	public static long inactiveUntil = 0L;
	/**
	 * When true, a touch on a bubble goes to handleLockedTouch unless its tag action is
	 * "lock_bubble", or "hide" with lockBlocksHide false. The touch listener's final return also
	 * reports every event as consumed while locked.
	 */
	public static boolean locked = false;
	public static boolean autoLock = false;
	static boolean lockBlocksHide = true;
	/**
	 * The value 20 turns a hide tap outside the centre circle into a cycle of the bubble layers.
	 */
	public static int layoutMode = 2;
	public static DraWearService instance = null;
	/**
	 * When set, the listener consumes the down event, and a short tap closes the panel to
	 * closedOffset and clears the flag.
	 */
	public static boolean tapToRestore = false;
	public static boolean serviceReady = false;
	/**
	 * -1 by default. Paging listeners are swapped only when it is positive and currentPage is zero
	 * or more.
	 */
	public static int extraPages = -1;
	/**
	 * -1 means no notification is selected. Card swipes then act only if
	 * PhoneNotificationTextReceiver.blocked is false.
	 */
	public static int notificationIndex = -1;
	static boolean compactText = false;
	public static boolean hideOnTap = true;
	static int lockColor = -1;
	public static boolean stepsStale = false;
	/**
	 * closedOffset, dismissOffset and openOffset are the window x positions that animateTo and
	 * dragTo move between; closedOffset also bounds horizontal drags.
	 */
	protected int closedOffset;
	private int dismissOffset;
	private int extraScroll;
	private int extraMargin;
	GoogleApiClient apiClient;
	boolean keepOpen;
	Context appContext;
	public BubbleManager settings;
	/**
	 * settleRunnable shrinks the window only when this is zero or less; while it is positive the
	 * runnable returns without shrinking or reposting.
	 */
	long holdUntil;
	myHScrollbar scrollbar;
	/**
	 * Raw screen coordinates of the latest touch event, overwritten on every event before any
	 * branch runs.
	 */
	float touchX;
	float touchY;
	View cardView;
	private boolean wasAmbient;
	View brightnessPanel;
	int panelWidth;
	private ContentResolver contentResolver;
	protected WindowManager windowManager;
	/**
	 * Remaining 200 ms waits that countRunnable may spend on a count task that is still running.
	 */
	int countRetries;
	int countDelay;
	protected WindowManager.LayoutParams layoutParams;
	boolean clockVisible;
	int panelHeight;
	private SeekBar brightnessBar;
	/**
	 * Zero or more together with extraPages enables the switch between the plain and the snapping
	 * scroll listener.
	 */
	private int currentPage;
	public FrameLayout scrollContainer;
	private FrameLayout.LayoutParams containerParams;
	private List<Integer> hiddenIds;
	List<Integer>[] pageIds;
	int[] pagePositions;
	/**
	 * downX, downY and downScroll are captured on the down event; every move, tap and swipe
	 * distance test measures from them.
	 */
	float downX;
	float downY;
	float downScroll;
	boolean scrollLocked;
	private List<BubbleEntry> favorites;
	private int iconSize;
	int brightnessTarget;
	public Handler handler;
	private Handler backgroundHandler;
	int openOffset;
	private String tag = getClass().getSimpleName();
	long animDuration = 8200L;
	private ValueAnimator fadeInAnimator = new ValueAnimator();
	private ValueAnimator fadeOutAnimator = new ValueAnimator();
	private boolean animationQueued = false;
	private boolean lockChanged = false;
	public boolean enabled;
	private int circleSize;
	int startScroll;
	private GradientDrawable bubbleShape;
	private GradientDrawable buttonShape;
	private GradientDrawable cardShape;
	private ImageView brightnessIcon;
	private ImageView settingsIcon;
	private ImageView clockIcon;
	private ImageView lockIcon;
	private ImageView closeIcon;
	TextView titleText;
	TextView subtitleText;
	private GradientDrawable lockShape;
	private GradientDrawable brightnessShape;
	private GradientDrawable clockShape;
	private TextView countText;
	private TextView dateText;
	public View clockView;
	public DynamicAnalogClock analogClock;
	/**
	 * -1 until set. When watchFaceBrightness is on, a value under 16 forces manual brightness mode
	 * in the brightness click handler and shows a toast.
	 */
	int brightnessValue;
	private boolean clockShown;
	private int layoutIndex;
	private int columns;
	private int rows;
	/**
	 * Set on down and zeroed once a watch face swipe is acted on, so a single gesture triggers at
	 * most one swipe action.
	 */
	long touchDownTime;
	private int retryCount;
	private boolean watchFaceBrightness;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private int arrowState;
	SensorManager sensorManager;
	Sensor stepSensor;
	private boolean sensorRegistered;
	private long lastStepTime;
	private long stepWindow;
	private int brightness;
	private int startX;
	private int startY;
	private boolean moved;
	int lastAngle;
	private boolean firstLayout;
	private boolean layoutDone;
	private JobScheduler jobScheduler;
	private BootReceiver bootReceiver;
	private boolean receiverRegistered;
	protected boolean verticalLayout;
	private FrameLayout.LayoutParams cardParams;
	private int cardHeight;
	/**
	 * Two slots. Non-null buttons are left out of the child count when layers cycle, and are
	 * hidden or shown when auto-lock is toggled.
	 */
	public ImageView[] edgeButtons;
	SimpleDateFormat dateFormat;
	AnimationState animationState;
	boolean cardPending;
	private Bitmap cardBitmap;
	String cardTitle;
	String cardText;
	boolean cardExpanded;
	boolean cardAnimated;
	private Runnable restoreIconRunnable;
	private boolean deletePending;
	Drawable cardIcon;
	int cardColor;
	protected View.OnClickListener deleteClickListener;
	BitmapDrawable cardDrawable;
	Runnable openRunnable;
	long createdTime;
	long nextMinute;
	/**
	 * True from down until the finger moves past the touch threshold. Taps and long presses act
	 * only while it is still set.
	 */
	boolean touchActive;
	boolean touchMoved;
	long lastTouchTime;
	boolean firstDraw;
	boolean firstAnimation;
	boolean receiverPending;
	boolean unlockReceiverRegistered;
	long unlockTime;
	BroadcastReceiver unlockReceiver;
	Runnable introRunnable;
	boolean updatePending;
	Runnable activeUpdateRunnable;
	boolean refreshQueued;
	Runnable refreshRunnable;
	BroadcastReceiver timeReceiver;
	long nextAlarm;
	long lastAlarm;
	String alarmText;
	public Runnable redrawRunnable;
	boolean redrawPending;
	int redrawMode;
	Runnable layoutUpdateRunnable;
	Runnable autoHideRunnable;
	Runnable resizeRunnable;
	Runnable settleRunnable;
	/**
	 * Sampled through canSwipe on each down; watch face swipes are handled only when it was true.
	 */
	private boolean swipeAllowed;
	/**
	 * Once set, hide taps and long presses skip both the complication hit test and further layer
	 * cycling.
	 */
	private boolean layersCycled;
	/**
	 * Plain listener that only moves the scrollbar; the snapping listener swaps itself for this
	 * one after it has snapped once.
	 */
	private View.OnScrollChangeListener scrollbarListener;
	private View.OnScrollChangeListener snapScrollListener;
	public View.OnTouchListener touchListener;
	/**
	 * Moves the panel to dismissOffset; exceptions are printed so a failed animation does not
	 * propagate out of the handler.
	 */
	final Runnable hideRunnable;
	Runnable lockColorRunnable;

	/**
	 * The local fallback stays true, so legacyBrightness ends up true on every platform level
	 * below 29.
	 */
	public DraWearService() {
		boolean fallback = true;
		enabled = true;
		circleSize = 0;
		startScroll = 0;
		bubbleShape = null;
		buttonShape = null;
		cardShape = null;
		brightnessIcon = null;
		settingsIcon = null;
		clockIcon = null;
		lockIcon = null;
		closeIcon = null;
		titleText = null;
		subtitleText = null;
		lockShape = null;
		brightnessShape = null;
		clockShape = null;
		countText = null;
		dateText = null;
		clockView = null;
		analogClock = null;
		brightnessValue = -1;
		clockShown = false;
		layoutIndex = 0;
		columns = 2;
		rows = 2;
		touchDownTime = 0L;
		retryCount = 0;
		watchFaceBrightness = false;
		leftArrow = null;
		rightArrow = null;
		arrowState = 0;
		sensorManager = null;
		stepSensor = null;
		sensorRegistered = false;
		lastStepTime = 0L;
		stepWindow = 1440L;
		brightness = 127;
		startX = 0;
		startY = 0;
		moved = false;
		lastAngle = 0;
		firstLayout = true;
		layoutDone = false;
		jobScheduler = null;
		bootReceiver = null;
		receiverRegistered = false;
		verticalLayout = false;
		cardParams = null;
		cardHeight = 0;
		edgeButtons = new ImageView[]{null, null};
		dateFormat = null;
		animationState = new AnimationState();
		cardPending = false;
		cardBitmap = null;
		cardTitle = "";
		cardText = "";
		cardExpanded = false;
		cardAnimated = true;
		// Posted 3000 ms after the delete button is armed; it puts the card icon back and disarms
		// delete, so the second tap must come within that time.
		restoreIconRunnable = new Runnable() {
			@Override
			public void run() {
				View view = DraWearService.this.cardView;
				if (view != null) {
					((ImageView) view.findViewById(dyna.logix.bookmarkbubbles.R.id.icon))
							.setImageDrawable(DraWearService.this.cardIcon);
				}
				DraWearService.this.deletePending = false;
			}
		};
		deletePending = false;
		cardIcon = null;
		cardColor = -1;
		// first tap arms the delete button, a second tap within three seconds clears the card
		deleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				if (!DraWearService.this.deletePending) {
					DraWearService.this.deletePending = true;
					((ImageView) view).setImageResource(dyna.logix.bookmarkbubbles.R.drawable.ic_baseline_delete_sweep);
					DraWearService service = DraWearService.this;
					// Arming shows the sweep icon first; the restore runnable undoes it if no
					// second tap follows.
					service.handler.postDelayed(service.restoreIconRunnable, 3000L);
				} else {
					DraWearService.this.clearCard();
				}
			}
		};
		cardDrawable = null;
		// Posted elsewhere on handler to slide the panel to openOffset.
		openRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				service.animateTo(service.openOffset);
			}
		};
		createdTime = System.currentTimeMillis();
		// Initialized to one minute after construction, based on the same clock reading style as
		// createdTime.
		nextMinute = System.currentTimeMillis() + 60000L;
		touchActive = false;
		touchMoved = false;
		lastTouchTime = 0L;
		firstDraw = true;
		firstAnimation = true;
		receiverPending = false;
		unlockReceiverRegistered = false;
		unlockTime = 0L;
		// Unregisters itself only while unlockReceiverRegistered is set, and prints any failure so
		// reloadPanel still runs on every delivery.
		unlockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DraWearService service = DraWearService.this;
				if (service.unlockReceiverRegistered) {
					try {
						service.unregisterReceiver(service.unlockReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				DraWearService.this.reloadPanel();
			}
		};
		// Acts only while introState is 1; a down event during the intro sets it to 2 and removes
		// this runnable, so the automatic close happens only if the intro goes untouched.
		introRunnable = new Runnable() {
			@Override
			public void run() {
				if (DraWearService.introState == 1) {
					DraWearService.introState = 3;
					DraWearService service = DraWearService.this;
					service.animateTo(service.closedOffset);
				}
			}
		};
		updatePending = false;
		activeUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				// The update is skipped when the active UI is no longer showing, so a late post
				// does nothing.
				if (!DraWearService.this.isActiveUi()) {
					return;
				}
				DraWearService.this.updateActivePanel();
			}
		};
		refreshQueued = false;
		// Reads the static instance rather than the enclosing object, so it does nothing once no
		// live service is registered. refreshQueued is cleared before refreshContent runs.
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.instance;
				if (service == null) {
					return;
				}
				try {
					service.refreshQueued = false;
					DraWearService.this.refreshContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		timeReceiver = null;
		nextAlarm = Long.MAX_VALUE;
		lastAlarm = 0L;
		alarmText = null;
		// Refreshes the time and then acts only while a handlerHolder exists, the panel is open or
		// not shown as an overlay, and no close is running.
		redrawRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService.this.updateTime();
				if (DraWearService.handlerHolder != null && (!DraWearService.overlayShown || DraWearService.panelOpen)
						&& !DraWearService.panelClosing) {
					DraWearService.handlerHolder.invalidate();
					// When the active overlay UI or the gesture activity is showing, only the
					// invalidate happens and nothing is reposted.
					if (DraWearService.overlayShown ? DraWearService.this.isActiveUi() : GestureDetectActivity.isShowing()) {
						return;
					}
					DraWearService.this.drawPanel(false, true, true);
					DraWearService.watchFaceState.scheduleRedraw();
					if (!DraWearService.overlayShown && !DraWearService.autoRedraw) {
						return;
					}
					// The next post waits at least 5 s: nextTime 2 s away gives 5000 ms, 60 s away
					// gives 60000 ms, and Long.MAX_VALUE stops the chain.
					long next = DraWearService.handlerHolder.nextTime;
					if (next < Long.MAX_VALUE) {
						DraWearService.this.handler.postDelayed(this, Math.max(5000L, next - System.currentTimeMillis()));
					}
				}
			}
		};
		redrawPending = false;
		redrawMode = 1;
		// Consumes the engine's layoutPending flag, so several posts made before it runs apply a
		// single window update.
		layoutUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
				if (!engine.layoutPending) {
					return;
				}
				engine.layoutPending = false;
				try {
					DraWearService service = DraWearService.this;
					service.windowManager.updateViewLayout(DraWearService.rootLayout, service.layoutParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Closes the panel unless the user is dragging, it is locked or pinned, and in every case
		// schedules the next check through scheduleHide.
		autoHideRunnable = new Runnable() {
			@Override
			public void run() {
				if (!DraWearService.this.isDragging() && !DraWearService.locked && !DraWearService.this.isPinned()) {
					DraWearService.inactiveUntil = 0L;
					DraWearService service = DraWearService.this;
					service.animateTo(service.closedOffset);
				}
				DraWearService.this.scheduleHide();
			}
		};
		// Reads the per-group scale "size.<groupId>", default 1.0. A positive scale is frozen by
		// freeze_favorites and a negative one by freeze_archive. For example 1.0 reloads with
		// (true, false), -0.5 with (false, true), and 0 with (false, false), because archive stays
		// false.
		resizeRunnable = new Runnable() {
			@Override
			public void run() {
				float scale = DraWearService.this.settings.prefs.getFloat("size." + DraWearService.this.settings.groupId, 1.0F);
				try {
					BubbleManager manager = DraWearService.this.settings;
					Prefs prefs = manager.prefs;
					boolean archive = false;
					// applyScale reports whether anything changed, and only then are the bubbles
					// reloaded.
					if (manager.applyScale(scale,
							prefs.getBoolean("freeze_favorites", false) && scale > 0.0F
							|| DraWearService.this.settings.prefs.getBoolean("freeze_archive", false) && scale < 0.0F,
							DraWearService.this.settings.groupId)) {
						DraWearService.this.reloadBubbles(scale > 0.0F, scale < 0.0F ? true : archive);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// waits until the scroll position rests near an edge before shrinking the window again
		settleRunnable = new Runnable() {
			@Override
			public void run() {
				settled: {
					// Within 500 ms of ButtonExit.lastExitTime the edge check is skipped and the
					// window shrinks at once.
					if (System.currentTimeMillis() - ButtonExit.lastExitTime > 500L) {
						if (DraWearService.panelOpen && !DraWearService.panelClosing) {
							DraWearService service = DraWearService.this;
							if (service.holdUntil <= 0L) {
								int scrollX = service.scrollContainer.getScrollX();
								// Tolerance is a third of the screen width. With width 360 and
								// scrollLimit 400 on the left side, scrollX from 280 to 520 counts
								// as settled; any other value reposts this check after 1000 ms.
								int tolerance = DraWearService.screenSize.x / 3;
								if (DraWearService.rightSide) {
									if (scrollX <= tolerance && scrollX >= DraWearService.this.startScroll - tolerance) {
										break settled;
									}
								} else {
									int limit = DraWearService.scrollLimit;
									if (scrollX >= limit - tolerance && scrollX <= limit + tolerance) {
										break settled;
									}
								}
								DraWearService service1 = DraWearService.this;
								service1.handler.removeCallbacks(service1.settleRunnable);
								DraWearService service2 = DraWearService.this;
								service2.handler.postDelayed(service2.settleRunnable, 1000L);
							}
						}
						// Reached when the panel is closed or closing, when holdUntil is positive,
						// or after reposting: nothing shrinks in this run.
						return;
					}
				}
				try {
					if (DraWearService.this.isPinned()) {
						return;
					}
					DraWearService.inactiveUntil = 0L;
					DraWearService service = DraWearService.this;
					// The panel is shrunk only when not expanded, and the window height goes back
					// to fullHeight or normalHeight to match; all failures are swallowed.
					if (!service.settings.expanded) {
						service.shrinkPanel();
					}
					if (DraWearService.overlayShown) {
						DraWearService service1 = DraWearService.this;
						WindowManager.LayoutParams params = service1.layoutParams;
						params.height = service1.settings.expanded ? DraWearService.fullHeight : DraWearService.normalHeight;
						service1.windowManager.updateViewLayout(DraWearService.rootLayout, params);
					}
				} catch (Exception e) {}
			}
		};
		swipeAllowed = false;
		layersCycled = false;
		// Reports the scroll on the layout's axis against a range of startScroll plus scrollLimit.
		scrollbarListener = new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				DraWearService service = DraWearService.this;
				myHScrollbar bar = service.scrollbar;
				if (bar != null) {
					bar.update(service.verticalLayout ? scrollY : scrollX, service.startScroll + DraWearService.scrollLimit);
				}
			}
		};
		// Like the plain listener, but its range includes extraScroll, and it snaps back once the
		// scroll passes the edge by more than 5 px.
		snapScrollListener = new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				DraWearService service = DraWearService.this;
				myHScrollbar bar = service.scrollbar;
				if (bar != null) {
					bar.update(!service.verticalLayout ? scrollX : scrollY,
							service.startScroll + DraWearService.scrollLimit + service.extraScroll);
				}
				if (!DraWearService.rightSide && scrollX > DraWearService.scrollLimit + 5
						|| DraWearService.rightSide && scrollX < DraWearService.this.startScroll - 5) {
					// Swapping in the plain listener first keeps the snap from triggering again
					// while smoothScrollTo moves. In vertical layout only the swap happens.
					DraWearService service1 = DraWearService.this;
					service1.scrollContainer.setOnScrollChangeListener(service1.scrollbarListener);
					DraWearService service2 = DraWearService.this;
					if (!service2.verticalLayout) {
						((HorizontalScrollView) service2.scrollContainer)
								.smoothScrollTo(DraWearService.rightSide ? service2.startScroll : DraWearService.scrollLimit, 0);
					}
				}
			}
		};
		// action codes: 0 down, 1 up, 2 move, 3 cancel
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				DraWearService service = DraWearService.this;
				boolean vertical = service.verticalLayout;
				View container = service.scrollContainer;
				// Scroll position along the layout's own axis, used for edge tests and saved as
				// downScroll.
				float scroll = vertical ? container.getScrollY() : container.getScrollX();
				DraWearService.this.touchX = event.getRawX();
				DraWearService.this.touchY = event.getRawY();
				boolean restoring = DraWearService.tapToRestore;
				boolean handled = false;
				if (!restoring) {
					// While touching the watch face, the window grows to fullHeight.
					// settleRunnable is reposted 1000 ms ahead on every event, so it fires only
					// after touches stop.
					if (DraWearService.watchFaceMode) {
						try {
							if (DraWearService.overlayShown) {
								DraWearService service1 = DraWearService.this;
								WindowManager.LayoutParams params = service1.layoutParams;
								int height = params.height;
								int full = DraWearService.fullHeight;
								if (height != full) {
									params.height = full;
									service1.windowManager.updateViewLayout(DraWearService.rootLayout, params);
									int normal = DraWearService.normalHeight;
									int fullNow = DraWearService.fullHeight;
									if (normal < fullNow) {
										DraWearService.normalHeight = fullNow;
									}
								}
							}
						} catch (Exception e) {}
						DraWearService service1 = DraWearService.this;
						service1.handler.removeCallbacks(service1.settleRunnable);
						DraWearService service2 = DraWearService.this;
						service2.handler.postDelayed(service2.settleRunnable, 1000L);
					}
					// On the left side with scrollLimit 400, a scroll of 399 counts as the edge
					// and 397 does not; locked always reports no edge.
					DraWearService.this.setEdgeReached(!DraWearService.locked
							&& (DraWearService.rightSide ? scroll < 2.0F : scroll > DraWearService.scrollLimit - 2));
				}
				int snapped;
				if (action == 0) {
					if (DraWearService.introState == 1) {
						DraWearService.introState = 2;
						DraWearService service1 = DraWearService.this;
						service1.handler.removeCallbacks(service1.introRunnable);
					}
					DraWearService.this.resetTimeout();
					// During a touch the plain scrollbar listener is installed; a cancel may
					// install the snapping one again.
					if (DraWearService.this.currentPage >= 0 && DraWearService.extraPages > 0) {
						DraWearService service1 = DraWearService.this;
						service1.scrollContainer.setOnScrollChangeListener(service1.scrollbarListener);
					}
					DraWearService service1 = DraWearService.this;
					service1.downScroll = scroll;
					service1.downX = service1.touchX;
					service1.downY = service1.touchY;
					service1.touchDownTime = System.currentTimeMillis();
					DraWearService service2 = DraWearService.this;
					service2.swipeAllowed = service2.canSwipe();
					DraWearService service3 = DraWearService.this;
					service3.touchActive = true;
					if (!service3.settings.expanded) {
						service3.prepareExpand();
					}
					// Under tapToRestore the down is consumed after the start point is recorded,
					// so the up event can measure the tap.
					if (DraWearService.tapToRestore) {
						return true;
					}
					DraWearService service4 = DraWearService.this;
					BubbleManager manager = service4.settings;
					boolean onBubble;
					// Image, relative-layout and text views count as bubbles. Their tag must be a
					// String with at least two colon-separated parts, since touchTag[1] is read as
					// the action.
					if (!(view instanceof ImageView) && !(view instanceof RelativeLayout) && !(view instanceof TextView)) {
						onBubble = false;
					} else {
						onBubble = true;
					}
					manager.touchOnBubble = onBubble;
					if (onBubble) {
						manager.touchTag = ((String) view.getTag()).split(":");
						if (DraWearService.locked && !DraWearService.this.settings.touchTag[1].equals("lock_bubble")
								&& (!DraWearService.this.settings.touchTag[1].equals("hide") || DraWearService.lockBlocksHide)) {
							DraWearService service5 = DraWearService.this;
							service5.settings.touchOnBubble = false;
							return service5.handleLockedTouch();
						}
						// Long press fires after 900 ms unless a move past the threshold or an up
						// removes it first.
						if (!DraWearService.locked || DraWearService.this.settings.touchTag[1].equals("lock_bubble")) {
							DraWearService service5 = DraWearService.this;
							service5.handler.postDelayed(service5.longPressRunnable, 900L);
						}
						return true;
					}
					if (DraWearService.locked) {
						return service4.handleLockedTouch();
					}
					// The touch must lie in a ring: farther from the centre than the engine's
					// inner radius, and closer than the screen width. Its angle is mapped to 0 to
					// 360 degrees, starting at the right and turning clockwise because screen y
					// grows downward.
					if (DraWearService.watchFaceMode && !service4.layersCycled && DraWearService.watchFaceState.complicationLayer != null) {
						Point point = DraWearService.screenSize;
						int width = point.x;
						float centerX = width / 2;
						DraWearService service5 = DraWearService.this;
						float x = service5.touchX;
						float dxSquared = (centerX - x) * (width / 2 - x);
						int height = point.y;
						float centerY = height / 2;
						float y = service5.touchY;
						int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
						if (distanceSquared > DraWearService.watchFaceState.innerRadiusSquared) {
							Point point1 = DraWearService.screenSize;
							int width1 = point1.x;
							if (distanceSquared < width1 * width1) {
								float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2, x - width1 / 2));
								if (angle < 0.0F) {
									angle += 360.0F;
								}
								for (int slot = 0; slot < 4; slot++) {
									int start = DraWearService.watchFaceState.complicationAngles[slot];
									if (start > -1) {
										// An arc can wrap past 360: start 330 with an arc of 60
										// gives end 30, so end is below start and the angle
										// matches if it is at least 330 or at most 30, for example
										// 10.
										int end = start + BubbleWatchFaceService.complicationArc;
										if (end > 360) {
											end -= 360;
										} else if (end < 0) {
											end += 360;
										}
										BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
										int slotStart = engine.complicationAngles[slot];
										if (end > slotStart ? angle >= slotStart && angle <= end : angle >= slotStart || angle <= end) {
											// complication ids count down from 11997
											ComplicationData data = engine.complicationData.get(11997 - slot);
											if (data != null && data.getType() != 2 && data.getType() != 10 && data.getType() != 1) {
												try {
													DraWearService service6 = DraWearService.this;
													BubbleManager manager1 = service6.settings;
													manager1.touchOnBubble = true;
													// A touch on such a complication is given the "hide"
													// tag, so the long-press runnable treats it as a
													// face touch and can open that slot's menu.
													manager1.touchTag = new String[]{"", "hide"};
													service6.handler.postDelayed(service6.longPressRunnable, 900L);
													return true;
												} catch (Exception e) {}
											}
										}
									}
								}
							}
						}
					}
					// An empty tag marks a touch on the background; the up handling then passes it
					// to handleTap.
					DraWearService.this.settings.touchTag = new String[]{"", ""};
					snapped = 0;
				} else {
					// With pages, a cancel that began within half an icon of the edge returns at
					// once. With iconSize 80 and scrollLimit 400, a downScroll above 360 keeps the
					// plain listener instead of installing the snapping one.
					if (action == 3) {
						DraWearService service1 = DraWearService.this;
						service1.settings.touchOnBubble = false;
						service1.handler.removeCallbacks(service1.longPressRunnable);
						if (DraWearService.this.currentPage >= 0 && DraWearService.extraPages >= 1) {
							if (!DraWearService.rightSide) {
								DraWearService service2 = DraWearService.this;
								if (service2.downScroll > DraWearService.scrollLimit - service2.iconSize / 2) {
									return true;
								}
							}
							if (DraWearService.rightSide) {
								DraWearService service2 = DraWearService.this;
								if (service2.downScroll < service2.startScroll + service2.iconSize / 2) {
									return true;
								}
							}
							DraWearService service2 = DraWearService.this;
							service2.scrollContainer.setOnScrollChangeListener(service2.snapScrollListener);
						}
						return true;
					}
					boolean faceMode = DraWearService.watchFaceMode;
					long fineDivisor = 40L;
					if (faceMode || action != 2 || DraWearService.locked) {
						// A move on a bubble keeps the long press pending while the total x plus y
						// distance stays within screen width over 30, or over 40 when sensitive;
						// at width 360 that is 12 or 9 px.
						checkMove: {
							if (action == 2) {
								DraWearService service1 = DraWearService.this;
								if (service1.settings.touchOnBubble) {
									float distX = Math.abs(service1.touchX - service1.downX);
									DraWearService service2 = DraWearService.this;
									if (!(distX + Math.abs(service2.touchY - service2.downY)
											> DraWearService.screenSize.x / (DraWearService.sensitiveTouch ? 40L : 30L))) {
										break checkMove;
									}
								}
							}
							DraWearService service1 = DraWearService.this;
							service1.handler.removeCallbacks(service1.longPressRunnable);
							// Any event other than up clears touchActive here, so a drag cancels
							// the tap; an up keeps it for the tap logic below.
							if (action != 1) {
								DraWearService.this.touchActive = false;
							}
						}
						if (action == 1 && (view instanceof HorizontalScrollView || view instanceof NestedScrollView)) {
							DraWearService service1 = DraWearService.this;
							float start;
							float current;
							if (service1.verticalLayout) {
								start = service1.downY;
								current = service1.touchY;
							} else {
								start = service1.downX;
								current = service1.touchX;
							}
							// snapTarget receives the drag length and returns a negative value for
							// no snap. When scrollToPage returns false, snapped makes the final
							// return report the event as consumed.
							int target = service1.snapTarget(start - current);
							if (target >= 0) {
								DraWearService.this.setEdgeReached(!DraWearService.locked
										&& target == (DraWearService.rightSide ? 0 : DraWearService.scrollLimit));
								if (DraWearService.this.scrollToPage(target)) {
									return true;
								}
								snapped = 1;
							} else {
								snapped = 0;
							}
						} else {
							snapped = 0;
						}
						DraWearService service1;
						if (action == 1 && (service1 = DraWearService.this).touchActive) {
							service1.touchActive = false;
							float distX = Math.abs(service1.touchX - service1.downX);
							DraWearService service2 = DraWearService.this;
							int movedFar;
							if (distX + Math.abs(service2.touchY - service2.downY)
									> DraWearService.screenSize.x / (!DraWearService.sensitiveTouch ? 30L : fineDivisor)) {
								movedFar = 1;
							} else {
								movedFar = 0;
							}
							if (DraWearService.tapToRestore && movedFar == 0) {
								DraWearService service3 = DraWearService.this;
								service3.animateTo(service3.closedOffset);
								DraWearService.tapToRestore = false;
								return true;
							}
							if (DraWearService.locked && !DraWearService.this.settings.touchTag[1].equals("lock_bubble")
									&& (!DraWearService.this.settings.touchTag[1].equals("hide") || DraWearService.lockBlocksHide)) {
								return false;
							}
							MotionEvent tapEvent;
							if (DraWearService.this.settings.touchTag[1].equals("hide")) {
								DraWearService service3 = DraWearService.this;
								BubbleManager manager = service3.settings;
								manager.touchOnBubble = false;
								if (DraWearService.watchFaceMode && !manager.expanded && DraWearService.watchFaceState != null) {
									int mode;
									// A second hide tap within 700 ms with a nonzero tapMode
									// counts as a double tap; it runs action 5 unless tapMode is
									// 10 and then falls through to the dismiss below.
									if (Math.abs(System.currentTimeMillis() - DraWearService.lastHideTapTime) < 700L
											&& (mode = DraWearService.watchFaceState.tapMode) != 0) {
										if (mode != 10) {
											DraWearService.this.performAction(5);
										}
									} else {
										if (DraWearService.this.settings.consumeTouch(false)) {
											return false;
										}
										DraWearService.lastHideTapTime = System.currentTimeMillis();
										if (!DraWearService.this.layersCycled) {
											if (DraWearService.watchFaceState.complicationLayer != null) {
												Point point = DraWearService.screenSize;
												int width = point.x;
												float centerX = width / 2;
												DraWearService service4 = DraWearService.this;
												float x = service4.touchX;
												float dxSquared = (centerX - x) * (width / 2 - x);
												int height = point.y;
												float centerY = height / 2;
												float y = service4.touchY;
												int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
												if (distanceSquared > DraWearService.watchFaceState.innerRadiusSquared) {
													Point point1 = DraWearService.screenSize;
													int width1 = point1.x;
													if (distanceSquared < width1 * width1) {
														float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2,
																x - width1 / 2));
														if (angle < 0.0F) {
															angle += 360.0F;
														}
														for (int slot = 0; slot < 4; slot++) {
															int start = DraWearService.watchFaceState.complicationAngles[slot];
															if (start > -1) {
																int end = start + BubbleWatchFaceService.complicationArc;
																if (end > 360) {
																	end -= 360;
																} else if (end < 0) {
																	end += 360;
																}
																BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
																int slotStart = engine.complicationAngles[slot];
																if (end > slotStart ? angle >= slotStart && angle <= end
																		: angle >= slotStart || angle <= end) {
																	ComplicationData data = engine.complicationData.get(11997 - slot);
																	// A tap on a complication in the ring sends that
																	// complication's own tap action, using the same
																	// angle test as the down handler.
																	if (data != null && data.getTapAction() != null) {
																		try {
																			DraWearService.instance.settings.sendTapAction(DraWearService.this.handler,
																					data.getTapAction());
																			return true;
																		} catch (Exception e) {}
																	}
																}
															}
														}
													}
												}
											}
											if (DraWearService.layoutMode == 20) {
												DraWearService service4 = DraWearService.this;
												if (!DraWearService.isInsideCircle((int) service4.touchX, (int) service4.touchY,
														service4.iconSize / 2, DraWearService.this.circleSize / 2,
														DraWearService.this.circleSize / 4)) {
													// Cycling rotates layer 0: with four children and no
													// card, three moves of child 0 to the front turn
													// A,B,C,D into D,A,B,C. A card keeps its place by
													// moving the second-to-last child first and doing
													// one move less.
													int childCount = DraWearService.bubbleLayers[0].getChildCount();
													if (!DraWearService.hideOnTap) {
														BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
														if (engine != null && engine.buttonsShown) {
															ImageView[] buttons = DraWearService.this.edgeButtons;
															for (ImageView button : buttons) {
																if (button != null) {
																	childCount--;
																}
															}
														}
													}
													if (DraWearService.this.cardView != null && childCount > 1) {
														DraWearService.bubbleLayers[0].getChildAt(childCount - 2).bringToFront();
													}
													int count = 0;
													DraWearService service5;
													while (true) {
														service5 = DraWearService.this;
														if (count >= childCount - (service5.cardView == null ? 1 : 2)) {
															break;
														}
														DraWearService.bubbleLayers[0].getChildAt(0).bringToFront();
														count++;
													}
													service5.layersCycled = true;
													return true;
												}
											}
										}
										// With hideOnTap and tapMode 10, a single tap is consumed
										// without dismissing the panel.
										if (DraWearService.hideOnTap && DraWearService.watchFaceState.tapMode == 10) {
											return true;
										}
									}
									// Redraws before animating out, so the face behind the panel
									// is current when it leaves.
									DraWearService.this.drawPanel(false, true, true);
									DraWearService service4 = DraWearService.this;
									service4.animateTo(service4.dismissOffset);
									return true;
								}
								AnimationState state = service3.animationState;
								// A short tap while the animation is both active and pending
								// collapses the panel and finishes the fade-in at once through
								// onAnimationEnd.
								if (state.active && state.pending && movedFar == 0) {
									service3.collapsePanel();
									DraWearService service4 = DraWearService.this;
									service4.onAnimationEnd(service4.fadeInAnimator);
									return true;
								}
								// Both limits use the screen width: at 360 px, a move under 72 px
								// across and 90 px down passes a null event to handleTap,
								// otherwise the event is passed.
								if (Math.abs(service3.touchX - service3.downX) < DraWearService.screenSize.x / 5) {
									DraWearService service4 = DraWearService.this;
									if (Math.abs(service4.touchY - service4.downY) < DraWearService.screenSize.x / 4) {
										tapEvent = null;
									} else {
										tapEvent = event;
									}
								} else {
									tapEvent = event;
								}
							} else {
								tapEvent = event;
							}
							// The "@-2" tag opens SettingsActivity with hint_peek set instead of
							// passing the tap on.
							if (DraWearService.this.settings.touchTag[1].equals("@-2")) {
								DraWearService.this.startActivity(new Intent(DraWearService.this.appContext,
										SettingsActivity.class).putExtra("hint_peek", true).addFlags(268435456));
							} else if (DraWearService.this.handleTap(view, tapEvent)) {
								return true;
							}
						} else if (DraWearService.watchFaceMode && !DraWearService.locked && DraWearService.this.swipeAllowed) {
							DraWearService service2 = DraWearService.this;
							if (service2.touchDownTime > 0L) {
								float distX = Math.abs(service2.touchX - service2.downX);
								int width = DraWearService.screenSize.x;
								int swipeDown;
								int swipeUp;
								// A vertical swipe needs under a fifth of the width sideways and
								// over a third of it up or down; at 360 px that is under 72 and
								// over 120.
								if (distX < width / 5) {
									DraWearService service3 = DraWearService.this;
									float y = service3.touchY;
									float startY = service3.downY;
									if (y - startY > width / 3) {
										swipeDown = 1;
									} else {
										swipeDown = 0;
									}
									if (startY - y > width / 3) {
										swipeUp = 1;
									} else {
										swipeUp = 0;
									}
								} else {
									swipeUp = 0;
									swipeDown = 0;
								}
								DraWearService service3;
								// Without a vertical swipe, a left swipe counts only on the left
								// side when not blocked and the swipe_left pref is false; a right
								// swipe counts only on the right side when not blocked; any other
								// gesture returns here.
								if (swipeDown == 0 && swipeUp == 0 && (DraWearService.rightSide || DraWearService.blockLeftSwipe
										|| !((service3 = DraWearService.this).downX - service3.touchX > DraWearService.screenSize.x / 3)
										|| service3.settings.prefs.getBoolean("swipe_left", false))) {
									if (!DraWearService.rightSide || DraWearService.blockRightSwipe) {
										return DraWearService.locked || snapped != 0 ? true : handled;
									}
									DraWearService service4 = DraWearService.this;
									if (!(service4.touchX - service4.downX > DraWearService.screenSize.x / 3)) {
										return DraWearService.locked || snapped != 0 ? true : handled;
									}
								}
								DraWearService service4 = DraWearService.this;
								service4.touchDownTime = 0L;
								// A swipe up opens the notification card when none is shown, and a
								// swipe down closes an open card.
								if ((DraWearService.notificationIndex != -1 || !PhoneNotificationTextReceiver.blocked)
										&& service4.cardView == null && swipeUp != 0) {
									service4.showCard(false, DraWearService.notificationIndex, null);
									return true;
								}
								if ((DraWearService.notificationIndex != -1 || !PhoneNotificationTextReceiver.blocked)
										&& service4.cardView != null && swipeDown != 0) {
									service4.hideCard();
									return true;
								}
								// Otherwise the panel is redrawn, and it is dismissed unless extra
								// pages exist and the swipe was horizontal, or tapMode 10 keeps
								// it.
								if ((DraWearService.hideOnTap || DraWearService.locked) && !service4.settings.consumeTouch(false)) {
									DraWearService.this.drawPanel(false, true, true);
									if ((DraWearService.extraPages < 1 || swipeUp != 0 || swipeDown != 0)
											&& (!DraWearService.hideOnTap || DraWearService.watchFaceState.tapMode != 10)) {
										DraWearService service5 = DraWearService.this;
										service5.animateTo(service5.dismissOffset);
									}
									DraWearService.this.settings.touchOnBubble = false;
									return action == 1 ? true : handled;
								}
							}
						}
					} else {
						DraWearService service1 = DraWearService.this;
						boolean isVertical = service1.verticalLayout;
						// In an overlay in vertical layout, sideways motion drags the window when
						// it beats the vertical motion: at the top of the list, any upward motion
						// counts against it, elsewhere twice the vertical distance. The drag is
						// clamped to plus or minus closedOffset.
						if (isVertical && DraWearService.overlayShown) {
							float distX = Math.abs(service1.touchX - service1.downX);
							DraWearService service2 = DraWearService.this;
							if (distX > (service2.downScroll < 2.0F ? service2.downY - service2.touchY
									: Math.abs(service2.downY - service2.touchY) * 2.0F)) {
								DraWearService service3 = DraWearService.this;
								int limit = service3.closedOffset;
								service3.dragTo(Math.max(-limit, Math.min((int) (service3.touchX - service3.downX), limit)));
								DraWearService service4 = DraWearService.this;
								if (Math.abs(service4.touchX - service4.downX)
										> DraWearService.screenSize.x / (!DraWearService.sensitiveTouch ? 30L : fineDivisor)) {
									DraWearService service5 = DraWearService.this;
									service5.handler.removeCallbacks(service5.longPressRunnable);
								}
								return true;
							}
							return false;
						}
						// Vertical motion is tested against the screen height over 30 or 40,
						// doubled. Outside an overlay, or when no drag applies, the event is
						// returned without being consumed.
						if (isVertical && !(Math.abs(service1.touchY - service1.downY) * 2.0F
								< DraWearService.screenSize.y / (DraWearService.sensitiveTouch ? 40L : 30L))) {
							if (!DraWearService.overlayShown) {
								snapped = 0;
								return DraWearService.locked || snapped != 0 ? true : handled;
							}
							DraWearService service2 = DraWearService.this;
							if (!service2.verticalLayout || service2.layoutParams.x == service2.openOffset
									&& (!(service2.downScroll < 2.0F) || !(service2.touchY > service2.downY))) {
								snapped = 0;
								return DraWearService.locked || snapped != 0 ? true : handled;
							}
						}
						// Small moves on an icon are consumed so the scroll view does not take
						// them while a long press may still fire.
						if (view instanceof ImageView) {
							DraWearService service2 = DraWearService.this;
							if (!(Math.abs(service2.touchX - service2.downX)
									> DraWearService.screenSize.x / (!DraWearService.sensitiveTouch ? 30L : fineDivisor))) {
								return true;
							}
						}
						DraWearService service2 = DraWearService.this;
						// A closing drag needs either a clear vertical swipe in vertical layout,
						// or a mostly sideways swipe, over a quarter of the width, that starts at
						// the open edge. It must also head toward the panel's own side.
						swipeCheck: {
							DraWearService service3;
							if (!service2.verticalLayout || !(Math.abs(service2.touchY - service2.downY) > DraWearService.screenSize.x / 4)
									|| !(Math.abs((service3 = DraWearService.this).touchX - service3.downX)
									< DraWearService.screenSize.x / 4)) {
								if (DraWearService.rightSide ? !(DraWearService.this.downScroll < 2.0F)
										: !(DraWearService.this.downScroll > DraWearService.scrollLimit - 2)) {
									break swipeCheck;
								}
								DraWearService service4 = DraWearService.this;
								if (!(Math.abs(service4.touchY - service4.downY) < DraWearService.screenSize.x / 4)) {
									break swipeCheck;
								}
								DraWearService service5 = DraWearService.this;
								if (!(Math.abs(service5.touchX - service5.downX) > DraWearService.screenSize.x / 4)) {
									break swipeCheck;
								}
							}
							if (DraWearService.rightSide) {
								DraWearService service4 = DraWearService.this;
								if (!(service4.touchX > service4.downX)) {
									break swipeCheck;
								}
							} else {
								DraWearService service4 = DraWearService.this;
								if (!(service4.touchX < service4.downX)) {
									break swipeCheck;
								}
							}
							DraWearService service4 = DraWearService.this;
							if (service4.touchActive && !service4.settings.consumeTouch(true)) {
								if (DraWearService.overlayShown) {
									DraWearService service5 = DraWearService.this;
									// The drag is clamped between the open and closed offsets in
									// the order that fits the side. Outside an overlay the host
									// activity is finished with a slide-out instead.
									service5.dragTo(DraWearService.rightSide
											? Math.max(service5.openOffset,
											Math.min((int) (service5.touchX - service5.downX), service5.closedOffset))
											: Math.max(service5.closedOffset,
											Math.min((int) (service5.touchX - service5.downX), service5.openOffset)));
								} else {
									AnimationTicker activity = DraWearService.hostActivity;
									if (activity != null) {
										try {
											activity.exitAnimation = android.R.anim.slide_out_right;
											activity.finish();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								DraWearService service5 = DraWearService.this;
								service5.handler.removeCallbacks(service5.longPressRunnable);
								return DraWearService.overlayShown;
							}
						}
						DraWearService service3 = DraWearService.this;
						// In vertical layout, a drag away from the panel's side moves it between
						// openOffset and minus closedOffset.
						if (service3.verticalLayout
								&& (!DraWearService.rightSide ? service3.touchX > service3.downX : service3.touchX < service3.downX)
								&& service3.touchActive && !service3.settings.consumeTouch(true)) {
							DraWearService service4 = DraWearService.this;
							service4.dragTo(!DraWearService.rightSide
									? Math.max(service4.openOffset, Math.min((int) (service4.touchX - service4.downX), -service4.closedOffset))
									: Math.max(-service4.closedOffset, Math.min((int) (service4.touchX - service4.downX), service4.openOffset)));
							DraWearService service5 = DraWearService.this;
							service5.handler.removeCallbacks(service5.longPressRunnable);
							return true;
						}
						snapped = 0;
					}
				}
				// snapped is nonzero only after a snap that did not change the page; handled stays
				// false.
				return DraWearService.locked || snapped != 0 ? true : handled;
			}
		};
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					DraWearService service = DraWearService.this;
					service.animateTo(service.dismissOffset);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		lockColorRunnable = new Runnable() {
			@Override
			public void run() {
				// lockColor is -1 when the manager has no lock active or pending, otherwise the
				// ambient lock red; the lock icon is then tinted with it.
				if (DraWearService.this.lockIcon != null) {
					BubbleManager manager = DraWearService.this.settings;
					DraWearService.lockColor = !manager.lockActive && !manager.lockPending ? -1
							: manager.resources.getColor(dyna.logix.bookmarkbubbles.R.color.lock_red_ambient);
					DraWearService.this.lockIcon.setColorFilter(DraWearService.lockColor);
				}
			}
		};
		longPressRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				BubbleManager manager = service.settings;
				String[] tagParts = manager.touchTag;
				// Needs a tag with at least two parts; the second part selects the long-press
				// behaviour.
				if (tagParts.length >= 2) {
					String action = tagParts[1];
					if (action != null) {
						if (!manager.dragMode && service.touchActive && action.equals("hide")) {
							DraWearService service1 = DraWearService.this;
							service1.touchActive = false;
							if (DraWearService.watchFaceMode && !service1.layersCycled && DraWearService.watchFaceState.complicationLayer != null) {
								Point point = DraWearService.screenSize;
								int width = point.x;
								float centerX = width / 2;
								DraWearService service2 = DraWearService.this;
								float x = service2.touchX;
								float dxSquared = (centerX - x) * (width / 2 - x);
								int height = point.y;
								float centerY = height / 2;
								float y = service2.touchY;
								int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
								if (distanceSquared > DraWearService.watchFaceState.innerRadiusSquared) {
									Point point1 = DraWearService.screenSize;
									int width1 = point1.x;
									if (distanceSquared < width1 * width1) {
										float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2, x - width1 / 2));
										if (angle < 0.0F) {
											angle += 360.0F;
										}
										for (int slot = 0; slot < 4; slot++) {
											int start = DraWearService.watchFaceState.complicationAngles[slot];
											if (start > -1) {
												int end = start + BubbleWatchFaceService.complicationArc;
												if (end > 360) {
													end -= 360;
												} else if (end < 0) {
													end += 360;
												}
												BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
												int slotStart = engine.complicationAngles[slot];
												if (end > slotStart ? angle >= slotStart && angle <= end : angle >= slotStart || angle <= end) {
													ComplicationData data = engine.complicationData.get(11997 - slot);
													if (data != null && data.getType() != 2 && data.getType() != 10 && data.getType() != 1) {
														try {
															// Complications map to menu ids 3 to 6, one per
															// slot, using the same ring and angle test as the
															// tap handling.
															DraWearService.this.openMenu(slot + 3);
															return;
														} catch (Exception e) {}
													}
												}
											}
										}
									}
								}
							}
							DraWearService service2 = DraWearService.this;
							// pendingCollapse is set before action 4 runs, so the action can clear
							// it; the panel collapses only if it stays set and the panel is not
							// expanded.
							service2.settings.pendingCollapse = true;
							if (service2.performAction(4)) {
								DraWearService.this.settings.haptic(50);
								DraWearService service3 = DraWearService.this;
								BubbleManager manager1 = service3.settings;
								if (manager1.pendingCollapse && !manager1.expanded) {
									service3.collapsePanel();
								}
								DraWearService.this.settings.tapCount = 0;
							}
							return;
						}
						DraWearService service1 = DraWearService.this;
						if (service1.touchActive) {
							BubbleManager manager1 = service1.settings;
							if (manager1.touchOnBubble && !manager1.expanded) {
								service1.touchActive = false;
								if (DraWearService.watchFaceMode && !manager1.dragMode && manager1.touchTag[1].equals("lock_bubble")) {
									if (DraWearService.this.settings.prefs.getBoolean("vibrate", true)) {
										VibrationHelper.vibrate(DraWearService.this.appContext, new long[]{30L, 30L, 30L, 30L}, -1);
									}
									// locked and autoLock are flipped together, so a long press on
									// the lock bubble toggles both; the edge buttons are hidden
									// only when both end up true.
									DraWearService.locked ^= true;
									DraWearService.autoLock ^= true;
									DraWearService.showHint(DraWearService.this.appContext,
											dyna.logix.bookmarkbubbles.R.string.enable_auto_lock, 0,
											dyna.logix.bookmarkbubbles.R.drawable.lock_amb);
									DraWearService.this.lockChanged = true;
									DraWearService.this.refreshLock();
									if (!DraWearService.hideOnTap) {
										BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
										if (engine != null && engine.buttonsShown) {
											for (ImageView button : DraWearService.this.edgeButtons) {
												if (button != null) {
													button.setVisibility(DraWearService.autoLock && DraWearService.locked ? 4 : 0);
												}
											}
										}
									}
									return;
								}
								// Any other bubble long-pressed while collapsed opens menu 0.
								DraWearService.this.openMenu(0);
							}
						}
					}
				}
			}
		};
		countTask = null;
		countPending = false;
		resetCount0 = false;
		resetCount1 = false;
		// waits for a running count task, then resets the requested counters and starts a new one
		countRunnable = new Runnable() {
			@Override
			public void run() {
				AsyncTask task = DraWearService.this.countTask;
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					DraWearService service = DraWearService.this;
					// Waits 200 ms per retry while the previous task runs; with countRetries at 5
					// that is up to about 1 s, after which a new task starts even if the old one
					// has not finished.
					if (service.countRetries > 0) {
						service.handler.postDelayed(service.countRunnable, 200L);
						DraWearService.this.countRetries--;
						return;
					}
				}
				DraWearService service = DraWearService.this;
				if (service.resetCount0) {
					// -1 is written for a counter that was asked to reset, before the new task
					// starts.
					service.settings.prefs.edit().putInt("count0", -1).apply();
				}
				DraWearService service1 = DraWearService.this;
				if (service1.resetCount1) {
					service1.settings.prefs.edit().putInt("count1", -1).apply();
				}
				DraWearService service2 = DraWearService.this;
				service2.resetCount0 = false;
				service2.resetCount1 = false;
				// Both reset flags are cleared before the new task starts, so each reset request
				// is applied once.
				service2.countTask = new CountTask();
				DraWearService.this.countTask.execute();
				DraWearService.this.countPending = false;
			}
		};
		bubbleList = null;
		counts = new int[]{0, 0};
		previousCounts = new int[]{0, 0};
		badgeCounts = new int[]{0, 0};
		countChanged = new boolean[]{false, false};
		badgeText = "";
		badgeRetries = 3;
		clearBadges = false;
		badgeRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				// clearBadges selects -1 instead of 0 as the second argument of refreshBadges.
				service.refreshBadges(false, service.clearBadges ? -1 : 0);
			}
		};
		this.sensorDelay = 25L;
		lastStepCount = -1L;
		stepOffset = 19711971L;
		stepDay = -1;
		stepGoal = 10000;
		stepTime = 0L;
		pendingSensor = null;
		stepListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// 19 is the step counter sensor
				if (event.sensor.getType() == 19) {
					float[] values = event.values;
					if (values != null && values.length > 0) {
						DraWearService.stepsStale = false;
						// Only the first value is read and truncated to a long; stepsStale is
						// cleared before onStepCount runs.
						long steps = (long) values[0];
						DraWearService.this.onStepCount(steps, false);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
		stepSensorState = 0;
		legacyBrightness = Build.VERSION.SDK_INT >= 29 ? false : fallback;
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes the watch face when an overlay is shown under a lock or auto-lock, or
				// when auto-lock is armed but not yet locked.
				if (DraWearService.watchFaceState != null && (DraWearService.overlayShown && (DraWearService.autoLock || DraWearService.locked)
						|| DraWearService.autoLock && !DraWearService.locked)) {
					DraWearService.watchFaceState.refresh(false);
				}
			}
		};
		brightnessClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				DraWearService service = DraWearService.this;
				int target = service.brightnessTarget;
				if (target > -1) {
					// A non-negative target flips between 0 and 1, and the toast names the new
					// target: active brightness for 0, and for 1 either ambient brightness in
					// watch face mode or transparency.
					int next = service.brightnessTarget = 1 - target;
					ToastMaker.make(service.appContext,
							next == 0 ? dyna.logix.bookmarkbubbles.R.string.active_display_brightness
							: DraWearService.watchFaceMode ? dyna.logix.bookmarkbubbles.R.string.ambient_display_brightness
							: dyna.logix.bookmarkbubbles.R.string.augmented_transparency, 0).show();
					DraWearService service1 = DraWearService.this;
					// Without auto brightness support, choosing target 0 writes manual mode (0) to
					// the system setting.
					if (!service1.autoBrightnessSupported && service1.brightnessTarget == 0) {
						BegForPermission.putSystemSetting(service1.appContext, service1.settings.prefs, service1.contentResolver,
								"screen_brightness_mode", 0);
					}
				} else {
					Context context = service.appContext;
					Prefs prefs = service.settings.prefs;
					ContentResolver resolver = service.contentResolver;
					DraWearService service1;
					int mode;
					if ((!DraWearService.this.watchFaceBrightness || DraWearService.this.brightnessValue >= 16)
							&& (service1 = DraWearService.this).autoBrightnessSupported) {
						// With no target set, the system mode is flipped from its current value;
						// it is forced to 0 instead when auto brightness is unsupported, or when
						// watch face brightness is on with a value under 16.
						mode = 1 - service1.getBrightnessMode();
					} else {
						mode = 0;
					}
					BegForPermission.putSystemSetting(context, prefs, resolver, "screen_brightness_mode", mode);
					DraWearService service2 = DraWearService.this;
					// The long-press hint is shown after each toggle until the
					// long_pressed_brightness pref becomes true.
					if (service2.autoBrightnessSupported && !service2.settings.prefs.getBoolean("long_pressed_brightness", false)) {
						DraWearService.showHint(DraWearService.this.appContext,
								dyna.logix.bookmarkbubbles.R.string.long_press_to_set_ambient_dimming, 0,
								dyna.logix.bookmarkbubbles.R.drawable.brightness_dimmed);
					}
				}
				DraWearService.this.updateBrightnessUi();
				if (DraWearService.this.watchFaceBrightness) {
					DraWearService service1 = DraWearService.this;
					if (service1.brightnessValue < 16) {
						ToastMaker.make(service1.appContext, dyna.logix.bookmarkbubbles.R.string.watchface_auto_brightness, 0).show();
					}
				}
			}
		};
		switchClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				DraWearService.this.switchPanel(false);
			}
		};
		brightnessLevel = 0;
		autoBrightnessSupported = false;
		brightnessChanged = false;
		brightnessSteps = 3;
		// shows the ambient brightness hint at most three times
		brightnessHintRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				if (service.brightnessTarget == 0 && service.settings.prefs.getBoolean("ambient_brightness", !service.autoBrightnessSupported)
						&& DraWearService.this.brightnessBar.getProgress() < 128
						&& DraWearService.this.settings.prefs.getInt("count_ambient_message", 0) < 3) {
					DraWearService.showHint(DraWearService.this.appContext, dyna.logix.bookmarkbubbles.R.string.ambient_brightness, 1,
							dyna.logix.bookmarkbubbles.R.drawable.brightness_dimmed);
					DraWearService.this.settings.prefs.edit()
							.putInt("count_ambient_message",
							DraWearService.this.settings.prefs.getInt("count_ambient_message", 0) + 1).apply();
				}
				DraWearService.this.updateBrightnessUi();
				DraWearService.this.resetTimeout();
			}
		};
		brightnessDialog = null;
		wearApiClient = null;
		lastNode = null;
		lastMessage = null;
	}
}
