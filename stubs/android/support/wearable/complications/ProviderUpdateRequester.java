// Stand-in for the Wear OS platform class android.support.wearable.complications.ProviderUpdateRequester
// (not served by any package registry), written from its callers in this app.
// With no system to ask, it makes the provider service named by the ComponentName itself and calls
// its onComplicationUpdate with a ComplicationManager, which keeps the data sent.
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public class ProviderUpdateRequester {
    private final Context context;
    private final ComponentName providerComponent;

    public ProviderUpdateRequester(Context context, ComponentName providerComponent) {
        this.context = context.getApplicationContext();
        this.providerComponent = providerComponent;
    }

    /** Updates every complication id whose chosen provider is this one. */
    public void requestUpdateAll() {
        List<Integer> ids = ComplicationManager.idsOf(providerComponent);
        int[] array = new int[ids.size()];
        for (int i = 0; i < array.length; i++) array[i] = ids.get(i);
        requestUpdate(array);
    }

    /**
     * Calls the provider for each id, with the type the id was chosen for or last sent; an id that
     * has neither gets the first type the provider's manifest entry names.
     */
    public void requestUpdate(int... providerComplicationIds) {
        if (providerComplicationIds.length == 0) return;
        ComplicationProviderService service;
        int[] supported;
        try {
            service = (ComplicationProviderService) Class.forName(providerComponent.getClassName())
                    .getDeclaredConstructor().newInstance();
            supported = ComplicationProviderService.supportedTypes(context.getPackageManager()
                    .getServiceInfo(providerComponent, PackageManager.GET_META_DATA));
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("no complication provider " + providerComponent, e);
        }
        service.attach(context);
        service.onCreate();
        ComplicationManager manager = new ComplicationManager();
        for (int id : providerComplicationIds) {
            ComplicationManager.Slot slot = ComplicationManager.slot(id);
            int type = slot.type != 0 ? slot.type : supported.length > 0 ? supported[0] : 0;
            slot.provider = providerComponent;
            service.onComplicationUpdate(id, type, manager);
        }
        service.onDestroy();
    }
}
