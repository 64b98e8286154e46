/*
 * Plain mutable pair of a slot index and a clock name.
 */
package dyna.logix.bookmarkbubbles.util;

public class ClockSlot {
    public int slotIndex;
    public String clockName;

    public ClockSlot(int slotIndex, String clockName) {
        this.slotIndex = slotIndex;
        this.clockName = clockName;
    }
}
