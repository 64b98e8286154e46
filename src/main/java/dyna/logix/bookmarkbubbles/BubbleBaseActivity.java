package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewConfigurationCompat;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * Base of the full-screen bubble screens (folder, flower, contacts). Opened for a button's custom
 * function (extra "custom_function"), the screen starts with a selection: the rotary input and the
 * navigate keys move it from bubble to bubble, the selected bubble shows at full alpha and the others
 * at getScale(). A press of the watch button then pauses the screen and LongPress launches the bubble
 * the screen recorded as selected in onPause.
 */
public class BubbleBaseActivity extends Activity {
    /** The app's default preferences. */
    SafePrefs appPrefs;
    /** The layer holding the bubble views; each subclass sets it. */
    FrameLayout frameLayout;
    Handler handler = new Handler();
    /** Position of the selected bubble, -1 when the screen was not opened for a button. */
    int selectedIndex = -1;
    /** True once the user moved the selection, so the selected bubble counts as the choice on leaving. */
    boolean previewReady = false;
    /** With labels, each bubble is preceded by its label view in frameLayout. */
    boolean labelsEnabled = false;
    /** The screen key (folder "]id" or the contact screen's class name) whose bubbles are on screen. */
    private String loadedKey = null;
    /** Rotary movement not yet turned into selection steps. */
    private float scrolled = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPrefs = SafePrefs.ofDefault(this);
        Intent intent = getIntent();
        selectedIndex = intent != null && intent.getBooleanExtra("custom_function", false) ? 0 : -1;
        super.onCreate(savedInstanceState);
    }

    /** Performs the tap on the given bubble view. */
    protected void click(View v) {
        v.callOnClick();
    }

    /** The view index in frameLayout order for a selection position. */
    int toViewIndex(int position) {
        return position;
    }

    /** Number of selectable bubbles. */
    protected int getBubbleCount() {
        return frameLayout == null ? 0 : frameLayout.getChildCount();
    }

    /** Alpha of the bubbles that are not selected. */
    protected float getScale() {
        return 0.5f;
    }

    /** Short feedback when the selection moves. */
    void vibrate(int ms) {
        if (appPrefs.getBoolean("vibrate", true)) SharedUtils.vibrate(this, ms);
    }

    /**
     * The view of the selected bubble, shown at the given alpha; null without a selection or
     * before the bubbles are laid out.
     */
    View viewAt(float alpha) {
        if (frameLayout == null || selectedIndex < 0 || selectedIndex >= getBubbleCount()) return null;
        int index = toViewIndex(selectedIndex);
        if (index < 0) return null;
        View view = frameLayout.getChildAt(labelsEnabled ? index * 2 + 1 : index);
        if (view != null) view.setAlpha(alpha);
        return view;
    }

    /** Moves the selection by steps, wrapping around at both ends. */
    void moveSelection(int steps) {
        if (selectedIndex < 0 || frameLayout == null) return;
        int count = getBubbleCount();
        if (count < 1) return;
        viewAt(getScale());
        selectedIndex = ((selectedIndex + steps) % count + count) % count;
        viewAt(1f);
        previewReady = true;
        vibrate(10);
    }

    /**
     * True when the screen for key is already on screen in view (its background set and its bubbles
     * loaded), so the caller can skip setting it again.
     */
    boolean alreadyApplied(String key, View view) {
        return key.equals(loadedKey) && view.getBackground() != null;
    }

    /** Records that the bubbles of the screen for key have been laid out. */
    void markLoaded(String key) {
        loadedKey = key;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (selectedIndex > -1 && ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            scrolled += -ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                    * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this);
            // One step per 48 scrolled pixels.
            int steps = (int) (scrolled / 48);
            if (steps != 0) {
                scrolled -= steps * 48;
                moveSelection(steps);
            }
            return true;
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (selectedIndex > -1) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                    moveSelection(1);
                    return true;
                case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                    moveSelection(-1);
                    return true;
                case KeyEvent.KEYCODE_NAVIGATE_IN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    View view = viewAt(1f);
                    if (view != null) click(view);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
