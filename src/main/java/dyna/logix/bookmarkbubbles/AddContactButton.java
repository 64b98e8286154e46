/*
 * Builds a contact's bubble images and saves them as PNGs in the app's files directory. The main
 * constructor settles the bookmark id: it either looks up photo and name by lookup key or adds a
 * bookmark. It then picks a colour and calls writefile for a 280-pixel "link" image on non-wear
 * widgets and a 140-pixel "icon" image. writefile draws either the contact photo clipped to a
 * circle or the initials on a coloured disc, and it returns the colour used. A null contact uses
 * Integer.MAX_VALUE as an id that yields a preview in the view but no file.
 */
package dyna.logix.bookmarkbubbles;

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

import dyna.logix.bookmarkbubbles.shared.wP;
import dyna.logix.bookmarkbubbles.shared.DebugLog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ContactInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Normalizer;

public class AddContactButton {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Ring width in pixels around photo icons; forced to 0 on wear widgets.
	 */
	private int border = 0;
	private boolean wear = false;

	public AddContactButton(Context c, int wId, ContactInfo contact, View ico,
			int border, int iconColor, long id, int backgroundcolor, boolean backgroundChanged) {
		MySQLiteHelper db = new MySQLiteHelper(c);
		try {
			int new_color = 0;
			// Wear widgets have an id at or below the negative of wP.wear_widget_id; they get no
			// border and no link image, and their icon colour is stored in the database.
			wear = (wId <= -wP.wear_widget_id);
			this.border = wear ? 0:border;
			if (contact == null) {
				id = Integer.MAX_VALUE;
			} else {
				// In this branch no bookmark is added, so the id passed in keeps naming the files.
				if (contact.photo_id < 0) { // resolve photo and name from the lookup key
					Cursor cur = c
							.getContentResolver()
							.query(ContactsContract.Contacts.CONTENT_URI,
									new String[] { ContactsContract.Contacts.PHOTO_ID,
											ContactsContract.Contacts.DISPLAY_NAME,
											ContactsContract.Contacts._ID }, "lookup= ?",
									new String[] { contact.lookup }, null);

					// If no contact matches the lookup key, photo_id and name keep their earlier
					// values.
					if (cur.moveToFirst()) {
						contact.photo_id = cur.getLong(0);
						contact.name = cur.getString(1);
					}
					cur.close();
				} else {
					id = db.addBookmark("contact:" + contact.lookup + ":"
							+ contact.name, wId);
					DebugLog.log(TAG, "Stream, widget=" + wId);
				}
			}
			// -1 means automatic colour. An existing icon supplies a contrast colour, with the
			// background colour passed only when it changed and -2 passed otherwise.
			if(iconColor == -1){
			try {
				File dir = c.getFilesDir();
				if (new File(dir, "/icon" + id + ".png").exists()) {
					iconColor = BubbleHelper.contrastColor(
							BitmapFactory.decodeFile(dir + "/icon" + id + ".png"),
							backgroundChanged ? backgroundcolor:-2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}}
			// The link image's returned colour is discarded; only the icon's result can reach
			// setBookmarkColor.
			if (!wear) writefile(c, id, contact, ico, 280, "link", iconColor, backgroundcolor);
			if ( id < Integer.MAX_VALUE) { 
			new_color = writefile(c, id, contact, ico, 140, "icon", iconColor, backgroundcolor);
			}
			if(wear){
				db.setBookmarkColor(id, new_color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public AddContactButton(Context c, int wId, ContactInfo contact, View ico,
			int border, int iconcolor, int backgroundcolor, boolean backgroundChanged) {
		// Passes id 0, which names the files only when the lookup branch keeps the passed id.
		this(c, wId, contact, ico, border, iconcolor, 0, backgroundcolor, backgroundChanged);
	}
	/**
	 * W is the square output size in pixels and N the file-name prefix. The return value is the
	 * colour actually used, which may have been picked automatically.
	 */
	private int writefile(Context c, long id, ContactInfo contact, View ico,
			int W, String N, int iconcolor, int backgroundcolor) {
		InputStream inputstream = null;
		Bitmap bitmap = null;
		FileOutputStream fOut = null;
		try {

			File file;
			File dir = c.getFilesDir();
			file = new File(dir,
					N + id + ".png");
			if (file.exists()) {
				file.delete();
			}
			// Only a real bookmark id opens an output file; otherwise fOut stays null and the
			// image is only previewed.
			if (id < Integer.MAX_VALUE) {
				fOut = new FileOutputStream(file);
			}
			// A photo_id of 0 skips the photo; a null stream from the lookup also falls through to
			// drawn initials.
			if (contact != null && contact.photo_id != 0) {
				final Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI
						+ "/" + contact.lookup);
				inputstream = ContactsContract.Contacts.openContactPhotoInputStream(
						c.getContentResolver(), uri, true);
			}
			if (inputstream == null && contact != null) {
				LayoutInflater inflater = LayoutInflater.from(c);
				View view = inflater.inflate(W < 200 ? R.layout.text_initials
						: R.layout.text_full, null);
				TextView tv = (TextView) view.findViewById(R.id.firstname);
				try {
					String[] names = contact.name.split(" ");
					// Auto colour: BubbleHelper.colorPalette[0] is the fallback, then the first letter of the
					// second name (or the only name) after stripping accents picks
					// BubbleHelper.colorPalette[letter-'a'+1], e.g. "Ann Éva" gives 'e', index 5. A non-letter
					// throws and keeps the fallback.
					if (iconcolor == -1) {
						iconcolor = BubbleHelper.colorPalette[0]|0xff000000;
						((GradientDrawable) view
								.findViewById(R.id.background).getBackground())
								.setColor(iconcolor);
						try {
							iconcolor = BubbleHelper.colorPalette[(Normalizer.normalize(
									names.length > 1 ? names[1] : names[0],
									Normalizer.Form.NFD).replaceAll(
									"[^\\p{ASCII}]", "").toLowerCase().charAt(0) - 'a') + 1]|0xff000000;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					((GradientDrawable) view.findViewById(R.id.background)
							.getBackground()).setColor(iconcolor);

					// For "Ann Eva", a 140-pixel icon shows "An", while a 280-pixel link shows "A"
					// plus the last name below; a single name such as "Bob" shows "Bo".
					tv.setText(names[0].substring(0, names[0].length() > 1
							&& (W < 200 || names.length < 2) ? 2 : 1));
					// Dark backgrounds (brightness under 128) get white text, lighter ones black.
					int textColor = BubbleHelper.brightness(iconcolor) < 128 ? 0xffffffff
							: 0xff000000;
					tv.setTextColor(textColor);
					// Clearing tv stops the catch below from overwriting an already set first name
					// with "?".
					tv = null;
					if ((W > 200) && names.length > 1) {
						TextView tv2 = (TextView) view.findViewById(R.id.lastname);
						tv2.setText(names[1].substring(0,
								Math.min(names[1].length(), 7)));
						tv2.setVisibility(View.VISIBLE);
						tv2.setTextColor(textColor);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (tv != null)
						tv.setText("?");
				}

				view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				view.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
				view.layout(0, 0, view.getMeasuredWidth(),
						view.getMeasuredHeight());

				DebugLog.log(TAG,
						"w=" + view.getMeasuredWidth() + " h="
								+ view.getMeasuredHeight());
				bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
						view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

				Canvas c1 = new Canvas(bitmap);
				view.draw(c1);
			} else {
				Bitmap circle = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
				Canvas c1 = new Canvas(circle);

				if (contact == null)

					bitmap = BitmapFactory.decodeResource(c.getResources(),
							R.drawable.sample);
				else
					bitmap = BitmapFactory.decodeStream(inputstream);
				int width = bitmap.getWidth();
				final int height = bitmap.getHeight();
				// Crops to a square: a 400×300 photo keeps its middle 300×300 from x=50, while a
				// tall photo keeps its top square.
				if (width > height) {
					bitmap = Bitmap.createBitmap(bitmap, (width - height) / 2,
							0, height, height);
					width = height;
				} else if (height > width) {
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, width);
				}
				// small borderless phone icons are cropped to the centre
				if (W<200 && border < 5 && !wear) bitmap = Bitmap.createBitmap(bitmap, width / 8, width / 8, width * 6 / 8, width * 6 / 8);

				// After the optional centre crop (a 96-pixel square loses 12 pixels per side,
				// leaving 72), the image is scaled to W×W.
				bitmap = Bitmap.createScaledBitmap(bitmap, W, W, true);
				Paint paint = new Paint();
				Paint cPaint = new Paint();

				if(iconcolor == -1) iconcolor = BubbleHelper.contrastColor(bitmap, backgroundcolor);

				// A bordered icon first paints a full disc in the icon colour. The photo circle is
				// then inset by the border, doubled for large images; for W=140 and border 3 the
				// radius is 67.
				if (border > 0) {
					cPaint.setColor(iconcolor);
					c1.drawCircle(W / 2, W / 2, W / 2, cPaint);
				}
				BitmapShader shader;
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				c1.drawCircle(W / 2, W / 2, W / 2 - (W < 200 ? 1 : 2) * border, paint);
				bitmap = circle;
			}
			if (ico != null) {
				((ImageView) ico).setImageBitmap(bitmap);
			}

			if (id < Integer.MAX_VALUE) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
				fOut.flush();
				fOut.close();
			}
		} catch (Exception e) {
			// On failure, a file that was opened is closed and deleted, so no partial PNG stays
			// behind.
			e.printStackTrace();
			if (fOut != null) {
				try {
					fOut.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				new File(c.getFilesDir(), N + id + ".png").delete();
			}
		} finally {
			// The photo stream is closed on every path, including after an exception.
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return iconcolor;
	}
}
