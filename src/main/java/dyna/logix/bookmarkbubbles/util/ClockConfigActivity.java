/*
 * Base activity for configuring a clock widget theme: it lets the user pick a theme through a
 * ClockGridAdapter, draws a live preview from the current clock's colon-separated link string, and
 * offers two editing dialogs, one for the three text rows and one for the backdrop, dial and
 * overlay images. Everything reads and writes the shared clockConfig, which initControls creates,
 * so initControls must run before any other handler here. The two dialogs share the selection,
 * repeatDelay and refreshRunnable fields; refreshRunnable is replaced by whichever dialog opened
 * last. Delayed and repeating work is posted and cancelled on handler2. Images picked from the
 * gallery go through a temporary file and a crop screen and come back through onActivityResult as
 * 400×400 bitmaps. Subclasses supply applyIconSize and may override the empty onThemeReady,
 * notifyConfigChanged and canAdjustIcons hooks.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import top.defaults.drawabletoolbox.DrawableBuilder;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.SettingsActivity;
import dyna.logix.bookmarkbubbles.shared.AppSettings;

/**
 * slot is handed to ClockGridAdapter, to the hide-icons helper and to the icon-pack preference key
 * "pack" + slot, so it must hold its final value before initControls and customImages run.
 */
public abstract class ClockConfigActivity extends SettingsActivity {
    /**
     * All debounced refreshes, the three-second deselect and the auto-repeat of the move buttons
     * are posted and removed through this one handler, so removeCallbacks on it cancels the
     * matching pending run.
     */
    protected static Handler handler2;
    protected int slot;
    ClockGridAdapter clockConfig;
    /**
     * Non-null only while the backdrop editor opened from customImages is alive; onActivityResult
     * forwards request codes 7171 and 7172 to it, and its finish callback sets it back to null.
     */
    protected BubbleEditDialog dialEditor = null;
    /**
     * Set in initControls from whether the layout contains switch_clock; when false, every step
     * that touches that switch is skipped.
     */
    boolean hasClockSwitch = true;
    private ImageView previewImage;
    private FrameLayout clockGroup;

