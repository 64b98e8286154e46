/*
 * A string key paired with any value, queued by WearSync.
 */
package dyna.logix.bookmarkbubbles.shared;

public class KeyValue {
    public String key;
    public Object value;
    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
