/*
 * Lists installed theme-pack apps, plus placeholders for packs not yet installed, in the user's
 * last-used order, and offers resets of the watch face theme. onCreate picks a layout from
 * cf_shrink_undo bits that undo and myThemes set. Once the stub inflates, each installed pack
 * becomes an icon that launches it, and each missing pack becomes an icon that opens the store
 * through launchMarket. A click calls saveThemeOrder, which moves that pack to the front of the
 * theme_order pref read on the next inflation. defaults and toggleFont change prefs, then restart
 * DraWearService with a refresh request and show a preview overlay.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;

import com.google.android.wearable.intent.RemoteIntent;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class ThemePackList extends BaseActivity {
    /**
     * Holds this activity so the anonymous listeners can pass it where a Context or Activity is
     * needed.
     */
    private ThemePackList themePackList;
    private WatchViewStub watchViewStub;
    /**
     * Comma-delimited pack ids with a leading comma and each id followed by a comma, e.g.
     * ",3,0,5,", so one id can be matched as ",id,".
     */
    String themeOrder;
    LinearLayout frameLayout;
    private PackageManager packageManager;
    /**
     * Cleared on destroy only if it still points to this instance, so an older instance's teardown
     * does not clear a newer one.
     */
    public static Activity activeInstance;
    private String logTag = getClass().getSimpleName();

    private View.OnClickListener packClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) { // handle choice
            DraWearService.suppressBriefly();
            try {
                // The tag holds the package name set in onLayoutInflated; a pack without a launch
                // intent throws here, is caught, and its order is not saved.
                startActivity(packageManager.getLaunchIntentForPackage((String) view.getTag()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                saveThemeOrder(view.getId());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) { // handle choice
            // The tag is the placeholder position as a string, e.g. "7" gives
            // dynalogix.bubblecloud.themepack7.
            String packageId = "dynalogix.bubblecloud.themepack" + view.getTag();
            // Case 1 falls through into case 2, so the order is saved whenever the store opened on
            // the watch or the phone, and only the watch case closes this list; 0 changes nothing.
            switch (launchMarket(themePackList, packageId)) {
                default:
                    break;
                case 1: // store opened on the watch
                    finish();
                case 2: // sent to the phone
                    saveThemeOrder(view.getId());

                    break;
            }
        }
    };

    public void saveThemeOrder(int clickedId) {
        // Puts clickedId first, keeps 0 right after it when 0 is present, then the old order minus
        // clickedId and 0. Example: themeOrder ",3,0,5," and a click on 5 gives ",5" + ",0" +
        // ",3," = ",5,0,3,"; a click on 0 gives ",0,3,5,". Only the pref changes; the themeOrder
        // field is reread on the next inflation.
        prefs.edit().putString("theme_order", "," + clickedId + (clickedId != 0 && themeOrder.contains(",0,") ? ",0" :"") + themeOrder.replace("," + clickedId + ",", ",").replace(",,", ",").replace(",0,", ",").replace(",,", ",")).apply();
    }

    /**
     * The positive choice also deletes the stored icon files and zeroes their piece_ entries
     * before a full reset; the neutral choice resets fonts only.
     */
    public void defaults(View view) {
        new DialogBuilder(this).setMessage(R.string.detheme).setPositiveButton(R.string.restored, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File dir = getFilesDir();
                SafeEditor myEdit = prefs.edit();
                for (String file : SharedUtils.iconFileNames) {
                    new File(dir, file).delete();
                    myEdit.putLong("piece_" + file, 0);
                }
                myEdit.apply();
                resetPrefs(true);
            }
        }).setNeutralButton(R.string.font_only, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetPrefs(false);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    private void resetPrefs(boolean full) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SafeEditor editor = prefs.edit();
        // Full reset: color and clock prefs take SettingsClock defaults, custom theme color and
        // size keys and per-slot info keys 1 to 6 are removed, and layout prefs get fixed values.
        if (full) {
            SettingsClock.initThemeTables();
            for (int i = 0; i < SettingsClock.colorViewIds.length; i++)
                editor.putInt(SettingsClock.colorPrefKeys[i], SettingsClock.colorDefaults[i]);

            for (int i = 0; i < SettingsClock.clockPrefKeys.length; i++)
                editor.putInt(SettingsClock.clockPrefKeys[i], SettingsClock.clockPrefDefaults[i]);

            for (String key : MyThemes.colorKeys)
                editor.remove(key);

            for (String key : MyThemes.sizeKeys)
                editor.remove(key);

            for (int i = 1; i < 7; i++)
                editor
                        .remove("info_color" + i)
                        .remove("info_color2" + i)
                        .remove("info_color_amb" + i)
                        .remove("info_color_amb2" + i)
                        .remove("info_size" + i)
                        .remove("info_shift" + i)
                        .remove("info_shift20" + i)
                        .remove("info_shift18" + i)
                        .remove("info_shift1" + i);

            // The cf_gap values scale with screen height, e.g. 450 px / 29 = 15.
            editor
                    .remove("info_shift")
                    .remove("info_size")
                    .putInt("bg_image_fav", 0)
                    .putInt("bg_image_arc", 0)
                    .putInt("bg_favorites", Color.BLACK)
                    .putInt("bg_archive", Color.BLACK)

                    .putInt("cf_fav_layout", 2)
                    .putInt("cf_margin", 8)
                    .putInt("cf_marginclock", 8)
                    .putInt("cf_arc_layout", 9)
                    .putInt("cf_margin_arc", 8)
                    .putInt("cf_gap_arc", metrics.heightPixels / 29)
                    .putInt("cf_gap_fav", metrics.heightPixels / 29)
                    .putInt("cf_size_variance", 2)
                    .putInt("cf_size_variance_arc", 2)
                    .putInt("cf_archive_labels", 0)
                    .putInt("cf_sort_archive", 0)
                    .putInt("cf_label_color", Color.WHITE)
                    .putInt("cf_merge_pages", 1)
                    .putInt("cf_uniform_amb_type", 4)
                    .putInt("cf_uniform_color", 0xffffff)
                    .putInt("cf_uniform_color_amb", 0xffffff)

                    .putBoolean("always_hollow", false)
                    .putBoolean("no_bubbles", false)
                    .putBoolean("always_hollow_arc", false)
                    .putBoolean("no_bubbles_arc", false)

                    .putBoolean("ambient_mode", true)
                    .putBoolean("oled", false)

                    .putBoolean("full_clock_ambient", false)

                    .putBoolean("clock_edited", true)


            ;
        }

        // clearFontPrefs calls apply on this same editor, so it also commits every full-reset
        // change above; resetPrefs has no apply of its own.
        clearFontPrefs(editor);

        try {
            // Rebuilds the face state from the new prefs; if that throws, bubbleAngles is cleared
            // instead.
            DraWearService.watchFaceState.startupRunnable.run();
        } catch (Exception e) {
            e.printStackTrace();
            DraWearService.bubbleAngles = null;
        }
        refreshPreview();
    }

    public static void clearFontPrefs(SafeEditor editor) {
        editor.putString("font", null)
                .putString("rfont", null)
                .putString("lfont", null)
                .putString("pack", null)
                .putInt("cf_outline", 3)
                .putInt("cf_words", 0)
                .putInt("cf_light_spacing", -80)
                .apply();
    }

    /**
     * Tries the store app on the watch first; if that throws, the same intent goes to the paired
     * phone via RemoteIntent with a toast. Returns 1 for the watch, 2 for the phone, 0 when both
     * throw.
     */
    public static int launchMarket(Context context, String packageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("market://details?id=" + packageId))
                .setPackage("com.android.vending");
        try {
            DraWearService.suppressBriefly();
            context.startActivity(intent);
            return 1;
        } catch (Exception e) {
            try {
                RemoteIntent.startRemoteActivity(context, intent, null);
                Toast.makeText(context, R.string.phone_app, Toast.LENGTH_SHORT).show();
                return 2;
            } catch (Exception ex) {
            }
        }
        return 0;
    }

    /**
     * Asks DraWearService to refresh, shows the preview overlay, then relaunches this list with
     * CLEAR_TOP.
     */
    public void refreshPreview() {
        DraWearService.suppressBriefly();
        DraWearService.busy = true;
        Intent serviceIntent = new Intent(this, DraWearService.class);
        serviceIntent.putExtra("refresh", true);
        SharedUtils.startServiceCompat(this, serviceIntent);
        DraWearService.showOverlay(themePackList, R.string.preview, 0);
        startActivity(new Intent(this, ThemePackList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themePackList = this;
        activeInstance = this;
        ThemeApply.isStandalone = false;
        // cf_shrink_undo is a bit set where undo sets 1 and myThemes sets 2, so the side-by-side
        // layout appears only after both were used (value 3).
        setContentView((prefs.getInt("cf_shrink_undo", 0) == 3) ? R.layout.activity_theme_pack_list_sbs : R.layout.activity_theme_pack_list);
        WatchViewStub stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            int[] packResIds;
            int dim;

            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                watchViewStub = stub;
                scrollView = (ScrollView) watchViewStub.findViewById(R.id.scroll);
                // The undo button shows only when an undo_theme entry exists; onResume repeats
                // this check.
                watchViewStub.findViewById(R.id.undo).setVisibility(prefs.contains("undo_theme") ? View.VISIBLE : View.GONE);

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                packageManager = getPackageManager();
                java.util.List<ResolveInfo> launchables = packageManager.queryIntentActivities(intent, 65536);
                DraWearService.cacheScreenSize(themePackList);
                // Icons are square at two thirds of the screen height, e.g. 450 px gives 300 px.
                dim = DraWearService.screenSize.y * 2 / 3;

                // One placeholder per pack number 0 to 14; entries for installed packs are zeroed
                // below so addPackIcon skips them.
                packResIds = new int[]{
                        R.drawable.pack0, R.drawable.pack1, R.drawable.pack2, R.drawable.pack3, R.drawable.pack4,
                        R.drawable.pack5, R.drawable.pack6, R.drawable.pack7, R.drawable.pack8, R.drawable.pack9,
                        R.drawable.pack10, R.drawable.pack11, R.drawable.pack12, R.drawable.pack13, R.drawable.pack14
                };

                themeOrder = prefs.getString("theme_order", "");
                // The leading comma lets the first id match the ",id," pattern.
                if (!themeOrder.startsWith(","))
                    themeOrder = "," + themeOrder;

                frameLayout = watchViewStub.findViewById(R.id.frame);
                for (ResolveInfo candidate : launchables) {
                    if (candidate == null)
                        continue;
                    String pack = candidate.activityInfo.packageName;
                    if (pack != null && pack.startsWith("dynalogix.bubblecloud.themepack")) {
                        final ImageView icon = new ImageView(themePackList);
                        icon.setImageDrawable(candidate.activityInfo.loadIcon(packageManager));
                        icon.setTag(candidate.activityInfo.packageName);
                        icon.setBackgroundResource(R.drawable.ripple);
                        icon.setLayoutParams(new ViewGroup.LayoutParams(dim, dim));
                        icon.setPadding(16, 16, 16, 16);
                        icon.setOnClickListener(packClickListener);

                        int id = 0;
                        try {
                            // The prefix "dynalogix.bubblecloud.themepack" is 31 characters, so
                            // the rest is the pack number, e.g. ...themepack7 gives 7. A
                            // non-numeric suffix leaves id 0; a number above 14 keeps its id, and
                            // only the array write fails; both cases are caught.
                            id = Integer.parseInt(candidate.activityInfo.packageName.substring(31));
                            packResIds[id] = 0;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        icon.setId(id);

                        // Packs not yet in the order are appended at its end.
                        if (!themeOrder.contains("," + id + ","))
                            themeOrder += id + ",";

                        frameLayout.addView(icon);
                    }
                }

                // move packs in order and store/restore on top
                for (String id : themeOrder.split(","))
                    try {
                        // bringToFront moves a child to the end of the layout, so walking the
                        // order leaves the packs in theme_order sequence, followed by restore and
                        // store; empty tokens and ids without a view throw and are skipped.
                        watchViewStub.findViewById(Integer.parseInt(id)).bringToFront();

                    } catch (Exception e) {
                    }

                watchViewStub.findViewById(R.id.restore).bringToFront();
                watchViewStub.findViewById(R.id.store).bringToFront();

                // Placeholders for missing packs are appended after all of those, 0 first and then
                // 14 down to 1.
                addPackIcon(0); // 0 first, then count down
                for (int i = packResIds.length - 1; i > 0; i--)
                    addPackIcon(i);

                ((Switch) watchViewStub.findViewById(R.id.font)).setChecked(prefs.getBoolean("use_font", false));
            }

            private void addPackIcon(int position) {
                if (packResIds[position] == 0)
                    return;

                ImageView icon = new ImageView(themePackList);
                icon.setImageResource(packResIds[position]);
                icon.setTag("" + position);
                icon.setId(position);
                icon.setBackgroundResource(R.drawable.ripple);
                icon.setLayoutParams(new ViewGroup.LayoutParams(dim, dim));
                icon.setPadding(16, 16, 16, 16);

                icon.setOnClickListener(marketClickListener);

                frameLayout.addView(icon);
                // The store view shows only if at least one placeholder was added.
                watchViewStub.findViewById(R.id.store).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the stub has inflated; rechecking here updates the undo button after
        // returning from MyThemes.
        if (watchViewStub != null)
            watchViewStub.findViewById(R.id.undo).setVisibility(prefs.contains("undo_theme") ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }

    public void toggleFont(View view) {
        prefs.edit().putBoolean("use_font", ((Switch) view).isChecked()).apply();
        // Same refresh as refreshPreview, but it also passes keep_panel and does not relaunch this
        // activity.
        DraWearService.busy = true;
        Intent serviceIntent = new Intent(this, DraWearService.class);
        serviceIntent.putExtra("refresh", true).putExtra("keep_panel", true);
        SharedUtils.startServiceCompat(this, serviceIntent);
        DraWearService.showOverlay(themePackList, R.string.preview, 0);
    }

    public void undo(View view) {
        DraWearService.busy = true;
        startActivity(new Intent(this, MyThemes.class).putExtra("command", "/mythundo"));
        // Sets bit 1 of cf_shrink_undo, which onCreate reads to choose the layout.
        prefs.edit().putInt("cf_shrink_undo", 1 | prefs.getInt("cf_shrink_undo", 0)).apply();
    }

    public void exit(View view) {
        finish();
    }

    public void myThemes(View view) {
        startActivity(new Intent(this, MyThemes.class));
        // Sets bit 2 of cf_shrink_undo, which onCreate reads to choose the layout.
        prefs.edit().putInt("cf_shrink_undo", prefs.getInt("cf_shrink_undo", 0) | 2).apply();
    }
}
