// Stand-in for the Wear OS platform class android.support.wearable.complications.ProviderInfoRetriever
// (not served by any package registry), written from its callers in this app.
// It answers from the stand-in host's record (ComplicationManager): the provider chosen for each id,
// described from the package manager, or null where none was chosen. The callback is one-method
// (an interface here, not an abstract class) because a caller passes a lambda.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;

public class ProviderInfoRetriever {
    private final Context context;
    private final Executor executor;

    public interface OnProviderInfoReceivedCallback {
        void onProviderInfoReceived(int watchFaceComplicationId, ComplicationProviderInfo info);
    }

    public ProviderInfoRetriever(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    public void init() {
    }

    public void release() {
    }

    /** Complication ids are one set here, whatever the watch face. */
    public void retrieveProviderInfo(final OnProviderInfoReceivedCallback callback, ComponentName watchFaceComponent,
                                     final int... watchFaceComplicationIds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int id : watchFaceComplicationIds)
                    callback.onProviderInfoReceived(id, infoFor(id));
            }
        });
    }

    private ComplicationProviderInfo infoFor(int id) {
        ComplicationManager.Slot slot = ComplicationManager.slot(id);
        if (slot.provider == null) return null;
        PackageManager pm = context.getPackageManager();
        try {
            ServiceInfo si = pm.getServiceInfo(slot.provider, 0);
            return new ComplicationProviderInfo(si.applicationInfo.loadLabel(pm).toString(),
                    si.loadLabel(pm).toString(), Icon.createWithResource(si.packageName, si.getIconResource()),
                    slot.type);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
