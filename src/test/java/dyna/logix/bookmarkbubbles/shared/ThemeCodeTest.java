/*
 * Builds theme strings in the layout BubbleThemeLoader reads. The layout is a body, optionally
 * deflated, prefixed by a check byte and Base64 encoded URL-safe with no padding or wrapping.
 * Tests check that plain, deflated and stored themes give matching flags and slot codes. They also
 * check that a wrong check byte makes every reader return its empty result.
 */
package dyna.logix.bookmarkbubbles.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeCodeTest {
    static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** version 1, the favourites background from theme pack 5 */
    static byte[] body() {
        // Twelve bytes in total: a version byte, a flag byte, a zero short, and then an 8-byte
        // long at offset 4, which storedThemeListsItsMissingFiles overwrites.
        return ByteBuffer.allocate(12).put((byte) 1).put(BubbleThemeLoader.FLAG_BG_FAV).putShort((short) 0)
                .putLong((3L << 46) | (5 << 8) | 7).array();
    }

    /**
     * Deflates the body first if asked.
     */
    static String encode(byte[] body, boolean deflate) throws Exception {
        if (deflate) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
                d.write(body);
            }
            body = out.toByteArray();
        }
        byte[] all = new byte[body.length + 1];
        System.arraycopy(body, 0, all, 1, body.length);
        // The check byte is computed over everything from index 1 on, which is the body alone, and
        // stored at index 0.
        all[0] = BubbleThemeLoader.checksumByte(all, 1);
        if (deflate) {
            // For a deflated body the check byte is stored negated.
            all[0] = (byte) -all[0];
        }
        return Base64.encodeToString(all, B64);
    }

    BubbleThemeLoader loader() {
        return new BubbleThemeLoader(RuntimeEnvironment.getApplication());
    }

    @Test
    public void themeTurnsIntoItsSlotCode() throws Exception {
        String theme = encode(body(), false);
        assertTrue(loader().isValidTheme(theme));
        assertEquals(BubbleThemeLoader.FLAG_BG_FAV, BubbleThemeLoader.decodeFlags(theme));
        // both background slots need pack 5, which is not installed: 'E'
        assertEquals("EE----------", loader().buildThemeCode(theme, 2, 0));
    }

    @Test
    public void deflatedThemeReadsTheSame() throws Exception {
        String theme = encode(body(), true);
        assertEquals(BubbleThemeLoader.FLAG_BG_FAV, BubbleThemeLoader.decodeFlags(theme));
        // The plain and deflated forms of one body must give the same slot code.
        assertEquals(loader().buildThemeCode(encode(body(), false), 2, 0), loader().buildThemeCode(theme, 2, 0));
    }

    @Test
    public void wrongCheckByteIsRejected() throws Exception {
        byte[] bytes = Base64.decode(encode(body(), false), B64);
        // Changing only the check byte must be enough for each reader to reject the string.
        bytes[0]++;
        String bad = Base64.encodeToString(bytes, B64);
        assertFalse(loader().isValidTheme(bad));
        assertEquals(0, BubbleThemeLoader.decodeFlags(bad));
        assertNull(loader().buildThemeCode(bad, 2, 0));
        assertNull(loader().collectThemeFiles("", bad, true));
    }

    @Test
    public void storedThemeListsItsMissingFiles() throws Exception {
        byte[] body = body();
        // Overwrites the long at offset 4 that body() put there, then stores the theme under the
        // key mytheme9 in the default prefs.
        ByteBuffer.wrap(body).putLong(4, (3L << 46) | (63 << 8) | (9L << 16));
        SafePrefs.ofDefault(RuntimeEnvironment.getApplication()).edit().putString("mytheme9", encode(body, false)).commit();
        BubbleThemeLoader loader = loader();
        // decodeThemeString("9") reads that stored theme back. Encoding it again gives the string
        // form that collectThemeFiles takes.
        String stored = Base64.encodeToString(loader.decodeThemeString("9"), B64);
        assertEquals("mytheme9.jpg,myth9/cb_ad.png,myth9/cb_id.png,", loader.collectThemeFiles("9", stored, true));
        // a user theme needs no pack
        assertEquals("++----------", loader.buildThemeCode("9", 2, 0));
    }
}
