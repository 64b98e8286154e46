package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * Before Android 8 the contact widgets are refreshed by an alarm that starts this service; from
 * Android 8 on ContactUpdaterJobService does the same as a job. Refreshes all contact widgets in one
 * pass, then stops.
 */
public class ContactUpdaterService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
        ComponentName thisWidget = new ComponentName(this, MyContactsWidgetProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        new MyContactsWidgetProvider().onUpdate(getApplicationContext(), manager, appWidgetIds);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