    /**
     * Falls back to round (true) when the switch cannot be found or cast, so layouts without a
     * round switch behave as round.
     */
    private boolean isRoundSelected() {
        boolean round = true;
        try {
            SwitchCompat roundSwitch = (SwitchCompat) findViewById(R.id.round);
            round = roundSwitch.isChecked();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return round;
    }

    /**
     * Fills the format with the current clock id, for example "back%s.png" with id 12 gives
     * "back12.png". It points the loader at that file through the content provider and copies it
     * to "mask" plus the same name in filesDir, which is the name setMaskUri builds.
     */
    private void copyIconAndMask(IconPackLoader2 iconPackLoader2, String format) {
        String fileName = String.format(format, clockConfig.currentClock.id);
        iconPackLoader2.setIconRef("content://dyna.logix.bookmarkbubbles.provider/" + fileName);
        AppSettings.copyFile(new File(clockConfig.filesDir, fileName), new File(clockConfig.filesDir, "mask" + fileName));
    }

    /**
     * Launches the crop screen on tempPhotoFile with a 1:1 aspect. The shape extra follows the
     * round switch. The request code is 6990 plus the image index, so index 1 or 2 comes back as
     * 6991 or 6992 in onActivityResult.
     */
    private void startCrop(int requestCode) {
        Intent intent = new Intent(appContext, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        String shape;
        if (isRoundSelected())
            shape = "circleCrop";
        else
            shape = "squareCrop";
        intent.putExtra(shape, "yes");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, 6990 + requestCode);
    }

    /**
     * Created lazily by handlePickedImage in the app files directory. It holds the copied gallery
     * image that startCrop and handleCropResult both read by path.
     */
    private File tempPhotoFile;

    /**
     * Deletes the current clock's bookmark from the database and clears both the current clock and
     * the selected key before the grid is redrawn, so the grid no longer shows a selection. The
     * steps after that hide the editing controls and show the help icon with the choose-theme tip.
     */
    public void showChooseThemePrompt() {
        BookmarkDatabase database = new BookmarkDatabase(appContext);
        database.deleteBookmark(clockConfig.currentClock.id);
        database.close();
        clockConfig.currentClock = null;
        clockConfig.selectedKey = null;
        clockConfig.listener.notifyDataSetChanged();

        findViewById(R.id.add_theme).setVisibility(View.GONE);
        findViewById(R.id.clock_config).setVisibility(View.GONE);
        findViewById(R.id.custom_hour).setVisibility(View.GONE);
        findViewById(R.id.round).setVisibility(View.GONE);
        ImageView imageView = ((ImageView) findViewById(R.id.square));
        imageView.setImageResource(R.drawable.ic_help);
        ((TextView) findViewById(R.id.clock_tip)).setText(R.string.v977_choose_theme);
        notifyConfigChanged(true);
    }

    protected void initControls(long widgetId) {
        SwitchCompat switchClock = (SwitchCompat) findViewById(R.id.switch_clock);
        hasClockSwitch = switchClock != null;
        if (hasClockSwitch)
            switchClock.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    final View view = findViewById(R.id.card_styles);
                    view.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Only switching the clock off while a theme is selected does anything. A
                    // digital, non-custom theme sets resetPending and runs a ClockIconTask, and
                    // the ready callback then shows the prompt in place of rebuilding the preview.
                    // Any other theme shows the choose-theme prompt at once.
                    boolean init = !isChecked && clockConfig.currentClock != null;
                    if (init) {
                        if (clockConfig.isDigitalClock() && !clockConfig.isCustomClock()) {
                            resetPending = true;
                            new ClockIconTask(clockConfig, previewImage, clockGroup).executeOnExecutor(executor);
                        } else
                            showChooseThemePrompt();
                    }
                }
            });

        previewImage = (ImageView) findViewById(R.id.preview);
        clockGroup = (FrameLayout) findViewById(R.id.group_clock);
        // Pixel size of the preview box; the ready callback derives the border padding and the
        // text sizes from it.
        final int clockBoxSize = getResources().getDimensionPixelSize(R.dimen.clock_widget_preview);

        final SeekBar borderBar = (SeekBar) findViewById(R.id.clock_border);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refreshPreview();
            }
        };

        // Field 5 holds the border size. User drags update it at once, but the preview refresh is
        // debounced: each change removes the pending refresh and reposts it, so only the last
        // change in any 100 ms window redraws.
        borderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipping programmatic changes keeps borderBar.setProgress in the ready callback
                // from writing field 5 back and scheduling an extra refresh.
                if (!fromUser)
                    return;
                clockConfig.setClockField(5, progress);
                handler2.removeCallbacks(refresh);
                handler2.postDelayed(refresh, 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ImageView foreColor = (ImageView) findViewById(R.id.foreground_color);
        // The clock_field tag tells colorPickListener which config field to write: 4 for the
        // foreground colour here and 2 for the background.
        foreColor.setTag(R.id.clock_field, 4);
        foreColor.setOnClickListener(colorPickListener);
        final ImageView backColor = (ImageView) findViewById(R.id.background_color);
        backColor.setTag(R.id.clock_field, 2);
        backColor.setOnClickListener(colorPickListener);

        final SwitchCompat roundSwitch = ((SwitchCompat) findViewById(R.id.round));
        // Checking or unchecking round, including the setChecked calls made by code, stores the
        // choice in customStyle and starts a new ClockIconTask.
        roundSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clockConfig.customStyle = isChecked;
                new ClockIconTask(clockConfig).executeOnExecutor(executor);
            }
        });

        // With no theme selected, the square button opens the clock help page; otherwise it flips
        // the round switch, which triggers the listener above.
        findViewById(R.id.square).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clockConfig.currentClock == null) {
                    clockHelp(null);
                    return;
                }
                roundSwitch.setChecked(!roundSwitch.isChecked());
            }
        });

        CheckBox cbHideIcons = (CheckBox) findViewById(R.id.cbHideIcons);
        if (cbHideIcons != null)
            cbHideIcons.setChecked(preferences.getBoolean("hide_theme_icons", false));

        // The Runnable is the adapter's ready callback. It hides or shows the config card, on the
        // first ready theme turns the help icon back into the round switch, loads border and
        // colour values into the controls, and rebuilds the text preview inside clockGroup from
        // the clock's link.
        clockConfig = new ClockGridAdapter(appContext, hasClockSwitch, (RecyclerView) findViewById(R.id.font_list), findViewById(R.id.theme_wait_cover), true, slot,
                new Runnable() {
                    public void run() {
                        // One-shot flag set when the clock switch was turned off; it is cleared
                        // before the prompt so that a later callback rebuilds the preview
                        // normally.
                        if (resetPending) {
                            resetPending = false;
                            showChooseThemePrompt();
                            return;
                        }
                        // Reports an unchanged configuration with a refresh request only when the
                        // adapter has no pending changes.
                        if (!clockConfig.hasChanges)
                            notifyConfigChanged(true);
                        findViewById(R.id.clock_config).setVisibility(clockConfig.currentClock == null ? View.GONE : View.VISIBLE);
                        // With autoSave on and no clock yet, the styles card is shown and the
                        // callback stops, leaving the clock switch and preview untouched.
                        if (clockConfig.currentClock != null || clockConfig.autoSave) {
                            findViewById(R.id.card_styles).setVisibility(View.VISIBLE);
                            if (clockConfig.currentClock == null && clockConfig.autoSave)
                                return;
                        }
                        if (hasClockSwitch)
                            switchClock.setChecked(true);
                        if (clockConfig.currentClock == null)
                            return;
                        onThemeReady();
                        // The round switch is hidden only after showChooseThemePrompt, so this
                        // block runs on the first ready theme after a prompt. It restores the tip,
                        // icon and switch; setChecked uses whether code position 3 is 'R', and a
                        // state change fires the round listener.
                        if (roundSwitch.getVisibility() == View.GONE) {
                            ((TextView) findViewById(R.id.clock_tip)).setText(R.string.v977_customize_components);
                            roundSwitch.setVisibility(View.VISIBLE);
                            ImageView imageView = ((ImageView) findViewById(R.id.square));
                            imageView.setImageResource(R.drawable.ic_clock);
                            roundSwitch.setChecked(clockConfig.charAtCode(3) == 'R');
                        }
                        if (clockConfig.isDigitalClock())
                            findViewById(R.id.add_theme).setVisibility(clockConfig.isCustomClock() ? View.GONE : View.VISIBLE);
                        try {
                            // Field 5 is copied into borderSize and field 4 into clockBorderColor
                            // on the way into the controls, because the padding below and the
                            // hollow frame in customImages read those cached values.
                            borderBar.setProgress(clockConfig.borderSize = clockConfig.getIntField(5));
                            //noinspection deprecation
                            BubbleHelper.setDefaultColor(foreColor, clockConfig.clockBorderColor = clockConfig.getIntField(4));
                            BubbleHelper.setDefaultColor(backColor, clockConfig.getIntField(2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The preview image is cleared first, so a theme without an icon file does
                        // not keep the previous theme's picture.
                        String fileName = String.format("icon%s.png", clockConfig.currentClock.id);
                        previewImage.setImageDrawable(null);
                        if (new File(clockConfig.filesDir, fileName).exists())
                            previewImage.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + fileName));

                        // Border padding grows with the border size but stays below half the box.
                        // For example, box 400 and border 100 give 400*100/500 = 80 px on each
                        // side, leaving a clock size of 400-160 = 240 px. A border of 0 gives no
                        // padding.
                        int clockPadding = clockBoxSize * clockConfig.borderSize / (clockConfig.borderSize + 400);
                        int clockSize = clockBoxSize - clockPadding * 2;

                        try {
                            // split[1] holds three characters, one per text row; every other split
                            // entry is an integer read through the ClockTables column arrays.
                            String[] split = clockConfig.currentClock.link.split(":");
                            String slots = split[1];
                            int[] fieldIds = new int[3];
                            for (int i = 0; i < 3; i++) {
                                // Each row character minus 64 is a layout index, so 'A' gives 1
                                // and 'C' gives 3. A third character of '}' gives 61, the same
                                // code customImages checks to decide that a dial is present.
                                fieldIds[i] = slots.charAt(i) - 64;
                            }
                            clockGroup.removeAllViews();
                            // With code 61 in the third row, the custom-hour controls are hidden
                            // and the preview stacks an hour and a minute layout picked by the
                            // first two codes, without the per-row size, colour and offset.
                            findViewById(R.id.custom_hour).setVisibility(fieldIds[2] == 61 ? View.GONE : View.VISIBLE);
                            clockGroup.setPadding(clockPadding, clockPadding, clockPadding, clockPadding);
                            // Check if it's a multi-layout format
                            if (fieldIds[2] == 61) {
                                clockGroup.addView(View.inflate(appContext, ClockTables.hourLayoutIds[fieldIds[0]], null));
                                clockGroup.addView(View.inflate(appContext, ClockTables.minuteLayoutIds[fieldIds[1]], null));
                            } else

                                for (int i = 0; i < 3; i++) {
                                    // Codes at or beyond the layout count add no view for that
                                    // row.
                                    if (fieldIds[i] >= ClockTables.getLayoutCount())
                                        continue;
                                    TextClock textClock = (TextClock) View.inflate(appContext, ClockTables.getLayoutId(fieldIds[i]), null);
                                    // Sizes are stored as a percentage of the clock size; 30 with
                                    // a clock size of 240 gives a 72 px text size.
                                    textClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(split[ClockTables.leftColumnSlots[i]]) * clockSize / 100f);
                                    textClock.setTextColor(Integer.parseInt(split[ClockTables.middleColumnSlots[i]]));
                                    // The offset is also a percentage of the clock size, truncated
                                    // by integer division. Row 0 always pads on top. Row 1 pads on
                                    // top when positive and on the bottom by the negated value
                                    // when zero or negative. Row 2 pads on the bottom.
                                    // applyPadding uses the same rule for the custom-hour dialog.
                                    int yOffset = Integer.parseInt(split[ClockTables.rightColumnSlots[i]]) * clockSize / 100;
                                    int top = 0, bottom = 0;
                                    if (i == 0 || (i == 1 && yOffset > 0))
                                        top = yOffset;
                                    else {
                                        if (i == 2)
                                            bottom = yOffset;
                                        else
                                            bottom = -yOffset;
                                    }
                                    textClock.setPadding(0, top, 0, bottom);
                                    clockGroup.addView(textClock);
                                }

                            // An optional overlay image for this clock id is added last, so it
                            // draws above the text rows.
                            final String fileName2 = String.format("link%s.png", clockConfig.currentClock.id);
                            if (new File(clockConfig.filesDir, fileName2).exists()) {
                                ImageView foreground = new ImageView(appContext);
                                foreground.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + fileName2));
                                foreground.setAdjustViewBounds(true);
                                clockGroup.addView(foreground);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Runs the first icon task for this widget; the adapter's ready callback above handles its
        // outcome.
        new ClockIconTask(widgetId, clockConfig).executeOnExecutor(executor);
    }

    /**
     * Receives 550 times the value returned by the hide-icons helper from configClick, and only
     * when canAdjustIcons returns true.
     */
    protected abstract void applyIconSize(int progress);

    /**
     * Re-applies the adapter's current style, redrawing the preview from clockConfig.
     */
    public void refreshPreview() {
        clockConfig.listener.applyStyle(null);
    }

    /**
     * Empty hook, called from the ready callback only once a current clock exists.
     */
    void onThemeReady() {
    }

    /**
     * Empty hook, called whenever the theme or its images change; andRefresh is passed through
     * unused here.
     */
    protected void notifyConfigChanged(boolean andRefresh) {
    }

    /**
     * Moves any selection into the idle range 10 to 12 while keeping which row it refers to: 1
     * becomes 11, and 11 stays 11.
     */
    public void resetSelection() {
        selection = selection % 10 + 10;
    }

    /**
     * Shared by the foreground and background swatches and by the three row swatches of the
     * custom-hour dialog; the clicked view's clock_field tag selects the config field to write.
     */
    View.OnClickListener colorPickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            resetSelection();
            AmbilWarnaDefaultDialog pickDialog = new AmbilWarnaDefaultDialog(new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog),
                    BubbleHelper.getBoxColorTag(view), true, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
                    BubbleHelper.setBoxColor((ImageView) view, color);
                    int field = (int) view.getTag(R.id.clock_field);
                    // For row fields 9, 10 and 11 this gives idle selections 10, 11 and 12,
                    // keeping the edited row remembered without activating it.
                    selectSlot(field - 9);
                    clockConfig.setClockField(field, color);
                    // Fields below 9 belong to the main preview; row colours redraw the
                    // custom-hour dialog through refreshRunnable.
                    if (field < 9)
                        refreshPreview();
                    else
                        refreshRunnable.run();
                }

                @Override
                public void onCancel(AmbilWarnaDefaultDialog dialog) {
                }

                @Override
                public void onDefault(AmbilWarnaDefaultDialog dialog) {
                    try {
                        // Restores the colour stored in the swatch's default_color tag; the catch
                        // covers a swatch without that tag.
                        BubbleHelper.setBoxColor((ImageView) view, (int) view.getTag(R.id.default_color));
                        int field = (int) view.getTag(R.id.clock_field);
                        selectSlot(field - 9);
                        clockConfig.setClockField(field, (int) view.getTag(R.id.default_color));
                        if (field < 9)
                            refreshPreview();
                        else
                            refreshRunnable.run();

                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            });

            pickDialog.show();
        }
    };

    /**
     * Builds the same mask URI that copyIconAndMask creates, for a given format and clock id.
     */
    public void setMaskUri(IconPackLoader2 iconPackLoader2, String s, long id) {
        iconPackLoader2.setIconRef("content://dyna.logix.bookmarkbubbles.provider/mask" + String.format(s, id));
    }


    /**
     * Redraws whichever dialog was opened last: customHour and customImages each assign their own
     * runnable here, and the colour picker and handleCropResult call it.
     */
    private Runnable refreshRunnable;
    /**
     * Values 0 to 2 mean a text row is active for moving, which makes the move buttons opaque and
     * dims the other rows. Values 10 to 12 mean the row is only remembered.
     */
    int selection = 11;

    /**
     * Maps any lane to the idle range: lane 0 gives 10 and lane 2 gives 12.
     */
    public void selectSlot(int i) {
        selection = i % 3 + 10;
    }

    /**
     * Interval between auto-repeats of the move buttons. Each press resets it to 600 ms and
     * applyPadding halves it, so holding a button speeds up.
     */
    int repeatDelay = 500;

    /**
     * Moves one text row in the custom-hour dialog without a full redraw. A missing row view, for
     * example no row at that position, only shows a tip.
     */
    protected void applyPadding(int yRatio, int clockBoxSize, View configView) {
        if (configView == null) {
            Toast.makeText(appContext, R.string.v977_touch_to_pick_move, Toast.LENGTH_SHORT).show();
            return;
        }
        // yRatio is a percentage of the box: 10 with a 300 px box gives 30 px, applied by row as
        // in the main preview.
        int yOffset = yRatio * clockBoxSize / 100;
        int top = 0, bottom = 0;
        if (selection == 0 || (selection == 1 && yOffset > 0))
            top = yOffset;
        else {
            if (selection == 2)
                bottom = yOffset;
            else
                bottom = -yOffset;
        }
        configView.setPadding(0, top, 0, bottom);
        // Halving stops once the delay reaches 5 ms or less: 600, 300, 150, 75, 37, 18, 9, 4.
        if (repeatDelay > 5)
            repeatDelay /= 2;
    }

    /**
     * Flips the round switch and records the choice as 'R' or 'S' at code position 3 before saving
     * the clock, so the stored code and the switch agree.
     */
    public void toggleRound() {
        try {
            SwitchCompat round = ((SwitchCompat) findViewById(R.id.round));
            clockConfig.customStyle = !round.isChecked();
            round.setChecked(clockConfig.customStyle);
            clockConfig.setCharAt(3, clockConfig.customStyle ? 'R' : 'S');
            clockConfig.saveCurrentClock();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void clockHelp(View v) {
        BubbleHelper.openUrlResource(this, R.string.http_clock_help);
    }

    protected boolean canAdjustIcons() {
        return false;
    }

    /**
     * Shared click handler for the clock card's buttons.
     */
    public void configClick(View v) {
        switch (v.getId()) {
            case R.id.theme_wait_cover:
                // The waiting cover can be tapped away only once it has been shown for more than
                // ten seconds.
                if (System.currentTimeMillis() - clockConfig.shownAtMillis > 10000)
                    clockConfig.setVisible(false);
                break;
            case R.id.add_theme:
                new ClockIconTask(clockConfig, previewImage, clockGroup).executeOnExecutor(executor);
                break;
            case R.id.cbHideIcons:
                // The helper's result times 550 becomes an icon size, applied only in subclasses
                // that allow it.
                int adjust = BubbleHelper.applyHideThemeIcons((CheckBox) v, preferences, this, slot) * 550;
                if (canAdjustIcons())
                    applyIconSize(adjust);
                break;
            case R.id.theme_store:
                StylePickerAdapter.showPackWarning(null, appContext, clockConfig);
                break;
        }
    }


    public void expand(View v) {
        BubbleHelper.toggleExpandRecycler(this, v, expandSize);
    }

    /**
     * Size handed to the recycler expand toggle; subclasses may change it.
     */
    protected int expandSize = 100;

    /**
     * Loads an icon pack off the main thread, then runs the callback on the main thread only when
     * at least one of its backs, masks or upons is not entirely missing.
     */
    public class PackLoadTask extends AsyncTask {
        private final IconPackLoader2 pack;
        private final Runnable callback;

        public PackLoadTask(IconPackLoader2 iconPackLoader2, Runnable refreshRunnable) {
            pack = iconPackLoader2;
            callback = refreshRunnable;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            pack.refresh();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (!pack.allMissing(pack.iconBacks) || !pack.allMissing(pack.iconMasks) || !pack.allMissing(pack.iconUpons))
                callback.run();
            super.onPostExecute(o);
        }
    }

    /**
     * Saves the clock icons in the background after the images dialog closes. The refresh callback
     * runs only when saving threw nothing.
     */
    public class SaveThemeTask extends AsyncTask {
        boolean failed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                ClockIconTask.saveIcons(clockConfig, false, null);
            } catch (Exception ignored) {
                failed = true;
                ignored.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (!failed)
                clockConfig.refreshCallback.run();
        }
    }

    /**
     * Set when the clock switch is turned off on a digital theme, so the next ready callback shows
     * the choose-theme prompt instead of the preview.
     */
    private boolean resetPending = false;

    /**
     * Each entry packs four things: the first character's low two bits choose the row (0 to 2),
     * the second and third are the stored codes for 12-hour and 24-hour mode, and the rest is a
     * SimpleDateFormat pattern. For example, "1BDH:mm" is row 1, code 'B' or 'D', pattern "H:mm".
     * Entry 2 uses the system clock's own format instead.
     */
    String[] clockFormats = new String[]{
            "0~~",
            "1~~",
            "1@@def",
            "2~~",
            "0RTh",
            "0TRH",
            "0\\\\d",
            "0bbEEE",
            "0ffMMM",
            "0||d MMM", // 9
            "1VVmm",
            "1BDH:mm",
            "1FHH|m",
            "1DBh:mm a",
            "1HFh|m a",
            "1LJh:mm",
            "1PNh|m",
            "1lld/M",
            "1nnM/d",
            "1ppd-M",
            "1rrM-d",
            "1ttMMM d",
            "1vvd MMM",
            "1^^d",
            "2ZZa",
            "2``d",
            "2ddEEE",
            "2hhMMM",
            "2jjyyyy",
            "2xxMMM d",
            "2zzd MMM",
            "0>>MMM d",
            "2<<mm",
            "188MMM",
            "166MMMM",
            "144EEE",
            "122EEEE",
            "100h",
            "1..H",
            "1,,a"
    };
    /**
     * Label per entry of clockFormats, matched by index, so both arrays must keep the same length
     * and order.
     */
    int[] formatLabelIds = new int[]{
            R.string.clockformat0,
            R.string.clockformat0,
            R.string.clockformat7,
            R.string.clockformat0,
            R.string.clockformat1,
            R.string.clockformat2,
            R.string.clockformat3,
            R.string.clockformat4,
            R.string.clockformat5,
            R.string.clockformat6,
            R.string.clockformat20,
            R.string.clockformat8,
            R.string.clockformat9,
            R.string.clockformat10,
            R.string.clockformat11,
            R.string.clockformat12,
            R.string.clockformat13,
            R.string.clockformat14,
            R.string.clockformat15,
            R.string.clockformat16,
            R.string.clockformat17,
            R.string.clockformat18,
            R.string.clockformat6,
            R.string.clockformat3,
            R.string.clockformat22,
            R.string.clockformat3,
            R.string.clockformat4,
            R.string.clockformat5,
            R.string.clockformat26,
            R.string.clockformat18,
            R.string.clockformat6,
            R.string.clockformat18,
            R.string.clockformat20,
            R.string.clockformat5,
            R.string.clockformat25,
            R.string.clockformat4,
            R.string.clockformat27,
            R.string.clockformat1,
            R.string.clockformat2,
            R.string.clockformat22};

    /**
     * Opens the dialog that edits the three text rows: format, bold, size, colour and vertical
     * offset. Edits are written straight into clockConfig; cancelling restores the link saved on
     * entry. Needs a current clock, since it reads its link at once.
     */
    public void customHour(View v) {

        // Snapshot used by cancel to undo every edit made in the dialog, and by apply to detect
        // whether anything changed.
        final String originalLink = clockConfig.currentClock.getLink();
        LayoutInflater inflater = LayoutInflater.from(appContext);
        final View content = inflater.inflate(R.layout.digital_clock_widget_config, null, false);
        final FrameLayout inner = ((FrameLayout) content.findViewById(R.id.inner));
        // The dialog preview shows the current background colour and the stored images at indices
        // 0 and 2 behind the text rows.
        content.findViewById(R.id.group_clock).setBackgroundColor(clockConfig.getIntField(2));
        clockConfig.setImageFromProvider((ImageView) content.findViewById(R.id.bubble), 0);
        clockConfig.setImageFromProvider((ImageView) content.findViewById(R.id.top), 2);

        final int previewSize = getResources().getDimensionPixelSize(R.dimen.clock_widget_preview);
        final ImageView topColor = (ImageView) content.findViewById(R.id.topColor);
        // Row swatches use fields 9, 10 and 11; the colour picker maps these to selections 10 to
        // 12 and redraws this dialog.
        topColor.setTag(R.id.clock_field, 9);
        topColor.setOnClickListener(colorPickListener);
        final ImageView centerColor = (ImageView) content.findViewById(R.id.centerColor);
        centerColor.setTag(R.id.clock_field, 10);
        centerColor.setOnClickListener(colorPickListener);
        final ImageView bottomColor = (ImageView) content.findViewById(R.id.bottomColor);
        bottomColor.setTag(R.id.clock_field, 11);
        bottomColor.setOnClickListener(colorPickListener);
        try {
            //noinspection deprecation
            BubbleHelper.setDefaultColor(topColor, clockConfig.getIntField(9));
            //noinspection deprecation
            BubbleHelper.setDefaultColor(centerColor, clockConfig.getIntField(10));
            //noinspection deprecation
            BubbleHelper.setDefaultColor(bottomColor, clockConfig.getIntField(11));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Size bars for the top, centre and bottom rows, in that order; the index matches the row
        // index used everywhere else in the dialog.
        final int[] sizeFields = new int[]{
                R.id.topSize, R.id.centerSize, R.id.bottomSize
        };
        DiscreteSeekBar.OnProgressChangeListener sizeListener = new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                // Touching a size bar remembers its row without activating it for moving.
                for (int i = 0; i < 3; i++)
                    if (seekBar.getId() == sizeFields[i])
                        selectSlot(i);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Each bar's tag is its config field. The final value is written and redrawn at
                // once, cancelling any refresh still pending from the drag.
                int field = (int) seekBar.getTag();
                clockConfig.setClockField(field, seekBar.getProgress());
                handler2.removeCallbacks(refreshRunnable);
                refreshRunnable.run();
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean b) {
                // Drags write every step but redraw at most once per 300 ms pause.
                if (b) {
                    int field = (int) seekBar.getTag();
                    clockConfig.setClockField(field, progress);
                    handler2.removeCallbacks(refreshRunnable);
                    handler2.postDelayed(refreshRunnable, 300);
                }
            }
        };
        for (int i = 0; i < 3; i++) {
            DiscreteSeekBar seekBar2 = (DiscreteSeekBar) content.findViewById(sizeFields[i]);
            // Sizes run from 7 to 70 percent of the preview size.
            seekBar2.setMax(70);
            seekBar2.setMin(7);
            seekBar2.setProgress(clockConfig.getIntField(ClockTables.leftColumnSlots[i]));
            seekBar2.setTag(ClockTables.leftColumnSlots[i]);
            seekBar2.setOnProgressChangeListener(sizeListener);
        }
        final int[] configClicks = new int[]{
                R.id.move_up, R.id.reset, R.id.move_down
        };
        // Rebuilds the dialog preview from the current config: circle or square backdrop, then one
        // TextClock per row with its size, colour and offset. The active row stays opaque and the
        // others are dimmed.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {

                String config = clockConfig.getStringField(1);
                // Code position 3 being 'R' selects the round backdrop; otherwise the circle view
                // is hidden.
                boolean round = config.charAt(3) == 'R';
                if (round) {
                    ImageView circle = (ImageView) content.findViewById(R.id.circle);
                    circle.setColorFilter(getResources().getColor(R.color.card_back));

                } else
                    content.findViewById(R.id.circle).setVisibility(View.GONE);

                // Same decoding as the main preview: each of the first three characters minus 64
                // picks a layout.
                final int[] slots = new int[]{
                        config.charAt(0) - 64,
                        config.charAt(1) - 64,
                        config.charAt(2) - 64};
                inner.removeAllViews();
                for (int i = 0; i < 3; i++) {
                    if (slots[i] < ClockTables.getLayoutCount()) {
                        TextClock textClock =
                                (TextClock) View.inflate(appContext, ClockTables.getLayoutId(slots[i]), null);

                        textClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockConfig.getIntField(ClockTables.leftColumnSlots[i]) * previewSize / 100f);
                        textClock.setTextColor(clockConfig.getIntField(ClockTables.middleColumnSlots[i]));
                        int yOffset = clockConfig.getIntField(ClockTables.rightColumnSlots[i]) * previewSize / 100;
                        int top = 0, bottom = 0;
                        if (i == 0 || (i == 1 && yOffset > 0))
                            top = yOffset;
                        else {
                            if (i == 2)
                                bottom = yOffset;
                            else
                                bottom = -yOffset;
                        }
                        textClock.setPadding(0, top, 0, bottom);

                        // While a row is active (selection 0 to 2), every other row is drawn at 40
                        // percent alpha.
                        textClock.setAlpha(selection <= 3 && i != (selection) ? 0.4f : 1);
                        inner.addView(textClock);
                    }
                    // Move and reset buttons look enabled only while a row is active.
                    content.findViewById(configClicks[i]).setAlpha(selection < 10 ? 1 : 0.4f);
                }
            }
        };

        final int[] checkBoxes = new int[]{
                R.id.topBold, R.id.centerBold, R.id.bottomBold
        };
        // Bold is stored in the row's code: the checkbox tag is the row, and odd codes mean bold.
        // Checking an even code adds one and unchecking subtracts one, so 'B' and 'C' are the
        // plain and bold forms of one format. Codes from '~' upward are left alone.
        final CompoundButton.OnCheckedChangeListener clickListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int field = (int) buttonView.getTag();
                for (int i = 0; i < checkBoxes.length; i++) {
                    if (buttonView.getId() == checkBoxes[i])
                        selectSlot(i);
                }
                char code = clockConfig.charAtCode(field);
                if (code < '~') {
                    if (code % 2 == 1 && isChecked)
                        code += 0;
                    else if (isChecked)
                        code += 1;
                    else
                        code -= 1;
                    clockConfig.setCharAt(field, code);
                    refreshRunnable.run();

                }
            }

        };
        // Deselects the row and redraws; the touch, move and reset handlers post it three seconds
        // after the last interaction.
        final Runnable refreshRunnable2 = new Runnable() {
            @Override
            public void run() {
                resetSelection();
                refreshRunnable.run();
            }
        };
        final int[] configTouch = new int[]{
                R.id.touchTop, R.id.touchCenter, R.id.touchBottom
        };
        final Runnable upRunnable;
        final Runnable downRunnable;
        View.OnClickListener touchListener;
        // Tapping a row's touch area activates it and deselects it after three seconds; tapping
        // the already active row deselects it at once.
        touchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler2.removeCallbacks(refreshRunnable2);
                for (int i = 0; i < 3; i++) {
                    if (configTouch[i] == v.getId()) {
                        if (selection == i)
                            selection = i + 10;
                        else {
                            selection = i;
                            handler2.postDelayed(refreshRunnable2, 3000);
                        }
                        refreshRunnable.run();
                        return;
                    }
                }
            }
        };
        // One step of moving the active row up, which reposts itself after repeatDelay until the
        // button is released. It also pushes the automatic deselect back by three seconds.
        upRunnable = new Runnable() {
            @Override
            public void run() {
                handler2.removeCallbacks(refreshRunnable2);
                handler2.removeCallbacks(this);
                handler2.postDelayed(refreshRunnable2, 3000);
                handler2.postDelayed(this, repeatDelay);

                // Offset fields 12 to 14 belong to rows 0 to 2. Up lowers rows 0 and 1 and raises
                // row 2, because row 2 pads from the bottom. The limits are 0 to 100 for rows 0
                // and 2 and -100 to 100 for row 1.
                int field = selection % 10 + 12;
                int value = clockConfig.getIntField(field);
                switch (field) {
                    case 12:
                        if (value > 0)
                            clockConfig.setClockField(field, --value);
                        break;
                    case 13:
                        if (value > -100)
                            clockConfig.setClockField(field, --value);
                        break;
                    case 14:
                        if (value < 100)
                            clockConfig.setClockField(field, ++value);
                        break;
                }
                // The change is shown with applyPadding on the row's existing view instead of a
                // full rebuild.
                if (selection % 10 < ClockTables.rowViewIds.length)
                    applyPadding(value, previewSize, content.findViewById(ClockTables.rowViewIds[selection % 10]));
            }
        };

        // Mirror of upRunnable with each direction reversed; rows 0 and 1 may go up to 100 and row
        // 2 down to 0.
        downRunnable = new Runnable() {
            @Override
            public void run() {
                handler2.removeCallbacks(refreshRunnable2);
                handler2.removeCallbacks(this);
                handler2.postDelayed(refreshRunnable2, 3000);
                handler2.postDelayed(this, repeatDelay);

                int field = selection % 10 + 12;
                int value = clockConfig.getIntField(field);
                switch (field) {
                    case 12:
                        if (value < 100)
                            clockConfig.setClockField(field, ++value);
                        break;
                    case 13:
                        if (value < 100)
                            clockConfig.setClockField(field, ++value);
                        break;
                    case 14:
                        if (value > 0)
                            clockConfig.setClockField(field, --value);
                        break;
                }
                if (selection % 10 < ClockTables.rowViewIds.length)
                    applyPadding(value, previewSize, content.findViewById(ClockTables.rowViewIds[selection % 10]));
            }
        };
        View.OnTouchListener moveListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handler2.removeCallbacks(refreshRunnable2);
                Integer zero = 0;
                // Reset acts on press only. If the active row's offset is already 0, all three
                // offsets are zeroed and the row is deselected; otherwise only that row is zeroed
                // and stays selected for three more seconds.
                if (v.getId() == R.id.reset) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN)
                        return false;
                    if (clockConfig.getIntField(12 + selection % 10) == 0) {
                        for (int i = 0; i < 3; i++) {
                            int field = 12 + i;
                            clockConfig.setClockField(field, zero);
                        }
                        refreshRunnable2.run();
                    } else {
                        clockConfig.setClockField(12 + selection % 10, zero);
                        handler2.postDelayed(refreshRunnable2, 3000);
                        refreshRunnable.run();
                    }
                    return false;
                }
                boolean isUp = v.getId() == R.id.move_up;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing activates the remembered row and restarts the delay at 600 ms.
                        // Pending repeats in both directions are removed before one step runs at
                        // once, so a new press never runs two repeat chains.
                        selection %= 10;
                        repeatDelay = 600;
                        handler2.removeCallbacks(upRunnable);
                        handler2.removeCallbacks(downRunnable);
                        (isUp ? upRunnable : downRunnable).run();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Release, cancel or a touch outside stops the repeat and schedules the
                        // deselect.
                        handler2.removeCallbacks(upRunnable);
                        handler2.removeCallbacks(downRunnable);
                        handler2.postDelayed(refreshRunnable2, 3000);
                        return true;
                }
                return false;
            }
        };
        for (int i = 0; i < 3; i++) {
            content.findViewById(configTouch[i]).setOnClickListener(touchListener);
            content.findViewById(configClicks[i]).setOnTouchListener(moveListener);
        }

        boolean is24Hour = DateFormat.is24HourFormat(appContext);

        // Picks which of the two stored codes in each clockFormats entry matches the device's 12-
        // or 24-hour setting.
        final int clockOffset = is24Hour ? 2 : 1;
        String local = is24Hour ?
                (new TextClock(appContext).getFormat24Hour().toString())
                :
                (new TextClock(appContext).getFormat12Hour().toString());
        Date date = new Date();

        LinkedList<LabeledFormat<String, String>>[] formatList = new LinkedList[3];
        int[] position = new int[3];
        for (int j = 0; j < 3; j++) {
            formatList[j] = new LinkedList<>();
            // Starts as the row's stored code; the loop below turns it into the list position of
            // the matching format.
            position[j] = clockConfig.charAtCode(j);
            CheckBox callback = (CheckBox) content.findViewById(checkBoxes[j]);
            // The bold box is checked before its listener is attached, so setting the initial
            // state writes nothing back.
            callback.setChecked(position[j] % 2 == 1);
            callback.setOnCheckedChangeListener(clickListener);
            callback.setTag(j);
        }
        for (int i = 0; i < clockFormats.length; i++) {
            // The low two bits of the leading digit pick the row, so '0', '1' and '2' give rows 0,
            // 1 and 2.
            int index = clockFormats[i].charAt(0) & 3;
            // A stored code matches its plain entry or its bold entry one above it; the match
            // becomes the entry's index in that row's list.
            if (position[index] == clockFormats[i].charAt(clockOffset) || position[index] == clockFormats[i].charAt(clockOffset) + 1)
                position[index] = formatList[index].size();
            // Each item's format string is the code character followed by today's date in that
            // pattern, which ClockFormatAdapter splits back into code and sample.
            formatList[index].add(new LabeledFormat<>(getText(formatLabelIds[i]).toString(),
                    clockFormats[i].charAt(clockOffset) +
                            new SimpleDateFormat(
                                    i == 2 ? local : clockFormats[i].substring(3))
                                    .format(date)
            ));
        }
        final int[] recyclerViewIds = new int[]{
                R.id.long0, R.id.long1, R.id.long2
        };

        for (int i = 0; i < 3; i++) {
            RecyclerView listView = (RecyclerView) content.findViewById(recyclerViewIds[i]);
            listView.addItemDecoration(new DividerItemDecoration(appContext, LinearLayoutManager.HORIZONTAL));

            LinearLayoutManager layoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false);
            listView.setLayoutManager(layoutManager);
            listView.setAdapter(new ClockFormatAdapter(formatList[i], i, (CheckBox) content.findViewById(checkBoxes[i])));
            // Scrolls each list to the current format only when a match was found, since the
            // position still holds a raw code otherwise.
            if (position[i] < formatList[i].size())
                listView.scrollToPosition(position[i]);
        }
        // Draws the preview once before the dialog is shown.
        refreshRunnable.run();
        final AlertDialog dialog = new AlertDialog.Builder(appContext)
                .setTitle(R.string.v977_custom_format)
                .setView(content)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The name is regenerated only when the link differs from the snapshot.
                        if (!originalLink.equals(clockConfig.currentClock.link))
                            clockConfig.regenerateName(false);
                        refreshPreview();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling, through the button or by dismissing outside, puts the link
                        // back to its state on entry.
                        clockConfig.currentClock.setLink(originalLink);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setIcon(R.drawable.ic_edit)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                BubbleHelper.fixButtonRowLayout(button);
            }
        });
        dialog.show();
        // The landscape layout variant is stretched to fill the window after showing.
        if (content.findViewById(R.id.landscape) != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    /**
     * Horizontal list of formats for one text row. Selecting an item writes its code, made odd
     * when the bold box is checked, into the row's position of the clock code.
     */
    private class ClockFormatAdapter extends RecyclerView.Adapter<ClockFormatAdapter.FormatViewHolder> {

        private final LinkedList<LabeledFormat<String, String>> items;
        int laneIndex;
        CheckBox toggleBox;
        char selectedChar;
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the item's code character; '~' entries are never given the bold
                // increment.
                selectedChar = (Character) view.getTag();
                if (selectedChar != '~' && toggleBox.isChecked())
                    selectedChar++;
                outerActivity().clockConfig.setCharAt(laneIndex, selectedChar);
                // Selecting a format remembers this row without activating it for moving.
                outerActivity().selectSlot(laneIndex + 0);
                refreshRunnable.run();
                notifyDataSetChanged();
            }
        };

        public ClockFormatAdapter(LinkedList<LabeledFormat<String, String>> formatList, int lane, CheckBox toggle) {
            this.items = formatList;
            laneIndex = lane;
            // Initial highlight comes from the stored code for this lane.
            selectedChar = clockConfig.charAtCode(lane);
            toggleBox = toggle;
        }

        @Override
        public FormatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.digita_clock_content_item, parent, false);
            return new FormatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FormatViewHolder holder, int position) {
            // Binding deselects any active row, so scrolling a list also ends move mode.
            resetSelection();
            holder.label.setText(items.get(position).getLabel());
            holder.sample.setText(items.get(position).getFormat().substring(1));
            char charCode = items.get(position).getFormat().charAt(0);
            ViewGroup parent = (ViewGroup) holder.label.getParent();
            parent.setTag(charCode);
            parent.setOnClickListener(itemClickListener);
            // An item is highlighted when the selected code is its plain code or the bold code one
            // above.
            parent.setBackgroundResource(selectedChar == charCode || selectedChar == charCode + 1 ? R.color.accentColorTransparent : R.drawable.ripple);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        public class FormatViewHolder extends RecyclerView.ViewHolder {
            TextView label, sample;

            public FormatViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.label);
                sample = (TextView) itemView.findViewById(R.id.sample);
            }

        }

        /**
         * Gives the click listener the enclosing activity.
         */
        ClockConfigActivity outerActivity() {
            return ClockConfigActivity.this;
        }
    }

    /**
     * Plain pair of a display label and a format value, used for the format lists.
     */
    public class LabeledFormat<Label, Format> {
        private Label label;
        private Format format;

        public LabeledFormat(Label formatName, Format formatString) {
            label = formatName;
            format = formatString;
        }

        public Format getFormat() {
            return format;
        }

        public Label getLabel() {
            return label;
        }
    }

    /**
     * Opens the image dialog for backdrop (index 0), dial (1) and overlay (2). Each image is bound
     * from clockConfig and can be replaced or deleted; the backdrop can also be built from an icon
     * pack. Closing the dialog saves the icons in a background SaveThemeTask.
     */
    public void customImages(View v) {
        clockConfig.ensureBitmaps(false);
        LayoutInflater inflater = LayoutInflater.from(appContext);
        final View content = inflater.inflate(R.layout.clock_widget_images, null, false);
        final int[] fields = new int[]{
                R.id.background_image_amb, R.id.dial_image_amb, R.id.topHand_image_amb
        };
        final int[] ids = new int[]{
                R.id.background_image, R.id.dial_image, R.id.topHand_image
        };
        int[] titles = new int[]{
                R.string.v977_backdrop, R.string.clock_dial, R.string.v977_overlay
        };

        // The dial section is shown only when the third row code is '}'.
        boolean isDialed = clockConfig.charAtCode(2) == '}';
        content.findViewById(R.id.dial).setVisibility(isDialed ? View.VISIBLE : View.GONE);
        // dial and overlay buttons pick an image from the gallery
        View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the dial and overlay buttons open the gallery, with request code 6980 plus
                // the index, so 6981 and 6982 come back to handlePickedImage.
                for (int i = 1; i < 3; i++) {
                    if (view.getId() == ids[i]) {

                        Intent gallery = new Intent();
                        gallery.setType("image/*");
                        gallery.setAction(Intent.ACTION_GET_CONTENT);
                        String format = getString(R.string.clock_piece) + ' ' + getString(titles[i]);
                        Intent ic = Intent.createChooser(gallery, format);
                        startActivityForResult(ic, 6980 + i);
                        break;
                    }
                }
            }
        };
        // Starting at 2 leaves the dial button unwired when there is no dial.
        for (int i = isDialed ? 1 : 2; i < 3; i++) {
            content.findViewById(ids[i]).setOnClickListener(imageClickListener);
        }

        final ClockConfigActivity self = this;
        // Background image button
        content.findViewById(R.id.background_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The backdrop goes through BubbleEditDialog seeded with the background colour and
                // current shape; its result requests come back as 7171 and 7172 through
                // dialEditor.
                dialEditor = new BubbleEditDialog(self, clockConfig.getIntField(2), isRoundSelected(), new Runnable() {
                    @Override
                    public void run() {
                        if (dialEditor != null)
                            if (!dialEditor.restoreDefault && dialEditor.saveRequested) {
                                // Images under 192 px wide are accepted but the user is warned.
                                if (dialEditor.iconBitmap.getWidth() < 192)
                                    Toast.makeText(appContext, getString(R.string.ideal_dial) + " [" + dialEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
                                // The editor's crop shape wins: the round setting is flipped to
                                // match it before saving.
                                boolean round = isRoundSelected();
                                //noinspection PointlessBooleanExpression,ConstantConditions
                                if (dialEditor.circleCrop != round)
                                    toggleRound();
                                try {
                                    // Stored backdrops are always 400 px wide; if scaling fails,
                                    // the unscaled bitmap is kept and the user is warned.
                                    if (dialEditor.iconBitmap.getWidth() != 400)
                                        dialEditor.iconBitmap = BubbleHelper.scaleBitmapWith(dialEditor.iconBitmap, 400, 400, true);
                                } catch (Exception ignored) {
                                    Toast.makeText(appContext, getString(R.string.ideal_dial) + " [" + dialEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
                                    ignored.printStackTrace();
                                }
                                BubbleHelper.setBitmapSafe(((ImageView) content.findViewById(R.id.background_image)), dialEditor.iconBitmap);
                                // Saved at index 0, and the theme name is regenerated because the
                                // images changed.
                                clockConfig.saveBitmapAt(dialEditor.iconBitmap, 0);
                                clockConfig.regenerateName(true);
                                refreshRunnable.run();
                                notifyConfigChanged(true);
                            }
                        // Cleared after every close, saved or not, so late activity results are
                        // ignored.
                        dialEditor = null;
                    }
                });
            }
        });


        // Each delete button removes its image file, clears the cached bitmap and rebinds the
        // view. It does nothing when the file does not exist.
        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < 3; i++) {
                    if (view.getId() == fields[i]) {
                        File bitmap = clockConfig.getBitmapFile(i);
                        if (bitmap.exists()) {
                            bitmap.delete();
                            clockConfig.bitmaps[i] = null;
                            clockConfig.bindBitmap(((ImageView) content.findViewById(ids[i])), i);
                            clockConfig.regenerateName(true);
                            notifyConfigChanged(true);
                        }
                        break;
                    }
                }
            }
        };

        for (int i = 0; i < 3; i++) {
            content.findViewById(fields[i]).setOnClickListener(deleteListener);
        }

        // Frame drawn behind each image, stroked in the cached border colour and filled with the
        // background colour.
        final DrawableBuilder hollow = new DrawableBuilder();
        hollow.strokeWidth(getResources().getDimensionPixelSize(R.dimen.hollow_line));
        hollow.strokeColor(clockConfig.clockBorderColor);
        //noinspection ResourceType
        hollow.solidColor(clockConfig.getIntField(2));
        hollow.rippleColor(getResources().getColor(R.color.accentColor));
        hollow.ripple();

        // Rebinds all three images and redraws each frame as an oval or a rectangle according to
        // the current round setting; this becomes the shared refreshRunnable.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    clockConfig.bindBitmap(((ImageView) content.findViewById(ids[i])), i);
                    if (isRoundSelected())
                        hollow.oval();
                    else
                        hollow.rectangle();
                    Drawable usingDrawable = hollow.build();
                    //noinspection deprecation
                    content.findViewById(ids[i]).setBackgroundDrawable(usingDrawable);
                }
            }
        };
        refreshRunnable.run();

        final boolean landscape = content.findViewById(R.id.landscape) != null;
        final AlertDialog dialog = new AlertDialog.Builder(appContext)
                .setTitle(R.string.v977_customize_components)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Closing the dialog in any way saves the icons in the background.
                        new SaveThemeTask().executeOnExecutor(executor);
                    }
                })
                .setIcon(R.drawable.ic_edit)
                .create();
        // The full-window layout is set before showing and again once shown.
        if (landscape)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (landscape)
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                BubbleHelper.fixButtonRowLayout(button);
            }
        });
        dialog.show();

        final View iconPackView = content.findViewById(R.id.card_icon_pack);
        // The slot's own pack setting is used first, then the default pack.
        String defaultPack = preferences.getString("pack" + slot, preferences.getString("pack_def", null));
        //noinspection ConstantConditions
        if (defaultPack != null) {
            // The icon-pack card's alpha doubles as a readiness flag: the load callback sets it to
            // 1, and until then a tap only shows a no-masking tip.
            final IconPackLoader2 loader = new IconPackLoader2(appContext, slot);
            new PackLoadTask(loader, new Runnable() {
                @Override
                public void run() {
                    iconPackView.setAlpha(1);
                }
            }).executeOnExecutor(executor);
            final boolean dialSelected = isDialed;
            iconPackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iconPackView.getAlpha() < 1)
                        Toast.makeText(appContext, R.string.v977_no_masking, Toast.LENGTH_SHORT).show();
                    else {
                        loader.tintColor = clockConfig.getIntField(2);
                        // The picker is shown when the background colour has a non-zero alpha or
                        // the pack has two or more backs, upons or masks; otherwise the icon is
                        // rendered directly.
                        if ((loader.tintColor & 0xff000000) != 0 ||
                                loader.iconBacks.size() >= 2 ||
                                loader.iconUpons.size() >= 2 ||
                                loader.iconMasks.size() >= 2)
                            loader.showPickerDialog(new Runnable() {
                                @Override
                                public void run() {
                                    renderIcon();
                                }
                            });
                        else
                            renderIcon();
                    }
                }

                // Builds all images from the pack on one reusable 400×400 bitmap: backdrop into 0,
                // the dial into 1 when present, then the old overlay under the pack's upon image
                // into 2. It then forces square mode and refreshes.
                public void renderIcon() {
                    int background = clockConfig.getIntField(2);
                    // Field 3 records the pack choice as "I", the index, a slash and the original
                    // background colour, before that colour is changed below.
                    clockConfig.setClockField(3, "I" + loader.selectedIndex + '/' + (background));
                    ImageView imageView = new ImageView(appContext);
                    // The ImageView is never attached to a window, so it is laid out by hand at
                    // the same size as the bitmap it draws into.
                    imageView.layout(0, 0, 400, 400);
                    Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
                    bitmap.setHasAlpha(true);
                    Canvas canvas = new Canvas(bitmap);

                    // Keeps only the low 24 bits of the background colour, making it fully
                    // transparent, and sets the border to 0 so the pack image fills the clock.
                    clockConfig.setClockField(2, 0xffffff & background);
                    clockConfig.setClockField(5, 0);
                    // Each copyIconAndMask call points the loader at the next file before drawing.
                    copyIconAndMask(loader, "back%s.png");
                    loader.loadDefault(imageView);
                    imageView.draw(canvas);
                    clockConfig.saveBitmapAt(bitmap, 0);
                    clockConfig.bindBitmap(((ImageView) content.findViewById(ids[0])), 0);
                    // Cleared between layers so each saved image holds only its own layer.
                    bitmap.eraseColor(0);
                    if (dialSelected) {
                        copyIconAndMask(loader, "dial%s.png");
                        loader.loadWithColor(imageView, 0);
                        imageView.draw(canvas);
                        clockConfig.saveBitmapAt(bitmap, 1);
                        clockConfig.bindBitmap(((ImageView) content.findViewById(ids[1])), 1);
                        bitmap.eraseColor(0);
                    }
                    // The existing overlay is drawn centred on the 400 px canvas first, so the
                    // pack's upon icon lands on top of it.
                    if (clockConfig.bitmaps[2] != null) {
                        int w = clockConfig.bitmaps[2].getWidth();
                        int h = clockConfig.bitmaps[2].getHeight();
                        canvas.drawBitmap(clockConfig.bitmaps[2], 200 - w / 2, 200 - h / 2, null);
                    }
                    if (loader.allMissing(loader.iconUpons)) {
                        copyIconAndMask(loader, "link%s.png");
                        loader.loadWithColor(imageView, 0);
                    } else
                        loader.pickIcon(imageView, loader.iconUpons);
                    imageView.draw(canvas);
                    clockConfig.saveBitmapAt(bitmap, 2);
                    // Recycled only after the last save, since one bitmap is reused for all three
                    // images.
                    bitmap.recycle();
                    clockConfig.bindBitmap(((ImageView) content.findViewById(ids[2])), 2);
                    // Pack icons are rendered square, so round mode is switched off afterwards.
                    if (isRoundSelected()) {
                        toggleRound();
                    }
                    clockConfig.regenerateName(false);
                    refreshRunnable.run();
                    notifyConfigChanged(true);
                }

            });
        }
    }


    /**
     * The first argument is the activity result code, because onActivityResult passes resultCode
     * here; anything but RESULT_OK is ignored.
     */
    public void handleCropResult(int requestCode, Intent data, int index) {
        if (requestCode == RESULT_OK)
            try {
                Bitmap bitmap;

                String path = data.getStringExtra("image-path");
                if (path == null)
                    return;

                boolean round = isRoundSelected();
                // The returned shape defaults to the current one, so the round setting flips only
                // when the crop reports the other shape.
                if (data.getBooleanExtra("circleCrop", round) != round) {
                    toggleRound();
                }
                clockConfig.regenerateName(true);

                // Decodes tempPhotoFile, the path startCrop handed to the crop screen, and scales
                // it to the 400×400 size used for all clock images.
                bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());
                bitmap = BubbleHelper.scaleBitmapWith(bitmap, 400, 400, true);

                // The cached bitmap is replaced before saving, then the open images dialog is
                // redrawn through refreshRunnable.
                clockConfig.bitmaps[index] = bitmap;
                clockConfig.saveBitmap(index);
                refreshRunnable.run();
                notifyConfigChanged(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Copies the picked content into tempPhotoFile, because the crop screen takes a file path,
     * then starts the crop for the same index.
     */
    public void handlePickedImage(int requestCode, Intent data, int imageIndex) {
        if (requestCode == RESULT_OK) {
            try {
                // One temporary file is reused for every pick.
                if (tempPhotoFile == null)
                    tempPhotoFile = new File(appContext.getFilesDir(), "temp_photo.png");
                try (InputStream is = appContext.getContentResolver().openInputStream(data.getData());
                     FileOutputStream os = new FileOutputStream(tempPhotoFile)) {
                    BubbleEditDialog.copyStream(is, os);
                }
                startCrop(imageIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes the request codes chosen in this class: 6991 and 6992 are crop results, 6981 and
        // 6982 gallery picks, and 7171 and 7172 belong to the open backdrop editor. Other codes
        // are left to the superclass call above.
        switch (requestCode) {
            case 6991:
            case 6992:
                handleCropResult(resultCode, data, requestCode - 6990);
                return;
            case 6981:
            case 6982:
                handlePickedImage(resultCode, data, requestCode - 6980);
                return;
            case 7171:
                if (dialEditor != null)
                    dialEditor.onImagePicked(resultCode, data);
                return;
            case 7172:
                if (dialEditor != null)
                    dialEditor.onCropResult(resultCode, data);
                return;
        }
    }

}
