/*
 * Runs a first-use intro that fills a ViewPager with a list of layout resource IDs, following
 * either a watch path or a home-screen widget path, with a single-page splash variant selected by
 * an intent extra. onCreate records device traits in default preferences and then either shows the
 * splash layout or starts the pager and calls wear() or widget() to append pages. Those two
 * methods, plus addPages() and WearResultReceiver, extend the shared pages list and notify
 * PagesAdapter, which inflates each ID on demand. The flow field records which path ran, and
 * finishIntro() stores that choice plus time spent before opening WelcomeActivity in a cleared
 * task.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Intro pager shown on first use; it walks the user either through the Wear pages
 * or through the phone widget pages.
 */
public class PickPrimaryActivity extends Activity {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Cycled by slideshowTask from the last index down to 0 while the themes page is selected.
     */
    final static int[] themeIcons = {R.drawable.one_click_purple, R.drawable.one_click_red, R.drawable.one_click_blue,
            R.drawable.one_click_halloween, R.drawable.one_click_marc, R.drawable.one_click_gray};

    /**
     * Layout resource IDs in page order; PagesAdapter inflates position i from pages.get(i), so
     * any change must be followed by notifyDataSetChanged(). It stays null in the splash variant.
     */
    List<Integer> pages = null;
    protected SafePrefs prefs;
    /**
     * 0 means no path was chosen, 1 the widget path (set by widget()), and 2 the watch path (set
     * by addPages() or wear()); finishIntro() writes preferences only when this is non-zero.
     */
    int flow = 0;
    Context context;
    boolean startupSplash = false;
    String introVideoUrl = null;
    private VideoView adVideo = null;
    private VideoView widgetsVideo = null;
    private VideoView wearFitVideo = null;
    private ViewPager pager;
    private PagesAdapter pagerAdapter;
    /**
     * Index of the first page of the current section; instantiateItem() wires up the videos only
     * for the page at this position.
     */
    private int sectionStart = -1;
    Handler handler;
    /**
     * While true, the exit button opens the remind-later dialog instead of finishing, and the next
     * button fades out on page 1.
     */
    private boolean offerOther = false;
    private boolean showFinish = true;
    private boolean widgetOnly = false;
    /**
     * Counts prepared ad and logo videos; the cover fades only once it drops below 1.
     */
    private int pendingVideos;
    ImageView themedImage = null;
    /**
     * Starts at themeIcons.length so the first decrement shows the last icon.
     */
    private int imageIndex = themeIcons.length;
    /**
     * Delay between slides in ms; it grows after each slide, so the slideshow slows down.
     */
    private int slideDelay = 1000;
    /**
     * Stays 0 in the splash variant, which tells finishIntro() to add no time.
     */
    long startTime = 0;

    public PickPrimaryActivity() {
        super();
    }

    /**
     * Returns true only for packages flagged as system or updated-system apps; a user-installed
     * package or an unknown name (NameNotFoundException) gives false.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                ) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * With 6 icons, imageIndex counts 5 down to 0, showing each icon; on the next tick it reaches
     * -1, the image is hidden for one interval, and the index resets to 6 so the loop repeats.
     */
    private final Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            if (themedImage == null) {
                return;
            }
            imageIndex--;
            themedImage.setVisibility(imageIndex < 0 ? View.INVISIBLE : View.VISIBLE);

