package dyna.logix.bookmarkbubbles;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.wearable.complications.ComplicationData;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AccountHelper;

/**
 * The overlay's settings and controller object (DraWearService.settings; folder screens and
 * receivers make their own). It holds the watch preferences and what is derived from them (fonts,
 * colours, bubble skin, layout flags), builds the bubble views of the overlay pages, and carries
 * out taps: launching the tapped bubble's app or action, with the sticky and animation state that
 * goes with it.
 */
public class BubbleManager {

    /** Package of the stand-up reminder companion app. */
    static final String STAND_PLUGIN = "dyna.logix.wear.inactivity.tracker.stand.up.alert";
    /** Activity of the notification list of the theme pack app (the notification bubbles). */
    static final String NOTIFICATION_LIST = "dynalogix.bubblecloud.themepack1.NotificationList";
    /** The face's complication ids run from 12000 down; one card slot each. */
    public static final int slotCount = 7;
    /** The face's four complication bubbles (ids 11997 down to 11994). */
    public static final int complicationBubbles = 4;

    // ---- statics shared by the watch part ----
    public static AudioManager audioManager;
    /** Receiver the overlay registers for bubble refresh broadcasts; unregistered by the service. */
    public static BroadcastReceiver bubbleReceiver;
    /** Idle time before the panel hides itself (ms, "cf_timeout"). */
    public static long hideDelay = 5000;
    /** Icons and labels of the apps, kept between layout runs. */
    public static Map<String, Drawable> iconCache;
    public static Map<String, String> labelCache;
    /** Alarms may raise the overlay over the face. */
    public static boolean alarmsEnabled = true;
    /** The face moves its content a little against burn-in ("cf_gw4shift"). */
    public static boolean shiftEnabled = true;
    /** The bubble overlay is enabled (a launcher edge is set). */
    public static boolean enabled = true;
    public static boolean simpleMode;
    /** Galaxy Watch 4 and later Samsung watches (Wear OS 3). */
    public static boolean isGw4 = "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 30;
    public static boolean useGw4GestureReminder = isGw4;
    /** Watches without a second hardware button. */
    public static boolean limitedDevice;
    public static boolean previewSupported = true;
    /** Battery level shown as full ("cf_battery_full"); 0: 100. */
    public static int batteryFullLevel;
    /** Media controls are active / paused (set by the media bubble). */
    public static boolean active, paused;
    public static boolean isAlt;
    public static boolean legacyLayout;

    // ---- context ----
    public final Context context;
    public final SafePrefs prefs;
    /** Edits collected during a layout run and applied at its end. */
    public SafeEditor editor;
    public final Resources resources;
    public final PackageManager packageManager;
    public final DisplayMetrics metrics;
    public final File filesDir, dataDir, iconDir, themeDir;
    /** Folder the manager works for (0: the overlay). */
    public final int folder;

    // ---- fonts ----
    public boolean customFont;
    public boolean fontsLoaded;
    public String fontName = "";
    public int fontIndex = -1;
    public Typeface typeface, customTypeface, secondaryFont;
    public int typefaceStyle = Typeface.NORMAL;

    // ---- touch and launch state ----
    /** Parts of the touched bubble's tag: package, activity, index, kind (one array, four names). */
    public String[] touchTag = {"", ""}, target = touchTag, targetParts = touchTag, bubbleInfo = touchTag;
    /** Size key of the touched bubble ("size." + groupId). */
    public String groupId = "";
    public boolean touchOnBubble, touchDown, expanded, dragMode, pendingCollapse;
    public int tapCount;
    /** Target to open next: package and activity or action (long-press links, buttons). */
    public String[] pendingTarget, pendingLinks;
    public long launchDelay;
    public boolean launched, launching, animateLaunch;
    /** The launch indicator of the lock icon: a launch is running / waiting. */
    public boolean lockActive, lockPending;
    /** Apps that get the overlay back after them (sticky) or that stop it. */
    public Set<String> stickyApps = new HashSet<>(), stopApps = new HashSet<>();
    public int stickyCount;
    public boolean animPending, animationEnabled = true;

    // ---- colours and styles ----
    public int ambientColor, ambientStyle, ambientType, colorMode, colorCache, iconColorOverride, highlightColor;
    public int labelColor, labelTextColor = Color.WHITE, batteryColor, batteryTint, stepsTint;
    public String batteryTag = "android.intent.action.SET_TIMER";
    public int uniformColor, uniformAmbColor;
    public boolean useAccentColor, useThemeColor, hideOutline, hideRim, hideRimAmbient;
    /** The outline of the ambient clock is drawn at half alpha (1) or opaque (0). */
    public int halfAlphaOutline;
    public File dialImage;
    public boolean dialOverImage;
    public int digitalOffset, digitalShift, digitalSize = 40, dateSize = 40, datePadding = 200, dayPadding, textOffset;
    public int translateFactor, inset, margin, layoutMode, vShift, verticalOffset;
    public float verticalShift;
    public int hourShift = 100, minuteShift = 138, suffixPercent = 100, secondsMode;
    public String theme;
    public int themeStyle, textScale = 100, topMargin;
    public Bitmap themeBitmap, bubbleBitmap;
    public boolean veilEnabled;

    // ---- layout flags ----
    public boolean useAmbientLayout, hollowArc, noBubblesArc, lockBubble, lockAmbient, verticalMode;
    public View ambientView;
    public boolean layoutValid, layoutReady, layoutDisabled, loaded, settingsChanged, needsRefresh, forceLayout;
    public boolean sizeEnabled = true, panelVisible = true, liveInfoHints, hasClock;
    public String tagKind = "a", tagExtra = "";
    public int visibleCount;
    public Set<String> noDrawerApps = new HashSet<>();
    public boolean mergeFavorites, noAnimation, watchActive, watchHidden, showHidden, suspended, frozen;
    public boolean jobsEnabled = true, padIcons;
    public int stepGoal, stepStyle;

    // ---- date and card views ----
    /** The date bubble's lines: top (day number or weekday and day) and bottom (weekday). */
    public TextView dateText, dayText, dateTopText, dateBottomText, ambientDateText, ambientDateBottomText;
    public String cardText;
    public boolean showFullText;
    public String fullBadge;
    public int badgeState;

    /** Text shade of the bubbles: -32 (darker) .. 32 (lighter), from "cf_text_color". */
    public int textColorOffset;
    /** Peek cards show their text. */
    public boolean showText = true;
    /** The favorites follow the stored layout (not the automatic one). */
    public boolean customLayout;
    /** 1: the face ticks every second ("cf_tick"). */
    public int tickMode;
    /** Step of the face's tap cycle through the bubbles. */
    public int cycleStep;

