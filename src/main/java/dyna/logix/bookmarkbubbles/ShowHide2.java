/*
 * ShowHide with press codes 9 and 8 when plusOffset is 0.
 */
package dyna.logix.bookmarkbubbles;

public class ShowHide2 extends ShowHide {
    @Override
    int getpress(boolean first) {
        return plusOffset == 0 ? (first ? 9 : 8) : (first ? 2 : 1) + plusOffset;
    }
}