            if (imageIndex < 0) {
                imageIndex = themeIcons.length;
            } else {
                themedImage.setImageResource(themeIcons[imageIndex]);
            }
            // Clearing every pending message first keeps only one slideshow tick queued, even if
            // onPageSelected also posted one.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(PickPrimaryActivity.this.slideshowTask, slideDelay);
            // Starting from the 900 set in onPageSelected, the delay steps 900, 1200, … 3000 and
            // then stays at 3000, since 3000 is not below 3000.
            if (slideDelay < 3000) {
                slideDelay += 300;
            }
        }
    };

    /**
     * Opens the system app-details screen for this package; the preference is updated only if
     * startActivity does not throw.
     */
    public void app_info(View view) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null));
            startActivity(intent);
            SafeEditor editor = prefs.edit();
            // The mask 6 clears bit 0 and keeps bits 1 and 2, so a stored 3 becomes 2;
            // instantiateItem then shows the check mark on the xiaomi text view.
            editor.putIntSafe("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 6);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routed from the exit button: offers the remind-later dialog while offerOther is set,
     * otherwise ends the intro at once.
     */
    public void exit(View view) {
        if (offerOther) {
            not_now(null);
        } else {
            finishIntro();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any queued slideshow tick so slideshowTask cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The exit button is hidden on the first page and fades in on any later page.
            if (offerOther) findViewById(R.id.next).animate()
                    .alpha(position == 1 ? 0 : 1).setDuration(1000).start();
            findViewById(R.id.exit).animate().alpha(position <= 0 ? 0 : 1).setDuration(1000).start();
            try {
                handler.removeCallbacksAndMessages(null);
                // Entering the themes page restarts the slideshow 500 ms later from a 900 ms
                // delay; leaving it nulls themedImage, which makes any tick already queued return
                // at once.
                if (pages.get(position) == R.layout.pw5_themes) {
                    themedImage = findViewById(R.id.img_themed);
                    slideDelay = 900;
                    handler.postDelayed(slideshowTask, 500);
                } else {
                    themedImage = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * True if either of the first two checked packages is a system app, or if both of the other
     * two are; every check goes through isPackageInstalled, so user-installed copies do not count.
     */
    public static boolean hasGoogleApps(Context context) {
        boolean Gmail_Go = isPackageInstalled(context, "com.google.android.gm.lite");
        boolean Google_GO = isPackageInstalled(context, "com.google.android.apps.youtube.mango");
        boolean Google_Yellow = isPackageInstalled(context, "com.google.android.apps.searchlite");
        boolean Google_Go_Assistant = isPackageInstalled(context, "com.google.android.apps.assistant");
        return Google_Go_Assistant | Google_Yellow | (Gmail_Go && Google_GO);
    }

    /**
     * Opens the store listing through com.android.vending and closes the intro only if that launch
     * did not throw.
     */
    public void get_app(View view) {
        final Uri uri = Uri.parse("market://details?id=dyna.logix.bookmarkbubbles.widgets");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * In the splash variant back simply ends the intro, before the null pager is touched. In the
     * pager it resets a widget-path choice, and on the first page it finishes (leaving no stored
     * choice when primary_wear was never set) or runs finishIntro(); otherwise it returns to page
     * 0.
     */
    @Override
    public void onBackPressed() {
        if (startupSplash) {
            finishIntro();
            return;
        }
        if (flow == 1) {
            flow = 0;
        }
        if (pager.getCurrentItem() == 0) {
            if (!prefs.contains("primary_wear")) {
                finish();
            } else {
                finishIntro();
            }
        }
        pager.setCurrentItem(0);
    }

    /**
     * Preferences are prepared before any layout is chosen, so both variants see the same
     * defaults; each default is written only when its key is absent, except androidGo, which is
     * recomputed on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int apiLevel = Build.VERSION.SDK_INT;

        context = this;
        super.onCreate(savedInstanceState);
        try {
            getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        prefs = SafePrefs.ofDefault(this);
        handler = new Handler();
        // Collects launcher_rotate, instVer1st, autofit_widgets and androidGo, which are all
        // applied together below; labels uses its own editor.
        SafeEditor editor = prefs.edit();
        if (!prefs.contains("launcher_rotate")) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int density = metrics.densityDpi;
            // The division runs in floating point before the square root, so the diagonal in
            // inches is compared with 6.5 without truncation.
            double realDiagonal = Math.sqrt((double) (width * width + height * height) / (density * density));

            editor.putBooleanSafe("launcher_rotate", realDiagonal > 6.5);
            if (!prefs.contains("instVer1st")) {
                editor.putIntSafe("instVer1st", 9896);
            }
        }

        if (!prefs.contains("autofit_widgets")) {
            // Enabled by default only on API level 25 and above.
            editor.putBooleanSafe("autofit_widgets", apiLevel >= 25);
        }

        // Labels default to on only when accessibility and touch exploration are both enabled; a
        // failure in the lookup leaves the key unset for the next start.
        if (!prefs.contains("labels")) {
            try {
                AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                SafeEditor labelsEditor = prefs.edit();
                labelsEditor.putBooleanSafe("labels", manager.isEnabled() && manager.isTouchExplorationEnabled());
                labelsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        editor.putBooleanSafe("androidGo", apiLevel > 28 && hasGoogleApps(context));


        editor.apply();
        // Both flags depend only on whether the extra is present, not on its value.
        offerOther = getIntent() != null && getIntent().hasExtra("startOfferOther");
        startupSplash = getIntent() != null && getIntent().hasExtra("splash_new");
        // The splash variant shows one layout, leaves pages, pager and startTime unset, and makes
        // youtube() open the themes showcase video.
        if (startupSplash) {
            editor = prefs.edit();
            editor.putIntSafe("splash_new", 5);
            editor.apply();

            introVideoUrl = getString(R.string.themes_showcase_video);

            setContentView(R.layout.intro_single);
        } else {
            setContentView(R.layout.intro_pager);

            editor = prefs.edit();
            editor.putIntSafe("splash_new", 5);
            editor.apply();

            // The pager starts empty; wear() or widget() fills it and notifies the adapter.
            pages = new LinkedList<>();
            pagerAdapter = new PagesAdapter();

            startTime = System.currentTimeMillis();


            pager = findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(pageListener);


            // This path puts nowear_3 first and builds the widget pages without a finish page;
            // offerOther is reset before widget() runs, so exit() then finishes directly.
            if (offerOther) {
                offerOther = false;
                showFinish = false;
                pages.add(R.layout.nowear_3);
                widget(null);
            } else {
                wear(null);
            }
        }
    }

    /**
     * Opens the store listing via the store app and keeps the intro open; a failed launch is
     * ignored.
     */
    public void pack0(View view) {
        final Uri uri = Uri.parse("market://details?id=dynalogix.bubblecloud.themepack0");
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
        } catch (Exception e) {
        }
    }

    /**
     * Delivers the result of the store launch started in wear(); a result code of 0 builds the
     * watch pages that include pw4_wear2, and any other code builds the ones that include
     * pw4_wait.
     */
    class WearResultReceiver extends ResultReceiver {
        public WearResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            addPages(resultCode == 0);
        }
    }

    /**
     * Pages are inflated from the IDs in pages; the inflated View itself is the key object, which
     * is why isViewFromObject compares by identity.
     */
    public class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = null;
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If inflation fails, null is returned and nothing is added to the container.
                view = inflater.inflate(pages.get(position), null);
            } catch (Exception ex) {
                return view;
            }


            // The view is attached before the lookups below because they go through the activity's
            // findViewById, which searches the pages currently in the pager.
            container.addView(view, 0);
            try {
                if (pages.get(position) == R.layout.page_6_huawei) {
                    ((ImageView) findViewById(R.id.huawei))
                            .setImageDrawable(getPackageManager()
                                    .getApplicationIcon("com.huawei.systemmanager"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // In the huawei_xiaomi bits, a clear bit 0 puts a check mark on the xiaomi text, and a
            // clear bit 1 puts one over the huawei image on API level 23 and above
            // (setForeground). Example: with a stored 1, only the huawei image gets the mark.
            TextView xiaomiView = findViewById(R.id.xiaomi);
            if (xiaomiView != null) {
                int huawei_xiaomi = prefs.getInt("huawei_xiaomi", 0);
                if ((huawei_xiaomi & 1) == 0) {
                    xiaomiView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_yes, 0, 0, 0);
                }
                if (((huawei_xiaomi & 2) == 0) && (Build.VERSION.SDK_INT > 22)) {
                    findViewById(R.id.huawei).setForeground(getDrawable(R.drawable.ic_yes));
                }
            }

            if (pages.get(position) == R.layout.primary_use) {
                try {
                    ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.primary_wear);
                    ((ImageView) findViewById(R.id.nav_widget_image)).setImageResource(R.drawable.primary_widget);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Videos are set up only when the section's first page is instantiated; each plays a
            // raw resource in a loop after it is prepared.
            if (position == sectionStart) {
                widgetsVideo = findViewById(R.id.video_widgets);
                if (widgetsVideo != null) {
                    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_widgets);
                    widgetsVideo.setVideoURI(uri);
                    widgetsVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.setLooping(true);
                            findViewById(R.id.cover).setVisibility(View.GONE);
                            widgetsVideo.start();
                        }
                    });

                }
                adVideo = findViewById(R.id.video_ad);
                if (adVideo != null) {
                    // The ad and logo videos share this counter, so the cover starts its 500 ms
                    // fade 500 ms after the second of them is prepared.
                    pendingVideos = 2;
                    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_ad );
                    adVideo.setVideoURI(uri);
                    adVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.setLooping(true);
                            pendingVideos--;
                            // The widgets video removes the cover immediately, whereas these two
                            // wait for each other.
                            if (pendingVideos < 1)
                            findViewById(R.id.cover).animate().setStartDelay(500).setDuration(500).alpha(0).start();
                            adVideo.start();
                        }
                    });

                }
                wearFitVideo = findViewById(R.id.video_wf);
                if (wearFitVideo != null) {
                    Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wf_logo);
                    wearFitVideo.setVideoURI(uri);
                    wearFitVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.setLooping(true);
                            pendingVideos--;
                            if (pendingVideos < 1)
                            findViewById(R.id.cover).animate().setStartDelay(500).setDuration(500).alpha(0).start();
                            wearFitVideo.start();
                        }
                    });

                }
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Launches the vendor system-manager app and clears every huawei_xiaomi bit, so both check
     * marks appear on the next inflation; if the launch fails, nothing is stored.
     */
    public void huawei(View view) {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager"));
            SafeEditor editor = prefs.edit();
            editor.putIntSafe("huawei_xiaomi", 0);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * After a widget-only run this rebuilds the pager from scratch on the watch path; widgetOnly
     * is still true there, so the watch pages open at page 1. Otherwise it just advances.
     */
    public void mainOnly(View view) {
        if (widgetOnly) {
            pages.clear();
            pagerAdapter.notifyDataSetChanged();
            pager.setAdapter(pagerAdapter);
            wear(null);
        } else {
            next(null);
        }
    }

    /**
     * On the last page this finishes the intro instead of moving past the end.
     */
    public void next(View view) {
        if (pager.getCurrentItem() == pages.size() - 1) {
            finishIntro();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    /**
     * Both choices store a startOfferOther time and finish the intro; dismissing the dialog stores
     * nothing.
     */
    public void not_now(View view) {
        final Context contextTheme = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
        final AlertDialog dialog = new AlertDialog.Builder(contextTheme)
                .setTitle(R.string.remind_later)
                .setPositiveButton(R.string.in_a_week, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        SafeEditor editor = prefs.edit();
                        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L suffix makes the product
                        // a long.
                        long value = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L;
                        editor.putLongSafe("startOfferOther", value);
                        editor.apply();
                        finishIntro();
                    }
                })
                .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        SafeEditor editor = prefs.edit();
                        // Long.MAX_VALUE works as a time that is never reached.
                        long value = Long.MAX_VALUE;
                        editor.putLongSafe("startOfferOther", value);
                        editor.apply();
                        finishIntro();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog_) {
                BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    /**
     * For flow 1 this stores showWidgetsIntro=false and primary_wear=false; for flow 2 it stores
     * primary_wear=true. The time spent is then added, and WelcomeActivity starts in a new,
     * cleared task, so back cannot return here.
     */
    void finishIntro() {
        if (flow != 0) {
            SafeEditor editor = prefs.edit();
            editor.removeKey("last_nav");
            editor.putBooleanSafe(flow == 1 ? "showWidgetsIntro" : "primary_wear", flow == 2);
            boolean wear = flow == 2;
            editor.putBooleanSafe("primary_wear", wear);
            editor.putBooleanSafe("easy", true);
            editor.apply();
        }
        SafeEditor editor = prefs.edit();
        int intro_seconds = prefs.getInt("intro_seconds", 0);
        // Seconds spent in the pager are added to the running total; in the single-page splash
        // startTime stays 0, so nothing is added.
        if (startTime != 0) {
            // Integer division truncates, so 95,400 ms adds 95 seconds.
            intro_seconds += (System.currentTimeMillis() - startTime) / 1000;
        }
        editor.putIntSafe("intro_seconds", intro_seconds);
        editor.apply();

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Starting from [primary_use], true gives primary_use, pw4_wear2, pw0_nav, then pw1_modes at
     * sectionStart 3, followed by clouds, contacts, themes and finish. False omits pw4_wear2, so
     * pw1_modes is at sectionStart 2, and inserts pw4_wait before finish.
     */
    public void addPages(boolean wearInstalled) {
        if (wearInstalled) {
            pages.add(R.layout.pw4_wear2);
        }
        pages.add(R.layout.pw0_nav);
        sectionStart = pages.size();
        pages.add(R.layout.pw1_modes);
        pages.add(R.layout.pw2_clouds);
        pages.add(R.layout.pw3_contacts);
        pages.add(R.layout.pw5_themes);
        if (!wearInstalled) {
            pages.add(R.layout.pw4_wait);
        }
        pages.add(R.layout.page_7_finish);

        pagerAdapter.notifyDataSetChanged();
        // After a widget-only run this skips primary_use and opens at page 1, then clears
        // widgetOnly for later builds.
        pager.setCurrentItem(widgetOnly ? 1 : 0);
        widgetOnly = false;
        flow = 2;
    }

    /**
     * Always begins with primary_use; whether a watch companion launch intent exists decides
     * between the no-watch pages followed by the widget pages, the store round trip, or the watch
     * pages right away.
     */
    public void wear(View view) {

        pages.add(R.layout.primary_use);
        pagerAdapter.notifyDataSetChanged();

        PackageManager pm = getPackageManager();
        Intent wearable = pm.getLaunchIntentForPackage("com.google.android.wearable.app");
        if (wearable == null) {
            pages.add(R.layout.nowear_1);
            pages.add(R.layout.nowear_2);
            pages.add(R.layout.nowear_3);
            widget(null);
            return;
        }
        // Without a stored wearVersion the store page opens with a receiver, and pages are added
        // later in onReceiveResult; if that launch throws, the code falls through to
        // addPages(false).
        if (!prefs.contains("wearVersion")) {
            Intent openPlay = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri
                            .parse("market://details?id=" + context.getPackageName()))
                    .setPackage("com.android.vending");
            try {
                AccountHelper.startActivityWithReceiver(context, openPlay, new WearResultReceiver(new Handler()));
                flow = 2;
                return;
            } catch (Exception ex) {
            }
        }
        addPages(false);
    }

    /**
     * The launcher check runs only for button clicks (non-null view); if the default home app is
     * one of the six listed packages, a warning dialog is shown and no pages are added.
     */
    public void widget(View view) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager localPackageManager = getPackageManager();
        ResolveInfo resolveInfo = localPackageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null && view != null) {

            String defaultHome = resolveInfo.activityInfo.packageName.toLowerCase();
            if ("ginlemon.flowerfree".equals(defaultHome)
                    || "com.zeroteam.zerolauncher".equals(defaultHome)
                    || "com.sec.android.app.easylauncher".equals(defaultHome)
                    || "com.lge.easyhome".equals(defaultHome)
                    || "com.atomicadd.tinylauncher".equals(defaultHome)
                    || "com.geak.mobileos".equals(defaultHome)) {

                View dialogView = LayoutInflater.from(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)).inflate(R.layout.problem, null);
                ((TextView) dialogView.findViewById(R.id.text)).setText(
                        String.format(getString(R.string.launcher_problem_text),
                                resolveInfo.loadLabel(localPackageManager)));
                final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog))
                        .setView(dialogView)
                        .setIcon(R.drawable.widget)
                        .setTitle(R.string.launcher_problem)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.read_more, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.gplus_launchers))));
                                } catch (Exception e) {
                                }
                            }
                        })
                        .setNeutralButton(R.string.get_nova, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teslacoilsw.getLauncher")).setPackage("com.android.vending"));
                                    // The intro is closed only if the store launch succeeds.
                                    finish();
                                } catch (Exception e) {
                                }
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog_) {
                        BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                    }
                });
                dialog.show();
                return;
            }
        }
        // In widget-only mode folders comes before the section start, so with [primary_use] it
        // sits at 1, page_2_widget at sectionStart 2, and the pager opens on folders.
        if (widgetOnly) {
            pages.add(R.layout.page_1_folders);
        }

        sectionStart = pages.size();
        pages.add(R.layout.page_2_widget);
        if (!widgetOnly) {
            pages.add(R.layout.page_1_folders);
        }

        pages.add(R.layout.page_5_layouts_clock);
        int huaweiXiaomi = 0;
        // The vendor page gets huaweiXiaomi 1 (bit 0) or 3 (bits 0 and 1); neither gives 0. The
        // first match wins, so at most one vendor page is added.
        if (BubbleHelper.isPackageInstalled(this, "com.huawei.systemmanager")) {
            huaweiXiaomi = 1;
            pages.add(R.layout.page_6_huawei);
        } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || BubbleHelper.isPackageInstalled(this, "com.miui.securitycenter")) {
            huaweiXiaomi = 3;
            pages.add(R.layout.page_6_miui);
        }
        // The initial bits are stored only once, so later clears made by app_info(), xiaomi() or
        // huawei() are not overwritten.
        if (!prefs.contains("huawei_xiaomi")) {
            SafeEditor editor = prefs.edit();
            editor.putIntSafe("huawei_xiaomi", huaweiXiaomi);
            editor.apply();
        }
        pages.add(R.layout.page_4_compatibility);
        if (showFinish) {
            pages.add(R.layout.page_7_finish);
        }

        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(widgetOnly ? 1 : 0);
        flow = 1;
        PackageManager pm = getPackageManager();
        Intent wearable = pm.getLaunchIntentForPackage("com.google.android.wearable.app");
        // The toast appears whenever a watch companion launch intent exists, including after
        // widgetOnly().
        if (wearable != null) {
            Toast.makeText(this, R.string.primary_why, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the pager with only primary_use and the widget pages; widgetOnly stays set
     * afterward, which mainOnly() relies on.
     */
    public void widgetOnly(View view) {
        widgetOnly = true;
        pages.clear();
        pages.add(R.layout.primary_use);
        pagerAdapter.notifyDataSetChanged();
        pager.setAdapter(pagerAdapter);
        widget(null);
    }

    /**
     * The mask 5 clears bit 1 and keeps bits 0 and 2, so a stored 3 becomes 1 and the huawei image
     * gets its check mark; this is written only if the help page opened.
     */
    public void xiaomi(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help))));
            SafeEditor editor = prefs.edit();
            editor.putIntSafe("huawei_xiaomi", prefs.getInt("huawei_xiaomi", 0) & 5);
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    /**
     * The view's tag must be a String. A tag containing "http" is opened as is unless the splash
     * set introVideoUrl; any other tag is treated as a seek offset, so a tag of 95 gives the
     * video5 URL plus "&t=95".
     */
    public void youtube(View view) {
        String url = ((String) view.getTag()).contains("http") ?
                (introVideoUrl == null ? ((String) view.getTag()) : introVideoUrl)
                : getString(R.string.video5) + "&t=" + view.getTag();
        Uri uri = Uri.parse(url);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            SafeEditor editor = prefs.edit();
            // Appends one letter per successful launch: "S" from the pager, "P" from the splash.
            editor.putStringSafe("youtube", prefs.getString("youtube", "") + (introVideoUrl == null ? "S" : "P"));
            editor.apply();
        } catch (Exception e) {
        }
    }
}
