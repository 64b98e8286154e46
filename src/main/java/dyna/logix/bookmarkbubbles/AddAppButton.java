/*
 * Renders an app bookmark's bubble icon from a drawable and saves it as a PNG in the app's private
 * files directory. The constructor does the whole job. It adds a bookmark when the id is negative
 * and names the file "icon<id>.png". It reuses any old file to choose a contrasting colour, draws
 * the inflated favicon layout offscreen, shows the result in the optional view and writes it out.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.shared.DebugLog;

import java.io.File;
import java.io.FileOutputStream;

public class AddAppButton {
	private String TAG = this.getClass().getSimpleName();

	public AddAppButton(Context c, int wId, String s, Drawable drawable,
			View ico, long id, int iconcolor, int backgroundcolor) {
		MySQLiteHelper db = new MySQLiteHelper(c);
		FileOutputStream fOut;
		File file;
		try {
			// A negative id marks a new bookmark, and the row id returned by addBookmark then
			// names the icon file.
			if (id < 0) {
				id = db.addBookmark(s, wId);
			}
			DebugLog.log(TAG, "db written");
			File dir = c.getFilesDir();
			file = new File(dir,
					"icon" + id + ".png");
			// When an icon already exists, the passed colour is replaced by
			// BubbleHelper.contrastColor of the old image against the background, before the old
			// file is deleted and rewritten.
			if (file.exists()) {
				iconcolor = BubbleHelper.contrastColor(BitmapFactory.decodeFile(dir + "/icon" + id
						+ ".png"), backgroundcolor);
				file.delete();
			}
			fOut = new FileOutputStream(file);

			LayoutInflater layoutInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.favicon, null);
			ImageView imgBubble = (ImageView) view.findViewById(R.id.bubble);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
			imgIcon.setImageDrawable(drawable);
			((GradientDrawable) imgBubble.getDrawable()).setColor(iconcolor|0xff000000);
			// The inflated view has no parent, so it is measured without limits and laid out by
			// hand; its measured size becomes the bitmap size.
			view.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

			Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
					view.getMeasuredHeight(), Bitmap.Config.ARGB_8888); 
																		
			Canvas c1 = new Canvas(bitmap);
			view.draw(c1);
			if (ico != null) {
				((ImageView) ico).setImageBitmap(bitmap);
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions above are only printed, so the database is closed whether or not the icon was
		// written.
		db.close();
	}
}
