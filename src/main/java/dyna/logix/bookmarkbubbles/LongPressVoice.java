/*
 * Reuses LongPress unchanged under a separate activity class name.
 */
package dyna.logix.bookmarkbubbles;

public class LongPressVoice extends LongPress {}
