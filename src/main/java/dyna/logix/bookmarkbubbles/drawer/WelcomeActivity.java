/*
 * Hosts the phone-side settings screens. On creation it decides a startup path, which may hand off
 * to the companion widgets package or stop early, and then builds a navigation drawer. Each drawer
 * item swaps one fragment into a single holder: widget settings, cloud list, wear drawer settings
 * or premium. Inside those fragments, expandable cards are opened and closed by showHide and
 * animateCardHeight, and the open card id is stored in prefs per navigation section. When the wear
 * connection reports ready, a one-shot broadcast receiver and wearSync push a batch of preference
 * values to the watch. Purchase callbacks supply price strings, and updatePremiumViews uses them
 * to rebuild the premium comparison table.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import dyna.logix.bookmarkbubbles.BatteryMonitor;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.FloatMeasureService;
import dyna.logix.bookmarkbubbles.FloatTweakService;
import dyna.logix.bookmarkbubbles.ListWearContactsActivity;
import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.Api26Explain;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.GetLocationPermission;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

/**
 * Also serves as the fragments' OnReadyListener: onReady runs each time a freshly attached
 * fragment has built its views, and only then can cards be opened by id.
 */
public class WelcomeActivity extends SettingsActivity implements OnReadyListener {
    /**
     * Set to request a widget refresh. onPause calls redraw_all while it is true, and redraw_all
     * clears it only after the refresh calls succeed.
     */
    public static boolean needsRedraw;
    public static boolean wearMiniLauncherInstalled;
    public static int deviceVendor;
    public static boolean hideRotateCharge;
    /**
     * Time of the last syncWearSettings call. Zero means no sync has happened in this process,
     * which shows the "disconnected" menu item and the no-wear toast in configClick. onResume
     * re-runs onServiceReady when this is more than 10 seconds old.
     */
    public static long lastWearSync;
    /**
     * Zero is the normal mode, in which onResume and onPause do their work. Any other value skips
     * that work, and the value 100 is reset to 0 by the next onResume, so it suppresses exactly
     * one resume.
     */
    public static int resumeMode;
    public static boolean initialLaunch = true;
    /**
     * Easy mode flag, toggled by easyMode. showHide reads it to hide or show the expert-only views
     * of the open fragment.
     */
    public static boolean easy = true;
    public static Toolbar toolbar;
    public static Menu optionsMenu2;
    public static WelcomeActivity instance2;
    public static boolean widgetAnimated;
    public static boolean highResIconsSupported;
    public static List<ShortcutItem> pendingItems = new LinkedList<>();
    /**
     * Set by StartupTask when the theme bubble image exists in the files dir. showHide uses it to
     * decide whether the uniform colour row is needed.
     */
    public static boolean wearThemeBubbleExists = false;
    /**
     * Image currently shown on the wyt_fav icon. It equals R.drawable.youtube only while its card
     * is expanded, and wyt_youtube uses that to choose between opening the video and opening the
     * layout dialog.
     */
    public static int favIconRes = 0;
    public static boolean handledAction = false;
    /**
     * True while the watch reports a round screen (the round_screen value it syncs, default
     * true). Theme cards then use the round "no theme" image and their padding rules, and square
     * themes drop their top hands.
     */
    public static boolean showCardHints = true;

