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
}
