// Stand-in for the Wear OS platform class android.support.wearable.complications.ComplicationProviderService
// (not served by any package registry), written from its callers in this app.
// No system binds to it here: ProviderUpdateRequester makes the provider and calls it.
package android.support.wearable.complications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    public static final String METADATA_KEY_SUPPORTED_TYPES =
            "android.support.wearable.complications.SUPPORTED_TYPES";

    private static final String[] TYPE_NAMES = {"SHORT_TEXT", "LONG_TEXT", "RANGED_VALUE", "ICON", "SMALL_IMAGE", "LARGE_IMAGE"};
    private static final int[] TYPES = {ComplicationData.TYPE_SHORT_TEXT, ComplicationData.TYPE_LONG_TEXT,
            ComplicationData.TYPE_RANGED_VALUE, ComplicationData.TYPE_ICON, ComplicationData.TYPE_SMALL_IMAGE,
            ComplicationData.TYPE_LARGE_IMAGE};

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public void onComplicationDeactivated(int complicationId) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }

    /** The types a provider names in its manifest meta-data, e.g. "ICON,SMALL_IMAGE". */
    static int[] supportedTypes(ServiceInfo info) {
        String list = info.metaData == null ? null : info.metaData.getString(METADATA_KEY_SUPPORTED_TYPES);
        if (list == null) return new int[0];
        String[] names = list.split(",");
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++)
            for (int j = 0; j < TYPE_NAMES.length; j++)
                if (TYPE_NAMES[j].equals(names[i].trim())) types[i] = TYPES[j];
        return types;
    }
}
