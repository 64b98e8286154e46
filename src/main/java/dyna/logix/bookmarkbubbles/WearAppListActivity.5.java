/*
 * Provides the watch-layout editor screen: a multi-selection resize dialog, an auto-layout toggle,
 * per-app exit and sticky flags, and an icon-pack dialog with a live preview. Preview bubbles live
 * as children of bubbleContainer, and a child counts as selected when its alpha is exactly 1.
 * Entries are reached through bubbles2 by index. Settings are written to prefs, except the exit
 * and sticky app sets, which go to prefs2. The static applyLayoutConfig works separately: it
 * writes Bubble's static fields from a stored config, splits arc counts, and then resets those
 * statics to fixed values.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    CheckBox autoLayoutBox;
    MenuItem menuItem;
    /**
     * prefs holds general settings and the per-pack icon settings; prefs2 holds only the
     * auto_sticky and auto_exit sets written in AutoLock.
     */
    SafePrefs prefs, prefs2;
    double iconScale2;
    ImageView helpIcon4;
    FrameLayout bubbleContainer;
    Context context;
    /**
     * These in-memory sets are changed in AutoLock and then saved whole to prefs2, so memory and
     * storage match after each toggle.
     */
    Set<String> exitApps;
    Set<String> stickyApps;
    Set<String> drawerExcludedApps;
    double angleStart, angleEnd;
    int dragOffsetX;
    String lastPackage;
    String calendarActivity, readActivity;
    boolean busy;
    boolean dirty2, isReady;
    int layoutMode;
    boolean isCompact;
    boolean animating;
    boolean hasChanges2;
    /**
     * AutoLock indexes this list with the position that getResizeIndex returns for a tapped row.
     */
    protected List<AppEntry> bubbles2;
    protected AppEntry selectedItem;
    private boolean needsRefresh;
    private boolean dirty;
    private boolean isBlackText;
    private int circleSize;
    private IconPackLoader2 bubbleHelper;
    private ImageView arrowIcon;
    private ImageView iconView;
    private int bottomRowHeight;
    private int backColor;
    private SeekBar alphaSeekBar, sizeSeekBar;
    private ImageView backgroundView;
    private CheckBox enabledBox;
    private TextView statusText, sampleText;
    private FrameLayout container2;
    private View rootView;
    private ImageView appIconView;
    /**
     * AutoLayoutCheck reads this flag once and then clears it, so each true value lets exactly one
     * checked click through.
     */
    private boolean autoLayoutActive;
    private int hideSize;
    private Drawable defaultIcon;
    private Drawable taskerIcon;

    /**
     * Shows a counter that starts at size and is limited to 1 through 9 by the plus and minus
     * buttons. OK applies the value to every selected preview bubble, found through findItemIndex
     * on the view id, and then refreshes the list once.
     */
    private void showResizeDialog(int size) {
        View view = LayoutInflater.from(this).inflate(R.layout.multi_size, null);
        TextView tSize = view.findViewById(R.id.resize);
        tSize.setText("" + size);
        AlertDialog d = new AlertDialog.Builder(WearAppListActivity.this)
                .setIcon(R.drawable.bce_layout)
                .setTitle(R.string.multi_selection)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If the text does not parse, the exception is caught and printed, and
                            // no bubble changes.
                            int newSize = Integer.valueOf(tSize.getText().toString()).intValue();
                            // Selection is read from alpha, so a child at 0.5 is skipped and one
                            // at 1f is resized.
                            for (int ii = 0; ii < bubbleContainer.getChildCount(); ii++)
                                if (bubbleContainer.getChildAt(ii).getAlpha() == 1f)
                                    setBubbleSlot(findItemIndex(bubbleContainer.getChildAt(ii).getId()), newSize);
                            // Runs once after the loop rather than once per bubble, so several
                            // selected bubbles cause a single refresh.
                            refreshList();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }).create();
        d.show();

        // These listeners are attached after show() and parse the current text on every tap, so
        // they always step from what is displayed.
        view.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = Integer.valueOf(tSize.getText().toString());
                // Lower bound: with "1" shown, minus leaves it at 1.
                if (s > 1)
                    tSize.setText("" + (s - 1));
            }
        });
        view.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int s = Integer.valueOf(tSize.getText().toString());
                // Upper bound: with "9" shown, plus leaves it at 9; from "8" it becomes "9".
                if (s < 9)
                    tSize.setText("" + (s + 1));
            }
        });

    }

    /**
     * Returns true only in layoutMode 3 with at least two children at full alpha; a null container
     * or any other mode gives false.
     */
    private boolean moreThanOneSelected() {
        int sum = 0;
        if (bubbleContainer != null && layoutMode == 3) {
            // The sum < 2 condition ends the scan as soon as a second selected child is found,
            // since the exact count is never needed.
            for (int ii = 0; ii < bubbleContainer.getChildCount() && sum < 2; ii++)
                if (bubbleContainer.getChildAt(ii).getAlpha() == 1f)
                    sum++;
        }
        return sum > 1;
    }

    /**
     * Static, so it depends only on its arguments and on Bubble's static fields, which it both
     * reads and overwrites.
     */
    public static void applyLayoutConfig(SafePrefs prefs, SafePrefs prefsConfig, TextView info, String configName) {
        // The assignment happens inside the test. A missing key defaults to 9, which is positive,
        // so an unset config hides info, sets layoutType to 2 and returns before anything else.
        if ((Bubble.layoutType = prefsConfig.getInt("cf_arc_layout", 9)) > 0) {
            info.setVisibility(View.GONE);
            Bubble.layoutType = 2;
            return;
        } else
            info.setVisibility(View.VISIBLE);
        Bubble.debugInfo = configName + " ";
        // rotation briefly holds the size variance. It falls back from cf_size_variance_arc to
        // cf_size_variance to 2, and it is reset to 0 at the end.
        Bubble.rotation = prefsConfig.getInt("cf_size_variance_arc", prefsConfig.getInt("cf_size_variance", 2));
        List<Bookmark> arcOrder = new LinkedList<>();

        SafeEditor editor = prefsConfig.edit();
        // Removals are only queued in the editor during the scan and are committed by the single
        // apply after the loop.
        for (Map.Entry entry : prefsConfig.getAll().entrySet()) {
            String key = (String) entry.getKey();
            if (key.startsWith("size.")) {
                // size. keys that contain both '-' and ':' are deleted and never take part in
                // arcOrder.
                if (key.contains("-") && key.contains(":"))
                    editor.removeKey(key);
                else {
                    int order = ((Integer) entry.getValue()).intValue();
                    // Only values -9 through -1 become entries, each holding -order plus rotation;
                    // for example, order -3 with rotation 2 stores 5.
                    if (order > -10 && order < 0)
                        arcOrder.add(new Bookmark(null, -order + Bubble.rotation, 0, 0));
                }
            }
        }
        editor.apply();

        // The screen is assumed round unless round_screen says otherwise, and a round screen
        // lowers the counts below.
        Bubble.isCircular = prefs.getBoolean("round_screen", true);
        Bubble.compactMode = prefsConfig.getInt("cf_merge_pages", 1) == 1;
        Bubble.mode = 0;
        // Only the four listed negative layout types split counts; 0 or any other negative value
        // skips straight to showing debugInfo.
        switch (Bubble.layoutType) {
            case -17:
                Bubble.splitCounts(9, arcOrder);
                break;
            case -14:
                // Starts from 23, minus 4 when circular and minus 3 when the stored w and h
                // differ; a round, non-square screen gives 23 - 4 - 3 = 16.
                int count = 23;
                if (Bubble.isCircular)
                    count -= 4;
                if (prefs.getInt("w", 300) != prefs.getInt("h", 300))
                    count -= 3;
                Bubble.splitCounts(count, arcOrder);
                break;
            case -5:
                // Integer division happens first: rotation 2 or 3 gives 1 + 3 = 4, squared to 16,
                // then 12 when circular.
                count = (Bubble.rotation / 2) + 3;
                count *= count;
                if (Bubble.isCircular)
                    count -= 4;
                Bubble.splitCounts(count, arcOrder);
                break;
            case -3:
                // Uses rotation directly: a rotation of 2 splits 10.
                Bubble.splitCounts(12-Bubble.rotation, arcOrder);
                break;
        }
        info.setVisibility(View.VISIBLE);
        info.setText(Bubble.debugInfo);
        // Whatever the config held, the method always leaves layoutType 2, rotation 0 and
        // isCircular false.
        Bubble.layoutType = 2;
        Bubble.rotation = 0;
        Bubble.isCircular = false;
    }

    /**
     * If the menu item is visible and the watch is not ready, the watch is updated first. The
     * dialog then collects the apply choices and starts an IconApplyTask that carries them.
     */
    public void ApplyIconPack(MenuItem menuItem) {
        if (this.menuItem.isVisible() && !isReady)
            UpdateWatch(null);

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.apply_icon_pack, null);
        final CheckBox applyFav = dialogView.findViewById(R.id.cb_favorite);
        final CheckBox applyArc = dialogView.findViewById(R.id.cb_archive);
        final CheckBox front = dialogView.findViewById(R.id.front);

        applyFav.setChecked(prefs.getBoolean("applyfav", true));
        applyArc.setChecked(prefs.getBoolean("applyarc", true));
        // Only the initially checked radio comes from the applyskip preference; at apply time the
        // skip choice is read from the rb_skip button itself.
        final RadioButton rbStrat = dialogView.findViewById(prefs.getBoolean("applyskip", false) ? R.id.rb_skip : R.id.rb_themed);
        rbStrat.setChecked(true);

        final AlertDialog d = new AlertDialog.Builder(this).setIcon(R.drawable.bce_layout).setTitle(R.string.action_apply_iconpack)
                .setView(dialogView)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IconApplyTask task = new IconApplyTask();
                        task.applyFavorites = applyFav.isChecked();
                        task.applyArcs = applyArc.isChecked();
                        task.applySkip = ((RadioButton) dialogView.findViewById(R.id.rb_skip)).isChecked();
                        task.execute();
                    }
                }).setNeutralButton(R.string.video_demo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (openUrl(getResources().getString(R.string.wear_icon_pack_video_link))) {
                            SafeEditor editor = prefs.edit();
                            // A "p" is appended only when openUrl reports success, so the string's
                            // length grows by one per successful open.
                            editor.putStringSafe("youtube", prefs.getString("youtube", "") + "p");
                            editor.apply();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        // Dialog buttons can be fetched only once the dialog is shown, so the highlight is applied
        // from the show listener.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BubbleHelper.highlightButton(d.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        d.show();

        // These fields are set after show() and are used later by the listeners and the
        // pack-loader callback below.
        enabledBox = (CheckBox) dialogView.findViewById(R.id.theme_live_info);
        statusText = (TextView) dialogView.findViewById(R.id.live_info_tip);
        sampleText = (TextView) dialogView.findViewById(R.id.sample);

        container2 = (FrameLayout) dialogView.findViewById(R.id.live_info);
        arrowIcon = (ImageView) dialogView.findViewById(R.id.live_info_back);
        iconView = (ImageView) dialogView.findViewById(R.id.live_info_front);
        // The hollow-mode hint is shown when any one of the four hollow or no-bubble preferences
        // is true.
        dialogView.findViewById(R.id.mode_hollow).setVisibility(prefs.getBoolean("always_hollow", false) || prefs.getBoolean("no_bubbles", false)
                || prefs.getBoolean("always_hollow_arc", false) || prefs.getBoolean("no_bubbles_arc", false) ? View.VISIBLE : View.GONE);

        // Each tap flips isBlackText and switches the sample text colour. The values that
        // pickBrightestIcon returns are kept in backColor and bottomRowHeight, and are passed back
        // into the next call only while isBlackText is true; otherwise -1 is passed.
        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without bubbleHelper the preview cannot be redrawn, so taps do nothing.
                if (bubbleHelper == null)
                    return;
                sampleText.setTextColor(isBlackText ? Color.WHITE : Color.BLACK);
                backColor = bubbleHelper.pickBrightestIcon(arrowIcon, bubbleHelper.iconBacks, isBlackText ? backColor : -1);
                bottomRowHeight = bubbleHelper.pickBrightestIcon(iconView, front.isChecked() ? bubbleHelper.iconUpons : null, isBlackText ? bottomRowHeight : -1);
                isBlackText = !isBlackText;
            }
        });
        front.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bubbleHelper == null)
                    return;
                // Unchecking passes null in place of iconUpons, and -1 always requests a fresh
                // pick.
                bottomRowHeight = bubbleHelper.pickBrightestIcon(iconView, isChecked ? bubbleHelper.iconUpons : null, -1);
            }
        });
        enabledBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved until a pack is selected, because the key includes the pack
                // name.
                if (IconPackLoader.selectedPackage == null)
                    return;
                SafeEditor editor = prefs.edit();
                // The live-theme flag is stored per pack, so each pack keeps its own setting.
                editor.putBooleanSafe("theme_live_" + IconPackLoader.selectedPackage, enabledBox.isChecked());
                editor.apply();
            }
        });
        final Spinner icons = (Spinner) dialogView.findViewById(R.id.pack_list);
        // The starting pack comes from pack2147483548, or pack_def if that is missing. The
        // Runnable saves IconPackLoader.selectedPackage under pack2147483548 and refreshes the
        // dialog to match it.
        new IconPackLoader(icons, this, true, prefs.getString("pack2147483548", prefs.getString("pack_def", null)), new Runnable() {
            @Override
            public void run() {
                SafeEditor editor = prefs.edit();
                editor.putStringSafe("pack2147483548", IconPackLoader.selectedPackage);
                editor.apply();
                refreshWearStatus();

                // A null selection hides every pack-specific control at once.
                int viewit = IconPackLoader.selectedPackage == null ? View.GONE : View.VISIBLE;
                dialogView.findViewById(R.id.radioGroup).setVisibility(viewit);
                dialogView.findViewById(R.id.label_missing).setVisibility(viewit);
                dialogView.findViewById(R.id.tBorder).setVisibility(viewit);
                dialogView.findViewById(R.id.borderWidth).setVisibility(viewit);
                enabledBox.setVisibility(viewit);

                container2.setVisibility(viewit);
                statusText.setVisibility(viewit);

                // With no pack the transparency bar shows 0; otherwise it shows the stored
                // transparency.
                alphaSeekBar.setProgress(IconPackLoader.selectedPackage == null ? 0 : getTransparency());
                updateBackground();
                if (bubbleHelper != null) {
                    // The front checkbox is both checked and enabled only when bottomRowHeight is
                    // above -1.
                    front.setChecked(bottomRowHeight > -1);
                    front.setEnabled(bottomRowHeight > -1);
                }
            }
        }).execute();

        sizeSeekBar = (SeekBar) dialogView.findViewById(R.id.borderWidth);
        alphaSeekBar = (SeekBar) dialogView.findViewById(R.id.transparency);
        backgroundView = dialogView.findViewById(R.id.icon);
        appIconView = dialogView.findViewById(R.id.img_themed);

        circleSize = context.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
        // The border range runs from 0 to twice the wear_icon_circle dimension in pixels.
        sizeSeekBar.setMax(circleSize * 2);
        sizeSeekBar.setProgress(getBorder(circleSize));
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code, such as the setProgress calls here, is ignored, so
                // preferences change only through user drags.
                if (!fromUser)
                    return;
                updateBackground();
                SafeEditor editor = prefs.edit();

                // Saves a general value and a per-pack copy under "border" plus the pack name;
                // with no pack name at all the suffix is empty.
                editor.putIntSafe("border2147483548", progress);
                editor.putIntSafe("border" + prefs.getString("pack2147483548", prefs.getString("pack_def", "")), progress);
                editor.apply();
                ((TextView) dialogView.findViewById(R.id.tBorder)).setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ((TextView) dialogView.findViewById(R.id.icon_dummy)).setText(R.string.border);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((TextView) dialogView.findViewById(R.id.tBorder)).setText(R.string.border);
            }
        });
        alphaSeekBar.setProgress(getTransparency());
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // As with the border bar, changes made from code are not saved.
                if (!fromUser)
                    return;
                updateBackground();
                SafeEditor editor = prefs.edit();
                editor.putIntSafe("transparency2147483548", progress);
                // Like the border, transparency is saved both as a general value and per pack.
                editor.putIntSafe("transparency" + prefs.getString("pack2147483548", prefs.getString("pack_def", "")), progress);
                editor.apply();
                ((TextView) dialogView.findViewById(R.id.tTransparency)).setText(100 - progress * 100 / 255 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ((TextView) dialogView.findViewById(R.id.icon_dummy)).setText(R.string.background);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((TextView) dialogView.findViewById(R.id.tTransparency)).setText(R.string.background);
            }
        });
    }

    public void AutoLayout(MenuItem item) {
        showAutoLayoutDialog("");
    }

    /**
     * A check made while autoLayoutActive is false is undone and opens the auto-layout dialog
     * instead. A check made while it is true saves favourites, stores auto_layout, shows a
     * ProgressBar in the preview and pushes the layout to the watch. Unchecking rebuilds the
     * preview and marks it dirty.
     */
    public void AutoLayoutCheck(View view) {
        if (autoLayoutBox.isChecked()) {
            if (!autoLayoutActive) {
                autoLayoutBox.setChecked(false);
                AutoLayout(null);
            } else {
                // Favourites are saved before the preview views are removed below.
                saveFavorites(true, true);
                SafeEditor editor = prefs.edit();
                editor.putBooleanSafe("auto_layout", autoLayoutBox.isChecked());
                editor.apply();
                // A spinner replaces the preview, and the flags reset so the next refresh rebuilds
                // it from scratch.
                bubbleContainer.removeAllViews();
                bubbleContainer.addView(new ProgressBar(this));
                needsRefresh = dirty = true;
                selectedItem = null;
                busy = false;
                UpdateWatch(null);
            }
            autoLayoutActive = false;
        } else {
            rebuildPreview(false);
            markDirtyAndRefresh();
        }
    }

    public void AutoLock(View view) {
        // The row is identified from the parent of the tapped icon; a negative index means no
        // matching entry, and the tap is ignored.
        int loc = getResizeIndex((View) view.getParent());
        if (loc < 0)
            return;
        AppEntry item = bubbles2.get(loc);
        int id = view.getId();
        // The tapped icon's id decides whether the sticky set or the exit set is used.
        boolean isSticky = id == R.id.auto_sticky;
        // Structural and special entries take no flag; tapping them opens a legend, and the tasker
        // row is hidden when no taskerIcon is loaded.
        if (item.isCloseParen || item.isDivider || item.isPro || item.isTasker || item.isSeparatorLine || item.isFolderEnd) {
            View legend = LayoutInflater.from(this).inflate(R.layout.icon_legend, null);
            if (taskerIcon == null)
                legend.findViewById(R.id.tasker).setVisibility(View.GONE);
            else
                ((ImageView) legend.findViewById(R.id.tasker_icon)).setImageDrawable(taskerIcon);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.intro_show_help)
                    .setView(legend)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            if (item.key.equals("wifi_bubble")) {
                // On API 26 and above without the hotspot plugin, the user is asked to install it,
                // and no preference is written.
                if (Build.VERSION.SDK_INT >= 26 && !BubbleHelper.isPackageInstalled(context, "com.fitc.wifihotspot"))
                    BubbleHelper.showConfirmDialog(context, R.string.plugin_missing, R.string.oreo_hotspot, R.drawable.ic_hotspot, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // setPackage sends the market intent only to the Play Store app;
                                // any failure is caught and shown as a message.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fitc.wifihotspot")).setPackage("com.android.vending"));
                                Toast.makeText(context, R.string.oreo_hotspot_config, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                BubbleHelper.showMessage(WearAppListActivity.this.context, getString(R.string.open_error) + e.getMessage(), rootView);
                            }
                        }
                    });
                else {
                    SafeEditor editor = prefs.edit();
                    // The icon's alpha acts as the current state: below 1 the flag is set to true,
                    // and at full alpha it is set to false.
                    editor.putBooleanSafe("hotspot", view.getAlpha() < 1);
                    editor.apply();
                    if (Build.VERSION.SDK_INT > 25 && view.getAlpha() < 1)
                        BubbleHelper.showMessageRes(context, R.string.oreo_hotspot_config, rootView);
                }
            } else if (item.key.equals("phone2_bubble")) {
                SafeEditor editor = prefs.edit();
                editor.putBooleanSafe("find_phone", view.getAlpha() < 1);
                editor.apply();
            } else {
                if (view.getAlpha() < 1) {
                    (isSticky ? stickyApps : exitApps).add(item.key);
                    if (prefs.getBoolean("layout_tool_tips", true))
                        BubbleHelper.showMessageRes(this, isSticky ? R.string.auto_sticky_note : R.string.auto_exit_note, rootView);
                } else {
                    (isSticky ? stickyApps : exitApps).remove(item.key);
                }
                SafeEditor editor = prefs2.edit();
                // The whole changed set is written to prefs2 under the key that matches the chosen
                // icon.
                editor.putStringSetSafe(isSticky ? "auto_sticky" : "auto_exit", isSticky ? stickyApps : exitApps);
                editor.apply();
            }
            // Runs for every non-legend branch, including the plugin prompt, which does not wait
            // for the dialog to close.
            refreshList();
        }
    }

    /**
     * A plain holder of a bubble's centre, radius and order, with no behaviour of its own.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int order;
    }
}
