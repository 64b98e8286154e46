/*
 * Configures the shared permission prompt for the activity-recognition permission, with its own
 * title and a minimum API level of 29.
 */
package dyna.logix.bookmarkbubbles;

public class BegForStepPermission extends BasePermissionPrompt {

    @Override
    String permissionName() {
        return "android.permission.ACTIVITY_RECOGNITION";
    }

    @Override
    int titleResId() {
        return R.string.v994_step_permission;
    }

    @Override
    int minSdkVersion() {
        return 29;
    }
}
