/*
 * Fills a spinner with the installed icon packs and reports which one the user picks.
 * doInBackground builds two parallel lists off the main thread: labels for display and
 * packageNames holding the package behind each label at the same index. onPostExecute, which runs
 * after it, binds the labels to the spinner and selects the row of currentPackage. Each pick
 * writes the package into the static selectedPackage and then runs onSelected. The last row is a
 * download entry that opens a web page and finishes the activity instead.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dyna.logix.bookmarkbubbles.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class IconPackLoader extends AsyncTask<Void, Void, Void> {
    /**
     * Shared with the code behind onSelected: null for the no-pack row, "x" for the download row,
     * otherwise a package name.
     */
    public static String selectedPackage;

    private final Spinner spinner;
    private final Activity activity;
    private final Runnable onSelected;

    boolean darkTheme = false;
    private final String currentPackage;
    /**
     * labels and packageNames must stay the same length with matching indexes, because a spinner
     * position is used directly as an index into packageNames.
     */
    private List<String> labels;
    private List<String> packageNames;

    public IconPackLoader(Spinner spinner, Activity activity, boolean themeDark, String currentPackage, Runnable onSelected) {
        this.spinner = spinner;
        this.activity = activity;
        this.currentPackage = currentPackage;
        this.onSelected = onSelected;
        this.darkTheme = themeDark;
    }
    /**
     * Stays 0, the no-pack row, when currentPackage is not found among the results.
     */
    private int selectedIndex;

    @Override
    protected Void doInBackground(Void... voids) {
        selectedIndex = 0;
        final PackageManager packageManager = activity.getPackageManager();

        labels = new LinkedList<>();
        packageNames = new LinkedList<>();
        labels.add(activity.getResources().getString(R.string.no_icon_pack));
        packageNames.add(null);

        for (String category : LauncherConstants.themePackages) {
            List<ResolveInfo> infos = packageManager
                    .queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.GET_META_DATA);
            // Sorting by label happens only while the list holds nothing but the no-pack row, so
            // only the first category that returns anything is alphabetised; later results keep
            // the order the package manager returns.
            if (labels.size() < 2) {
                Collections.sort(infos, new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo a, ResolveInfo b) {
                        return a.loadLabel(packageManager).toString().compareToIgnoreCase(b.loadLabel(packageManager).toString());
                    }
                });
            }
            for (ResolveInfo info : infos) {
                // A package that answers several categories or actions appears once, at its first
                // position, and that position is the one selectedIndex can point to.
                if (!packageNames.contains(info.activityInfo.packageName)) {
                    packageNames.add(info.activityInfo.packageName);
                    labels.add(info.loadLabel(packageManager).toString());
                    if (info.activityInfo.packageName.equals(currentPackage)) {
                        selectedIndex = labels.size() - 1;
                    }
                }
            }
        }
        // Packages found only through these actions are added after all category results,
        // unsorted.
        for (final String action : LauncherConstants.themeActions) {
            for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
                if (!packageNames.contains(info.activityInfo.packageName)) {
                    packageNames.add(info.activityInfo.packageName);
                    labels.add(info.loadLabel(packageManager).toString());
                    if (info.activityInfo.packageName.equals(currentPackage)) {
                        selectedIndex = labels.size() - 1;
                    }
                }
            }
        }
        // "x" marks the entry that opens the icon pack download page
        packageNames.add("x");
        labels.add(activity.getResources().getString(R.string.icon_pack_play));

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, darkTheme ? R.layout.tasker_tasklist_item_selected_darkable : R.layout.tasker_tasklist_item_selected, labels);
        adapter.setDropDownViewResource(darkTheme ? R.layout.tasker_tasklist_item_darkable : R.layout.tasker_tasklist_item);
        spinner.setAdapter(adapter);
        // Works because the lists were filled in doInBackground, which completes before this
        // method runs.
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedPackage = packageNames.get(position);
                        if ("x".equals(selectedPackage)) {
                            Uri uri = Uri.parse("https://icons.example/category/free-icon-packs/");

                            // If no activity can open the page, the exception is swallowed and
                            // control falls through to onSelected with selectedPackage still "x".
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                activity.startActivity(intent);
                                activity.finish();
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                        onSelected.run();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        super.onPostExecute(aVoid);
    }
}
