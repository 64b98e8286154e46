/*
 * Contacts list activity that adds nothing to its parent's behavior.
 */
package dyna.logix.bookmarkbubbles;

public class ListWearContactsActivity extends ListContactsActivity {}
