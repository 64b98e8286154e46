/*
 * Settings screen for the watch clock face: analog (clock 1), digital (clock 2, including its
 * single-size and word-clock variants), or clock 0, which hides most clock settings. refreshViews
 * turns the saved preferences into cached fields (clockMode, wordsMode, singleDigital) and into
 * view highlighting, visibility and checkbox states. Each click handler writes preferences, then
 * calls refreshViews and/or refreshPreview so the screen and preview follow the stored values.
 * Background tasks fill pack12Owned and pack13Owned: the word clock is only offered once pack 12
 * is found, and turning on the 24-hour analog dial triggers a pack 13 check. getLayoutId fills the
 * shared color tables and reads the favorite layout as a side effect of returning the layout id.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.io.File;

public class SettingsClock extends BaseSettingsActivity {
  /**
   * Indexed in parallel with colorViewIds from initThemeTables; getColor uses the same index i.
   * The first three entries (backgrounds and circle) are null, so they skip the custom-image
   * check.
   */
  static final String[] handImageNames = { null, null, null, "cb_ah.png", "cb_ih.png", "cb_am.png", "cb_im.png", "cb_as.png" };
  /**
   * Shown only when DraWearService.ambientMode3 is set; otherwise refreshViews hides every one of
   * these views.
   */
  static final int[] clockViewIds = {
      R.id.clock, R.id.ambient_bubbles,
      R.id.center, R.id.hourHandAmbientColor,
      R.id.minuteHandAmbientColor, R.id.second_clock,
      R.id.seconds, R.id.outline_group,
      R.id.light_hour_ambient, R.id.light_minute_ambient };
  /**
   * Parallel to clockPrefDefaults: both hold 16 entries, and defaults() writes key j with value j.
   * For example "clock" goes back to 1 (analog) and "cf_digital_ratio" goes back to 71.
   */
  static final String[] clockPrefKeys = {
      "cf_colon","cf_leading","cf_sec3", "cf_sec31", "cf_sec32",
      "clock","cf_digital_ratio",  "cf_digital_single_size",
      "cf_tick", "cf_words", "cf_word_height", "cf_word_opt", "cf_light_words", "cf_language", "cf_24", "cf__vshift"
  };
  static final int[] clockPrefDefaults = { 1,1,0,0,0 , 1,71, 40 ,0,0,40,1,10,1,0,50 };
  /**
   * Visible only in digital mode (clockMode 2).
   */
  static final int[] sizeViewIds = { R.id.size, R.id.extra, R.id.title_font };

  /**
   * Bit i of the "cf_light_words" mask belongs to checkbox i. The default 10 (8|2) turns on
   * light_minute_active and light_minute_ambient.
   */
  static final int[] lightViewIds = { R.id.light_hour_active, R.id.light_minute_active, R.id.light_hour_ambient, R.id.light_minute_ambient };
  static final int[] lightBitFlags = { 1,2,4,8 };
  CheckBox tickBox;
  int favLayout;
  private CheckBox wordHourBox;
  private CheckBox wordMinuteBox;
  private CheckBox leadingZeroBox;
  private CheckBox separatorBox;
  /**
   * True when "cf_digital_ratio" is negative or the favorite layout is 18; set in refreshViews.
   */
  boolean singleDigital = false;
  boolean lightVisible = false;
  boolean pack12Owned = false;
  boolean pack13Owned = true;
  /**
   * Copy of the "clock" preference, except that refreshViews can force it to 0 in memory when
   * "size.hide" is 0.
   */
  int clockMode = 1;
  PrefSelector languageSelector = null;
  PrefSelector linesSelector;
  /**
   * Holds "cf_words" in digital mode and 0 otherwise. Bit 4 turns the word clock on, and bits 1
   * and 2 select hour and minute words, so a value above 4 means the word clock is showing.
   */
  int wordsMode = 0;
  private int[] languageIcons = null;
  private Integer[] languageValues = null;
  /**
   * Last "cf_24" value read: 0 means 24-hour display off, 1 means on, and -1 means on with the
   * option labelled hour24down.
   */
  private int hour24Mode = 0;
  private File filesDir;

  /**
   * Works out lightVisible and shows the info view only for the word clock. A negative
   * "cf_light_spacing" makes the light views visible but keeps info hidden. Otherwise lightVisible
   * and info follow whether the selected language's icon is no_font. It needs languageValues and
   * languageIcons, which refreshViews fills before calling here whenever wordsMode is above 4.
   */
  private void updateInfoView() {
    lightVisible = wordsMode > 4;
    if (lightVisible) {
      lightVisible = prefs.getInt("cf_light_spacing", 80) < 0;
      if (!lightVisible) {
        int ix = prefs.getInt("cf_language", 1);
        for (int i=0; i < languageValues.length; i++) {
          if (languageValues[i] == ix) {
            lightVisible = languageIcons[i] == R.drawable.no_font;
            rootView.findViewById(R.id.info).setVisibility(lightVisible ? View.VISIBLE : View.GONE);
            return;
          }
        }
      }
    }
    rootView.findViewById(R.id.info).setVisibility(View.GONE);
  }

  @Override int getLayoutId() {
    filesDir = getFilesDir();
    initThemeTables();
    favLayout = prefs.getInt("cf_fav_layout", 2);
    return R.layout.activity_settings_clock;
  }

  public static void initThemeTables() {
    colorViewIds = new int[]{R.id.backgroundColor,R.id.backgroundAmbient, R.id.circle, R.id.hourHandColor, R.id.hourHandAmbientColor,
        R.id.minuteHandColor, R.id.minuteHandAmbientColor, R.id.secondHandColor};
    backgroundCount = 3;
    colorPrefKeys = new String[]{"cf_digital_back","cf_digital_back_ambient3", "cf_digital_back_ambient", "cf_digital_hour", "cf_digital_hour_ambient", "cf_digital_minute", "cf_digital_minute_ambient", "cf_digital_second" };
    colorDefaults = new int[]{Color.WHITE, Color.BLACK, Color.WHITE, Color.DKGRAY, Color.LTGRAY, 0xffcc0000, Color.WHITE, 0xffcccc00  };
  }

  /**
   * Binds the seek bars, title touch handling and the two shared checkboxes, then fills every view
   * from preferences.
   */
  @Override public void setupViews() {
    tickBox = (CheckBox)rootView.findViewById(R.id.ampm);
    final SeekBar sizeBar = ((SeekBar) rootView.findViewById(R.id.size));
    sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The key is chosen the same way refreshViews chooses the key it reads, so the bar always
        // edits the value it displays. The preview is only redrawn in onStopTrackingTouch, when
        // the drag ends.
        prefs.edit().putInt(wordsMode > 4 ? "cf_word_height" : singleDigital ? "cf_digital_single_size" : "cf_digital_ratio", i).apply();
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) { refreshPreview(); }
    });
    final SeekBar shiftBar = ((SeekBar) rootView.findViewById(R.id.shift));
    shiftBar.setProgress(prefs.getInt("cf__vshift", 50));
    shiftBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        prefs.edit().putInt("cf__vshift", i).apply();
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) { refreshPreview(); }
    });
    final Handler handler = new Handler();
    try {
      View.OnTouchListener touchListener;
      rootView.findViewById(R.id.title_shift).setOnTouchListener(touchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
          // The same listener serves both titles. The flag tells handleSeekTouch whether the touch
          // came from the shift title or the font title.
          return handleSeekTouch(handler, view, motionEvent, sizeBar, shiftBar, view.getId() == R.id.title_shift, null, 50);
        }
      });
      rootView.findViewById(R.id.title_font).setOnTouchListener(touchListener);
    } catch (Exception ignored) {}

    // The outline stroke bar is wired only in the third ambient mode, which is also the only case
    // where updateLightChecks shows it.
    if (DraWearService.ambientMode3) {
      ((SeekBar) rootView.findViewById(R.id.stroke)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
          // Only user drags are saved. setProgress calls from updateLightChecks pass b as false,
          // so they do not write back. Progress i is stored as i + 1, so a stored outline is
          // always at least 1, and updateLightChecks maps it back with outline - 1.
          if (b) {
            DraWearService.currentIndex = i + 1;
            prefs.edit().putInt("cf_outline", DraWearService.currentIndex).apply();
              changed = true;
          }
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
      });
    }
    leadingZeroBox = (CheckBox)rootView.findViewById(R.id.leading0);
    separatorBox = (CheckBox)rootView.findViewById(R.id.separator);
    refreshViews();
    // pack12Owned stays false until this task finishes, so an early tap on the word clock still
    // opens the get-pack dialog.
    new Pack12CheckTask().execute();
  }

  public void ClockBubbleEdit(View view) {
    DraWearService.suppressBriefly();
    BubbleManager.showEditor(activity, new Intent(activity, EditBubbleActivity.class).putExtra("activity", "hide").putExtra("package_name", ""));
  }

  /**
   * Only sets pack12Owned from a background thread and has no result callback; later taps read the
   * field.
   */
  class Pack12CheckTask extends AsyncTask {
    @Override protected Object doInBackground(Object[] objects) {
      pack12Owned = isThemePackInstalled(activity, "12");
      return null;
    }
  }

  /**
   * pack13Owned starts true, so no notification can fire before this check has run. onPostExecute
   * then posts the throttled pack 13 notice if the pack was not found.
   */
  private class Pack13CheckTask extends AsyncTask {
    @Override protected void onPostExecute(Object o) {
      if (!pack13Owned) {
        DraWearService.notifyThrottledText(activity, getString(R.string.get_pack13,
                getString(R.string.title_wear_quick_styles)), 0, R.drawable.ic_24h, 0);
      }
      super.onPostExecute(o);
    }

    @Override protected Object doInBackground(Object[] objects) {
      pack13Owned = isThemePackInstalled(activity, "13");
      return null;
    }
  }

  /**
   * Mode changes made while the analog clock is active are marked with "clock_edited" before the
   * base class handles them.
   */
  @Override protected void onModeChanged(int n) {
    if (clockMode == 1) {
      prefs.edit().putBoolean("clock_edited", true).apply();
    }
    super.onModeChanged(n);
  }

  /**
   * After the user confirms, writes back every color default and every clock default through one
   * editor. setupViews is called again to rebind the listeners and refresh all views, and that
   * call also starts a new pack 12 check.
   */
  @Override public void defaults(View view) {
    new DialogBuilder(this)
        .setMessage(R.string.restore_defaults)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
          SafeEditor e = prefs.edit();
          for (int j = 0; j < colorViewIds.length; ++j) {
            e.putInt(colorPrefKeys[j], colorDefaults[j]);
          }
          for (int j=0; j < clockPrefKeys.length; ++j) {
            e.putInt(clockPrefKeys[j], clockPrefDefaults[j]);
          }
          // refreshViews treats "size.hide" equal to 0 as clock mode 0 when ambientMode3 is off,
          // so removing it makes the clock visible again after a reset.
          if (prefs.getFloat("size.hide", 1) == 0) {
            e.remove("size.hide");
          }
          e.apply();
          setupViews();
          refreshPreview();
        }
      })
      .setNegativeButton(android.R.string.no, null)
      .show();
  }

  public void detheme(View view) {
    new DialogBuilder(this)
        .setMessage(R.string.detheme)
        .setPositiveButton(R.string.v1009_hands_dials, new DialogInterface.OnClickListener() {
          // Deletes each icon file named in SharedUtils.iconFileNames and sets its "piece_" entry
          // to 0, then marks the clock as edited.
          @Override public void onClick(DialogInterface dialog, int which) {
            SafeEditor e = prefs.edit();
            for (String piece : SharedUtils.iconFileNames) {
              new File(filesDir, piece).delete();
              e.putLong("piece_" + piece, 0);
            }
            e.putBoolean("clock_edited", true).apply();
            refreshPreview();
          }
        })
        .setNeutralButton(R.string.font_only, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // The editor that already holds "clock_edited" is passed to
            // ThemePackList.clearFontPrefs.
            SafeEditor e = prefs.edit().putBoolean("clock_edited", true);
            ThemePackList.clearFontPrefs(e);
            refreshPreview();
          }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();
  }

  /**
   * Refuses color edits that a custom image or the layout would hide, and shows a toast instead.
   * Only the cases below pass through to the base color picker.
   */
  @Override public void getColor(final View view) {
    final int id = view.getId();
    if (id == R.id.backgroundColor) {
      final int layout = prefs.getInt("cf_fav_layout", 2);
      // Layouts 18, 19 and 20, or a big clock in the third ambient mode, take the background from
      // the favorites settings instead.
      if (layout == 20 || layout == 18 || layout == 19 || (DraWearService.ambientMode3 && prefs.getBoolean("big_clock", false))) {
        Toast.makeText(activity, R.string.v990_set_favorites_bg, Toast.LENGTH_LONG).show();
        return;
      }
      if (clockMode != 1 && new File(filesDir, "cb_ad.png").exists() && prefs.getFloat("size.hide", 1) > 0) {
        Toast.makeText(activity, R.string.custom_image, Toast.LENGTH_SHORT).show();
        return;
      }
    } else if (clockMode == 1) {
      // In analog mode the tapped view is matched to its colorViewIds index. If that index has a
      // hand image and the file exists, the color cannot apply. For example, minuteHandColor is
      // index 5, so an existing cb_am.png blocks it.
      for(int i = 0; i < colorViewIds.length; ++i) {
        if (colorViewIds[i] == id) {
          if (handImageNames[i] != null && new File(filesDir, handImageNames[i]).exists()) {
            Toast.makeText(activity, R.string.custom_image, Toast.LENGTH_SHORT).show();
            return;
          }
          break;
        }
      }
    }
    super.getColor(view);
  }

  /**
   * Every field derived from preferences is set before the rootView null check, so it stays
   * current even when there is no view yet.
   */
  protected void refreshViews() {
    clockMode = prefs.getInt("clock", 1);
    wordsMode = clockMode== 2 ? prefs.getInt("cf_words", 0) : 0;
    boolean bigLayout = prefs.getInt("cf_fav_layout", 2) == 18;
    singleDigital = prefs.getInt("cf_digital_ratio", 71) < 0 || bigLayout;
    // A single-size digital clock with "auto_layout" off is laid out like the big layout, which
    // shows the vertical shift controls.
    if (!bigLayout && clockMode == 2 && singleDigital && !prefs.getBoolean("auto_layout", true)) bigLayout = true;
    // Mode 0 is not kept in the third ambient mode; it is saved back as analog.
    if (clockMode == 0 && DraWearService.ambientMode3) {
      clockMode = 1;
      prefs.edit().putInt("clock", clockMode).apply();
    }
    // This override is in memory only; the saved "clock" value is not changed.
    if (!DraWearService.ambientMode3 && prefs.getFloat("size.hide", 1) == 0) clockMode = 0;
    if (rootView == null) return;
    rootView.findViewById(R.id.analog).setBackgroundResource(clockMode == 1 ? R.drawable.circle_accent : R.drawable.ripple);
    // Exactly one of the four mode icons gets the accent circle: analog, two-size digital,
    // single-size digital, or words.
    rootView.findViewById(R.id.digital).setBackgroundResource(clockMode == 2 && !singleDigital && this.wordsMode <= 4 ? R.drawable.circle_accent : R.drawable.ripple);
    rootView.findViewById(R.id.single).setBackgroundResource(clockMode == 2 && singleDigital && this.wordsMode <= 4 ? R.drawable.circle_accent : R.drawable.ripple);
    rootView.findViewById(R.id.words_icon).setBackgroundResource(clockMode == 2 && this.wordsMode > 4 ?R.drawable.circle_accent : R.drawable.ripple);

    ((SeekBar) rootView.findViewById(R.id.size)).setProgress(prefs.getInt(this.wordsMode > 4 ? "cf_word_height" : singleDigital ? "cf_digital_single_size" : "cf_digital_ratio", this.wordsMode > 4 || singleDigital ? 40 : 71));

    ViewGroup f = rootView.findViewById(R.id.frame);
    for (int i=0; i < f.getChildCount(); ++i) {
      View v = f.getChildAt(i);
      int id = v.getId();
      // In mode 0 every frame child is hidden except the title, mode selector, preview, restore
      // button and config view.
      if (id == R.id.title || id == R.id.selector || id == R.id.preview || id == R.id.restore || id == R.id.configView) continue;
      v.setVisibility(clockMode == 0 ? View.GONE : View.VISIBLE);
    }
    lightVisible = false;
    if (clockMode != 0) {
      for (int id: clockViewIds) rootView.findViewById(id).setVisibility(DraWearService.ambientMode3 ? View.VISIBLE : View.GONE);
      for (int v: sizeViewIds) rootView.findViewById(v).setVisibility(clockMode == 2 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.words).setVisibility(clockMode == 2 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.title_shift).setVisibility(bigLayout ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.shift).setVisibility(bigLayout ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.language).setVisibility(this.wordsMode > 4 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.lines).setVisibility(this.wordsMode > 4 ? View.VISIBLE : View.GONE);
      // Options and the second clock are hidden once the word bit 4 is set. Outline stays
      // available for words on API 26 and above.
      rootView.findViewById(R.id.options).setVisibility(this.wordsMode < 4 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.second_clock).setVisibility(this.wordsMode < 4 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.outline_group).setVisibility(this.wordsMode < 4 || Build.VERSION.SDK_INT > 25 ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.extra).setVisibility(this.wordsMode < 4 || clockMode == 1 ? View.VISIBLE : View.GONE);

      // The top-hand checkbox row appears only in analog mode when a custom top hour hand image
      // exists for active or ambient display.
      boolean topHourHand = new File(filesDir, "cb_at.png").exists();
      boolean topHourHandAmbient = new File(filesDir, "cb_it.png").exists();
      rootView.findViewById(R.id.top).setVisibility(clockMode == 1 && (topHourHand || topHourHandAmbient) ? View.VISIBLE : View.GONE);

      // The same two checkboxes mean colon and leading zero in digital mode. In analog mode they
      // become the 24-hour toggle and its hour24down variant, stored in "cf_24" as 0, 1 or -1,
      // with the second box shown only when 24-hour is on.
      if (clockMode == 2) {
        if (wordHourBox == null) {
          wordHourBox = (CheckBox) rootView.findViewById(R.id.word_hour);
          wordMinuteBox = (CheckBox) rootView.findViewById(R.id.words_minute);
        }
        // Hour words need bits 4 and 1 together, and minute words need 4 and 2. For example,
        // wordsMode 7 checks both boxes and 5 checks only the hour box.
        wordHourBox.setChecked((wordsMode & 5) == 5);
        wordMinuteBox.setChecked((wordsMode & 6) == 6);
        separatorBox.setChecked(prefs.getInt("cf_colon", 1) != 0);
        leadingZeroBox.setChecked(prefs.getInt("cf_leading", 1) != 0);
        separatorBox.setVisibility(View.VISIBLE);
        leadingZeroBox.setText("0");
        separatorBox.setText(":");
      } else {
        int i = hour24Mode = prefs.getInt("cf_24", 0);
        leadingZeroBox.setChecked(i != 0);
        separatorBox.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        separatorBox.setChecked(i < 0);
        separatorBox.setText(R.string.hour24down);
        leadingZeroBox.setText(R.string.hour24);
        CheckBox h = (CheckBox) rootView.findViewById(R.id.topHand);
        CheckBox ih = (CheckBox) rootView.findViewById(R.id.topHandAmbient);
        h.setVisibility(topHourHand ? View.VISIBLE : View.GONE);
        ih.setVisibility(topHourHandAmbient ? View.VISIBLE : View.GONE);
        int top = prefs.getInt("cf_top", 0);
        h.setChecked((top & 1) != 0);
        ih.setChecked((top & 2) != 0);
      }

      // The language and lines selectors are built once, the first time the word clock is shown.
      // Language ids are 1-based, since SharedUtils.languageCodes is indexed with value - 1. A
      // language gets the no_font icon when the current font's languages include "en" or
      // WordClock.languageCode contains its code; otherwise it gets google_plus.
      if (wordsMode > 4 && languageSelector == null) {
        languageSelector = (PrefSelector) rootView.findViewById(R.id.language);
        languageValues = SharedUtils.languageIds;
        languageIcons = new int[languageValues.length];
        boolean hasBuiltinFonts = WordClock.languageFor(prefs.getString("font", null), prefs).contains("en");
        for (int i = 0; i < languageValues.length; ++i) {
          languageIcons[i] = hasBuiltinFonts || WordClock.languageCode.contains(SharedUtils.languageCodes[languageValues[i] - 1]) ? R.drawable.no_font : R.drawable.google_plus;
        }
        languageSelector.initFromPrefsDefault(languageIcons, SharedUtils.languageNames, languageValues, prefs, "cf_language", 1);

        linesSelector = (PrefSelector) rootView.findViewById(R.id.lines);
        linesSelector.initFromPrefsDefault(new int[]{R.drawable.unlock, R.drawable.max2, R.drawable.min2, R.drawable.m2},
            SharedUtils.wordOptionNames, new Object[]{0, 1, 2, 3}, prefs, "cf_word_opt", 1);
      }

      // updateInfoView must run after the selector block, because it reads languageValues and
      // languageIcons.
      updateInfoView();
      rootView.findViewById(R.id.light).setVisibility(lightVisible ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.light_hour).setVisibility(lightVisible ? View.VISIBLE : View.GONE);
      rootView.findViewById(R.id.light_minute).setVisibility(lightVisible ? View.VISIBLE : View.GONE);
    }

    if (!DraWearService.ambientMode3) {
      rootView.findViewById(R.id.seconds).setVisibility(View.GONE);
      rootView.findViewById(R.id.ampm).setVisibility(clockMode == 2 ? View.VISIBLE : View.GONE);
    }
    tickBox.setText(clockMode == 2 ? R.string.ampm : R.string.tick);
    // In digital mode this reads "cf_sec32" (falling back to "cf_sec3") and is checked when the
    // value is 2, meaning am/pm. In analog mode it compares "cf_tick" with 1 when the per-mode
    // seconds value is 1, and with 200 otherwise. That means tick shows as checked only while
    // seconds are on.
    tickBox.setChecked( prefs.getInt(clockMode == 2 ? "cf_sec3" + clockMode : "cf_tick", clockMode == 2 ? prefs.getInt("cf_sec3", 0) : 0) == (clockMode == 2 ? 2 : (prefs.getInt("cf_sec3" + clockMode, prefs.getInt("cf_sec3", 0)) == 1 ? 1 : 200)) );
    ((CheckBox) rootView.findViewById(R.id.seconds)).setChecked(prefs.getInt("cf_sec3" + clockMode, prefs.getInt("cf_sec3", 0)) == 1);
    rootView.findViewById(R.id.outline).setVisibility(DraWearService.ambientMode3 && clockMode == 2 ? View.VISIBLE : View.GONE);
    updateLightChecks();
  }

  /**
   * Computes outline as 0 unless the third ambient mode applies and the clock is not words, or the
   * API is 26 or above. Ambient light checks (i of 2 or more) show unchecked while outline is
   * positive. Example: light 10 with outline 3 checks only light_minute_active.
   */
  private void updateLightChecks() {
    int  outline = DraWearService.ambientMode3 && (this.wordsMode <= 4 || Build.VERSION.SDK_INT >= 26) ? prefs.getInt("cf_outline", -3) : 0;
    int light = prefs.getInt("cf_light_words", 10);
    for (int i=0; i < lightViewIds.length; ++i) {
      ((CheckBox) rootView.findViewById(lightViewIds[i])).setChecked((lightBitFlags[i] & light) != 0 && (outline < 1 || i < 2));
    }
    if (DraWearService.ambientMode3 && (this.wordsMode <= 4 || Build.VERSION.SDK_INT >= 26)) {
      ((CheckBox) rootView.findViewById(R.id.outline)).setChecked(outline > 0);
      // In digital single-size or words mode with outline on, the ambient minute color row is
      // hidden.
      rootView.findViewById(R.id.minuteHandAmbientColor).setVisibility((clockMode == 2 && (singleDigital || this.wordsMode > 4)) && outline > 0 ? View.GONE : View.VISIBLE);
      rootView.findViewById(R.id.stroke).setVisibility(clockMode == 2 && outline > 0 ? View.VISIBLE : View.GONE);
      if (outline > 0) ((SeekBar) rootView.findViewById(R.id.stroke)).setProgress(outline - 1);
    }
  }

  /**
   * The language list starts with R.string.english and appends languageNames from index 1 on. A
   * new ownership check starts as soon as the dialog opens, not when it closes.
   */
  private void showGetPackDialog() {
    View v = getLayoutInflater().inflate(R.layout.getpack12, null);
    v.findViewById(R.id.store).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        WhatsNew.openUrl(activity, activity.getString(R.string.link_text_clock));
        finishWithRestart();
      }
    });
    StringBuilder builder = new StringBuilder(getString(R.string.english));
    for(int i = 1; i< SharedUtils.languageNames.length; ++i) {
      builder.append(", ").append(getString(SharedUtils.languageNames[i]));
    }
    ((TextView) v.findViewById(R.id.languages)).setText(builder);
    new DialogBuilder(this)
        .setView(v)
        .setPositiveButton(R.string.google_play, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            finishWithRestart();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    new Pack12CheckTask().execute();
  }


  /**
   * Flips the per-mode "cf_sec3" + clock value between 1 and 0. In digital mode an am/pm value of
   * 2 is not 1, so it becomes 1: seconds replace am/pm.
   */
  public void toggleSeconds(View view) {
    int mode = prefs.getInt("clock", 1);
    prefs.edit().putInt("cf_sec3" + mode, prefs.getInt("cf_sec3" + mode, prefs.getInt("cf_sec3", 0)) == 1 ? 0 : 1).apply();
    refreshViews();
    refreshPreview();
  }

  /**
   * Finishes only when SettingsActivity.openThemePack reports success, and sets changed before
   * closing.
   */
  private void finishWithRestart() {
    if (SettingsActivity.openThemePack(activity, "12")) {
      changed = true;
      finish();
    }
  }

  /**
   * The package name is the fixed prefix plus the version. The pack counts only when its
   * versionCode is above 2510; a missing package gives false.
   */
  static public boolean isThemePackInstalled(Context context, String version) {
    try {
      PackageInfo p = context.getPackageManager().getPackageInfo("dynalogix.bubblecloud.themepack" + version, PackageManager.GET_META_DATA);
      if (p.versionCode > 2510) return true;
    } catch (PackageManager.NameNotFoundException e) {}
    return false;
  }

  @Override public void exit(View view) {
    finish();
  }

  public void mode(View view) {
    int id = view.getId();
    // Clearing a zero "size.hide" keeps refreshViews from forcing the new mode back to 0.
    if (prefs.getFloat("size.hide", 1) == 0) prefs.edit().remove("size.hide").apply();
    onModeSelected(id);
  }

  public void onModeSelected(int id) {
    if (id == R.id.words_icon) {
      if (!pack12Owned) {
        showGetPackDialog();
        return;
      }
      // turn on the words bit; hour and minute words default to on when neither is set
      prefs.edit().putInt("cf_words", WordClock.displayMode = ((this.wordsMode & 3) == 0 ? 3 : 0) | (this.wordsMode | 4)).apply();
      refreshViews();
      // Word data is loaded only if WordClock has none yet.
      if (WordClock.numberWords == null) saveWordOptions();
    } else {
      int mode = id == R.id.analog ? 1 : 2;
      boolean toSingle = id == R.id.single;
      int fav = favLayout;
      // selecting the mode that is already active stores mode 0
      if (!(DraWearService.ambientMode3 || fav == 18 || fav == 20 || mode != prefs.getInt("clock", 1) || mode != 1 && singleDigital != toSingle)) mode = 0;

      int d = prefs.getInt("cf_digital_ratio", 71);
      if (mode == 2) {
        if (!toSingle && (fav == 18 || fav == 20)) fav = 21;
        // The sign of "cf_digital_ratio" encodes single-size, shifted by 1000 so the ratio
        // survives the switch. Example: 71 becomes -929 for single, and -929 becomes 71 again.
        if (d > 0 && toSingle) d -= 1000;
        else if (d < 0 && !toSingle) d += 1000;
      }
      // Layouts 18 and 20 are swapped to match the clock type, and two-size digital moves off them
      // to 21. The old and new layouts are also stored under the "0" and "1" prefixed keys.
      if (fav == 18 && mode == 1) fav = 20;
      else if (fav == 20 && mode == 2) fav = 18;
      // Keeping only bits 1 and 2 of wordsMode drops the word bit 4, which leaves the word clock.
      prefs.edit().putInt("cf_words", WordClock.displayMode = 3 & this.wordsMode)
          .putInt("clock", mode)
          .putInt("cf_digital_ratio", d)
          .putInt("cf_fav_layout", fav)
          .putInt("0cf_fav_layout", favLayout)
          .putInt("1cf_fav_layout", fav)
          .remove("cf_fav_layout0")
          .remove("cf_fav_layout1")
          .apply();
      refreshViews();
    }
    refreshPreview();
  }

  public void toggleColon(View view) {
    // In analog mode the two boxes encode "cf_24": 0 when off, 1 when on, and -1 when on with the
    // separator box checked. The stored value is whatever DynamicAnalogClock.setHourFormat
    // returns. Turning 24-hour on checks whether pack 13 is installed.
    if (clockMode == 1) {
      separatorBox.setVisibility(leadingZeroBox.isChecked() ? View.VISIBLE : View.GONE);
      prefs.edit().putInt("cf_24", DynamicAnalogClock.setHourFormat(leadingZeroBox.isChecked() ? (separatorBox.isChecked() ? -1 : 1) : 0)).apply();
      if (leadingZeroBox.isChecked()) new Pack13CheckTask().execute();
    } else {
      prefs.edit().putInt(view.getId() == R.id.separator ? "cf_colon" : "cf_leading", ((CheckBox)view).isChecked() ? 1 : 0).apply();
    }
    refreshPreview();
  }

  public void toggleAmpmTick(View view) {
    int mode = prefs.getInt("clock", 1);
    if (clockMode == 2) {
      // "cf_sec32" toggles between 2 (am/pm) and 0; a seconds value of 1 is replaced by 2.
      prefs.edit().putInt("cf_sec3" + mode, prefs.getInt("cf_sec3" + mode, prefs.getInt("cf_sec3", 0)) == 2 ? 0 : 2).apply();
    } else {
      // Tick can only turn on while analog seconds are set to 1; otherwise it is stored as 0.
      // Example: seconds 1 and tick 0 becomes tick 1.
      int check = prefs.getInt("cf_sec3" + mode, prefs.getInt("cf_sec3", 0)) == 1 ? 1 - prefs.getInt("cf_tick", 0) : 0;
      prefs.edit().putInt("cf_tick", check).apply();
      if (check == 1) {
        try {
          // A mute warning is shown when the music stream volume is 0; any audio service error is
          // ignored.
          AudioManager audioManager = (AudioManager)  getSystemService(AUDIO_SERVICE);
          int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          if (vol == 0) {
            ToastCompat.makeTextResourceWithIcons(activity, R.string.vol_0, Toast.LENGTH_SHORT, R.drawable.ic_mute).show();
          }
        } catch (Exception ignored) { }
      }
    }
    refreshViews();
    refreshPreview();
  }

  public void top(View view) {
    int toggler = view.getId() == R.id.topHand ? 1 : 2;
    // Bit 1 is the active top hand and bit 2 the ambient one. The mask 3 - toggler keeps the other
    // bit. Example: cf_top 3 with topHand unchecked gives (2 & 3) | 0 = 2. Only the active hand
    // change redraws the preview.
    prefs.edit().putInt("cf_top", ((3 - toggler) & prefs.getInt("cf_top", 0)) | (((CheckBox)view).isChecked() ? toggler : 0)).apply();
    if (toggler == 1) refreshPreview();
  }

  public void words(View view) {
    if (!pack12Owned) {
      ((CheckBox)view).setChecked(false);
      showGetPackDialog();
      return;
    }
    // The hour box stores 5 and the minute box 6, so both give 7. Clearing both stores 0, which
    // turns the word clock off.
    prefs.edit().putInt("cf_words", (wordHourBox.isChecked() ? 5 : 0) | (wordMinuteBox.isChecked() ? 6 : 0) ).apply();
    refreshViews();
    if (WordClock.numberWords == null) saveWordOptions();
    refreshPreview();
  }

  /**
   * Takes the language and line option from the selectors once they exist, and falls back to the
   * saved preferences when they do not.
   */
  private void saveWordOptions() {
    if (languageSelector != null && linesSelector != null) {
      WordClock.languageIndex = (Integer) languageSelector.getSelected();
      WordClock.numberWords = WordClock.numberWordsFor(WordClock.languageIndex);
      WordClock.setWordOptions((Integer) linesSelector.getSelected());
    } else {
      WordClock.languageIndex = prefs.getInt("cf_language", 1);
      WordClock.setWordOptions(prefs.getInt("cf_word_opt", 1));
    }
  }

  public void light(View view) {
    int lightMode =prefs.getInt("cf_light_words", 10);
    int i;
    // If no view matches, i ends at 4 and the mask stays unchanged.
    for (i = 0; i < lightViewIds.length; ++i) {
      if (view.getId() == lightViewIds[i]) {
        lightMode = (lightMode & ~lightBitFlags[i]) | (((CheckBox)rootView.findViewById(lightViewIds[i])).isChecked() ? lightBitFlags[i] : 0);
        break;
      }
    }
    int outline = prefs.getInt("cf_outline", -3);
    // On API 26 and above, any ambient light bit (4 or 8, mask 12) turns the outline off by making
    // it negative while keeping its size. Example: 3 becomes -3. Active bits (i below 2) redraw
    // the preview, while ambient ones only set changed.
    prefs.edit().putInt("cf_light_words", lightMode).putInt("cf_outline", Build.VERSION.SDK_INT >= 26 && (lightMode & 12) != 0 ? -Math.abs(outline) : outline).apply();
    updateLightChecks();
    if (i < 2) refreshPreview(); else  changed = true;
  }

  public void toggleOutline(View view) {
    // Negation switches the outline on or off and keeps the stroke: -3 becomes 3.
    // DraWearService.currentIndex gets the same value, as with the stroke bar.
    DraWearService.currentIndex = -prefs.getInt("cf_outline", -3);
    prefs.edit().putInt("cf_outline", DraWearService.currentIndex).apply();
    changed = true;
    updateLightChecks();
  }

  public void langauge(View view) {
    // Acts only when showDialog returns true. refreshViews runs first so the info and light views
    // match the new language before the word options are saved.
    if (languageSelector.showDialog()) {
      refreshViews();
      saveWordOptions();
      refreshPreview();
    }
  }


  public void lines(View view) {
    if (linesSelector.showDialog()) {
      saveWordOptions();
      refreshPreview();
    }
  }

  public void missing_chars(View view) {
    DraWearService.notifyThrottled(activity, R.string.missing_font, 10_000, R.drawable.no_font);
  }


}
