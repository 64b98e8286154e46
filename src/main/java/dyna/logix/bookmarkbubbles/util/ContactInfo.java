/*
 * Holds one contact row: lookup key, display name and photo id; contacts reported as removed carry
 * an empty name and photo id -1.
 */
package dyna.logix.bookmarkbubbles.util;

public class ContactInfo
{
	public long photo_id;
	public String name;
	public String lookup;

	public ContactInfo(String lookup, String name, long photo_id)
	{
		this.photo_id = photo_id;
		this.name = name;
		this.lookup = lookup;
	}
}
