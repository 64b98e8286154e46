package dyna.logix.bookmarkbubbles.util;

/**
 * Numbers and email chosen for one contact; fields stay null when not found.
 */
public class Does
{
    public String home = null;
    public String mobile = null;
    public String work = null;
    public String other = null;
    public String email = null;
    public String def = null;

    public Does() {
    }

    /**
     * One chosen entry of a contact (a petal of its flower): an address with '@' is the e-mail,
     * anything else the number to use.
     */
    public Does(String entry) {
        if (entry.contains("@"))
            email = entry;
        else
            def = entry;
    }

    /**
     * True when nothing was found under the lookup key: the contact was joined to another one and
     * its key changed, so callers look the contact up again by name.
     */
    public boolean isLinked() {
        return email == null && def == null && home == null && mobile == null && work == null && other == null;
    }
}
