package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the phone's screens: the shared prefs, contexts, premium flags and the watch link.
 * Purchases come from the store's in-app billing service; the bits it reports (1 widgets, 2 wear)
 * are kept in the "iap" pref and in iap. The signed unlock key app counts as the widget purchase.
 */
public class BubbleCloudActivity extends AppCompatActivity {
    /** The cloud screen created last; a new one closes it, and it is cleared when destroyed. */
    public static BubbleCloudActivity instance;

    /** Product ids: bit 1 widgets, bit 2 wear, 3 both, 7 both at the loyalty price, and the tip. */
    static final String SKU_WIDGETS = "widgets_pro";
    static final String SKU_WEAR = "wear_pro";
    static final String SKU_BOTH = "premium";
    static final String SKU_LOYALTY = "premium_loyalty";
    static final String SKU_COFFEE = "coffee";
    static final String KEY_PACKAGE = "dyna.logix.bookmarkbubbles.key";
    static final int BILLING_API = 3;
    static final int REQUEST_BUY = 10101;

    public SafePrefs prefs;
    /** The same prefs under the name the widget screens use. */
    public SafePrefs preferences;
    public Context context;
    public Context appContext;
    public PackageManager packageManager;
    /** Purchased bits: 1 widgets, 2 wear. */
    public int iap;
    /** iap plus bit 1 for the signed unlock key. */
    public int premiumFlags;
    public int daysUsed;
    public boolean unlocked;
    public boolean adsEnabled;
    public boolean launchedWidgets;
    public StringBuilder startupLog = new StringBuilder();
    public String language;
    public Menu optionsMenu;
    public View messageAnchor;
    public WearSync wearSync;
    public Executor executor;

    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    private BroadcastReceiver packageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        // the watch has neither a phone to link to nor the store's billing
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            connectWearService();
            connectBilling();
        }
    }

    /**
     * Sets the shared fields from the prefs and the installed packages. Safe to run again: it only
     * rereads the same state.
     */
    protected void initActivity() {
        instance = this;
        context = this;
        appContext = getApplicationContext();
        packageManager = getPackageManager();
        prefs = SafePrefs.ofDefault(this);
        preferences = prefs;
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        language = BubbleHelper.applyLanguage(this, prefs);
        iap = prefs.getInt("iap", 0);
        try {
            unlocked = packageManager.checkSignatures(getPackageName(), KEY_PACKAGE) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
            unlocked = false;
        }
        try {
            long installed = packageManager.getPackageInfo(getPackageName(), 0).firstInstallTime;
            daysUsed = (int) ((System.currentTimeMillis() - installed) / 86400000L);
        } catch (Exception e) {
            daysUsed = 0;
        }
        updatePremiumFlags();
    }

    private void updatePremiumFlags() {
        premiumFlags = iap | (unlocked ? 1 : 0);
        adsEnabled = (premiumFlags & 3) != 3;
    }

    @Override
    protected void onDestroy() {
        unregisterPackageReceiver();
        if (billingConnection != null) {
            try {
                unbindService(billingConnection);
            } catch (Exception ignored) {
            }
            billingConnection = null;
        }
        if (instance == this) instance = null;
        if (executor instanceof ExecutorService) ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    /** Opens the watch link; onServiceReady runs on a worker thread once the node lookup is done. */
    public void connectWearService() {
        wearSync = new WearSync(this, new Runnable() {
            @Override
            public void run() {
                onServiceReady();
            }
        });
    }

    /** Sends the items queued while the watch link was down. */
    protected void onServiceReady() {
        if (wearSync != null) wearSync.syncPath("/status", null);
    }

    /** A fragment of the screen is laid out: the Go Pro item is brought in line with the purchases. */
    protected void onFragmentReady() {
        if (iap != 0) hideGoProItem();
        else showGoProItem();
    }

    protected void showGoProItem() {
        setGoProItemVisible(true);
    }

    protected void hideGoProItem() {
        setGoProItemVisible(false);
    }

    /** Shows the Go Pro item again unless everything is bought. */
    protected void restoreGoProItem() {
        setGoProItemVisible((premiumFlags & 3) != 3);
    }

    /** A menu built again after a purchase (onPremiumChanged) keeps the Go Pro item hidden. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_go_pro);
        if (item != null && iap != 0) item.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    private void setGoProItemVisible(boolean visible) {
        try {
            MenuItem item = optionsMenu == null ? null : optionsMenu.findItem(R.id.action_go_pro);
            if (item != null) item.setVisible(visible);
        } catch (Exception ignored) {
        }
    }

    /** Opens the premium page; the base screen has none, so the purchase prompt opens instead. */
    protected void openPremium() {
        openGoPro(R.string.premium_version, false);
    }

    public void openGoPro(int featureRes, boolean wear) {
        Intent intent = new Intent(this, GoProActivity.class);
        intent.putExtra("feature", featureRes);
        intent.putExtra("wear", wear);
        startActivity(intent);
    }

    /** The premium page is not offered as start page once both parts are owned. */
    protected boolean shouldSkipPremium() {
        return (premiumFlags & 3) == 3;
    }

    protected void loadAdView() {
    }

    protected void showWhatsNew(boolean onResume) {
    }

    /** Clears the edit flag a closed or killed bubble editor may have left behind. */
    protected void stopEditBubble() {
        SafeEditor editor = prefs.edit();
        editor.removeKey("ineditbubble");
        editor.apply();
    }

    public boolean isPackageInstalled(String packageName, boolean mustBeEnabled) {
        if (!BubbleHelper.isPackageInstalled(this, packageName)) return false;
        try {
            return !mustBeEnabled || packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (Exception e) {
            return false;
        }
    }

    public void openLink(int urlRes) {
        BubbleHelper.openUrlResource(this, urlRes);
    }

    public void openLink(Object time, int urlRes, String mark) {
        showLicenseTroubleshoot(time, urlRes, mark);
    }

    /** Opens a help video or page; time is the position to start at, mark is logged to "youtube". */
    public void showLicenseTroubleshoot(Object time, int urlRes, String mark) {
        BubbleHelper.openYoutubeVideo(this, time, urlRes, mark, prefs);
    }

    public void help_translate(MenuItem item) {
        openLink(R.string.translate_link);
    }

    /** Stores the language and rebuilds the screen in it; the current language is left alone. */
    public void setLanguage(String lang) {
        if (lang == null || lang.equals(language)) return;
        SafeEditor editor = prefs.edit();
        editor.putStringSafe("language", lang);
        editor.apply();
        language = BubbleHelper.applyLanguage(this, prefs);
        recreate();
    }

    public void handleMenuItem(int id) {
        if (id == R.id.action_email) {
            prep_email_dev(null);
        } else if (id == R.id.action_google_plus) {
            openLink(R.string.community_link);
        } else if (id == R.id.action_translate) {
            help_translate(null);
        } else if (id == R.id.action_go_pro) {
            openPremium();
        }
    }

    public void feedback(View view) {
        showFeedbackDialog(this, prefs, daysUsed);
    }

    public void prep_email_dev(View view) {
        sendEmail("");
    }

    public void sendEmail(String topic) {
        sendEmail(this, topic, startupLog);
    }

    /**
     * Asks for a rating. Rating or mailing marks feedback_given; "later" asks again a week after
     * today's daysUsed.
     */
    static void showFeedbackDialog(final Activity activity, final SafePrefs prefs, final int daysUsed) {
        new AlertDialog.Builder(activity).setTitle(R.string.feedback_title).setMessage(R.string.feedback_prompt)
                .setPositiveButton(R.string.feedback_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor editor = prefs.edit();
                        editor.putBooleanSafe("feedback_given", true);
                        editor.putBooleanSafe("loved", true);
                        editor.apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.feedback_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor editor = prefs.edit();
                        editor.putIntSafe("ask_later", daysUsed + 7);
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.feedback_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor editor = prefs.edit();
                        editor.putBooleanSafe("feedback_given", true);
                        editor.apply();
                        sendEmail(activity, "feedback", null);
                    }
                }).show();
    }

    /** Mail to the developer with the device, version and start-up trace in the body. */
    static void sendEmail(Activity activity, String topic, CharSequence trace) {
        String version = "?";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        String body = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", v" + version + (trace == null || trace.length() == 0 ? "" : ", " + trace) + "\n\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.dev_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + topic);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Watches for installed packages while this screen lives, for example a theme pack bought
     * from the store page, and hands them to AppInstalled as the manifest receiver would.
     */
    public void registerPackageReceiver() {
        if (packageReceiver != null) return;
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new AppInstalled().onReceive(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        try {
            registerReceiver(packageReceiver, filter);
        } catch (Exception e) {
            packageReceiver = null;
        }
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver == null) return;
        try {
            unregisterReceiver(packageReceiver);
        } catch (Exception ignored) {
        }
        packageReceiver = null;
    }

    /* ---- in-app billing ---- */

    static Intent billingIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** Purchase kind to product id: 1 widgets, 2 wear, 3 both, 7 both at the loyalty price. */
    static String skuFor(int kind) {
        switch (kind) {
            case 1:
                return SKU_WIDGETS;
            case 2:
                return SKU_WEAR;
            case 7:
                return SKU_LOYALTY;
            default:
                return SKU_BOTH;
        }
    }

    /** The purchase bits the store reports as owned, or -1 when it could not be asked. */
    static int purchasedBits(IInAppBillingService service, String packageName) {
        try {
            Bundle owned = service.getPurchases(BILLING_API, packageName, "inapp", null);
            if (owned.getInt("RESPONSE_CODE", -1) != 0) return -1;
            ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            int bits = 0;
            if (items != null) {
                for (String sku : items) {
                    if (SKU_WIDGETS.equals(sku)) bits |= 1;
                    else if (SKU_WEAR.equals(sku)) bits |= 2;
                    else if (SKU_BOTH.equals(sku) || SKU_LOYALTY.equals(sku)) bits |= 3;
                }
            }
            return bits;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Prices and currency by product id from the store; empty when it has none. */
    static Bundle skuPrices(IInAppBillingService service, String packageName) {
        Bundle prices = new Bundle();
        try {
            Bundle query = new Bundle();
            ArrayList<String> skus = new ArrayList<>();
            skus.add(SKU_WIDGETS);
            skus.add(SKU_WEAR);
            skus.add(SKU_BOTH);
            skus.add(SKU_LOYALTY);
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(BILLING_API, packageName, "inapp", query);
            if (details.getInt("RESPONSE_CODE", -1) != 0) return prices;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) return prices;
            for (String json : list) {
                JSONObject object = new JSONObject(json);
                prices.putString(object.optString("productId"), object.optString("price"));
                prices.putString("currency", object.optString("price_currency_code"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prices;
    }

    /**
     * Starts the store's purchase screen for the product; returns the store's answer code
     * (0 when the screen opened).
     */
    static int startPurchase(Activity activity, IInAppBillingService service, String sku) {
        try {
            Bundle buy = service.getBuyIntent(BILLING_API, activity.getPackageName(), sku, "inapp", sku);
            int code = buy.getInt("RESPONSE_CODE", -1);
            if (code != 0) return code;
            PendingIntent pending = buy.getParcelable("BUY_INTENT");
            if (pending == null) return -1;
            activity.startIntentSenderForResult(pending.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Binds the store's billing service; without one, the service's own unpaid answer is used. */
    private void connectBilling() {
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
                queryPurchases();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        boolean bound = false;
        try {
            bound = bindService(billingIntent(), billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
        if (!bound) {
            billingConnection = null;
            billingService = IInAppBillingService.Stub.asInterface(null);
            queryPurchases();
        }
    }

    /** Asks the store what is owned and what it costs, then reports both on the UI thread. */
    private void queryPurchases() {
        final IInAppBillingService service = billingService;
        if (service == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int bits = purchasedBits(service, getPackageName());
                final Bundle prices = skuPrices(service, getPackageName());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        if (bits >= 0 && bits != iap) {
                            boolean gained = (bits & ~iap) != 0;
                            iap = bits;
                            SafeEditor editor = prefs.edit();
                            editor.putIntSafe("iap", iap);
                            editor.apply();
                            updatePremiumFlags();
                            if (gained) onPurchaseSuccess();
                            onPremiumChanged();
                        }
                        boolean loyalty = System.currentTimeMillis() < 1480114800000L || daysUsed > 42;
                        onPurchaseInfo(bits >= 0, prices.getString(loyalty && prices.containsKey(SKU_LOYALTY) ? SKU_LOYALTY : SKU_BOTH),
                                prices.getString("currency"), prices.getString(SKU_WEAR), prices.getString(SKU_WIDGETS));
                    }
                });
            }
        });
    }

    /** Prices are known (or the store could not be reached: isConnected false). */
    protected void onPurchaseInfo(boolean isConnected, String price, String currency, String wear, String widget) {
        if (isConnected && iap == 0) showGoProItem();
    }

    protected void onPurchaseSuccess() {
        Toast.makeText(this, R.string.thank_you, Toast.LENGTH_LONG).show();
    }

    /** The owned purchases changed: menus are rebuilt for the new state. */
    public void onPremiumChanged() {
        invalidateOptionsMenu();
        if (iap != 0) hideGoProItem();
        else restoreGoProItem();
    }

    /**
     * Explains what the purchase kind unlocks (1 widgets, 2 wear, 3 both, 7 both at the loyalty
     * price) and opens the store's purchase screen on confirmation.
     */
    public void showBeforeBuyDialog(final int kind) {
        int text = kind == 1 ? R.string.before_buy_widgets : kind == 2 ? R.string.before_buy_wear : R.string.before_buy_both;
        new AlertDialog.Builder(this).setTitle(R.string.premium_version).setMessage(text)
                .setIcon(R.drawable.crown)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buy(skuFor(kind));
                    }
                }).show();
    }

    /** A tip for paying users, bought like a product. */
    public void showCoffeeDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.coffee_title).setMessage(R.string.coffee_prompt)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buy(SKU_COFFEE);
                    }
                }).show();
    }

    private void buy(String sku) {
        IInAppBillingService service = billingService != null ? billingService : IInAppBillingService.Stub.asInterface(null);
        if (startPurchase(this, service, sku) != 0)
            Toast.makeText(this, R.string.purchase_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BUY) {
            // the store is asked again rather than trusting the returned data
            if (resultCode == RESULT_OK) queryPurchases();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
