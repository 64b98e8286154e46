/*
 * Holds two strings set at construction plus an extra one that stays null until assigned.
 */
package dyna.logix.bookmarkbubbles.util;

public class StringPair {
	String first;
	String second;
	String extra;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
