/*
 * Keeps two lookup tables keyed by product id: one of SkuDetails entries and one of Purchase
 * items. putEntry and putItem fill them, and a later value with the same id replaces the earlier
 * one. getEntry, hasEntry and hasItem query them, and findItemNamesByGroup scans the items.
 */
package dyna.logix.bookmarkbubbles.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceIndex {

    Map<String, SkuDetails> entries;
    Map<String, Purchase> items;

    ResourceIndex() {
        entries = new HashMap<>();
        items = new HashMap<>();
    }

    void putItem(Purchase item) {
        items.put(item.getProductId(), item);
    }

    void putEntry(SkuDetails entry) {
        entries.put(entry.getProductId(), entry);
    }

    /**
     * Linear scan over every stored item. It returns an empty list when nothing matches, and the
     * order follows the HashMap's iteration order rather than insertion order.
     */
    List<String> findItemNamesByGroup(String groupName) {
        List<String> found = new ArrayList<>();

        for (Purchase item : items.values()) {
            if (item.getGroup().equals(groupName))
                found.add(item.getProductId());
        }

        return found;
    }

    public SkuDetails getEntry(String key) {
        return entries.get(key);
    }

    public boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }
}