    int selectedNavItem;
    /**
     * View id of the card title that is currently expanded, or 0 when none is. showHide compares a
     * tapped title against it to decide between expanding and collapsing.
     */
    int openCardId;
    /**
     * Favourite layout code last selected or highlighted in the AutoLayout dialog. The margin key
     * used by the margin seek bar is derived from it.
     */
    int favLayout;
    FragmentManager fragmentManager;
    private boolean primaryWear;
    private boolean wearOrder;
    /**
     * Navigation item whose fragment is currently in the holder; navigateTo returns at once when
     * asked for this same id.
     */
    private int currentNav;
    /**
     * Null until purchase info arrives. updatePremiumViews treats a non-null value as "prices
     * known" and shows the buy buttons and single upgrade options only then.
     */
    private String priceText;
    private String wearPriceText;
    private String widgetPriceText;
    /**
     * Either nav_widget or nav_widget2, depending on primaryWear. Card persistence, ad rules and
     * currentCardId compare currentNav against this id rather than against the two menu ids.
     */
    private int widgetNavId;
    private Handler handler;
    /**
     * Target requested through the "go" intent extra. 0 means a normal launch, which runs the
     * startup decision and the what's-new dialog. -1 is mapped to the premium card, -2 and -3
     * point at wear cards, and -4 is set by checkWidgetsApp. openRequestedCard consumes the value
     * and resets it to 0.
     */
    protected int goTarget = 0;
    private NavigationView navigationView = null;
    /**
     * Becomes true in onServiceReady and is never cleared here. It gates the wear settings button,
     * the automatic re-sync in onResume and the reconnect attempts in showNoWearDialog.
     */
    private boolean serviceReady = false;
    /**
     * One-shot receiver that onServiceReady creates. It clears itself on first delivery, so this
     * field is non-null only while a wear settings reply is awaited.
     */
    private BroadcastReceiver settingsReceiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Non-null while a category download runs. onBackPressed cancels it instead of leaving the
     * screen, and the task clears the field when it ends.
     */
    private CategoryDownloadTask categoryTask = null;
    /**
     * True when the inflated layout contains the landscape marker view. In that case the drawer is
     * held open beside the content, so no toggle is created and drawer close calls are skipped.
     */
    boolean landscape = false;
    /**
     * At most one of widgetFragment, cloudFragment and drawerSettings is non-null. navigateTo
     * clears all three before creating the new fragment, and configClick routes clicks to
     * whichever one is set.
     */
    private WidgetSettingsFragment widgetFragment = null;
    private CloudListFragment cloudFragment = null;
    private DrawerSettings drawerSettings = null;
    String wearModel = "x";
    /**
     * Set when the widgetIAP pref has never been stored. onCreate then sends one State broadcast
     * after the startup decision.
     */
    private boolean stateBroadcastPending = false;
    /**
     * True when startup found no stored widgets and chose wear-only mode. It forces primaryWear,
     * hides both widget and cloud list menu pairs and keeps the widget components disabled.
     */
    private boolean wearOnly = false;
    /**
     * True when the wear companion app is missing and no watch version was ever stored. It hides
     * wear navigation, the disconnected item and the location prompt.
     */
    private boolean noWearApp = false;
    /**
     * Holds the no-wear dialog when it was opened as part of the setup wizard. syncWearSettings
     * uses it to continue into cloud setup after the first sync.
     */
    private AlertDialog setupDialog = null;
    private AlertDialog noWearDialog = null;
    private DrawerLayout.DrawerListener adDrawerListener = null;
    /**
     * Navigation id for which an ad was last requested, or -1 for none; loadAdView requests a new
     * ad only when the current page differs.
     */
    int adNavId = -1;
    AdView adView = null;
    /**
     * Removes any pending copy of itself before running, so repeated posts collapse into one card
     * opening.
     */
    Runnable showCardRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(showCardRunnable);
            showHide(findViewById(currentCardId()));
        }
    };

    /**
     * These three record which image the matching card icon currently shows; the youtube drawable
     * marks the expanded state.
     */
    int arcIconRes = 0;
    int genIconRes = 0;
    int globalIconRes = 0;

    /**
     * Posted 1.5 seconds after a card is collapsed by tapping its open title. It shows the drawer
     * reminder unless drawerLayout.isDrawerOpen(Gravity.START) returns true, and showHide removes it whenever
     * another card is tapped.
     */
    Runnable drawerReminder = new Runnable() {
        @Override
        public void run () {
            if (!drawerLayout.isDrawerOpen(Gravity.START))
                BubbleHelper.showMessageRes(context, R.string.drawer_remind, drawerLayout);
        }
    };
    /**
     * Kept so that a new version mismatch dialog first dismisses the previous one instead of
     * stacking a second dialog.
     */
    AlertDialog versionDialog = null;
    /**
     * Set by the spanok "1" tag; after that the other spanok tags are recorded into timer_extra
     * instead of opening videos.
     */
    boolean debugUnlocked = false;

    /**
     * Marks the premium item as checked in the drawer, then calls onNavigationItemSelected(null), which maps a null item
     * to nav_premium and navigates there.
     */
    @Override
    protected void openPremium() {
        navigationView.setCheckedItem(R.id.nav_premium);
        onNavigationItemSelected(null);
    }

    /**
     * Ignored when the billing connection failed. The loyalty-formatted price needs both currency
     * and price. It is used before a fixed cutoff time, or once daysUsed exceeds 42; otherwise the
     * raw price string is kept.
     */
    @Override
    protected void onPurchaseInfo(boolean isConnected, String price, String currency, String wear, String widget) {
        if (isConnected) {
            if ((System.currentTimeMillis() < 1480114800000L || daysUsed > 42) && (currency != null) && (price != null)) {
                priceText = String.format(Locale.US, getString(R.string.loyalty_price), currency, price);
            } else
                priceText = price;
            // The wear and widget single prices are stored unchanged, even when null;
            // updatePremiumViews appends them to the button labels.
            wearPriceText = wear;
            widgetPriceText = widget;
            updatePremiumViews();
        }
        super.onPurchaseInfo(isConnected, price, currency, wear, widget);
    }

    /**
     * Each startupLog letter records one branch taken during startup, so the whole log traces the
     * decision path. With no stored widgets, the widget components are disabled and wearOnly is
     * set, unless hide_widgets already says they are hidden. Always returns true so onCreate goes
     * on building the UI.
     */
    private boolean enterWearOnlyMode() {
        startupLog.append("b");
        if (!hasWidgets()) {
            startupLog.append("c");
            if (!prefs.getBoolean("hide_widgets", false))
                setWidgetsHidden(true);
            wearOnly = true;
        } else {
            startupLog.append("e");
        }
        startupLog.append("f");
        return true;
    }

    /**
     * Enables or disables every class in State.targetClasses. DONT_KILL_APP keeps the running
     * process alive while the component state changes. The hide_widgets pref records the result so
     * later launches know whether to undo it.
     */
    private void setWidgetsHidden(boolean hidden) {
        for (Class targetClass : State.targetClasses) {
            packageManager.setComponentEnabledSetting(
                    new ComponentName(context, targetClass),
                    hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP );
        }
        SafeEditor e = prefs.edit();
        e.putBooleanSafe("hide_widgets", hidden);
        e.apply();
    }

    /**
     * The widgetWidgets pref defaults to true, which leads to wear-only mode. When it is false,
     * the user is asked to uninstall the widgets package and goTarget becomes -4. No case in
     * openRequestedCard matches -4, so the value is simply cleared there. Both paths return true.
     */
    private boolean checkWidgetsApp() {
        startupLog.append("g");
        if (!stateBroadcastPending && !prefs.contains("widgetIAP")) stateBroadcastPending = true;
        if (prefs.getBoolean("widgetWidgets", true))
            return enterWearOnlyMode();

        startupLog.append("h");
        goTarget = -4;
        promptUninstall("dyna.logix.bookmarkbubbles.widgets");
        startupLog.append("f");
        return true;
    }

    /**
     * Runs once per fragment readiness, from onReady. It does nothing unless a "go" target or a
     * wear-order launch is pending. A -2 target is first turned into card_wear, so the -2 case
     * below is reached only if card_wear shares that value.
     */
    private void openRequestedCard() {
        if (goTarget == 0 && !wearOrder) return;
        if (goTarget == -2) goTarget = R.id.card_wear;
        View card = findViewById(currentCardId());
        if (goTarget != 0)
            switch (goTarget) {
                case R.id.card_tweaks:
                    showHide(findViewById(R.id.title_tweaks));
                    break;
                case R.id.card_premium:
                // The premium target opens the plugin section only when the launching intent
                // carried the tasker_timeout flag; otherwise the premium card stays as showHide
                // left it.
                case -1:
                    if (getIntent()!=null && getIntent().getBooleanExtra("tasker_timeout", false))
                        showHide(findViewById(R.id.tasker_plugin));
                    break;
                case -2:
                case -3:
                    showHide(findViewById(R.id.title_wear));
                    break;
            }
        else
        if (wearOrder) {
            animateCardHeight(findViewById(R.id.title_global), 0);
            openCardId = R.id.title_global;
        } else
        if (card!=null)
            showHide(card);
        // Both request markers are cleared here, so a later onReady, for example after switching
        // sections, does not repeat the jump.
        goTarget = 0;
        wearOrder = false;
    }

    /**
     * Builds a "package:" URI for ACTION_DELETE, which asks the system to uninstall that package.
     * The request starts only after the user confirms, and any exception from startActivity is
     * printed and ignored.
     */
    private void promptUninstall(final String p) {
        BubbleHelper.showConfirmDialog(context, R.string.uninstall,  R.string.uninstall_widgets,
                android.R.drawable.ic_delete, new Runnable() {
                    @Override
                    public void run () {
                        try {
                            Uri packageUri = Uri.parse("package:" + p);
                            startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A primary choice counts as made once primary_wear has been stored with any value, even
     * false.
     */
    private boolean needsPrimaryChoice () {
        return !prefs.contains("primary_wear");
    }
    /**
     * Passes the saved intent state to the widgets package's launch intent and starts it. The
     * activity finishes 5 seconds later, giving the other app time to come up. Returns false in
     * every case, including when an exception is caught, so onCreate stops setting up this screen.
     */
    private boolean launchWidgetsApp (String debug) {
        startupLog.append(debug);
        try {
            SafePrefs p = prefs;
            Intent intent = packageManager.getLaunchIntentForPackage("dyna.logix.bookmarkbubbles.widgets");
            State.passIntent(p, intent);
            startActivity(intent);
            launchedWidgets = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance is cleared in onDestroy only if it still points at this object, so a newer
        // instance is never overwritten by an older one's teardown.
        instance2 = this;
        handler = new Handler();
        // The two floating helper services are stopped before the settings UI appears; failures
        // are printed and startup continues.
        try {
            stopService(new Intent(this, FloatTweakService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopService(new Intent(this, FloatMeasureService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        stopEditBubble();
        // Any debug logs left from an earlier session are dropped on each launch.
        SafeEditor e = prefs.edit();
        e.removeKey("wearlog");
        e.removeKey("phonelog");
        e.apply();
        Intent main_intent = getIntent();

        if (main_intent != null) {
            // The "go" extra keeps the current goTarget (0) when absent. -1 is normalised to
            // card_premium here, so later checks can test the card id.
            goTarget = main_intent.getIntExtra("go", goTarget);
            if (goTarget == -1) goTarget = R.id.card_premium;
        }
        wearOnly = false;
        // Only a plain launch runs the startup decision. It can hand off to the widgets app and
        // return false, in which case onCreate stops without inflating anything.
        if (goTarget==0) {
            boolean startupValid = determineStartup();
            if (stateBroadcastPending) State.broadcastIntent(context, new Intent());
            if (!startupValid) return;
        } else
            if (!prefs.contains("wearVersion"))
                noWearApp = (packageManager.getLaunchIntentForPackage("com.google.android.wearable.app") == null);
        primaryWear = prefs.getBoolean("primary_wear", false);
        // Outside wear-only mode, widget components hidden by an earlier wear-only start are
        // re-enabled.
        if (wearOnly) primaryWear = true; else
            if (prefs.getBoolean("hide_widgets", false)) setWidgetsHidden(false);
        // First launch without a stored primary choice goes straight to the picker and builds no
        // drawer.
        if (goTarget==0 && needsPrimaryChoice()) {
            pickPrimary(new View(context));
            return;
        }
        if (goTarget==0 && !prefs.contains("instVer1st")) {
            SafeEditor edit = prefs.edit();
            edit.putIntSafe("instVer1st", 0);
            edit.apply();
        }
        // For wear-primary users who have not finished the splash: a missing font pref sends them
        // to the splash picker and finishes this activity. Otherwise splash_new is set to 5 so the
        // check never fires again.
        if (primaryWear && prefs.getInt("splash_new", 0)<5) {
            if (!prefs.contains("font")) {
                startActivity(new Intent(context, PickPrimaryActivity.class).putExtra("splash_new", true));
                finish();
                return;
            }
            SafeEditor edit = prefs.edit();
            edit.putIntSafe("splash_new", 5);
            edit.apply();
        }
        // If wearmodel was stored as another type, getString throws ClassCastException; the key is
        // removed and wearModel keeps its "x" default.
        try {
            wearModel = prefs.getString("wearmodel", "x");
        } catch (ClassCastException ignored) {
            SafeEditor edit = prefs.edit();
            edit.removeKey("wearmodel");
            edit.apply();
        }
        prefs.getBoolean("light_sensor", true);
        priceText = null;
        wearPriceText = null;
        widgetPriceText = null;
        setContentView(R.layout.drawer_activity);
        // Only the landscape layout contains a view with this id, so its presence selects the
        // side-by-side mode.
        landscape = findViewById(R.id.landscape)!=null;
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout = layout;
        messageAnchor = layout;
        // In portrait, a drawer toggle is attached to the toolbar; landscape keeps the drawer
        // permanently open, so it needs no toggle.
        if (!landscape) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
        }

        // The what's-new flow runs only on plain launches; a launch targeting action_email sends
        // the "Float?" email instead.
        if (goTarget==0)
            showWhatsNew(false); else
                if (goTarget==R.id.action_email) sendEmail("Float?");
        try {
            // The SETTINGS action forces wear-primary menus regardless of the stored choice; any
            // exception while reading the action leaves primaryWear unchanged.
            if (main_intent !=null && main_intent.getAction() !=null && main_intent.getAction().equals("dyna.logix.bookmarkbubbles."+"SETTINGS"))
                primaryWear = true;
        } catch (Exception ignored) {
        }
        // A wear_order launch that is not standalone sets wearOrder and then clears primaryWear.
        // Example: standAlone=false and wear_order=true give wearOrder=true and primaryWear=false,
        // so the phone-primary menu items are used while openRequestedCard expands the global
        // card.
        boolean standAlone = main_intent.getBooleanExtra("standAlone", true);
        primaryWear = main_intent.getBooleanExtra("wear_order", primaryWear);
        wearOrder = !standAlone && primaryWear;
        if (!standAlone)
            primaryWear = false;

        fragmentManager = getSupportFragmentManager();
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu ns = this.navigationView.getMenu();
        // The menu holds two copies of the widget and cloud list items, and one copy of each pair
        // is hidden. primaryWear=true hides nav_widget and nav_cloud_list, leaving nav_widget2 and
        // nav_cloud_list2 in their other position.
        ns.findItem(primaryWear?R.id.nav_widget:R.id.nav_widget2).setVisible(false);
        ns.findItem(primaryWear?R.id.nav_cloud_list:R.id.nav_cloud_list2).setVisible(false);
        // Wear-only mode also hides the remaining copies, so no widget or cloud list entry is
        // left, and it cancels any wear-order jump.
        if (wearOnly) {
            ns.findItem(primaryWear?R.id.nav_widget2:R.id.nav_widget).setVisible(false);
            ns.findItem(primaryWear?R.id.nav_cloud_list2:R.id.nav_cloud_list).setVisible(false);
            wearOrder = false;
        } else
        if (noWearApp) {
            ns.findItem(R.id.nav_wear).setVisible(false);
        }
        widgetNavId = primaryWear?R.id.nav_widget2:R.id.nav_widget;

        int CloudItem = primaryWear?R.id.nav_cloud_list2:R.id.nav_cloud_list;

        this.navigationView.setNavigationItemSelectedListener(this);
        // last_nav is written by navigateTo: 1 for the cloud list, 2 for widgets, 3 for wear. A
        // missing value defaults to 3 for wear-primary users and 1 otherwise.
        int nav_index = prefs.getInt("last_nav", 0);
        if (nav_index==0)
            nav_index = primaryWear?3:1;
        int target = CloudItem;
        // The premium page is the start page unless tweaks were requested, shouldSkipPremium() is
        // true, or premium was shown within the last 30 hours (30×60×60×1000 = 108,000,000 ms). An
        // explicit premium target always wins. Example: nav_index=2, goTarget=0, premium seen an
        // hour ago, not wear-only: target becomes widgetNavId.
        if ((goTarget == R.id.card_tweaks || shouldSkipPremium() || (System.currentTimeMillis()-prefs.getLong("last_premium", 0L) <= 30L * 60L *60L*1000L))
                && goTarget != -1 && goTarget != R.id.card_premium) {
            if (goTarget!=R.id.nav_cloud_list) {
                // Wear is chosen for last_nav 3, for wear-related targets or in wear-only mode,
                // but never for the tweaks target, a wear-order launch or the card_how target.
                // Those cases fall through to widgets, unless last_nav was 1, which keeps the
                // cloud list.
                if ((nav_index==3 || goTarget==-2 || goTarget==R.id.wear_style_title || goTarget==-3 || goTarget==R.id.nav_cloud_edit || wearOnly)
                        && goTarget != R.id.card_tweaks && !wearOrder && goTarget!=R.id.card_how)
                    target = R.id.nav_wear;
                else
                if (goTarget!=R.id.nav_cloud_list && nav_index!=1) target = widgetNavId;
            }
        } else
            target = R.id.nav_premium;
        navigateTo(target);
        this.navigationView.setCheckedItem(target);

        // Any purchase hides the Go Pro menu entry.
        if (iap!=0) {
            hideGoProItem();
        }
        if (landscape)
            drawerLayout.openDrawer(Gravity.START);
        // show_drawer_time grows by 10 on each plain portrait launch while it is below 20, so
        // drawerLayout.openDrawer runs here on the first two such launches only (0 to 10, then 10 to 20).
        if (!landscape && goTarget==0 && prefs.getLong("show_drawer_time", 0L)<20L) {
            SafeEditor edit = prefs.edit();
            edit.putLongSafe("show_drawer_time", prefs.getLong("show_drawer_time", 0L)+10L);
            edit.apply();
            drawerLayout.openDrawer(Gravity.START);
        }
        // The mini launcher check needs the wear companion app; without it, the flag keeps its
        // previous value.
        if (!noWearApp) {
            wearMiniLauncherInstalled = isPackageInstalled("com.npi.wearminilauncher", false);
        }
        // File cleanup and the remaining checks run on a background thread after the UI is built.
        new StartupTask().execute();
    }

    @SuppressLint("InflateParams")
    public void AutoLayout(final View v) {
        // The dialog edits DrawerSettings preferences, so it is available only while the wear
        // fragment is shown.
        if (drawerSettings==null) return;
        final View root_drawer = LayoutInflater.from(this).inflate(R.layout.apply_auto_layout, null);
        final RadioButton abc = (RadioButton) root_drawer.findViewById(R.id.abc);
        final RadioButton size = (RadioButton) root_drawer.findViewById(R.id.size);
        final CheckBox top_labels = (CheckBox) root_drawer.findViewById(R.id.labels);
        final ImageView colorBox = (ImageView) root_drawer.findViewById(R.id.colorBox);
        final TextView favVarianceTitle = (TextView) root_drawer.findViewById(R.id.favVariance);
        final TextView arcVarianceTitle = (TextView) root_drawer.findViewById(R.id.arcVariance);
        final DiscreteSeekBar sbVariance = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbVariance);
        final DiscreteSeekBar sbVarianceArc = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbVarianceArc);
        final CheckBox mergePages = (CheckBox) root_drawer.findViewById(R.id.mergePages);
        final DiscreteSeekBar sbMargin = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbMargin);
        final DiscreteSeekBar sbMarginArc = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbMarginArc);
        final TextView favFields = (TextView) root_drawer.findViewById(R.id.favFields);
        final View fields = root_drawer.findViewById(R.id.fields);
        final View group_split = root_drawer.findViewById(R.id.group_splitbw);
        final CheckBox checkBoxes[] = {(CheckBox) root_drawer.findViewById(R.id.topInfo), (CheckBox) root_drawer.findViewById(R.id.bottomInfo)};

        // cf_merge_pages defaults to 1, so pages are merged unless the user turned it off.
        mergePages.setChecked(drawerSettings.getIntPref("cf_merge_pages", 1) ==1);
        // Either section header opens the smart layout video, and an "M" is appended to the
        // youtube pref each time.
        View.OnClickListener youtube = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(R.string.video_smart_layout);
                SafeEditor edit = prefs.edit();
                edit.putStringSafe("youtube", prefs.getString("youtube", "")+"M");
                edit.apply();
            }
        };
        root_drawer.findViewById(R.id.favorite_head).setOnClickListener(youtube);
        root_drawer.findViewById(R.id.archive_head).setOnClickListener(youtube);

        // With iap bit 2 set, the views listed in crownIds are hidden, so buyers no longer
        // see the pro-only markers.
        if ((iap&2)!=0)
            for(int i:WearAppListActivity.crownIds)
                root_drawer.findViewById(i).setVisibility(View.GONE);
        // Only one half of the dialog is shown. A view other than layout_favorite hides the
        // favourite half. A null view or layout_favorite hides the archive half, so the call from
        // wyt_youtube with null shows favourites only.
        root_drawer.findViewById((v!=null&&v.getId()!=R.id.layout_favorite)?R.id.favorite:R.id.archive).setVisibility(View.GONE);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.bce_layout)
                .setTitle(R.string.action_auto_layouts)
                .setView(root_drawer)
                .create();

        // flagLayout is true when the stored watch height is greater than its width; both default
        // to 300, which makes it false.
        final int height = prefs.getInt("h", 300);
        final boolean flagLayout = height>prefs.getInt("w",300);

        // Handles every layout button, and a null view just refreshes the highlights. Button index
        // 0 is fav1, the automatic layout. Indexes 1 to 10 are favourite layouts, and 11 onward
        // are archive layouts, of which indexes above 12 need iap bit 2.
        final View.OnClickListener fav_click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int idx;
                if (view != null) {
                    if (view.getId()==R.id.fav1) {
                        // With auto_layout off, the automatic layout button does nothing and the
                        // highlights are not refreshed.
                        if (!prefs.getBoolean("auto_layout", true)) return;
                        // If the automatic layout cannot be applied, the app list opens instead
                        // and the dialog closes.
                        if (!drawerSettings.applyFavoritesLayout()) {
                            drawerSettings.openAppList(view);
                            dialog.dismiss();
                        }
                    } else
                        WearAppListActivity.showSizeToast(view.getId(), prefs, context);

                    // Every button's background is reset to the ripple on each click, and only the
                    // matching index is saved. Index 0 is skipped because fav1 was handled above.
                    for (idx = 0; idx < WearAppListActivity.favViewIds.length; idx++) {
                        if (idx > 0 && view.getId() == WearAppListActivity.favViewIds[idx]) {
                            if ((iap & 2) == 0 && idx > 12) {
                                openGoPro(R.string.feature_smart_layouts, true);
                            } else {
                                if (drawerSettings != null) {
                                    int layout = WearAppListActivity.ITEM_IDS[idx];
                                    // Layout code 21 with more than 6 entries in count0 still
                                    // applies, but first shows a long toast explaining the
                                    // off-centre result.
                                    if (layout == 21 && prefs.getInt("count0", 0) > 6) {
                                        Toast.makeText(context, getString(R.string.v985_off_center, getString(R.string.max_bubbles), getString(R.string.layouts), getString(R.string.sal_circle), getString(R.string.sal_asymm)), Toast.LENGTH_LONG).show();
                                    }
                                    // Choosing a favourite layout reloads both margin bars. The
                                    // per-layout margin key falls back to cf_margin (default 8),
                                    // and the arc margin falls back to that same favourite margin.
                                    if (idx < 11) {
                                        favLayout = layout;
                                        int margin = drawerSettings.getIntPref(SharedUtils.marginKey(favLayout), drawerSettings.getIntPref("cf_margin", 8));
                                        sbMargin.setProgress(margin);
                                        sbMarginArc.setProgress(drawerSettings.getIntPref("cf_margin_arc", margin));
                                    }
                                    // Indexes below 11 write cf_fav_layout and indexes from 11
                                    // write cf_arc_layout. Only favourite changes refresh the
                                    // layout preview, and any preview failure is printed.
                                    drawerSettings.saveFavoriteIcon(idx < 11 ? "cf_fav_layout" : "cf_arc_layout", layout, v, WearAppListActivity.iconIds[idx], idx < 11);
                                    if (idx<11)
                                        try {
                                            drawerSettings.updateLayoutPreview();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                            }
                        }
                        root_drawer.findViewById(WearAppListActivity.favViewIds[idx]).setBackgroundResource(R.drawable.ripple);
                    }
                }
                // Starts with the stored favourite layout (default 2), or 1 when auto_layout is
                // off. Layout 18 with cf_round_split=1 is highlighted as code 19, because both
                // share one layout with a split option. From index 11, the comparison switches to
                // cf_arc_layout (default 9).
                idx = favLayout = prefs.getBoolean("auto_layout", true)?drawerSettings.getIntPref("cf_fav_layout", 2):1;
                if (favLayout==18 && drawerSettings.getIntPref("cf_round_split", 0)==1) idx = 19;
                for (int i = 0; i < WearAppListActivity.favViewIds.length; i++) {
                    if (i==11) idx = drawerSettings.getIntPref("cf_arc_layout", 9);
                    if (WearAppListActivity.ITEM_IDS[i]==idx) {
                        root_drawer.findViewById(WearAppListActivity.favViewIds[i]).setBackgroundColor(getResources().getColor(R.color.accentColor));
                        // For archive layouts, sorting is offered only from index 14. Size sort is
                        // checked for earlier indexes or when cf_sort_archive is not 1. Labels can
                        // be enabled only where ITEM_FLAGS allows them.
                        if (i>=11) {
                            root_drawer.findViewById(R.id.size).setEnabled(i>=14);
                            root_drawer.findViewById(R.id.abc).setEnabled(i>=14);
                            size.setChecked(i < 14 || drawerSettings.getIntPref("cf_sort_archive", 0)!=1);
                            abc.setChecked(i>=14 && drawerSettings.getIntPref("cf_sort_archive", 0)==1);
                            top_labels.setEnabled(WearAppListActivity.ITEM_FLAGS[i]);
                            top_labels.setChecked(WearAppListActivity.ITEM_FLAGS[i] && drawerSettings.getIntPref("cf_archive_labels", 0)>0);
                            BubbleHelper.setBoxColor(colorBox, (drawerSettings.getIntPref("cf_label_color", -1)));
                            // The variance bar and its title are hidden for layouts whose
                            // hintIds entry is 0; otherwise the title text comes from that
                            // entry.
                            arcVarianceTitle.setVisibility(WearAppListActivity.hintIds[i]==0?View.GONE:View.VISIBLE);
                            sbVarianceArc.setVisibility(WearAppListActivity.hintIds[i]==0?View.GONE:View.VISIBLE);
                            if (WearAppListActivity.hintIds[i]!=0) arcVarianceTitle.setText(WearAppListActivity.hintIds[i]);
                            // Merge pages is shown only for archive layouts with a negative code.
                            mergePages.setVisibility((WearAppListActivity.ITEM_IDS[i]<0)?View.VISIBLE:View.GONE);

                        } else {
                            favVarianceTitle.setVisibility(WearAppListActivity.hintIds[i]==0?View.GONE:View.VISIBLE);
                            sbVariance.setVisibility(WearAppListActivity.hintIds[i]==0?View.GONE:View.VISIBLE);
                            if (WearAppListActivity.hintIds[i]!=0) favVarianceTitle.setText(WearAppListActivity.hintIds[i]);
                            // The text field options appear for field layouts, and for every
                            // favourite layout when the watch is taller than wide.
                            favFields.setVisibility((WearAppListActivity.itemEnabled[i] || flagLayout)?View.VISIBLE:View.GONE);
                            fields.setVisibility((WearAppListActivity.itemEnabled[i] || flagLayout)?View.VISIBLE:View.GONE);
                            // The split-by-weight group belongs to layout code 19 only.
                            group_split.setVisibility(WearAppListActivity.ITEM_IDS[i]==19?View.VISIBLE:View.GONE);
                        }
                    }
                }
                // After each change the page summary text is recomputed from both preference
                // stores.
                if (drawerSettings!=null)
                    WearAppListActivity.applyLayoutConfig(prefs, drawerSettings.prefs2, (TextView) root_drawer.findViewById(R.id.pages), getString(R.string.clouds));
            }
        };
        for (int i=0; i<WearAppListActivity.favViewIds.length; i++)
            root_drawer.findViewById(WearAppListActivity.favViewIds[i]).setOnClickListener(fav_click_listener);

        // The null call highlights the stored layouts and sets section visibility before the
        // dialog appears.
        fav_click_listener.onClick(null);

        for (int i = 1; i <= 2; i++) {
            // A row counts as enabled when its colour has a non-zero alpha. The default 0xFFFFFF
            // has alpha 0, so both rows start unchecked.
            checkBoxes[i-1].setChecked((Color.alpha(prefs.getInt("info_color" + i, 0xFFFFFF)) > 0));
            final int finalI = i;
            checkBoxes[i - 1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The master icon is 1 unless auto_layout is on, in which case it is derived
                    // from the favourite layout and the aspect flag.
                    int masterIcon = 1;
                    if (prefs.getBoolean("auto_layout", true))
                        masterIcon = SharedUtils.adjustIndex(flagLayout, drawerSettings.prefs2.getInt("cf_fav_layout", 2));
                    WearAppListActivity.showInfoRowDialog(context, prefs, (CheckBox) view, finalI, drawerSettings.changeListener, masterIcon, drawerSettings);
                    // The checkbox is re-derived from the stored colour rather than toggled, so it
                    // matches whatever the info row dialog has already saved.
                    checkBoxes[finalI - 1].setChecked((Color.alpha(prefs.getInt("info_color" + finalI, 0xFFFFFF)) > 0));
                }
            });
        }
        root_drawer.findViewById(R.id.fav1).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                drawerSettings.onLayoutLongPress();
                return false;
            }
        });

        final CheckBox splitByWeight = (CheckBox) root_drawer.findViewById(R.id.cbSplitByWeight);
        // Split by weight is bit 1 of cf_smart_auto_layout_options; toggleFlag returns the new bit
        // set, and that value is saved.
        splitByWeight.setChecked((drawerSettings.getIntPref("cf_smart_auto_layout_options", 0) & 1) != 0);
        splitByWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isEnabled check skips saving while the box is disabled.
                if (drawerSettings!=null)
                    if (buttonView.isEnabled())
                        drawerSettings.saveFavoriteIcon("cf_smart_auto_layout_options", AppSettings.toggleFlag(drawerSettings.prefs2, "cf_smart_auto_layout_options", 0, 1, isChecked), null, 0, false);
            }
        });

        root_drawer.findViewById(R.id.help_splitbyweight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, R.string.v989_split_by_weight_hint, Toast.LENGTH_LONG).show();
            }
        });

        final DiscreteSeekBar sb_favorites = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbFavorites);
        final DiscreteSeekBar sb_archive = (DiscreteSeekBar) root_drawer.findViewById(R.id.sbArchive);
        // Shared by both gap bars. The bar's id picks the key, and only onStopTrackingTouch saves;
        // the other two callbacks are empty.
        final DiscreteSeekBar.OnProgressChangeListener gap_listener = new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (drawerSettings != null)
                    drawerSettings.saveFavoriteIcon(seekBar.getId() == R.id.sbFavorites ? "cf_gap_fav" : "cf_gap_arc", seekBar.getProgress(), null, 0, false);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        };

        abc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sort and label changes are saved only while the control is enabled, so
                // unchecking caused by a disabled state is not written back.
                if (drawerSettings != null && buttonView.isEnabled())
                    drawerSettings.saveFavoriteIcon("cf_sort_archive", isChecked?1:0, null, 0, false);
            }
        });

        top_labels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (drawerSettings != null && buttonView.isEnabled())
                    drawerSettings.saveFavoriteIcon("cf_archive_labels", isChecked?1:0, null, 0, false);
            }
        });
        mergePages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Merge changes are saved only while the box is visible, which matches the
                // negative layout codes, and the page summary is recomputed at once.
                if (drawerSettings != null && buttonView.getVisibility()==View.VISIBLE) {
                    drawerSettings.saveFavoriteIcon("cf_merge_pages", isChecked?1:0, null, 0, false);
                    WearAppListActivity.applyLayoutConfig(prefs, drawerSettings.prefs2, (TextView) root_drawer.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }
        });
        colorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first callback saves the chosen label colour and the second resets it to -1;
                // the swatch is updated either way.
                AmbilWarnaDefaultDialog d = new AmbilWarnaDefaultDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog), drawerSettings.getIntPref("cf_label_color", -1), true, null, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
                        drawerSettings.saveFavoriteIcon("cf_label_color", color, null, 0, false);
                        BubbleHelper.setBoxColor(colorBox, color);
                    }

                    @Override
                    public void onDefault(AmbilWarnaDefaultDialog dialog) {
                        drawerSettings.saveFavoriteIcon("cf_label_color", -1, null, 0, false);
                        BubbleHelper.setBoxColor(colorBox, -1);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDefaultDialog dialog) {
                    }
                });
                d.show();
            }
        });
        // The bar is the inverse of the stored variance, with progress = 5 − value. A stored 2
        // shows as 3, and moving the bar to 1 saves 4.
        sbVariance.setProgress(5-drawerSettings.getIntPref("cf_size_variance", prefs.getInt("size_variance", 2)));
        sbVariance.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                int value = 5-seekBar.getProgress();
                if (drawerSettings!=null) {
                    drawerSettings.saveFavoriteIcon("cf_size_variance", value, null, 0, false);
                    WearAppListActivity.applyLayoutConfig(prefs, drawerSettings.prefs2, (TextView) root_drawer.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        // The archive variance falls back to the favourite variance, which itself defaults to 2.
        sbVarianceArc.setProgress(5-drawerSettings.getIntPref("cf_size_variance_arc", drawerSettings.getIntPref("cf_size_variance", 2)));
        sbVarianceArc.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                int value = 5-seekBar.getProgress();
                if (drawerSettings!=null) {
                    drawerSettings.saveFavoriteIcon("cf_size_variance_arc", value, null, 0, false);
                    WearAppListActivity.applyLayoutConfig(prefs, drawerSettings.prefs2, (TextView) root_drawer.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        final DiscreteSeekBar text_color = (DiscreteSeekBar) root_drawer.findViewById(R.id.text_color);
        // Text colour is stored as 0 to 63 and shown as −32 to 31 (stored − 32). The default 32
        // appears at the centre, 0.
        text_color.setMax(31);
        text_color.setMin(-32);
        text_color.setProgress(drawerSettings.getIntPref("cf_text_color", 32)-32);
        text_color.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (drawerSettings!=null) {
                    drawerSettings.saveFavoriteIcon("cf_text_color", seekBar.getProgress()+32, null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // Uses the per-layout margin key for the current favLayout. The listener reads favLayout
        // when it fires, so after a layout click it saves under the new layout's key.
        int margin = drawerSettings.getIntPref(SharedUtils.marginKey(favLayout), drawerSettings.getIntPref("cf_margin", 8));
        sbMargin.setProgress(margin);
        sbMargin.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (drawerSettings!=null) {
                    drawerSettings.saveFavoriteIcon(SharedUtils.marginKey(favLayout), seekBar.getProgress(), null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        sbMarginArc.setProgress(drawerSettings.getIntPref("cf_margin_arc", margin));
        sbMarginArc.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                if (drawerSettings!=null) {
                    drawerSettings.saveFavoriteIcon("cf_margin_arc", seekBar.getProgress(), null, 0, false);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // Both gap bars scale with the watch height. Example: h=300 gives a maximum of 37 and a
        // default gap of 10 when nothing is stored.
        int max = height/8;
        int progress = height/29;

        sb_favorites.setMax(max);
        sb_favorites.setProgress(drawerSettings.getIntPref("cf_gap_fav", progress));
        sb_favorites.setOnProgressChangeListener(gap_listener);
        sb_archive.setMax(max);
        sb_archive.setProgress(drawerSettings.getIntPref("cf_gap_arc", progress));
        sb_archive.setOnProgressChangeListener(gap_listener);
        // Applied in the show listener because the button row only exists once the dialog is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                BubbleHelper.fixButtonRowLayout(b);
            }
        });
        dialog.show();

    }
    /**
     * Hides or shows the favourite group's children as one unit. The freeze and background rows
     * are never touched. The inactive and active rows appear only when the watch face is active
     * and the group is not disabled, and every other child follows the disable flag.
     */
    public void setFavGroupVisibility (boolean disable) {
        ViewGroup fav_group = (ViewGroup)findViewById(R.id.fav_group);
        for(int i=0; i<fav_group.getChildCount(); i++) {
            View v = fav_group.getChildAt(i);
            int id = v.getId();
            switch (id) {
                case R.id.cbFreezeFavorites:
                case R.id.fav_background:
                    break;
                case R.id.group_inactive:
                case R.id.title_active:
                    v.setVisibility((!drawerSettings.watchFaceActive || disable) ? View.GONE : View.VISIBLE);
                    break;
                default:
                    v.setVisibility(disable ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Both overrides refresh the premium views so their buttons match the Go Pro item's new state.
     */
    @Override
    protected void showGoProItem () {
        super.showGoProItem();
        restoreGoProItem();
    }
    @Override
    protected void onPurchaseSuccess () {
        super.onPurchaseSuccess();
        hideGoProItem();
    }

    /**
     * If the card's parent is a ConstraintLayout with an id, that parent is resized; otherwise the
     * grandparent is. The current laid-out height is the start, and the end is five times it to
     * expand or a fifth to collapse. Example: 200 px animates toward 1000 or 40 over 200 ms.
     * Expanding shows children before the animation; collapsing hides them when it ends.
     */
    void animateCardHeight(final View card, final int visibility) {
        if (card == null) return;
        final ViewGroup owner = (ViewGroup) card.getParent();
        int id0 = (owner instanceof ConstraintLayout) ? owner.getId() : 0;
        final ViewGroup viewToResize = (id0 != 0) ? owner : (ViewGroup)owner.getParent();
        final ViewGroup.LayoutParams p = viewToResize.getLayoutParams();
        // Setting WRAP_CONTENT and then reading getHeight replaces any fixed height left from an
        // earlier animation with the current measured height.
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewToResize.requestLayout();
        p.height = viewToResize.getHeight();
        Animation a = new HeightAnimation(viewToResize, p.height, (visibility == View.VISIBLE) ? p.height * 5 : p.height / 5);
        a.setDuration(200);
        if (visibility == View.VISIBLE) {
            switch (id0) {
                // The shortcuts and notification cards have their own collapse state in
                // DrawerSettings, so expansion goes through them instead of showing children one
                // by one. Failures are printed.
                case R.id.shortcuts_card:
                    try {
                        drawerSettings.setShortcutsExpanded(visibility == View.VISIBLE);
                    } catch (Exception e) {e.printStackTrace();} break;
                case R.id.notification_card:
                    findViewById(drawerSettings.notificationViewId()).setVisibility(visibility);
                    try {
                        drawerSettings.setNotificationCollapsed(visibility == View.GONE);
                        drawerSettings.refreshNotificationCard(true);
                    } catch (Exception e) {e.printStackTrace();} break;
                // id0 is 0 when the owner is not an identified ConstraintLayout. The owner's
                // children and the siblings of the owner are shown, except the card itself; other
                // identified ConstraintLayout owners only get the height animation.
                case 0:
                    for (int i = 0; i < owner.getChildCount(); i++)
                        showChildOnExpand(card, visibility, owner.getChildAt(i));
                    for (int i = 0; i < viewToResize.getChildCount(); i++)
                        showChildOnExpand(owner, visibility, viewToResize.getChildAt(i));
                    break;
            }
        } else {
            final int final_id = id0;
            final ViewGroup final_view = viewToResize;
            // Collapsing hides content only after the shrink finishes, so the card does not jump
            // before it animates.
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    switch (final_id) {
                        case R.id.shortcuts_card:
                            try {
                                drawerSettings.setShortcutsExpanded(visibility == View.VISIBLE);
                            } catch (Exception e) {e.printStackTrace();} break;
                        case R.id.notification_card:
                            findViewById(drawerSettings.notificationViewId()).setVisibility(visibility);
                            try {
                                drawerSettings.setNotificationCollapsed(visibility == View.GONE);
                                drawerSettings.refreshNotificationCard(false);
                            } catch (Exception e) {e.printStackTrace();} break;
                        case 0:
                            for (int i = 0; i < final_view.getChildCount(); i++) {
                                View v = final_view.getChildAt(i);
                                resetChildOnCollapse(v, visibility, v.equals(owner));
                            }
                            for (int i = 0; i < owner.getChildCount(); i++) {
                                View v = owner.getChildAt(i);
                                resetChildOnCollapse(v, visibility, v.equals(card));
                            }
                            break;
                    }
                    // Returning to WRAP_CONTENT after the animation lets the collapsed card take
                    // its natural height.
                    p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    final_view.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
        }
        viewToResize.startAnimation(a);
    }

    /**
     * Restores the collapsed images of the four icon views and records them in the matching
     * *IconRes field. The click handlers read those fields to pick settings rather than a video.
     * Other views take the new visibility, except the card itself, views tagged "symbol" and the
     * float button.
     */
    private void resetChildOnCollapse(View view, int visibility, boolean isCard) {
        if (view.getId() == R.id.wyt_gen) {
            ImageView icon = (ImageView) view;
            genIconRes = R.drawable.ic_analog;
            icon.setImageResource(R.drawable.ic_analog);
        } else if (view.getId() == R.id.wyt_arc) {
            ImageView icon = (ImageView) view;
            arcIconRes = R.drawable.bce_layout;
            icon.setImageResource(R.drawable.bce_layout);
            icon.setColorFilter(getResources().getColor(R.color.black_icon));
        } else if (view.getId() == R.id.wyt_fav) {
            favIconRes = 0;
            if (drawerSettings != null) {
                ((ImageView) view).setImageResource(favIconRes = drawerSettings.layoutIcon);
            }
        } else if (view.getId() == R.id.yt_global) {
            ImageView icon = (ImageView) view;
            icon.setColorFilter(getResources().getColor(R.color.accentColor));
            globalIconRes = android.R.drawable.ic_popup_sync;
            icon.setImageResource(android.R.drawable.ic_popup_sync);
        } else if (!isCard && !"symbol".equals(view.getTag()) && view.getId() != R.id.buttonFloat) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Mirrors resetChildOnCollapse: the four icons switch to the video image and the *IconRes
     * fields record it, so a tap on them now opens a video.
     */
    private void showChildOnExpand(View card, int visibility, View view) {
        if (view.getId() == R.id.wyt_gen) {
            ImageView icon = (ImageView) view;
            genIconRes = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (view.getId() == R.id.wyt_arc) {
            ImageView icon = (ImageView) view;
            icon.clearColorFilter();
            // Image tint lists exist from API 21 on; clearing both the colour filter and the tint
            // lets the video image show its own colours.
            if (Build.VERSION.SDK_INT >= 21) {
                icon.setImageTintList(null);
            }
            arcIconRes = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (view.getId() == R.id.wyt_fav) {
            ImageView icon = (ImageView) view;
            favIconRes = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (view.getId() == R.id.yt_global) {
            ImageView icon = (ImageView) view;
            icon.clearColorFilter();
            globalIconRes = R.drawable.youtube;
            icon.setImageResource(R.drawable.youtube);
        } else if (!view.equals(card) && !"symbol".equals(view.getTag()) && view.getId() != R.id.buttonFloat) {
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void hideGoProItem() {
        super.hideGoProItem();
        updatePremiumViews();
    }
    @Override
    protected void restoreGoProItem() {
        super.restoreGoProItem();
        updatePremiumViews();
    }
    /**
     * For an external watch, opens this app's store page. Watch builds below 9896 need
     * AccountHelper to start it. For newer builds a direct start is tried first, and if that
     * throws, it retries without the browsable category. Otherwise the wear companion app is
     * opened.
     */
    public void openMarketForUpdate (final boolean externalWatch, final int wear_version) {
        if (externalWatch) {
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending");
            if (wear_version<9896)
                AccountHelper.startActivityWithReceiver(context, intent, null);
            else
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                            .setPackage("com.android.vending"));
                }
        } else
            BubbleHelper.openWearApp(context);
    }
    @SuppressLint("SetTextI18n")
    public void syncWearSettings () {
        // Recording the sync time hides the disconnected item here and in every later visibility
        // check.
        lastWearSync = System.currentTimeMillis();
        if (optionsMenu!=null)
            optionsMenu.findItem(R.id.disconnected).setVisible(false);
        // A changed watch model is stored and briefly shown as a toast.
        if (!wearModel.equals(prefs.getString("wearmodel", "x"))) {
            wearModel = prefs.getString("wearmodel", "x");
            prefs.getBoolean("light_sensor", true);
            Toast.makeText(context, wearModel, Toast.LENGTH_LONG).show();
        }
        // version_diff is the watch version modulo 50000, and versions 9890 to 9899 count as
        // matching. Example: wearVersion 109880 gives 9880, 9880/10 = 988, so the dialog is
        // offered. Since 109880 > 100000 it is treated as standalone, and 9880 < 9896 selects the
        // standalone wording.
        final int version_diff = prefs.getInt("wearVersion", 7070)%50000;
        // Muting stores version_diff + 9896, so the mute applies only to that exact watch version
        // and a later mismatch prompts again.
        if (version_diff / 10 != 989 && prefs.getInt("mute_diff_version", -1)!=version_diff+9896) try {
            boolean standAlone = prefs.getInt("wearVersion", 7070)>100000;
            // Non-standalone watches are prompted only when the phone app was last updated more
            // than 3 minutes (180,000 ms) ago, which skips the prompt right after a phone update.
            if (standAlone || System.currentTimeMillis()-packageManager.getPackageInfo(getPackageName(), 0).lastUpdateTime>3*60*1000) {
                try {
                    if (versionDialog!=null) versionDialog.dismiss();
                } catch (Exception ignored) {
                }
                final boolean final_standAlone = standAlone;
                View root = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.different_version, null);
                TextView message = (TextView) root.findViewById(R.id.message);
                message.setText(getText(standAlone?(version_diff<9896?R.string.different_version_standalone:R.string.different_version_phone):R.string.different_version_prompt) +"?");
                ((CheckBox)root.findViewById(R.id.mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SafeEditor editor = prefs.edit();
                        editor.putIntSafe("mute_diff_version", isChecked?version_diff+9896:0);
                        editor.apply();
                    }
                });
                versionDialog = new AlertDialog.Builder(context).setTitle(R.string.different_version)
                        .setView(root)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openMarketForUpdate(final_standAlone, version_diff);
                            }
                        }).setNegativeButton(android.R.string.no, null).setIcon(R.drawable.wear_pro).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // During a watch restore the settings fragment is not refreshed.
        if (prefs.getInt("restore_watch", 0)==0)
            refreshWearFragment();
        // These four booleans are paired by index with their defaults, so "swipes" defaults to
        // true and "wf_large_card" to false.
        String[] keys = new String[]{"swipes", "wf_large_card", "wf_solid_card", "transparent_ambient"};
        boolean[] wear_defaults = new boolean[]{true, false, true, false};
        for (int pi = 0; pi<keys.length; pi++)
            wearSync.putItem(new KeyValue(keys[pi], prefs.getBoolean(keys[pi], wear_defaults[pi])));

        // Ambient brightness defaults to the opposite of the light sensor setting.
        wearSync.putItem(new KeyValue("ambient_brightness", prefs.getBoolean("ambient_brightness", !prefs.getBoolean("light_sensor", true))));

        wearSync.putItem(new KeyValue("increased_vibration", prefs.getInt("increased_vibration", 0)));

        // Background colours are sent only when the user has set them, so the watch keeps its own
        // default otherwise.
        if (prefs.contains("bg_favorites"))
            wearSync.putItem(new KeyValue("bg_favorites", prefs.getInt("bg_favorites", Color.BLACK)));
        if (prefs.contains("bg_archive"))
            wearSync.putItem(new KeyValue("bg_archive", prefs.getInt("bg_archive", Color.BLACK)));

        // Every stored setting key is sent. A value stored with the wrong type throws
        // ClassCastException and is removed from prefs instead of being sent.
        for (int k = 0; k< AppSettings.prefKeys.length; k++)
            if (prefs.contains(AppSettings.prefKeys[k])) {
                try {
                    wearSync.putItem(new KeyValue(AppSettings.prefKeys[k], prefs.getBoolean(AppSettings.prefKeys[k], AppSettings.prefDefaults[k])));
                } catch (ClassCastException e) {
                    SafeEditor edit = prefs.edit();
                    edit.removeKey(AppSettings.prefKeys[k]);
                    edit.apply();
                }
            }
        for (int k = 0; k< AppSettings.flagKeys.length; k++)
            if (prefs.contains(AppSettings.flagKeys[k])) {
                try {
                    wearSync.putItem(new KeyValue(AppSettings.flagKeys[k], prefs.getBoolean(AppSettings.flagKeys[k], AppSettings.flagValues[k])));
                } catch (ClassCastException e) {
                    SafeEditor edit = prefs.edit();
                    edit.removeKey(AppSettings.flagKeys[k]);
                    edit.apply();
                }
            }

        if (prefs.contains("charger_rotation"))
            wearSync.putItem(new KeyValue("charger_rotation", prefs.getString("charger_rotation", "6")));

        // cloud_edit is always sent as 0.
        wearSync.putItem(new KeyValue("cloud_edit", 0));

        if (prefs.contains("other_side"))
            wearSync.putValue("other_side", prefs.getInt("other_side", 0));

        if (prefs.contains("whats_new"))
            wearSync.putValue("whats_new", prefs.getString("whats_new", "2.99"));

        try {
            wearSync.putValue("install_time", packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // From API 23, when notification policy access has not been granted, the ring mode bubble
        // is sent with size 0.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            NotificationManager n = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            if (!n.isNotificationPolicyAccessGranted())
                wearSync.putValue("size.ringmode_bubble", 0.0F);
        }

        // The two info rows are sent with their colours, sizes, shifts and date format patterns.
        // Row 1 defaults to "MMMM d" and row 2 to "h:mm".
        for (int i = 1; i <= 2; i++) {
            wearSync.putValue("info_color"+i, prefs.getInt("info_color"+i, 0xFFFFFF));
            wearSync.putValue("info_color_amb"+i, prefs.getInt("info_color_amb"+i, -1));
            wearSync.putValue("info_size"+i, prefs.getInt("info_size"+i, -35));
            wearSync.putValue("info_shift18"+i, prefs.getInt("info_shift18"+i, AppSettings.limit));
            wearSync.putValue("info_shift20"+i, prefs.getInt("info_shift20"+i, AppSettings.limit));
            wearSync.putValue("info_shift1"+i, prefs.getInt("info_shift1"+i, AppSettings.limit));
            wearSync.putValue("info_cont"+i, prefs.getString("info_cont"+i, i==1?"MMMM d":"h:mm"));
        }
        // The format history is one string with a ♥ between patterns.
        wearSync.putValue("info_history", prefs.getString("info_history", "h:mm a♥"+"MMMM d♥"+"EEEE♥"+"H:mm♥"+"MM/dd♥"+"EEE, MMM d"));
        wearSync.putItem(new KeyValue("got_from_phone", Boolean.TRUE));

        // In wizard mode setupDialog and noWearDialog are the same dialog. Clearing noWearDialog
        // first skips the second block, and setupDialog stays set so final_wearWizard below is
        // true. A plain no-wear dialog is closed by the second block, which clears both fields.
        if (setupDialog != null) try {
            noWearDialog = null;
            setupDialog.dismiss();
        } catch (Exception ignored) {
        }
        if (noWearDialog != null) try {
            noWearDialog.dismiss();
            noWearDialog = null;
            setupDialog = null;
        } catch (Exception ignored) {
        }
        // After the first sync of a wizard or restore, the cloud setup opens automatically once
        // the status items have been sent.
        final boolean final_wearWizard = (setupDialog != null || prefs.getInt("restore_watch", 0)>0);
        wearSync.syncItems("/status", final_wearWizard?new Runnable() {
            @Override
            public void run() {
                showCloudSetup(null, false);
            }
        }:null);
    }
    /**
     * Called when the wear connection is up, and again from onResume when the last sync is more
     * than 10 seconds old. UI work is posted to the UI thread; the receiver setup and the fetch
     * request run on the calling thread.
     */
    @Override
    protected void onServiceReady () {
        serviceReady = true;
        super.onServiceReady();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHiddenNavItems();
                if (optionsMenu!=null)
                    optionsMenu.findItem(R.id.disconnected).setVisible(!noWearApp);
                updatePremiumViews();
                // Above API 22, with a wear app present and neither location permission granted,
                // the user is asked once. Ignore stores denied_location so the dialog stays away.
                if (Build.VERSION.SDK_INT>22 && !noWearApp && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    if (!prefs.getBoolean("denied_location", false))
                        try {
                            final View root = LayoutInflater.from(context).inflate(R.layout.sunrise_brightness_permission, null);
                            new AlertDialog.Builder(context).setTitle(R.string.permission)
                                .setView(root)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(context, GetLocationPermission.class).putExtra("invalidate_all", ((CheckBox)root.findViewById(R.id.request_all)).isChecked()));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SafeEditor edit = prefs.edit();
                                    edit.putBooleanSafe("denied_location", true);
                                    edit.apply();
                                    dialog.dismiss();
                                }
                            }).setIcon(R.drawable.ic_sun).show();
                        } catch (Exception e) {e.printStackTrace();}
                } else {
                    // Every other case resets denied_location, so the prompt can return if
                    // permission is revoked later.
                    SafeEditor edit = prefs.edit();
                    edit.putBooleanSafe("denied_location", false);
                    edit.apply();
                }
            }
        });

        // Created only when no receiver is pending. On its first broadcast it passes itself to
        // broadcastManager.unregisterReceiver and clears the field, so a later onServiceReady builds a new one. It
        // then syncs settings and starts the battery and weather services.
        if (settingsReceiver==null) {
            broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            settingsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    try {
                        broadcastManager.unregisterReceiver(settingsReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    settingsReceiver = null;
                    syncWearSettings();
                    SharedUtils.startServiceCompat(context, new Intent(context, BatteryMonitor.class));
                    SharedUtils.startServiceCompat(context, new Intent(context, WeatherService.class));
                }
            };
            broadcastManager.registerReceiver(settingsReceiver, new IntentFilter("dyna.logix.bookmarkbubbles_wear_settings"));
        }
        // During a restore, the phone's settings are pushed at once. Otherwise the watch is sent
        // /fetch_settings, and the sync waits for the receiver above.
        if (prefs.getInt("restore_watch", 0)>0 )
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    syncWearSettings();
                }
            });
        else
            wearSync.sendMessage("/fetch_settings");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawer, menu);
        optionsMenu = menu;
        optionsMenu2 = menu;
        // Before the service is ready the disconnected item keeps its menu default. After that it
        // shows only when a wear app exists, no sync has happened and a watch model is known.
        if (serviceReady || noWearApp) optionsMenu.findItem(R.id.disconnected).setVisible(!noWearApp && lastWearSync==0 && prefs.contains("wearmodel"));
        return true;
    }

    /**
     * If the navigation menu cannot be reached yet, the two items are made visible in one retry
     * 1.5 seconds later.
     */
    public void showHiddenNavItems () {
        try {
            navigationView.getMenu().findItem(R.id.nav_cloud_edit).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_wear_contacts).setVisible(true);
        } catch (Exception ignored) {
            handler.postDelayed(new Runnable() {@Override public void run() { try {
                navigationView.getMenu().findItem(R.id.nav_cloud_edit).setVisible(true);
                navigationView.getMenu().findItem(R.id.nav_wear_contacts).setVisible(true);
            } catch (Exception e) {e.printStackTrace();}}}, 1500);
        }
    }
    /**
     * Outside the premium page a buy button just switches to it. On the page, the argument is 2
     * for the wear buttons and 1 for the widget buttons. The main button passes 3, or 7 while the
     * loyalty note is visible.
     */
    public void upgradeApp(View view) {
        if (currentNav!=R.id.nav_premium) {
            onNavigationItemSelected(null);
            return;
        }
        switch (view.getId()) {
            case R.id.bGoPro:
                View loyalty = findViewById(R.id.loyalty);
                showBeforeBuyDialog(loyalty!=null && loyalty.getVisibility()==View.VISIBLE?7:3);
                break;
            case R.id.bGoProWear2:
            case R.id.bGoProWear:
                showBeforeBuyDialog(2);
                break;
            case R.id.bGoProWidget2:
            case R.id.bGoProWidget:
                showBeforeBuyDialog(1);
                break;
        }
    }
    public void switchPremium(View view) {
        NavigationView v = navigationView;
        navigateTo(R.id.nav_premium);
        v.setCheckedItem(R.id.nav_premium);
    }
    public void tasker_tube (View v) {
        showLicenseTroubleshoot(null, R.string.video_tasker, "T");
    }

    /**
     * Toggles the plugin controls only between VISIBLE and INVISIBLE. A GONE state is left alone,
     * and the tapped view gets or loses the card background to match.
     */
    public void ToggleBuyPlugin (View view) {
        View controls = findViewById(R.id.stand_controls);
        if (controls==null) return;
        if (controls.getVisibility()==View.INVISIBLE) {
            controls.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.color.transparent_card);
        } else
            if (controls.getVisibility()==View.VISIBLE) {
                controls.setVisibility(View.INVISIBLE);
                view.setBackground(null);
            }
    }

    public void showNoWearDialog() {
        showNoWearDialog(false);
    }

    /**
     * Every button and cancel clears noWearDialog, so syncWearSettings does not dismiss a dialog
     * the user already closed. Retry reconnects only if the service is not ready. In wizard mode
     * the dialog is also kept as setupDialog, which makes the next sync continue into cloud setup.
     */
    public void showNoWearDialog(boolean wizard) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.no_wear_device)
                .setNegativeButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        noWearDialog = null;
                        openLink(R.string.help_wear_link);
                    }
                }).setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        noWearDialog = null;
                        if (!serviceReady)
                            connectWearService();
                    }
                }).setPositiveButton(R.string.title_wear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        BubbleHelper.openWearApp(context);
                        noWearDialog = null;
                    }
                }).setMessage(R.string.no_wear_connection)
                .setIcon(R.drawable.wear_pro).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        noWearDialog = null;
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                BubbleHelper.fixButtonRowLayout(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
        // A reconnect starts right away, so a successful sync can close this dialog on its own.
        if (!serviceReady) {
            try {
                connectWearService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noWearDialog = dialog;
        if (wizard)
            setupDialog = dialog;
    }

    /**
     * Widget and cloud list pages hide ads once iap bit 1 is set; every other page hides them once
     * bit 2 is set. An ad is requested only when ads are enabled and this page has no ad yet.
     * Example: nav_wear with iap=2 ends with adView null and no request.
     */
    @Override
    protected void loadAdView() {
        AdView view;
        try {
            view = (AdView) findViewById(R.id.adView);
            adView = view;
        } catch (Exception e) {
            return;
        }
        if (view == null) {
            adNavId = -1;
            adView = null;
            return;
        }
        int nav = currentNav;
        if (nav != widgetNavId && nav != R.id.nav_cloud_list && nav != R.id.nav_cloud_list2) {
            if ((iap & 2) != 0) {
                adView = null;
                return;
            }
        } else if ((iap & 1) != 0) {
            adView = null;
            return;
        }
        if (adsEnabled && adNavId != nav) {
            try {
                view.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
                adNavId = currentNav;
                DrawerLayout layout = drawerLayout;
                if (layout != null && !landscape && adDrawerListener == null) {
                    // Registered once, in portrait only. Its onDrawerSlide callback makes the ad invisible
                    // while the offset is above 0, and visible again at 0, unless the ad is GONE.
                    layout.addDrawerListener(adDrawerListener = new DrawerLayout.DrawerListener() {
                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            if (adView != null && adView.getVisibility() != View.GONE)
                                adView.setVisibility(slideOffset > 0.0F ? View.INVISIBLE : View.VISIBLE);
                        }

                        @Override
                        public void onDrawerStateChanged(int newState) {
                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // adView stays non-null only while an ad is loaded for the current page; every other path
        // clears it.
        adView = null;
    }

    public void WearMiniLauncher(View view) {
        // wml_disabled is stored as soon as the dialog opens, whichever button the user presses.
        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("wml_disabled", true);
        edit.apply();
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.wear_mini_launcher)
                .setIcon(R.drawable.action_wml)
                .setMessage(R.string.disable_wml_text)
                .setPositiveButton(R.string.wear_mini_launcher, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        try {
                            context.startActivity(packageManager.getLaunchIntentForPackage("com.npi.wearminilauncher"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                BubbleHelper.fixButtonRowLayout(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * Tapping a closed card's title expands it and collapses the previously open one. Tapping the
     * open title collapses it, clears openCardId and schedules the drawer reminder. Example: with
     * A open, tapping B expands B, sets openCardId to B and collapses A; tapping B again collapses
     * B and sets openCardId to 0.
     */
    public void showHide(View view) {
        if (view == null) return;
        View prev = findViewById(openCardId);
        handler.removeCallbacks(drawerReminder);
        if (openCardId != view.getId())
            animateCardHeight(view, View.VISIBLE);
        else
            handler.postDelayed(drawerReminder, 1500);
        openCardId = openCardId!=view.getId()?view.getId():0;
        if (prev!=null) animateCardHeight(prev, View.GONE);

        // The open card is saved under show_card on the wear page and under show_cardwidgets on
        // the widgets page; currentCardId reads the same keys back.
        if (currentNav==R.id.nav_wear) {
            SafeEditor edit = prefs.edit();
            edit.putIntSafe("show_card", view.getId());
            edit.apply();
        }
        if (currentNav==widgetNavId) {
            SafeEditor edit = prefs.edit();
            edit.putIntSafe("show_card"+(currentNav==widgetNavId?"widgets":""), view.getId());
            edit.apply();
        }
        // The rest re-applies easy mode to whichever views this fragment has. Many checks only
        // touch views that are currently visible, so views hidden for other reasons stay hidden.
        View v = findViewById(R.id.easy_apps);
        if (v!=null&&v.getVisibility()==View.VISIBLE) v.setVisibility(easy ?View.GONE:View.VISIBLE);

        v = findViewById(R.id.easy_face);
        if (v!=null&&v.getVisibility()==View.VISIBLE &&drawerSettings!=null) v.setVisibility(easy? View.GONE:View.VISIBLE);

        v = findViewById(R.id.active_hint);
        if (v!=null) v.setVisibility(easy ? View.VISIBLE:View.GONE);

        v = findViewById(R.id.easy_global1);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            v.setVisibility(easy ?View.GONE:View.VISIBLE);
            v = findViewById(R.id.easy_global2);
            if (v!=null) v.setVisibility(easy ?View.GONE:View.VISIBLE);
        }

        v = findViewById(R.id.wear_drawer_instruction);
        if (v!=null) v.setVisibility(easy ? View.VISIBLE:View.GONE);

        v = findViewById(R.id.cb2xTap);
        // The double tap option stays visible in easy mode when double tap is off and the pencil
        // is hidden, so a user who turned both off can still undo it.
        if (v!=null) v.setVisibility(((v.getVisibility()==View.VISIBLE&&!easy) || (!prefs.getBoolean("double_tap", true) && prefs.getBoolean("hidden_pencil", false)))?View.VISIBLE:View.GONE);

        v = findViewById(R.id.easy_tweaks);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            v.setVisibility(easy ?View.GONE:View.VISIBLE);
            findViewById(R.id.expert_title).setVisibility(easy ?View.GONE:View.VISIBLE);
        }

        v = findViewById(R.id.cbHideIcons);
        // In easy mode the hide icons option remains only when it is already on.
        if (v!=null) v.setVisibility((v.getVisibility()==View.VISIBLE&&(!easy ||prefs.getBoolean("hide_theme_icons", false)))?View.VISIBLE:View.GONE);

        v = findViewById(R.id.no_bubble_group);
        if (v!=null) v.setVisibility(easy ? View.GONE:View.VISIBLE);

        v = findViewById(R.id.cbMinuteColor);
        // The minute colour option needs expert mode and an active watch face; with no wear
        // fragment loaded, only the mode matters.
        if (v!=null) v.setVisibility(!easy && (drawerSettings==null || drawerSettings.watchFaceActive)?View.VISIBLE:View.GONE);

        v = findViewById(R.id.cbStationary);
        if (v!=null) v.setVisibility(easy ? View.GONE:View.VISIBLE);

        v = findViewById(R.id.easy_widgets_how);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            v.setVisibility(easy ? View.VISIBLE:View.GONE);
            // The troubleshooting link shows in expert mode or once looks_ok_first is set.
            findViewById(R.id.trouble).setVisibility(prefs.getBoolean("looks_ok_first", false) || !easy ?View.VISIBLE:View.GONE);
        }
        v = findViewById(R.id.ambient_hollow);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            v = findViewById(R.id.ambient_clock_only);
            v.setVisibility(!easy || ((RadioButton)v).isChecked() ?View.VISIBLE:View.GONE);
        }

        v = findViewById(R.id.cbBigClock);
        // With the big clock on, the favourite group is hidden as one unit.
        if (v!=null&&v.getVisibility()==View.VISIBLE&&drawerSettings!=null) setFavGroupVisibility(((CheckBox)v).isChecked());

        // Wear pages contain the contacts card, while the widget pages have the easy how-to
        // instead, so only one of these branches applies to a given fragment.
        v = findViewById(R.id.card_contacts);
        if (v!=null) {
            v.setVisibility(easy ? View.GONE:View.VISIBLE);
            v = findViewById(R.id.card_contacts2);
            if (v!=null) v.setVisibility(easy ? View.GONE:View.VISIBLE);
        } else {
            v = findViewById(R.id.easy_how);
            if (v!=null&&v.getVisibility()==View.VISIBLE)
                v.setVisibility(easy ? View.VISIBLE:View.GONE);
        }
        v = findViewById(R.id.backgrounds);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            // Background options are hidden while style_apply is on, and the font option follows
            // whether auto apply is enabled.
            v.setVisibility(prefs.getBoolean("style_apply", true) ? View.GONE : View.VISIBLE);
            findViewById(R.id.cbUseFont).setVisibility(findViewById(R.id.cbAutoApply).isEnabled() ? View.VISIBLE : View.GONE);
        }

        if (drawerSettings!=null && drawerSettings.api26Limited)
            drawerSettings.updateApi26Hints();

        v = findViewById(R.id.app_bubbles);
        if (v!=null&&v.getVisibility()==View.VISIBLE) {
            // A single uniform colour applies when bubble mode is selected and no theme bubble
            // image exists; then both uniform rows hide. Otherwise uniform2 also hides in easy
            // mode when the ambient uniform colour is still the 0xFFFFFF default, or when full
            // clock ambient is on.
            boolean uniform = ((RadioButton)findViewById(R.id.mode_bubbles)).isChecked() && !wearThemeBubbleExists;
            findViewById(R.id.uniform).setVisibility(uniform ?View.GONE:View.VISIBLE);
            if (!uniform) uniform = easy && drawerSettings!=null && drawerSettings.getIntPref("cf_uniform_color_amb",0xFFFFFF)==0xFFFFFF;
            findViewById(R.id.uniform2).setVisibility(!uniform && !prefs.getBoolean("full_clock_ambient", false) ?View.VISIBLE:View.GONE);
        }
        v = findViewById(R.id.rotate_charge);
        if (v!=null&&v.getVisibility()==View.VISIBLE && hideRotateCharge)
            v.setVisibility(View.GONE);

        v = findViewById(R.id.long_limited);
        if (v!=null) v.setVisibility(easy ?View.GONE:View.VISIBLE);

        v = findViewById(R.id.cbAutoBright);
        // Auto brightness is kept only for watch models whose name contains "360".
        if (v!=null&&v.getVisibility()==View.VISIBLE&&!wearModel.contains("360"))
            v.setVisibility(View.GONE);
        v = findViewById(R.id.cbHighResIcons);
        if (v!=null&&v.getVisibility()==View.VISIBLE&&!highResIconsSupported)
            v.setVisibility(View.GONE);
        v = findViewById(R.id.cbWidgetAnimated);
        if (v!=null&&v.getVisibility()==View.VISIBLE&& !widgetAnimated)
            v.setVisibility(View.GONE);
    }

    /**
     * Each time a fragment finishes building: openCardId is preset to the premium title, so the
     * stored card is treated as a new tap and expanded, and a present premium card is collapsed.
     * Pending "go" targets are then handled. The cloud edit and contacts items load the wear
     * fragment and are shown as the wear page with the matching setup opened.
     */
    @Override
    public void onReady() {
        openCardId = R.id.title_premium;
        updatePremiumViews();
        showHide(findViewById(currentCardId()));
        openRequestedCard();
        onFragmentReady();
        if (currentNav == R.id.nav_cloud_edit || currentNav == R.id.nav_wear_contacts) {
            navigationView.setCheckedItem(R.id.nav_wear);
            showCloudSetup(null, currentNav == R.id.nav_wear_contacts);
            currentNav = R.id.nav_wear;
        }
        loadAdView();
    }

    /**
     * A null item means the premium page, which openPremium relies on. Both branches navigate; the
     * portrait branch also calls drawerLayout.closeDrawer(Gravity.START) when drawerLayout.isDrawerOpen(Gravity.START)
     * is true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle item selection
        selectedNavItem = item==null?R.id.nav_premium:item.getItemId();
        if (!landscape && drawerLayout.isDrawerOpen(Gravity.START)) {
            navigateTo(selectedNavItem);
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            navigateTo(selectedNavItem);
        }
        return true;
    }
    /**
     * With a view, drawerLayout.openDrawer is called, the matching nav item is checked after 500 ms, and in
     * portrait drawerLayout.closeDrawer runs after 980 ms. Contacts or the app list then open after 700 ms.
     * With a null view every pending handler callback is dropped first, including the drawer
     * reminder, and the target opens after 280 ms.
     */
    public void showCloudSetup (final View v, final boolean contacts) {
       if (v!=null) {
           if (!landscape) drawerLayout.openDrawer(Gravity.START);
           handler.postDelayed(new Runnable() {@Override public void run() {navigationView.setCheckedItem(contacts?R.id.nav_wear_contacts:R.id.nav_cloud_edit);}}, 500);
       }
        if (drawerSettings!=null) {
            if (v==null)
                handler.removeCallbacksAndMessages(null);
            if (!landscape && v!=null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }, 980);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawerSettings!=null) {
                        if (contacts)
                            wearContacts(v);
                        else {
                            // Opening the app list ends the setup wizard, so both dialog
                            // references are cleared and a later sync does not reopen setup.
                            setupDialog = null;
                            noWearDialog = null;
                            drawerSettings.openAppList(v);
                        }
                    }
                }
            }, v==null?280:700);
        }
    }

    /**
     * Explains a Pro feature: owners of the matching purchase (bit 2 for the watch, bit 1 for the
     * widgets) just get its name as a message, everyone else the purchase prompt for it.
     */
    public void showFeatureInfo(int featureRes, boolean wear) {
        if ((iap & (wear ? 2 : 1)) != 0)
            BubbleHelper.showMessageRes(context, featureRes, drawerLayout);
        else
            openGoPro(featureRes, wear);
    }

    /**
     * Shows the watch page with its theme card open, for example to remove a theme bubble before
     * its theme can go. With bubbles set, the cloud editor, where theme bubbles are removed, opens
     * as well.
     */
    public void openStyleSettings(View v, boolean bubbles) {
        SafeEditor edit = prefs.edit();
        edit.putIntSafe("show_card", R.id.wear_style_title);
        edit.apply();
        navigationView.setCheckedItem(R.id.nav_wear);
        if (currentNav == R.id.nav_wear) {
            if (openCardId != R.id.wear_style_title)
                showHide(findViewById(R.id.wear_style_title));
        } else
            navigateTo(R.id.nav_wear);
        if (bubbles)
            showCloudSetup(v, false);
    }

    /**
     * Navigating to the current item does nothing. Cloud edit or contacts requested while the wear
     * page is shown open their setup on the existing fragment and keep currentNav unchanged.
     */
    private void navigateTo(int item) {
        if (item==currentNav) return;
        if ( (item==R.id.nav_cloud_edit || item==R.id.nav_wear_contacts) && currentNav == R.id.nav_wear) {
            showCloudSetup(null, item==R.id.nav_wear_contacts);
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // All fragment references are cleared before the switch, so clicks never reach a fragment
        // that is being replaced.
        widgetFragment = null;
        cloudFragment = null;
        drawerSettings = null;
        if (optionsMenu!=null)
            optionsMenu.findItem(R.id.disconnected).setVisible(!noWearApp && primaryWear && prefs.contains("wearmodel") && lastWearSync==0);
        currentNav = item;
        switch(item) {
            case R.id.nav_widget:
            case R.id.nav_widget2:
                // Without stored widgets, and while showWidgetsIntro is on, the primary picker
                // appears instead. No fragment is added then and last_nav is left unchanged, but
                // currentNav still records the item.
                if (!showWidgetsIntro()) {
                    fragmentTransaction.replace(R.id.fragment_holder, widgetFragment = new WidgetSettingsFragment());
                    SafeEditor edit = prefs.edit();
                    edit.putIntSafe("last_nav", 2);
                    edit.apply();
                }
                break;
            case R.id.nav_cloud_list:
            case R.id.nav_cloud_list2:
                if (!showWidgetsIntro()) {
                    fragmentTransaction.replace(R.id.fragment_holder, cloudFragment = new CloudListFragment());
                    SafeEditor edit = prefs.edit();
                    edit.putIntSafe("last_nav", 1);
                    edit.apply();
                }
                break;

            case R.id.nav_cloud_edit:
            case R.id.nav_wear:
            case R.id.nav_wear_contacts: {
                // The three wear items share one DrawerSettings fragment; onReady then converts
                // cloud edit and contacts into the wear page.
                fragmentTransaction.replace(R.id.fragment_holder, drawerSettings = new DrawerSettings());
                SafeEditor edit = prefs.edit();
                edit.putIntSafe("last_nav", 3);
                edit.apply();
                if (optionsMenu!=null)
                    optionsMenu.findItem(R.id.disconnected).setVisible(lastWearSync==0 && prefs.contains("wearmodel"));
                break;
            }
            case R.id.nav_premium:
                fragmentTransaction.replace(R.id.fragment_holder, new PremiumFragment());
                break;
        }
        // Any exception from the commit is printed, and the previous fragment references stay
        // cleared.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The share action exists only for the cloud list.
        if (optionsMenu!=null)
            optionsMenu.findItem(R.id.share).setVisible(cloudFragment!=null);
    }
    private boolean showWidgetsIntro () {
        if (hasWidgets()) return false;
        if (!prefs.getBoolean("showWidgetsIntro", true)) return false;
        pickPrimary(null);
        return true;
    }

    private void refreshWearFragment () {
        showHiddenNavItems();
        if (drawerSettings!=null) {
            drawerSettings.hostActivity = this;
            drawerSettings.refreshSettingsUi();
        }
    }

    /**
     * Every view is looked up by id and skipped when missing, because several fragments share this
     * method and only the premium fragment has the table.
     */
    private void updatePremiumViews () {
        Boolean price_exists = (priceText!=null);
        View bGoProWear = findViewById(R.id.bGoProWear);
        if (bGoProWear!=null) {
            ((Button)bGoProWear).setText(getString(R.string.wear_pro) + ": " + wearPriceText);
            // The wear button shows once prices are known, either for widget-only buyers (iap 1)
            // with a known watch model or anywhere on the premium page. The widget button below
            // follows the same pattern for iap 2 with looks_ok_first set.
            bGoProWear.setVisibility(price_exists && (iap==1 && prefs.contains("wearmodel") || currentNav == R.id.nav_premium)?View.VISIBLE:View.GONE);
        }
        View bGoProWidget = findViewById(R.id.bGoProWidget);
        if (bGoProWidget!=null) {
            ((Button)bGoProWidget).setText(getString(R.string.widget_pro) + ": " + widgetPriceText);
            bGoProWidget.setVisibility(price_exists && ( iap == 2 && prefs.contains("looks_ok_first") || currentNav == R.id.nav_premium)?View.VISIBLE:View.GONE);
        }
        View cs = findViewById(R.id.contactSettings);
        // Contact settings are hidden once iap bit 1 is set.
        if (cs!=null) cs.setVisibility((iap&1)>0 ? View.GONE:View.VISIBLE);

        View wearSettings = findViewById(R.id.bWearSettings);
        if (wearSettings!=null) wearSettings.setVisibility(serviceReady ?View.VISIBLE:View.GONE);

        View tv = findViewById(R.id.premium_wear);
        if (tv!=null) ((TextView)tv).setText(
                getString(R.string.wear_instructions1)+((iap&2)>0?"":(" " + getResources().getString(R.string.wear_instructions1free)))
        );
        // Any purchase sets tasker_timeout to Long.MAX_VALUE.
        if (iap!=0) {
            SafeEditor edit = prefs.edit();
            edit.putLongSafe("tasker_timeout", Long.MAX_VALUE);
            edit.apply();
        }
        View upgrade_section = findViewById(R.id.upgrade_section);
        if (upgrade_section!=null) {
            // The upgrade section shows only for users with no purchase. Even so, the rest of this
            // block still fills in the table and buttons.
            upgrade_section.setVisibility(iap==0?View.VISIBLE:View.GONE);
            if (price_exists) {
                findViewById(R.id.gradient_button_back).setBackgroundResource(R.drawable.gradient);
                findViewById(R.id.upgrade_graphics).setVisibility(View.VISIBLE);
            }

            if (price_exists) {
                // A single purchase replaces its checkmark with the price of the other product's
                // button.
                if (iap == 1) {
                    View v = (findViewById(R.id.bGoProWear2));
                    ((Button)v).setText(wearPriceText);
                    v.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkmark_wear).setVisibility(View.INVISIBLE);
                }
                if (iap == 2) {
                    View v = (findViewById(R.id.bGoProWidget2));
                    ((Button)v).setText(widgetPriceText);
                    v.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkmark_widget).setVisibility(View.INVISIBLE);
                }
            }
            // The second buy button shows when prices are known and the user owns some purchase
            // other than iap 3.
            findViewById(R.id.buy2).setVisibility((price_exists && iap!=0 && iap!=3)?View.VISIBLE:View.GONE);

            TableLayout table = (TableLayout)findViewById(R.id.table);
            boolean withWear = ((price_exists || iap == 1));
            boolean withWidget = price_exists;
            // Column 2 is the wear column and column 3 the widget column; each collapses when it
            // is not offered. Each visible column gets table width / (5 − collapsed). Example:
            // wear collapsed, widget shown and an 800 px table give 200 px columns.
            table.setColumnCollapsed(2, !withWear);
            table.setColumnCollapsed(3, !withWidget);
            View col0 = findViewById(R.id.col0);
            ViewGroup.LayoutParams col0Params = col0.getLayoutParams();
            col0Params.width = table.getWidth() / (5-(withWear?0:1)-(withWidget?0:1));
            col0.setLayoutParams(col0Params);
            findViewById(R.id.col1).setLayoutParams(col0Params);
            findViewById(R.id.col2).setLayoutParams(col0Params);
            findViewById(R.id.col3).setLayoutParams(col0Params);
            findViewById(R.id.col4).setLayoutParams(col0Params);
            int highlight = getResources().getColor(R.color.premiumHighlightCol);
            // Rows 1 up to the second to last are tinted, skipping the header and the last row.
            // The tinted column matches the current tier: iap 0 → column 1, 1 → 2, 2 → 3, 3 → 4.
            // Tinting needs known prices or iap 1 or 3.
            for (int row = 0; row<table.getChildCount()-1; row++) {
                TableRow r = (TableRow)table.getChildAt(row);
                for (int col = 1; col<r.getChildCount(); col++) {
                    View c = r.getChildAt(col);
                    if (row>0&&(price_exists || iap == 1 || iap==3))
                    if (iap==1 && col==2 ||
                            iap==2 && col==3 ||
                            iap==3 && col==4 ||
                            iap==0 && col==1)
                        c.setBackgroundColor(highlight);
                }
            }
            findViewById(R.id.single_upgrades).setVisibility((price_exists)?View.VISIBLE:View.GONE);
            findViewById(R.id.top_spacing).setVisibility((price_exists || iap!=0)?View.GONE:View.VISIBLE);


            View bGoPro = findViewById(R.id.bGoPro);
            if (price_exists) {
                // A ':' in priceText marks the loyalty or sale format. The text is then shown on
                // its own and blinks; otherwise it is prefixed with the wear+widget label.
                boolean sale = priceText.contains(":");
                ((Button)bGoPro).setText(sale?priceText:(getString(R.string.wear_widget)+": " + priceText));
                if (sale)
                    bGoPro.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
                View loyalty = findViewById(R.id.loyalty);
                if (loyalty != null) {
                    // Before the fixed cutoff time the note shows the sale name; afterwards it
                    // shows whole weeks of use. Example: daysUsed 50 gives 7. The note is visible
                    // only for the sale format.
                    if (System.currentTimeMillis() < 1480114800000L)
                        ((TextView)loyalty).setText(R.string.sale_name); else
                    ((TextView)loyalty).setText(String.format(Locale.US, getString(R.string.loyalty_note), daysUsed/7));
                    loyalty.setVisibility(sale?View.VISIBLE:View.GONE);
                }
            }
            // When the activity was opened with the tasker_timeout flag, the Go Pro line keeps
            // whatever visibility it already has.
            if (getIntent()==null || !getIntent().getBooleanExtra("tasker_timeout", false))
                findViewById(R.id.lGoPro).setVisibility(iap==0 ?View.VISIBLE:View.GONE);
            ((TextView)findViewById(R.id.tGoPro)).setText(iap!=0?R.string.thank_you:R.string.pro_benefit0);
            Drawable drwTasker = null;
            // The plugin card appears only for users with no purchase and only when either of the
            // two packages is installed; getApplicationIcon throws for a missing package.
            if (iap==0) {
                try {
                    drwTasker = packageManager.getApplicationIcon("net.dinglisch.android.taskerm");
                } catch (Exception taskerPro) {
                    try {
                        drwTasker = packageManager.getApplicationIcon("net.dinglisch.android.tasker");
                    } catch (Exception ignored) {
                    }
                }
            }
            if (drwTasker==null) {
                findViewById(R.id.card_premium_tasker).setVisibility(View.GONE);
                findViewById(R.id.tasker_timer).setVisibility(View.GONE);
            } else {
                ImageView tasker_icon = (ImageView)findViewById(R.id.tasker_icon);
                tasker_icon.setImageDrawable(drwTasker);
                final SwitchCompat tasker_switch = (SwitchCompat)findViewById(R.id.tasker_switch);
                // reset a timeout that is not within 18 hours around now + 18 hours
                if ( Math.abs(prefs.getLong("tasker_timeout", 0L)-64800000L -System.currentTimeMillis())> 64800000L) {
                    SafeEditor edit = prefs.edit();
                    edit.putLongSafe("tasker_timeout", 0L);
                    edit.apply();
                    tasker_switch.setChecked(false);
                }
                // Switching on stores now + 129,600,000 ms (36 hours), the upper end of the window
                // accepted above.
                tasker_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            SafeEditor edit = prefs.edit();
                            edit.putLongSafe("tasker_timeout", 129600000L+System.currentTimeMillis());
                            edit.apply();
                        }
                    }
                });
            }
        }
    }
    /**
     * Returns false only through launchWidgetsApp, and then onCreate stops. Example: no wear
     * companion, no stored wearVersion, not unlocked, iap bit 1 set, first party, no widgets and a
     * primary choice stored gives the log "e12367km" and a hand-off with "o".
     */
    private boolean determineStartup () {
        boolean hasWearApp = (packageManager.getLaunchIntentForPackage("com.google.android.wearable.app")!=null);
        State.saveExtrasToPrefs(getIntent(), prefs);
        startupLog = new StringBuilder("e");
        // First party means the widgets package is signed with the same key as this app; most
        // hand-off paths require it.
        boolean is_first_party = packageManager.checkSignatures(getPackageName(), "dyna.logix.bookmarkbubbles.widgets") == PackageManager.SIGNATURE_MATCH;

        startupLog.append("1");
        // Even without the companion app, a watch version stored earlier means a watch was paired
        // before, so the flow continues at "4" as if the app were present.
        if (!hasWearApp) {
            startupLog.append("2");
            if (!prefs.contains("wearVersion")) {
                startupLog.append("3");
                noWearApp = true;
                // A locked install with iap bit 1 checks stored widgets before handing off, and
                // without a stored primary choice it stays here so onCreate can show the picker.
                if (!unlocked) {
                    startupLog.append("6");
                    if ((prefs.getInt("iap", 0) & 1) != 0 ) {
                        startupLog.append("7");
                        if (is_first_party) {
                            startupLog.append("k");
                            if (hasWidgets())
                                return checkWidgetsApp();
                            startupLog.append("m");
                            if (needsPrimaryChoice()) {
                                startupLog.append("n");
                                return true;
                            }
                            return launchWidgetsApp("o");
                        }
                        startupLog.append("j");
                        return true;
                    }
                }
                startupLog.append("i");

                if (is_first_party)
                    return handleWidgetFlow();
                startupLog.append("j");
                return true;
            }
        }
        startupLog.append("4");
        // A third-party widgets package, or none at all, leaves this screen in normal mode.
        if (!is_first_party) {
            startupLog.append("5");
            return true;
        }
        return handleWidgetFlow();
    }

    /**
     * For a locked install whose widgetIAP flag is still set (default true) and without iap bit 1:
     * widgetWidgets=false broadcasts hide_widgets and keeps normal mode, otherwise wear-only mode
     * may start. Every other case goes on to checkWidgetsApp.
     */
    private boolean handleWidgetFlow() {
        startupLog.append("8");
        if (!unlocked) {
            startupLog.append("9");
            if (!stateBroadcastPending && !prefs.contains("widgetIAP")) stateBroadcastPending = true;
            if (prefs.getBoolean("widgetIAP", true) && (prefs.getInt("iap", 0) & 1) == 0) {
                startupLog.append("a");
                if (!prefs.getBoolean("widgetWidgets", true)) {
                    startupLog.append("d");
                    State.broadcastIntent(context, new Intent().putExtra("hide_widgets", true));
                    return true;
                }
                return enterWearOnlyMode();
            }
        }
        return checkWidgetsApp();
    }
    /**
     * The fix-it text takes a vendor-specific path when deviceVendor is 2 or 3, and the progress
     * bits in a bit-flag pref change along the way. For 2, a system manager app opens and bit 0 is
     * cleared (&6). For 3, while bit 0 is clear a help page opens and bit 1 is cleared (&5); once
     * bit 0 is set this app's details screen opens and bit 0 is cleared. Every other view or
     * vendor goes to the video links below.
     */
    public void youtube(final View view) {
        if (view !=null && view.getId()==R.id.textTheFix)
            try {
                if (deviceVendor == 2) {
                    Intent intent = packageManager.getLaunchIntentForPackage("com.huawei.systemmanager");
                    context.startActivity(intent);
                    SafeEditor edit = prefs.edit();
                    edit.putIntSafe("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0)&6);
                    edit.apply();
                    return;
                } else
                if (deviceVendor == 3) {
                    if ((prefs.getInt("huawei_xiaomi", 0)&1)==0) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help))));
                        SafeEditor edit = prefs.edit();
                        edit.putIntSafe("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0)&5);
                        edit.apply();
                    } else {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null);
                        intent.setData(uri);
                        startActivity(intent);
                        SafeEditor edit = prefs.edit();
                        edit.putIntSafe("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0)&6);
                        edit.apply();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        // The launcher video tag selects the compatibility page that matches the API level (below
        // 25 or not); any other tag is passed on as the video position.
        if (view.getTag().toString().equals(getResources().getString(R.string.video_launcher)))
            showLicenseTroubleshoot(null, Build.VERSION.SDK_INT < 25 ?  R.string.gplus_compatibility_old : R.string.gplus_compatibility,"c");
        else
            showLicenseTroubleshoot(view.getTag(), R.string.video_link,"L");
    }
    public void old_youtube (View v) {
        showLicenseTroubleshoot(v.getTag(), R.string.old_video_link, "O");
    }
    /**
     * While the global card is collapsed its icon shows the sync image, so a tap redraws all
     * widgets instead of playing the video.
     */
    public void v5_youtube (View v) {
        if (v.getId()==R.id.yt_global && globalIconRes != R.drawable.youtube) {
            redraw_all(v);
            return;
        }
        showLicenseTroubleshoot(v.getTag(), R.string.video5, "5");
    }
    public void v206_youtube (View v) {
        if (v.getId()==R.id.yt_global && globalIconRes != R.drawable.youtube) {
            redraw_all(v);
            return;
        }
        showLicenseTroubleshoot(v.getTag(), R.string.v206_video_link, "2");
    }
    public void v630_youtube (View v) {
        // Without loaded themes, the showcase starts at a fixed position instead of the view's
        // tag.
        showLicenseTroubleshoot((drawerSettings!=null && !drawerSettings.themes.isEmpty())?v.getTag():"2m3s", R.string.themes_showcase_video, "S");
    }
    /**
     * Each card icon opens settings while collapsed and a video while expanded, decided by the
     * image recorded in the matching *IconRes field.
     */
    public void wyt_youtube (View v) {
        switch (v.getId()) {
            case R.id.wyt_arc:
                if (arcIconRes != R.drawable.youtube)
                    configClick(v); else
                    showLicenseTroubleshoot(null, R.string.video_smart_layout,"d");
                break;
            case R.id.wyt_fav:
                if (favIconRes != R.drawable.youtube)
                    AutoLayout(null); else
                    showLicenseTroubleshoot(v.getTag(), R.string.video_670_clock_dial_layout,"d");
                break;
            case R.id.wyt_gen:
                if (genIconRes != R.drawable.youtube)
                    configClick(v); else
                    v5_youtube(v);
                break;
        }
    }
    public void noWearHelp (View v) {
        openLink(R.string.help_wear_link);
    }
    public void noWearMenu (MenuItem item) {
        showNoWearDialog(false);
    }
    public void button_youtube (View v) {
        showLicenseTroubleshoot(null, R.string.video_crown,"$");
    }
    /**
     * Needs at least one stored widget. With autofit on, rescaling is enabled; its callback goes
     * to the home screen, redraws all widgets and finishes this activity. With autofit off, a
     * message points to the setting.
     */
    public void measureCloudRemoveAll(final View v) {
        if (prefs.getStringSet("widgets", new HashSet<String>()).isEmpty()) {
            BubbleHelper.showMessageRes(context, R.string.v977_no_widgets, drawerLayout);
            return;
        }
        if (prefs.getBoolean("autofit_widgets", false)) {
            BubbleHelper.enableRescale(context, new Runnable() {
                public void run() {
                    try {
                        Intent startMain = new Intent();
                        startMain.setAction(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    redraw_all(null);
                    finish();
                }
            });
            return;
        }
        BubbleHelper.showMessage(context, getString(R.string.v977_setting_off_see, getString(R.string.v977_autofit_widget), getString(R.string.compatibility_label)), drawerLayout);
    }
    public void hw_button_youtube (View v) {
        showLicenseTroubleshoot(null, R.string.video_link_remap_button,"R");
    }
    public void helpLink (View v) {
        try {
            // The view's tag must be a URL string. A wrong tag type or a missing browser is
            // silently ignored.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
            startActivity(browserIntent);
        } catch (Exception ignored) {
        }
    }
    public void getKeyApp (View v) {
        Uri uri = Uri.parse("market://details?id=dyna.logix.bookmarkbubbles.key");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
            // This activity finishes only if the store page actually started.
            finish();
        } catch (Exception ignored) {
        }
    }
    public void quick_swipe_button_youtube (View v) {
        showLicenseTroubleshoot(null, R.string.video_quick_swipe,"G");
    }
    public void note7_youtube (View v) {
        if (v.getId()==R.id.yt_global && globalIconRes != R.drawable.youtube) {
            redraw_all(v);
            return;
        }
        showLicenseTroubleshoot(null, R.string.note7, "N");
    }
    public void comaptibleWatchFace (View v) {
        openLink(R.string.compatible_watchface_url);
    }

    /**
     * Confirming shows the progress bar, disables the download button and starts a new category
     * task.
     */
    public void reloadCategories (View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.download_categories_title)
                .setMessage(R.string.download_categories_prompt)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressLoad);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        findViewById(R.id.bCategories).setEnabled(false);
                        categoryTask = new CategoryDownloadTask();
                        categoryTask.execute();
                    }
                }).setIcon(R.drawable.ic_apps);

        builder.create();
        builder.show();
    }

    /**
     * With a view, only the switch is set, checked for easy_off, and nothing is stored here. With
     * null, easy mode is read from the switch and stored. openCardId is then cleared, so showHide
     * treats the open card as newly tapped and expands it again rather than collapsing it, which
     * re-runs every visibility rule.
     */
    public void easyMode (View v) {
        SwitchCompat easySwitch = (SwitchCompat)findViewById(R.id.easy_mode);
        if (easySwitch==null) return;
        if (v!=null)
            easySwitch.setChecked(v.getId()==R.id.easy_off);
        else {
            easy = !easySwitch.isChecked();
            SafeEditor e = prefs.edit();
            e.putBooleanSafe("easy", easy);
            e.apply();
            int prev = openCardId; openCardId = 0;
            showHide(findViewById(prev));
        }
    }

    /**
     * Runs after onCreate to keep file work off the UI thread; dialogs and navigation it triggers
     * are posted back with runOnUiThread.
     */
    class StartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            File filesDir = context.getFilesDir();
            wearThemeBubbleExists = new File(filesDir, "wear_theme_bubble.png").exists();
            if (!prefs.contains("androidGo")) {
                SafeEditor edit = prefs.edit();
                // androidGo is computed only once: true above API 28 when the device has Google
                // apps.
                edit.putBooleanSafe("androidGo", Build.VERSION.SDK_INT>28 && PickPrimaryActivity.hasGoogleApps(context));
                edit.apply();
            }
            try {
                File cloudSave = new File(filesDir, "cloud.zip");
                // A leftover cloud.zip is always deleted. Users with iap bit 1 and more than one
                // widget or orphan in total are also asked to re-export, and accepting opens the
                // cloud list.
                if (cloudSave.exists()) {
                    cloudSave.delete();
                    if ((iap&1)!=0 && prefs.getStringSet("widgets", new HashSet<String>()).size() + prefs.getStringSet("orphans", new HashSet<String>()).size() >1 )
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BubbleHelper.showConfirmDialog(context, R.string.reexport_important, R.string.reexport, R.drawable.google_drive, new Runnable() { @Override public void run () {
                                    selectedNavItem = R.id.nav_cloud_list;
                                    navigateTo(R.id.nav_cloud_list);
                                    }
                                });
                            }
                        });
                }
                // Temporary "BubbleCloud " files older than 2 hours (7,200,000 ms) are deleted.
                File[] list = filesDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith("BubbleCloud ");
                    }
                });
                long now = System.currentTimeMillis();
                int length = list.length;
                for (int i = 0; i < length; i++) {
                    File file = list[i];
                    if (now - file.lastModified() > 7200000L)
                        file.delete();
                }
                // The location plugin broadcast is sent only with a wear app present, with
                // ignore_loc_plugin turned off and with a plugin newer than 499 installed.
                if (noWearApp) return null;
                if (!prefs.getBoolean("ignore_loc_plugin", true) && BubbleHelper.isPackageNewer(context, "dyna.logix.summary", 499))
                    sendBroadcast(new Intent("dyna.location").setPackage("dyna.logix.summary").putExtra("tag", "s").putExtra("package", "dyna.logix.bookmarkbubbles"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Looks up and caches a category for every launcher activity. Progress runs from 0 to total =
     * count − 1, so with 11 apps the bar's maximum is 10. Each item posts an increment to the UI
     * thread, where the posted count minus one is shown, so the last post fills the bar.
     */
    private class CategoryDownloadTask extends AsyncTask<Void, Void, Void> {
        int progress;

        int total;
        boolean completed = false;

        @Override
        protected Void doInBackground(Void... params) {
            BookmarkDatabase db = new BookmarkDatabase(context);
            try {
                final Intent main_filter = new Intent(Intent.ACTION_MAIN, null);
                main_filter.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> applicationsToLoad = packageManager.queryIntentActivities(main_filter, 0);
                total = applicationsToLoad.size()-1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressLoad);
                        if (progressBar==null) return;
                        progressBar.setVisibility(View.VISIBLE);
                        findViewById(R.id.bCategories).setEnabled(false);
                        progressBar.setProgress(0);
                        progressBar.setMax(total);
                    }
                });
                final String strUnknown = getResources().getString(R.string.unknown);
                progress = 0;
                for (ResolveInfo intent : applicationsToLoad) {
                    // Cancellation is signalled by throwing NullPointerException, which the outer
                    // catch absorbs. completed therefore stays false and the "interrupted" message
                    // appears.
                    if (isCancelled()) throw new NullPointerException();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress++;
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressLoad);
                            if (progressBar==null) return;
                            progressBar.setVisibility(View.VISIBLE);
                            findViewById(R.id.bCategories).setEnabled(false);
                            progressBar.setProgress(progress -1);
                            progressBar.setMax(total);
                        }
                    });
                    // A failed lookup for one package is printed and skipped; the loop continues.
                    try {
                        db.fetchAndCacheGenre(intent.activityInfo.packageName, strUnknown);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                completed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
            // The database is closed and the task reference cleared on every path, so back press
            // no longer finds a running task.
            categoryTask = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressLoad);
                    if (progressBar==null) return;
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.bCategories).setEnabled(true);
                    BubbleHelper.showMessageRes(context, completed ?R.string.categories_downloaded:R.string.category_download_interrupted, WelcomeActivity.this.drawerLayout);
                }
            });
            // downloaded_v895 is stored only after the loop ran to the end.
            if (completed) {
                SafeEditor edit = prefs.edit();
                edit.putBooleanSafe("downloaded_v895", true);
                edit.apply();
            }
            return null;
        }
    }
    public void guideWear (View v) {
        openLink(R.string.wear_guide_link);
    }
    public void wearSettings (View v) {
        // These three buttons only send a path to the watch and tell the user to look at it;
        // nothing waits for a reply.
        wearSync.sendMessage("/start_settings");
        BubbleHelper.showMessageRes(context, R.string.check_settings_on_watch, drawerLayout);
    }
    public void wearLauncher (View v) {
        wearSync.sendMessage("/start_launcher");
        BubbleHelper.showMessageRes(context, R.string.check_launcher_on_watch, drawerLayout);
    }

    public void showWearContacts (final View v) {
        wearSync.sendMessage("/start_contacts");
        BubbleHelper.showMessageRes(context, R.string.check_contacts_on_watch, drawerLayout);
    }

    public void wearContacts (View v) {
        // Opened with a fixed widget id extra. A null view, the call made from showCloudSetup,
        // suppresses the transition animation.
        startActivity(new Intent(context, ListWearContactsActivity.class).putExtra("widget", 2147483547)
                .addFlags(v == null ? Intent.FLAG_ACTIVITY_NO_ANIMATION : 0));
    }

    public void spanok (View v) {
        // tag "1" resets onboarding state and starts recording the following tags
        String str = prefs.getString("timer_extra", "642");
        // After tag "1", tag "5" removes the delete key and stores "5" alone, replacing
        // timer_extra. Other tags are appended. Example: timer_extra "642" and tag "3" store
        // "6423". Before tag "1", the tags open videos or the purchase prompt.
        String tag = (String) v.getTag();
        if (tag.equals("1")) {
            debugUnlocked = true;
            SafeEditor edit = prefs.edit();
            edit.removeKey("whats_new");
            edit.removeKey("loved");
            edit.removeKey("feedback_given");
            edit.removeKey("show_card");
            edit.removeKey("wearmodel");
            edit.removeKey("looks_ok_first");
            edit.removeKey("show_advanced_count");
            edit.apply();
        } else if (debugUnlocked) {
            if (tag.equals("5")) {
                SafeEditor edit = prefs.edit();
                edit.removeKey("delete");
                edit.apply();
            } else {
                tag = str + tag;
            }
            SafeEditor edit = prefs.edit();
            edit.putStringSafe("timer_extra", tag);
            edit.apply();
        } else {
                    if (tag.equals("7")) v5_youtube(findViewById(R.id.yt_app_widgets)); else
                    if (tag.equals("3") && (iap & 1) > 0) {
                        v206_youtube(findViewById(R.id.yt_contacts));
                    } else if (tag.equals("3") && (iap & 1) == 0) {
                        openGoPro(R.string.feature_contact_bubbles, false);
                    } else if (tag.equals("5")) {
                            showLicenseTroubleshoot(null, R.string.video_bookmark, "Z");
                    }
        }
    }

    /**
     * Request codes 7171 and 7172 belong to the cloud list's result helper and are handled there
     * only while that fragment and its helper exist; every other result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cloudFragment != null) {
            BubbleEditDialog resultHelper = cloudFragment.selectedBubble;
            if (resultHelper != null) {
                if (requestCode == 7171) {
                    resultHelper.onImagePicked(resultCode, data);
                    return;
                }
                if (requestCode == 7172) {
                    resultHelper.onCropResult(resultCode, data);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        // Before API 21 the show-when-locked flag is added as well; from 21 only dismiss-keyguard
        // and turn-screen-on are added.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 19713 is handled here. Granting selects direct calling; refusal selects
        // dialing and shows a message. Any failure, for example the radio group being absent, is
        // printed.
        if (requestCode != 19713) return;
        try {
            RadioGroup group = (RadioGroup) findViewById(R.id.rgAction);
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            group.check(granted ? R.id.call_contact : R.id.dial_contact);
            if (!granted)
                BubbleHelper.showMessageRes(context, R.string.permission_denied, drawerLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Normal resumes do the work below; a resumeMode of 100 is consumed once and nothing else
        // happens.
        if (resumeMode == 0) {
            // The drawer is held open in landscape and unlocked in portrait, applied on every
            // resume.
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(landscape ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED, navigationView);
            // Measure or rescale mode left on from an earlier session is switched off and all
            // widgets are redrawn.
            if (prefs.getBoolean("measure_mode", false) || prefs.getBoolean("rescale", false)) {
                SafeEditor edit = prefs.edit();
                edit.putBooleanSafe("measure_mode", false);
                edit.putBooleanSafe("rescale", false);
                edit.apply();
                redraw_all(null);
            }
            // A ready connection that has not synced for 10 seconds repeats the whole
            // service-ready sequence; otherwise only the disconnected item is refreshed.
            if (serviceReady && lastWearSync < System.currentTimeMillis() - 10000L) {
                onServiceReady();
            } else
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.disconnected).setVisible(!noWearApp && primaryWear && lastWearSync == 0 && prefs.contains("wearmodel"));
            if (currentNav == R.id.nav_wear)
                navigationView.setCheckedItem(R.id.nav_wear);
        } else if (resumeMode == 100) resumeMode = 0;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pending widget redraws run when the screen is left, but not while resumeMode suppresses
        // normal handling.
        if (resumeMode == 0)
            if (needsRedraw) redraw_all(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The pending settings receiver and all handler callbacks are dropped so nothing fires
        // after destruction.
        if (settingsReceiver!=null)
            try {
                broadcastManager.unregisterReceiver(settingsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (handler!=null) handler.removeCallbacksAndMessages(null);
        settingsReceiver = null;

        if (instance2 == this) instance2 = null;
        // The ad drawer listener is passed to drawerLayout.removeDrawerListener and cleared so the destroyed
        // activity's ad view is no longer referenced.
        if (adDrawerListener != null && drawerLayout != null) {
            try {
                drawerLayout.removeDrawerListener(adDrawerListener);
                adDrawerListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first acts on an open drawer in portrait, then cancels a running category download,
        // and only then leaves the screen.
        if (!landscape && drawerLayout!=null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            try {
                if (categoryTask != null && !categoryTask.isCancelled()) {
                    categoryTask.cancel(true);
                    return;
                }
            } catch (Exception ignored) {}
            super.onBackPressed();
        }
    }
    public void showWidgetsFragment(View v) {
        // Removing the saved widget card makes currentCardId fall back to the how-to card.
        SafeEditor edit = prefs.edit();
        edit.removeKey("show_cardwidgets");
        edit.apply();
        navigationView.setCheckedItem(widgetNavId);
        navigateTo(widgetNavId);
    }
    public void compat_youtube (View v) {
        openLink(Build.VERSION.SDK_INT < 25 ?  R.string.gplus_compatibility_old : R.string.gplus_compatibility);
    }

    public void pickColor (View v) {
        // The caption colour box edits caption_color with white as its fallback. Every other
        // caller edits color and updates the shared colorBox view. Clearing removes the key and
        // shows the fallback.
        final String key = (v.getId()==R.id.captionColor?"caption_color":"color");
        final int fallback = v.getId()==R.id.captionColor?Color.WHITE:0x7f000000;
        final GradientDrawable d = (GradientDrawable)((ImageView)(v.getId()==R.id.captionColor?v:findViewById(R.id.colorBox))).getDrawable();
        AmbilWarnaDefaultDialog diag = new AmbilWarnaDefaultDialog(this, prefs.getInt(key, fallback), true, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
            @Override public void onOk(AmbilWarnaDefaultDialog dialog, int c) {
                SafeEditor edit = prefs.edit();
                edit.putIntSafe(key, c);
                edit.apply();
                d.setColor(c);
            }
            @Override public void onDefault(AmbilWarnaDefaultDialog dialog) {
                SafeEditor edit = prefs.edit();
                edit.removeKey(key);
                edit.apply();
                d.setColor(fallback);
            }
            @Override public void onCancel(AmbilWarnaDefaultDialog dialog) {
            }
        });
        diag.show();
    }
    public void tip(View v) {
        if (v.getContentDescription()!=null) {
            BubbleHelper.showSnackbar(v.getContentDescription().toString(), drawerLayout);
        }
        // The beep view also asks the wear fragment to schedule a refresh.
        if (drawerSettings!=null && v.getId() == R.id.beep) try {
            drawerSettings.scheduleRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stale blank files are removed before all widgets are refreshed. A non-null view means the
     * user asked, so a toast appears and the activity finishes. needsRedraw is cleared only when
     * no exception occurred.
     */
    public void redraw_all(View v) {
        try {
            BubbleHelper.deleteOldBlankFiles(context);
            BubbleHelper.refreshWidgets(context, -1, 0);
            if (v!=null) {
                Toast.makeText(context, R.string.action_redraw_all_feedback, Toast.LENGTH_SHORT).show();
                finish();
            }
            needsRedraw = false;
        } catch (Exception e) {e.printStackTrace();}
    }
    public void popup_youtube(View v) {showLicenseTroubleshoot(null, R.string.popup_video_link, "u");}
    public void clock_tap_youtube(View v) {
        showLicenseTroubleshoot(null, R.string.video_full_screen_clock,"C");
    }
    public void stand_youtube (View v) {
        showLicenseTroubleshoot(null, R.string.stand_up_video_link, "s");
    }
    public void textfield_youtube (View v) {
        showLicenseTroubleshoot(null, R.string.video_text_fields, "0");
    }

    public void expand(View v) {
        BubbleHelper.toggleExpandRecycler(this, v, 100);
    }

    public void calibrate(View v) {measureCloudRemoveAll(v);}

    public void viewOverviewChart (View v) {
        // In expert mode, with the wear fragment loaded and limited by API 26, the explanation
        // screen opens instead of the overview link.
        if (!easy && drawerSettings != null && drawerSettings.api26Limited) {
            startActivity(new Intent(this, Api26Explain.class).putExtra("get_helper_note", true));
            return;
        }
        openLink(prefs.getBoolean("watch_face_active", false) ? R.string.watchface_overview_link : R.string.app_drawer_methods_link);
    }

    public void configClick(View view) {
        if (drawerSettings!=null) {
            // Before any watch sync, a toast with the disconnected icon warns that changes may not
            // reach the watch; the emulator device name skips it.
            if (lastWearSync==0 && !"generic_x86".equals(Build.DEVICE))
                try {
                    Toast defaultBehavior = Toast.makeText(context, R.string.no_wear_toast, Toast.LENGTH_SHORT);
                    TextView msg = (TextView) defaultBehavior.getView().findViewById(android.R.id.message);
                    if (msg != null) {
                        msg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0, 0, 0);
                        msg.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dialog_spacing));
                    }
                    defaultBehavior.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            int id = view.getId();
            // The second-press slots long2, long7 and long9 need iap bit 2; otherwise the purchase
            // prompt opens.
            if ((id == R.id.long2 || id == R.id.long7 || id == R.id.long9) && (iap & 2) == 0) {
                openGoPro(R.string.feature_2nd_press, false);
            } else {
                drawerSettings.handleClick(view, this);
            }
        } else {
            // Without the wear fragment, clicks go to the widget fragment, or failing that to the
            // cloud list; with none loaded, nothing happens.
            if (widgetFragment!=null)
                widgetFragment.configClick(view); else
            if (cloudFragment!=null)
                cloudFragment.configClick(view);
        }
    }
    @Override
    protected void showWhatsNew(final boolean OnResume) {
        // Automatic calls stop once "9.89" has been stored. The very first launch only stores
        // "2.99" and opens the developer email. Wear-primary users see the what's-new dialog, with
        // show_card preset to the style card the first time.
        if (!OnResume) {
            if (prefs.getString("whats_new", "2.99").equals("9.89")) return;
            if (!prefs.contains("whats_new")) {
                SafeEditor edit = prefs.edit();
                edit.putStringSafe("whats_new", "2.99");
                edit.apply();
                prep_email_dev(null);
                return;
            }

            if (prefs.getBoolean("primary_wear", false) && !BubbleHelper.checkWarningOnce(prefs, "1ct")) {
                SafeEditor edit = prefs.edit();
                edit.putIntSafe("show_card", R.id.wear_style_title);
                edit.apply();
            } else {
                float fontScale = getResources().getConfiguration().fontScale;
                float hiDpiLimit = 1.3f;
                // English users with a large font scale get a language prompt instead of what's
                // new, once. The scale must be above 1.3, or above 1 on screens denser than 750
                // dpi. Example: fontScale 1.15 at 800 dpi prompts, and the same scale at 400 dpi
                // does not.
                if (language!=null && language.equals("en") && (fontScale > hiDpiLimit || (getResources().getDisplayMetrics().densityDpi > 750) && fontScale > 1f) && !BubbleHelper.checkWarningOnce(prefs, "HiDp")) {
                    BubbleHelper.showConfirmDialog(context, R.string.hiDPI_title, R.string.hiDPI_prompt, R.drawable.ic_globe, new Runnable() {
                        @Override
                        public void run() {
                            setLanguage("ie");
                        }
                    });
                    return;
                }
            }
        }

        // show_layer_hint is removed each time the dialog is about to show.
        SafeEditor edit = prefs.edit();
        edit.removeKey("show_layer_hint");
        edit.apply();
        @SuppressLint("InflateParams") View root = LayoutInflater.from(this).inflate(R.layout.whats_new, null);
        final Button coffee = (Button) root.findViewById(R.id.coffee);
        // The coffee button is shown for paying users right away. For users with no purchase it
        // stays hidden, set again after 3 seconds.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    coffee.setVisibility(iap == 0 ? View.GONE : View.VISIBLE); coffee.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCoffeeDialog();
                        }
                    });
                } catch (Exception ignored) {}
            }
        }, iap==0?3000:0);
        // The featured video is chosen for wear users, meaning wear-primary or with a stored watch
        // version, or otherwise for widget users.
        final boolean wearFlag = primaryWear || prefs.contains("wearVersion");
        ((ImageView) root.findViewById(R.id.youtube)).setImageResource(wearFlag ? R.drawable.wn_wear : R.drawable.wn_widget);
        root.findViewById(R.id.youtube_launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseTroubleshoot(null, wearFlag?R.string.video_stationary:R.string.http_clock_help, wearFlag?"0":"m");
            }
        });
        root.findViewById(R.id.tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tip also marks this version as seen before opening the linked
                // action.
                SafeEditor edit = prefs.edit();
                edit.putStringSafe("whats_new", "9.89");
                edit.apply();

                handleMenuItem(R.id.action_google_plus);
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(root)
                .setTitle(getResources().getString(R.string.whats_new) + "9.89?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing with OK marks the version as seen. Paying users who have not
                        // given feedback are also asked for it, but only on the automatic call and
                        // once daysUsed exceeds ask_later (default 3).
                        SafeEditor edit = prefs.edit();
                        edit.putStringSafe("whats_new", "9.89");
                        edit.apply();
                        if (!OnResume &&
                                iap!=0)
                            if (!prefs.getBoolean("feedback_given", false) && daysUsed>prefs.getInt("ask_later", 3))
                                feedback(null);
                    }
                }).setIcon(R.drawable.ic_main).setCancelable(true).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                BubbleHelper.fixButtonRowLayout(b);
            }
        });
        dialog.show();
    }

    /**
     * Both sets default to empty, so an install with neither key counts as having no widgets.
     */
    boolean hasWidgets() {
        return !prefs.getStringSet("orphans", new HashSet<String>()).isEmpty()
                || !prefs.getStringSet("widgets", new HashSet<String>()).isEmpty();
    }

    public void action_click(MenuItem item) {
        if (cloudFragment != null)
            cloudFragment.handleAction(item.getItemId());
    }
    /**
     * Reads the section-specific key, falling back to show_card (default 0). The stored id is
     * accepted only when this fragment has that view and it is tagged "title". Example: a card id
     * saved on the wear page is missing from the widget fragment, so the widget page falls back to
     * title_how.
     */
    int currentCardId () {
        int rv = prefs.getInt("show_card"+(currentNav==widgetNavId?"widgets":""), prefs.getInt("show_card", 0));
        if (findViewById(rv)==null || findViewById(rv).getTag()==null || !findViewById(rv).getTag().toString().equals("title")) rv = (currentNav == widgetNavId)?R.id.title_how:R.id.title_wear;

        return rv;
    }

    /**
     * Animates a view's layout height linearly, requesting layout on every frame. It stops at 90%
     * of the timeline, when a growing view switches to WRAP_CONTENT and a shrinking view keeps the
     * last height set.
     */
    public class HeightAnimation extends Animation {
        public View view;
        private int startHeight;
        private int delta;

        public HeightAnimation(View view, int startHeight, int endHeight) {
            this.view = view;
            this.startHeight = startHeight;
            this.delta = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: start 200, end 1000 (delta 800); at 0.5 the height is 600, and from 0.9 the
            // view wraps its content. For a shrink from 200 to 40, the height is 120 at 0.5.
            if (interpolatedTime < 0.9) {
                view.getLayoutParams().height = (int) (startHeight + delta * interpolatedTime);
            } else {
                if (delta > 0) {
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                cancel();
            }
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's bounds.
            return true;
        }
    }
}
