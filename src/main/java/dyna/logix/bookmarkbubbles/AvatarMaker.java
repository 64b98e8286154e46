/*
 * Renders round avatar bitmaps for a contact or bookmark entry and saves them as PNG files in the
 * app's files directory. An avatar comes from the contact's photo or becomes a colored monogram of
 * the name's initials, and each one is shown in an optional target view. All the work runs in the
 * constructor: it resolves an id through BookmarkDatabase or a contact lookup, picks a ring color,
 * then calls renderIcon up to three times for the "link", "icon" and "raw_" files. The constructor
 * sets ringWidth and widgetMode and renderIcon reads them, with ringWidth zeroed before the last
 * pass. A null entry renders a bundled sample image that is shown but never saved.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ListEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Random;

public class AvatarMaker {

    /**
     * Ring thickness in pixels, read by renderIcon both to draw the ring and to choose the crop;
     * forced to 0 in widget mode and before the "raw_" pass.
     */
    private int ringWidth = 0;
    /**
     * Set when the constructor's sizePx is at or below its sentinel threshold; it removes the
     * ring, lowers the "link" size to 199 and makes the result be stored through setSortOrder.
     */
    private boolean widgetMode = false;


    /**
     * Delegates with id 0. The full constructor overwrites that id unless the entry's timestamp is
     * negative, so only the contact-lookup case writes files named with 0.
     */
    public AvatarMaker(Context c, int sizePx, ListEntry e, View target, int ringPx, int ringColor, int customcolor, boolean autoColors) {
        this(c, sizePx, e, target, ringPx, ringColor, 0, customcolor, autoColors);
    }

    /**
     * Builds one sizePx avatar and writes it to name + id + ".png" unless id is Integer.MAX_VALUE.
     * Returns the ring color it used, which may differ from the one passed in when -1 asked for an
     * automatic color.
     */
    private int renderIcon(Context c, long id, ListEntry e, View target, int sizePx, String name, int ringColor, int customcolor) {
        FileOutputStream fos = null;
        File file = null;
        try {
            File path = c.getFilesDir();
            file = new File(path, name + id + ".png");
            // Any older file is removed first, so a failed render leaves no stale image under this
            // name.
            if (file.exists()) file.delete();

            // Integer.MAX_VALUE marks the no-entry case set in the constructor; no output stream
            // is opened, so nothing is written.
            if (id < Integer.MAX_VALUE) {
                fos = new FileOutputStream(file);
            }

            Bitmap cropped = null;
            InputStream is = null;

            // A nonzero timestamp is treated as a photo id, so only then is the contact photo
            // (preferring the high-resolution one) opened, by lookup key e.label.
            if (e != null && e.timestamp != 0) {
                Uri personUri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + e.label);
                is = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), personUri, true);
            }
            // Falls back to a monogram when there is no photo stream, rendered by inflating a
            // small layout and drawing it into a bitmap.
            if (is == null && e != null) {  //create random monogram
                LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(c);
                // Sizes under 200 use the initials-only layout; larger sizes use the layout that
                // can also show a last name.
                View v2 = inflater.inflate(sizePx < 200 ? R.layout.text_initials : R.layout.text_full, null);
                TextView fName = null;
                try {
                    fName = (TextView) v2.findViewById(R.id.firstname);
                    String[] parts = e.value.split(" ");
                    // -1 asks for an automatic color. The first palette entry is applied first, so
                    // the background still has a color if picking from the name fails below.
                    if (ringColor == -1) {
                        ringColor = 0xff000000 | BubbleHelper.colorPalette[0];
                        GradientDrawable bgsh = (GradientDrawable) v2.findViewById(R.id.background).getBackground();
                        bgsh.setColor(ringColor);
                        try {
                            // Picks the color from the first letter of the second word, or of the
                            // only word. A random letter is appended so a name with no ASCII
                            // letters still leaves one character after stripping. For example,
                            // "Jane Doe" gives "doe" plus a letter, 'd', so palette index 1 + 3 =
                            // 4.
                            String name1 = (parts.length > 1) ? parts[1] : parts[0];
                            name1 = name1 + ((char) (new Random().nextInt(26) + 'a'));
                            name1 = Normalizer.normalize(name1, Normalizer.Form.NFD).toLowerCase();
                            name1 = name1.replaceAll("[^a-z]", "");
                            char high1 = name1.charAt(0);
                            ringColor = 0xff000000 | BubbleHelper.colorPalette[1 + (high1 - 'a')];
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    ((GradientDrawable) v2.findViewById(R.id.background).getBackground()).setColor(ringColor);
                    // For "Jane Doe" at size 150 this gives "Ja", and at size 400 it gives "J"
                    // with the last name shown separately. A single word such as "Jane" gives "Ja"
                    // at any size, and a one-letter first word gives that letter.
                    String initials = parts[0].substring(0, (parts[0].length() > 1) ? (sizePx < 200 || parts.length < 2 ? 2 : 1) : 1);
                    fName.setText(initials);
                    // Text is white on dark backgrounds (brightness under 128) and black
                    // otherwise.
                    fName.setTextColor((BubbleHelper.brightness(ringColor) < 128) ? 0xffffffff : 0xff000000);
                    fName = null;

                    // Only the large layout shows the last name, cut to at most 7 characters.
                    if (sizePx > 200 && parts.length > 1) {
                        TextView lName = (TextView) v2.findViewById(R.id.lastname);
                        lName.setText(parts[1].substring(0, Math.min(parts[1].length(), 7)));
                        lName.setVisibility(View.VISIBLE);
                        lName.setTextColor((BubbleHelper.brightness(ringColor) < 128) ? 0xffffffff : 0xff000000);

                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (fName != null)
                        fName.setText("?");
                }

                // Unspecified measure specs let the layout take its natural size, so the monogram
                // bitmap takes the layout's size and not sizePx.
                v2.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                v2.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                v2.layout(0, 0, v2.getMeasuredWidth(), v2.getMeasuredHeight());
                cropped = Bitmap.createBitmap(v2.getMeasuredWidth(), v2.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cropped);
                v2.draw(canvas);
            } else {
                // Photo path: the photo, or the sample image when there is no entry, is clipped
                // into a sizePx-square circle.
                cropped = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
                Bitmap b;
                Canvas c2 = new Canvas(cropped);
                Paint paint = new Paint();
                Paint paint2 = new Paint();

                if (e == null) {
                    b = BitmapFactory.decodeResource(c.getResources(), R.drawable.sample);
                } else {
                    b = BitmapFactory.decodeStream(is);
                    is.close();
                }
                // Non-square images are made square: wider ones are cropped around the center,
                // taller ones keep the top w x w part.
                int w = b.getWidth(), h = b.getHeight();
                if (w > h) {
                    b = Bitmap.createBitmap(b, (w - h) / 2, 0, h, h);
                    w = h;
                } else if (h > w) {
                    b = Bitmap.createBitmap(b, 0, 0, w, w);
                }
                // Small avatars with a thin ring, outside widget mode, are zoomed in on the
                // central three quarters; for a 96 px side the crop starts at 12 and is 72 px
                // wide.
                if (sizePx < 200 && ringWidth < 5 && !widgetMode)
                    b = Bitmap.createBitmap(b, w / 8, w / 8, w * 6 / 8, w * 6 / 8);
                Bitmap scaled = Bitmap.createScaledBitmap(b, sizePx, sizePx, true);

                // An automatic color is taken as a contrast color against the scaled photo and
                // customcolor.
                if (ringColor == -1) {
                    ringColor = BubbleHelper.contrastColor(scaled, customcolor);
                }

                // The ring is a full circle in the ring color; the photo circle drawn next covers
                // all of it but an outer band.
                if (ringWidth > 0) {
                    paint2.setColor(ringColor);
                    c2.drawCircle((sizePx / 2), sizePx / 2, sizePx / 2, paint2);
                }

                paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP));
                // Large sizes get a double-width band, so size 400 with a ring of 4 draws the
                // photo with radius 192.
                c2.drawCircle(sizePx / 2, sizePx / 2, (sizePx / 2) - ringWidth * (sizePx >= 200 ? 2 : 1), paint);
            }

            if (target != null) {
                BubbleHelper.setBitmapSafe((ImageView) target, cropped);
            }
            // Skipped for the no-entry id, which never had a stream opened.
            if (id < Integer.MAX_VALUE)
                cropped.compress(Bitmap.CompressFormat.PNG, 85, fos);
            if (id < Integer.MAX_VALUE) {
                fos.flush();
                fos.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            // A render that failed after the stream was opened deletes the partial file.
            if (fos != null) file.delete();
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) { }
        }
        // The caller uses this value only from the "icon" pass, as the result stored in widget
        // mode.
        return ringColor;
    }

    /**
     * Resolves the entry to an id, derives the ring color, renders the "link", "icon" and "raw_"
     * files and closes the database on every path. Exceptions are printed and swallowed, so a
     * failure just leaves fewer files.
     */
    public AvatarMaker(Context cx, int sizePx, ListEntry e, View target, int ringPx, int ringColor, long id, int customcolor, boolean autoColors) {
        BookmarkDatabase db = new BookmarkDatabase(cx);
        try {
            // sizePx is a mode flag here as well as a size; renderIcon gets fixed sizes of 400 or
            // 199 instead.
            widgetMode = sizePx <= -2147483547;
            ringWidth = widgetMode ? 0 : ringPx;
            if (e == null) {
                id = Integer.MAX_VALUE;
            } else if (e.timestamp < 0L) {
                ContentResolver cr = cx.getContentResolver();
                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, ContactsContract.Contacts.LOOKUP_KEY + "= ?", new String[]{e.label}, null);
                if (cursor.moveToFirst()) {
                    e.timestamp = cursor.getLong(0);
                    e.value = cursor.getString(1);
                }
                cursor.close();
            } else {
                // Other entries get their id from the bookmark row keyed by "contact:" + label +
                // ":" + value.
                id = db.insertOrUpdateBookmark(("contact:" + e.label + ":" + e.value), sizePx, true);
            }

            // An existing "icon" file for this id supplies the contrast color. When autoColors is
            // off, -2 is passed in place of customcolor, and without the file the color stays -1
            // for renderIcon to choose.
            if (ringColor == -1) //auto color from icon
            {
                try {
                    File path = cx.getFilesDir();
                    File file = new File(path, "/icon" + id + ".png");
                    if (file.exists()) {
                        ringColor = BubbleHelper.contrastColor(BitmapFactory.decodeFile(path + "/icon" + id + ".png"), autoColors ? customcolor : -2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            int u1 = 400;
            if (widgetMode) {
                u1 = 199;
            }
            // The "link" pass runs for every entry, including the unsaved sample when id is
            // Integer.MAX_VALUE.
            renderIcon(cx, id, e, target, u1, "link", ringColor, customcolor);

            int returnValue = 0;
            // Only a real id gets the "icon" and "raw_" files; otherwise returnValue stays 0.
            if (id < Integer.MAX_VALUE) {
                u1 = 199;
                returnValue = renderIcon(cx, id, e, target, u1, "icon", ringColor, customcolor);

                // ringWidth is zeroed only after the two ringed passes have used it. The target,
                // when given, ends up showing the last bitmap rendered.
                if (!widgetMode && e != null) {
                    ringWidth = 0; // no ring on raw photos
                    renderIcon(cx, id, e, target, 400, "raw_", ringColor, customcolor);
                }
            }
            // In widget mode the color returned by the "icon" pass is saved with setSortOrder for
            // this id.
            if (widgetMode) {
                db.setSortOrder(id, returnValue);
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        db.close();
    }
}
