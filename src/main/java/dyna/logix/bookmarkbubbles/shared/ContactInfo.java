/*
 * One contact queued for WearSync: raw id key, display name, action, size, color and icon Uri,
 * whose last segment names a file in the app files directory.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.net.Uri;

public class ContactInfo {
    public String name;
    public String key;
    public String action;
    public int size, color;
    public Uri icon;

    public ContactInfo(String rawContactId, String contactDisplayName, String action, int size, Uri uri, int color) {
        this.key = rawContactId;
        this.name = contactDisplayName;
        this.action = action;
        this.size = size;
        this.icon = uri;
        this.color = color;
    }
}
