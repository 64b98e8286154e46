/*
 * Configures the shared permission prompt for the Bluetooth connect permission, with its own title
 * and a minimum API level of 31.
 */
package dyna.logix.bookmarkbubbles;

public class BegForBtPermission extends BasePermissionPrompt {

    @Override
    String permissionName() {
        return "android.permission.BLUETOOTH_CONNECT";
    }

    @Override
    int titleResId() {
        return R.string.v1015_bluetooth_permission;
    }

    @Override
    int minSdkVersion() {
        return 31;
    }
}
