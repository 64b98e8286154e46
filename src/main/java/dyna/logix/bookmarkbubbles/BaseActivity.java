package dyna.logix.bookmarkbubbles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import androidx.core.view.ViewConfigurationCompat;
import android.view.View;

/**
 * Base of the screens both parts share (phone and watch). Adds the shared UI handler, the ad
 * hooks and the home button to the cloud base.
 */
public class BaseActivity extends BubbleCloudActivity {
    /** Handler on the main thread shared by the screens. */
    public static Handler handler;
    /** Set once ads may be shown on this screen, before onAdReady runs. */
    protected boolean adsReady;
    /** Set while this screen starts another one, so a pause caused by that launch can be told apart. */
    protected boolean launching;
    /** The screen's scrolling content, turned by the watch's rotary input. */
    public ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        super.onCreate(savedInstanceState);
    }

    /** Runs once the subclass has built its views: ads are offered where they are wanted and allowed. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (needsAds() && canShowAds()) {
            adsReady = true;
            onAdReady();
        }
    }

    @Override
    protected void onResume() {
        launching = false;
        super.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        launching = true;
        super.startActivity(intent);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (scrollView != null && ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                    * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this);
            scrollView.scrollBy(0, Math.round(delta));
            return true;
        }
        return super.onGenericMotionEvent(ev);
    }

    /** Whether this screen has a place for ads. */
    protected boolean needsAds() {
        return true;
    }

    /** Whether the user's purchases and the device allow ads. */
    protected boolean canShowAds() {
        return adsEnabled && !isFirebaseTestLab();
    }

    /** Ads may be loaded now. */
    protected void onAdReady() {
    }

    /** True on the Firebase Test Lab devices, which must not load ads or rewarded videos. */
    public boolean isFirebaseTestLab() {
        try {
            return "true".equals(Settings.System.getString(getContentResolver(), "firebase.test.lab"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The action bar's home button was pressed. */
    protected void onHomePressed() {
    }

    /** A setting shown on this screen was changed (true) or has been saved (false). */
    protected void notifyConfigChanged(boolean changed) {
    }

    /** Click handler the settings layouts name for their buttons; screens handle their own ids. */
    public void configClick(View view) {
    }
}
