package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;

import org.jraf.android.androidwearcolorpicker.app.ColorPickActivity;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * Template of the watch's look settings screens (clock, cloud, text fields, edge complications).
 * The subclass names its layout in getLayoutId (which runs before the views exist and fills the
 * colour table), binds its views in setupViews, and calls notifyChanged/refreshPreview when a
 * setting changed. The colour table pairs each view in colorViewIds with its pref in
 * colorPrefKeys and its default in colorDefaults; getColor(view) opens the colour picker for it,
 * and the picked colour is stored and painted on the view.
 */
public abstract class BaseSettingsActivity extends BaseActivity {
    static final int REQUEST_COLOR = 71;

    /** Views showing a colour of the table; the first backgroundCount are backgrounds. */
    static int[] colorViewIds;
    static String[] colorPrefKeys;
    static int[] colorDefaults;
    static int backgroundCount;

    /** The inflated layout, null until onCreate has set the content view. */
    public View rootView;
    /** The same view, under the name the text field and edge screens use. */
    View root;
    Activity activity;
    /** A setting changed that the watch does not show yet. */
    boolean changed;
    /** Index in the colour table of the colour being picked. */
    int selectedIndex;
    /** The layout's optional "preview" check box: while it is unticked, changes are not previewed at once. */
    CheckBox sharedCheck;
    /** 0: a picked colour keeps the stored alpha byte, which some screens use as the on/off flag; 1: it is stored opaque. */
    int pickerMode;

    /**
     * Slot 0 belongs to the main seek bar and slot 1 to the small one (see handleSeekTouch).
     */
    Integer[] savedSeekValues = {null, null};
    /** Raw Y of the latest touch on a slider label. */
    float lastSeekRawY;

    /** The screen's layout; 0 for a screen that only acts and closes. */
    abstract int getLayoutId();

