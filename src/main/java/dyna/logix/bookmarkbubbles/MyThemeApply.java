/*
 * Lets the user pick which parts of a saved custom theme to apply, or turn the selection into a
 * new wear bubble, and reports the choice as a bitmask result. onCreate reads the "uid" and
 * "fields" extras and turns the fields string into visible checkboxes, market links or hidden
 * rows, one character per box. The hint group headers and box() keep the checkboxes and the
 * apply-all button in step. apply() packs the checked boxes into bits: clock boxes first, then
 * checkIds. The mask either becomes the activity result or goes through createWearIcon to build a
 * bubble that opens in the editor.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MyThemeApply extends SettingsActivityBase {

    /**
     * Order matters: box k here owns bit ThemeApply.clockIds.length + k in the result mask and
     * reads the fields character at that same index.
     */
    static final int checkIds[] = {
            R.id.archive, R.id.favorites, R.id.theme_bubble,
            R.id.font, R.id.layout, R.id.arc_layout, R.id.color, R.id.arc_color,
            R.id.notifications, R.id.words, R.id.arc4show
    };

    /**
     * Set to this in onCreate and used by the listeners; it stays null when onCreate returns
     * early.
     */
    MyThemeApply activity;
    private String logTag = getClass().getSimpleName();
    private String themeUid = null;
    /**
     * True when no box is checked, not when all are; box() sets it and applyAll() reads it.
     */
    boolean allChecked = true;

    public static String createWearIcon(Context context, int card_filter, String themeUid, dyna.logix.bookmarkbubbles.shared.SafePrefs prefs) {
        // The bubble key, e.g. themeUid "123" with filter 5 gives "=1235"; it names the PNG and
        // the size and set preferences.
        String activity = "=" + themeUid + card_filter;
        File of = null;
        FileOutputStream stream = null;
        try {

            of = new File(context.getFilesDir(), "wear_" + activity + ".png");
            stream = new FileOutputStream(of);


            // The source photo is mytheme<uid>.jpg in the files dir, reduced to a 180 by 180
            // square before masking.
            Bitmap bitmap = ThemeApply.scaleAndCrop(BitmapFactory.decodeFile(context.getFilesDir() + "/mytheme" + themeUid + ".jpg"), 180, 180);
            bitmap.setHasAlpha(true);
            // cut the bitmap to a circle, leaving the rest transparent
            Canvas canvas = new Canvas(bitmap);
            Bitmap bitmapMask = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.circle_crop);
            Paint paint = new Paint();
            // DST_OUT erases the bitmap wherever the mask is opaque, so the circle_crop mask must
            // be opaque outside the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(bitmapMask, null, new Rect(0, 0, 180, 180), paint);
            bitmapMask.recycle();

            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
            stream.flush();
            stream.close();
            bitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            // Closing and deleting keeps a half-written PNG from staying behind; a null return
            // tells the caller to stop.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
                of.delete();
            }
            Toast.makeText(context, R.string.open_error, Toast.LENGTH_SHORT).show();
            return null;
        }

        dyna.logix.bookmarkbubbles.shared.SafeEditor editor = prefs.edit();
        // -1 is the fallback size when no default bubble size is stored.
        int size = prefs.getInt("defThemeBubbleSize", -1);
        Set<String> bubbles = new HashSet<>(prefs.getStringSet("setThemeBubbles", new HashSet<String>()));
        // A bubble key seen before keeps its stored size, so recreating the same uid and filter
        // does not reset it. A new key is added to setThemeBubbles with the default size.
        if (bubbles.contains(activity)) {
            size = (int) prefs.getFloat("size." + activity, size);
        } else {
            bubbles.add(activity);
            editor.putFloat("size." + activity, size).putStringSet("setThemeBubbles", bubbles);
        }
        // A positive size resets count0; a size from -19 to 0 resets count1; at -20 or below
        // neither is touched.
        if (size > 0)
            editor.putInt("count0", -1);
        else if (size > -20)
            editor.putInt("count1", -1);

        // The service refresh runs only for sizes above -20, and only while the overlay is shown
        // or ambientMode3 is off.
        if (size > -20 && (DraWearService.overlayShown || !DraWearService.ambientMode3))
            dyna.logix.bookmarkbubbles.shared.SharedUtils.startServiceCompat(context, new Intent(context, DraWearService.class).putExtra("refresh", true));

        editor.apply();

        return activity;

    }

    // first pass checks whether all visible boxes are checked, second pass flips them accordingly
    private void toggleCheckBoxes(int ids[]) {
        // Stays true only if the first pass finds every visible box, in a visible row, checked.
        // The second pass then flips boxes matching it: all checked means uncheck all, otherwise
        // check the unchecked ones.
        boolean sameChecked = true;
        for (int according = 1; according >= 0; according--) {

            for (int id : ids) {
                CheckBox checkBox = (CheckBox) findViewById(id);

                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE
                        && ((View) checkBox.getParent()).getVisibility() == View.VISIBLE) {

                    if (according == 0) {
                        if (sameChecked == checkBox.isChecked())
                            checkBox.setChecked(!checkBox.isChecked());
                    } else if (!checkBox.isChecked()) {
                        sameChecked = false;
                        break;
                    }
                }
            }
        }

        // Re-evaluates whether the apply-all button should show after the flips.
        box(null);
    }
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the number text set in onCreate; a '!' field yields "-31", so it starts
            // with '-'.
            String ver = (String) v.getTag();
            // A negative tag opens NagActivity; any other number opens the market page of the
            // themepack with that suffix.
            if (ver.charAt(0) == '-') {
                startActivity(new Intent(activity, NagActivity.class)
                        .putExtra("cf_arc_layout", R.drawable.arc7));
            } else {
                ThemePackList.launchMarket(activity, "dynalogix.bubblecloud.themepack" + ver);
            }
        }
    };

    /**
     * A null view means apply all: every visible box counts as checked, whatever its state. The
     * R.id.apply button returns the mask; any other button builds a bubble.
     */
    public void apply(final View view) {
        int result = 0;
        int bit = 1;
        for (int id : ThemeApply.clockIds) {
            CheckBox checkBox = (CheckBox) findViewById(id);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE
                    && (checkBox.isChecked() || view == null)) {
                result |= bit;
            }
            bit <<= 1;
        }

        for (int id : checkIds) {
            CheckBox checkBox = (CheckBox) findViewById(id);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE
                    && (checkBox.isChecked() || view == null)) {
                result |= bit;
            }
            bit <<= 1;
        }

        // An empty selection from a button opens a dialog; apply-all checks every visible box and
        // runs apply again with the same view.
        if (view != null && result == 0) {
            new DialogBuilder(this)
                    .setTitle(view.getId() == R.id.apply ? R.string.v965_custom_theme : R.string.v975_create_bubble)
                    .setMessage(R.string.v975_nothing_selected)
                    .setPositiveButton(R.string.apply_all, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int id : ThemeApply.clockIds) {
                                CheckBox checkBox = (CheckBox) findViewById(id);
                                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
                                    checkBox.setChecked(true);
                                }
                            }

                            for (int id : checkIds) {
                                CheckBox checkBox = (CheckBox) findViewById(id);
                                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
                                    checkBox.setChecked(true);
                                }
                            }
                            apply(view);
                            dialog.dismiss();
                        }
                    }).setNeutralButton(R.string.website, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WhatsNew.openUrl(activity, getString(view.getId() == R.id.apply
                            ? R.string.web_custom_themes : R.string.web_theme_bubbles));
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } else if (view != null && view.getId() != R.id.apply) {
            // The returned key is prepended to the comma-separated new_theme_bubbles list and
            // given a title before the editor opens.
            String activity = createWearIcon(this.activity, result, themeUid, prefs);
            if (activity == null) return;

            prefs.edit().putString("new_theme_bubbles", activity + "," + prefs.getString("new_theme_bubbles", ""))
                    .putString("title" + activity, getString(R.string.theme) + dyna.logix.bookmarkbubbles.shared.SharedUtils.themeLabel(activity)).apply();
            DraWearService.suppressBriefly();

            BubbleManager.showEditor(this.activity, new Intent(this.activity, EditBubbleActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("activity", activity)
                    .putExtra("package_name", "mytheme"));
            // -3 tells the caller a bubble was created rather than a theme applied.
            setResult(-3);
            finish();
        } else {
            // With a null view this mask has every visible box set.
            setResult(result);
            finish();
        }
    }

    public void box(View ignored) {
        // Starts true and drops to false at the first checked box, so the apply-all button shows
        // only when nothing is checked.
        allChecked = true;
        for (int id : ThemeApply.clockIds) {
            CheckBox checkBox = (CheckBox) findViewById(id);
            if (checkBox != null && checkBox.isChecked()) {
                allChecked = false;
            }
        }
        for (int id : checkIds) {
            CheckBox checkBox = (CheckBox) findViewById(id);
            if (checkBox != null && checkBox.isChecked()) {
                allChecked = false;
            }
        }
        findViewById(R.id.applyall).setVisibility(allChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * A null view means onCreate found no fields, i.e. a missing theme; in that case each dialog
     * finishes the activity on dismiss.
     */
    public void delete(final View view) {
        // A theme still used by a selected bubble cannot be deleted, and only an info dialog is
        // shown.
        if (dyna.logix.bookmarkbubbles.shared.BubbleThemeLoader.isBubbleSelected(prefs, themeUid)) {
            new DialogBuilder(this).setTitle(view != null ? R.string.v965_delete_theme : R.string.v965_missing_theme)
                    .setMessage(R.string.v975_cannot_delete_theme)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.website, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WhatsNew.openUrl(MyThemeApply.this, getString(R.string.web_theme_bubbles));
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (view == null) {
                                finish();
                            }
                        }
                    })
                    .show();
            return;
        }
        new DialogBuilder(this).setTitle(R.string.v965_delete_theme)
                .setMessage(view != null ? R.string.v965_delete_theme_hint : R.string.v965_missing_theme)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_OK tells the caller to delete the theme.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (view == null) {
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * Each header or column view toggles its own group of boxes through toggleCheckBoxes.
     */
    public void hint(View view) {
        switch (view.getId()) {
            case R.id.group_bg:
                toggleCheckBoxes(new int[]{
                        R.id.archive, R.id.favorites, R.id.theme_bubble, R.id.color, R.id.layout, R.id.arc_color, R.id.arc_layout
                });
                break;
            case R.id.group_clock:
                toggleCheckBoxes(new int[]{
                        R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand,
                        R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient
                });
                break;
            case R.id.col_arc:
                toggleCheckBoxes(new int[]{
                        R.id.archive, R.id.arc_color, R.id.arc_layout
                });
                break;
            case R.id.col_active:
                toggleCheckBoxes(new int[]{
                        R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand
                });
                break;
            case R.id.col_fav:
                toggleCheckBoxes(new int[]{
                        R.id.favorites, R.id.theme_bubble, R.id.color, R.id.layout
                });
                break;
            case R.id.col_inactive:
                toggleCheckBoxes(new int[]{
                        R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient
                });
                break;
            case R.id.progressBar:
                toggleCheckBoxes(new int[]{
                        R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient
                });
        }

    }

    public void license(View view) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm");
            // The uid is read as epoch milliseconds after adding a leading 1 and four zeros, e.g.
            // "23456789" gives 1234567890000. A uid that is not numeric makes parseLong throw, and
            // no dialog appears.
            new DialogBuilder(this).setTitle(R.string.v965_aquired)
                    .setMessage(sdf.format(new Date(Long.parseLong("1" + themeUid + "0000"))))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception ignored) {
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String fields = null;
        if (intent != null) {
            themeUid = intent.getStringExtra("uid");
            fields = intent.getStringExtra("fields");
        }
        // With no fields the theme is treated as missing, and the delete dialog is offered.
        if (fields == null) {
            delete(null);
            return;
        }

        if (themeUid == null) {
            finish();
            return;
        }

        activity = this;

        setContentView(R.layout.my_theme_apply);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        View last = null;
        String ver = null;
        // Character i maps to clockIds[i], then to checkIds. '+' keeps the box usable. '-' hides
        // it and maybe its row. Any other character swaps the box for a store link.
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '+') continue;

            CheckBox checkBox = (CheckBox) findViewById((i < ThemeApply.clockIds.length) ? ThemeApply.clockIds[i] : checkIds[i - ThemeApply.clockIds.length]);
            ViewGroup parent = (ViewGroup) checkBox.getParent();
            // Hidden boxes stay INVISIBLE, not GONE, so they keep their space; apply() ignores
            // them.
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setEnabled(false);

            if (c == '-') {
                boolean hideGroup = true;
                int count = parent.getChildCount();
                // Child 0 is skipped as the row label; the row is removed only when no other child
                // is still visible.
                for (int chi = 1; chi < count; chi++) {
                    if (parent.getChildAt(chi).getVisibility() == View.VISIBLE) {
                        hideGroup = false;
                        break;
                    }
                }
                if (hideGroup) {
                    parent.setVisibility(View.GONE);
                }
                continue;
            }

            int before = parent.indexOfChild(checkBox);
            ViewGroup.LayoutParams params = checkBox.getLayoutParams();
            parent.removeView(checkBox);

            TextView text = new TextView(this);
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.google_play_store, 0, 0, 0);
            text.setTextColor(Color.WHITE);
            // The number is the character code minus 64, e.g. 'C' shows 3; '!' shows "Pro".
            text.setText(c == '!' ? "Pro" : "" + (c - 64));
            // The last replaced field's number is kept in ver for the missing-pack banner.
            text.setTag(ver = "" + (c - 64));
            text.setGravity(Gravity.CENTER);
            text.setBackgroundResource(R.drawable.ripple);
            text.setLayoutParams(params);
            text.setOnClickListener(itemClickListener);

            parent.addView(text, before);
        }

        // Any replaced field shows the banner; a click on it goes to the last field's pack.
        if (ver != null) {
            View des = findViewById(R.id.missing);
            des.setVisibility(View.VISIBLE);
            des.setTag(ver);
            des.setOnClickListener(itemClickListener);
        }

        // Children with a tag act as section headers. A header is hidden when the next header
        // arrives with no visible untagged row between them.
        ViewGroup table = (TableLayout) findViewById(R.id.table);
        boolean visible = false;
        int count = table.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = table.getChildAt(i);
            if (child.getTag() != null) {
                if (visible) {
                    last.setVisibility(View.GONE);
                }
                visible = true;
                last = child;
            } else if (child.getVisibility() == View.VISIBLE) {
                visible = false;
            }
        }
    }

    /**
     * -2 asks the caller to update the theme.
     */
    public void update(View view) {
        setResult(-2);
        finish();
    }

    /**
     * When nothing is checked, a null view makes apply() take every visible box.
     */
    public void applyAll(View view) {
        apply(allChecked ? null : view);
    }
}
