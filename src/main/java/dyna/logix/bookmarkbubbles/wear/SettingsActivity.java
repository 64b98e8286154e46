package dyna.logix.bookmarkbubbles.wear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.complications.ComplicationData;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.wearable.intent.RemoteIntent;

import dyna.logix.bookmarkbubbles.BegForPermission;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.ExpertSettings;
import dyna.logix.bookmarkbubbles.Intro;
import dyna.logix.bookmarkbubbles.MyThemes;
import dyna.logix.bookmarkbubbles.NagActivity;
import dyna.logix.bookmarkbubbles.PrefButton;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.SettingsActivityBase;
import dyna.logix.bookmarkbubbles.SettingsClock;
import dyna.logix.bookmarkbubbles.SettingsCloud;
import dyna.logix.bookmarkbubbles.ShortcutSettings;
import dyna.logix.bookmarkbubbles.ThemePackList;
import dyna.logix.bookmarkbubbles.WhatsNew;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * The watch app's main settings screen and launcher: a list of the settings screens (clock,
 * favourites and archive clouds, buttons and shortcuts, themes, expert options, what's new, the
 * intro), plus the statics the other watch screens use (premium access, theme packs, the "open on
 * phone" confirmation, first-run defaults). The first start, before the intro has stored "edge",
 * goes to the intro instead.
 */
public class SettingsActivity extends SettingsActivityBase {
    /** The settings screen while it exists; a theme applied elsewhere closes it. */
    public static SettingsActivity instance;
    /** Whether theme pack 14 is installed, null until checked. */
    public static Boolean themePackCache;
    /** Theme pack 14 among the installed packages, updated when the package list is built. */
    public static boolean hasThemePack14;
    /**
     * Complication types offered by the provider chooser, by slot kind: 0 background image, 1 and
     * 2 the top and bottom text fields, 3 the edge arcs (the kinds the face's default edge
     * providers send).
     */
    public static final int[][] chooserFlags = {
            {ComplicationData.TYPE_LARGE_IMAGE},
            {ComplicationData.TYPE_LONG_TEXT},
            {ComplicationData.TYPE_LONG_TEXT},
            {ComplicationData.TYPE_RANGED_VALUE, ComplicationData.TYPE_SHORT_TEXT, ComplicationData.TYPE_LONG_TEXT}};

    static final String THEME_PACK_PREFIX = "dynalogix.bubblecloud.themepack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (!prefs.contains("edge")) {
            // first start: the intro sets up the app and comes back here
            startActivity(new Intent(this, Intro.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_wear_settings);
        scrollView = findViewById(R.id.scroll);
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("hint_peek", false))
            Toast.makeText(this, R.string.peek_cards, Toast.LENGTH_LONG).show();
        if (intent != null && intent.getBooleanExtra("go", false)) {
            // opened for the upgrade: the premium row is brought into view
            final View premium = findViewById(R.id.go_pro);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, premium.getTop());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        PrefButton premium = findViewById(R.id.go_pro);
        premium.setSummary(hasProAccess(this) ? R.string.wear_settings_pro_active : R.string.wear_settings_pro_summary);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Click handler of the rows: opens the screen the row names. */
    public void open(View view) {
        Intent intent;
        int id = view.getId();
        if (id == R.id.clock) intent = new Intent(this, SettingsClock.class);
        else if (id == R.id.favorites) intent = new Intent(this, SettingsCloud.class).putExtra("favorites", true);
        else if (id == R.id.archive) intent = new Intent(this, SettingsCloud.class).putExtra("favorites", false);
        else if (id == R.id.shortcuts) intent = new Intent(this, ShortcutSettings.class);
        else if (id == R.id.themes) intent = new Intent(this, ThemePackList.class);
        else if (id == R.id.my_themes) intent = new Intent(this, MyThemes.class);
        else if (id == R.id.expert) intent = new Intent(this, ExpertSettings.class);
        else if (id == R.id.whats_new) intent = new Intent(this, WhatsNew.class);
        else if (id == R.id.intro) intent = new Intent(this, Intro.class);
        else return;
        if (prefs.getBoolean("vibrate", true)) SharedUtils.vibrate(this, 20);
        DraWearService.suppressBriefly();
        startActivity(intent);
    }

    /** The premium row: the upgrade prompt, which also opens the premium page on the phone. */
    public void goPro(View view) {
        if (prefs.getBoolean("vibrate", true)) SharedUtils.vibrate(this, 20);
        if (!hasProAccess(this)) showProPrompt(this);
    }

    public void exit(View view) {
        finish();
    }

    /** Whether the premium features are unlocked on this watch (the phone sends the flag). */
    public static boolean hasProAccess(Context context) {
        return SafePrefs.ofDefault(context).getBoolean("bubble_resizer", false);
    }

    /** Explains that a feature needs premium, with the way to upgrade. */
    public static void showProPrompt(Context context) {
        Intent intent = new Intent(context, NagActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DraWearService.suppressBriefly();
        context.startActivity(intent);
    }

    /** Shows the "continue on phone" confirmation after something was opened on the phone. */
    public static void openSettings(Context context) {
        Intent intent = new Intent(context, ConfirmationActivity.class)
                .putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION)
                .putExtra(ConfirmationActivity.EXTRA_MESSAGE, context.getString(R.string.common_open_on_phone));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A screen opened a link on the phone: the overlay keeps away while the user turns to the phone. */
    public static void afterExternalLaunch(Activity activity) {
        DraWearService.suppressBriefly();
        openSettings(activity);
    }

    /** The intro opened the app's website on the phone. */
    public static void recordSite(Context context) {
        openSettings(context);
    }

    /**
     * Opens theme pack version (e.g. "12"): the pack itself when it is installed, otherwise its
     * store page on the phone. False when neither could be opened.
     */
    public static boolean openThemePack(Activity activity, String version) {
        String pack = THEME_PACK_PREFIX + version;
        DraWearService.suppressBriefly();
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pack);
            if (launch != null) {
                activity.startActivity(launch);
                return true;
            }
            RemoteIntent.startRemoteActivity(activity, new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=" + pack)), null);
            afterExternalLaunch(activity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Whether the watch face may show complications in its bubbles (the complication permission). */
    public static boolean hasComplicationBubbles(Context context) {
        return ContextCompat.checkSelfPermission(context, "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** First run: stores the default clock style and favourites layout where none is set. */
    public static void initDefaults(SafePrefs prefs) {
        if (!prefs.contains("clock") || !prefs.contains("cf_fav_layout"))
            prefs.edit().putInt("clock", prefs.getInt("clock", SharedUtils.defaultStyle))
                    .putInt("cf_fav_layout", prefs.getInt("cf_fav_layout", SharedUtils.defaultLayoutMode)).apply();
    }

    /** New defaults were stored: the overlay takes them up (the peek card hint, a new layout). */
    public static void applyPrefs(SafePrefs prefs) {
        DraWearService.activeBubbleId = prefs.getBoolean("hint_peek", false) ? -2 : -1;
        DraWearService.bubbleAngles = null;
    }

    /** Day and night mode was turned on with the location permission: the sun times are worked out again. */
    public static void requestSettingsRefresh() {
        DraWearService service = DraWearService.instance2;
        if (service != null) service.refreshSunTimes();
    }
}
