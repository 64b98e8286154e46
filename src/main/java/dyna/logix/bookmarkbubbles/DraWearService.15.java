/*
 * Rebuilds a watch face's bubble layout and display options from stored preferences. The AsyncTask
 * subclass reads BubbleSettings prefs on a background thread and copies them into this service's
 * static flags, which other code can read, and into its instance fields. It then drives IconItem's
 * static layout state through two passes: first the favorites page, then a second page set from
 * the "_arc" keys. Each pass's results are copied out before IconItem is set up for the next one.
 * At the end IconItem's shared statics are cleared, the pending preference edits are applied, and
 * an app refresh may be started.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;

import helpers.BubbleConstants;
import helpers.BubbleLayouts;
import helpers.IconItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job service that also listens for touch and animator events. Most of its configuration lives in
 * public static fields, so values computed in ArrowDrawTask are visible to any code that reads the
 * class statics.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
                                                          Animator.AnimatorListener
{
    public static int complicationMinutes;
    public static int faceWidth;
    public static boolean brightnessEnabled=true;
    public static boolean showColon=true;
    public static boolean autoScrollEnabled=true;
    public static boolean canAnimate=true;
    public static boolean dragging=false;
    public static long chargeEndTime=0;
    public static boolean dimEnabled=false;
    public static boolean ambientLocked=false;
    /**
     * Two text values, one per info slot, indexed 0 and 1. They are refreshed from the
     * "info_value1" and "info_value2" preferences, and the current entry is the fallback when a
     * key is missing.
     */
    public static String[] infoValues={"", ""};
    public static Point screenSize=new Point(0, 0);
    public static boolean rightSide=false;
    public static StateHolder sharedState=null;
    public static boolean ambientMode3=false;
    public static boolean ambientActive=false;
    public static BubbleWatchFaceService.FaceEngine ambientEngine2=null;
    public static boolean ambientLocked2=false;
    public static long lastBurnInTime=0;
    public static int backgroundColor=0xff000000;
    public static long increasedVibration=0;
    public static boolean stateFlag=false;
    public static boolean noBubblesAmbient=false;
    public static boolean autoLayout=true;
    public static boolean transparentAmbient=false;
    public static int bubbleAlignment=2;
    public static int bubbleShape=2;
    public static Set<String> ambientApps=null;
    public static MediaPlayer alarmPlayer=null;
    public static boolean initialized=false;
    public static boolean panelVisible=false;
    public static FrameLayout backgroundView=null;
    public static boolean animationsEnabled=true;
    /**
     * One pending runnable per info slot. ArrowDrawTask removes each non-null entry from handler
     * and nulls it on every rebuild, so a stale action cannot fire after the layout changes.
     */
    static Runnable[] deferredActions={null, null};
    public static boolean fitEnabled=false;

    protected int layoutMode;
    private int bubbleSize;
    private int clockOffset;
    private int cardX;
    private int ambientOffset;
    private int favoriteOffset;
    Context appContext;
    public BubbleSettings settings;
    int currentPosition;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    int baseSize;
    public String stepsActivity;
    private SeekBar batteryColor;
    private int computeNextAlarm;
    private int archiveSpan;
    private int archiveMode;
    private float lastTouchX;
    private FrameLayout.LayoutParams containerParams;
    protected List<ResolveInfo> appList;
    private List<Integer> hiddenIds;
    /**
     * Two id lists, one per layout pass, rebuilt on every run and handed to settings.buildApps and
     * settings.groupApps.
     */
    List<Integer>[] idLists;
    /**
     * For each favorites entry, the index of the matching app in appList, or 9999 when no
     * installed app matched.
     */
    int[] appIndexes;
    private boolean alwaysBlackAmbient;
    List<BubbleRecord> bubbleRecords;
    private List<IconItem> bubbleItems;
    private int screenWidth;
    public Handler handler;
    private Handler timerHandler;
    int bubbleMinX;

    private String tag=getClass().getSimpleName();
    long animDuration=8200;

    private ValueAnimator fadeInAnimator=new ValueAnimator(), fadeOutAnimator=new ValueAnimator();
    private boolean animating=false;

    /**
     * One flag per layout pass. While a flag is set, that pass ignores the saved "circles" string
     * and lays items out afresh.
     */
    private boolean[] flags={false, false};
    public boolean running;
    private int centerOffset;

    private GradientDrawable ringDrawable, bottomRingBackground;
    private ImageView backgroundImage, iconTop, iconBottom, ambientIcon;
    TextView batteryText, stepsText;
    private GradientDrawable bubbleDrawable;
    private GradientDrawable ambientBatteryDrawable;
    private GradientDrawable ambientStepsDrawable;
    private TextView labelText;
    public DynamicAnalogClock analogClock;
    int ringWidth;
    private boolean cardVisible;
    private int activeSlot;
    private int lockCounter;
    private boolean screenLocked;
    private ImageView dateImage;
    private int innerHeight;
    SensorManager mSensorManager;
    Sensor sensor;
    private long endMinute;
    private long lastSensorStamp;
    private int activeDays;
    private int accentColor1;
    private int accentColor2;
    private boolean drawerEnabled, hapticEnabled;
    protected boolean verticalLayout;
    private int gravityFlags;
    Drawable backgroundDrawable;
    BitmapDrawable bitmapDrawable;
    boolean touched;
    boolean ambientDimmed;
    boolean dimmed2;
    boolean paused;
    int backgroundMode;
    Runnable pendingRunnable;
    private boolean layoutPending;
    ArrowDrawTask loadTask;
    boolean refreshNeeded;
    private ArrayList<IconItem> bubbleCache;
    private int[] dismissIcon;
    private int[] bubblePositions;
    private int[] bubbleRadius;
    private boolean[] flagArray;
    String statusText;
    boolean started;
    private int maxBubbles;
    GoogleApiClient apiClient;

    /**
     * Background task that reloads all settings, recomputes both bubble pages and, when the
     * background view is fully transparent, loads the quick panel icon into arrowDrawable.
     */
    class ArrowDrawTask extends AsyncTask
    {
        Drawable arrowDrawable;

        ArrowDrawTask() {
            arrowDrawable=null;
        }

        /**
         * Always returns null. The whole body runs under the task's own monitor, so two calls on
         * the same task instance cannot interleave their writes to the shared statics.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            synchronized (this) {
                settings.loadSettings();
                analogClock=null;
                settings.showHidden = (settings.prefs.getLong("show_hidden_5m", 0)>System.currentTimeMillis());
                settings.uniformColor = settings.prefs.getInt("cf_uniform_color", 0xffffff);
                // An alpha byte of zero switches uniform colouring off entirely. The default
                // 0xffffff has no alpha, so uniform colour stays off until a colour with alpha is
                // stored.
                if((settings.uniformColor&0xff000000)==0) settings.uniformColor=settings.ambientColor=settings.ambientType=0;
                else {
                    settings.ambientType=settings.prefs.getInt("cf_uniform_amb_type", 4);
                    // Ambient types 1 to 3 take an accent or stored ambient colour only if that
                    // colour is non-zero; otherwise they fall through to "cf_uniform_color_amb".
                    // The result is always forced fully opaque by OR-ing 0xff000000.
                    if(settings.ambientType==0) settings.ambientColor=0;
                    else if(settings.ambientType==1&&accentColor1!=0) settings.ambientColor=accentColor1|0xff000000;
                    else if(settings.ambientType==2&&accentColor2!=0) settings.ambientColor=accentColor2|0xff000000;
                    else if(settings.ambientType==3&&settings.uniformAmbColor!=0) settings.ambientColor=settings.uniformAmbColor|0xff000000;
                    else settings.ambientColor=settings.prefs.getInt("cf_uniform_color_amb", 0xffffff)|0xff000000;
                    // When neither watch flag is set, uniform colouring also needs the theme
                    // bubble image. If that file is missing or fails to decode, uniformColor is
                    // zeroed.
                    if(!settings.watchActive&&!settings.watchHidden) {
                        File bitmapFile = new File(settings.themeDir, "wear_theme_bubble.png");
                        settings.themeBitmap = bitmapFile.exists()? BitmapFactory.decodeFile(bitmapFile.getPath()):null;
                        if(settings.themeBitmap==null) settings.uniformColor=0;
                    }
                }
                // A negative chargeEndTime enables hapticEnabled regardless of the "always_rotate"
                // preference.
                hapticEnabled=(chargeEndTime<0||settings.prefs.getBoolean("always_rotate", false));
                // If settings changed while a cache from an earlier build exists, only the info
                // values and the ambient bubble flag are refreshed. Pending edits are applied and
                // the task returns without relaying out, leaving settingsChanged set.
                if(settings.settingsChanged) {
                    infoValues[0]=settings.prefs.getString("info_value1", infoValues[0]);
                    infoValues[1]=settings.prefs.getString("info_value2", infoValues[1]);
                    if(bubbleCache!=null) {
                        if(!((settings.watchActive||settings.watchHidden)&&(ambientApps==null)))
                            noBubblesAmbient=settings.prefs.getBoolean("no_bubbles_amb", false);
                        settings.editor.apply();
                        return null;
                    }
                    // With no cache, the full build below runs, so the change flag is cleared and
                    // the "update_moved_bubbles" key is queued for removal.
                    settings.settingsChanged=false;
                    settings.editor.remove("update_moved_bubbles");
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // The assignment always yields false, so screenLocked is cleared and lockCounter
                // is reset to 0 on every run.
                if(!(screenLocked=false)) lockCounter=0;
                alwaysBlackAmbient=settings.prefs.getBoolean("alwaysBlackAmb", false);
                // Ambient is active when in ambient mode and either always-black ambient is set,
                // or neither watch flag is set and "ambient_mode" is on (default true).
                ambientActive=(alwaysBlackAmbient&&ambientMode3||!settings.watchHidden&&!settings.watchActive&&ambientMode3&&
                        settings.prefs.getBoolean("ambient_mode", true));
                stepsActivity = settings.prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
                maxBubbles = settings.prefs.getInt("steps_goal", 10000);
                // Reduces to: dragging is true when the "stand" preference is on and it is not the
                // case that the face is out of ambient mode on API 26 or higher with canAnimate
                // set. For example, with stand on, ambientMode3 false, SDK 28 and canAnimate true,
                // dragging ends up false.
                dragging = !((!ambientMode3&&sdkInt>=26&&canAnimate)||!settings.prefs.getBoolean("stand", false));
                if(dragging) {
                    // Both bounds are stored as minutes of the day. The defaults give 8*60+0 = 480
                    // for the start and 20*60+0 = 1200 for the end.
                    endMinute = settings.prefs.getInt("cf_from_hour", 8)*60+settings.prefs.getInt("cf_from_min", 0);
                    lastSensorStamp = settings.prefs.getInt("cf_to_hour", 20)*60+settings.prefs.getInt("cf_to_min", 0);
                    activeDays = settings.prefs.getInt("cf_days", 127);
                    complicationMinutes = settings.prefs.getInt("cf_min", 60);
                }
                fitEnabled=(dragging&&settings.prefs.getInt("cf_fit", 0)!=0);
                // The tick player is created once and reused while "cf_tick" is non-zero. When the
                // option is off, any existing player is stopped, reset, released and dropped, so a
                // later enable creates a fresh one.
                if(settings.prefs.getInt("cf_tick", 0)!=0) {
                    if(alarmPlayer==null) try {
                        alarmPlayer=MediaPlayer.create(appContext, R.raw.tick);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(alarmPlayer!=null) {
                    try {
                        alarmPlayer.stop();
                        alarmPlayer.reset();
                        alarmPlayer.release();
                    } catch(IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    alarmPlayer=null;
                }
                // A disabled layout yields empty strings. Those fail the length check below and
                // force autoLayout on.
                String customLayout = (settings.layoutDisabled ? "" : settings.prefs.getString("custom_layout", "")),
                       favorites = (settings.layoutDisabled ? "" : settings.prefs.getString("favorites", ""));
                layoutPending=false;
                // Automatic layout is used when the preference asks for it or when either saved
                // string is shorter than 3 characters, too short to hold a usable entry list.
                autoLayout = (settings.prefs.getBoolean("auto_layout", true)||customLayout.length()<3||favorites.length()<3);
                // With automatic layout the favorites layout type comes from "cf_fav_layout"
                // (default 2); otherwise it is 1. The same value seeds both bubbleAlignment and
                // bubbleShape.
                int pageDivider = (autoLayout? settings.prefs.getInt("cf_fav_layout", 2):1);
                bubbleAlignment=pageDivider;
                bubbleShape=pageDivider;
                if(settings.layoutDisabled) {
                    autoLayout=true;
                    bubbleAlignment=2;
                    if(!ambientMode3) bubbleShape=bubbleAlignment;
                }
                // The vertical shift applies only for shape 18 or alignment 1, and is centred on a
                // preference value of 50. For example, a value of 70 with faceWidth 400 gives
                // (70-50)*400/200 = 40. The default of 50 gives 0.
                settings.vShift=(bubbleShape!=18&&bubbleAlignment!=1)? 0:(settings.prefs.getInt("cf__vshift", 50)-50)*faceWidth/200;
                if(ambientMode3) {
                    animationsEnabled=settings.prefs.getBoolean("swipes", true);
                    if(ambientEngine2!=null) {
                        ambientEngine2.active=settings.prefs.getBoolean("fullInactive", false);
                        if(ambientEngine2.isLocked()) {
                            if(ambientEngine2.active) animationsEnabled=false;
                            ambientEngine2.active=false;
                        }
                        // setupBrightnessControls runs only after ambientEngine2's active flag has
                        // been settled for the locked case.
                        setupBrightnessControls();
                        ambientEngine2.tapMode=BubbleLayouts.create(true, settings.prefs, 5);
                    }
                    // The stored vibration level is multiplied by 20, and dropped back to 0 when
                    // "vibrate" is off.
                    if(((increasedVibration=settings.prefs.getInt("increased_vibration", 0)*20L)>0)&&!settings.prefs.getBoolean("vibrate", true))
                        increasedVibration=0;
                    panelVisible=settings.prefs.getBoolean("wrist_gestures", !settings.prefs.getBoolean("animate", false));
                    dimEnabled=(settings.prefs.getBoolean("overrideLeft", false)||
                                settings.prefs.getBoolean("swipe_left", false));
                    ambientLocked=settings.prefs.getBoolean("overrideRight", false);
                    transparentAmbient=settings.prefs.getBoolean("transparent_ambient", false);
                    // An ambient app set is kept only when ambientLocked2 is set and neither
                    // full-clock nor big-clock ambient is chosen. Otherwise it is null, which in
                    // turn decides whether "no_bubbles_amb" is read just below.
                    if(ambientLocked2&&!settings.prefs.getBoolean("full_clock_ambient", false)&&
                       !settings.prefs.getBoolean("big_clock", false))
                        ambientApps=settings.prefs.getStringSet("ambient_apps", new HashSet<String>());
                    else ambientApps=null;
                    if(!((settings.watchHidden||settings.watchActive)&&(ambientApps==null)))
                        noBubblesAmbient=settings.prefs.getBoolean("no_bubbles_amb", false);
                } else {
                    // backgroundMode is first used to hold the drawer-method bits (bit 0 sets
                    // ambientDimmed, bit 1 sets dimmed2) and is then overwritten with the
                    // "cf_drawer" value.
                    backgroundMode=settings.prefs.getInt("cf_drawer_method", 3);
                    ambientDimmed=((backgroundMode&1) != 0);
                    dimmed2=((backgroundMode&2) != 0);
                    backgroundMode=settings.prefs.getInt("cf_drawer", 1);
                    settings.noDrawerApps=settings.prefs.getStringSet("no_drawer_apps", settings.noDrawerApps);
                    // The drawer is enabled only when the top bit of backgroundColor, the high bit
                    // of its alpha, is set.
                    drawerEnabled=((backgroundColor&0x80000000) != 0);
                }
                IconItem.portrait=(screenSize.y>screenSize.x);
                // Runs for info slots 1 and 2. Preference keys use the 1-based number while the
                // arrays use i-1.
                for(int i=1; i<3; i++) {
                    if(deferredActions[i-1]!=null) {
                        handler.removeCallbacks(deferredActions[i-1]);
                        deferredActions[i-1]=null;
                    }
                    // The slot colour is read only for portrait screens, a disabled layout, or
                    // alignments 1, 18, 19 and 20. Otherwise it is 0, whose zero alpha marks the
                    // slot invisible on the next line.
                    dismissIcon[i-1]= IconItem.portrait||settings.layoutDisabled||
                            bubbleAlignment==1||bubbleAlignment==20||
                            bubbleAlignment==18||bubbleAlignment==19 ?
                                              settings.prefs.getInt("info_color"+i, BubbleLayouts.defaultColors[i-1]) : 0;
                    flagArray[i-1]=IconItem.visible[i-1]=(Color.alpha(dismissIcon[i-1])!=0);
                    if(IconItem.visible[i-1]) {
                        infoValues[i-1]=settings.prefs.getString("info_value"+i, infoValues[i-1]);
                        // An empty value whose "info_cont" preference is "-" hides the slot even
                        // when its colour is visible.
                        if((infoValues[i-1]!=null&&infoValues[i-1].length()==0)&&
                           "-".equals(settings.prefs.getString("info_cont"+i, "x")))
                            flagArray[i-1]=IconItem.visible[i-1]=false;
                        else {
                            bubbleRadius[i-1]=settings.prefs
                                    .getInt("info_shift"+BubbleConstants.shiftKey(IconItem.portrait, bubbleShape)+i, 50);
                            // With shape 20 a slot stays visible only when its shift is within 20
                            // of ±50. A shift of 60 gives |60-50| = 10, so the slot is visible; a
                            // shift of 80 gives 30, so it is hidden.
                            if(bubbleShape==20)
                                IconItem.visible[i-1]=(Math.abs(Math.abs(bubbleRadius[i-1])-50)<20);
                            bubblePositions[i-1]=settings.prefs.getInt("info_size"+i, -35);
                            // The default size of -35 is negative, so a size that was never stored
                            // triggers a settings rebuild and font refresh when the settings are
                            // not yet loaded.
                            if(bubblePositions[i-1]<0&&!settings.loaded) {
                                settings.rebuild();
                                applyFontSettings();
                            }
                        }
                    }
                }
                AnimationTicker.timeoutMs=settings.prefs.getInt("cf_timeout", 5000);
                // These lists are new on every run. appLabels[i] and idLists[i] are later read by
                // the matching layout pass.
                List[] appLabels = {new ArrayList<String>(), new ArrayList<String>()};
                idLists=new List[]{new ArrayList<Integer>(), new ArrayList<Integer>()};
                hiddenIds=new ArrayList<Integer>();
                appList=settings.buildApps(0, appLabels, idLists, hiddenIds, stepsActivity);
                // The clock card is handled in ambient mode or when a non-zero "size.hide" is
                // stored. Only then are the word-clock and seconds options refreshed.
                cardVisible=(ambientMode3||settings.prefs.getFloat("size.hide", 0)!=0);
                if(cardVisible) {
                    // Display modes above 4 use number words. These are rebuilt only when missing
                    // or when the language changed, so repeated runs reuse the cached words.
                    if((WordClock.displayMode=settings.prefs.getInt("cf_words", 0))>4) {
                        int lang = settings.prefs.getInt("cf_language", 1);
                        if(WordClock.numberWords==null||lang!=WordClock.languageIndex) {
                            WordClock.languageIndex=lang;
                            WordClock.numberWords=WordClock.numberWordsFor(lang);
                        }
                        WordClock.setWordOptions(settings.prefs.getInt("cf_word_opt", 1));
                        WordClock.displayOptions=settings.prefs.getInt("cf_light_words", 10);
                    } else {
                        WordClock.numberWords=null;
                    }
                    showColon=(settings.prefs.getInt("cf_colon", 1)!=0);
                    autoScrollEnabled=(settings.prefs.getInt("cf_leading", 1)!=0);
                    // The seconds mode is read per clock ("cf_sec3" plus the clock number) and
                    // falls back to the shared "cf_sec3" value. Mode 1 is then kept only in
                    // ambient mode.
                    settings.secondsMode=settings.prefs.getInt("cf_sec3"+settings.prefs.getInt("clock", 1),
                            settings.prefs.getInt("cf_sec3", 0));
                    if(!ambientMode3&&settings.secondsMode==1) settings.secondsMode=0;
                    // Bit 0 of "cf_top" controls the interactive sub hand and bit 1 the ambient
                    // one. For example, a value of 3 turns both on.
                    DynamicAnalogClock.showSubHand = (settings.prefs.getInt("cf_top", 0)&1)!=0;
                    DynamicAnalogClock.showAmbientSubHand = (settings.prefs.getInt("cf_top", 0)&2)!=0;
                }
                gravityFlags=settings.prefs.getInt("cf_smart_auto_layout_options", 0);
                settings.dateSize=settings.prefs.getInt("cf_date_single_size", 40);
                // Word modes (above 4) read their height from "cf_word_height"; digital modes read
                // "cf_digital_single_size".
                settings.digitalSize=settings.prefs.getInt(WordClock.displayMode>4 ?
                                                                   "cf_word_height" : "cf_digital_single_size", 40);
                // A negative "info_shift" pushes the favorites inward when the ambient engine has
                // bubbles and a finite touch radius. For example, with screen width 400, a shift
                // of -20 and a shape other than 20, the result is 400*20/400 = 20. The default of
                // 30 gives 0.
                favoriteOffset=(ambientEngine2!=null&&ambientEngine2.bubbles!=null&&ambientEngine2.touchRadiusSq!=Integer.MAX_VALUE) ?
                                       screenSize.x*Math.max(0, -settings.prefs.getInt("info_shift", 30))/
                                               (bubbleShape==20 ? 1000 : 400) : 0;
                IconItem.setTag(tag);
                IconItem.layoutType=bubbleAlignment;
                // The default gap is a 29th of the screen height, so a 400 px tall screen gives
                // 13.
                IconItem.gap=settings.prefs.getInt("cf_gap_fav", screenSize.y/29);
                // The margin is in fifths of a percent of screen width plus favoriteOffset. With
                // width 400 and the default margin of 8, 3200/500 = 6 px before the offset is
                // added.
                clockOffset=IconItem.marginPx=favoriteOffset+
                                              screenSize.x*settings.prefs
                                                         .getInt(BubbleConstants.marginKey(bubbleShape),
                                                                 settings.prefs.getInt("cf_margin", 8))/500;
                // For alignments 18 and 19, modeIndex is -1 when the clock is shifted too far
                // down, 1 when shifted too far up, and 0 otherwise. For example, in word mode with
                // digitalSize 40, digitalSize/7 = 5: vShift 0 gives 0, vShift 40 gives 45 > 30 and
                // so -1, and vShift -40 gives 1.
                if(bubbleAlignment==18||bubbleAlignment==19) {
                    if(WordClock.displayMode>4)
                        IconItem.modeIndex=settings.vShift+settings.digitalSize/7<=30 ?
                                                   (-settings.vShift+settings.digitalSize/7<=30 ? 0 : 1) : -1;
                    else {
                        IconItem.modeIndex=settings.vShift<=2L*settings.digitalSize/3 ?
                                                   (-settings.vShift<=2L*settings.digitalSize/3 ? 0 : 1) : -1;
                    }
                }
                IconItem.depth=(settings.layoutDisabled ? 10 : 0)+9;
                settings.visibleCount=0;
                IconItem.sortArchive=false;
                IconItem.sizeVariance=settings.prefs.getInt("cf_size_variance", settings.prefs.getInt("size_variance", 2));
                int offset2 = 0;
                // Pass 0 lays out the favorites page and pass 1 the second page. IconItem's
                // statics are reloaded between the two passes, so the order matters.
                for(int i=0; i<2; i++) {
                    // basePos normally follows the screen height. It switches to the width for the
                    // first pass with alignment 20 on a landscape screen, and for the second pass
                    // in a vertical layout that is not portrait.
                    IconItem.basePos=((i!=0||bubbleAlignment!=20||screenSize.x<screenSize.y)&&
                                      (!verticalLayout||i!=1||IconItem.portrait)) ? screenSize.y : screenSize.x;
                    IconItem.wide=((screenSize.x>screenSize.y)&&(bubbleShape!=20||i==1));
                    if(settings.layoutDisabled&&i==0&&!ambientMode3) {
                        // Colours with an alpha above 224 (or none in vertical layout) leave the whole width
                        if((!verticalLayout||(backgroundColor&0xff000000)!=0)&&backgroundColor>>>24<=224)
                            IconItem.spanPx=((backgroundColor&0xff000000)!=0&&backgroundColor>>>24<=224) ? screenSize.x :
                                                    (IconItem.hasArc&&brightnessEnabled ? (screenSize.x-ambientOffset)/2 : 0);
                        else {
                            IconItem.spanPx=screenSize.x;
                            IconItem.basePos=IconItem.hasArc&&brightnessEnabled ? (screenSize.y-ambientOffset)/2 : 0;
                        }
                    } else {
                        List<String> extraLabels;
                        if(i!=1&&!autoLayout) {
                            String items[] = favorites.split("#");
                            int count = items.length, remaining = count;
                            // The first "hide" entry is moved to the front of the favorites list,
                            // and the custom layout entry at the same index is moved with it. For
                            // example, "a#hide#b" becomes "hide#a#b". Both strings are saved, and
                            // the search stops after that one move.
                            if(favorites.contains("#hide#")) {
                                for(int i2=0; i2<count; i2++) {
                                    if(items[i2].equals("hide")) {
                                        favorites="hide#"+favorites.replace("#hide#", "#");
                                        settings.editor.putString("favorites", favorites);
                                        items=favorites.split("#");
                                        if(customLayout.length()>2) {
                                            String hiddenEntry = customLayout.split("#")[i2]+"#";
                                            customLayout=hiddenEntry+customLayout.replace("#"+hiddenEntry, "#");
                                            settings.editor.putString("custom_layout", customLayout);
                                        }
                                        settings.editor.apply();
                                        break;
                                    }
                                }
                            }
                            int found = appList.size();
                            // Each favorite slot starts at the 9999 marker. The scan stops once
                            // every slot has been matched or all apps are checked.
                            appIndexes=new int[count];
                            for(int i2=0; i2<count; i2++) appIndexes[i2]=9999;
                            for(int i2=0; i2<found&&remaining>0; i2++) {
                                String cls = appList.get(i2).activityInfo.name;
                                for(int i3=0; i3<items.length; i3++)
                                    if(BubbleSettings.matches(cls, items[i3])) {
                                        appIndexes[i3]=i2;
                                        remaining--;
                                        // Most apps fill only the first matching slot, but the
                                        // notification-list class keeps matching so it can occupy
                                        // several favorite slots.
                                        if(!cls.equals("dynalogix.bubblecloud.themepack1.NotificationList")) break;
                                    }
                            }
                            extraLabels=null;
                        } else {
                            extraLabels=new ArrayList<String>();
                            offset2=settings.groupApps(appLabels[i], extraLabels, i, appList, cardVisible, flags, idLists[i]);
                        }
                        IconItem.extraOffset=(verticalLayout&&i==1) ? (IconItem.portrait ? screenSize.x : screenSize.y) : 0;
                        // The second page's span grows with the number of visible items and never
                        // drops below the full width. For example, with width 400, 20 visible
                        // items, no arc and size variance 2, the factor is 200/10 = 20, giving
                        // 400*20/10 = 800.
                        IconItem.spanPx=screenSize.x*Math.max(10, (i!=0&&IconItem.layoutType>=0) ? settings.visibleCount*10/
                                                                                                         (IconItem.hasArc ? IconItem.sizeVariance+6 : IconItem.sizeVariance+8) : 10)/10;
                        if(settings.visibleCount==0&&i==1) IconItem.spanPx=0;
                        // Start angle for the layout, different for each pass and for rightSide.
                        IconItem.scale=(rightSide) ? (i==0 ? 5.76f : 2.09f) : (i==0 ? 2.62f : 5.23f);
                        IconItem.ready=true;
                        if(i==0) {
                            if(ambientMode3&&settings.prefs.getBoolean("burn_in", false)) {
                                if(IconItem.layoutType!=3&&IconItem.layoutType!=20) {
                                    // Shift the layout a little every half hour against burn-in
                                    if((System.currentTimeMillis()-lastBurnInTime)>30*60*1000L) {
                                        // Shifts the start angle by up to ±0.39 and sets the pass
                                        // flag so the saved circle layout is not reused.
                                        IconItem.scale=(float)(IconItem.scale+(Math.random()*0.78f-0.39f));
                                        flags[i]=true;
                                        lastBurnInTime=System.currentTimeMillis();
                                    }
                                } else {
                                    if(ambientLocked2) {
                                        Calendar now = Calendar.getInstance();
                                        // Points the layout at the current hour hand. Minutes past
                                        // 12 are scaled to radians and offset by π/2. For example,
                                        // 3:00 gives 180*2π/720 + π/2 = π, so the scale becomes
                                        // -π.
                                        IconItem.scale=-(float)((now.get(Calendar.HOUR_OF_DAY)%12*60+
                                                                 now.get(Calendar.MINUTE))*2*Math.PI/720.0+Math.PI/2);
                                    } else
                                        IconItem.scale=(float)(Math.random()*0.2f-0.4f);
                                    lastBurnInTime=System.currentTimeMillis();
                                }
                            } else if(IconItem.layoutType==3||IconItem.layoutType==20)
                                IconItem.scale=0;
                        }
                        IconItem.angle=-1;
                        if(IconItem.layoutType==18) {
                            IconItem.useRound=((ambientEngine2!=null&&ambientEngine2.bubbles!=null)||
                                       settings.prefs.getInt("cf_round_split", 0)==1);
                            IconItem.splitRound=((gravityFlags&1)!=0);
                        }
                        IconItem.archiveLabels=(verticalLayout&&i==1&&
                                                settings.prefs.getInt("cf_archive_labels", 0)>0);
                        // Pass 0 without automatic layout uses the custom layout string. Otherwise
                        // layout type 2 reuses the saved "circles" string unless the flag is set.
                        // A false result aborts the whole rebuild after applying the pending
                        // edits.
                        if(!IconItem.layoutItems(i==0&&!autoLayout ? customLayout :
                                                         (!flags[i]&&IconItem.layoutType==2)?
                                                                 settings.prefs.getString("circles"+i, null) : null, extraLabels, false, 0, offset2, this)) {
                            settings.editor.apply();
                            return null;
                        }
                        // Once no saved circles exist for this pass, the flag stays set and later
                        // runs lay out afresh.
                        if(!flags[i]) flags[i]=!settings.prefs.contains("circles"+i);
                    }
                    // The favorites results must be copied out here, because the lines below
                    // reconfigure IconItem for the second pass.
                    if(i==0) {
                        bubbleItems=IconItem.items;
                        bubbleAlignment=IconItem.layoutType;
                        centerOffset=IconItem.basePos;
                        screenWidth=IconItem.spanPx;
                        IconItem.layoutType=settings.prefs.getInt("cf_arc_layout", 9);
                        IconItem.gap=settings.prefs.getInt("cf_gap_arc", screenSize.y/29);
                        IconItem.sortArchive=(IconItem.layoutType!=2&&IconItem.layoutType!=9&&IconItem.layoutType!=10&&
                                              settings.prefs.getInt("cf_sort_archive", 0)==1);
                        IconItem.sizeVariance=settings.prefs.getInt("cf_size_variance_arc", IconItem.sizeVariance);
                        // The margin for the second pass falls back from "cf_margin_arc" to the
                        // shape's margin key and then to "cf_margin". It is scaled like the
                        // favorites margin.
                        cardX=IconItem.marginPx=screenSize.x*settings.prefs
                                                           .getInt("cf_margin_arc", settings.prefs
                                                                                            .getInt(BubbleConstants.marginKey(bubbleShape),
                                                                                                    settings.prefs.getInt("cf_margin", 8)))/500;
                        IconItem.mergePages=(settings.prefs.getInt("cf_merge_pages", 1)==1);
                    } else {
                        innerHeight=0;
                        // Recomputes the span from the placed items. c is the widest horizontal
                        // extent, and innerHeight and b measure how far items on the right and,
                        // when screenWidth is 0, on the left reach beyond c. The inner offset is
                        // then halved, with its sign flipped for rightSide.
                        if(IconItem.layoutType==2||(screenWidth==0&&IconItem.hasArc&&IconItem.layoutType>0)) {
                            int b=0, c=0;
                            for(IconItem w: IconItem.items) {
                                c=Math.max(c, Math.abs(w.x)+w.radius);
                                if(IconItem.hasArc) {
                                    if(w.x>0)
                                        innerHeight= Math.max(innerHeight,
                                                Math.abs(w.x)+w.radius+Math.abs(w.y));
                                    if(screenWidth==0&&w.x<0)
                                        b=Math.max(b, Math.abs(w.x)+w.radius+Math.abs(w.y));
                                }
                            }
                            innerHeight=IconItem.hasArc ? innerHeight-c : 0;
                            b=(IconItem.hasArc&&screenWidth==0) ? b-c : 0;
                            IconItem.spanPx=c*2+innerHeight+b;
                            innerHeight/=(rightSide? -2 : 2);
                        }
                    }
                }
                // Keeps the second page's items and geometry, then clears IconItem's shared
                // statics so the next run starts clean.
                bubbleCache=IconItem.items;
                computeNextAlarm=IconItem.extraOffset>0 ? (screenSize.x>=screenSize.y ? IconItem.basePos : screenSize.x) : IconItem.basePos;
                archiveSpan=IconItem.spanPx;
                archiveMode=IconItem.layoutType;
                lastTouchX=IconItem.gap;
                IconItem.items=null;
                IconItem.extraOffset=0;
                IconItem.archiveLabels=false;
                IconItem.finish();
                // Copies "animate" into a mode-specific key, either "animatetrue" or
                // "animatefalse".
                settings.editor.putBoolean("animate"+ambientMode3,
                        settings.prefs.getBoolean("animate", false));
                if(!settings.prefs.getBoolean("regenerate_colors", false)&&
                   !settings.prefs.getBoolean("regenerate_sizes", false))
                    settings.editor.apply();
                else {
                    // A pending regenerate request clears both flags and asks AppSenderService to
                    // fetch wear apps again.
                    settings.editor.putBoolean("regenerate_colors", false).putBoolean("regenerate_sizes", false).apply();
                    BubbleConstants.startService(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_wear_apps", true));
                }
                // The quick panel icon is loaded only when a background view exists and is fully
                // transparent; otherwise arrowDrawable stays null.
                if(backgroundView!=null&&backgroundView.getAlpha()==0)
                    arrowDrawable=Drawable.createFromPath(settings.themeDir.getPath()+"/quick_panel_icon.png");
                return null;
            }
        }
    }
}
