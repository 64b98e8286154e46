package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/**
 * Explains what Android 8 changed for the app: the services that measure and tweak widgets or
 * dial for the watch must show a notification while they run (the "connection" channel that
 * BubbleHelper.startForegroundNotice creates), and that channel can be silenced in the system
 * settings. Opened from that notification, from the app list when install notifications could
 * not be set up, and from the watch page with extra get_helper_note, which also shows the note
 * about the helper app that switches Wi-Fi and ring mode for watch bubbles (pref get_helper_note,
 * set by PackageSyncTask).
 */
public class Api26Explain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api26_explain);
        boolean helperNote = getIntent() != null && getIntent().getBooleanExtra("get_helper_note", false)
                && SafePrefs.ofDefault(this).getBoolean("get_helper_note", false);
        findViewById(R.id.helper_note).setVisibility(helperNote ? View.VISIBLE : View.GONE);
    }

    /** Opens the system page of the notification channel, where it can be turned off. */
    public void hideNotification(View v) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "connection");
        else
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        BubbleHelper.startActivitySafely(this, intent);
    }

    /** Store page of the helper app. */
    public void getHelper(View v) {
        BubbleHelper.startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() + ".key"))
                .setPackage("com.android.vending"));
    }

    public void close(View v) {
        finish();
    }
}
