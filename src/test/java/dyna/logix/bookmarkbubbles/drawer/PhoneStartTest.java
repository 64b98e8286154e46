/*
 * Exercises the phone launcher, drawer.WelcomeActivity, under Robolectric: a first run that hands
 * over to PickPrimaryActivity and back, the drawer pages, the "go" deep-link extra, and the
 * premium page with a stub billing service bound in. Several tests seed prefs first with
 * afterFirstRun. Started activities are read from the shadow application's queue, and page() idles
 * the main looper before reading the fragment in R.id.fragment_holder so pending transactions have
 * committed. withText and waitFor are static and are also used by CloudListTest.
 */
package dyna.logix.bookmarkbubbles.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.material.navigation.NavigationView;
import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone launcher (drawer.WelcomeActivity): first run, its drawer pages, deep links and the premium page. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
    }

    /**
     * Searches depth-first in child order for a shown TextView whose text equals the given text,
     * ignoring case; returns the first such view, or null when there is none.
     */
    static View withText(View v, String text) {
        // isShown fails for a view that is hidden itself or sits under a hidden parent, so text on
        // a page that isn't on screen is not matched.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Polls up to 2000 rounds of main-looper idle plus a 10 ms sleep, then asserts the condition
     * once more so a timeout fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Drains the started-activity queue until an intent whose component is in this app's package
     * appears; intents with no component or another package are consumed and lost, and null means
     * the queue ran dry.
     */
    Intent nextOwnActivity() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) return next;
        return null;
    }

    static Fragment page(WelcomeActivity a) {
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // page now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    WelcomeActivity open(Intent intent) {
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    WelcomeActivity deepLink(int go) {
        return open(new Intent(app, WelcomeActivity.class).putExtra("go", go));
    }

    /** What the intro leaves after the phone was picked, with a watch known from before. */
    void afterFirstRun() {
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false).putInt("wearVersion", 1).commit();
    }

    /** The Wear OS companion app is installed, so the intro offers the watch. */
    void installWearApp() throws Exception {
        // Registers a MAIN/LAUNCHER activity for the companion package so a launcher query finds
        // it.
        ComponentName main = new ComponentName("com.google.android.wearable.app", "com.google.android.wearable.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The launcher on a first run hands over to the intro; the user taps a choice, then Next to its end. */
    WelcomeActivity firstRun(int choice) {
        // On a first run the launcher finishes at once and its next own started activity is the
        // intro.
        assertTrue(open(new Intent(Intent.ACTION_MAIN)).isFinishing());
        Intent intro = nextOwnActivity();
        assertEquals(PickPrimaryActivity.class.getName(), intro.getComponent().getClassName());
        PickPrimaryActivity pick = Robolectric.buildActivity(PickPrimaryActivity.class, intro).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is tapped by its label, so the string resource passed in must be visible on
        // the intro's first screen.
        withText(pick.getWindow().getDecorView(), pick.getString(choice)).performClick();
        // Next is pressed at most 20 times; the intro must finish within that or the assertion
        // after the loop fails.
        for (int i = 0; i < 20 && !pick.isFinishing(); i++) {
            pick.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pick.isFinishing());
        // The intro ends by starting WelcomeActivity again, which must now stay open.
        Intent start = nextOwnActivity();
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        WelcomeActivity welcome = open(start);
        assertFalse(welcome.isFinishing());
        // an unpaid user starts on the premium page
        assertTrue(page(welcome) instanceof PremiumFragment);
        return welcome;
    }

    static Menu drawerMenu(WelcomeActivity a) {
        return a.<NavigationView>findViewById(R.id.nav_view).getMenu();
    }

    @Test
    public void firstRunPicksThePhoneWidgets() throws Exception {
        installWearApp();
        WelcomeActivity welcome = firstRun(R.string.dw_on_phone);
        assertFalse(prefs.getBoolean("primary_wear", true));
        assertFalse(prefs.getBoolean("showWidgetsIntro", true));
        // the widget items come first in the drawer
        assertTrue(drawerMenu(welcome).findItem(R.id.nav_widget).isVisible());
        // nav_widget and nav_widget2 stand for the widget item in its first and its last drawer
        // place, and only one of them is visible for each choice.
        assertFalse(drawerMenu(welcome).findItem(R.id.nav_widget2).isVisible());
    }

    @Test
    public void firstRunPicksTheWatch() throws Exception {
        installWearApp();
        WelcomeActivity welcome = firstRun(R.string.dw_on_watch);
        assertTrue(prefs.getBoolean("primary_wear", false));
        // the watch comes first, the widget items last
        assertFalse(drawerMenu(welcome).findItem(R.id.nav_widget).isVisible());
        assertTrue(drawerMenu(welcome).findItem(R.id.nav_widget2).isVisible());
    }

    @Test
    public void primaryUseScreenKeepsThePhoneChoiceWhenTheWatchProbeEndsLater() throws Exception {
        // nothing chosen yet: the older start screen asks, and its watch probe is still connecting when the phone is tapped
        dyna.logix.bookmarkbubbles.WelcomeActivity ask = Robolectric.buildActivity(dyna.logix.bookmarkbubbles.WelcomeActivity.class).create().get();
        // ask was built with create() only, so only onCreate has run when the phone image is
        // tapped.
        ask.findViewById(R.id.nav_widget_image).performClick();
        assertTrue(ask.isFinishing());
        // Waits up to 50 rounds for a late watch probe to turn "primary_wear" true; the loop stops
        // early if it does, and the assertion below then fails.
        for (int i = 0; i < 50 && !prefs.getBoolean("primary_wear", false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(prefs.getBoolean("primary_wear", true));
    }

    @Test
    public void drawerOpensEachPage() {
        afterFirstRun();
        WelcomeActivity welcome = open(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = welcome.findViewById(R.id.drawer_layout);
        // The three arrays line up by index: drawer item, fragment class it shows, and a view that
        // page must contain.
        int[] items = {R.id.nav_widget, R.id.nav_cloud_list, R.id.nav_wear, R.id.nav_premium};
        Class<?>[] pages = {WidgetSettingsFragment.class, CloudListFragment.class, DrawerSettings.class, PremiumFragment.class};
        int[] shows = {R.id.card_tweaks, R.id.recycler, R.id.style_list, R.id.upgrade_section};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(Gravity.START, false);
            drawerMenu(welcome).performIdentifierAction(items[i], 0);
            assertEquals(pages[i], page(welcome).getClass());
            assertNotNull(page(welcome).getView().findViewById(shows[i]));
            // "last_nav" is checked after each page: 2 for the widget page, 1 for the cloud list,
            // 3 for both the watch and the premium page.
            assertEquals(i == 0 ? 2 : i == 1 ? 1 : 3, prefs.getInt("last_nav", 0));
        }
    }

    @Test
    public void deepLinkOpensThePageItNames() {
        afterFirstRun();
        // A "last_premium" of now keeps the premium page from being forced first, so each deep
        // link lands on its own page.
        prefs.edit().putLong("last_premium", System.currentTimeMillis()).commit();
        // The "go" extra also takes ids that are not drawer items: a title id and a card id each
        // map to their page here.
        int[] go = {R.id.nav_cloud_list, R.id.wear_style_title, R.id.card_premium};
        Class<?>[] pages = {CloudListFragment.class, DrawerSettings.class, PremiumFragment.class};
        for (int i = 0; i < go.length; i++) assertEquals(pages[i], page(deepLink(go[i])).getClass());
    }

    @Test
    public void unpaidUserIsShownPremiumFirstAndTheStoreSellsNothing() {
        afterFirstRun();
        // With no "last_premium" stored, the premium page is shown even though the deep link names
        // the cloud list.
        WelcomeActivity welcome = deepLink(R.id.nav_cloud_list);
        assertEquals(PremiumFragment.class, page(welcome).getClass());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.upgrade_section).getVisibility());
        // No billing service is registered in this test, so confirming the purchase ends in the
        // purchase_unavailable toast and "iap" stays 0.
        welcome.findViewById(R.id.bGoPro).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("iap", 0));
        // seen within 30 hours, the premium page no longer comes first
        assertEquals(CloudListFragment.class, page(deepLink(R.id.nav_cloud_list)).getClass());
    }

    /** A store that reports both parts as bought. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Reports billing as supported with code 0.
         */
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Answers with code 0 and an empty details list.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // Returns a non-zero code and no buy intent.
            b.putInt("RESPONSE_CODE", 7);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Lists one owned item, "premium", with code 0.
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("premium")));
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }

    @Test
    public void boughtPremiumSkipsThePremiumPage() throws Exception {
        afterFirstRun();
        // Binds the billing action, pinned to the store package, to PaidStore, so the activity's
        // bindService reaches this stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new PaidStore());
        WelcomeActivity welcome = open(new Intent(Intent.ACTION_MAIN));
        // The owned-items list from the stub must bring "iap" to 3 and show the thank_you toast.
        waitFor(() -> prefs.getInt("iap", 0) == 3);
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // optionsMenu is read straight from the activity field after the looper has run, and the
        // go-pro action must be hidden.
        assertFalse(welcome.optionsMenu.findItem(R.id.action_go_pro).isVisible());
        // A fresh launch then opens the cloud list rather than the premium page.
        assertEquals(CloudListFragment.class, page(open(new Intent(Intent.ACTION_MAIN))).getClass());
    }
}
