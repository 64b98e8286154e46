/*
 * Checks that SafePrefs getters tolerate a stored value of the wrong type. A typed getter returns
 * the caller's default, and a mismatched int read also removes the key. getString turns a stored
 * int into its text.
 */
package dyna.logix.bookmarkbubbles.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafePrefsTest {

    @Test
    public void valueOfAnotherTypeGivesTheDefaultAndIsDropped() {
        SafePrefs prefs = SafePrefs.ofDefault(RuntimeEnvironment.getApplication());
        prefs.edit().putString("size", "big").putBoolean("flag", true).commit();
        // "big" is stored as a String, so getInt falls back to 7, and the next line shows the key
        // is gone.
        assertEquals(7, prefs.getInt("size", 7));
        assertFalse(prefs.contains("size"));
        assertEquals(3L, prefs.getLong("flag", 3L));
        // A key that was never stored returns the given default set.
        assertEquals(Collections.singleton("x"), prefs.getStringSet("none", Collections.singleton("x")));
    }

    @Test
    public void stringOfAnotherTypeGivesItsText() {
        SafePrefs prefs = SafePrefs.ofDefault(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("count", 12).commit();
        assertEquals("12", prefs.getString("count", "none"));
    }
}
