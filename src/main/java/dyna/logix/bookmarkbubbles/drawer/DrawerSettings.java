package dyna.logix.bookmarkbubbles.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockBubble;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

/**
 * The watch page of the phone's settings hub (navigation items nav_wear, nav_cloud_edit and
 * nav_wear_contacts). It edits the watch settings the phone keeps in two stores: the default prefs
 * (booleans such as big_clock, mirrored to the watch by WelcomeActivity.syncWearSettings) and the
 * wear apps prefs with the cf_* layout and clock keys. Every change is saved here and queued on
 * changeListener for the watch. It also hosts the three theme lists (clock styles, favourites and
 * archive backgrounds) that ThemeStyleAdapter fills and applies.
 */
public class DrawerSettings extends BaseFragment {
    /**
     * The wear apps store (cf_* keys). Its callers know it under three names, so all three refer
     * to the one object.
     */
    public SafePrefs prefs2, settings, preferences;
    /**
     * Queue of items for the watch. ThemeStyleAdapter replaces it with a fresh connection when a
     * background apply has to be pushed once the watch is reachable.
     */
    public WearSync changeListener;
    /** True on Android 8 and later while the helper note is pending (pref get_helper_note). */
    public boolean api26Limited;
    public boolean watchFaceActive;
    /** The watch face draws the big clock layout, so theme applies may switch big clock on. */
    public boolean bigClockMode;
    /** Image of the current favourite layout; WelcomeActivity shows it on the collapsed card. */
    public int layoutIcon = R.drawable.fav2;
    /** Names of the themes of the installed theme packs. */
    public List<String> themes = new ArrayList<>();
    public Handler handler = new Handler();
    /** Set by ThemeStyleAdapter while it waits for the watch to save the undo state. */
    public BroadcastReceiver receiver = null;
    /** Watch screen width and height in pixels (prefs w and h): the favourites image size. */
    public int animDuration, cropAspectY;
    /** The clock style list; scrolled to the top after a custom theme is applied. */
    public RecyclerView cardRecycler;

    ThemeStyleAdapter styleAdapter, favAdapter, arcAdapter;
    private BroadcastReceiver updateReceiver = null;
    private boolean notificationCollapsed = true;
    private boolean binding = false;
    private final Runnable hideCover = new Runnable() {
        @Override
        public void run() {
            setWaitCover(false);
        }
    };
    private final Runnable pushPending = new Runnable() {
        @Override
        public void run() {
            changeListener.syncPath("/status", null);
        }
    };

    /** Boxes that each hold one watch boolean of AppSettings.prefKeys, saved and synced as is. */
    static final int[] boolBoxIds = {R.id.cbUseFont, R.id.cbAutoBright, R.id.rotate_charge, R.id.cbFreezeFavorites};
    static final String[] boolBoxKeys = {"use_font", "auto_brightness", "always_rotate", "freeze_favorites"};
    /** The function slots of the shortcuts card; slot n is custom_function n. */
    static final int[] slotIds = {R.id.long1, R.id.long2, R.id.long3, R.id.long4, R.id.long5, R.id.long6,
            R.id.long7, R.id.long8, R.id.long9, R.id.long10, R.id.long11};
    /** The favourite layout codes and their icons. */
    static final int[] favLayoutCodes = {1, 2, 3, 4, 5, 14, 17, 18, 20, 21};
    static final int[] favLayoutIcons = {R.drawable.fav1, R.drawable.fav2, R.drawable.fav3, R.drawable.fav4, R.drawable.fav5,
            R.drawable.fav6, R.drawable.fav7, R.drawable.fav8, R.drawable.fav9, R.drawable.fav10};
    /** The values setCustomFunction stores, in the order of the ds_function_names entries. */
    static final int[] functionCodes = {0, 1, 3, 4, 2, 6, 101, 102, 103, 7};

