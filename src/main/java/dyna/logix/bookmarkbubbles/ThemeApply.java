/*
 * Applies a chosen theme from an installed theme pack to the watch face. It copies clock pieces
 * and the bubble, favorites and archive images from the pack's assets into the app's files
 * directory, optionally recoloring them. It writes the matching layout, color and font preferences
 * through one editor that apply commits at its end. Pack values come from resources named
 * <theme>_<key>, gathered into ThemeSettings, and layout checkboxes choose which parts a partial
 * apply touches. Outside standalone mode an apply first round-trips through MyThemes. It then
 * either previews by restarting the watch-face service, or finishes, optionally through a color
 * picker for transparent favorites images.
 */
package dyna.logix.bookmarkbubbles;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.jraf.android.androidwearcolorpicker.app.ColorPickActivity;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

public class ThemeApply extends BaseThemeActivity {
	private String tag = getClass().getSimpleName();
	/**
	 * Static, so it applies to every instance. Standalone mode skips the MyThemes round trip and
	 * the preview service.
	 */
	public static boolean isStandalone = false;
	String packName, themeName;
	/**
	 * hasClockPieces is set during layout when any clock piece asset exists. firstRun stays true
	 * until the first checkbox change.
	 */
	boolean hasClockPieces = false, firstRun = true;
	WatchViewStub watchStub;
	CheckBox layoutCheck;
	Switch colorSwitch;
	public View applyButton;
	/**
	 * The three recolor values run from 0 to 1000, with 500 meaning no change. They are packed
	 * into editMask and drive applyHueSaturation.
	 */
	int hueValue = 500;
	int saturationValue = 500;
	int luminanceValue = 500;
	int themeId;
	private boolean recolorEnabled = false;
	Resources resources;
	/**
	 * Small source bitmaps for recoloring theme colors. They are built once from the first
	 * ThemeSettings and reused, so they are never recycled.
	 */
	Bitmap colorRow = null;
	Bitmap bubbleRow = null;
	Bitmap arcRow = null;
	private File filesDir;
	boolean hour12 = false;
	private Toast toast;
	boolean luminanceHinted = false;
	/**
	 * Time of the last saved slider change, read by the seek listeners' double-tap check.
	 */
	long lastChangeTime = 0;
	/**
	 * Index-aligned with SharedUtils.iconFileNames: apply copies iconFileNames[i] when clockIds[i]
	 * is checked.
	 */
	static final int[] clockIds = new int[]{R.id.dial, R.id.dialAmbient, R.id.hourHand, R.id.minuteHand, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.secondHand, R.id.topHand, R.id.topHandAmbient, R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient};
	static final int[] pointerIds = new int[]{R.id.pointer, R.id.scale, R.id.progressBar};
	/**
	 * Indexed in step with SharedUtils.iconFileNames, so hour and minute appear twice and center
	 * appears twice, once per piece that lives in that section.
	 */
	static final int[] sectionIds = new int[]{R.id.clock, R.id.dials, R.id.hour, R.id.hour, R.id.minute, R.id.minute, R.id.second_clock, R.id.center, R.id.center};
	/**
	 * Reused by every stream copy in copyAssetToFile.
	 */
	byte[] copyBuffer = new byte[2048];
	ThemeSettings settings = null;
	/**
	 * Set in apply from the favorites image, and read by done and finishApply to decide on the
	 * color picker and the refresh.
	 */
	boolean favHasAlpha = false;
	/**
	 * Set once MyThemes returns; after that, apply does the real work instead of launching
	 * MyThemes again.
	 */
	boolean applyPending = false;

