/*
 * Runs the screen that edits the look of a clock bubble (mode 0) or a date bubble (mode 1):
 * colours, digit size ratio, analog, digital or words style, and custom images for hands, dials
 * and other pieces. Two SafePrefs stores hold all state: prefs keeps the "cf_" settings plus
 * "clock" and "tint_pointer", and watchPrefs keeps per-file "piece_" stamps and what is known
 * about the watch. refreshViews rebuilds the whole form from prefs, and each click handler writes
 * prefs first, then calls refreshViews, applySize or updateLightsAndOutline. Picked images are
 * scaled, saved as PNG files in filesDir and stamped; pushSettings later sends stamped pieces and
 * every "cf_" value through WearSync. That push runs from saveAndSync, or from onPause when no
 * image pick is in progress.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.DrawerSettings;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

@SuppressWarnings("deprecation")
public class ClockBubble extends AppCompatActivity {
	/**
	 * Parallel to pieceFileNames and pieceStringIds: index i in each of the three arrays describes
	 * the same custom piece. The piece menu and onActivityResult both look up by that shared
	 * index, so the three must be reordered together.
	 */
	final int pieceViewIds[] = new int[] {
			R.id.custom_second,
			R.id.topHand,
			R.id.topHandAmbient,
			R.id.pointer,
			R.id.pointer_ambient,
			R.id.bubble,
	};
	final String pieceFileNames[] = new String[] {
			"cb_as.png",
			"cb_at.png",
			"cb_it.png",
			"cb_ap.png",
			"cb_ip.png",
			"wear_theme_bubble.png"
	};
	final int pieceStringIds[] = new int[] {
			R.string.v965_custom_seconds,
			R.string.v965_center,
			R.string.v965_center_amb,
			R.string.v965_gauge_pointer,
			R.string.v965_gauge_pointer_amb,
			R.string.v965_uniform_bubble
	};
	/**
	 * refreshViews hides these by position. In mode 1 only indices 0 to 3 stay visible (bubbles to
	 * ratioLabel). A digital clock keeps indices 0 to 12 (up to color_second). An analog clock
	 * hides indices 0 to 4. Inserting or moving an entry shifts which views each style shows.
	 */
	static final int mainViewIds[] = new int[] {
		R.id.bubbles,
		R.id.cbSingleRow,
		R.id.ratio,
		R.id.ratioLabel,
		R.id.section3_ampm,
		R.id.dial,
		R.id.dialAmbient,
		R.id.border,
		R.id.checker,
		R.id.section3_seconds,
		R.id.section3_none,
		R.id.custom_second,
		R.id.color_second,
		R.id.hourHand,
		R.id.hourHandAmbient,
		R.id.minuteHand,
		R.id.minuteHandAmbient,
		R.id.tick,
	};
	/**
	 * Shown only while the words style is active (clock type 2 with word flag bit 4 set), and
	 * hidden otherwise.
	 */
	final int wordViewIds[] = new int[] {
		R.id.light_hour_active,
		R.id.light_hour_ambient,
		R.id.light_minute_active,
		R.id.light_minute_ambient,
		R.id.w_hours,
		R.id.w_minutes,
		R.id.w_label,
		R.id.word_options,
	};
	
	/**
	 * A radio's position is the value stored under "cf_sec3"+clockType: 0 none, 1 seconds, 2
	 * AM/PM. sectionLabels is indexed the same way.
	 */
	static final int sectionRadioIds[] = new int[] {
			R.id.section3_none,
			R.id.section3_seconds,
			R.id.section3_ampm,
	};
	/**
	 * In digital mode these controls are hidden while the words style is on and shown otherwise.
	 * Analog mode leaves them to mainViewIds.
	 */
	final int sectionViewIds[] = new int[] {
			R.id.section3_ampm,
			R.id.section3_seconds,
			R.id.section3_none,
			R.id.color_second,
			R.id.custom_second,
			R.id.tick,
			R.id.cbSingleRow,
			R.id.cbLeading,
			R.id.cbColon,
	};

	
	Activity activity;
	Context context;
	RadioButton analogRadio, digitalRadio, wordsRadio;
	DiscreteSeekBar ratioSeekBar, shiftSeekBar, outlineSeekBar;
	TextView minuteSample, hourSample, singleSample, wordSample;
	private TextView secondSampleView;
	CheckBox singleRowBox, colonBox, leadingBox, wHoursBox, wMinutesBox;
	private View colorBackView;
	int halfIconSize;
	
	/**
	 * Set once in onCreate; every piece file is read from and written to this directory.
	 */
	private File filesDir;
	private int defaultSingleSize;
	private int defaultRatio;
	/**
	 * Latest ratio seek bar value, applied by the debounced runnable created in onCreate.
	 */
	private int pendingRatio;
	private int backColor;
	private String backKey;
	/**
	 * Holds the two-row digit ratio, offset by -1000 while single-row is on. For example, ratio 71
	 * is stored as -929, so the sign doubles as the single-row flag that applySize reads back.
	 */
	private String ratioKey;
	private String singleSizeKey;
	private String hourKey;
	private String minuteKey;
	private int hourColor;
	private int minuteColor;
	private String backAmbientKey;
	private String hourAmbientKey;
	private String minuteAmbientKey;
	private int backAmbientColor;
	
	private int hourAmbientColor;
	private int minuteAmbientColor;
	/**
	 * Target height in pixels for picked images, read from watchPrefs "h" with a default of 300.
	 */
	private int maxPixelSize;
	
	/**
	 * Sample text for each section index: empty for none, a seconds sample, and an AM marker.
	 */
	private String[] sectionLabels = new String[] {"", "45", "AM"};
	
	/**
	 * Copied from watchPrefs in onCreate; the seconds section, tick preview and outline options
	 * all depend on it.
	 */
	private boolean watchFaceActive = false;
	
	/**
	 * Paired with lightBits by index: checkbox i maps to one bit of "cf_light_words". The default
	 * 0xa sets bits 2 and 8, which checks both minute boxes (indices 1 and 3).
	 */
	static int lightViewIds[] = new int[] {
		R.id.light_hour_active,
		R.id.light_minute_active,
		R.id.light_hour_ambient,
		R.id.light_minute_ambient,
	};

	static int lightBits[] = new int[] {
		1,
		2,
		4,
		8
	};
	/**
	 * Set INVISIBLE together when the outline is on in single-row or words layout.
	 */
	static final int minuteAmbientViewIds[] = new int[] { R.id.color_minute_ambient, R.id.minutes_ambient, R.id.custom_minute_ambient };
	
	/**
	 * Each flag is true while a custom file for that piece exists. The flags decide which colour
	 * swatches are hidden and whether GetImage asks before overwriting.
	 */
	boolean hasHourImage, hasMinuteImage, hasSecondImage, hasHourAmbientImage, hasMinuteAmbientImage, hasDialImage, hasDialAmbientImage;
	SafePrefs prefs;
	SafePrefs watchPrefs;
	private View secondView = null;
	/**
	 * Written by Pack12Check on a worker thread, so it stays false until that check finishes;
	 * Words reads it.
	 */
	boolean pack12Installed = false;
	/**
	 * Set when the bubble piece is replaced or deleted. onPause then adds "update_tile" to the
	 * sync.
	 */
	boolean bubbleChanged = false;
	
	/**
	 * Bit 1 shows hours as words, bit 2 shows minutes as words, bit 4 turns the words style on. It
	 * is loaded from "cf_words" in mode 0 and forced to 0 in mode 1.
	 */
	int wordFlags = 0;
	/**
	 * True while a chooser or an image dialog is open, so onPause neither syncs nor finishes the
	 * screen when the picker covers it.
	 */
	private boolean pickingImage = false;
	/**
	 * 0 for the clock bubble and 1 for the date bubble, taken from the "who_am_i" intent extra.
	 */
	int mode = 0;
	/**
	 * 1 for analog and 2 for digital, mirrored from the "clock" preference by refreshViews.
	 */
	int clockType = 1;
	/**
	 * While non-null, onActivityResult sends request codes 7171 and 7172 to this dial editor
	 * instead of the normal image path.
	 */
	private BubbleEditDialog pendingPicker = null;
	
	
	/**
	 * Returns true for a null view or an INVISIBLE one, and toasts in the INVISIBLE case.
	 * refreshViews makes a swatch INVISIBLE when a custom image replaces its colour, so clicks on
	 * it are refused here.
	 */
	private boolean rejectHidden(View view) {
		if (view == null)
			return true;
		if (view.getVisibility() == View.INVISIBLE) {
			Toast.makeText(context, R.string.outline, Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}
	
	/**
	 * The finally block closes the stream after decoding, even when decoding fails. A
	 * FileNotFoundException from opening the URI reaches the caller.
	 */
	private Bitmap decodeStreamClosed(Uri uri, BitmapFactory.Options o) throws FileNotFoundException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Decodes in two passes. The first pass reads only the size, so a bad or tiny image is refused
	 * before full pixels are allocated.
	 */
	private Bitmap decodeBitmap(Uri uri) throws FileNotFoundException {
		// Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    decodeStreamClosed(uri, o);
	    int inputWidth = o.outWidth;
	    int inputHeight = o.outHeight;
	    // Warns when height is under four times the width, using integer tenths: 100 wide by 500
	    // tall gives 50 and passes, while 200 by 500 gives 25 and warns. The width test comes
	    // first so the division never divides by zero.
	    if (inputWidth == 0 || inputHeight*10/inputWidth < 40 || inputHeight < 100) {
	    	Toast.makeText(this, R.string.four_to_one, Toast.LENGTH_LONG).show();
	    	// Only a zero width or a height under 100 aborts with null; a wrong aspect ratio only
	    	// warns and the decode goes on.
	    	if (inputHeight < 100 || inputWidth == 0)
	    		return null;
	    }
	    
	    Bitmap bitmap = null;
	    try {
	    	bitmap = decodeStreamClosed(uri, null);
	    	// Scales so the height equals maxPixelSize and the width keeps the aspect ratio. For
	    	// example, 120×600 with maxPixelSize 300 becomes 60×300.
	    	bitmap = BubbleHelper.scaleBitmap(bitmap, inputWidth*maxPixelSize/inputHeight, maxPixelSize);
		} catch (FileNotFoundException | OutOfMemoryError e) {
			Toast.makeText(this, getString(R.string.ideal_dial)+" ["+inputHeight+"×"+inputWidth+"]", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			// Fallback: halves both sides while each half stays at least 400. For example,
			// 1600×3200 gives scale 2, then 4, then stops because 200 is under 400, so
			// inSampleSize is 4. This result is not rescaled to maxPixelSize.
			int width_tmp = inputWidth, height_tmp = inputHeight, scale = 1;
            while (true) {
                if (width_tmp/2 < 400 || height_tmp/2 < 400)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inSampleSize = scale;
            bitmap = decodeStreamClosed(uri, bfo);
		}
	    return bitmap;
	}
	
	/**
	 * Bits 8 to 13 of a piece stamp all set (0x3f) mark a file that saveBitmapFile just wrote. For
	 * such a file that exists, the stamp and a provider content URI go to the session and true is
	 * returned. A full stamp with no file returns keep unchanged. Any other stamp is sent as is
	 * and true is returned.
	 */
	private boolean keepPiece(boolean keep, String pieceFileName) {
		long piece = watchPrefs.getLong("piece_" + pieceFileName, 0L);
		piece = (piece & 0x00003f00L) >>> 8;
		if (piece == 0x3f) {
			if (new File(filesDir, pieceFileName).exists()) {
				syncSession.putItem("piece_" + pieceFileName, watchPrefs.getLong("piece_" + pieceFileName, 0L));
				syncSession.setItem(new KeyValue(pieceFileName, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + pieceFileName)));
				keep = true;
    		}
			return keep;
		}
		else
			syncSession.putItem("piece_" + pieceFileName, watchPrefs.getLong("piece_" + pieceFileName, 0L));
		return true;
	}
	
	private void refreshViews() {
		// clockType and wordFlags are read first because every visibility and colour choice below
		// depends on them.
		clockType = prefs.getInt("clock", 1);
		wordFlags = mode == 0 ? prefs.getInt("cf_words", 0) : 0;
		final boolean useWords = clockType == 2 && wordFlags>=4;
		ViewGroup.LayoutParams param = colorBackView.getLayoutParams();
		// Makes the back swatch twice as wide as it is tall for the date bubble or a digital
		// clock, and square for analog.
		param.width = param.height * ((mode == 1 || clockType == 2) ? 2 : 1);		
		colorBackView.setLayoutParams(param);
		analogRadio.setChecked(clockType == 1);
		digitalRadio.setChecked(clockType == 2 && wordFlags < 4);
		
		wordsRadio.setChecked(useWords);
		
		// applyColor also stores each value, so a default read here is written back into prefs on
		// each refresh.
		applyColor(R.id.color_back, prefs.getInt(backKey, backColor));
		applyColor(R.id.color_back_ambient, prefs.getInt(backAmbientKey, backAmbientColor));
		final int hour = prefs.getInt(hourKey, hourColor);
		final int minute = prefs.getInt(minuteKey, minuteColor);
		final int hourAmbient = prefs.getInt(hourAmbientKey, hourAmbientColor);
		final int minuteAmbient = prefs.getInt(minuteAmbientKey, minuteAmbientColor);
		applyColor(R.id.color_hour, hour);
		applyColor(R.id.color_minute, minute);
		applyColor(R.id.color_hour_ambient, hourAmbient);
		applyColor(R.id.color_minute_ambient, minuteAmbient);
		
		// Size samples exist only for digital or date layouts; words use "cf_word_height" with a
		// default of 40.
		if (clockType == 2 || mode == 1)
			applySize(prefs.getInt(useWords ? "cf_word_height" : ratioKey, useWords ? 40 : defaultRatio));
		
		for (int i = 0 ; i < mainViewIds.length ; ++i) {
            int id = mainViewIds[i];
            findViewById(id).setVisibility((mode == 1 ? i > 3 : clockType == 2 ? i > 12 : i < 5) ? View.GONE :  View.VISIBLE);
        }
		colonBox.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		leadingBox.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		
		// The date bubble has no hands, dials, sections or words, so its refresh ends here.
		if (mode != 0)
			return;
		applyColor(R.id.color_second, prefs.getInt("cf_digital_second", 0xffcccc00));
		applyColor(R.id.border, prefs.getInt("cf_digital_back_ambient", 0xffffffff));
		((TextView)findViewById(R.id.back_ambient)).setText(getText(R.string.circle).toString() + getText(R.string.background).toString());
		
		hasHourImage = loadPieceImage(R.id.hourHand, "cb_ah.png", R.drawable.clock_hour, hour);
		hasMinuteImage = loadPieceImage(R.id.minuteHand, "cb_am.png", R.drawable.clock_minute, minute);
		hasHourAmbientImage = loadPieceImage(R.id.hourHandAmbient, "cb_ih.png", R.drawable.clock_hour_ambient, hourAmbient);
		hasMinuteAmbientImage = loadPieceImage(R.id.minuteHandAmbient, "cb_im.png", R.drawable.clock_minute_ambient, minuteAmbient);
		// Bit 1 allows the active custom dial and bit 2 the ambient one. Analog forces 3 so both
		// are always tried, while digital uses "cf_dimage".
		int dimageCode = clockType == 1 ? 3 : prefs.getInt("cf_dimage", 3);
		String dimage = (dimageCode & 1) == 0 ? null : "cb_ad.png";
		// A digital clock without a custom dial shows a transparent placeholder instead of the
		// analog dial drawable.
		hasDialImage = loadPieceImage(R.id.dial, dimage, clockType == 1 ? R.drawable.clock_dials : android.R.color.transparent, hour);
		dimage = (dimageCode & 2) == 0 ? null : "cb_id.png";
		hasDialAmbientImage = loadPieceImage(R.id.dialAmbient, dimage, clockType == 1 ? R.drawable.clock_dials_ambient : android.R.color.transparent, hourAmbient);
		
		try {
			hasSecondImage = new File(filesDir, "cb_as.png").exists();
		} catch (Exception e) {}
		
		((RadioButton)findViewById(R.id.section3_none)).setText(clockType == 1 ? R.string.off : R.string.section3_none);
		
		for (int id : sectionRadioIds)
			((RadioButton)findViewById(id)).setChecked(false);
		
		// The per-type key "cf_sec3"+clockType wins, the shared "cf_sec3" is the fallback, and 0
		// is the last default.
		int code = prefs.getInt("cf_sec3" + clockType, prefs.getInt("cf_sec3", 0));
		// The seconds choice needs an active watch face. Without it the code drops to 0 and no
		// radio is left checked.
		if (code == 1 && !watchFaceActive)
			code = 0;
		else
			((RadioButton)findViewById(sectionRadioIds[code])).setChecked(true);
		
		if (clockType == 2) {
			findViewById(R.id.color_hour_ambient).setAlpha(1);
			findViewById(R.id.color_hour).setAlpha(1);
			findViewById(R.id.color_minute).setAlpha(1);
			findViewById(R.id.color_minute_ambient).setAlpha(1);
			secondSampleView.setText(sectionLabels[code]);
			leadingBox.setText("\"0\"");
			colonBox.setText("\":\"");
		}
		else {
			// "cf_24" is 0 for 12-hour, 1 for 24-hour and -1 for the second 24-hour variant;
			// toggleColonFormat writes it. For analog the two checkboxes are relabelled for these
			// options.
			int _24 = prefs.getInt("cf_24", 0);
			leadingBox.setChecked(_24 != 0);
			colonBox.setVisibility(_24 == 0 ? View.GONE : View.VISIBLE);
			colonBox.setChecked(_24 < 0);
			leadingBox.setText(R.string.hour24);
			colonBox.setText(R.string.hour24down);
			
		}
		updateTickAlpha();
		
		// The hour swatch hides only when both the hour hand and the dial have custom images on
		// analog, since the hour colour also tints the dial.
		findViewById(R.id.color_hour).setVisibility(hasHourImage && hasDialImage && clockType == 1 ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.color_minute).setVisibility(hasMinuteImage && clockType == 1 ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.color_hour_ambient).setVisibility(hasHourAmbientImage && hasDialAmbientImage && clockType == 1 ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.color_minute_ambient).setVisibility(hasMinuteAmbientImage && clockType == 1 ? View.INVISIBLE : View.VISIBLE);
		setupTopHandBoxes();
		// The long-press listener is attached only on the first refresh; it opens the picker for
		// the custom second piece.
		if (secondView == null) {
			secondView = findViewById(R.id.color_second);
			secondView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					pickImageFor(R.id.custom_second);
					return true;
				}
			});
		}
		secondView.setVisibility(hasSecondImage && clockType == 1 ? View.INVISIBLE : View.VISIBLE);
		for (int id : wordViewIds)
			findViewById(id).setVisibility(useWords ? View.VISIBLE : View.GONE);
		
		// In digital mode the section and format controls give way to the word controls while
		// words are on.
		if (clockType == 2) {
	        for (int id : sectionViewIds)
            	findViewById(id).setVisibility(useWords ? View.GONE : View.VISIBLE);
		}
		
		updateLightsAndOutline();
		if (useWords) {
			int language = prefs.getInt("cf_language", 1);
			
			// "cf_language" stores a theme index value, so the loop finds its list position to
			// pick the label. With no match the label is left as it was.
			for (int i = 0 ; i < SharedUtils.themeIndices.length ; ++i)
				if (language == SharedUtils.themeIndices[i].intValue())
					setListItemText(true, findViewById(R.id.language), i);
			
			setListItemText(false, findViewById(R.id.lines), prefs.getInt("cf_word_opt", 1));
			// Passing null makes wordToggle load the checkboxes from wordFlags instead of saving
			// them.
			wordToggle(null);
		}
	}

	/**
	 * Language rows use SharedUtils.toggleIds and line-option rows use SharedUtils.shiftIds, both
	 * indexed by list position.
	 */
	private void setListItemText(boolean language, View v, int pos) {
		((TextView)v).setText(language ? SharedUtils.toggleIds[pos] : SharedUtils.shiftIds[pos]);	
	}
	
	/**
	 * Replaced by each saveAndSync and onPause. Their callbacks read this field, so they act on
	 * the newest session.
	 */
	WearSync syncSession;
	
	/**
	 * Starts true so no install prompt appears before Pack13Check has run.
	 */
	boolean pack13Installed = true;
	/**
	 * Checks the package off the UI thread, then offers the store page on the UI thread when it is
	 * missing. activity must be set before execute, as Leading does.
	 */
	private class Pack13Check extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			pack13Installed = isPackInstalled("13");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (!pack13Installed) {
				BubbleHelper.showDialog(activity, R.string.hour24, getString(R.string.get_pack13, getString(R.string.title_wear_quick_styles)), R.drawable.ic_playstore, new Runnable() {
					@Override
					public void run() {
						Uri apUri = Uri.parse("market://details?id=dynalogix.bubblecloud.themepack13");
						try {
							// The package receiver is registered only when the welcome screen
							// instance exists; any failure to launch the store is swallowed.
							context.startActivity(new Intent(Intent.ACTION_VIEW, apUri).setPackage("com.android.vending"));
							BubbleCloudActivity welcome = WelcomeActivity.instance2;
							if (welcome != null)
								welcome.registerPackageReceiver();
						} catch (Exception e) {}
					}
				});
			}
			super.onPostExecute(result);
		}
	}
    
	/**
	 * Only refreshes pack12Installed for the next Words click; it shows no UI.
	 */
	class Pack12Check extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			pack12Installed = isPackInstalled("12");
			return null;
		}
	}

	/**
	 * With the pack present the theme pack page opens, and confirming resets lastWearSync and
	 * closes this screen. Without it, confirming opens the store page. A new install check runs
	 * either way.
	 */
	private void showPackDialog(final boolean has) {
		if (has)
			DrawerSettings.openThemePackPage(this, null, 12);
		BubbleHelper.showConfirmDialog(this, R.string.text_theme_pack, has ? R.string.install_wear : R.string.pack12_content, R.drawable.ic_words, new Runnable() {
            @Override
            public void run() {
            	if (has) {
            		WelcomeActivity.lastWearSync = 0L;
        			finish();
            	}
            	else {
            		Uri apUri = Uri.parse("market://details?id=dynalogix.bubblecloud.themepack12");
            		try {
            			context.startActivity(new Intent(Intent.ACTION_VIEW, apUri).setPackage("com.android.vending"));
            			WelcomeActivity.instance2.registerPackageReceiver();
            		} catch (Exception e) {}
            	}
            }
        });
        new Pack12Check().execute();
	}
	
	// request codes carry the lower 12 bits of the picked view id
	private int viewIdForRequest(int requestCode) {
		// Fixed request codes are matched first. Any other code is compared with the low 12 bits
		// of each pieceViewIds entry, and an unknown code falls back to the dial.
		switch (requestCode) {
		case 503:
			return R.id.dial;
		case 504:
			return R.id.dialAmbient;
		case 695:
			return R.id.hourHand;
		case 696:
			return R.id.hourHandAmbient;
		case 855:
			return R.id.minuteHand;
		case 856:
			return R.id.minuteHandAmbient;
		case 1503:
			return R.id.wallpaperFavorites;
		case 1504:
			return R.id.warning;
		default:
			for (int id : pieceViewIds)
				if (requestCode == (id & 0xfff))
					return id;
			return R.id.dial;
		}
	}
	
    /**
     * True only when the package exists with a versionCode above 2510; a missing package gives
     * false.
     */
    protected boolean isPackInstalled(String code) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo("dynalogix.bubblecloud.themepack" + code, PackageManager.GET_META_DATA);
            if (pi.versionCode > 2510)
            	return true;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }
	
	/**
	 * Dials go through BubbleEditDialog. Hands ask before overwriting an existing custom image.
	 * Any other view goes straight to the chooser.
	 */
	public void GetImage(final View v) {
		pickingImage = true;
		boolean overwrite;
		final int viewId = v.getId();
		
		switch (viewId) {
		case R.id.dial:
		case R.id.dialAmbient:
			// The editor starts from the back colour for the active dial and from opaque black for
			// the ambient one.
			pendingPicker = new BubbleEditDialog(this, viewId == R.id.dial ? prefs.getInt(backKey, backColor) : 0xff000000, new Runnable() {
				@Override
				public void run() {
					if (pendingPicker != null) {
						// Restore-default zeroes the stamp of the dial file, using the name that
						// freshFile returns, and clears the matching flag before syncing.
						if (pendingPicker.restoreDefault) {
							final SafeEditor editor = watchPrefs.edit();
							editor.putLong("piece_" + BubbleHelper.freshFile(filesDir, viewId == R.id.dial ? "cb_ad.png" : "cb_id.png").getName(), 0L);
							editor.apply();
							if (viewId == R.id.dial)
								hasDialImage = false;
							else
								hasDialAmbientImage = false;
							saveAndSync();
						}
						else if (pendingPicker.saveRequested) {
							// A width under 192 only warns, and the image is still saved.
							if (pendingPicker.iconBitmap.getWidth() < 192) {
								Toast.makeText(context, getString(R.string.ideal_dial) + " ["+pendingPicker.iconBitmap.getWidth()+"]", Toast.LENGTH_LONG).show();
							}
							try {
								// Images wider than maxPixelSize are scaled to a square of
								// maxPixelSize; a failure keeps the unscaled bitmap and warns.
								if (pendingPicker.iconBitmap.getWidth() > maxPixelSize)
									pendingPicker.iconBitmap = BubbleHelper.scaleBitmapWith(pendingPicker.iconBitmap, maxPixelSize, maxPixelSize, false);
							} catch (Exception e) {
								Toast.makeText(context, getString(R.string.ideal_dial) + " ["+pendingPicker.iconBitmap.getWidth()+"]", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
							BubbleHelper.setBitmapSafe((ImageView) findViewById(viewId), pendingPicker.iconBitmap);
							final File f = BubbleHelper.recreateFileCompat(filesDir, viewId == R.id.dial ? "cb_ad.png" : "cb_id.png");
							// Sets the dial's bit in "cf_dimage" so refreshViews loads the new
							// file, and resets "theme12".
							final int dimageCode = prefs.getInt("cf_dimage", 3);
							int newCode;

							if (viewId == R.id.dial) {
								hasDialImage = true;
								newCode = dimageCode | 1;
							}
							else {
								hasDialAmbientImage = true;
								newCode = dimageCode | 2;
							}						
							saveBitmapFile(pendingPicker.iconBitmap, f);
							final SafeEditor editor = prefs.edit();
							editor.putInt("theme12", 0);
							editor.putInt("cf_dimage", newCode);
							editor.apply();
							// saveBitmapFile already refreshed before "cf_dimage" was written.
							// Digital reads that key, so it refreshes again; analog forces both
							// dial bits and does not need to.
							if (clockType == 2)
								refreshViews();
						}
					}
					
					// Reached for every way the editor closes, so a later pause is no longer
					// treated as an image pick.
					pickingImage = false;
					pendingPicker = null;
				}
			});
			return;

		case R.id.hourHand:
			overwrite = hasHourImage;
			break;

		case R.id.hourHandAmbient:
			overwrite = hasHourAmbientImage;
			break;

		case R.id.minuteHand:
			overwrite = hasMinuteImage;
			break;

		case R.id.minuteHandAmbient:
			overwrite = hasMinuteAmbientImage;
			break;

		default:
			overwrite = false;
			break;
		}
		// Overwrite reopens the chooser. No and cancel only clear pickingImage. Delete removes the
		// file, zeroes its stamp, clears the flag and syncs.
		if (overwrite) {
			new AlertDialog.Builder(this)
			.setTitle(describeSlot(viewId))
			.setMessage(R.string.custom_image_exists)
			.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickImageFor(viewId);
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickingImage = false;
				}
			})
			.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					switch (viewId) {
					case R.id.hourHand:
					{
						BubbleHelper.freshFile(filesDir, "cb_ah.png");
						final SafeEditor editor = watchPrefs.edit();
						editor.putLong("piece_cb_ah.png", 0L);
						editor.apply();
						hasHourImage = false;
						break;
					}

					case R.id.hourHandAmbient:
					{
						BubbleHelper.freshFile(filesDir, "cb_ih.png");
						final SafeEditor editor = watchPrefs.edit();
						editor.putLong("piece_cb_ih.png", 0L);
						editor.apply();
						hasHourAmbientImage = false;
						break;
					}

					case R.id.minuteHand:
					{
						BubbleHelper.freshFile(filesDir, "cb_am.png");
						final SafeEditor editor = watchPrefs.edit();
						editor.putLong("piece_cb_am.png", 0L);
						editor.apply();
						hasMinuteImage = false;
						break;
					}

					case R.id.minuteHandAmbient:
					{
						BubbleHelper.freshFile(filesDir, "cb_im.png");
						final SafeEditor editor = watchPrefs.edit();
						editor.putLong("piece_cb_im.png", 0L);
						editor.apply();
						hasMinuteAmbientImage = false;
						break;
					}

					default:
						break;
					}
					saveAndSync();
					pickingImage = false;
				}
			})
			.setIcon(R.drawable.ic_analog)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pickingImage = false;}
			})
			.show();
		}
		else {
			pickImageFor(viewId);
		}
	}
	
	/**
	 * Once the session is ready it sends "clock_edited" and status 1 and syncs. After that sync it
	 * pushes all settings and syncs the same path again. refreshViews runs at once, without
	 * waiting for either sync.
	 */
	public void saveAndSync() {
		syncSession = new WearSync(context, new Runnable() { 
			@Override
			public void run() {
				syncSession.putItem("clock_edited", Boolean.TRUE);
				syncSession.putItem("cf_status", 1);
				syncSession.syncPath("/update_app_data", 
					new Runnable() {
						@Override
						public void run() {
							pushSettings();
							syncSession.syncPath("/update_app_data", null); } });
				}});
		refreshViews();
	}
		
	/**
	 * Analog stores the 12/24-hour format and, when 24-hour is turned on, checks for the pack that
	 * mode needs. Digital only stores "cf_leading".
	 */
	public void Leading(View view) {
		if (clockType == 1) {
			toggleColonFormat();
			if (leadingBox.isChecked()) {
				activity = this;
				new Pack13Check().execute();
			}

		} else {
			final SafeEditor editor = prefs.edit();
			editor.putInt("cf_leading", leadingBox.isChecked() ? 1 : 0);
			editor.apply();
		}
	}
	
	/**
	 * Clock mode also sends the clock type, pointer tint and piece files. The rebuild result is
	 * threaded through keepPiece for every icon file; the bubble piece's result is not used.
	 */
	protected void pushSettings() {
		if (mode == 0) {
			syncSession.setItem(new KeyValue("clock", prefs.getInt("clock", 1)));
			syncSession.setItem(new KeyValue("tint_pointer", prefs.getInt("tint_pointer", 0)));
			syncSession.putItem("clock_edited", Boolean.TRUE);

			final SafeEditor editor = watchPrefs.edit();
			boolean rebuild = false;
			for (String pieceFileName : SharedUtils.iconFileNames)
				rebuild = keepPiece(rebuild, pieceFileName);
			keepPiece(rebuild, "wear_theme_bubble.png");
			// "cf_status" 3 is written only when some piece call returned true.
			if (rebuild) {
				final SafeEditor statusEditor = prefs.edit();
				statusEditor.putInt("cf_status", 3);
				statusEditor.apply();
				editor.apply();
			}
		}
		
		// Each "cf_" key is read as an int with default 0 and sent, whatever code wrote it.
		for (String key : prefs.getAll().keySet())
			if (key.startsWith("cf_")) {
				syncSession.setItem(new KeyValue(key, prefs.getInt(key, 0)));
			}
	}

	/**
	 * The sample label is cleared first, so it stays empty when the seconds choice is refused.
	 */
	public void section3(View v) {
		secondSampleView.setText("");
		int viewId = v.getId();
		if (viewId == R.id.section3_seconds) {
			if (watchFaceActive)
				Toast.makeText(context, R.string.battery_warning, Toast.LENGTH_SHORT).show();
			else {
				Toast.makeText(context, R.string.watchface_only, Toast.LENGTH_SHORT).show();
				// Setting viewId to 0 matches no radio, so every section radio is unchecked and
				// nothing is saved.
				viewId = 0;
			}
		}
		for (int i = 0 ; i < sectionRadioIds.length ; ++i) {
			if (viewId == sectionRadioIds[i]) {
				final SafeEditor editor = prefs.edit();
				editor.putInt("cf_sec3" + clockType, i);
				editor.apply();
				secondSampleView.setText(sectionLabels[i]);
			}
			else
				((RadioButton)findViewById(sectionRadioIds[i])).setChecked(false);	
		}	
		updateTickAlpha();
	}

	/**
	 * The tick preview shows only for the seconds section on an active watch face. Alpha is
	 * (0*4+1)/5 = 0.2 with tick sound off and (1*4+1)/5 = 1.0 with it on; otherwise it is 0.
	 */
	void updateTickAlpha() {
		findViewById(R.id.tick).setAlpha(prefs.getInt("cf_sec3" + clockType, prefs.getInt("cf_sec3", 0)) == 1 && watchFaceActive
				? (prefs.getInt("cf_tick", 0) * 4 + 1.0f) / 5.0f : 0.0f);
	}

	public void sound(View v) {
		// Toggles "cf_tick" between 0 and 1, so the hint toast appears only when the sound is
		// turned on.
		final int sound = 1 - prefs.getInt("cf_tick", 0);
		final SafeEditor editor = prefs.edit();
		editor.putInt("cf_tick", sound);
		editor.apply();
		if (sound > 0.9f)
			Toast.makeText(context, R.string.tick_hint, Toast.LENGTH_LONG).show();
		updateTickAlpha();
	}

	public void top(View v) {
		// Bit 1 is the active top hand and bit 2 the ambient one. Masking with 3-what keeps the
		// other bit: "cf_top" 3 with topHand unchecked gives 3&2|0 = 2.
		int what = v.getId() == R.id.topHand ? 1 : 2;
		final SafeEditor editor = prefs.edit();
		editor.putInt("cf_top", prefs.getInt("cf_top", 0) & (3-what) | (((CheckBox)v).isChecked() ? what : 0));
		editor.apply();
		
		setupTopHandBoxes();
	}

	public void Analog(View v) {
		final SafeEditor editor = prefs.edit();
		editor.putInt("clock", 1);
		// The "cf_fav_layout0" and "cf_fav_layout1" keys are removed on every style change, as in
		// Digital and Words.
		editor.remove("cf_fav_layout0");
		editor.remove("cf_fav_layout1");
		editor.apply();
		refreshViews();
	}

	public void Digital(View v) {
		final SafeEditor editor = prefs.edit();
		editor.putInt("clock", 2);
		editor.remove("cf_fav_layout0");
		editor.remove("cf_fav_layout1");
		// Keeps the hour and minute word bits but clears bit 4, which turns the words style off.
		editor.putInt("cf_words", wordFlags & 3);
		editor.apply();
		refreshViews();
	}

	
	public void Words(View v) {
		// Words need pack12Installed and the "12," entry in "packs_on_wear". Otherwise the radio
		// is unchecked and the pack dialog is shown.
		if (pack12Installed && watchPrefs.getString("packs_on_wear", "").contains("12,")) {
			final SafeEditor editor = prefs.edit();
			editor.putInt("clock", 2);
			editor.remove("cf_fav_layout0");
			editor.remove("cf_fav_layout1");
			// Adds bit 4; if neither hours nor minutes were set, both are turned on. For example,
			// 0 becomes 4|3 = 7.
			editor.putInt("cf_words", wordFlags | 4 | (((wordFlags & 3) == 0) ? 3 : 0));
			editor.apply();
			refreshViews();
		}
		else {
			((RadioButton)v).setChecked(false);
			showPackDialog(pack12Installed);
		}
	}

    public void Save(View v)   {
    	finish();
    }

	/**
	 * Clock mode first deletes every icon piece file, zeroes its stamp and writes status 1 through
	 * separate editors. Then both modes drop their colour and size keys, so later reads fall back
	 * to the field defaults.
	 */
	public void Default(View v) {		
		final SafeEditor editor = prefs.edit();
		if (mode == 0) {
			final SafeEditor watchEditor = watchPrefs.edit();
			for (String pieceFileName : SharedUtils.iconFileNames) {
				BubbleHelper.freshFile(filesDir, pieceFileName);
				watchEditor.putLong("piece_" + pieceFileName, 0L);
			}
			watchEditor.apply();
			final SafeEditor statusEditor = prefs.edit();
			statusEditor.putInt("cf_status", 1);
			statusEditor.apply();
		}
		if (mode == 0) {
			editor.remove("cf_digital_back_ambient");
			editor.remove("cf_digital_second");
			editor.remove("cf_top");
			editor.remove("cf_outline");
			editor.remove("cf_words");
			editor.remove("cf_word_height");
			editor.remove("cf_language");
			editor.remove("cf_word_opt");
			editor.remove("cf_light_words");
			editor.remove("cf_24");
			editor.remove("cf__vshift");
		}
		editor.remove(backKey);
		editor.remove(backAmbientKey);
		editor.remove(hourKey);
		editor.remove(minuteKey);
		editor.remove(hourAmbientKey);
		editor.remove(minuteAmbientKey);
		editor.remove(ratioKey);
		editor.remove(singleSizeKey);
		editor.apply();
		// Unchecked before the refresh so applySize reads the restored ratio as a two-row layout.
		singleRowBox.setChecked(false);
		refreshViews();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is assigned before anything else because listeners and toasts built below use
        // it.
        context = this;
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.clock_bubble);
        
        Intent intent = getIntent();        
        // Without an intent extra, mode stays 0 (clock).
        if (intent != null)
        	mode = intent.getIntExtra("who_am_i", 0);
        try {
            setTitle(getString(mode == 0 ? R.string.clockBubble : R.string.date_bubble));
        } catch (Exception e) {}
        prefs = SafePrefs.ofApp(this);
        watchPrefs = SafePrefs.ofDefault(context);
		maxPixelSize = watchPrefs.getInt("h", 300);
        watchFaceActive = watchPrefs.getBoolean("watch_face_active", false);
		filesDir = getFilesDir();
		
		int padding = 20;
		TextView title = (TextView)findViewById(android.R.id.title);
		if (title != null) {
		   title.setPadding(padding,0,0,0);
		   title.setCompoundDrawablePadding(padding);
		   title.setCompoundDrawablesWithIntrinsicBounds(mode == 1 ? R.drawable.ic_date : R.drawable.ambient_bubbles , 0, 0, 0);
		}
		
		
        analogRadio = (RadioButton)findViewById(R.id.rAnalog);
        digitalRadio = (RadioButton)findViewById(R.id.rDigital);
        wordsRadio = (RadioButton)findViewById(R.id.rWords);
        ratioSeekBar = (DiscreteSeekBar)findViewById(R.id.ratio);
        outlineSeekBar = (DiscreteSeekBar)findViewById(R.id.outlinewidth);
        shiftSeekBar = (DiscreteSeekBar)findViewById(R.id.shift);
        minuteSample = (TextView)findViewById(R.id.minuteSample);
        hourSample = (TextView)findViewById(R.id.hourSample);
        singleSample = (TextView)findViewById(R.id.singleSample);
        wordSample = (TextView)findViewById(R.id.wordSample);
        
        singleRowBox = (CheckBox)findViewById(R.id.cbSingleRow);
        colonBox = (CheckBox)findViewById(R.id.cbColon);
        leadingBox = (CheckBox)findViewById(R.id.cbLeading);
        colorBackView = findViewById(R.id.color_back);
        secondSampleView = (TextView) findViewById(R.id.secondSample);
        
        // Debounces the ratio bar: each change cancels any pending update and reschedules it 50 ms
        // later, so only the last value during a drag reaches applySize.
        final Handler handler = new Handler();
    	final Runnable applyProgress = new Runnable() {
			@Override
			public void run() {
				applySize(pendingRatio);
			}
        };
        ratioSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
				if (fromUser) {
					pendingRatio = value;
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(applyProgress, 50);
				}
			}
		});
        // Outline width runs from 1 to 7 and is stored directly; a positive "cf_outline" means the
        // outline is on.
        outlineSeekBar.setMax(7);
        outlineSeekBar.setMin(1);
        outlineSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
				if (fromUser) {
					final SafeEditor editor = prefs.edit();
					editor.putInt("cf_outline", value);
					editor.apply();
				}
			}
		});
        // Half the icon size is the base unit for every sample text size in applySize.
        halfIconSize = getResources().getDimensionPixelSize(R.dimen.icon_size) / 2;
		// All colour and size keys and defaults must be set before refreshViews, which reads them.
		// The word checkboxes are found here because wordToggle uses them during the refresh.
		if (mode == 0) {
			backKey = "cf_digital_back";
			backColor = 0xffffffff;
			hourKey = "cf_digital_hour";
			hourColor = 0xff444444;
			minuteKey = "cf_digital_minute";
			minuteColor = 0xffcc0000;
			backAmbientKey = "cf_digital_back_ambient3";
			backAmbientColor = 0xff000000;
			hourAmbientKey = "cf_digital_hour_ambient";
			hourAmbientColor = 0xffcccccc;
			minuteAmbientKey = "cf_digital_minute_ambient";
			minuteAmbientColor = 0xffffffff;
			ratioKey = "cf_digital_ratio";
			defaultRatio = 71;
			singleSizeKey = "cf_digital_single_size";
			defaultSingleSize = 40;
			wHoursBox = ((CheckBox)findViewById(R.id.w_hours));
			wMinutesBox = ((CheckBox)findViewById(R.id.w_minutes));
	        refreshViews();

	        new Pack12Check().execute();
	        
	        // The bar runs from -50 to 50 and is stored with +50, so "cf__vshift" ranges over 0 to
	        // 100, with 50 as the centre.
	        shiftSeekBar.setMin(-50);
	        shiftSeekBar.setMax(50);
	        shiftSeekBar.setProgress(prefs.getInt("cf__vshift", 50) - 50);
	        shiftSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
				@Override
				public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(DiscreteSeekBar seekBar) {}

				@Override
				public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
					if (fromUser) {
						final SafeEditor editor = prefs.edit();
						editor.putInt("cf__vshift", value + 50);
						editor.apply();
					}
				}
			});
		}
		else if (mode == 1) {
			findViewById(R.id.tabs).setVisibility(View.GONE);
			findViewById(R.id.activeDigital).setVisibility(View.GONE);
			findViewById(R.id.inactiveDigital).setVisibility(View.GONE);
			findViewById(R.id.tActive).setVisibility(View.VISIBLE);
			findViewById(R.id.tInactive).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.hours)).setText(R.string.day);
			((TextView)findViewById(R.id.hours_ambient)).setText(R.string.day);
			((TextView)findViewById(R.id.minutes)).setText(R.string.date);
			((TextView)findViewById(R.id.minutes_ambient)).setText(R.string.date);
			
			// Picks a random one of seven comma-separated day abbreviations for the sample.
			hourSample.setText(getResources().getString(R.string.days_short).split(",")[(int) (Math.random() * 7)].toUpperCase());
			singleSample.setText(hourSample.getText() + " 23");
			backKey = "cf_date_back";
			backColor = 0xffffffff;
			hourKey = "cf_date_hour";
			hourColor = 0xffcc0000;
			minuteKey = "cf_date_minute";
			minuteColor = 0xff000000;
			backAmbientKey = "cf_date_back_ambient2";
			backAmbientColor = 0xff000000;
			hourAmbientKey = "cf_date_hour_ambient";
			hourAmbientColor = 0xffffffff;
			minuteAmbientKey = "cf_date_minute_ambient";
			minuteAmbientColor = 0xffffffff;
			ratioKey = "cf_date_ratio";
			
			defaultRatio = 71;
			singleSizeKey = "cf_date_single_size";
			defaultSingleSize = 40;
	        refreshViews();
		}
    }

    /**
     * The request code is the low 12 bits of the view id, which viewIdForRequest maps back.
     */
    void pickImageFor(int viewId) {
        pickingImage = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.clock_piece) + " " + describeSlot(viewId)), viewId & 0xfff);
	}

    @Override
    protected void onPause() {
    	// Keeps "cf_fav_layout" consistent with the style: analog with 18 becomes 20, and digital
    	// with 20 becomes 18.
    	if (mode == 0) {
    		if (prefs.getInt("clock", 1) == 1 && prefs.getInt("cf_fav_layout", 2) == 18) {
    			final SafeEditor editor = prefs.edit();
    			editor.putInt("cf_fav_layout", 20);
    			editor.apply();
    		}
    		else if (prefs.getInt("clock", 1) == 2 && prefs.getInt("cf_fav_layout", 2) == 20) {
    			final SafeEditor editor = prefs.edit();
    			editor.putInt("cf_fav_layout", 18);
    			editor.apply();
    		}
    	}
    	
        // Unless an image pick caused the pause, settings are pushed and the screen finishes after
        // the sync, so leaving the screen ends it.
        if (!pickingImage)
	        syncSession = new WearSync(this, new Runnable() { 
				@Override
				public void run() {
					pushSettings();
					if (bubbleChanged)
						syncSession.putItem("update_tile", 0);
			    	syncSession.syncPath("/update_app_data", new Runnable() { 
						@Override
						public void run() {
							finish();
						}});
				}
	        });
    	super.onPause();
    }

	public void outline(View v) {
		// The sign of "cf_outline" is the on or off state and its size is the width. The default
		// -3 toggles to 3, which is on with width 3.
		int pos = prefs.getInt("cf_outline", -3);
		final SafeEditor editor = prefs.edit();
		editor.putInt("cf_outline", -pos);
		editor.apply();
		updateLightsAndOutline();
	}
    
    /**
     * Returns true when there is nothing to write and false only on an IOException. The quality
     * argument has no effect for lossless PNG.
     */
    private boolean saveBitmapFile(Bitmap bmp, File file) {
    	if (file != null && bmp != null) {
	        try {
	            FileOutputStream out = new FileOutputStream(file);
	            bmp.compress(Bitmap.CompressFormat.PNG, 85, out);
	            out.flush();
	            out.close();
	            final SafeEditor editor = prefs.edit();
	            editor.putInt("cf_status", 2);
	            editor.apply();
	            final SafeEditor watchEditor = watchPrefs.edit();
	            // Stamp 0x3f00 sets bits 8 to 13, which keepPiece treats as a freshly saved file
	            // to send to the watch.
	            watchEditor.putLong("piece_" + file.getName(), 0x3f00L);
	            watchEditor.apply();
	            refreshViews();            
	            return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
    	}
    	return true;
    }
    
    @SuppressWarnings("deprecation")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dial editor's own pick and crop codes are handled before pickingImage is cleared.
		if (pendingPicker != null) {
			if (requestCode == 7171) {
				pendingPicker.onImagePicked(resultCode, data);
				return;
			}
			else if (requestCode == 7172) {
				pendingPicker.onCropResult(resultCode, data);
				return;
			}
		}
        pickingImage = false;
    	// A cancelled or failed pick leaves everything unchanged.
    	if (resultCode != Activity.RESULT_OK)
    		return;
    	final int viewId = viewIdForRequest(requestCode);
    	
    	Bitmap bitmap = null;
    	File dest = null;
		try {
			bitmap = decodeBitmap(data.getData());
			if (bitmap == null)
				return;
			// These pieces have no preview ImageView here, so on analog the second-colour swatch
			// is hidden instead.
			if (viewId == R.id.custom_second || viewId == R.id.minutes || viewId == R.id.minutes_ambient) {
				try {
					if (clockType == 1)
						findViewById(R.id.color_second).setVisibility(View.INVISIBLE);
				} catch (Exception e) {}
			}
            else {
            	try {
            		BubbleHelper.setBitmapSafe((ImageView) findViewById(viewId), bitmap);
            	} catch (Exception e) {}
            }
			switch (viewId) {
			case R.id.hourHand:
				dest = BubbleHelper.recreateFileCompat(filesDir, "cb_ah.png");
				hasHourImage = true;
				break;

			case R.id.minuteHand:
				dest = BubbleHelper.recreateFileCompat(filesDir, "cb_am.png");
				hasMinuteImage = true;
				break;

			case R.id.hourHandAmbient:
				dest = BubbleHelper.recreateFileCompat(filesDir, "cb_ih.png");
				hasHourAmbientImage = true;
				break;

			case R.id.minuteHandAmbient:
				dest = BubbleHelper.recreateFileCompat(filesDir, "cb_im.png");
				hasMinuteAmbientImage = true;
				break;

			case R.id.custom_second:
				dest = BubbleHelper.recreateFileCompat(filesDir, "cb_as.png");
				hasSecondImage = true;
				break;
				
			// Other pieces are located in pieceViewIds. A view id not in that array leaves dest
			// null, so nothing is written. Pointer pieces reset "tint_pointer" to 0.
			default:
				for (int i = 0 ; i < pieceViewIds.length ; ++i)
					if (viewId == pieceViewIds[i]) {
						dest = BubbleHelper.recreateFileCompat(filesDir, pieceFileNames[i]);
						if (viewId == R.id.bubble)
							bubbleChanged = true;
						break;
					}
				if (viewId == R.id.pointer || viewId == R.id.pointer_ambient) {
					final SafeEditor editor = prefs.edit();
					editor.putInt("tint_pointer", 0);
					editor.apply();
				}
				break;
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.no_sd, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
        // The superclass sees the result only when writing the PNG failed.
        if (saveBitmapFile(bitmap, dest))
        	return;
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tints the swatch when its drawable is a GradientDrawable, then stores the colour under the
	 * key for that view and recolours the text samples. The back colour also tints the bubble
	 * view; that nested call matches no storing case.
	 */
	void applyColor(int viewId, int color) {
		try {
			((GradientDrawable)((ImageView) findViewById(viewId)).getDrawable()).setColor(color);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch(viewId) {
		case R.id.border:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt("cf_digital_back_ambient", color);
			editor.apply();
			break;
		}
		case R.id.color_back:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(backKey, color);
			editor.apply();
			applyColor(R.id.bubble, color);
			break;
		}
		case R.id.color_back_ambient:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(backAmbientKey, color);
			editor.apply();
			break;
		}
		case R.id.color_hour:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(hourKey, color);
			editor.apply();
			hourSample.setTextColor(color);
			secondSampleView.setTextColor(color);
			singleSample.setTextColor(color);
			wordSample.setTextColor(color);
			break;
		}
		case R.id.color_minute:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(minuteKey, color);
			editor.apply();
			minuteSample.setTextColor(color);
			break;
		}
		case R.id.color_hour_ambient:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(hourAmbientKey, color);
			editor.apply();
			break;
		}
		case R.id.color_minute_ambient:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt(minuteAmbientKey, color);
			editor.apply();
			break;
		}
		case R.id.color_second:
		{
			final SafeEditor editor = prefs.edit();
			editor.putInt("cf_digital_second", color);
			editor.apply();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Swatches hidden by rejectHidden are refused. In clock mode a hint string is chosen by
	 * swatch; other cases pass 0.
	 */
	public void ColorBox(final View view) {
		if (rejectHidden(view))
			return;
		
        final Context themed = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		new yuku.ambilwarna.AmbilWarnaDefaultDialog(themed, colorFor(view.getId()), true, new yuku.ambilwarna.AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog, int color) {
				applyColor(view.getId(), color);
				if (mode == 0) {
					refreshViews();
					// Any ambient back colour that is not fully opaque, such as 0x80000000, gets
					// the transparency warning.
					if (view.getId() == R.id.color_back_ambient && (color & 0xff000000) != 0xff000000)
						Toast.makeText(context, R.string.clock_transparent_warning, Toast.LENGTH_LONG).show();
				}
      	}
			@Override
			public void onDefault(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog) {
				applyColor(view.getId(), defaultColorFor(view.getId()));
				if (mode == 0)
					refreshViews();
			}

			@Override
			public void onCancel(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog) {
			}
		}, mode == 0 ? (
				(view.getId() == R.id.color_back_ambient) ? R.string.clock_transparent_warning :
				(view.getId() == R.id.color_second) ? R.string.hidden_feature_long :
				(view.getId() == R.id.color_hour || view.getId() == R.id.color_hour_ambient) ? R.string.hour_plus_dial
				: 0
			) : 0 ).show();
	}
	


	/**
	 * Returns the stored colour or the mode's default, and 0 for unknown views. For analog hands
	 * with a custom image it also explains that the colour tints the dial.
	 */
	int colorFor(int viewId) {
		switch (viewId) {
		case R.id.border:
			return prefs.getInt("cf_digital_back_ambient", 0xffffffff);

		case R.id.color_back:
			return prefs.getInt(backKey, backColor);

		case R.id.color_hour:
			if (hasHourImage && clockType == 1)
				Toast.makeText(context, R.string.clock_dial_hint, Toast.LENGTH_SHORT).show();
			
			return prefs.getInt(hourKey, hourColor);

		case R.id.color_minute:
			return prefs.getInt(minuteKey, minuteColor);

		case R.id.color_hour_ambient:
			if (hasHourAmbientImage && clockType == 1)
				Toast.makeText(context, R.string.clock_dial_hint, Toast.LENGTH_SHORT).show();
			
			return prefs.getInt(hourAmbientKey, hourAmbientColor);

		case R.id.color_minute_ambient:
			return prefs.getInt(minuteAmbientKey, minuteAmbientColor);

		case R.id.color_back_ambient:
			return prefs.getInt(backAmbientKey, backAmbientColor);

		case R.id.color_second:
			return prefs.getInt("cf_digital_second", 0xffcccc00);

		default:
			return 0;
		}
		
	}
	
	/**
	 * Most defaults depend on mode and were set in onCreate; the border and second colours are
	 * fixed.
	 */
	int defaultColorFor(int viewId) {
		switch (viewId) {
		case R.id.border:
			return 0xffffffff;

		case R.id.color_back:
			return backColor;

		case R.id.color_hour:
			return hourColor;

		case R.id.color_minute:
			return minuteColor;

		case R.id.color_hour_ambient:
			return hourAmbientColor;

		case R.id.color_minute_ambient:
			return minuteAmbientColor;

		case R.id.color_back_ambient:
			return backAmbientColor;

		case R.id.color_second:
			return 0xffcccc00;

		default:
			return 0;
		}
		
	}
	
	/**
	 * Keyed by the custom_* views rather than the hand previews, but it deletes the same files and
	 * stamps as GetImage.
	 */
	public void delete_custom(View v) {
		final int viewId = v.getId();
		if (rejectHidden(v))
			return;

		new AlertDialog.Builder(this)
		.setTitle(describeSlot(viewId))
		.setMessage(R.string.custom_image_exists_color)
		.setNegativeButton(android.R.string.no, null)
		.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (viewId) {
				case R.id.custom_hour:
				{
					BubbleHelper.freshFile(filesDir, "cb_ah.png");
					final SafeEditor editor = watchPrefs.edit();
					editor.putLong("piece_cb_ah.png", 0L);
					editor.apply();
					hasHourImage = false;
					break;
				}

				case R.id.custom_hour_ambient:
				{
					BubbleHelper.freshFile(filesDir, "cb_ih.png");
					final SafeEditor editor = watchPrefs.edit();
					editor.putLong("piece_cb_ih.png", 0L);
					editor.apply();
					hasHourAmbientImage = false;
					break;
				}

				case R.id.custom_minute:
				{
					BubbleHelper.freshFile(filesDir, "cb_am.png");
					final SafeEditor editor = watchPrefs.edit();
					editor.putLong("piece_cb_am.png", 0L);
					editor.apply();
					hasMinuteImage = false;
					break;
				}

				case R.id.custom_minute_ambient:
				{
					BubbleHelper.freshFile(filesDir, "cb_im.png");
					final SafeEditor editor = watchPrefs.edit();
					editor.putLong("piece_cb_im.png", 0L);
					editor.apply();
					hasMinuteAmbientImage = false;
					break;
				}

				case R.id.custom_second:
				{
					BubbleHelper.freshFile(filesDir, "cb_as.png");
					final SafeEditor editor = watchPrefs.edit();
					editor.putLong("piece_cb_as.png", 0L);
					editor.apply();
					hasSecondImage = false;
					break;
				}

				default:
					break;
				}
				
				saveAndSync();
			}
		})
		.setIcon(R.drawable.ic_analog).show();
	}
	
	/**
	 * Builds the active or inactive state plus the piece name. Unknown views give "", which leaves
	 * the chooser title ending in a space.
	 */
	String describeSlot(int viewId) {
		switch (viewId) {
		case R.id.dial:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.clock_dial);

		case R.id.dialAmbient:
			return getResources().getString(R.string.inactive) + " " + getResources().getString(R.string.clock_dial);

		case R.id.hourHand:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.hour_hand);

		case R.id.minuteHand:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.minute_hand);

		case R.id.custom_second:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.section3_seconds);

		case R.id.custom_hour:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.hour_hand);

		case R.id.custom_hour_ambient:
			return getResources().getString(R.string.inactive) + " " + getResources().getString(R.string.hour_hand);

		case R.id.custom_minute:
			return getResources().getString(R.string.active) + " " + getResources().getString(R.string.minute_hand);

		case R.id.custom_minute_ambient:
			return getResources().getString(R.string.inactive) + " " + getResources().getString(R.string.minute_hand);

		case R.id.hourHandAmbient:
			return getResources().getString(R.string.inactive) + " " + getResources().getString(R.string.hour_hand);

		case R.id.minuteHandAmbient:
			return getResources().getString(R.string.inactive) + " " + getResources().getString(R.string.minute_hand);

		default:
			return "";
		}
	}
	
	void toggleColonFormat() {
		{
			final SafeEditor editor = prefs.edit();
			// 0 when the leading box is unchecked, 1 when only it is checked, and -1 when both are
			// checked.
			editor.putInt("cf_24", leadingBox.isChecked() ? colonBox.isChecked() ? -1 : 1 : 0);
			editor.apply();
		}

		colonBox.setVisibility(leadingBox.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	public void Single(View v) {
		// Passes the stored size for the layout being entered. Words pass "cf_word_height".
		// Single-row passes the single size. Two-row passes the stored ratio plus 1000, which
		// turns the -1000 offset of single-row back into the plain ratio: -929 becomes 71.
		applySize(prefs.getInt(wordFlags > 4 ? "cf_word_height" : singleRowBox.isChecked() ? singleSizeKey : ratioKey, wordFlags > 4 ? 40 : singleRowBox.isChecked() ? defaultSingleSize : defaultRatio) + ((wordFlags > 4 || singleRowBox.isChecked()) ? 0 : 1000));
		updateLightsAndOutline();
	}
	
	public void selector(final View v) {
		final boolean language = v.getId() == R.id.language;
		
		new AlertDialog.Builder(this)
		.setItems(language ? R.array.text_language : R.array.text_lines, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setListItemText(language, v, which);
				final SafeEditor editor = prefs.edit();
				// Language stores the theme index value at the chosen position; line options store
				// the position itself.
				editor.putInt(language ? "cf_language" : "cf_word_opt", language ? SharedUtils.themeIndices[which].intValue() : which);
				editor.apply();
			}
		})
		.setTitle(language ? R.string.language : R.string.words_lines)
		.setIcon(language ? R.drawable.google_plus : R.drawable.ic_words).show();
		
	}
	/**
	 * Analog reuses this box for the 24-hour variant; digital stores "cf_colon" and updates the
	 * samples.
	 */
	public void Colon(View v) {
		if (clockType == 1)
			toggleColonFormat();
		else {
			final SafeEditor editor = prefs.edit();
			final boolean colon = colonBox.isChecked();
			setColonTexts(colon);
			editor.putInt("cf_colon", colon ? 1 : 0);
			editor.apply();
		}
	}
	
	private boolean setColonTexts(boolean colon) {
		hourSample.setText(colon ? "12:" : "12");
		singleSample.setText(colon ? "12:30" : "1230");
		colonBox.setChecked(colon);
		return colon;
	}
	
	private void updateLightsAndOutline() {
		// The vertical shift applies to non-analog layouts when "cf_fav_layout" is 18, or to
		// digital single-row or words when the watch's automatic layout is off.
		boolean verticalSize = clockType != 1 && 
				(prefs.getInt("cf_fav_layout", 2) == 18 ||
						clockType == 2 && (singleRowBox.isChecked() || wordFlags > 0) && !watchPrefs.getBoolean("auto_layout", true));
		shiftSeekBar.setVisibility(verticalSize ? View.VISIBLE : View.GONE);
		findViewById(R.id.shiftLabel).setVisibility(verticalSize ? View.VISIBLE : View.GONE);
		
		
		// True when outline options do not apply: no active watch face, an analog clock, or words
		// on a watch SDK below 26. pick is then 0.
		boolean digitalClock = !(watchFaceActive && (wordFlags <= 4 || watchPrefs.getInt("sdk_wear", 26) >= 26) && clockType != 1);
		int pick = digitalClock ? 0 : prefs.getInt("cf_outline", -3);
		outlineSeekBar.setVisibility(!digitalClock && clockType == 2 && pick > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.outline).setVisibility(digitalClock ? View.GONE : View.VISIBLE);
		// The ambient minute controls become INVISIBLE when the outline is on in single-row or
		// words layout.
		int visible = ((pick > 0) && (singleRowBox.isChecked() || wordFlags > 4) && !digitalClock) ? View.INVISIBLE : View.VISIBLE;
		for (int ambientViewId : minuteAmbientViewIds)
			findViewById(ambientViewId).setVisibility(visible);
		
		if (wordFlags > 4 && clockType == 2) {
			findViewById(R.id.light_hour_ambient).setVisibility(visible);
			findViewById(R.id.light_minute_ambient).setVisibility(visible);
		}
		int lights = prefs.getInt("cf_light_words", 0xa);
		for (int i = 0 ; i < lightViewIds.length ; ++i)
			((CheckBox) findViewById(lightViewIds[i])).setChecked((lights & lightBits[i]) != 0 && (pick < 1 || i < 2));
		
		if (digitalClock)
			return;
		
		((CheckBox) findViewById(R.id.outline)).setChecked(pick > 0);
		outlineSeekBar.setVisibility(clockType == 2 && pick > 0 ? View.VISIBLE : View.GONE);
		if (pick > 0)
			outlineSeekBar.setProgress(pick - 1);
	}
	
	/**
	 * Words set the word sample size: with halfIconSize 48 and value 40, 48*(2800+1240)/10000 = 19
	 * px. Otherwise value is a ratio, or a single size when single-row is checked. A negative
	 * value is a stored single-row ratio; a value over 1000 comes from Single.
	 */
	void applySize(int value) {
		if (wordFlags > 4) { 
			hourSample.setVisibility(View.GONE); 
			minuteSample.setVisibility(View.GONE); 
			secondSampleView.setVisibility(View.GONE);
			singleSample.setVisibility(View.GONE);
			wordSample.setVisibility(View.VISIBLE);

			wordSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, halfIconSize * (2800 + value * 31) / 10000);
			wordSample.setLineSpacing(0, 0.8f);
			ratioSeekBar.setProgress(value);
			
			final SafeEditor editor = prefs.edit();
			editor.putInt("cf_word_height", value);
			editor.apply();
		}
		else {
			boolean singleRow = singleRowBox.isChecked();
			int singleSize = prefs.getInt(singleSizeKey, defaultSingleSize);
			
			// A positive value with single-row checked is a new single size, and the stored ratio
			// is kept as the split.
			if (singleRow && value > 0) {
				int ratio = prefs.getInt(ratioKey, defaultRatio);
				singleSize = value;
				value = ratio;
			}
			else if (value < 0) {
				singleRow = true;
			}
			
			singleRowBox.setChecked(singleRow);
			// A stored single-row ratio comes back from its -1000 offset: -929 becomes 71.
			if (value < 0)
				value += 1000;
			
			final SafeEditor editor = prefs.edit();
			// Single-row saves the ratio as value-1000 so its sign records the layout.
			editor.putInt(ratioKey, singleRow ? value - 1000 : value);
			editor.putInt(singleSizeKey, singleSize);
			editor.apply();
			
			// With halfIconSize 48 and ratio 71, minutes get 71*177*48/10000 = 60 px and hours get
			// 29*177*48/10000 = 24 px. A single size of 40 in clock mode gives 40*10*48/800 = 24
			// px.
			minuteSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, value*177*halfIconSize/10000);
			hourSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, (100-value)*177*halfIconSize/10000);
			singleSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleSize*10*halfIconSize/((mode == 1 ? 30 : 20) * 40));
			ratioSeekBar.setProgress(singleRow ? singleSize : value);
			hourSample.setVisibility(singleRow ? View.GONE : View.VISIBLE); 
			minuteSample.setVisibility(singleRow ? View.GONE : View.VISIBLE);
			secondSampleView.setVisibility(singleRow ? View.GONE : View.VISIBLE);
			singleSample.setVisibility(singleRow ? View.VISIBLE : View.GONE);
			wordSample.setVisibility(View.GONE);
			
			// The colon box is visible only in clock mode, so only there are the colon and leading
			// states reloaded.
			if (colonBox.getVisibility() == View.VISIBLE) {
				boolean colonNew = prefs.getInt("cf_colon", 1) != 0;
				if (colonNew != colonBox.isChecked())
					setColonTexts(colonNew);
				leadingBox.setChecked(prefs.getInt("cf_leading", 1) != 0);
			}
		}
	}
	
	/**
	 * Top-hand boxes show only on analog with a custom top image; "cf_top" bit 1 covers the active
	 * piece and bit 2 the ambient one.
	 */
	private void setupTopHandBoxes() {
		final CheckBox topHandBox = (CheckBox)findViewById(R.id.topHand);
		final CheckBox topHandAmbientBox = (CheckBox)findViewById(R.id.topHandAmbient);
		final ImageView topHandView = (ImageView) findViewById(R.id.topHand_image);	
		final ImageView topHandAmbientView = (ImageView) findViewById(R.id.topHand_image_amb);
		final ImageView menu = (ImageView) findViewById(R.id.menu);
		
		
		boolean hasTopHandImage = loadPieceImage(R.id.topHand_image, "cb_at.png", 0, 0);	
		boolean hasTopHandAmbientImage = loadPieceImage(R.id.topHand_image_amb, "cb_it.png", 0, 0);	
		topHandBox.setVisibility(clockType == 1 && hasTopHandImage ? View.VISIBLE : View.GONE);
		topHandAmbientBox.setVisibility(clockType == 1 && hasTopHandAmbientImage ? View.VISIBLE : View.GONE);
		int topCode = prefs.getInt("cf_top", 0);
		if (hasTopHandImage)
			topHandBox.setChecked((topCode & 1) != 0);
		if (hasTopHandAmbientImage) {
			topHandAmbientBox.setChecked((topCode & 2) != 0);
		}
		topHandView.setVisibility(clockType == 1 && hasTopHandImage && topHandBox.isChecked() ? View.VISIBLE : View.GONE);		
		topHandAmbientView.setVisibility(clockType == 1 && hasTopHandAmbientImage && topHandAmbientBox.isChecked() ? View.VISIBLE : View.GONE);
		menu.setVisibility(clockType == 1  ? View.VISIBLE : View.GONE);
		if (clockType != 1)
			return;
		// Set on each refresh, replacing the previous listener. Menu items are checked when their
		// piece file exists.
		menu.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               PopupMenu popup = new PopupMenu(context, menu);
               popup.getMenuInflater().inflate(R.menu.custom_pieces, popup.getMenu());
               Menu m = popup.getMenu();
               for (int i = 0 ; i < pieceViewIds.length ; ++i) {
            	   File f = new File(filesDir, pieceFileNames[i]);
            	   m.findItem(pieceViewIds[i]).setChecked(f.exists());
               }
               popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                   @Override
                   public boolean onMenuItemClick(final MenuItem item) {
                	   
                       // Each menu item id must appear in pieceViewIds; the index found selects
                       // the file name and the dialog title.
                       int configIndex = 0;
                       while (pieceViewIds[configIndex] != item.getItemId())
                    	   ++configIndex;
                       final String pieceFileName = pieceFileNames[configIndex];
                       // A checked item offers deletion. An unchecked one opens the chooser with
                       // the low 12 bits of the item id as the request code.
                       if (item.isChecked()) {
                    	   BubbleHelper.showConfirmDialog(context, pieceStringIds[configIndex], R.string.v965_delete_custom_piece, R.drawable.wallpaper, new Runnable() {
                   	   	       @Override
                   	   	       public void run() {
                   	   	    	   BubbleHelper.freshFile(filesDir, pieceFileName);
                   	   	    	   final SafeEditor editor = watchPrefs.edit();
	                	   			   editor.putLong("piece_" + pieceFileName, 0L);
	                	   			   editor.apply();
	                	   			   if (item.getItemId() == R.id.custom_second)
	                	   				   hasSecondImage = false;
	                	   			   else if (item.getItemId() == R.id.bubble)
	                	   				   bubbleChanged = true;
	                	   			   saveAndSync();
                   	   	           }
                   	   	       });
                    	   	   
                       }
                       else {                   
                           ClockBubble.this.pickingImage = true;
                           Intent intent = new Intent();
                           intent.setType("image/*");
                           intent.setAction(Intent.ACTION_GET_CONTENT);
                           startActivityForResult(Intent.createChooser(intent, context.getString(R.string.clock_piece) + " " + item.getTitle().toString()), item.getItemId() & 0x0fff);
                       }
                       return true;
                   }
               });
               popup.show();
               Toast.makeText(context, R.string.v965_custom_pieces, Toast.LENGTH_SHORT).show();
           }
		});   
	}

    public void youtube(View v) {
		// The words digital style gets the text clock video; every other case gets the general
		// clock video.
		final boolean digitalWords = mode == 0 && wordFlags > 4 && clockType == 2;
		BubbleHelper.openYoutubeVideo(this, null, digitalWords ? R.string.video_text_clock : R.string.v696_clock, digitalWords ? "?" : "U", watchPrefs);
    }
	
	/**
	 * An existing file is shown from the content provider with no tint, and the method returns
	 * true. A null name or a missing file shows resId tinted with color and returns false.
	 */
	private boolean loadPieceImage(int viewId, String assetFileName, int resId, int color) {
		final File pieceFile = assetFileName == null ? null : new File(filesDir, assetFileName);
		final ImageView imageView = (ImageView) findViewById(viewId);
		
		if (pieceFile != null && pieceFile.exists()) {
			imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + assetFileName));
			imageView.clearColorFilter();
			return true;
		}
		else {
			imageView.setImageResource(resId);
			imageView.setColorFilter(color);
		}
		return false;
	}
	
	public void wordToggle(View v) {
		// Null loads the boxes from wordFlags; a real click stores them instead.
		if (v == null) {
			wHoursBox.setChecked((wordFlags & 1) != 0);
			wMinutesBox.setChecked((wordFlags & 2) != 0);
		}
		else {
			wordFlags = (wHoursBox.isChecked() ? 1 : 0) | (wMinutesBox.isChecked() ? 2 : 0);
			// At least one of hours and minutes must stay in words. Unchecking the last one
			// re-checks the other, so flags become 1|4 = 5 or 2|4 = 6.
			if (wordFlags == 0)
				((CheckBox)findViewById(v.getId() == R.id.w_hours ? R.id.w_minutes : R.id.w_hours)).setChecked(true);
			wordFlags = (wHoursBox.isChecked() ? 1 : 0) | 4 | (wMinutesBox.isChecked() ? 2 : 0);
			final SafeEditor editor = prefs.edit();
			editor.putInt("cf_words", wordFlags);
			editor.apply();
		}
    	wordSample.setText((wHoursBox.isChecked() ? "ten" : "10") + (wMinutesBox.isChecked() ? " twenty six" : " 26"));
	}
    
	/**
	 * Updates only the bit of the clicked light box. On Android 8.0 (API 26) and newer, setting
	 * either ambient bit (mask 0xc) turns the outline off by making "cf_outline" negative: 3
	 * becomes -3.
	 */
	public void light(View v) {
		int pos = prefs.getInt("cf_light_words", 0xa);
		for (int i = 0 ; i < lightViewIds.length ; ++i)
			if (v.getId() == lightViewIds[i])
				pos = (pos & ~lightBits[i]) | (((CheckBox)findViewById(lightViewIds[i])).isChecked() ? lightBits[i] : 0);
		int outline = prefs.getInt("cf_outline", -3);
		final SafeEditor editor = prefs.edit();
		editor.putInt("cf_light_words", pos);
		editor.putInt("cf_outline", Build.VERSION.SDK_INT >= 26 && (pos & 0xc) != 0 ? -Math.abs(outline) : outline);
		editor.apply();
		updateLightsAndOutline();
	}
}
