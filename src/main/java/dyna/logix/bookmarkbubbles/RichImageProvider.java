/*
 * Content provider whose only working operation is openFile, which builds one PNG sheet for a
 * custom theme and returns it read-only. The top row holds the theme's JPEG followed by the images
 * in SharedUtils.iconFileNames, the bottom row holds BubbleThemeLoader.IMAGE_FILES, and a theme
 * logo goes into any right-hand gap of at least 32 pixels. measureIcon records the size of every
 * slot in the widths and heights fields. These are saved as PNG text chunks together with the
 * theme's stored code, so a reader can cut the sheet apart. openFile is synchronized because it
 * reuses the filesDir, themeId and builder fields.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import dyna.logix.bookmarkbubbles.shared.BubbleThemeLoader;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class RichImageProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues originalValues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					String[] selectionArgs) {
		return 0;
	}

	/**
	 * These hold comma-terminated slot widths and heights in drawing order, and are rebuilt on
	 * each openFile.
	 */
	StringBuilder widths;
	StringBuilder heights;

	/**
	 * The caller sets inJustDecodeBounds, so only the size is read. A missing or unreadable file
	 * gives negative sizes, which are stored as 0,0 so the slot lists stay aligned. The method
	 * returns the larger of maxHeight and this image's height.
	 */
	private int measureIcon(BitmapFactory.Options opts, int maxHeight, String fileName) {
		opts.outWidth = 0;
		opts.outHeight = 0;
		BitmapFactory.decodeFile(filesDir + "/myth" + themeId + "/" + fileName, opts);
		if (opts.outHeight < 0) {
			opts.outHeight = 0;
			opts.outWidth = 0;
		}
		widths.append(opts.outWidth + ",");
		heights.append(opts.outHeight + ",");
		if (opts.outHeight > maxHeight)
			maxHeight = opts.outHeight;
		return maxHeight;
	}

	File filesDir;
	String themeId;

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) {
		filesDir = null;
		try {
			filesDir = getContext().getFilesDir();
			// This rejects a last path segment whose canonical path lies outside the files
			// directory.
			if (!new File(filesDir, uri.getLastPathSegment()).getCanonicalPath().startsWith(filesDir.getCanonicalPath()))
				throw new IllegalArgumentException();
			// The theme id is characters 16 to 23 of the segment, so a shorter name throws and
			// ends in the null return below.
			themeId = uri.getLastPathSegment().substring(16, 24);
			String stagedCode = new SafePrefs(PreferenceManager.getDefaultSharedPreferences(getContext())).getString("mytheme" + themeId, "");
			widths = new StringBuilder(17 * 4);
			heights = new StringBuilder(17 * 4);
			Bitmap bitmap = BitmapFactory.decodeFile(filesDir + "/mytheme" + themeId + ".jpg");
			int realWidth1 = 0;
			int realHeight1 = bitmap.getHeight();
			realWidth1 = bitmap.getWidth();
			widths.append(realWidth1 + ",");
			heights.append(realHeight1 + ",");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			int realWidth2 = 0;
			int realHeight2 = 0;
			for (String fileName : SharedUtils.iconFileNames) {
				// Each row is as tall as its tallest image, and its width is the sum of the
				// recorded widths.
				realHeight1 = measureIcon(opts, realHeight1, fileName);
				realWidth1 += opts.outWidth;
			}
			for (String fileName : BubbleThemeLoader.IMAGE_FILES) {
				realHeight2 = measureIcon(opts, realHeight2, fileName);
				realWidth2 += opts.outWidth;
			}
			// The sheet takes the width of the wider row; an empty second row falls back to the
			// first row's width.
			int realWidth = Math.max(realWidth1, realWidth2 != 0 ? realWidth2 : realWidth1);
			// This adds 32 pixels minus the difference between the row widths, never below 0. Rows
			// of 500 and 490 give 500 + 22 = 522; rows of 500 and 600 give 600 + 0.
			realWidth += 32 - Math.min(32, Math.abs((realWidth2 != 0 ? realWidth2 : realWidth1) - realWidth1));
			Bitmap combinedBitmap = Bitmap.createBitmap(realWidth, realHeight1 + realHeight2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(combinedBitmap);
			canvas.drawBitmap(bitmap, 0, 0, null);
			// The x cursor restarts just after the JPEG.
			realWidth1 = bitmap.getWidth() + 0;
			bitmap.recycle();
			for (String fileName : SharedUtils.iconFileNames) {
				bitmap = BitmapFactory.decodeFile(filesDir + "/myth" + themeId + "/" + fileName);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, realWidth1, 0, null);
					realWidth1 += bitmap.getWidth();
					bitmap.recycle();
				}
			}
			// The logo is drawn at x = realWidth - 32 only when at least 32 pixels remain after
			// the row's last image.
			if (realWidth1 < realWidth - 31) // only adds logo if actually any
				// width is remaining
				canvas.drawBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.theme_logo),
								realWidth - 64 + 32, 0, null);

			realWidth2 = 0;
			for (String fileName : BubbleThemeLoader.IMAGE_FILES) {
				bitmap = BitmapFactory.decodeFile(filesDir + "/myth" + themeId + "/" + fileName);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, realWidth2, realHeight1, null);
					realWidth2 += bitmap.getWidth();
					bitmap.recycle();
				}
			}
			// Second row check; the logo goes at the second row's top.
			if (realWidth2 < realWidth - 31)
				canvas.drawBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.theme_logo),
								realWidth - 64 + 32, realHeight1, null);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			combinedBitmap.compress(Bitmap.CompressFormat.PNG, 75, baos);
			combinedBitmap.recycle();
			// The sheet is compressed into memory and read back with PNGJ, so text chunks can be
			// added while its rows are copied into mytheme.png.
			PngReader in = new PngReader(new ByteArrayInputStream(baos.toByteArray()));
			File combined = new File(filesDir, "mytheme.png");
			if (combined.exists())
				combined.delete();
			PngWriter out = new PngWriter(combined, in.imgInfo);
			out.copyChunksFrom(in.getChunksList(), ChunkCopyBehaviour.COPY_ALL_SAFE);
			out.getMetadata().setText("code", stagedCode);
			out.getMetadata().setText("w", widths.toString());
			out.getMetadata().setText("h", heights.toString());
			// Rows are copied one at a time using the row count from the image header.
			for (int j = 0; j < in.imgInfo.rows; j++) {
				out.writeRow(in.readRow());
			}
			in.end();
			out.end();

			return ParcelFileDescriptor.open(combined, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure no descriptor is returned, and a partly written mytheme.png is removed if
		// the files directory was obtained.
		if (filesDir == null)
			return null;
		try {
			File combined = new File(filesDir, "mytheme.png");
			if (combined.exists())
				combined.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
