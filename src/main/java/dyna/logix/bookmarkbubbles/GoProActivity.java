/*
 * Shows one of two dialogs, chosen by the feature resource id in the launching intent. For the
 * hide-reminder feature, unless isFirebaseTestLab() is true, it offers a rewarded video; once
 * watched, the video writes preference timestamps and refreshes the widgets. That dialog also has
 * buttons to the premium card of WelcomeActivity. For any other feature it shows an upsell dialog
 * naming that feature, with a button to the same premium card. The cancel and button paths in both
 * dialogs finish the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.util.Locale;

public class GoProActivity extends BaseActivity implements RewardedVideoAdListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreate; it decides whether onAdReady loads a rewarded video.
     */
    private boolean isHideReminder = true;
    private RewardedVideoAd rewardedAd;

    private AlertDialog dialog;
    private View weekButton;
    private View waitView;

    /**
     * Falls back to the reminder-bubbles feature when there is no intent or no "feature" extra.
     */
    private int getFeatureResId() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra("feature", R.string.feature_reminder_bubbles) : R.string.feature_reminder_bubbles;
    }

    @Override
    protected boolean canShowAds() {
        return premiumFlags != 3;
    }

    /**
     * Loads the rewarded video only in hide-reminder mode; the listener callbacks below then drive
     * the dialog.
     */
    @Override
    protected void onAdReady() {
        if (!isHideReminder) {
            return;
        }
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(this);
        rewardedAd.loadAd(getString(R.string.rewarded_week), new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int resId = getFeatureResId();
        isHideReminder = resId == R.string.v9778_hide_reminder_intro && !isFirebaseTestLab();
        if (isHideReminder) {
            View view = LayoutInflater.from(appContext).inflate(R.layout.hide7, null);
            weekButton = view.findViewById(R.id.week);
            waitView = view.findViewById(R.id.wait);
            weekButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the video has not loaded, the user gets a not-available message and the
                    // activity closes instead of waiting. Otherwise the button is disabled so the
                    // video cannot be shown twice.
                    if (rewardedAd == null || !rewardedAd.isLoaded()) {
                        Toast.makeText(appContext, R.string.v9778_not_available, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    weekButton.setEnabled(false);
                    rewardedAd.show();
                }
            });
            dialog = new android.app.AlertDialog.Builder(appContext).setTitle(R.string.v9778_hide_reminder)
                    .setView(view)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();

            // Shared by both premium buttons; it dismisses the dialog before finishing and opening
            // the premium card.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                    startActivity(new Intent(appContext, WelcomeActivity.class).putExtra(
                            "go", dyna.logix.bookmarkbubbles.R.id.card_premium));
                }
            };
            view.findViewById(R.id.premium).setOnClickListener(onClickListener);
            view.findViewById(R.id.nav_premium).setOnClickListener(onClickListener);
        } else {

            ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // The message template is filled with the feature name and then the benefits text.
            builder.setTitle(R.string.action_go_pro)
                    .setMessage(String.format(Locale.US, appContext.getResources()
                            .getString(R.string.get_pro_because), appContext.getResources().getString(resId), appContext
                            .getResources().getString(R.string.pro_benefits)))
                    .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton(isHideReminder ? getString(R.string.v9778_hide_forever, getString(R.string.premium_version)) : getString(R.string.premium_version),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    startActivity(new Intent(appContext, WelcomeActivity.class).putExtra(
                                            "go", dyna.logix.bookmarkbubbles.R.id.card_premium));
                                }
                            }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setIcon(R.drawable.crown);
            final AlertDialog alertDialog = builder.create();
            // The button row is adjusted in the show listener because the dialog's buttons exist
            // only once it is shown.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    BubbleHelper.fixButtonRowLayout(btn);
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suppresses the transition animation as this activity leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        try {
            // Enables the week button and hides the waiting view once the video is ready. Outside
            // hide-reminder mode these views are null, and the exception is only logged.
            weekButton.setEnabled(true);
            waitView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the video ends the flow whether or not a reward was granted.
        dialog.dismiss();
        finish();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Each reward unit extends "djfilter" by one day from now, so an amount of 7 stores now +
        // 604,800,000 ms.
        final int amount = rewardItem.getAmount();
        SafeEditor editor = prefs.edit();
        // one day in milliseconds per reward unit
        editor.putLongSafe("djfilter", System.currentTimeMillis() + amount * 86400000L);
        editor.putLongSafe("hideYellow", System.currentTimeMillis() / 7L);
        editor.apply();
        // Widgets are refreshed at once so they pick up the new preference values.
        BubbleHelper.refreshWidgets(appContext, -1, 0);
        dialog.dismiss();
        finish();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The activity stays open. A later tap on the week button finds no loaded video, shows the
        // message and finishes.
        Toast.makeText(appContext, R.string.v9778_not_available, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
