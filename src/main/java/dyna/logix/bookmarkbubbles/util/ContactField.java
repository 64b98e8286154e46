/*
 * Holds one phone number or e-mail address of a contact with its numeric type code.
 */
package dyna.logix.bookmarkbubbles.util;

public class ContactField
{
	public int type;
	public String value;

	public ContactField(int type, String value)
	{
		this.type = type;
		this.value = value;
	}
}