    // ---- folder screens and other openers ----
    /** Tag parts of the tapped folder bubble, and of the target a long press or Tasker opens. */
    public String[] tapParts = {"", ""}, launchTarget, targetInfo;
    public String activeKey = "";
    public boolean updating, loadingIcons, arranged, fromExternal, tapPending, hasPendingTap, stickyDefault;
    public boolean alwaysHollow, hollow, busy, suppressTheater;
    public int sourceFolder;
    public String tagPrefix = "a", tagSuffix = "";
    /** Live icons of a folder: one loader per built-in layout, run by loadIcon. */
    public Runnable[] iconLoaders = new Runnable[SharedUtils.shortcutActions.length];
    /** Bubbles waiting for their live content. */
    public List<BubbleInfo> pendingQueue = new LinkedList<>();
    public long lastUpdate;
    public Runnable pendingRunnable;
    final Handler handler = new Handler(android.os.Looper.getMainLooper());
    /** The pending close of the cloud-edit preview (scheduleExpiry). */
    private Runnable expiryRunnable;

    // ---- bubble list state ----
    public View lastBubbleView;
    /** Live bubbles (notification counts, toggles) waiting for their content. */
    public List<View> pendingBubbles = new ArrayList<>();
    public Runnable bubbleCallback;
    public boolean animateBubbles = true;
    public long lastAnimTime;
    public Runnable pendingUpdate;
    public long lastUpdateTime;
    public boolean idle = true, deferred, running, forceFull;
    /** Card views per slot: hiding (first half) and showing (second half). */
    public View[] slots = new View[slotCount * 2];
    public List<Integer> bubbleIds = new ArrayList<>();
    public List<Long> timestamps = new ArrayList<>();
    public boolean taskerBubble;
    /** Service to start after the overlay is gone (sticky launches). */
    public Intent serviceIntent;
    /** Live bubbles by kind, for updateBubbles and refreshBubble. */
    final Map<String, View> liveBubbles = new HashMap<>();
    /** Notification bubbles of the notification list, by index. */
    final List<View> notificationViews = new ArrayList<>();

    public BubbleManager(Context context, int folder) {
        this.context = context;
        this.folder = folder;
        prefs = SafePrefs.ofDefault(context);
        editor = prefs.edit();
        resources = context.getResources();
        packageManager = context.getPackageManager();
        metrics = resources.getDisplayMetrics();
        filesDir = context.getFilesDir();
        dataDir = new File(context.getApplicationInfo().dataDir);
        iconDir = filesDir;
        themeDir = filesDir;
        if (audioManager == null)
            audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        loadSettings();
    }

    /** Sets the touched bubble's tag parts (a touch went down on it, or on the background). */
    public void setTarget(String[] parts) {
        touchTag = target = targetParts = bubbleInfo = parts;
        groupId = parts.length > 1 ? parts[1] : "";
        touchDown = true;
    }

    // =====================================================================================
    // settings

    /** Reads the settings the overlay takes from the preferences; a new editor collects edits. */
    public void loadSettings() {
        editor = prefs.edit();
        hideDelay = prefs.getInt("cf_timeout", 5000);
        batteryFullLevel = prefs.getInt("cf_battery_full", 0);
        shiftEnabled = prefs.getInt("cf_gw4shift", 1) != 0;
        enabled = prefs.getInt("edge", 1) != 0;
        customFont = prefs.getBoolean("use_font", false);
        batteryTag = prefs.getString("battery_activity", "android.intent.action.SET_TIMER");
        stepGoal = prefs.getInt("steps_goal", 10000);
        stepStyle = prefs.getInt("cf_steps_style", 0);
        iconColorOverride = prefs.getInt(SharedUtils.notificationColorKey(4), 0);
        textColorOffset = prefs.getInt("cf_text_color", 32) - 32;
        showText = (prefs.getInt("cf_card_options", 10) & 0x40) == 0;
        customLayout = !prefs.getBoolean("auto_layout", true);
        tickMode = prefs.getInt("cf_tick", 0);
        stickyDefault = animateLaunch;
        colorMode = prefs.getInt("cf_status", 0);
        ambientStyle = prefs.getInt("cf_bg_status", 0);
        uniformAmbColor = prefs.getInt("cf_uniform_color_amb", 0);
        highlightColor = prefs.getInt("cf_noti_override", 0) != 0 ? prefs.getInt("color." + NOTIFICATION_LIST, 0) : 0;
        labelColor = prefs.getInt("cf_label_color", Color.WHITE) == Color.WHITE ? 0 : 4;
        labelTextColor = prefs.getInt("cf_label_color", Color.WHITE);
        useThemeColor = prefs.getBoolean("auto_color_apps", false);
        useAccentColor = prefs.getBoolean("recolor", false);
        hideOutline = prefs.getInt("cf_outline", 1) == 0;
        halfAlphaOutline = prefs.getBoolean("oled", false) ? 1 : 0;
        hideRim = prefs.getBoolean("no_bubbles", false);
        hideRimAmbient = prefs.getBoolean("no_bubbles_amb", false);
        lockBubble = hollowArc = prefs.getBoolean("always_hollow", false);
        lockAmbient = noBubblesArc = prefs.getBoolean("no_bubbles", false);
        int dimage = prefs.getInt("cf_dimage", 3);
        dialImage = (dimage & 1) != 0 ? filesDir : null;
        dialOverImage = (dimage & 2) != 0;
        digitalOffset = prefs.getInt("shiftsingle", 0);
        digitalShift = prefs.getInt("icon_y", 0);
        datePadding = prefs.getInt("cf_date_hour_pad", 200);
        dayPadding = prefs.getInt("cf_date_day_pad", 0);
        textOffset = prefs.getInt("icon_d", 0);
        translateFactor = prefs.getInt("cf_text_shift", 0);
        inset = prefs.getInt("pad_x", 0);
        margin = prefs.getInt("cf_margin", 8);
        layoutMode = prefs.getInt("cf_fav_layout", 2);
        verticalShift = prefs.getInt("cf__vshift", 50) - 50;
        verticalOffset = prefs.getInt("pad_y", 0);
        textScale = prefs.getInt("cf_word_height", 100);
        topMargin = prefs.getInt("cf_top_margin", 0);
        theme = prefs.getString("pack", null);
        themeStyle = prefs.getInt("style_apply", 0);
        veilEnabled = prefs.getBoolean("transparent_ambient", false);
        verticalMode = prefs.getBoolean("make_vertical", false) || prefs.getInt("edge", 1) == 3;
        layoutDisabled = prefs.getInt("cf_drawer_method", 3) > 3;
        noAnimation = !prefs.getBoolean("anim", true);
        watchActive = prefs.getBoolean("watch_face_active", false);
        watchHidden = prefs.getBoolean("hide_widgets", false);
        suspended = prefs.getLong("inactive_since", 0) > System.currentTimeMillis();
        frozen = prefs.getBoolean("freeze", false);
        jobsEnabled = prefs.getBoolean("update_freq", true);
        padIcons = prefs.getBoolean("recenter", false);
        sizeEnabled = !prefs.getBoolean("freeze_favorites", false) || !prefs.getBoolean("freeze_archive", false);
        panelVisible = prefs.getBoolean("show_card", true);
        showFullText = prefs.getBoolean("fully_charged", false);
        stickyApps = new HashSet<>(prefs.getStringSet("auto_sticky", new HashSet<String>()));
        stopApps = new HashSet<>(prefs.getStringSet("delayed_apps", new HashSet<String>()));
        noDrawerApps = prefs.getStringSet("no_drawer_apps", noDrawerApps);
        loadBubbleSkin();
        loaded = true;
    }

