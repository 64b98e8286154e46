/*
 * Shows a tappable banner that picks one of three ad types once, when the view is built, and
 * cycles that type's images in the top ImageView every five seconds. The attach, detach and
 * visibility callbacks record their state in attached and visibility, and each then calls
 * updateRotation, which starts or cancels the single Handler loop. Tapping the image opens a store
 * or web link for the chosen type, and any failure there is caught and ignored.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.util.HashSet;
import java.util.Set;

import com.google.android.wearable.intent.RemoteIntent;

public class HouseAd extends FrameLayout {
    public HouseAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.house_ad, this, true);
            handler = new Handler();
            // adType is fixed for the life of the view and indexes the rows of adImages, so it
            // must stay within 0 to 2.
            adType = chooseAdType(context);
            findViewById(R.id.top).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri;
                    try {
                        switch(adType) {
                            case 0 -> context.startActivity(new Intent(Intent.ACTION_VIEW, uri = Uri.parse("market://details?id=hu.dynalogix.mydogsage")).setPackage("com.android.vending"));
                            case 1 -> {
                                Uri uri2 = Uri.parse("https://apps.example/fat-finger-calculator-wear-os");
                                Toast.makeText(context, R.string.missing_pack_prompt, Toast.LENGTH_LONG).show();
                                context.startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                                // Besides opening the web page on this device, the Play Store link
                                // is also sent through the wearable RemoteIntent API to open on a
                                // connected remote device.
                                RemoteIntent.startRemoteActivity(context, new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("market://details?id=dyna.logix.fingercalc")).setPackage("com.android.vending"), null);
                            }
                            case 2 -> {
                                Uri uri3 = Uri.parse("https://apps.example/ticpuck/");
                                context.startActivity(new Intent(Intent.ACTION_VIEW, uri3));
                            }
                        }
                    } catch(Exception e) {
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Not reset when rotation stops, so a restarted loop resumes at the next image instead of the
     * first one.
     */
    int imageIndex = 0;

    private void updateRotation() {
        if(attached && (visibility == View.VISIBLE)) {
            final ImageView imageView = (ImageView) findViewById(R.id.top);
            // attaching also reports the visibility: a loop already running is ended so only one runs
            handler.removeCallbacksAndMessages(null);
            // run() is called directly, so the first image shows at once, and each pass then
            // reposts itself after 5000 ms; for type 0 with three images the index goes 0, 1, 2,
            // 0.
            new Runnable() {
                @Override
                public void run() {
                    try {
                        imageView.setImageResource(adImages[adType][imageIndex]);
                        imageIndex = (imageIndex + 1) % adImages[adType].length;
                        handler.postDelayed(this, 5000);
                    } catch(Exception e) {}
                }
            }.run();
        } else {
            try {
                // handler is only assigned after inflation succeeds in the constructor, so it is
                // null if inflating threw.
                if(handler != null) handler.removeCallbacksAndMessages(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean attached = false;
    /**
     * Starts as VISIBLE so that attaching alone begins rotation even when no visibility callback
     * has arrived yet.
     */
    int visibility = View.VISIBLE;
    int[][] adImages = new int[][] {
            { R.drawable.en_dog1, R.drawable.en_dog2, R.drawable.en_dog3 },
            { R.drawable.en_fat1, R.drawable.en_fat2, R.drawable.en_fat3, R.drawable.en_fat4 },
            { R.drawable.en_puck1, R.drawable.en_puck2, R.drawable.en_puck3, R.drawable.en_puck4 }
    };
    int adType = 0;
    Handler handler;

    // Picks which ad to show: 0 = dog age app, 1 = finger calculator, 2 = TicWatch puck
    public static int chooseAdType(Context context) {
        // The default "Tic" does not contain "TicWatch", so a missing preference counts as not
        // being that watch.
        boolean wear = SafePrefs.ofDefault(context).getString("wearmodel", "Tic").contains("TicWatch");
        SafePrefs t = SafePrefs.ofApp(context);
        PackageManager pm = context.getPackageManager();
        // The package list is used when it is already stored under "all_packages" or when the
        // platform allows package queries.
        boolean installed = t.contains("all_packages") || WidgetUpdater.canQueryPackages(pm);
        if(installed) {
            Set<String> packages = t.getStringSet("all_packages", new HashSet<>());
            if(!packages.contains("dyna.logix.fingercalc")) {
                // Math.random() * 2 lies in [0, 2) and truncates to 0 or 1, so a watch gets type 1
                // or 2 with equal chance.
                return wear ? (1 + (int) (Math.random() * 2D)) : 1;
            } else if(wear) {
                return 2;
            } else {
                // With the calculator installed and no watch, the dog app being launchable gives
                // type 0 or 1 at random.
                if(pm.getLaunchIntentForPackage("hu.dynalogix.mydogsage") != null) {
                    return (int) (Math.random() * 2D);
                }
            }
        }
        // Reached when no package information is available, or when the dog app is not launchable
        // on a non-watch device.
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        updateRotation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.visibility = visibility;
        updateRotation();
    }

}
