/*
 * Reuses the folder creation screen with folder type 2, returning code 12.
 */
package dyna.logix.bookmarkbubbles.util;

public class CreateContactsFolder extends CreateAppsFolder {
    @Override
    protected int getFolderType() {
        return 2;
    }
}
