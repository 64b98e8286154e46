/*
 * Drives the phone app's premium and ad screens under Robolectric: a premium layout pick that
 * leads to the offer, a purchase with no billing service bound, a purchase against the in-test
 * SellingStore stub, the banner that never fills, and the rotating house ad. setUp seeds the
 * default prefs before each test so WelcomeActivity opens past its first-run screens. Each test
 * builds activities, drains the main looper with idle or waitFor, and then reads the intents,
 * dialogs, toasts and prefs the app leaves behind. The helpers keep the needed order: click, then
 * idle, then read the latest dialog or started activity.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import dyna.logix.bookmarkbubbles.drawer.PremiumFragment;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.HouseAd;
import java.time.Duration;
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

/** The premium offer, the purchase through the store's billing service, and the ads shown to free users. */
@RunWith(RobolectricTestRunner.class)
public class GoProTest {
    Application app;
    /**
     * Default preferences shared with the app. Tests seed keys here and then read back keys such
     * as layout and iap.
     */
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // past the first run, the premium page seen lately
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false).putInt("wearVersion", 1)
                .putLong("last_premium", System.currentTimeMillis()).commit();
    }

    /**
     * Checks the condition up to 2000 times. Between tries it drains the main looper and sleeps 10
     * ms, which gives background work about 20 s. The final assertTrue fails the test if the
     * condition never held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            // Idling before the sleep lets callbacks posted by finished background work run, so
            // the next check can see their result.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock; delayed tasks stay
     * queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the started-activity queue, skipping starts aimed at other packages such as the store
     * or a browser, and returns the first start of this app's own. Returns null when none is left.
     * Each call consumes every intent it looks at, so a skipped start cannot be read later.
     */
    Intent nextOwnActivity() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) return next;
        return null;
    }

    static AlertDialog latestDialog() {
        // A dialog shown from a posted callback only exists after the looper runs, so idle comes
        // before the lookup.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void tap(AlertDialog dialog, int button) {
        // The button must already exist, so the dialog has to be showing before this is called.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The widget page of the phone app, where the premium layouts are picked. */
    WelcomeActivity widgetPage() {
        // setup() takes the activity through create, start and resume, so its views and navigation
        // menu exist.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Picks the widget entry through the drawer's menu, the same path a tap on that item
        // takes.
        welcome.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu()
                .performIdentifierAction(R.id.nav_widget, 0);
        idle();
        return welcome;
    }

    /** Picks the fifth layout (a premium one) in the layout chooser of the widget page. */
    void pickPremiumLayout(WelcomeActivity welcome) {
        // Opens the layout chooser dialog; the fav5 view is then looked up inside that dialog, not
        // in the activity.
        welcome.findViewById(R.id.layout).performClick();
        latestDialog().findViewById(R.id.fav5).performClick();
        idle();
    }

    @Test
    public void premiumLayoutOffersGoProAndTheStoreSellsNothing() throws Exception {
        WelcomeActivity welcome = widgetPage();
        // Records the layout before the pick, reading 2 when the key is unset, so the test can
        // show the pick did not change it.
        int layout = prefs.getInt("layout", 2);
        pickPremiumLayout(welcome);
        assertEquals(layout, prefs.getInt("layout", 2));
        // Without premium, the pick starts the offer screen instead of saving the layout.
        Intent offer = nextOwnActivity();
        assertEquals(GoProActivity.class.getName(), offer.getComponent().getClassName());
        Robolectric.buildActivity(GoProActivity.class, offer).setup();
        AlertDialog goPro = latestDialog();
        String text = shadowOf(goPro).getMessage().toString();
        // The offer message starts with the smart-layouts feature text and ends with the benefits
        // text plus a period.
        assertTrue(text, text.startsWith(app.getString(R.string.feature_smart_layouts)) && text.endsWith(app.getString(R.string.pro_benefits) + "."));
        tap(goPro, DialogInterface.BUTTON_POSITIVE);
        Intent premium = nextOwnActivity();
        // The positive button leads back to WelcomeActivity with the go extra set to the premium
        // card.
        assertEquals(R.id.card_premium, premium.getIntExtra("go", 0));
        WelcomeActivity page = Robolectric.buildActivity(WelcomeActivity.class, premium).setup().get();
        idle();
        // Building the activity from that intent places PremiumFragment in the fragment holder.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof PremiumFragment);
        page.findViewById(R.id.bGoPro).performClick();
        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // No billing service is bound in this test, so confirming the purchase shows only the
        // unavailable toast, and iap and premiumFlags stay at 0.
        assertEquals(app.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("iap", 0));
        assertEquals(0, page.premiumFlags);
    }

    /** A store (set up by this test alone) that sells: what was bought is owned afterwards. */
    static class SellingStore extends IInAppBillingService.Stub {
        /**
         * SKUs that getPurchases reports. The test adds the pending SKU here once checkout is
         * paid.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * Last SKU passed to getBuyIntent, kept so the test can mark exactly that one as owned.
         */
        String pending;

        /**
         * Every reply built here carries only a RESPONSE_CODE; callers add their own payload keys.
         */
        static Bundle answer(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle b = answer(0);
            // An empty details list, so no SKU gets price details from this store.
            b.putStringArrayList("DETAILS_LIST", new ArrayList<>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            pending = sku;
            Bundle b = answer(0);
            Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            // The checkout is a PendingIntent to the store package. The app launches it, and the
            // test catches that launch as a start for result.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, checkout, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = answer(0);
            // Returns a copy, so later additions to owned do not change a bundle that was already
            // handed out.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    }

    @Test
    public void boughtPremiumOpensThePremiumLayouts() throws Exception {
        SellingStore store = new SellingStore();
        // Any bindService call for the billing bind intent now connects to this stub instead of a
        // real store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        // Opens WelcomeActivity straight on the premium card through the go extra.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class).putExtra("go", R.id.card_premium)).setup().get();
        idle();
        welcome.findViewById(R.id.bGoPro).performClick();
        tap(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // the store's checkout opens; the user pays
        Intent checkout = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("com.android.vending.billing.PURCHASE", checkout.getAction());
        // The SKU must be owned before the result is delivered, because the app's later
        // getPurchases call has to report it.
        store.owned.add(store.pending);
        // RESULT_OK with an empty data intent; the purchase is then seen through getPurchases, not
        // through the result data.
        shadowOf(welcome).receiveResult(checkout, Activity.RESULT_OK, new Intent());
        // iap is written off the main thread after the store is queried again, so the test polls
        // until it reaches 3.
        waitFor(() -> prefs.getInt("iap", 0) == 3);
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(3, welcome.premiumFlags);
        // the premium layouts are now picked without an offer
        WelcomeActivity page = widgetPage();
        // The new page gets its flags from the saved purchase asynchronously, so the test waits
        // for them before checking the ad and the layout.
        waitFor(() -> page.premiumFlags == 3);
        assertEquals(View.GONE, page.findViewById(R.id.adView).getVisibility());
        pickPremiumLayout(page);
        // With premium owned, picking the premium layout starts no offer screen of the app's own.
        assertEquals(null, nextOwnActivity());
        // The layout moved off its default of 2, so the premium pick was saved directly.
        assertTrue(prefs.getInt("layout", 2) != 2);
    }

    @Test
    public void adsNeverFillSoTheReminderBubbleStays() throws Exception {
        WelcomeActivity welcome = widgetPage();
        AdView banner = welcome.findViewById(R.id.adView);
        // The banner is visible but has no children: no ad was loaded into it.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
        // the reminder bubble of the links widget offers to hide it for a week after a video
        new MyWidgetProvider().onReceive(app, new Intent(app, MyWidgetProvider.class).setAction("editbuy<>-100<>0"));
        Intent hide = nextOwnActivity();
        // The started offer screen carries the hide-reminder feature text as its feature extra.
        assertEquals(R.string.v9778_hide_reminder_intro, hide.getIntExtra("feature", 0));
        Robolectric.buildActivity(GoProActivity.class, hide).setup();
        AlertDialog dialog = latestDialog();
        // With no ad available, the screen shows a not-available toast, leaves the week option
        // disabled and shows the wait view.
        assertEquals(app.getString(R.string.v9778_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.findViewById(R.id.week).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wait).getVisibility());
        // No djfilter key is written, so nothing was hidden.
        assertFalse(prefs.contains("djfilter"));
    }

    @Test
    public void houseAdShowsTheCalculatorAndOpensItsStorePageOnTheWatch() throws Exception {
        // the watch reported its apps, without the finger calculator; it is no TicWatch
        prefs.edit().putString("wearmodel", "Galaxy Watch").commit();
        // The installed-apps set lives in the app-level prefs, separate from the default prefs
        // that hold the watch model.
        SafePrefs.ofApp(app).edit().putStringSet("all_packages", java.util.Set.of("com.example.watchface")).commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity hosts the HouseAd view, so only the ad's own behaviour is tested.
        HouseAd ad = new HouseAd(screen, null);
        screen.setContentView(ad);
        idle();
        ImageView picture = ad.findViewById(R.id.top);
        List<Integer> pictures = List.of(R.drawable.en_fat1, R.drawable.en_fat2, R.drawable.en_fat3, R.drawable.en_fat4);
        // The first picture may be any of the four, so the test reads which one is shown instead
        // of assuming the first.
        int shown = pictures.indexOf(shadowOf(picture.getDrawable()).getCreatedFromResId());
        // each picture in turn, 5 s each
        for (int i = 1; i <= 4; i++) {
            // idleFor moves the looper clock ahead by 5 s, which runs the delayed picture switch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals((int) pictures.get((shown + i) % 4), shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
        picture.performClick();
        // the store page on the watch (the latest start), after the web page on the phone
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=dyna.logix.fingercalc", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The earlier start, the web page, is read second.
        assertEquals("https://apps.example/fat-finger-calculator-wear-os", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