	/**
	 * Persists one slider value and replaces any toast still showing with the name and value; for
	 * example, cf_hue at 620 shows "hue: 620". When a preview is live, which refreshWatchface
	 * marks by hiding applyButton, it also reapplies the checked parts.
	 */
	final void saveAndPreview(String name, int value) {
		prefs.edit().putInt(name, value).apply();
		try {
			// On the first call toast is still null, and the resulting exception is swallowed.
			toast.cancel();
		} catch (Exception ignore) {
		}
		try {
			toast = Toast.makeText(getApplicationContext(), name.replace("cf_", "") + ": " + value, Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (applyButton.getVisibility() == View.GONE) {
			apply(applyButton);
		}
		// Stamped after apply, so the next double-tap window starts from the saved change.
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Copies one pack asset into filesDir under dest and returns whether the piece counts as
	 * applied. Any exception gives false.
	 */
	private boolean copyAssetToFile(String name, String dest) {
		try {
			AssetManager manager = resources.getAssets();
			InputStream open = null;
			Bitmap image = null;
			try {
				open = manager.open(name);
			} catch (IOException e) {
				// scale and pointer pieces fall back to their alternative asset names
				if (dest.endsWith("g.png")) {
					// Example: a dest ending in ig.png retries the asset name with ig. replaced by
					// ag.; other g.png names get no retry.
					if (dest.endsWith("ig.png"))
						try {
							open = manager.open(name.replace("ig.", "ag."));
						} catch (IOException e1) {
							open = null;
						}
				} else if (dest.endsWith("p.png")) {
					try {
						// Pointer pieces retry with p. replaced by h.
						open = manager.open(name.replace("p.", "h."));
					} catch (IOException e1) {
						open = null;
					}
				} else
					return false;
			}
			// Recoloring needs decoded pixels, so the image goes through saveBitmap instead of a
			// raw byte copy.
			if (recolorEnabled && open != null) {
				image = BitmapFactory.decodeStream(open);
				saveBitmap(open, image, dest);
				return true;
			}
			File sdOut = new File(filesDir, dest);
			// The old file is removed first. A scale or pointer piece with no asset at all
			// therefore clears the previous piece yet still reports true.
			sdOut.delete();
			if (open == null)
				return true;
			FileOutputStream output = new FileOutputStream(sdOut);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output, copyBuffer.length);
			int read;
			while ((read = open.read(copyBuffer, 0, copyBuffer.length)) != -1) {
				bufferedOutputStream.write(copyBuffer, 0, read);
			}
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			output.flush();
			output.close();
			open.close();
			return true;
		} catch (Exception ignored) {

		}
		return false;
	}

	/**
	 * Probes a pack asset by opening and closing it. Any failure, including resources not yet
	 * loaded, means the asset is absent.
	 */
	final boolean assetExists(String path) {
		try {
			AssetManager manager = resources.getAssets();
			InputStream open = manager.open(path);
			open.close();
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Constructs ThemeSettings off the UI thread, then shows the arc color row only if the pack
	 * set a color for some grid row's first slot.
	 */
	class SettingsLoadTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object[] params) {
			settings = new ThemeSettings();
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			watchStub.findViewById(R.id.arc_color).setVisibility(settings.hasArcColor ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Snapshot of the pack's per-theme overrides. Each value comes from a <theme>_<key> integer or
	 * color resource, or else from a default or the current preferences. Integer fields left null
	 * mean the pack sets nothing, and apply then leaves that preference alone.
	 */
	class ThemeSettings {
		public Integer gap, margin, nonClockMargin, singleSize, multiSize, backColor, favoriteColor, hourColor, minuteColor, secondColor, uniformColor, shiftHour, shiftMinute, shiftSecond, shiftSingle, clockShift;
		public Boolean square, outline, textMode;
		public Integer[] infoSizes = new Integer[]{0, 0, 0};
		public Integer[][] infoShifts = new Integer[][]{{0, 0, 0}, {0, 0, 0}, new Integer[]{0}};
		public Integer[][] gridColors = new Integer[][]{{0, 0}, {0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
		public String fontName, lightFontName;
		public int lightSpacing;
		public String[] infoContents = new String[]{null, null};
		boolean hasArcColor = false;
		public String colorHex;
		public int iconX, iconY, iconDiameter, degree0, degree100, tintPointer, tintScale;

		public ThemeSettings() {
			singleSize = getIntOverride("single");
			multiSize = getIntOverride("multi");
			shiftHour = getIntOverride("shifthr");
			shiftMinute = getIntOverride("shiftmn");
			shiftSecond = getIntOverride("shiftsec");
			shiftSingle = getOverrideInt("shiftsingle", 0);
			square = (getOverrideInt("square", 0)) == 1;
			textMode = (getOverrideInt("text", 0)) == 1;
			lightSpacing = getOverrideInt("light_spacing", 80);
			outline = (getOverrideInt("outline", 0)) == 1;
			// Forced opaque: the pack value's alpha is replaced by 0xff.
			backColor = 0xff000000 | getOverrideInt("back", 0xffffffff);
			favoriteColor = getOverrideInt("favorite", 0xffffffb9);
			gap = getOverrideInt("gap", 29);
			margin = getIntOverride("margin");
			nonClockMargin = getIntOverride("nonclockmargin");
			// Only the RGB part is kept; apply adds alpha later.
			uniformColor = 0xffffff & getOverrideInt("uniform", 0xffffff);
			hourColor = getOverrideInt("hour", 0xffffffff);
			minuteColor = getOverrideInt("minute", 0xffffffff);
			secondColor = getIntOverride("second");
			fontName = getOverrideString("font", themeName);
			lightFontName = getOverrideString("light", themeName + "-light");
			iconX = getOverrideInt("icon_x", 50);
			iconY = getOverrideInt("icon_y", 78);
			iconDiameter = getOverrideInt("icon_d", 33);
			degree0 = getOverrideInt("degree0", -120);
			degree100 = getOverrideInt("degree100", 120);
			tintPointer = getOverrideInt("tint_pointer", 0);
			tintScale = getOverrideInt("tint_scale", 1);
			// Grid rows 0 and 1 have two slots and rows 2 to 5 have four. An override in any row's
			// slot 0 marks the theme as having an arc color.
			for (int x = 0; x < 6; x++)
				for (int y = 0; y < (x < 2 ? 2 : 4); y++)
					if ((gridColors[x][y] = getIntOverride(AppSettings.slotKey(x, y))) != null) {
						if (y == 0)
							hasArcColor = true;
					}
			for (int i = 0; i < 2; i++) {
				// Pack values win; otherwise the current info row preferences are carried over
				// unchanged.
				infoContents[i] = getOverrideString("row" + (i + 1) + "content", prefs.getString("info_cont" + (i + 1), AppSettings.defaultInfo[i]));
				infoSizes[i] = getOverrideInt("row" + (i + 1) + "size", prefs.getInt("info_size" + (i + 1), -35));
				infoShifts[i][0] = getOverrideInt("row" + (i + 1) + "shifta", prefs.getInt("info_shift20" + (i + 1), 50));
				infoShifts[i][1] = getOverrideInt("row" + (i + 1) + "shiftd", prefs.getInt("info_shift18" + (i + 1), 50));
				infoShifts[i][2] = getOverrideInt("row" + (i + 1) + "shiftc", prefs.getInt("info_shift1" + (i + 1), 50));
			}
			infoSizes[2] = getOverrideInt("arcwidth", prefs.getInt("info_size", 30));
			infoShifts[2][0] = getOverrideInt("arcshift", prefs.getInt("info_shift", 0));
			clockShift = getOverrideInt("clockshift", 50);
			// backColor is opaque, so its hex string has 8 digits and the last 6 are the RGB; for
			// example, 0xff102030 gives 102030. apply uses this to pick the archive image.
			String hex = Integer.toHexString(backColor);
			colorHex = hex.substring(hex.length() - 6);
		}
	}

	/**
	 * Maps a piece file name to its asset path. cb_ becomes the theme name, and in 12-hour mode d.
	 * becomes 1., so cb_ad.png reads clock/<theme>_a1.png. The copied file keeps the name k.
	 */
	private boolean copyClockAsset(String k) {
		return copyAssetToFile("clock/" + k.replace("d.", hour12 ? "1." : "d.").replace("cb_", themeName + "_"), k);
	}

	/**
	 * Stretches the image to exactly width by height through scaleBitmap, with no cropping, and
	 * recycles the source.
	 */
	public static Bitmap scaleAndCrop(Bitmap source, int width, int height) {
		return scaleBitmap(source, width, height, true);
	}

	/**
	 * Before any checkbox is touched, firstRun is true and the whole theme is applied; afterwards
	 * only the checked parts are applied.
	 */
	public void applyAll(View view) {
		apply(firstRun ? null : view);
	}

	/**
	 * Returns null when the pack has no such resource.
	 */
	Integer getIntOverride(String name) {
		return getOverrideInt(name, null);
	}

	/**
	 * Any failure, such as a missing license asset, is ignored.
	 */
	public void license(View view) {
		try {
			showLicense(themeName, resources.getAssets());
		} catch (Exception e) {
		}
	}

	Bitmap tintBitmapRecycle(Bitmap image) {
		return applyHueSaturation(image, true);
	}

	/**
	 * Computes themeId in the background. A failure is only logged, and themeId is left as it was.
	 */
	class PackLoadTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object[] params) {
			try {
				loadPackInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Applies the whole theme when applyView is null, otherwise only the parts whose checkboxes
	 * are checked. Outside standalone mode the first call only launches MyThemes; onActivityResult
	 * then sets applyPending and calls back in. All preferences go through one editor that is
	 * applied near the end, so later prefs reads in this method still see the values from before
	 * the call.
	 */
	public void apply(View applyView) {
		favHasAlpha = false;
		if (!isStandalone && !applyPending) {
			startActivityForResult(new Intent(this, MyThemes.class).putExtra("command", "/mythsave"), applyView != null ? 2 : 3);
			return;
		}
		// Normally set during layout inflation; this path loads the resources and themeId
		// synchronously.
		if (resources == null)
			try {
				resources = getPackageManager().getResourcesForApplication(packName);
				loadPackInfo();
			} catch (Exception e) {
				e.printStackTrace();
				// Without pack resources nothing is applied.
				return;
			}
		SafeEditor edit = prefs.edit();
		if (settings == null)
			settings = new ThemeSettings();
		recolorEnabled = (colorSwitch != null) && colorSwitch.isChecked();
		// cf_dimage defaults to 3, with both bits set; the dial pieces below each clear one bit.
		int imageFlag = prefs.getInt("cf_dimage", 3), clockEdit = 0, topOffset = 0;
		// theme id in the low bits, 12h variant in bit 14, recolor values from bit 15 up
		long editMask = (recolorEnabled ? (1L << 15) | ((long) hueValue << 16) | ((long) saturationValue << 36) | ((long) luminanceValue << 26) : 0) | (themeId & 0x3FFF) | (hour12 ? 1L << 14 : 0L);
		boolean isFull = applyView == null;
		boolean isMode25 = false, updateIcons = false;
		for (int i = 0; i < clockIds.length; i++) {
			int id = clockIds[i];
			// A partial apply reads each piece's checkbox; a full apply takes every piece whose
			// copy succeeds.
			if (isFull || ((CheckBox) watchStub.findViewById(id)).isChecked())
				if (copyClockAsset(SharedUtils.iconFileNames[i])) {
					edit.putLong("piece_" + SharedUtils.iconFileNames[i], editMask);
					if (SharedUtils.iconFileNames[i].endsWith("p.png")) {
						if (hasClockPieces) {
							edit.putInt("tint_pointer", settings.tintPointer);
						}
					} else if (SharedUtils.iconFileNames[i].endsWith("g.png")) {
						if (hasClockPieces) {
							edit.putInt("icon_x", settings.iconX).putInt("icon_y", settings.iconY).putInt("icon_d", settings.iconDiameter).putInt("degree0", settings.degree0).putInt("degree100", settings.degree100).putInt("tint_scale", settings.tintScale);
						}
					} else if (SharedUtils.iconFileNames[i].equals("cb_at.png")) {
						updateIcons = true;
						topOffset |= 1;
					} else if (SharedUtils.iconFileNames[i].equals("cb_it.png")) {
						updateIcons = true;
						topOffset |= 2;
					} else if (SharedUtils.iconFileNames[i].equals("cb_as.png")) {
						isMode25 = updateIcons = true;
					} else if (SharedUtils.iconFileNames[i].equals("cb_ad.png")) {
						// Applying cb_ad.png keeps only bit value 2 of cf_dimage, and cb_id.png
						// keeps only bit value 1, so applying both from 3 leaves 0.
						clockEdit = 1;
						imageFlag &= 2;
						updateIcons = true;
					} else if (SharedUtils.iconFileNames[i].equals("cb_id.png")) {
						clockEdit = 1;
						imageFlag &= 1;
						updateIcons = true;
					} else
						updateIcons = true;
				}
		}
		edit.putInt("cf_dimage", imageFlag);
		if (clockEdit != 0) {
			int mode = 0;
			// cf_24 mode is 0 in 12-hour mode. Otherwise it is 1 for names ending in 24, -1 for
			// names ending in 00, and 0 for the rest.
			if (!hour12) {
				if (themeName.endsWith("24"))
					mode = 1;
				else if (themeName.endsWith("00"))
					mode = -1;
			}
			edit.putInt("cf_24", DynamicAnalogClock.setHourFormat(mode));
		}
		if (isFull) {
			// A full apply of a theme marked square, on a round screen, drops any top offset
			// collected above.
			if (settings.square && prefs.getBoolean("round_screen", true)) {
				topOffset = 0;
			}
		}
		if (updateIcons) {
			edit.putInt("cf_status", 3).putBoolean("clock_edited", true).putInt("cf_top", topOffset);
		}
		boolean bubbleApplied = false;
		// Short-circuit evaluation keeps the bubble copy from running when the box is unchecked.
		if ((isFull || ((CheckBox) watchStub.findViewById(R.id.theme_bubble)).isChecked()) && copyAssetToFile("bubble/" + themeName + ".png", "wear_theme_bubble.png")) {
			bubbleApplied = true;
			if (settings.uniformColor != null) {
				// Makes the stored uniform color opaque and keeps it opaque in settings for later
				// steps.
				edit.putInt("cf_uniform_color", settings.uniformColor |= (0xff << 24));
			}
			edit.putLong("piece_" + "wear_theme_bubble.png", editMask).putBoolean("always_hollow", false).putBoolean("no_bubbles", false);
		}
		boolean customBubble = bubbleApplied;
		try {
			// Counts an earlier bubble file still on disk, unless the hollow or no-bubble
			// preferences hide bubbles.
			customBubble = bubbleApplied || (new File(filesDir, "wear_theme_bubble.png").exists() && !prefs.getBoolean("always_hollow", false) && !prefs.getBoolean("no_bubbles", false));
		} catch (Exception ignore) {
		}
		boolean isCornerImage = false, redrawNeeded = false;
		if (isFull || ((CheckBox) watchStub.findViewById(R.id.favorites)).isChecked()) {
			try {
				InputStream open = resources.getAssets().open("fav/" + themeName + "_fav.jpg");
				Bitmap image = BitmapFactory.decodeStream(open);

				{
					favHasAlpha = image.hasAlpha();
					// On portrait screens (width below height), an opaque image is scaled to a
					// square of screen height and cropped horizontally; for example, on 320x360 it
					// scales to 360x360 and keeps x 20 to 340. A transparent image is scaled to
					// screen width and centered on a blank canvas of screen size. Landscape
					// screens keep the top screen-height rows of a square of screen width.
					boolean rotatedSmall = DraWearService.screenSize.x < DraWearService.screenSize.y;
					int targetW = DraWearService.screenSize.x, targetH = DraWearService.screenSize.y;
					int leftOffset = (targetH - targetW) / 2;
					int side = rotatedSmall && !favHasAlpha ? targetH : targetW;
					image = scaleAndCrop(image, side, side);
					if (rotatedSmall) {
						if (favHasAlpha) {
							// transparent image: keep it whole and center it vertically
							Bitmap canvasBmp = Bitmap.createBitmap(targetW, targetH, image.getConfig());
							Canvas canvas = new Canvas(canvasBmp);
							canvas.drawBitmap(image, 0, (targetH - targetW) / 2.0F, null);
							image.recycle();
							image = canvasBmp;
						} else {
							image = Bitmap.createBitmap(image, leftOffset, 0, targetW, targetH);
						}
					} else if (targetH < targetW) {
						image = Bitmap.createBitmap(image, 0, 0, targetW, targetH);
					}
					saveBitmap(open, image, "bg_fav.png");
				}
				isCornerImage = true;

				Integer color = settings.backColor;
				if (color != null) {
					// A transparent favorites image with opaque black as the back color gets a
					// translucent black archive background (0x3F000000) instead.
					edit.putInt("bg_archive", favHasAlpha && color == 0xff000000 ? 0x3F000000 : settings.backColor);
					// Alpha is dropped from the digital back color when the image is transparent
					// or custom bubbles exist; otherwise the full opaque color is kept.
					edit.putInt("cf_digital_back", settings.backColor & (!favHasAlpha && !customBubble ? -1 : 0xffffff));
				}
				// Copied because a set returned by SharedPreferences must not be modified. The
				// entry stored under complication_bg is removed and that key is reset to -1.
				Set<String> complications = new HashSet<>(prefs.getStringSet("complications", new HashSet<String>()));
				int oldBg = prefs.getInt("complication_bg", -1);
				if (oldBg > -1) {
					redrawNeeded = true;
					complications.remove("" + prefs.getInt("complication_bg", -1));
				}
				edit.putLong("piece_bg_fav.png", editMask).putStringSet("complications", complications).putInt("complication_bg", -1).putBoolean("minute_color", false).putInt("bg_image_fav", 1);
				// Without a pack second color, -1 (opaque white) is used only during the recolor
				// pass. It is reset to null at the end, so notification colors are left alone.
				boolean random = (settings.secondColor == null);
				if (random)
					settings.secondColor = -1;
				if (recolorEnabled) {
					Bitmap bitmap;
					// colorRow holds the hour, minute, second and uniform colors in pixels 0 to 3;
					// unset pixels stay transparent.
					if (colorRow == null) {
						colorRow = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
						if (settings.hourColor != null) {
							colorRow.setPixel(0, 0, settings.hourColor);
						}
						if (settings.minuteColor != null) {
							colorRow.setPixel(1, 0, settings.minuteColor);
						}
						if (settings.secondColor != null) {
							colorRow.setPixel(2, 0, settings.secondColor);
						}
						if (settings.uniformColor != null) {
							colorRow.setPixel(3, 0, settings.uniformColor | 0xff000000);
						}
					}
					// Unless the font box is checked, luminance is held at 500 (scale 1.0) for
					// text colors, so only hue and saturation shift them.
					int tempL = luminanceValue;
					if (!((CheckBox) watchStub.findViewById(R.id.font)).isChecked())
						luminanceValue = 500;
					bitmap = applyHueSaturation(colorRow, false);
					luminanceValue = tempL;
					// tintIfSet keeps null, pure white and pure black unchanged, and uniformColor
					// keeps its own alpha.
					settings.hourColor = tintIfSet(settings.hourColor, bitmap.getPixel(0, 0));
					settings.minuteColor = tintIfSet(settings.minuteColor, bitmap.getPixel(1, 0));
					settings.secondColor = tintIfSet(settings.secondColor, bitmap.getPixel(2, 0));
					settings.uniformColor = tintIfSet(settings.uniformColor, bitmap.getPixel(3, 0) & 0xffffff | settings.uniformColor & 0xff000000);
					bitmap.recycle();
					bitmap = null;
				}
				// The ambient back and uniform colors take the new RGB but keep the alpha already
				// saved.
				if (settings.uniformColor != null && (bubbleApplied || prefs.getBoolean("always_hollow", false) || prefs.getBoolean("no_bubbles", false))) {
					edit.putInt("cf_digital_back_ambient", settings.uniformColor & 0xffffff | prefs.getInt("cf_digital_back_ambient", 0xffffffff) & 0xff000000).putInt("cf_uniform_color", settings.uniformColor | prefs.getInt("cf_uniform_color", 0xffffff) & 0xff000000);
				}
				if (settings.hourColor != null) {
					edit.putInt("cf_digital_hour", settings.hourColor);
				}
				if (settings.minuteColor != null) {
					edit.putInt("cf_digital_minute", settings.minuteColor);
				}
				if (settings.secondColor != null) {
					edit.putInt("cf_digital_second", settings.secondColor);
				}
				if (!random) {
					edit.putInt(SharedUtils.notificationColorKey(6), settings.secondColor).putInt(SharedUtils.notificationColorKey(8), settings.secondColor).putLong("noti_color_update", System.currentTimeMillis()).putInt("cf_date_hour", settings.secondColor);
				} else {
					settings.secondColor = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isFull || ((CheckBox) watchStub.findViewById(R.id.archive)).isChecked()) {
			try {
				// The archive image is chosen by the back color; for example, the default white
				// picks <theme>_ffffff.jpg.
				InputStream open = resources.getAssets().open("arc/" + themeName + "_" + settings.colorHex + ".jpg");
				Bitmap image = BitmapFactory.decodeStream(open);
				boolean arcHasAlpha = image.hasAlpha();
				{
					// Images 400 pixels tall are scaled to screen height, keeping their aspect;
					// for example, 800x400 on a 360-pixel-tall screen becomes 720x360.
					if (image.getHeight() == 400) {
						int width = image.getWidth() * DraWearService.screenSize.y / 400;
						image = scaleAndCrop(image, width, DraWearService.screenSize.y);
					}
					saveBitmap(open, image, "bg_arc.png");
				}

				edit.putLong("piece_" + "bg_arc.png", editMask).putInt("bg_image_arc", 1);
				if ((settings.backColor != null)) {
					if (recolorEnabled) {
						if (bubbleRow == null) {
							// bubbleRow is one pixel of the back color, recolored the same way as
							// the images.
							bubbleRow = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
							bubbleRow.setPixel(0, 0, settings.backColor);
						}
						image = applyHueSaturation(bubbleRow, false);
						settings.backColor = tintIfSet(settings.backColor, image.getPixel(0, 0));
						image.recycle();
					}
					// Transparency comes from the archive image as decoded, before it was saved.
					edit.putInt("bg_archive", arcHasAlpha && settings.backColor == 0xff000000 ? 0x3F000000 : settings.backColor);
					if (isCornerImage) {
						edit.putInt("cf_digital_back", settings.backColor & (!arcHasAlpha && !customBubble ? -1 : 0xffffff));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isFull || ((CheckBox) watchStub.findViewById(R.id.font)).isChecked()) {
			// cf_round_split set to 1 enlarges the single size by 5% with integer division; for
			// example, 40 becomes 42.
			Integer size = settings.singleSize == null ? 40 : settings.singleSize;
			if (prefs.getInt("cf_round_split", 0) == 1)
				size = 21 * size / 20;
			// Outline depth starts negative, -3 by default. A pack outline, or a theme listed in
			// fontNames, makes it positive; the labelled if is left as soon as the name is found.
			int od = -Math.abs(prefs.getInt("cf_outline", -3));
			outerloop:
			if (!settings.outline) {
				for (String name : SharedUtils.fontNames)
					if (name.equals(themeName)) {
						od = -od;
						break outerloop;
					}
			} else
				od = -od;
			edit.putString("font", themeName).putString("rfont", settings.fontName).putString("lfont", settings.lightFontName).putInt("cf_light_spacing", settings.lightSpacing).putInt("cf_outline", od).putInt("cf_digital_single_size", size).putString("pack", packName);
			if (settings.multiSize != null)
				edit.putInt("fontmulti", settings.multiSize);
			if (settings.shiftHour != null)
				edit.putInt("shifthr", settings.shiftHour).putString("params_font", settings.fontName);
			if (settings.shiftMinute != null)
				edit.putInt("shiftmn", settings.shiftMinute);
			if (settings.shiftSecond != null)
				edit.putInt("shiftsec", settings.shiftSecond);
			if (settings.shiftSingle != null)
				edit.putInt("shiftsingle", settings.shiftSingle);
			updateIcons = true;
		}
		// Standalone mode always updates the layout.
		boolean updateLayout = layoutCheck.isChecked() || isStandalone;
		if (updateIcons && (isFull || updateLayout)) {
			boolean ambient = !DraWearService.ambientMode3 && prefs.getBoolean("big_clock", false);
			boolean hexMode = prefs.getBoolean("oled", false);
			boolean isNonAMPM = prefs.getBoolean("ambient_mode", true), converted = false;
			// Text-mode themes set all three word bits (7); otherwise only the low two bits of
			// cf_words are kept.
			int textDisplayMode = settings.textMode ? 0x7 : (3 & prefs.getInt("cf_words", 0));
			WordClock.displayMode = textDisplayMode;
			edit.putInt("cf_words", textDisplayMode);
			if (hasClockPieces) {
				if (DraWearService.ambientMode3 || updateLayout) {
					// Clock themes named ...12, ...24 or ...00 get layout 20, other clock themes
					// get 21, and non-clock themes get 18.
					edit.putInt("cf_fav_layout", themeName.endsWith("12") || themeName.endsWith("24") || themeName.endsWith("00") ? 20 : 21);
				}
				edit.putInt("clock", 1);
				if (isMode25)
					edit.putInt("cf_sec31", 1);
				if (DraWearService.ambientMode3) {
					// With ambientMode3, hour-suffixed themes without c0, c1 or c2 in their name
					// turn on big_clock. Other clock themes with ambient_mode or oled set switch
					// to oled and are marked converted.
					if (themeName.endsWith("12") || themeName.endsWith("24") || themeName.endsWith("00")) {
						if (!themeName.contains("c1") && !themeName.contains("c2") && !themeName.contains("c0"))
							ambient = true;
					} else if (isNonAMPM || hexMode) {
						isNonAMPM = false;
						hexMode = true;
						converted = true;
					}
				}
			} else {
				if (DraWearService.ambientMode3 || updateLayout) {
					edit.putInt("cf_fav_layout", 18).putInt("cf__vshift", settings.clockShift);
				}
				edit.putInt("clock", 2);
			}
			// oled is turned back off when no ambient apps are chosen, unless it was just
			// converted above.
			if (hexMode && !converted && prefs.getStringSet("ambient_apps", new HashSet<String>()).isEmpty()) {
				hexMode = false;
				isNonAMPM = true;
			}
			if ((DraWearService.ambientMode3 || !ambient || updateLayout)) {
				edit.putBoolean("big_clock", ambient);
			}
			if (DraWearService.ambientMode3) {
				edit.putBoolean("ambient_mode", isNonAMPM).putBoolean("oled", hexMode).putBoolean("full_clock_ambient", converted);
			}
			if (prefs.getBoolean("auto_layout", true)) {
				if (settings.gap != null) {
					int barHeight = DraWearService.screenSize.y;
					// The gap is a fraction of screen height; for example, 360 / 29 gives 12
					// pixels with the default gap 29.
					edit.putInt("cf_gap_fav", barHeight / settings.gap);
				}
				if (settings.margin == null)
					settings.margin = hasClockPieces ? (themeName.endsWith("12") || themeName.endsWith("24") || themeName.endsWith("00") ? (!themeName.contains("c1") && !themeName.contains("c2") && !themeName.contains("c0") ? 15 : 80) : 8) : 8;
				if ((DraWearService.ambientMode3 || updateLayout))
					edit.putInt(SharedUtils.marginKey(!hasClockPieces || (!themeName.endsWith("12") && !themeName.endsWith("24") && !themeName.endsWith("00")) ? 18 : 20), settings.margin);
				if (settings.nonClockMargin != null)
					edit.putInt("cf_margin", settings.nonClockMargin);
			}
		}
		// -71 is 0xffffffb9, the default favoriteColor. bg_favorites is therefore written only on
		// a full apply with a transparent favorites image, when the pack sets its own color.
		if (favHasAlpha && settings.favoriteColor != -71 && isFull) {
			edit.putInt("bg_favorites", settings.favoriteColor);
		}
		if (isFull || ((CheckBox) watchStub.findViewById(R.id.arc_layout)).isChecked()) {
			if (recolorEnabled) {
				// arcRow lays the grid out at pixel (row, slot), so one recolor pass covers every
				// slot that is set.
				if (arcRow == null) {
					arcRow = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
					for (int x = 0; x < 6; x++) {
						for (int y = 0; y < (x < 2 ? 2 : 4); y++) {
							if (settings.gridColors[x][y] != null) {
								arcRow.setPixel(x, y, settings.gridColors[x][y]);
							}
						}
					}
				}
				Bitmap bitmap = applyHueSaturation(arcRow, false);
				for (int x = 0; x < 6; x++) {
					for (int y = 0; y < (x < 2 ? 2 : 4); y++) {
						if (settings.gridColors[x][y] != null) {
							settings.gridColors[x][y] = tintIfSet(settings.gridColors[x][y], bitmap.getPixel(x, y));
						}
					}
				}
				bitmap.recycle();
				bitmap = null;
			}
			for (int x = 0; x < 6; x++) {
				for (int y = 0; y < (x < 2 ? 2 : 4); y++) {
					if (settings.gridColors[x][y] != null) {
						edit.putInt(AppSettings.slotKey(x, y), settings.gridColors[x][y]);
					} else if (y == 0) {
						// A slot 0 with no pack color keeps its current RGB but loses its alpha.
						edit.putInt(AppSettings.slotKey(x, 0), prefs.getInt(AppSettings.slotKey(x, 0), AppSettings.slotDefault(x, 0)) & 0xffffff);
					}
				}
				if (x < 3) {
					// Rows 0 and 1 map to info_size1 and info_size2 with their shifts and
					// contents. Row 2 is the arc, stored under info_size and info_shift.
					edit.putInt("info_size" + (x == 2 ? "" : (x + 1)), settings.infoSizes[x]);
					if (x < 2) {
						edit.putInt("info_shift20" + (x + 1), settings.infoShifts[x][0]);
						edit.putInt("info_shift18" + (x + 1), settings.infoShifts[x][1]);
						edit.putInt("info_shift1" + (x + 1), settings.infoShifts[x][2]);
						edit.putString("info_cont" + (x + 1), settings.infoContents[x]);
						if (DraWearService.watchFaceState != null)
							try {
								// The cached complication texts for the row are cleared so the new
								// content is drawn.
								DraWearService.watchFaceState.complicationTexts[x][0] = DraWearService.watchFaceState.complicationTexts[x][1] = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
					} else {
						edit.putInt("info_shift", settings.infoShifts[x][0]);
					}
				}
			}
			// Grid and info row changes need the watch face restarted.
			redrawNeeded = true;
		}
		edit.putBoolean("clock_edited", true).apply();

		if (redrawNeeded) {
			try {
				// Any failure, such as no watch face state, falls back to clearing the cached
				// bubble angles.
				DraWearService.watchFaceState.startupRunnable.run();
			} catch (Exception e) {
				DraWearService.bubbleAngles = null;
			}
		}
		// The done button applies through done, which finishes on its own. Any other call previews
		// when recoloring, or finishes directly.
		if (applyView == null || applyView.getId() != R.id.done) {
			if (recolorEnabled) {
				refreshWatchface();
			} else {
				done(null);
			}
		}
	}

	/**
	 * Visibility is changed before the checked state, so ColorCheckListener does not overwrite the
	 * saved recolor preference when the switch is hidden.
	 */
	public void updateRecolorSwitch(View view) {
		boolean anySelected = hasAnySelection();
		colorSwitch.setVisibility(anySelected ? View.VISIBLE : View.GONE);
		colorSwitch.setChecked(anySelected && prefs.getBoolean("recolor", false));
	}

	/**
	 * Example: 0xff33cc66 is replaced by the recolored value, while 0xffffffff, 0xff000000 and
	 * null come back unchanged.
	 */
	private Integer tintIfSet(Integer color, int recolored) {
		return color == null || (color & 0xffffff) == 0xffffff || (color & 0xffffff) == 0 ? color : recolored;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests 2 and 3 come from apply's MyThemes launch, 2 for a partial and 3 for a full
		// apply. Request 1 is the favorites background color picker.
		switch (requestCode) {
			case 2:
			case 3:
				applyPending = true;
				apply(requestCode == 3 ? null : applyButton);
				break;
			case 1:
				// Result code 0 means a cancelled pick, which leaves the activity open.
				if (resultCode != 0) {
					int color = ColorPickActivity.getPickedColor(data);
					prefs.edit().putInt("bg_favorites", color).putInt("last_color", color).putString("last_color_field", "bg_favorites").apply();
					finishApply();
				}
		}
	}

	private void showLicense(String name, AssetManager assets) {
		String text;
		try {
			InputStream open = assets.open("license/" + name + ".txt");
			byte[] buffer = new byte[open.available()];
			open.read(buffer);
			open.close();
			text = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The title shows theme id bits 8 to 13 and the low byte; for example, themeId 0x0B81
		// shows (11/129).
		new DialogBuilder(this).setTitle(name.substring(0, 1).toUpperCase() + name.substring(1) + " License\n(" + ((themeId & 0x3F00) >>> 8) + "/" + (themeId & 0xFF) + ")").setMessage(text).show();
	}

	/**
	 * themeId is the pack number shifted left by 8, plus the theme's own id resource. Without that
	 * resource it is 0x81, plus one for each arc asset listed before the theme's own whose name
	 * prefix has no <prefix>_id resource. Returns whether the theme was found.
	 */
	private boolean loadPackInfo() throws IOException {
		Integer id = getIntOverride("id");
		String idString;
		if (packName.endsWith("k0")) {
			idString = resources.getString(resources.getIdentifier("pack", "string", packName));
		} else {
			// The pack number is what follows the first 31 characters; for example,
			// dynalogix.bubblecloud.themepack11 gives 11.
			idString = packName.substring(31);
		}
		themeId = (Integer.parseInt(idString) << 8) + (id == null ? 0x81 : id);
		if (id != null)
			return true;
		// Files are scanned in the order list returns them, and each non-matching file without its
		// own id resource bumps the id.
		for (String theme : resources.getAssets().list("arc")) {
			String fileName = theme.split("_")[0];
			if (fileName.equals(themeName))
				return true;
			if (resources.getIdentifier(fileName + "_id", "integer", packName) == 0)
				themeId++;
		}
		return false;
	}

	// first pass finds whether all visible boxes are checked, second pass flips them all to the other state
	private void checkBoxes(int[] ids) {
		boolean uncheck = true;
		for (int r = 0; r < 2; r++)
			for (int id : ids) {
				CheckBox checkbox = (CheckBox) watchStub.findViewById(id);
				// Boxes that are hidden, or whose parent is hidden, neither vote nor change.
				if (checkbox.getVisibility() != View.VISIBLE || ((View) checkbox.getParent()).getVisibility() != View.VISIBLE)
					continue;
				if (r == 0) {
					if (!checkbox.isChecked())
						uncheck = false;
				} else {
					// Flips only boxes still in the old state: if all visible boxes are checked,
					// every one is unchecked; otherwise every one is checked.
					if (uncheck == checkbox.isChecked())
						checkbox.setChecked(!checkbox.isChecked());
				}
			}
		// Refreshes the layout box and the recolor switch for the new selection.
		box(null);
	}

	/**
	 * Background-type boxes count first. Scale and pointer boxes are ignored when the pack marks
	 * those pieces with tint 1.
	 */
	boolean hasAnySelection() {
		if (((CheckBox) watchStub.findViewById(R.id.arc_layout)).isChecked())
			return true;
		if (((CheckBox) watchStub.findViewById(R.id.theme_bubble)).isChecked())
			return true;
		if (((CheckBox) watchStub.findViewById(R.id.favorites)).isChecked())
			return true;
		if (((CheckBox) watchStub.findViewById(R.id.archive)).isChecked())
			return true;
		if (settings == null)
			settings = new ThemeSettings();
		for (int id : clockIds) {
			if (id == R.id.scale_active || id == R.id.scale_ambient) {
				if (settings.tintScale == 1) {
					continue;
				}
			} else if (id == R.id.pointer_active || id == R.id.pointer_ambient) {
				if (settings.tintPointer == 1) {
					continue;
				}
			}
			if (((CheckBox) watchStub.findViewById(id)).isChecked())
				return true;
		}
		return false;
	}

	/**
	 * With a view, the checked parts are applied first. Outside standalone mode, a transparent
	 * favorites image then asks for a background color through request 1.
	 */
	public void done(View view) {
		if (view != null)
			apply(view);
		if (!favHasAlpha || isStandalone) {
			finishApply();
			return;
		}
		ToastCompat.makeTextResourceWithIcons(getApplicationContext(), R.string.background, Toast.LENGTH_SHORT, R.drawable.ic_color);
		Intent intent = new ColorPickActivity.IntentBuilder().oldColor(prefs.getInt("bg_favorites", Color.BLACK)).build(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		DraWearService.suppressBriefly();
		startActivityForResult(intent, 1);
	}

	/**
	 * Draws the source through the color matrix into a new ARGB_8888 bitmap of the same size; the
	 * source is recycled only on request.
	 */
	Bitmap applyColorMatrix(Bitmap source, ColorMatrix colorMatrix, boolean recycleSource) {
		Bitmap destBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(destBitmap);
		Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(colorMatrix);
		bitmapPaint.setColorFilter(f);
		canvas.drawBitmap(source, 0, 0, bitmapPaint);
		if (recycleSource)
			source.recycle();
		return destBitmap;
	}

	/**
	 * A null view counts as every box checked. The layout box is only ever checked here, never
	 * cleared.
	 */
	public void box(View view) {
		boolean checked = false;
		for (int i = 0; i < clockIds.length; i++) {
			int id = clockIds[i];
			if (view == null || ((CheckBox) watchStub.findViewById(id)).isChecked()) {
				checked = true;
			}
		}
		if (view == null || ((CheckBox) watchStub.findViewById(R.id.font)).isChecked()) {
			checked = true;
		}
		if (checked) {
			layoutCheck.setChecked(true);
		}
		// The first box change turns applyall from a full apply into a partial apply labelled
		// Apply.
		if (firstRun) {
			firstRun = false;
			((Button) watchStub.findViewById(R.id.applyall)).setText(R.string.apply);
		}
		updateRecolorSwitch(null);
	}

	/**
	 * Each header toggles its group of boxes through checkBoxes.
	 */
	public void hint(View v) {
		switch (v.getId()) {
			case R.id.col_inactive:
				checkBoxes(new int[]{R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient});
				break;
			case R.id.col_active:
				checkBoxes(new int[]{R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand});
				break;
			case R.id.col_arc:
				checkBoxes(new int[]{R.id.archive});
				break;
			case R.id.col_fav:
				checkBoxes(new int[]{R.id.favorites, R.id.theme_bubble, R.id.arc_layout});
				break;
			case R.id.group_bg:
				checkBoxes(new int[]{R.id.archive, R.id.favorites, R.id.theme_bubble, R.id.arc_layout});
				break;
			case R.id.group_clock:
				checkBoxes(new int[]{R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand, R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient});
				break;
			case R.id.progressBar:
				checkBoxes(new int[]{R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient});
				break;
		}
	}

	/**
	 * Refreshes the watch face unless the favorites image is opaque and a preview has already run
	 * (done visible). It then closes the settings and pack list screens if they are open, and
	 * moves on.
	 */
	public void finishApply() {
		try {
			if (!favHasAlpha) {
				if (watchStub != null && watchStub.findViewById(R.id.done).getVisibility() == View.GONE)
					refreshWatchface();
			} else {
				refreshWatchface();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setResult(71);
		try {
			SettingsActivity.instance.finish();
		} catch (Exception ignore) {
		}
		try {
			ThemePackList.activeInstance.finish();
		} catch (Exception ignore) {
		}
		DraWearService.suppressBriefly();
		// Standalone mode goes to the permission screen, then to the wallpaper chooser or to
		// settings. Otherwise it returns to the pack list, clearing the activities above it.
		if (isStandalone) {
			if (!BegForPermission.isReady(this, prefs, false))
				startActivity(new Intent(this, BegForPermission.class));
			else {
				if (!DraWearService.ambientMode3)
					startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
				else {
					startActivity(new Intent(this, SettingsActivity.class));
				}
			}
		} else {
			startActivity(new Intent(this, ThemePackList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		if (prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles) || !DraWearService.ambientMode3)
			MessageListenerService.updateNextUpdateTimes(this, prefs, 1);
		finish();
	}

	/**
	 * Looks up <theme>_<name> in the pack, first as an integer resource and then as a color;
	 * returns def when neither exists.
	 */
	Integer getOverrideInt(String name, Integer def) {
		name = "_" + name;
		int resId = resources.getIdentifier(themeName + name, "integer", packName);
		if (resId != 0) {
			return resources.getInteger(resId);
		}
		resId = resources.getIdentifier(themeName + name, "color", packName);
		return resId == 0 ? def : Integer.valueOf(resources.getColor(resId));
	}

	String getOverrideString(String name, String def) {
		name = "_" + name;
		int resId = resources.getIdentifier(themeName + name, "string", packName);
		if (resId != 0)
			return resources.getString(resId);
		return def;
	}

	Bitmap applyHueSaturation(Bitmap fromImage, boolean createMutableCopy) {
		// Hue 0 to 1000 maps to -180 to 180 degrees, with 500 giving 0. At 0 degrees the cosine is
		// 1 and the sine 0, so the hue matrix is the identity.
		float angle = (((1f * hueValue) - 500) / 500) * 180;
		double theta = (-angle / 180 * (float) Math.PI);
		float cosHue = (float) Math.cos(theta);
		float sinHue = (float) Math.sin(theta);
		// Hue rotation around the gray axis, using the channel weights .213, .715 and .072; alpha
		// passes through unchanged.
		float[] hueMatrix = new float[]{
				.213f + cosHue * .787f - sinHue * .213f, .715f - cosHue * .715f - sinHue * .715f, .072f - cosHue * .072f + sinHue * .928f, 0f, 0f,
				.213f - cosHue * .213f + sinHue * .143f, .715f + cosHue * .28500003f + sinHue * .140f, .072f - cosHue * .072f - sinHue * .283f, 0f, 0f,
				.213f - cosHue * .213f - sinHue * .787f, .715f - cosHue * .715f + sinHue * .715f, .072f + cosHue * .928f + sinHue * .072f, 0f, 0f,
				0f, 0f, 0f, 1f, 0f,
				0f, 0f, 0f, 0f, 1f};
		ColorMatrix cM4 = new ColorMatrix(hueMatrix);
		ColorMatrix cM1 = new ColorMatrix();
		// Brightness scales by value/500: 500 leaves it unchanged, 1000 doubles it and 0 gives
		// black. Saturation works the same way, with 0 giving gray.
		float lum = (luminanceValue * 1f / 500);
		cM1.setScale(lum, lum, lum, 1);
		ColorMatrix cM2 = new ColorMatrix();
		cM2.setSaturation(saturationValue * 1f / 500);
		ColorMatrix cM3 = new ColorMatrix();
		// Concatenation order: hue first, then saturation, then brightness.
		cM3.postConcat(cM4);
		cM3.postConcat(cM2);
		cM3.postConcat(cM1);
		// The flag is passed on as the recycle flag. Callers using the cached colorRow, bubbleRow
		// or arcRow pass false to keep those bitmaps.
		return applyColorMatrix(fromImage, cM3, createMutableCopy);
	}

	/**
	 * Tints the image when recoloring is on and overwrites filename in filesDir as a PNG; PNG is
	 * lossless, so the quality 85 has no effect. It then closes the asset stream and recycles the
	 * image, so callers must not use the bitmap afterwards.
	 */
	public void saveBitmap(InputStream mInputStream, Bitmap image, String filename) throws IOException {
		if (recolorEnabled) {
			image = tintBitmapRecycle(image);
		}
		File sdOut = new File(filesDir, filename);
		sdOut.delete();
		FileOutputStream output = new FileOutputStream(sdOut);
		image.compress(Bitmap.CompressFormat.PNG, 85, output);
		output.flush();
		output.close();
		mInputStream.close();
		image.recycle();
		image = null;
	}

	/**
	 * Stretches each axis on its own; the source is recycled only when createBitmap returned a new
	 * object.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight, boolean recycle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix m = new Matrix();
		m.postScale(wantedWidth / ((float) width), wantedHeight / ((float) height));
		Bitmap newBitmap = Bitmap.createBitmap(
				bitmap, 0, 0, width, height, m, true);
		if (recycle && bitmap != newBitmap) bitmap.recycle();
		return newBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		themeName = intent.getStringExtra("theme");
		packName = intent.getStringExtra("pack");
		filesDir = getFilesDir();
		// The WatchViewStub inflates its round or square layout later, and LayoutInflatedListener
		// does the rest of the setup.
		setContentView(R.layout.activity_theme_apply);
		((WatchViewStub) findViewById(R.id.watch_view_stub)).setOnLayoutInflatedListener(new LayoutInflatedListener(this, this));
	}

	/**
	 * Starts DraWearService with a refresh request so the watch face reloads. On the first preview
	 * it shows the preview overlay, reveals done and hides both apply buttons, which switches
	 * saveAndPreview to live preview.
	 */
	public void refreshWatchface() {
		if (isStandalone)
			return;
		DraWearService.busy = true;
		DraWearService.lastLocationKey = "/mythupdate_phone";
		Intent intent = new Intent(this, DraWearService.class).putExtra("refresh", true).putExtra("keep_panel", true);
		SharedUtils.startServiceCompat(this, intent);
		if (watchStub.findViewById(R.id.done).getVisibility() == View.GONE) {
			DraWearService.showOverlay(getApplicationContext(), R.string.preview, 0);
			watchStub.findViewById(R.id.done).setVisibility(View.VISIBLE);
			applyButton.setVisibility(View.GONE);
			watchStub.findViewById(R.id.applyall).setVisibility(View.GONE);
		}
	}
}
