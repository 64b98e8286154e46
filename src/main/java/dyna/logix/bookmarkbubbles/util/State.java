/*
 * Receives broadcasts and copies two boolean extras into the default preferences. broadcastIntent
 * addresses an intent to the receiver of this class name in the widgets package, and targetClasses
 * lists widget provider and folder-creation component classes.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.ShareWWW;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class State extends BroadcastReceiver {

    Context context;
    public static final Class[] targetClasses = new Class[]{
            MyWidgetProvider.class ,MyAppsWidgetProvider.class , MyContactsWidgetProvider.class
            , ShareWWW.class, CreateAppsFolder.class, CreateContactsFolder.class, CreateBookmarkFolder.class};

    /**
     * The first send carries FLAG_INCLUDE_STOPPED_PACKAGES so a package that was never launched
     * still receives it, replacing any flags already set; if that send throws, the intent is
     * resent as is. Other failures are only printed.
     */
    public static void broadcastIntent(Context context, Intent intent) {
        try {
            intent.setComponent(new ComponentName("dyna.logix.bookmarkbubbles.widgets", "dyna.logix.bookmarkbubbles.util.State"));
            try{ context.sendBroadcast(intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
            }  catch (Exception e) {
                context.sendBroadcast(intent);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Only extras that are present are written, so a missing extra leaves its stored value alone;
     * a null intent writes nothing.
     */
    public static void saveExtrasToPrefs(Intent intent, SafePrefs prefs){
        if(intent == null) return;
        SafeEditor edit = prefs.edit();
        if (intent.hasExtra("widgetIAP")) edit.putBooleanSafe("widgetIAP", intent.getBooleanExtra("widgetIAP",false));
        if (intent.hasExtra("widgetWidgets")) edit.putBooleanSafe("widgetWidgets", intent.getBooleanExtra("widgetWidgets",false));
        edit.apply();
    }

    public State() {
        final String TAG = getClass().getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        saveExtrasToPrefs(intent,SafePrefs.ofDefault(context));
    }

    /**
     * Returns the same intent unchanged; prefs is not read.
     */
    public static Intent passIntent(SafePrefs prefs, Intent intent) {
        return intent;
    }
}
