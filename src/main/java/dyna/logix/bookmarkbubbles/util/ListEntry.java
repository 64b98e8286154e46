/*
 * Plain holder for a labelled value with a timestamp and an enabled flag that starts out false.
 */
package dyna.logix.bookmarkbubbles.util;

public class   ListEntry {
    public String value;
    public String label;
    public boolean enabled = false;
    public long timestamp;

    public ListEntry(String label, String value,  long timestamp) {
        this.timestamp = timestamp;
        this.value = value;
        this.label = label;
    }
}