    /** Binds the views of rootView to the prefs. */
    void setupViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        int layoutId = getLayoutId();
        if (layoutId == 0) {
            if (changed) saveChanges();
            finish();
            return;
        }
        root = rootView = getLayoutInflater().inflate(layoutId, null);
        setContentView(rootView);
        View scroll = rootView instanceof ScrollView ? rootView : rootView.findViewById(R.id.scroll);
        if (scroll instanceof ScrollView) scrollView = (ScrollView) scroll;
        View preview = rootView.findViewById(R.id.preview);
        if (preview instanceof CheckBox) sharedCheck = (CheckBox) preview;
        setupViews();
        showColors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (changed) saveChanges();
    }

    /** Paints each view of the colour table with its stored colour. */
    void showColors() {
        if (rootView == null || colorViewIds == null) return;
        for (int i = 0; i < colorViewIds.length; i++) {
            View view = rootView.findViewById(colorViewIds[i]);
            if (view != null)
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(0xff000000 | prefs.getInt(colorPrefKeys[i], colorDefaults[i])));
        }
    }

    /** Opens the colour picker for a view of the colour table. */
    public void getColor(View view) {
        int id = view.getId();
        for (int i = 0; i < colorViewIds.length; i++) {
            if (colorViewIds[i] == id) {
                selectedIndex = i;
                DraWearService.suppressBriefly();
                startActivityForResult(new ColorPickActivity.IntentBuilder()
                        .oldColor(prefs.getInt(colorPrefKeys[i], colorDefaults[i]))
                        .build(this), REQUEST_COLOR);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COLOR && resultCode == RESULT_OK && data != null) {
            int picked = ColorPickActivity.getPickedColor(data);
            int old = prefs.getInt(colorPrefKeys[selectedIndex], colorDefaults[selectedIndex]);
            prefs.edit().putInt(colorPrefKeys[selectedIndex],
                    pickerMode == 0 ? (old & 0xff000000) | (picked & 0xffffff) : 0xff000000 | picked).apply();
            showColors();
            onModeChanged(selectedIndex);
        }
    }

    /** A colour of the table (its index) was changed. */
    protected void onModeChanged(int n) {
        notifyChanged();
    }

    /** A setting on this screen changed. */
    void notifyChanged() {
        changed = true;
        if (sharedCheck == null || sharedCheck.isChecked()) refreshPreview();
    }

    /** The screen's settings were re-read: the watch shows them. */
    void applySettings() {
        notifyChanged();
    }

    /** The same step under the name the text field screen uses. */
    void refresh() {
        applySettings();
    }

    /** The watch shows the stored settings now: the overlay service reloads them. */
    void refreshPreview() {
        changed = false;
        SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class).putExtra("refresh", true));
    }

    /** Applies the settings not yet shown on the watch. */
    void saveChanges() {
        refreshPreview();
    }

    void setResultCode(int code) {
        setResult(code);
    }

    /** Puts back the default colours of the table. */
    public void defaults(View view) {
        SafeEditor e = prefs.edit();
        for (int j = 0; j < colorViewIds.length; ++j)
            e.putInt(colorPrefKeys[j], colorDefaults[j]);
        e.apply();
        setupViews();
        showColors();
        notifyChanged();
    }

    public void exit(View view) {
        finish();
    }

    /**
     * Touch on a slider's label: the left and right thirds step the slider (the small one when
     * invert) down or up by one; holding the middle for a second switches between the default
     * and the value before. Always returns true.
     */
    public boolean handleSeekTouch(final Handler handler, final View view, final MotionEvent e, final SeekBar seek, SeekBar seekSmall,
                                   final boolean invert, final Integer dfltPromo, final Integer dfltSmall) {
        int pos = (int) (e.getX() / (view.getWidth() / 3f)) - 1;
        final SeekBar target = invert ? seekSmall : seek;
        final Integer dfltValue = invert ? dfltSmall : dfltPromo;
        final float startY = e.getRawY();
        lastSeekRawY = startY;
        int action = e.getAction();
        if (pos == 0) {
            if (dfltValue != null) {
                final int dflt = Math.abs(dfltValue);
                if (savedSeekValues[invert ? 1 : 0] == null)
                    savedSeekValues[invert ? 1 : 0] = dflt;
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.ic_touch_mid);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackground(null);
                            if (Math.abs(lastSeekRawY - startY) > view.getHeight()) return;
                            if (prefs.getBoolean("vibrate", true))
                                SharedUtils.vibrate(context, 50L);
                            if (target.getProgress() == dflt) {
                                prefs.edit().putInt("seek_reset_hint", prefs.getInt("seek_reset_hint", 0) | 2).apply();
                                target.setProgress(savedSeekValues[invert ? 1 : 0]);
                            } else {
                                prefs.edit().putInt("seek_reset_hint", prefs.getInt("seek_reset_hint", 0) | 1).apply();
                                savedSeekValues[invert ? 1 : 0] = target.getProgress();
                                target.setProgress(dflt);
                            }
                        }
                    }, 1000);
                    return true;
                } else if (action != MotionEvent.ACTION_MOVE) {
                    handler.removeCallbacksAndMessages(null);
                    if (action == MotionEvent.ACTION_UP) {
                        int hint = prefs.getInt("seek_reset_hint", 0);
                        if (hint != 3)
                            DraWearService.notifyThrottled(this, R.string.v983_reset_undo_hint, 0, hint == 1 ? R.drawable.ic_undo : R.drawable.ic_reset);
                    }
                }
            }
        } else if (action != MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(pos < 0 ? R.drawable.ic_touch_left : R.drawable.ic_touch_right);
            if (action == MotionEvent.ACTION_UP) {
                if (prefs.getBoolean("vibrate", true))
                    SharedUtils.vibrate(context, 20L);
                target.setProgress(target.getProgress() + pos);
            }
        }
        if (action != MotionEvent.ACTION_MOVE)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackground(null);
                }
            }, 300);
        return true;
    }
}
