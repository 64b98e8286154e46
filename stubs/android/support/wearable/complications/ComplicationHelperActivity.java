// Stand-in for the Wear OS platform class android.support.wearable.complications.ComplicationHelperActivity
// (not served by any package registry), written from its callers in this app.
// There is no chooser screen: the first provider service on the device that declares one of the
// asked-for types is chosen for the complication id (recorded in ComplicationManager's host record)
// and the result is RESULT_OK; with none, RESULT_CANCELED.
package android.support.wearable.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

public class ComplicationHelperActivity extends Activity {
    private static final String EXTRA_WATCH_FACE = "android.support.wearable.complications.EXTRA_WATCH_FACE_COMPONENT_NAME";
    private static final String EXTRA_COMPLICATION_ID = "android.support.wearable.complications.EXTRA_COMPLICATION_ID";
    private static final String EXTRA_SUPPORTED_TYPES = "android.support.wearable.complications.EXTRA_SUPPORTED_TYPES";

    public static Intent createProviderChooserHelperIntent(Context context, ComponentName watchFace,
                                                           int watchFaceComplicationId, int... supportedTypes) {
        return new Intent(context, ComplicationHelperActivity.class)
                .putExtra(EXTRA_WATCH_FACE, watchFace)
                .putExtra(EXTRA_COMPLICATION_ID, watchFaceComplicationId)
                .putExtra(EXTRA_SUPPORTED_TYPES, supportedTypes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra(EXTRA_COMPLICATION_ID, 0);
        int[] wanted = getIntent().getIntArrayExtra(EXTRA_SUPPORTED_TYPES);
        setResult(RESULT_CANCELED);
        if (wanted != null)
            choose:
            for (ResolveInfo ri : getPackageManager().queryIntentServices(
                    new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST), PackageManager.GET_META_DATA)) {
                ServiceInfo si = ri.serviceInfo;
                int[] supported = ComplicationProviderService.supportedTypes(si);
                for (int type : wanted)
                    for (int s : supported)
                        if (s == type) {
                            ComplicationManager.Slot slot = ComplicationManager.slot(id);
                            slot.provider = new ComponentName(si.packageName, si.name);
                            slot.type = type;
                            slot.data = null;
                            setResult(RESULT_OK);
                            break choose;
                        }
            }
        finish();
    }
}
