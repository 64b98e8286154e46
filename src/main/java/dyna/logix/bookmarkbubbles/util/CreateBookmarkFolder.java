/*
 * Reuses the folder creation screen with folder type 0, returning code 10.
 */
package dyna.logix.bookmarkbubbles.util;

public class CreateBookmarkFolder extends CreateAppsFolder {

    @Override
    protected int getFolderType() {
        return 0;
    }
}
