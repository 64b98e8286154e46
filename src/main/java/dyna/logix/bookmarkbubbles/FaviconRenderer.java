/*
 * Renders a bookmark's round bubble icon and saves it as "icon<id>.png" in the app files
 * directory, all within the constructor. It inflates a bubble layout and sizes the inner icon from
 * the configured border width. It loads the activity's icon through IconPackLoader2, fills the
 * bubble with a colour, draws the view into an ARGB bitmap, cuts away everything outside a circle
 * mask and writes the result as a PNG. When a PNG already exists for the id, a contrast colour
 * taken from that old image replaces the colour passed in.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;

import java.io.File;
import java.io.FileOutputStream;

public class FaviconRenderer {
	public FaviconRenderer(Context context, int bubbleVersion, String ca, ResolveInfo info,
					ImageView faviconDrawable, final long _id, int color, int iconSize,
					SafePrefs prefs) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		FileOutputStream fos = null;
		IconPackLoader2 iconDrawableLoader = null;
		try {
			int borderWidth = borderFor(bubbleVersion, prefs, context);
			// A negative id means the bookmark has no stored row yet, so it is inserted or updated
			// first to get the id that names the file.
			long id = _id >= 0 ? _id : db.insertOrUpdateBookmark(ca, bubbleVersion, true);
			File existing = new File(context.getFilesDir(), "icon" + id + ".png");
			if (existing.exists()) {
				Bitmap previous = BitmapFactory.decodeFile(context.getFilesDir() + "/icon" + id + ".png");
				// The shift binds after the subtraction, so alpha is (255 - transparency) in the
				// top byte; 16777215 is 0xFFFFFF and keeps only the RGB of the contrast colour.
				// With transparency 55, alpha is 200.
				color = (255 - transparencyFor(bubbleVersion, prefs) << 24)// alpha
								| (BubbleHelper.contrastColor(previous, iconSize) & 16777215);
				// The old file is deleted before the stream below recreates it under the same
				// name.
				existing.delete();
			}
			fos = new FileOutputStream(existing);
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View inflated = vi.inflate(R.layout.favicon, null);
			ImageView bubbleDrawable = (ImageView) inflated.findViewById(R.id.bubble);
			ImageView iconDrawable = (ImageView) inflated.findViewById(R.id.icon);
			ViewGroup.LayoutParams lbubble = bubbleDrawable.getLayoutParams();
			ViewGroup.LayoutParams licon = iconDrawable.getLayoutParams();
			// The icon shrinks linearly with the border: the default border keeps the layout's
			// icon size and border 0 makes it as large as the bubble. With bubble 100, icon 80 and
			// default 20, border 10 gives 100 - 10*20/20 = 90.
			licon.width = licon.height = lbubble.height
							- (borderWidth * (lbubble.height - licon.height) / defaultBorder(context));
			iconDrawable.setLayoutParams(licon);
			iconDrawableLoader = new IconPackLoader2(context, bubbleVersion);
			iconDrawableLoader.loadForActivity(iconDrawable, info);
			((GradientDrawable) bubbleDrawable.getDrawable()).setColor(color);
			// The view is never attached to a window, so it is measured with UNSPECIFIED specs and
			// laid out by hand; drawing needs that layout to have happened first.
			inflated.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			inflated.layout(0, 0, inflated.getMeasuredWidth(), inflated.getMeasuredHeight());
	    Bitmap bitmap = Bitmap.createBitmap(inflated.getMeasuredWidth(),
	    				inflated.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
			inflated.draw(canvas);
			bitmap.setHasAlpha(true);
			Bitmap circle = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_crop);
			Paint paint = new Paint();
			// DST_OUT clears the bitmap wherever the mask is opaque, so drawing circle_crop over
			// the whole area removes the pixels outside the circle.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(circle, null, new Rect(0, 0, inflated.getMeasuredWidth(), inflated.getMeasuredHeight()), paint);
	    	circle.recycle();
	    	if (faviconDrawable != null) {
	    			faviconDrawable.setImageBitmap(bitmap);
	    			faviconDrawable.setId(-1);
	    	}
	    	// PNG is lossless, so the quality value 85 has no effect here.
	    	bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
			fos.flush();
			fos.close();
	    } catch (Exception e) {
	    			e.printStackTrace();
	    } finally {
	    	// This closes the stream on the failure paths as well, where the try block never
	    	// reached its own close.
	    	if (fos != null) {
	    		try {
	    			fos.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	// This runs even when rendering failed, as long as the loader was created.
	    	if (iconDrawableLoader != null) {
	    		try {
	    			iconDrawableLoader.restoreDisplayMetrics();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
		db.close();
	}

	/**
	 * Lookup order is the per-version transparency, then the setting of the icon pack for this
	 * version (or "pack_def"), then 0.
	 */
	public static int transparencyFor(int bubbleVersion, SafePrefs prefs) {
		String packageName = prefs.getString("pack" + bubbleVersion, prefs.getString("pack_def", ""));
		return prefs.getInt("transparency" + bubbleVersion, prefs.getInt("transparency" + packageName, 0));
	}

	/**
	 * This uses the same fallback chain as transparencyFor, but ends at defaultBorder instead of
	 * 0.
	 */
	int borderFor(int bubbleVersion, SafePrefs prefs, Context context) {
		String packageName = prefs.getString("pack" + bubbleVersion, prefs.getString("pack_def", ""));
		return prefs.getInt("border" + bubbleVersion, prefs.getInt("border" + packageName,
						defaultBorder(context)));
	}

	/**
	 * The pixel size of wear_icon_circle is the default border and also the divisor in the
	 * constructor's icon-size formula.
	 */
	int defaultBorder(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
	}
}
