/*
 * Two public int arrays of attribute ids, one with seventeen entries and one with a single entry,
 * for other classes to read.
 */
package dyna.logix.bookmarkbubbles;

public final class AttrIds {

 public static final int[] attrIds = { 16842766, 2130968652, 2130968653, 2130968678, 2130968932, 2130968945, 2130968971,
            2130968972, 2130969024, 2130969035, 2130969224, 2130969336, 2130969357, 2130969378, 2130969381, 2130969388,
            2130969575 };
    public static final int[] extraAttrId = { 2130969087 };

}