    public static void openThemePackPage(Activity activity, String pack, long version) {
        BubbleHelper.openThemePackPage(activity instanceof BubbleCloudActivity ? (BubbleCloudActivity) activity : BubbleCloudActivity.instance, pack, version);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        prefs2 = settings = preferences = SafePrefs.ofApp(hostActivity);
        changeListener = new WearSync(hostActivity, null);
        return inflater.inflate(R.layout.drawer_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardRecycler = rootView.findViewById(R.id.style_list);
        loadThemes();
        bindViews();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The watch starts sending theme files: the lists wait until the settings reply
                // refreshes them.
                if ("bgupdate_start".equals(intent.getAction()))
                    setWaitCover(true);
                else
                    refreshViews();
            }
        };
        IntentFilter filter = new IntentFilter("bgupdate_start");
        filter.addAction("packs_on_wear");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(hostActivity);
        if (updateReceiver != null) manager.unregisterReceiver(updateReceiver);
        if (receiver != null) manager.unregisterReceiver(receiver);
        updateReceiver = null;
        receiver = null;
        styleAdapter = favAdapter = arcAdapter = null;
        super.onDestroyView();
    }

    public int getIntPref(String key, int defValue) {
        return prefs2.getInt(key, defValue);
    }

    /**
     * Reads both stores again and sets every control from them, for example after the watch sent
     * its settings.
     */
    public void refreshSettingsUi() {
        if (rootView == null) return;
        setWaitCover(false);
        loadThemes();
        bindViews();
    }

    private void bindViews() {
        binding = true;
        watchFaceActive = prefs.getBoolean("watch_face_active", false);
        bigClockMode = watchFaceActive;
        api26Limited = LauncherConstants.isAndroid8Plus && prefs.getBoolean("get_helper_note", false);
        WelcomeActivity.showCardHints = prefs.getBoolean("round_screen", true);
        animDuration = prefs.getInt("w", 300);
        cropAspectY = prefs.getInt("h", 300);
        layoutIcon = favoriteIconFor(prefs.getBoolean("auto_layout", true) ? prefs2.getInt("cf_fav_layout", 2) : 1);

        for (int i = 0; i < boolBoxIds.length; i++) {
            final String key = boolBoxKeys[i];
            CheckBox box = rootView.findViewById(boolBoxIds[i]);
            if (box == null) continue;
            box.setChecked(prefs.getBoolean(key, AppSettings.prefDefaults[Arrays.asList(AppSettings.prefKeys).indexOf(key)]));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!binding) BubbleHelper.saveBoolAndNotify(prefs, changeListener, key, isChecked);
                }
            });
        }

        CheckBox bigClock = rootView.findViewById(R.id.cbBigClock);
        bigClock.setChecked(prefs.getBoolean("big_clock", false));
        bigClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding) return;
                BubbleHelper.saveBoolAndNotify(prefs, changeListener, "big_clock", isChecked);
                updateBigClockIcons(true, isChecked);
            }
        });
        updateBigClockIcons(false, bigClock.isChecked());

        // The three ambient modes: bubbles (both off), hollow (ambient_mode) or clock only (oled).
        // Full-clock ambient is a separate box that wins over the clock-only mode.
        boolean ambient = prefs.getBoolean("ambient_mode", true), oled = prefs.getBoolean("oled", false);
        boolean fullClock = prefs.getBoolean("full_clock_ambient", false);
        ((RadioButton) rootView.findViewById(R.id.ambient_bubbles)).setChecked(!ambient && !oled && !fullClock);
        ((RadioButton) rootView.findViewById(R.id.ambient_hollow)).setChecked(ambient);
        ((RadioButton) rootView.findViewById(R.id.ambient_clock_only)).setChecked(oled && !fullClock);
        ((CheckBox) rootView.findViewById(R.id.ambient_full_clock)).setChecked(fullClock);
        CompoundButton.OnCheckedChangeListener ambientListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding || !isChecked && buttonView instanceof RadioButton) return;
                int id = buttonView.getId();
                boolean full = id == R.id.ambient_full_clock && isChecked;
                // Turning full clock off falls back to the clock-only mode it extends.
                boolean oled = id == R.id.ambient_clock_only || id == R.id.ambient_full_clock;
                SafeEditor e = prefs.edit();
                BubbleHelper.putBoolAndNotify(e, changeListener, "ambient_mode", id == R.id.ambient_hollow);
                BubbleHelper.putBoolAndNotify(e, changeListener, "oled", oled);
                BubbleHelper.putBoolAndNotify(e, changeListener, "full_clock_ambient", full);
                e.apply();
                changeListener.syncPath("/status", null);
                binding = true;
                if (id != R.id.ambient_full_clock)
                    ((CheckBox) rootView.findViewById(R.id.ambient_full_clock)).setChecked(false);
                else if (full)
                    ((RadioGroup) rootView.findViewById(R.id.ambient_hollow).getParent()).clearCheck();
                else
                    ((RadioButton) rootView.findViewById(R.id.ambient_clock_only)).setChecked(true);
                binding = false;
            }
        };
        for (int id : new int[]{R.id.ambient_bubbles, R.id.ambient_hollow, R.id.ambient_clock_only, R.id.ambient_full_clock})
            ((CompoundButton) rootView.findViewById(id)).setOnCheckedChangeListener(ambientListener);

        // Bubble look: hollow (always_hollow), icons only (no_bubbles) or filled bubbles.
        boolean hollow = prefs.getBoolean("always_hollow", false), noBubbles = prefs.getBoolean("no_bubbles", false);
        ((RadioButton) rootView.findViewById(R.id.mode_hollow)).setChecked(hollow);
        ((RadioButton) rootView.findViewById(R.id.mode_icons)).setChecked(noBubbles && !hollow);
        ((RadioButton) rootView.findViewById(R.id.mode_bubbles)).setChecked(!noBubbles && !hollow);
        CompoundButton.OnCheckedChangeListener modeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding || !isChecked) return;
                SafeEditor e = prefs.edit();
                BubbleHelper.putBoolAndNotify(e, changeListener, "always_hollow", buttonView.getId() == R.id.mode_hollow);
                BubbleHelper.putBoolAndNotify(e, changeListener, "no_bubbles", buttonView.getId() == R.id.mode_icons);
                e.apply();
                changeListener.syncPath("/status", null);
            }
        };
        for (int id : new int[]{R.id.mode_hollow, R.id.mode_icons, R.id.mode_bubbles})
            ((CompoundButton) rootView.findViewById(id)).setOnCheckedChangeListener(modeListener);

        // The alpha byte of cf_uniform_color marks uniform colouring as on.
        CheckBox uniform = rootView.findViewById(R.id.cbIsUniform);
        uniform.setChecked((prefs2.getInt("cf_uniform_color", 0xffffff) & 0xff000000) != 0);
        uniform.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding) return;
                int c = prefs2.getInt("cf_uniform_color", 0xffffff) & 0xffffff;
                updateUniformAmbient(false, isChecked ? c | 0xff000000 : c);
            }
        });
        updateUniformAmbient(false, prefs2.getInt("cf_uniform_color", 0xffffff));
        updateUniformAmbient(true, prefs2.getInt("cf_uniform_color_amb", 0xffffff));

        CheckBox minuteColor = rootView.findViewById(R.id.cbMinuteColor);
        minuteColor.setChecked(prefs.getBoolean("minute_color", false));
        minuteColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding) return;
                BubbleHelper.saveBoolAndNotify(prefs, changeListener, "minute_color", isChecked);
                applyMinuteColor(isChecked);
            }
        });
        CheckBox stationary = rootView.findViewById(R.id.cbStationary);
        stationary.setChecked((prefs.getInt("bg_archive", Color.BLACK) & 0xff000000) == 0);
        stationary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!binding) applyStationaryBackground(isChecked);
            }
        });

        CheckBox autoApply = rootView.findViewById(R.id.cbAutoApply);
        autoApply.setChecked(prefs.getBoolean("style_apply", true));
        autoApply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding) return;
                SafeEditor e = prefs.edit();
                e.putBooleanSafe("style_apply", isChecked);
                e.apply();
                refreshViews();
            }
        });
        final CheckBox hideIcons = rootView.findViewById(R.id.cbHideIcons);
        hideIcons.setChecked(prefs.getBoolean("hide_theme_icons", false));
        // offered once a theme pack is installed: it hides the packs' own launcher icons (easy
        // mode keeps it only while it is on, see WelcomeActivity)
        hideIcons.setVisibility(hostActivity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory("dynalogix.bubblecloud.themepack"), 0).isEmpty() ? View.GONE : View.VISIBLE);
        hideIcons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostActivity instanceof BubbleCloudActivity)
                    BubbleHelper.applyHideThemeIcons(hideIcons, prefs, (BubbleCloudActivity) hostActivity, 0);
            }
        });

        SwitchCompat easySwitch = rootView.findViewById(R.id.easy_mode);
        easySwitch.setChecked(!WelcomeActivity.easy);
        easySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!binding) enableEasyMode(buttonView);
            }
        });

        DiscreteSeekBar notiCount = rootView.findViewById(R.id.noti_count);
        notiCount.setMax(10);
        notiCount.setProgress(prefs2.getInt("cf_noti_count", 3));
        notiCount.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                saveFavoriteIcon("cf_noti_count", seekBar.getProgress(), null, 0, false);
                refreshNotificationCard(true);
            }
        });
        notificationCollapsed = prefs.getBoolean("noti_collapsed", true);
        refreshNotificationCard(!notificationCollapsed);

        for (int i = 0; i < slotIds.length; i++)
            updateLinkIcons(i + 1, AppSettings.getCustomFunction(watchFaceActive, prefs, functionNumber(i + 1)));
        rootView.findViewById(R.id.undo).setVisibility(prefs.contains("undo_theme") ? View.VISIBLE : View.GONE);
        updateApi26Hints();
        updateLayoutPreview();
        refreshViews();
        binding = false;
    }

    /**
     * Clicks routed here by WelcomeActivity.configClick while this page is shown.
     */
    public void handleClick(View view, WelcomeActivity activity) {
        int id = view.getId();
        for (int i = 0; i < slotIds.length; i++)
            if (id == slotIds[i]) {
                pickFunction(i + 1);
                return;
            }
        switch (id) {
            case R.id.layout_favorite:
            case R.id.wyt_arc:
            case R.id.layout_archive:
                activity.AutoLayout(view);
                break;
            case R.id.wyt_gen:
            case R.id.clock_settings:
                startActivity(new Intent(hostActivity, ClockBubble.class));
                break;
            case R.id.bCloudEdit:
                openAppList(view);
                break;
            case R.id.undo:
                changeListener.sendPath("/mythundo");
                view.setVisibility(View.GONE);
                break;
            case R.id.clock_tip: {
                SafeEditor e = prefs.edit();
                e.putBooleanSafe("hide_clock_tip", true);
                e.apply();
                view.setVisibility(View.GONE);
                break;
            }
            case R.id.fav_background:
                pickColor(prefs, "bg_favorites", view);
                break;
            case R.id.arc_background:
                pickColor(prefs, "bg_archive", view);
                break;
            case R.id.uniform_color:
            case R.id.uniform_color_amb:
                pickColor(prefs2, id == R.id.uniform_color ? "cf_uniform_color" : "cf_uniform_color_amb", view);
                break;
            case R.id.paintFavorites:
            case R.id.wallpaperFavorites:
            case R.id.paintArchive:
            case R.id.wallpaperArchive:
                selectBackground(id == R.id.paintFavorites || id == R.id.wallpaperFavorites, id == R.id.wallpaperFavorites || id == R.id.wallpaperArchive);
                break;
        }
    }

    /**
     * Colour picker for one colour key; the reset button goes back to the watch default by
     * removing the key.
     */
    private void pickColor(final SafePrefs store, final String key, final View swatch) {
        final int fallback = key.startsWith("cf_uniform") ? 0xffffff : Color.BLACK;
        new AmbilWarnaDefaultDialog(hostActivity, store.getInt(key, fallback) | 0xff000000, false, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDefaultDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
                save(color);
            }

            @Override
            public void onDefault(AmbilWarnaDefaultDialog dialog) {
                save(fallback);
            }

            private void save(int color) {
                if (key.equals("cf_uniform_color") || key.equals("cf_uniform_color_amb")) {
                    // Uniform colours keep the on/off alpha byte the check box manages.
                    updateUniformAmbient(key.endsWith("amb"), (store.getInt(key, fallback) & 0xff000000) | (color & 0xffffff));
                    return;
                }
                // A stationary archive keeps its colour without alpha.
                int c = key.equals("bg_archive") && (store.getInt(key, Color.BLACK) & 0xff000000) == 0 ? color & 0xffffff : color;
                BubbleHelper.setColorAndScheduleUpdate(store, changeListener, key, c, handler);
                changeListener.syncPath("/status", null);
                if (swatch instanceof ImageView) BubbleHelper.setBoxColor((ImageView) swatch, color | 0xff000000);
            }
        }).show();
    }

    /**
     * Switches the favourites or archive background between its colour and the theme image. The
     * image is offered only once a theme background was applied.
     */
    private void selectBackground(boolean favorites, boolean image) {
        String file = favorites ? "bg_fav.png" : "bg_arc.png";
        if (image && !new File(hostActivity.getFilesDir(), file).exists()) {
            BubbleHelper.showMessageRes(hostActivity, R.string.ds_no_background_image, container);
            return;
        }
        String key = favorites ? "bg_image_fav" : "bg_image_arc";
        SafeEditor e = prefs.edit();
        e.putIntSafe(key, image ? 1 : 0);
        e.apply();
        if (image) {
            changeListener.putItem("piece_" + file, prefs.getLong("piece_" + file, 0L));
            changeListener.putItem(file, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + file));
        }
        if (favorites && image && prefs.getBoolean("minute_color", false)) {
            BubbleHelper.saveBoolAndNotify(prefs, changeListener, "minute_color", false);
            applyMinuteColor(false);
        }
        changeListener.sendValue(key, image ? 1 : 0);
        refreshViews();
    }

    /** Slots 1 to 9 are custom functions 1 to 9; slots 10 and 11 the info rows, stored as -1 and -2. */
    static int functionNumber(int slot) {
        return slot > 9 ? 9 - slot : slot;
    }

    private void pickFunction(final int slot) {
        final int num = functionNumber(slot);
        int current = AppSettings.getCustomFunction(watchFaceActive, prefs, num);
        int checked = 0;
        for (int i = 0; i < functionCodes.length; i++)
            if (functionCodes[i] == current) checked = i;
        new AlertDialog.Builder(hostActivity)
                .setTitle(getString(R.string.ds_function_slot, slot))
                .setSingleChoiceItems(R.array.ds_function_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int code = functionCodes[which];
                        if (code == 7) {
                            // An app of the user's choice is picked on the watch.
                            changeListener.sendPath("/start_launcher");
                            BubbleHelper.showMessageRes(hostActivity, R.string.check_launcher_on_watch, container);
                        }
                        AppSettings.setCustomFunction(hostActivity, prefs, num, code, changeListener);
                        changeListener.putItem("custom_function" + num, code >= 101 ? 7 : code);
                        changeListener.syncPath("/status", null);
                        updateLinkIcons(slot, code);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Shows the icon of function code for one slot: 1 to 9 are the shortcut slots, 10 and 11 the
     * top and bottom info rows.
     */
    public void updateLinkIcons(int slot, int code) {
        if (rootView == null || slot < 1 || slot > slotIds.length) return;
        ImageView icon = rootView.findViewById(slotIds[slot - 1]);
        if (icon != null)
            icon.setImageResource(code == 7 ? AppSettings.getLinkCode(prefs, functionNumber(slot)) : AppSettings.getFunctionIcon(code, true));
    }

    public void setShortcutsExpanded(boolean expanded) {
        rootView.findViewById(R.id.shortcut_slots).setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (expanded)
            for (int i = 0; i < slotIds.length; i++)
                updateLinkIcons(i + 1, AppSettings.getCustomFunction(watchFaceActive, prefs, functionNumber(i + 1)));
    }

    public int notificationViewId() {
        return R.id.notification_list;
    }

    public void setNotificationCollapsed(boolean collapsed) {
        notificationCollapsed = collapsed;
        SafeEditor e = prefs.edit();
        e.putBooleanSafe("noti_collapsed", collapsed);
        e.apply();
    }

    /**
     * Fills the notification card's summary from the stored count; expanded also shows the count
     * bar.
     */
    public void refreshNotificationCard(boolean expanded) {
        int count = prefs2.getInt("cf_noti_count", 3);
        ((TextView) rootView.findViewById(R.id.notification_summary)).setText(
                count == 0 ? getString(R.string.ds_notifications_off) : getResources().getQuantityString(R.plurals.ds_notification_bubbles, count, count));
        rootView.findViewById(notificationViewId()).setVisibility(expanded && !notificationCollapsed ? View.VISIBLE : View.GONE);
    }

    /** Pushes the queued changes after a short pause, so quick taps go out as one sync. */
    public void scheduleRefresh() {
        handler.removeCallbacks(pushPending);
        handler.postDelayed(pushPending, 1000);
    }

    public void updateApi26Hints() {
        View hint = rootView.findViewById(R.id.api26_hint);
        if (hint != null) hint.setVisibility(api26Limited && !WelcomeActivity.easy ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves one cf_* value and queues it for the watch. For a favourite layout the icon becomes
     * the page's layout image, and the view that opened the layout dialog shows it too.
     */
    public void saveFavoriteIcon(String key, int value, View v, int iconRes, boolean favorite) {
        SafeEditor e = prefs2.edit();
        e.putIntSafe(key, value);
        e.apply();
        changeListener.sendValue(key, value);
        if (iconRes != 0) {
            if (favorite) setFavoriteIcon(iconRes);
            else if (v instanceof ImageView && v.getId() != R.id.wyt_arc) ((ImageView) v).setImageResource(iconRes);
        }
    }

    public void setFavoriteIcon(int iconRes) {
        layoutIcon = iconRes;
        updateLayoutPreview();
    }

    public void updateLayoutPreview() {
        ((ImageView) rootView.findViewById(R.id.layout_favorite)).setImageResource(layoutIcon);
        // The card icon shows the layout only while the card is collapsed; expanded it is the
        // video button.
        if (WelcomeActivity.favIconRes != R.drawable.youtube)
            ((ImageView) rootView.findViewById(R.id.wyt_fav)).setImageResource(WelcomeActivity.favIconRes = layoutIcon);
    }

    /** Icon of a favourite layout code, as the layout dialog lists them (1 is the custom one). */
    private int favoriteIconFor(int code) {
        if (code == 18 && prefs2.getInt("cf_round_split", 0) == 1) return R.drawable.fav11;
        for (int i = 0; i < favLayoutCodes.length; i++)
            if (favLayoutCodes[i] == code) return favLayoutIcons[i];
        return R.drawable.fav2;
    }

    /**
     * The favourite layout button of the layout dialog: it switches favourites to the custom
     * layout made in the cloud editor. Without a saved custom layout it returns false, and the
     * caller opens the editor to make one.
     */
    public boolean applyFavoritesLayout() {
        String custom = prefs.getString("custom_layout", "");
        if (custom.length() < 3) return false;
        SafeEditor e = prefs.edit();
        e.putBooleanSafe("auto_layout", false);
        e.apply();
        changeListener.putItem("custom_layout", custom);
        changeListener.putItem("favorites", prefs.getString("favorites", ""));
        changeListener.sendValue("auto_layout", false);
        setFavoriteIcon(R.drawable.fav1);
        return true;
    }

    /** Opens the cloud editor; from the custom layout button it starts in layout mode. */
    public void openAppList(View v) {
        startCloudEditor(v != null && v.getId() == R.id.fav1);
    }

    /** A long press on the custom layout button edits that layout even when one exists. */
    public void onLayoutLongPress() {
        startCloudEditor(true);
    }

    private void startCloudEditor(boolean customLayout) {
        try {
            startActivity(new Intent(hostActivity, WearAppListActivity.class).putExtra("custom_layout", customLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The watch saves its current theme for undo (/mythsave) only from version 9651 on, and only
     * a watch that answered in this session can reply.
     */
    public boolean checkWearVersion() {
        return WelcomeActivity.lastWearSync != 0 && prefs.getInt("wearVersion", 0) % 10000 >= 9651;
    }

    /** Shows the undo button after a theme apply, with a short blink. */
    public void animateUndo() {
        View undo = rootView.findViewById(R.id.undo);
        undo.setVisibility(View.VISIBLE);
        undo.startAnimation(AnimationUtils.loadAnimation(hostActivity, R.anim.blink));
    }

    /** Covers the theme lists while the watch is busy; the cover lifts itself after 15 s. */
    public void setWaitCover(boolean wait) {
        if (rootView == null) return;
        handler.removeCallbacks(hideCover);
        rootView.findViewById(R.id.cover).setVisibility(wait ? View.VISIBLE : View.GONE);
        if (wait) handler.postDelayed(hideCover, 15000);
    }

    /**
     * Makes a fresh connection that, once the watch is reachable, sends the background images and
     * the theme bubble just saved, then asks the watch to reload them.
     */
    public void initThemeSaver() {
        final File dir = hostActivity.getFilesDir();
        changeListener = new WearSync(hostActivity, new Runnable() {
            @Override
            public void run() {
                for (String file : new String[]{"bg_fav.png", "bg_arc.png", "wear_theme_bubble.png"})
                    if (new File(dir, file).exists()) {
                        changeListener.putItem("piece_" + file, prefs.getLong("piece_" + file, 0L));
                        changeListener.putItem(file, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + file));
                    }
                changeListener.putItem("update_tile", 1);
                changeListener.syncPath("/update_app_data", null);
            }
        });
    }

    /**
     * Queues one clock piece file with its piece key for the watch, and shows it in the preview
     * when one is given.
     */
    public void refreshPiece(ImageView preview, String fileName) {
        changeListener.putItem("piece_" + fileName, prefs.getLong("piece_" + fileName, 0L));
        changeListener.putItem(fileName, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + fileName));
        if (preview != null) {
            preview.setImageResource(0);
            preview.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + fileName));
        }
    }

    /**
     * Drops the theme's clock pieces after a switch to the plain digital clock: the files go, the
     * piece keys become 0 and the watch is told to drop its copies.
     */
    public void resetClockPieces() {
        File dir = hostActivity.getFilesDir();
        SafeEditor e = prefs.edit();
        for (String fileName : SharedUtils.iconFileNames) {
            new File(dir, fileName).delete();
            e.putLongSafe("piece_" + fileName, 0L);
            changeListener.putItem("piece_" + fileName, 0L);
            changeListener.putItem(fileName, null);
        }
        e.apply();
        SafeEditor e2 = prefs2.edit();
        e2.putIntSafe("cf_status", 0);
        e2.apply();
        changeListener.putItem("cf_status", 0);
    }

    /** Sets the paint and wallpaper icons, the tip and the lists from the stored backgrounds. */
    public void refreshViews() {
        if (rootView == null) return;
        int accent = getResources().getColor(R.color.accentColor), bright = getResources().getColor(R.color.accentColorBright);
        boolean minuteColor = prefs.getBoolean("minute_color", false);
        int[][] pairs = {{R.id.paintFavorites, R.id.wallpaperFavorites}, {R.id.paintArchive, R.id.wallpaperArchive}};
        for (int i = 0; i < 2; i++) {
            boolean image = prefs.getInt(i == 0 ? "bg_image_fav" : "bg_image_arc", 0) != 0;
            ImageView paint = rootView.findViewById(pairs[i][0]), wallpaper = rootView.findViewById(pairs[i][1]);
            // With the minute colour as favourites background neither choice is active.
            boolean none = i == 0 && minuteColor;
            paint.setAlpha(!image && !none ? 1f : 0.5f);
            wallpaper.setAlpha(image && !none ? 1f : 0.5f);
            paint.setColorFilter(!image && !none ? accent : bright);
            wallpaper.setColorFilter(image && !none ? accent : bright);
        }
        BubbleHelper.setBoxColor((ImageView) rootView.findViewById(R.id.fav_background), prefs.getInt("bg_favorites", Color.BLACK) | 0xff000000);
        BubbleHelper.setBoxColor((ImageView) rootView.findViewById(R.id.arc_background), prefs.getInt("bg_archive", Color.BLACK) | 0xff000000);
        rootView.findViewById(R.id.backgrounds).setVisibility(prefs.getBoolean("style_apply", true) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.clock_tip).setVisibility(shouldShowTip() ? View.VISIBLE : View.GONE);
        for (ThemeStyleAdapter adapter : new ThemeStyleAdapter[]{styleAdapter, favAdapter, arcAdapter})
            if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** The long-press tip shows on watch faces with automatic apply until it is tapped away. */
    public boolean shouldShowTip() {
        return watchFaceActive && prefs.getBoolean("style_apply", true) && !prefs.getBoolean("hide_clock_tip", false);
    }

    /** The minute colour as favourites background excludes the theme image there. */
    public void applyMinuteColor(boolean on) {
        boolean wasBinding = binding;
        binding = true;
        ((CheckBox) rootView.findViewById(R.id.cbMinuteColor)).setChecked(on);
        binding = wasBinding;
        if (on && prefs.getInt("bg_image_fav", 0) != 0) {
            SafeEditor e = prefs.edit();
            e.putIntSafe("bg_image_fav", 0);
            e.apply();
            changeListener.putItem("bg_image_fav", 0);
        }
        refreshViews();
    }

    /**
     * A stationary archive shows the watch face through it: bg_archive loses its alpha byte.
     * Otherwise the archive colour is opaque again.
     */
    public void applyStationaryBackground(boolean stationary) {
        int c = prefs.getInt("bg_archive", Color.BLACK);
        c = stationary ? c & 0xffffff : c | 0xff000000;
        SafeEditor e = prefs.edit();
        e.putIntSafe("bg_archive", c);
        e.apply();
        changeListener.sendValue("bg_archive", c);
        boolean wasBinding = binding;
        binding = true;
        ((CheckBox) rootView.findViewById(R.id.cbStationary)).setChecked(stationary);
        binding = wasBinding;
    }

    /**
     * Sets the stationary box, and shows the favourites background colour a theme brought along.
     */
    public void setStationaryOrFlag(boolean stationary, int color) {
        boolean wasBinding = binding;
        binding = true;
        ((CheckBox) rootView.findViewById(R.id.cbStationary)).setChecked(stationary);
        binding = wasBinding;
        BubbleHelper.setBoxColor((ImageView) rootView.findViewById(R.id.fav_background), color | 0xff000000);
    }

    /**
     * The big clock takes the place of the favourites, so their settings hide while it is on.
     */
    public void updateBigClockIcons(boolean refresh, boolean big) {
        rootView.findViewById(R.id.cbBigClock).setAlpha(big ? 1f : 0.7f);
        ((ImageView) rootView.findViewById(R.id.layout_favorite)).setAlpha(big ? 0.4f : 1f);
        if (refresh && WelcomeActivity.instance2 != null && rootView.findViewById(R.id.fav_group) != null)
            WelcomeActivity.instance2.setFavGroupVisibility(big);
    }

    /**
     * Saves and sends a uniform bubble colour (ambient or not) and shows it in its swatch.
     */
    public void updateUniformAmbient(boolean ambient, int color) {
        String key = ambient ? "cf_uniform_color_amb" : "cf_uniform_color";
        if (prefs2.getInt(key, 0xffffff) != color) {
            SafeEditor e = prefs2.edit();
            e.putIntSafe(key, color);
            e.apply();
            changeListener.sendValue(key, color);
        }
        BubbleHelper.setBoxColor((ImageView) rootView.findViewById(ambient ? R.id.uniform_color_amb : R.id.uniform_color), color | 0xff000000);
        if (!ambient) {
            boolean wasBinding = binding;
            binding = true;
            ((CheckBox) rootView.findViewById(R.id.cbIsUniform)).setChecked((color & 0xff000000) != 0);
            binding = wasBinding;
        }
    }

    /**
     * Saves the watch's current look as a custom theme: theme null creates a new one, otherwise
     * that theme is overwritten. flags preselects the parts to store; the bits are the theme flags
     * the watch reads (BubbleThemeLoader.FLAG_BG_ARC up to FLAG_CLOCK_POINTER), in the order of
     * ds_theme_parts.
     */
    public void showThemeDialog(final int flags, final String theme) {
        final String[] parts = getResources().getStringArray(R.array.ds_theme_parts);
        final boolean[] checked = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++)
            checked[i] = flags == 0 || (flags & (1 << i)) != 0;
        new AlertDialog.Builder(hostActivity)
                .setTitle(theme == null ? R.string.ds_create_theme : R.string.ds_update_theme)
                .setIcon(R.drawable.my_themes)
                .setMultiChoiceItems(parts, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selected = 0;
                        for (int i = 0; i < checked.length; i++)
                            if (checked[i]) selected |= 1 << i;
                        if (selected == 0) return;
                        setWaitCover(true);
                        changeListener.sendPath(theme == null ? "/mythcreate" + selected : "/mythupdate" + theme + selected);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Fills the three theme lists: clock styles (the "no theme" card, the themes of the installed
     * packs, the user's own themes and store cards for packs not installed), favourites and
     * archive backgrounds of the installed packs.
     */
    private void loadThemes() {
        PackageManager pm = hostActivity.getPackageManager();
        List<Integer> icons = new ArrayList<>(), favIcons = new ArrayList<>(), arcIcons = new ArrayList<>();
        List<String> names = new ArrayList<>(), favNames = new ArrayList<>(), arcNames = new ArrayList<>();
        List<String> labels = new ArrayList<>(), favLabels = new ArrayList<>(), arcLabels = new ArrayList<>();
        List<String> packs = new ArrayList<>(), favPacks = new ArrayList<>(), arcPacks = new ArrayList<>();
        themes = new ArrayList<>();
        icons.add(0);
        names.add(null);
        labels.add("");
        packs.add(null);
        boolean[] installed = new boolean[15];
        List<ResolveInfo> launchables = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        for (ResolveInfo info : launchables) {
            String pack = info.activityInfo.packageName;
            if (pack == null || !pack.startsWith("dynalogix.bubblecloud.themepack") || packs.contains(pack)) continue;
            try {
                int n = Integer.parseInt(pack.substring(31));
                if (n >= 0 && n < installed.length) installed[n] = true;
            } catch (Exception ignored) {
            }
            try {
                Resources res = pm.getResourcesForApplication(pack);
                // The arc folder names each theme once, as <theme>_<archive colour>.jpg.
                for (String file : res.getAssets().list("arc")) {
                    int cut = file.indexOf('_');
                    if (cut < 1 || !file.endsWith(".jpg")) continue;
                    String theme = file.substring(0, cut), label = file.substring(cut + 1, file.length() - 4);
                    int icon = res.getIdentifier(theme, "drawable", pack);
                    if (icon == 0) icon = pm.getApplicationInfo(pack, 0).icon;
                    themes.add(theme);
                    icons.add(icon);
                    names.add(theme);
                    labels.add(label);
                    packs.add(pack);
                    arcIcons.add(icon);
                    arcNames.add(theme);
                    arcLabels.add(label);
                    arcPacks.add(pack);
                    if (Arrays.asList(res.getAssets().list("fav")).contains(theme + "_fav.jpg")) {
                        favIcons.add(icon);
                        favNames.add(theme);
                        favLabels.add("fav");
                        favPacks.add(pack);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The user's themes, in the order the watch keeps them.
        for (String id : prefs.getString("mythorder", "").split(","))
            if (id.length() > 0 && prefs.contains("mytheme" + id)) {
                icons.add(0);
                names.add(id);
                labels.add("");
                packs.add(null);
            }
        for (int n = 0; n < installed.length; n++)
            if (!installed[n]) {
                icons.add(R.drawable.google_play_store);
                names.add("" + n);
                labels.add("");
                packs.add(null);
            }
        if (styleAdapter == null) {
            styleAdapter = new ThemeStyleAdapter(icons, names, labels, packs, pm, this, prefs, "font", hostActivity);
            favAdapter = new ThemeStyleAdapter(favIcons, favNames, favLabels, favPacks, pm, this, prefs, "fav_bg", hostActivity);
            arcAdapter = new ThemeStyleAdapter(arcIcons, arcNames, arcLabels, arcPacks, pm, this, prefs, "arc_bg", hostActivity);
            setupList(cardRecycler, styleAdapter);
            setupList((RecyclerView) rootView.findViewById(R.id.fav_list), favAdapter);
            setupList((RecyclerView) rootView.findViewById(R.id.arc_list), arcAdapter);
        } else {
            styleAdapter.updateItems(icons, names, labels, packs);
            favAdapter.updateItems(favIcons, favNames, favLabels, favPacks);
            arcAdapter.updateItems(arcIcons, arcNames, arcLabels, arcPacks);
        }
    }

    /** One horizontal row; the expand button next to the list turns it into more rows. */
    private void setupList(RecyclerView list, ThemeStyleAdapter adapter) {
        list.setLayoutManager(new GridLayoutManager(hostActivity, 1, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
    }
}
