package dyna.logix.bookmarkbubbles;

import android.os.Bundle;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/**
 * Base of the watch's theme screens (the theme pack apply screen and the own themes gallery):
 * a watch screen with the shared prefs, which the gallery names appPrefs.
 */
public class BaseThemeActivity extends BaseActivity {
    /** The shared prefs, the same object as prefs. */
    SafePrefs appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = prefs;
    }
}