    /** The bubble skin of the theme (wear_theme_bubble.png), if one is installed and wanted. */
    void loadBubbleSkin() {
        bubbleBitmap = null;
        if (prefs.getInt("bg_image_bubble", 0) == 0) return;
        File skin = new File(themeDir, "wear_theme_bubble.png");
        if (skin.exists()) {
            bubbleBitmap = BitmapFactory.decodeFile(skin.getPath());
        }
    }

    /** Settings were changed from outside: the next layout run reloads everything. */
    public void rebuild() {
        loaded = false;
        settingsChanged = true;
        fontsLoaded = false;
        loadSettings();
    }

    /** Loads the theme font of the clock and the bubbles ("font" of the theme "pack"). */
    public void loadFonts() {
        fontsLoaded = true;
        typeface = customTypeface = secondaryFont = null;
        fontName = prefs.getString("font", "");
        fontIndex = -1;
        for (int i = 0; i < SharedUtils.fontNames.length; i++)
            if (fontName.startsWith(SharedUtils.fontNames[i])) fontIndex = i;
        String pack = prefs.getString("pack", null);
        if (fontName.isEmpty() || pack == null) return;
        try {
            Resources packResources = packageManager.getResourcesForApplication(pack);
            typeface = Typeface.createFromAsset(packResources.getAssets(), "fonts/" + fontName + ".ttf");
            String right = prefs.getString("rfont", null);
            if (right != null && !right.equals(fontName))
                secondaryFont = Typeface.createFromAsset(packResources.getAssets(), "fonts/" + right + ".ttf");
        } catch (Exception e) {
            e.printStackTrace();
            typeface = null;
        }
        customTypeface = customFont ? typeface : null;
    }

    public boolean customFontEnabled() {
        return customFont && typeface != null;
    }

    /** The clock bubble was edited on the watch since the last layout. */
    public boolean isClockEdited() {
        return prefs.getBoolean("clock_edited", false);
    }

    /** Small screens and small clocks use the compact text layout. */
    public boolean isSmallLayout() {
        return metrics.widthPixels < 360 || digitalSize < 30;
    }

    /** The text of a peek card goes into the card complication (bit 0x40 of the card options clear). */
    public boolean cardTextEnabled() {
        return showText;
    }

    /** A boolean setting read for the current folder (suffix "]" + folder) or the page suffix. */
    public boolean isLiveHint(String key, String suffix, boolean defValue) {
        if (folder != 0 && prefs.contains(key + "]" + folder)) return prefs.getBoolean(key + "]" + folder, defValue);
        return prefs.getBoolean(key + suffix, prefs.getBoolean(key, defValue));
    }

    /** Clears the layout state before the views of both pages are built. */
    public void computeLayout() {
        liveBubbles.clear();
        notificationViews.clear();
        pendingBubbles.clear();
        dateText = dayText = dateTopText = dateBottomText = ambientDateText = ambientDateBottomText = null;
        layoutValid = true;
        layoutReady = true;
    }

    /** The views of a run are placed: live bubbles get their content. */
    public void updateBubbles(boolean animate) {
        animateBubbles = animate;
        for (Map.Entry<String, View> e : liveBubbles.entrySet())
            refreshLiveBubble(e.getKey(), e.getValue());
    }

    public void refreshBubble(String name) {
        View view = liveBubbles.get(name);
        if (view != null) refreshLiveBubble(name, view);
    }

    /** Draws a toggle bubble in its current state (wifi, bluetooth, mute). */
    void refreshLiveBubble(String name, View view) {
        ImageView icon = view.findViewById(R.id.icon);
        if (icon == null) return;
        boolean on;
        switch (name) {
            case "wwifi_bubble":
                on = isWifiEnabled();
                break;
            case "wbt_bubble":
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                on = adapter != null && adapter.isEnabled();
                break;
            case "mute_bubble":
                on = audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
                break;
            default:
                return;
        }
        icon.setAlpha(on ? 1f : 0.4f);
    }

    // =====================================================================================
    // colours

    /** Perceived brightness 0..255. */
    public static int brightness(int color) {
        return (int) Math.sqrt(Color.red(color) * Color.red(color) * .241 + Color.green(color) * Color.green(color) * .691
                + Color.blue(color) * Color.blue(color) * .068);
    }

