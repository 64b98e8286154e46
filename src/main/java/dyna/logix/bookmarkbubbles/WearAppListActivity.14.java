/*
 * Builds the screen that lists bubble entries, using two preference stores: prefs, the default
 * store, and prefs2, the app store. onCreate reads display flags from prefs and from the launch
 * intent, connects the views and the AppListAdapter to the shared bubbles2 list, and registers
 * phoneReceiver for "phoneWear_uri_deleted". It then builds receiver, whose onReceive reloads
 * per-activity strings and app sets from prefs2. When the list is empty, onReceive rebuilds
 * bubbles2 from phone apps, theme entries, "color." keys and folders, sorts it and refreshes the
 * adapter. onReceive also accepts a null intent, and in that case it posts its view work through
 * runOnUiThread.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate to the newest instance, so other code can reach the running screen;
     * nothing here resets it.
     */
    public static WearAppListActivity activeInstance;
    Handler handler;
    private boolean customLayout;
    private boolean backupRequested;
    TextView sizeLabel;
    Context context;
    private PackageManager packageManager;
    private int accentColor;
    private int redColor;
    private int greenColor;
    private int defaultColor2;
    private int archiveTint;
    ImageView archiveButton;
    ImageView archiveIcon;
    ImageView arrowView;
    ImageView helpIcon4;
    boolean optionFlag;
    private ImageView overlayView;
    private Drawable defaultIcon;
    private File iconDir;
    private int circleSize;
    private LayoutInflater inflater;
    ListView appList;
    int bubbleBaseSize;
    SafePrefs prefs2;
    BroadcastReceiver receiver;
    protected List<BubbleItem> bubbles2;
    ProgressBar progressBar;
    private boolean alwaysHollow;
    FrameLayout bubbleContainer;
    AppListAdapter adapter;
    CheckBox autoLayoutBox;
    MenuItem menuItem;
    private View rootView;
    SeekBar seekBar;
    SafePrefs prefs;
    MenuItem extraMenuItem;
    ViewGroup container;
    protected WearSync bubbleConfig;
    boolean busy;
    int defaultColor;
    Set<String> stickyApps;
    Set<String> exitApps;
    Set<String> drawerExcludedApps;
    Set<String> phoneApps;
    Set<String> excludedPackages;
    String batteryActivity;
    String calendarActivity;
    String todayActivity;
    String tomorrowActivity;
    String stepsActivity;
    String sunActivity;
    String readActivity;
    String unreadActivity;
    String dualActivity;
    String[] allowedKeys;
    private boolean dialogShown;
    private boolean lockClock;
    private Drawable taskerIcon;
    private boolean dirty;
    private boolean needsRefresh;
    private int hideSize;
    /**
     * True when automatic layout is off. It starts as the inverse of auto_layout, whose default is
     * true, so it starts false, and the checkbox listener keeps it in sync.
     */
    boolean dirty2;
    private boolean noBubbles;
    private int hollowLineWidth;
    private ImageView backgroundView;
    private boolean favoritesMode;
    int currentFolderId;
    String folderPrefix;
    private boolean ambientMode;
    private Set<String> ambientApps;
    private HashMap<Integer, Integer> folderColors;
    private boolean isDirty;
    private boolean destroyed;
    Runnable refreshRunnable;
    boolean fabMenuCollapsed;
    MyFloatingActionButton doneListener;
    BroadcastReceiver phoneReceiver;
    SeekBar.OnSeekBarChangeListener seekListener;
    View selectedView;
    int gridColumns;
    Runnable longPressTask;
    int[] appSizes;
    private Runnable pendingTask;
    final int[] bubbleCenter;
    boolean isReady;

    /**
     * Plain holder for four ints with no behaviour of its own.
     */
    class IntRecord {
        public int first;
        public int second;
        public int third;
        int fourth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set first, because prefs2 on the next lines and the receiver callbacks read this
        // field.
        context = this;

        prefs = SafePrefs.ofDefault(this);
        prefs2 = SafePrefs.ofApp(context);
        handler = new Handler();
        iconDir = getFilesDir();
        activeInstance = this;
        packageManager = getPackageManager();
        // True only for a launch with action "tasker_bubble". It decides at the branch further
        // down whether the floating buttons are set up at once, and it triggers the cloud_edit
        // sync at the end of a rebuild.
        destroyed = getIntent() != null && "tasker_bubble".equals(getIntent().getAction());
        accentColor = getResources().getColor(R.color.accentColorLight);
        redColor = getResources().getColor(R.color.list_light_red);
        defaultColor2 = getResources().getColor(R.color.list_light_gray);
        greenColor = getResources().getColor(R.color.list_light_green);
        archiveTint = getResources().getColor(R.color.black_icon);
        customLayout = getIntent() != null && getIntent().getBooleanExtra("custom_layout",false);
        backupRequested = getIntent() != null && getIntent().getBooleanExtra("backup",false);
        // Tests bit value 2 of the display mode: mode 3 gives 3 & 2 = 2, so true; mode 1 gives 0,
        // so false.
        dialogShown = (BubbleHelper.getDisplayMode(prefs) & 2) > 0;
        // Needs watch_face_active and an sdk_wear above N. With sdk_wear missing, the default N
        // fails the strict comparison, so an unknown SDK counts as not newer.
        isDirty = prefs.getBoolean("watch_face_active",false) && prefs.getInt("sdk_wear", Build.VERSION_CODES.N) > Build.VERSION_CODES.N;
        noBubbles = prefs.getBoolean("no_bubbles",false);
        alwaysHollow = prefs.getBoolean("always_hollow",false);
        dirty2 = !prefs.getBoolean("auto_layout",true);
        hollowLineWidth = getResources().getDimensionPixelSize(R.dimen.hollow_line);
        // The connection check runs only with oled on and both full_clock_ambient and big_clock
        // off.
        if (prefs.getBoolean("oled",false) && !prefs.getBoolean("full_clock_ambient",false) && !prefs.getBoolean("big_clock",false))
            checkWearConnection();
        try {
            // report no permanent menu key so that the overflow menu is shown
            ViewConfiguration config = ViewConfiguration.get(this);
            // Runs before super.onCreate. If the hidden field does not exist, getDeclaredField
            // throws and the catch below swallows it, so the menu behaviour is left unchanged and
            // startup carries on.
            java.lang.reflect.Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // ignore
        }

        // The view tree is only built after this call. The preference and colour fields above do
        // not depend on it, so they can be read earlier.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_app_list);
        rootView = findViewById(R.id.root);
        try {
            // getSupportActionBar returns null when the theme has no action bar; the resulting
            // exception is printed rather than allowed to stop the activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //enable home button
        } catch (Exception ex) { ex.printStackTrace(); }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        circleSize = getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
        archiveIcon = findViewById(R.id.showFavorites);
        archiveButton = findViewById(R.id.showArchive);
        arrowView = findViewById(R.id.showHidden);
        helpIcon4 = findViewById(R.id.showSystem);
        readVisibilityPrefs();
        bubbleContainer = findViewById(R.id.screen);

        autoLayoutBox = findViewById(R.id.auto_layout);
        autoLayoutBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dirty2 = !b;
            }
        });
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        ImageView tool_push = findViewById(R.id.tool_push);
        sizeLabel = findViewById(R.id.value);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Three fifths of the shorter screen side. Multiplying before dividing keeps integer
        // precision: 320 × 3 = 960, then 960 / 5 = 192.
        bubbleBaseSize = Math.min(dm.heightPixels, dm.widthPixels) * 3 / 5;
        progressBar = findViewById(R.id.waitNow);
        appList = findViewById(R.id.appList);
        container = findViewById(R.id.help);
        updateHelpVisibility();
        // bubbles2 is the adapter's backing list. The receiver clears and refills this same object
        // and then calls notifyDataSetChanged, so the reference must not be replaced.
        bubbles2 = new LinkedList<>();
        adapter = new AppListAdapter(this, bubbles2);
        appList.setAdapter(adapter);
        if (destroyed) {
            setupFloatingButtons();
        } else {
            // When fabMenuCollapsed is set and doneListener exists, any touch on the list toggles
            // the fab menu. Returning false leaves the event to the ListView, so scrolling and
            // clicks still work.
            appList.setOnTouchListener((view, motionEvent) -> {
                if (fabMenuCollapsed && doneListener != null) {
                    toggleFabMenu();
                }
                return false;
            });
            try {
                // Tries the "taskerm" package first and falls back to "tasker". If neither is
                // installed, both icons stay null; updateTaskerButton runs in every case.
                taskerIcon = packageManager.getApplicationIcon("net.dinglisch.android.taskerm");
                defaultIcon = packageManager.getApplicationIcon("net.dinglisch.android.taskerm");
            } catch (Exception e) {
                try {
                    taskerIcon = packageManager.getApplicationIcon("net.dinglisch.android.tasker");
                    defaultIcon = packageManager.getApplicationIcon("net.dinglisch.android.tasker");
                } catch (PackageManager.NameNotFoundException ex) {
                }
            }
            updateTaskerButton();
        }

        // Seeds dual_activity only once. If a size entry for StreamActivity already exists it
        // stores "x", otherwise the class name; an existing value is never overwritten.
        if (!prefs2.contains("dual_activity")) {
            SafeEditor ed = prefs2.edit();
            ed.putStringSafe("dual_activity", prefs2.contains("size.com.google.android.apps.gsa.wearable.now.views.StreamActivity") ? "x" :  "com.google.android.apps.gsa.wearable.now.views.StreamActivity");
            ed.apply();
        }

        // Registers phoneReceiver with the local broadcast manager, so only broadcasts sent inside
        // this process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(phoneReceiver, new IntentFilter("phoneWear_uri_deleted"));

        // onReceive serves real broadcasts and also direct calls with a null intent. For a null
        // intent, every view update is posted to the UI thread instead of being run inline.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is hidden only when icons are loaded and no watch restore is pending
                // (restore_watch is 0); busy is cleared in every case.
                if (checkIconsLoaded() && prefs.getInt("restore_watch", 0) == 0)
                    progressBar.setVisibility(View.INVISIBLE);
                busy = false;
                // An intent with /wear_icons_rec set, or a null intent, keeps the current list.
                // The full rebuild below then runs only if the list was already empty; otherwise
                // just the adapter is refreshed.
                if (intent != null && !intent.getBooleanExtra("/wear_icons_rec", false)) {
                    bubbles2.clear();
                }
                // Copied into a new set so the ambient seeding further down can add to it without
                // changing the set that prefs2 returned.
                ambientApps = new HashSet<>(prefs2.getStringSet("ambient_apps", new HashSet<>()));
                try {
                    batteryActivity = prefs2.getString("battery_activity","android.intent.action.SET_TIMER");
                    calendarActivity = prefs2.getString("calendar_activity", "android.intent.action.SET_ALARM");
                    todayActivity = prefs2.getString("today_activity", "x");
                    stepsActivity = prefs2.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
                    tomorrowActivity = prefs2.getString("tomorrow_activity", "x");
                    sunActivity = prefs2.getString("sun_activity", "x");
                    readActivity = prefs2.getString("read_activity", "x");
                    unreadActivity = prefs2.getString("unread_activity", "x");
                    dualActivity = prefs2.getString("dual_activity", "com.google.android.apps.gsa.wearable.now.views.StreamActivity");
                } catch (Exception ex) {
                    //on read failure, fall back to defaults and remove the stored values
                    batteryActivity = "android.intent.action.SET_TIMER";
                    calendarActivity = "android.intent.action.SET_ALARM";
                    todayActivity = "x";
                    stepsActivity = "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings";
                    tomorrowActivity = "x";
                    sunActivity = "x";
                    readActivity = "x";
                    unreadActivity = "x";
                    dualActivity = "com.google.android.apps.gsa.wearable.now.views.StreamActivity";
                    SafeEditor ed = prefs2.edit();
                    ed.removeKey("battery_activity");
                    ed.removeKey("calendar_activity");
                    ed.removeKey("today_activity");
                    ed.removeKey("steps_activity");
                    ed.removeKey("tomorrow_activity");
                    ed.removeKey("sun_activity");
                    ed.removeKey("read_activity");
                    ed.removeKey("unread_activity");
                    ed.removeKey("dual_activity");
                    ed.apply();
                    ex.printStackTrace();
                }
                // Reads one key per PickLiveInfo.worldClockIds index, from wc_activity0 upward, so
                // allowedKeys must be at least that long.
                for (int i = 0; i < PickLiveInfo.worldClockIds.length; i++) {
                    allowedKeys[i] = prefs2.getString("wc_activity" + i, "x");
                }
                loadStringSet("auto_exit", exitApps);
                loadStringSet("auto_sticky", stickyApps);
                lockClock = prefs2.getBoolean("lock_clock", true);
                loadStringSet("phone_apps", phoneApps);
                loadStringSet("setThemeBubbles", excludedPackages);
                ambientMode = prefs.getBoolean("watch_face_active", false);
                // Outside watch-face mode, drawer exclusions are loaded and ambientApps is set to
                // null. The null value disables the default-ambient seeding during the rebuild.
                if (!ambientMode) {
                    loadStringSet("no_drawer_apps", drawerExcludedApps);
                    ambientApps = null;
                }
                // The same flag reads big_clock in watch-face mode and merge_favs otherwise.
                favoritesMode = ambientMode ? prefs.getBoolean("big_clock", false) : prefs.getBoolean("merge_favs", false);
                // A missing sdk_wear defaults to N_MR1, which passes the "above M" test, so the
                // folder prefix is set unless a stored value is M or lower.
                if (!ambientMode && prefs.getInt("sdk_wear", Build.VERSION_CODES.N_MR1) > Build.VERSION_CODES.M) {
                    folderPrefix = "\u274d" + getString(R.string.tile_preposition) + " ";
                    currentFolderId = prefs2.getInt("cf_tile_folder", 0);
                }
                // The full rebuild runs only when the list is empty, that is, after the clear
                // above or on first load.
                if (bubbles2.isEmpty()) {
                    boolean migrated = false;
                    // got_apps_from_phone defaults to true, so this path runs only when it was
                    // stored as false. migrated then makes noicon keys true and saves favorites at
                    // the end.
                    if (!prefs2.getBoolean("got_apps_from_phone", true)) {
                        migrateSettings();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setVisible(true);
                                isReady = false;
                                handler.postDelayed(refreshRunnable, 2000);
                                BubbleHelper.showMessageRes(WearAppListActivity.this.context, R.string.watch_was_reset, rootView);
                                // last_weather is set to 0 before WeatherService starts, so the
                                // service starts with a zero timestamp.
                                SafeEditor ed = prefs.edit();
                                ed.putLongSafe("last_weather", 0);
                                ed.apply();
                                startService(new Intent(WearAppListActivity.this.context, WeatherService.class));
                            }
                        });
                        dirty = true;
                        migrated = true;
                    }
                    SafeEditor ed = prefs2.edit();
                    //load some settings
                    Set<Integer> defaultSizes = new HashSet<>();
                    // Each presetDefaults row is a key and a value. The value is written only when
                    // prefs2 lacks the key.
                    for (String[] area2 : presetDefaults) {
                        if (!prefs2.contains(area2[0]))
                            ed.putStringSafe(area2[0], area2[1]);
                    }
                    boolean shouldUseDefaultAmbient = ambientApps != null && !prefs2.contains("ambient_apps");
                    for (String packageName: phoneApps) {
                        bubbles2.add(new BubbleItem(packageName, " " + prefs2.getString("title" + packageName, null), prefs2.getInt("size."+packageName,-1), defaultColor,prefs2.getString("pn_"+packageName, null)));
                        int area = prefs2.getInt("size." + packageName, -1);
                        // A size of -20 or lower names a folder by index, using truncating integer
                        // division: -35 gives 3, and both -20 and -29 give 2.
                        if (area < -19)
                            defaultSizes.add(-area / 10);
                    }
                    Set<String> removedPackages = new HashSet<>();
                    // Entries starting with '=' become theme bubbles. All other entries are
                    // collected and removed after the loop, because removing during iteration
                    // would throw ConcurrentModificationException.
                    for (String packageName: excludedPackages) {
                        if (packageName.charAt(0) == '=') {
                            bubbles2.add(new BubbleItem(packageName, " " + prefs2.getString("title" + packageName, null), prefs2.getInt("size." + packageName, -1), defaultColor, "mytheme"));
                            int area = prefs2.getInt("size." + packageName, -1);
                            if (area < -19)
                                defaultSizes.add(-area / 10);
                        } else {
                            removedPackages.add(packageName);
                        }
                    }
                    for (String s: removedPackages) {
                        excludedPackages.remove(s);
                    }
                    // The pruned theme set is written to prefs, the default store.
                    SafeEditor ed2 = prefs.edit();
                    ed2.putStringSetSafe("setThemeBubbles", excludedPackages);
                    ed2.apply();
                    // True on API 29 or newer when BubbleHelper.isPackageNewer reports false for
                    // "dyna.logix.summary" with 399.
                    boolean gpsNotAvailable = Build.VERSION.SDK_INT >= 29 && !BubbleHelper.isPackageNewer(WearAppListActivity.this.context, "dyna.logix.summary",399);
                    // Every "color.X" key defines bubble X. Keys starting with one of "!)]=}" are
                    // skipped here; folders ("]") and theme entries ("=") are added elsewhere.
                    for (String key: prefs2.getAll().keySet()) {
                        if (key.startsWith("color.")) {
                            key = key.substring(6);
                            if ("!)]=}".contains(key.substring(0,1)))
                                continue;
                            String name = "title" + key;
                            int area;
                            if (name.startsWith("@"))
                                area = prefs2.getInt("size." + key, 1);
                            else
                                area = prefs2.getInt("size." + key, -1);
                            if (area < -19)
                                defaultSizes.add(-area / 10);
                            // In ambient mode, when ambient_apps was never stored, apps with size
                            // 5 are seeded using the part of the key before ':'.
                            if (shouldUseDefaultAmbient && area == 5) {
                                ambientApps.add(key.split(":")[0]);
                            }
                            // Only sizes below 20 become list entries. Folder references (-20 and
                            // lower) still produce bubbles, in addition to being recorded above.
                            if (area < 20) {
                                // wifi_bubble is forced to size 0 when gpsNotAvailable is true.
                                if (gpsNotAvailable && "wifi_bubble".equals(key))
                                    area = 0;
                                bubbles2.add(new BubbleItem(key, prefs2.getString(name, null), area, prefs2.getInt("color." + key, defaultColor), prefs2.getString("pn_" + key, null)));
                            }
                            // hideSize records the size of the "hide" key even when that size is
                            // 20 or more and no bubble was added.
                            if (key.equals("hide"))
                                hideSize = area;
                        } else if (migrated && key.startsWith("noicon")) {
                            ed.putBooleanSafe(key, true);
                        }
                    }
                    String folderName = getString(R.string.folder_label);
                    // Copied so that missing folders can be added without changing the set
                    // returned by prefs2.
                    Set<String> folderKeys = new HashSet<>(prefs2.getStringSet("folders", new HashSet<>()));
                    for (String folderKey: folderKeys) {
                        int area = prefs2.getInt("size."+folderKey,0);
                        if (area < -19) {
                            defaultSizes.add(-area / 10);
                        }
                    }
                    // Drops indices that already have a folder: "]3" parses to 3 and removes 3.
                    // Keys whose suffix is not a number are ignored.
                    for (String folderKey: folderKeys) {
                        try {
                            defaultSizes.remove(Integer.parseInt(folderKey.substring(1)));
                        } catch (NumberFormatException ex) {

                        }
                    }
                    // Creates a "]N" folder for every index still referenced without one and
                    // stores the enlarged set.
                    if (!defaultSizes.isEmpty()) {
                        for (int ix: defaultSizes) {
                            folderKeys.add("]" + ix);
                        }
                        ed.putStringSetSafe("folders", folderKeys);
                        ed.apply();
                    }
                    folderColors = new HashMap<>();
                    for (String folderKey: folderKeys) {
                        // Unless a colour is stored, the default colour comes from
                        // BubbleHelper.colorForIndex of the folder index.
                        int folderColor = prefs2.getInt("color."+folderKey, BubbleHelper.colorForIndex(Integer.parseInt(folderKey.substring(1))));
                        bubbles2.add(new BubbleItem(folderKey, " \uD83D\uDCC2" + prefs2.getString("title"+folderKey, folderName + folderKey.substring(1)), prefs2.getInt("size."+folderKey,-1), folderColor, prefs2.getString("pn_"+folderKey, null)));
                        // A folder maps to 0 when a custom icon file "icon]N.png" exists in
                        // iconDir, and otherwise to its colour.
                        folderColors.put(Integer.parseInt(folderKey.substring(1)), new File(iconDir, "icon" + folderKey + ".png").exists() ? 0 : folderColor);
                    }
                    // Sorted only after all sources have been added, so the order does not depend
                    // on insertion order.
                    sortItems();
                    SafeEditor ed3 = prefs.edit();
                    ed3.putIntSafe("bce_retry", 0);
                    ed3.apply();
                    ed.apply();
                    // One-shot: the flag is cleared before the rebuild, so the preview is rebuilt
                    // only once per request.
                    if (needsRefresh) {
                        needsRefresh = false;
                        rebuildPreview(true);
                    }
                    // A real broadcast applies the layout directly; a null intent posts the work
                    // to the UI thread.
                    if (intent != null) {
                        applyLayoutSettings();
                        setupFloatingButtons();
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyLayoutSettings();
                                setupFloatingButtons();
                            }
                        });
                    // A migration saves favorites, with failures only printed. Otherwise a launch
                    // with the backup extra starts a backup.
                    if (migrated) {
                        try {
                            saveFavoritesOnly(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (backupRequested) {
                        backup(null);
                    }
                    // For "tasker_bubble" launches, cloud_edit is reset to 0 and /update_app_data
                    // is synced; bubbleConfig must be set by then.
                    if (destroyed) {
                        bubbleConfig.setItem(new KeyValue("cloud_edit", 0));
                        bubbleConfig.syncPath("/update_app_data", null);
                    }
                }
                // The adapter is notified on every call, whether or not the list was rebuilt.
                if (intent == null)
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                else
                    adapter.notifyDataSetChanged();
            }
        };

    }
}
