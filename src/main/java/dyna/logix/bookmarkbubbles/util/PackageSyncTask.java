/*
 * Decides which of two companion packages, the app's own ".key" package or the summary package,
 * should switch on a set of features, tells each installed one by broadcast, and records whether a
 * note about the missing helper should be shown. doInBackground reads two preference stores,
 * checks installed version codes, picks a "+" or "-" mode for each package, sends the broadcasts
 * and writes "get_helper_note". onPostExecute then runs the optional callback. packageName is set
 * in doInBackground before sendBroadcastTo reads it.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class PackageSyncTask extends AsyncTask<Void, Void, Void> {


    Runnable callback = null;
    Context context;

    public PackageSyncTask(Context context, Runnable callback) {
        this.callback = callback;
        this.context = context;

    }

    private String packageName;
    /**
     * Sends one "dyna.set" broadcast limited to targetPackage, with three extras whose keys end in
     * the mode and whose values are this app's package name, e.g. "pw+" mapped to the own package.
     * Stopped packages are included so a companion that was never opened still receives it;
     * failures are only printed.
     */
    private void sendBroadcastTo(String targetPackage, String enabled) {
        try {
            context.sendBroadcast( new Intent("dyna.set").setPackage(targetPackage).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    .putExtra("pw"+enabled, packageName)
                    .putExtra("wf"+enabled, packageName)
                    .putExtra("rng"+enabled, packageName)


            );
        }catch (Exception e){e.printStackTrace(); }
    }



    @Override
    protected Void doInBackground(Void... params) {




        final SafePrefs prefs = SafePrefs.ofDefault(context);
        final SafePrefs prefs2 = SafePrefs.ofApp(context);

        // Helper features are wanted when the watch face is active or "edge" is not 0, and at
        // least one of the wifi or ring-mode bubbles has a nonzero size.
        boolean getHelper =  (prefs.getBoolean("watch_face_active", false)  || prefs.getInt("edge", 1) != 0)
                && ( prefs2.getInt("size.wifi_bubble",1)!=0 ||  prefs2.getInt("size.ringmode_bubble", 0)!=0);
        boolean hasHelper = false, hasSummary = false;
        boolean showHelperNote = false;
        String helperMode = "+";
        String summaryMode = "-";
        final PackageManager pm = context.getPackageManager();
        packageName = context.getPackageName();
        final String KEY_PACKAGE = packageName+".key";
        // A missing package throws, which leaves hasHelper false; an installed one counts only
        // when its version code is above a fixed threshold.
        try{final PackageInfo info =  pm.getPackageInfo(KEY_PACKAGE, PackageManager.GET_META_DATA);
            hasHelper = info.versionCode> 0x01dc;
        } catch (Exception ignored) {}
        try{final PackageInfo info2 =  pm.getPackageInfo("dyna.logix.summary", PackageManager.GET_META_DATA);
            hasSummary = info2.versionCode> 0x006d;
        } catch (Exception ignored) {}
        // Trace: if wanted, with no helper but a summary present, summary gets "+" and helper "-";
        // if wanted with neither present, the note is flagged; if the helper is present, it keeps
        // "+" only when wanted.
        if (getHelper) {
            if (!hasHelper){
                if (hasSummary) {
                    summaryMode = "+";
                    helperMode = "-";

                } else { showHelperNote = true; helperMode = "-";
                }
            }
        } else  helperMode = "-";

        // Only installed packages are told; a missing one gets no broadcast.
        if (hasHelper) sendBroadcastTo(KEY_PACKAGE,helperMode);
        if (hasSummary) sendBroadcastTo("dyna.logix.summary",summaryMode);

        SafeEditor e = prefs.edit();
        e.putBooleanSafe("get_helper_note", showHelperNote);
        e.apply();

        return null;
    }

    @Override
    protected void onPostExecute(final Void nothing) {
        // The callback, when given, runs after the preference write has been queued in
        // doInBackground.
        final Runnable callback = this.callback;
        if(callback!=null) {
            callback.run();
        }
        super.onPostExecute(nothing);
    }
}