    /** Relative luminance 0..1. */
    public static float luminance(int color) {
        return (0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color)) / 255f;
    }

    /** Brightness of a colour over black, counting its alpha. */
    public int luma(int color) {
        return brightness(color) * Color.alpha(color) / 255;
    }

    public boolean isDark(int color) {
        return brightness(color) < 130;
    }

    public boolean isDarkColor(int color) {
        return luma(color) < 130;
    }

    /** Text colour that reads on the colour. */
    public int contrastColor(int color) {
        return isDark(color) ? Color.WHITE : Color.BLACK;
    }

    /** Ambient tint of a colour: the uniform ambient colour when set, else the colour made opaque and bright. */
    public int tintFor(int color) {
        if (ambientColor != 0 && colorMode == 4) return ambientColor;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(hsv[2], 0.8f);
        return Color.HSVToColor(0xff, hsv);
    }

    /** Default colour of a folder's bubble (a colour per folder, from the phone's base colours). */
    public static int defaultFolderColor(int folderId) {
        return 0xff000000 | SharedUtils.baseColors[Math.abs(folderId) % SharedUtils.baseColors.length];
    }

    public static int defaultColor(int folderId) {
        return defaultFolderColor(folderId);
    }

    public static int defaultColorFor(int folderId) {
        return defaultFolderColor(folderId);
    }

    // =====================================================================================
    // bubble views

    /** A tag names a bubble when the bubble's activity is the one set for it. */
    public static boolean isBubbleEnabled(String activity, String tag) {
        return tag != null && tag.equals(activity);
    }

    /** A favorites entry matches the class it names (entries may carry the package before a "/"). */
    public static boolean matches(String cls, String item) {
        return cls.equals(item) || item.endsWith("/" + cls);
    }

    /** Label of a bubble: its stored title, else the app's label. */
    public String labelFor(ResolveInfo info, String packageName, String activity) {
        String title = prefs.getString("title" + activity, null);
        if (title != null && !title.isEmpty()) return title;
        if (labelCache != null && labelCache.containsKey(activity)) return labelCache.get(activity);
        String label = activity;
        try {
            if (info != null) label = info.loadLabel(packageManager).toString();
            else label = packageManager.getActivityInfo(new ComponentName(packageName, activity), 0).loadLabel(packageManager).toString();
        } catch (Exception ignored) {
            int i = SharedUtils.shortcutActions.length;
            while (--i >= 0 && !SharedUtils.shortcutActions[i].equals(activity)) ;
            if (i >= 0) label = context.getString(SharedUtils.titleResIds[i]);
        }
        if (labelCache == null) labelCache = new HashMap<>();
        labelCache.put(activity, label);
        return label;
    }

    /** Icon of a bubble: the stored wear_ icon, a built-in icon or the app's own icon. */
    Drawable iconFor(ResolveInfo info) {
        String name = info.activityInfo.name;
        if (iconCache != null && iconCache.containsKey(name)) return iconCache.get(name);
        Drawable icon = null;
        File file = new File(iconDir, "wear_" + name + ".png");
        if (file.exists()) icon = new BitmapDrawable(resources, file.getPath());
        else if (info.icon != 0 && context.getPackageName().equals(info.activityInfo.packageName)) {
            try {
                icon = resources.getDrawable(info.icon, null);
            } catch (Exception ignored) {
            }
        }
        if (icon == null) {
            try {
                icon = info.loadIcon(packageManager);
            } catch (Exception ignored) {
            }
        }
        if (iconCache == null) iconCache = new HashMap<>();
        iconCache.put(name, icon);
        return icon;
    }

    /** A pseudo app entry for the built-in bubbles of this app. */
    ResolveInfo builtIn(String name, int icon) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = context.getPackageName();
        info.activityInfo.name = name;
        info.icon = icon;
        return info;
    }

    /**
     * The apps of the overlay: the launcher apps and the built-in bubbles, each put on the
     * favorites page (positive "size." value), the second page (negative) or left out (0). The
     * names go to labels[page], the app list indexes to ids[page]; colours holds each app's
     * bubble colour, parallel to the returned list.
     */
    public List<ResolveInfo> buildApps(int folder, List[] labels, List<Integer>[] ids, List<Integer> colours, String stepsActivity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = new ArrayList<>();
        try {
            apps.addAll(packageManager.queryIntentActivities(main, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < SharedUtils.shortcutActions.length; i++) {
            String name = SharedUtils.shortcutActions[i];
            apps.add(builtIn(name, name.equals("hide") ? R.drawable.clock_dials400 : AccountHelper.primaryIconIds[i]));
        }
        String sorting = prefs.getString("sort_mode", "size");
        if ("name".equals(sorting)) {
            Collections.sort(apps, (a, b) -> labelFor(a, a.activityInfo.packageName, a.activityInfo.name)
                    .compareToIgnoreCase(labelFor(b, b.activityInfo.packageName, b.activityInfo.name)));
        }
        List<ResolveInfo> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : apps) {
            String name = info.activityInfo.name;
            if (!seen.add(name)) continue;
            if (folder == 0 && noDrawerApps != null && noDrawerApps.contains(name)) continue;
            float size = prefs.getFloat("size." + name, defaultSize(info, stepsActivity));
            int index = result.size();
            result.add(info);
            colours.add(prefs.getInt("color." + name, 0));
            if (size == 0 && !showHidden) continue;
            int page = size < 0 ? 1 : 0;
            labels[page].add(name);
            ids[page].add(index);
        }
        return result;
    }

    /** Apps start on the second page; the clock and the step bubble start on the favorites. */
    float defaultSize(ResolveInfo info, String stepsActivity) {
        String name = info.activityInfo.name;
        if (name.equals("hide")) return 2;
        if (name.equals(stepsActivity)) return 1;
        if (context.getPackageName().equals(info.activityInfo.packageName) && info.activityInfo.name.indexOf('.') < 0)
            return 0;
        return -1;
    }

    /**
     * Orders one page's apps for the layout: by their bubble size, largest first, unless the page
     * is frozen. The names go to out (with their weights in IconItem.weights) and the list indexes
     * to ids in the same order; the count of bubbles the page is sized for is returned.
     */
    public int groupApps(List names, List<String> out, int page, List<ResolveInfo> apps, boolean clock, boolean[] relayout, List<Integer> ids) {
        List<Integer> order = new ArrayList<>(ids);
        final Map<Integer, Float> sizes = new HashMap<>();
        for (int index : order) {
            String name = apps.get(index).activityInfo.name;
            sizes.put(index, Math.abs(prefs.getFloat("size." + name, 1)));
        }
        boolean freeze = prefs.getBoolean(page == 0 ? "freeze_favorites" : "freeze_archive", false);
        if (!freeze) Collections.sort(order, (a, b) -> Float.compare(sizes.get(b), sizes.get(a)));
        ids.clear();
        int count = prefs.getInt("count" + page, -1);
        for (int index : order) {
            String name = apps.get(index).activityInfo.name;
            if (!clock && name.equals("hide")) continue;
            ids.add(index);
            out.add(name);
            IconItem.weights.put(name, Math.max(10, Math.round(sizes.get(index) * 100)));
        }
        if (page == 1) visibleCount = out.size();
        // the page is laid out afresh when its app count changed
        if (count != out.size()) {
            relayout[page] = true;
            editor.putInt("count" + page, out.size());
        }
        return out.size();
    }

    /**
     * Bubble view of an app (or built-in bubble): the bubble background with the icon. The view
     * fills its page; the page places it by padding, 2 * radius across.
     */
    public View createBubbleView(ResolveInfo info, boolean ambient, int radius, int colour, boolean live) {
        String name = info.activityInfo.name;
        View view = View.inflate(context, R.layout.overlay_bubble, null);
        ImageView bubble = view.findViewById(R.id.bubble);
        ImageView icon = view.findViewById(R.id.icon);
        Drawable drawable = iconFor(info);
        if (drawable != null) icon.setImageDrawable(drawable);
        if (ambient) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(0);
            ring.setStroke(noBubblesArc ? 0 : 2, colour != 0 ? colour | 0xff000000 : Color.WHITE);
            bubble.setImageDrawable(ring);
        } else if (bubbleBitmap != null) {
            bubble.setImageBitmap(bubbleBitmap);
            styleBubble(view);
        } else {
            bubble.setColorFilter(colour != 0 ? colour | 0xff000000 : (uniformColor != 0 ? uniformColor : 0xff3a7bd5), PorterDuff.Mode.MULTIPLY);
        }
        icon.setPadding(radius / 4, radius / 4, radius / 4, radius / 4);
        tagKind = "a";
        if (name.equals(prefs.getString("calendar_activity", "android.intent.action.SET_ALARM"))) {
            tagKind = "d";
            dateText = dateTopText = addText(view, radius, radius * 2 / 3);
            dateText.setTextColor(prefs.getInt("cf_date_minute", Color.BLACK));
            icon.setVisibility(View.GONE);
            if (useAmbientLayout) ambientDateText = dateText;
        } else if (live && (name.equals("wwifi_bubble") || name.equals("wbt_bubble") || name.equals("mute_bubble"))) {
            tagKind = "U";
            liveBubbles.put(name, view);
        } else if (name.equals(NOTIFICATION_LIST)) {
            tagKind = "n" + notificationViews.size();
            notificationViews.add(view);
        }
        lastBubbleView = view;
        return view;
    }

    TextView addText(View bubbleView, int radius, int textSize) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (customFontEnabled()) text.setTypeface(typeface, typefaceStyle);
        ((ViewGroup) bubbleView).addView(text, new FrameLayout.LayoutParams(radius * 2, radius * 2, Gravity.CENTER));
        return text;
    }

    /** A placed bubble: its ambient copy is kept for ambient redraws, live ones wait for content. */
    public void addBubbleView(boolean ambient, View placed, ResolveInfo info, int radius, int colour, FrameLayout layer) {
        if (liveBubbles.containsValue(placed) || placed == lastBubbleView && tagKind.startsWith("n"))
            pendingBubbles.add(placed);
    }

    /** Puts the skin bitmap on a bubble and fits the inner view into the skin's circle. */
    public void positionBubble(View bubble, int radius, View inside) {
        if (bubble instanceof ImageView && bubbleBitmap != null) {
            ((ImageView) bubble).setImageBitmap(bubbleBitmap);
            styleBubble((View) bubble.getParent());
        }
        if (inside != null) {
            int pad = radius * (100 - Math.min(100, textScale)) / 200 + radius / 8;
            inside.setPadding(pad, pad, pad, pad);
        }
    }

    /** The theme's bubble image behind a clock (size: its diameter); the clock sits in its inner circle. */
    public void applyTheme(ImageView view, int size, View inside) {
        Bitmap image = themeBitmap != null ? themeBitmap : bubbleBitmap;
        if (view != null && image != null) {
            view.setImageBitmap(image);
            if (uniformColor != 0) view.setColorFilter(uniformColor, PorterDuff.Mode.MULTIPLY);
        }
        if (inside != null) {
            int pad = size / 20;
            inside.setPadding(pad, pad, pad, pad);
        }
    }

    /** Tints a bubble skin with the uniform colour and applies the theme bubble image. */
    public void styleBubble(View view) {
        if (view == null) return;
        ImageView bubble = view.findViewById(R.id.bubble);
        if (bubble == null) return;
        if (themeBitmap != null && uniformColor != 0) bubble.setImageBitmap(themeBitmap);
        if (uniformColor != 0) bubble.setColorFilter(uniformColor, PorterDuff.Mode.MULTIPLY);
        else bubble.clearColorFilter();
    }

    View plainBubble(int radius, Drawable icon, int colour) {
        ResolveInfo info = builtIn("", 0);
        View view = createBubbleView(info, false, radius, colour, false);
        ImageView image = view.findViewById(R.id.icon);
        if (icon != null) image.setImageDrawable(icon);
        return view;
    }

    public View createAppBubble(boolean ambient, ResolveInfo info, int colour, boolean live, int radius) {
        return createBubbleView(info, ambient, radius, colour, live);
    }

    public View createTileBubble(boolean ambient, String name, int colour, int frameColour, boolean live, int radius) {
        View view = createBubbleView(builtIn(name, 0), ambient, radius, colour, live);
        if (frameColour != 0) {
            GradientDrawable frame = new GradientDrawable();
            frame.setShape(GradientDrawable.OVAL);
            frame.setColor(0);
            frame.setStroke(Math.max(2, radius / 12), frameColour | 0xff000000);
            view.setForeground(frame);
        }
        return view;
    }

    /** Bubble of a status toggle: 1 ring mode, 2 the watch toggles, 3 do not disturb. */
    public View createStatusBubble(boolean ambient, int radius, boolean live, int kind) {
        String name = kind == 1 ? "ringmode_bubble" : kind == 2 ? "wwifi_bubble" : "mute_bubble";
        int i = SharedUtils.shortcutActions.length;
        while (--i >= 0 && !SharedUtils.shortcutActions[i].equals(name)) ;
        return createBubbleView(builtIn(name, AccountHelper.primaryIconIds[Math.max(0, i)]), ambient, radius, 0, live);
    }

    /** Bubble of the world clock ("wc_activity"): the time of the first city. */
    public View createTimeBubble(boolean ambient, int radius, boolean live) {
        View view = plainBubble(radius, null, prefs.getInt("wcolor", 0));
        view.findViewById(R.id.icon).setVisibility(View.GONE);
        TextView text = addText(view, radius, radius / 2);
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        String city = prefs.getString("wcity", "");
        format.setTimeZone(java.util.TimeZone.getTimeZone(city.isEmpty() ? java.util.TimeZone.getDefault().getID() : city));
        text.setText(format.format(new java.util.Date()));
        return view;
    }

    /** Weather bubble of today or tomorrow, with the weather app's icon. */
    public View createWeatherBubble(boolean today, boolean ambient, int radius, boolean live) {
        String activity = prefs.getString(today ? "today_activity" : "tomorrow_activity", "x");
        View view = createBubbleView(builtIn(activity, 0), ambient, radius, 0, live);
        String text = prefs.getString(today ? "last_weather" : "weather_log", "");
        if (!text.isEmpty()) addText(view, radius, radius / 2).setText(text);
        return view;
    }

    /** Bubble of a contact (ContactActivity entry n) with its stored photo. */
    public View createContactBubble(int radius, int contact, boolean ambient, boolean live) {
        File photo = new File(iconDir, "contact" + contact + ".png");
        Drawable icon = photo.exists() ? new BitmapDrawable(resources, photo.getPath()) : null;
        return plainBubble(radius, icon, prefs.getInt("contact_border_wear", 0));
    }

    /** Bubble of one of the face's complication bubbles (slot 0..3) with the complication's icon. */
    public View createIndexedBubble(int radius, int slot, int order) {
        Drawable icon = null;
        BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
        if (engine != null && engine.complicationData != null) {
            ComplicationData data = engine.complicationData.get(11997 - slot);
            if (data != null && data.getIcon() != null) icon = data.getIcon().loadDrawable(context);
        }
        View view = plainBubble(radius, icon, prefs.getInt("color.@" + (11997 - slot), 0));
        view.setZ(order);
        return view;
    }

    /** Bubble of notification n of the notification list: its icon and count. */
    public View createNotificationBubble(boolean ambient, int n, int radius, int colour, boolean live) {
        View view = plainBubble(radius, null, colour);
        int count = prefs.getInt("notification_count" + n, 0);
        if (count > 1) addText(view, radius, radius / 2).setText(String.valueOf(count));
        return view;
    }

    /** The second page's background: its colour, or its image when one is set. */
    public Drawable getArchiveBackground(boolean ambient) {
        int image = prefs.getInt("bg_image_arc", 0);
        File file = new File(filesDir, "bg_arc.png");
        if (image != 0 && file.exists() && !ambient) return new BitmapDrawable(resources, file.getPath());
        return new android.graphics.drawable.ColorDrawable(ambient ? Color.BLACK : prefs.getInt("bg_archive", Color.BLACK) | 0xff000000);
    }

    // =====================================================================================
    // notification bubbles and cards

    /** Hides notification bubble n (its notification was read). */
    public void removeBubble(int n) {
        if (n < 0 || n >= notificationViews.size()) return;
        View view = notificationViews.get(n);
        if (view != null) view.setVisibility(View.GONE);
    }

    /** Some notification bubble is still shown. */
    public boolean hasItems() {
        for (View view : notificationViews)
            if (view != null && view.getVisibility() == View.VISIBLE) return true;
        return false;
    }

    /** Icon of the single notification of the list (-1: none or several). */
    public int notificationIcon() {
        return prefs.getInt("noification_icon", -1);
    }

    /** Fills a card's title and text from the complication (or the stored notification text). */
    public void fillCard(BubbleInfo card, boolean second, ComplicationData data) {
        String title = null, text = null;
        if (data != null) {
            long now = System.currentTimeMillis();
            if (data.getLongTitle() != null) title = data.getLongTitle().getText(context, now).toString();
            if (data.getLongText() != null) text = data.getLongText().getText(context, now).toString();
            else if (data.getShortText() != null) text = data.getShortText().getText(context, now).toString();
        } else {
            text = prefs.getString(second ? "noti_text1" : "noti_text0", prefs.getString("noti_text", ""));
        }
        if (card.title != null) {
            card.title.setText(title == null ? "" : title);
            card.title.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (card.text != null) card.text.setText(text == null ? "" : text);
        card.details = text == null ? "" : text;
    }

    /** Shows or hides a card (the views of its title and text), keeping it in the slot tables. */
    public void showItem(final BubbleInfo item, final boolean show, final Runnable done) {
        View view = item.title != null ? (View) item.title.getParent() : null;
        int slot = Math.max(0, Math.min(slotCount - 1, 12000 - item.slot));
        item.outgoing = !show;
        if (view == null) {
            if (done != null) done.run();
            return;
        }
        slots[show ? slotCount + slot : slot] = view;
        item.state = 1;
        running = true;
        view.animate().alpha(show ? 1f : 0f).setDuration(noAnimation ? 0 : 300).withEndAction(new Runnable() {
            @Override
            public void run() {
                item.state = 0;
                if (done != null) done.run();
            }
        }).start();
    }

    /** Drops the view of a slot (base 0: the hiding half, slotCount: the showing half). */
    public void clearSlot(int slot, int base) {
        View view = slots[base + slot];
        slots[base + slot] = null;
        if (view != null) view.animate().cancel();
        boolean any = false;
        for (View v : slots) any |= v != null;
        running = any;
    }

    // =====================================================================================
    // touch and launch

    /** A touch is left alone while a launch runs; a tap also while a sticky launch waits. */
    public boolean consumeTouch(boolean drag) {
        return launching || !drag && launchDelay > 0;
    }

    /** A long press on a bubble is used up when a launch of it is already under way. */
    public boolean consumeTap(boolean longPress) {
        if (launching) return true;
        if (longPress) launched = false;
        return false;
    }

    /** A tap on an empty place may launch something: only when nothing is launching. */
    public boolean canLaunch(boolean force) {
        return force || !launching && !launched;
    }

    public void vibrate(int millis) {
        if (prefs.getBoolean("vibrate", true))
            SharedUtils.vibrate(context, millis);
    }

    /** Short feedback vibration ("vibrate_feedback"). */
    public void haptic(int millis) {
        if (prefs.getBoolean("vibrate_feedback", true))
            vibrate(millis);
    }

    public String formatText(String format, String first, String second) {
        try {
            return String.format(format, first, second);
        } catch (Exception e) {
            return format;
        }
    }

    /** The activity of the touched bubble (for the card's icon). */
    public ActivityInfo resolveActivity() {
        if (target == null || target.length < 2 || target[1] == null || target[1].isEmpty()) return null;
        try {
            return packageManager.getActivityInfo(new ComponentName(target[0], target[1]), 0);
        } catch (Exception e) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = target[0];
            info.name = target[1];
            return info;
        }
    }

    public void startIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void startActivitySafely(Intent intent) {
        try {
            startIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launch(Intent intent) {
        launchActivity(context, intent);
    }

    /** Starts an activity from a service or other non-activity context, without animation. */
    public static void launchActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
        } catch (ActivityNotFoundException e) {
            throw e;
        } catch (Exception e) {
            context.startActivity(intent);
        }
    }

    public static void startBubble(Context context, Intent intent) {
        launchActivity(context, intent);
    }

    public static void showEditor(Context context, Intent intent) {
        launchActivity(context, intent);
    }

    /** Packages whose start would be covered by the theater mode overlay for a moment. */
    public static boolean needsTheaterGuard(String pkg) {
        return pkg != null && (pkg.startsWith("com.google.android.clockwork.settings") || pkg.equals("com.google.android.apps.wearable.settings"));
    }

    /** Broadcasts the intent a wearable-intent bubble stands for ("=" + action). */
    public static void sendWearableIntent(Context context, String name) {
        String action = name.startsWith("=") ? name.substring(1) : name;
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sends a complication's tap action; the handler marks the launch as done after it. */
    public void sendIntent(Handler handler, final PendingIntent intent) {
        if (intent == null) return;
        launching = true;
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launching = false;
            }
        }, 500);
    }

    public void sendTapAction(Handler handler, PendingIntent intent) {
        sendIntent(handler, intent);
    }

    /**
     * A bubble of the old RemoteViews tiles (BubbleTileProvider): the bubble view, hollow or
     * filled, drawn into an image of its diameter, which the tile places by its root's padding.
     */
    public RemoteViews bubbleViews(ResolveInfo info, boolean hollow, int radius, int colour, List<ResolveInfo> apps) {
        View view = createBubbleView(info, hollow, radius, colour, false);
        int size = Math.max(1, radius * 2);
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tile_bubble);
        views.setImageViewBitmap(R.id.bubble, bitmap);
        return views;
    }

    /** A tap on a bubble of the watch face sends its tap action; without a handler the main one marks the end. */
    public void launch(Handler handler, PendingIntent intent) {
        sendIntent(handler != null ? handler : new Handler(context.getMainLooper()), intent);
    }

    public void firePendingIntent(Handler handler, PendingIntent intent) {
        sendIntent(handler, intent);
    }

    /** A tap on a complication is still being carried out. */
    public boolean isBusy(boolean reset) {
        boolean busy = launching;
        if (reset) launching = false;
        return busy;
    }

    /** The intent that opens a bubble target: an app activity, an action, or one of the built-in bubbles. */
    Intent intentFor(String pkg, String activity) {
        if (activity == null || activity.isEmpty()) return null;
        if (activity.contains(".intent.action.") || activity.startsWith("android.")) {
            Intent intent = new Intent(activity);
            if (pkg != null && !pkg.isEmpty() && !pkg.equals(context.getPackageName())) intent.setPackage(pkg);
            return intent;
        }
        if (activity.startsWith(context.getPackageName() + ".") || pkg == null || pkg.isEmpty())
            return new Intent().setClassName(context.getPackageName(), activity);
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, activity);
    }

    /**
     * Opens the app or action of the tapped bubble (target). update runs when the launch state
     * changes, close once the app is up and the panel may go; open when nothing was started.
     * Returns false when nothing could be opened.
     */
    public boolean launchBubble(View view, final Runnable update, final Handler handler, final Runnable close, Runnable open) {
        String[] parts = target;
        if (parts == null || parts.length < 2) return false;
        return openTarget(parts[0], parts[1], view, update, handler, close, open);
    }

    boolean openTarget(String pkg, String activity, View view, final Runnable update, final Handler handler, final Runnable close, Runnable open) {
        if (runBuiltIn(activity)) {
            logEvent(activity);
            if (close != null) close.run();
            return true;
        }
        Intent intent = intentFor(pkg, activity);
        if (intent == null) {
            if (open != null) open.run();
            return false;
        }
        boolean sticky = prefs.getBoolean("sticky", animateLaunch) && stickyApps.contains(activity);
        launchDelay = sticky ? prefs.getInt("cf_tile_delay", 300) : 0;
        lockActive = true;
        lockPending = launchDelay > 0;
        if (update != null) update.run();
        try {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("Service"))
                SharedUtils.startServiceCompat(context, intent);
            else
                launchActivity(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
            lockActive = lockPending = false;
            if (update != null) update.run();
            if (open != null) open.run();
            return false;
        }
        if (sticky) {
            stickyCount++;
            serviceIntent = new Intent(context, StickyService.class).putExtra("activity", activity).putExtra("package_name", pkg);
        }
        logEvent(activity);
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                lockActive = lockPending = false;
                if (update != null) update.run();
                if (close != null) close.run();
            }
        };
        if (handler != null) handler.postDelayed(finish, Math.max(launchDelay, 300));
        else finish.run();
        return true;
    }

    /** The built-in bubbles that are no activity: the watch toggles, theater and sunlight mode. */
    boolean runBuiltIn(String activity) {
        if (activity == null) return false;
        switch (activity) {
            case "wwifi_bubble":
                setWifiEnabled(!isWifiEnabled());
                refreshBubble(activity);
                return true;
            case "wbt_bubble":
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                setBluetoothEnabled(adapter == null || !adapter.isEnabled());
                refreshBubble(activity);
                return true;
            case "mute_bubble":
                setMuteEnabled(!prefs.contains("vol_save_music"));
                return true;
            case "ringmode_bubble":
                if (audioManager != null) try {
                    audioManager.setRingerMode((audioManager.getRingerMode() + 1) % 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case "dyna.logix.bookmarkbubblesalt_exit_theater":
                SharedUtils.startServiceCompat(context, new Intent(context, TheaterModeService.class));
                return true;
            case "dyna.logix.bookmarkbubbleslong_pressed_brightness":
                SharedUtils.startServiceCompat(context, new Intent(context, SunlightService.class));
                return true;
        }
        return false;
    }

    /** Opens pendingTarget (a button's or long press's target). */
    public boolean showTarget(View view, Runnable update, Handler handler, Runnable close, Runnable open) {
        if (pendingTarget == null) return false;
        String[] parts = pendingTarget;
        pendingTarget = null;
        return openTarget(parts[0], parts[1], view, update, handler, close, open);
    }

    /** Opens the side action of the scrolled-to edge ("other_side" 1..4: a button's function). */
    public boolean launchSideAction(boolean side) {
        int code = prefs.getInt("other_side", 0);
        if (code < 1 || code > 4) return false;
        String pkg = prefs.getString("long_link0" + code, "");
        String activity = prefs.getString("long_link1" + code, "");
        if (activity.isEmpty()) return false;
        return openTarget(pkg, activity, null, null, null, null, null);
    }

    /** Opens pendingLinks: package and activity (or action) of the stored long-press link. */
    public boolean openLinks(View view, Runnable update, Handler handler, Runnable close, Runnable open) {
        if (pendingLinks == null) return false;
        String[] parts = pendingLinks;
        pendingLinks = null;
        return openTarget(parts[0], parts[1], view, update, handler, close, open);
    }

    /** Sticky state ends (a tap during the sticky delay, or the sticky app was left). */
    public void resetSticky(boolean keepService) {
        stickyCount = 0;
        launchDelay = 0;
        if (!keepService) serviceIntent = null;
        updateSticky(false);
    }

    /** Stores how many sticky launches are pending (StickyService reads it). */
    public void updateSticky(boolean force) {
        if (force || stickyCount == 0)
            prefs.edit().putInt("unlock_sticky", stickyCount).apply();
    }

    /**
     * A launched bubble grows a little (its "size." value) unless its page is frozen or the pro flag
     * is off; returns whether a size changed, so the pages are laid out again.
     */
    public boolean animateSize(float size, boolean frozen, String key) {
        if (frozen || size == 0 || key == null || !prefs.getBoolean("bubble_resizer", false)) return false;
        // a folder bubble's size holds its folder in the tens (-34: folder 3, size 4): only the size grows
        float folderPart = size <= -20 ? (int) (-size / 10) * 10 : 0;
        float grown = size > 0 ? Math.min(size * 1.05f, 5f) : Math.max((size + folderPart) * 1.05f, -5f) - folderPart;
        if (Math.abs(grown - size) < 0.001f) return false;
        prefs.edit().putFloat("size." + key, grown).apply();
        return true;
    }

    public boolean applyScale(float size, boolean frozen, String key) {
        return animateSize(size, frozen, key);
    }

    /** Counts uses of a bubble (shown to the phone as the usage order). */
    public void logEvent(String key) {
        prefs.edit().putInt("click" + key, prefs.getInt("click" + key, 0) + 1).apply();
    }

    // =====================================================================================
    // folder screens and other openers

    /** A setting of a folder ("]" + folder suffix), falling back to the overlay's own. */
    public int getFolderInt(String key, int folder, int defValue) {
        int value = prefs.getInt(key, defValue);
        return folder == 0 ? value : prefs.getInt(key + "]" + folder, value);
    }

    public boolean getFolderBoolean(String key, int folder, boolean defValue) {
        boolean value = prefs.getBoolean(key, defValue);
        return folder == 0 ? value : prefs.getBoolean(key + "]" + folder, value);
    }

    /** The folder's own background image, else the second page's background. */
    public Drawable getFolderBackground(int folder) {
        File file = new File(filesDir, "bg_arc]" + folder + ".png");
        if (file.exists()) return new BitmapDrawable(resources, file.getPath());
        return getArchiveBackground(false);
    }

    /** The theme's background of the second page (archive) or of the favorites. */
    public Drawable getDefaultBackground(boolean archive) {
        if (archive) return getArchiveBackground(false);
        File file = new File(filesDir, "bg_fav.png");
        if (file.exists()) return new BitmapDrawable(resources, file.getPath());
        return new android.graphics.drawable.ColorDrawable(prefs.getInt("bg_favorites", Color.BLACK) | 0xff000000);
    }

    /** A bubble of a folder gets fresh content: its text from its complication, then its animation. */
    public void updateBubble(BubbleInfo bubble, boolean animate) {
        BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
        if (engine != null && engine.complicationData != null) {
            ComplicationData data = engine.complicationData.get(bubble.id);
            if (data != null) fillCard(bubble, false, data);
        }
        if (animate && bubble.animator != null) bubble.animator.start();
        else if (!animate && bubble.animator != null) pendingQueue.add(bubble);
    }

    /** Runs the live icon loader of a layout after the delay. */
    public void loadIcon(int index, long delay) {
        if (index < 0 || index >= iconLoaders.length || iconLoaders[index] == null) return;
        handler.postDelayed(iconLoaders[index], delay);
    }

    /**
     * A tap on a folder bubble (tapParts): the app or action opens; finish runs once it is up,
     * reload when nothing was opened. Returns true when the folder stays for editing.
     */
    public boolean handleTap(View view, Runnable update, Handler handler, Runnable finish, Runnable reload) {
        hasPendingTap = false;
        activeKey = tapParts.length > 1 ? tapParts[1] : "";
        if (tapParts.length < 2) return false;
        boolean opened = openTarget(tapParts[0], tapParts[1], view, update, handler, finish, reload);
        return !opened;
    }

    /** Touch state of a folder ends (a second tap during the sticky delay). */
    public void resetTouch(boolean keep) {
        tapPending = false;
        hasPendingTap = keep;
        launchDelay = 0;
    }

    /** After a launch from a folder: its bubble grows unless frozen; true when the folder must be laid out again. */
    public boolean shouldRebuild(float size, boolean frozen, String key) {
        tapPending = false;
        return animateSize(size, frozen, key);
    }

    /** The folder's layout settings are read again before its bubbles are placed. */
    public void updateLayout() {
        loadSettings();
        hollow = getFolderBoolean("always_hollow_arc", folder, prefs.getBoolean("always_hollow", false));
        labelTextColor = getFolderInt("cf_label_color", folder, Color.WHITE);
        layoutReady = true;
    }

    /** The cloud-edit preview closes at the given time unless editing goes on. */
    public void scheduleExpiry(final long time) {
        if (expiryRunnable != null) handler.removeCallbacks(expiryRunnable);
        expiryRunnable = new Runnable() {
            @Override
            public void run() {
                if (prefs.getInt("cloud_edit", 0) < -1) prefs.edit().putInt("cloud_edit", 0).apply();
            }
        };
        handler.postDelayed(expiryRunnable, Math.max(0, time - System.currentTimeMillis()));
    }

    /** Opens launchTarget (a long press on a folder bubble). */
    public boolean openTarget(View view, Runnable update, Handler handler, Runnable close, Runnable open) {
        if (launchTarget == null || launchTarget.length < 2) return false;
        return openTarget(launchTarget[0], launchTarget[1], view, update, handler, close, open);
    }

    /** Opens targetInfo (a Tasker request). */
    public boolean openBubble(View view, Runnable update, Handler handler, Runnable close, Runnable open) {
        if (targetInfo == null || targetInfo.length < 2) return false;
        return openTarget(targetInfo[0], targetInfo[1], view, update, handler, close, open);
    }

    /** Complication types whose content may come from the phone (text of a calendar or notification). */
    public static boolean isPhoneType(int type) {
        return type == ComplicationData.TYPE_SHORT_TEXT || type == ComplicationData.TYPE_LONG_TEXT;
    }

    /** A complication provider that shows calendar events. */
    public static boolean matchesCalendar(CharSequence providerName, android.graphics.drawable.Icon icon) {
        if (providerName == null) return false;
        String name = providerName.toString().toLowerCase();
        return name.contains("calendar") || name.contains("agenda") || name.contains("event");
    }

    /** Opens a link on the watch when a browser there can; false when it must go to the phone. */
    public static boolean openLocally(SafePrefs prefs, Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks the phone to open a link. */
    public static void openOnPhone(dyna.logix.bookmarkbubbles.shared.WearSync sync, String url) {
        if (sync != null) sync.sendMessage("/phoneLink" + url);
    }

    // =====================================================================================
    // toggles

    public void mute() {
        if (audioManager == null) return;
        SafeEditor e = prefs.edit();
        e.putInt("vol_save_music", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        e.putInt("vol_save_ring", audioManager.getRingerMode());
        e.apply();
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        refreshBubble("mute_bubble");
    }

    public void unmute() {
        if (audioManager == null) return;
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("vol_save_music", 5), 0);
            audioManager.setRingerMode(prefs.getInt("vol_save_ring", AudioManager.RINGER_MODE_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().remove("vol_save_music").remove("vol_save_ring").apply();
        refreshBubble("mute_bubble");
    }

    public void setMuteEnabled(boolean on) {
        if (on) mute();
        else unmute();
    }

    public void setMuted(boolean on) {
        setMuteEnabled(on);
    }

    boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    @SuppressWarnings("deprecation")
    public void setWifiEnabled(boolean on) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifi != null) wifi.setWifiEnabled(on);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWifiOff(boolean off) {
        setWifiEnabled(!off);
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void setBluetoothEnabled(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                if (on) adapter.enable();
                else adapter.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Battery saver is switched off by opening its settings (apps can't switch it). */
    public void setBatteryOff(boolean off) {
        if (!off) return;
        try {
            launchActivity(context, new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A scheduled toggle ran: its schedule entry is done. */
    public void noteScheduleChange(String action) {
        prefs.edit().remove("sched_msg" + action).putLong("last_update", System.currentTimeMillis()).apply();
    }

    /** The panel asks for a refresh (idle timer of a folder screen). */
    public void refresh() {
        needsRefresh = true;
    }

    /** The service stops: pending work is dropped. */
    public void shutdown() {
        pendingUpdate = null;
        bubbleCallback = null;
        liveBubbles.clear();
        notificationViews.clear();
        pendingBubbles.clear();
        for (int i = 0; i < slots.length; i++) slots[i] = null;
        editor.apply();
    }
}
