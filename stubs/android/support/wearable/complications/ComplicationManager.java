// Stand-in for the Wear OS platform class android.support.wearable.complications.ComplicationManager
// (not served by any package registry), written from its callers in this app.
// It is also the stand-in host's record: for each complication id it keeps the provider chosen for
// it (ComplicationHelperActivity), the type asked for, and the latest data sent, which
// getComplicationData reads back. All managers share that record.
package android.support.wearable.complications;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplicationManager {

    static final class Slot {
        ComponentName provider;
        int type;
        ComplicationData data;
    }

    private static final Map<Integer, Slot> slots = new HashMap<>();

    static Slot slot(int complicationId) {
        synchronized (slots) {
            Slot slot = slots.get(complicationId);
            if (slot == null) slots.put(complicationId, slot = new Slot());
            return slot;
        }
    }

    static List<Integer> idsOf(ComponentName provider) {
        List<Integer> ids = new ArrayList<>();
        synchronized (slots) {
            for (Map.Entry<Integer, Slot> e : slots.entrySet())
                if (provider.equals(e.getValue().provider)) ids.add(e.getKey());
        }
        return ids;
    }

    public ComplicationManager() {
    }

    public void updateComplicationData(int complicationId, ComplicationData data) {
        Slot slot = slot(complicationId);
        synchronized (slots) {
            slot.data = data;
            slot.type = data.getType();
        }
    }

    /** The data last sent stays as it is. */
    public void noUpdateRequired(int complicationId) {
    }

    /** Stand-in host read-back: the data last sent for this id, or null. */
    public ComplicationData getComplicationData(int complicationId) {
        synchronized (slots) {
            Slot slot = slots.get(complicationId);
            return slot == null ? null : slot.data;
        }
    }
}
