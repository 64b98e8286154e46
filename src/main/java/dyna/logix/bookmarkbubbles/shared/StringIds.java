/*
 * Each field aliases one R.string id: app names for the settings, clock-switch and flashlight
 * entries, plus call, message and Gmail outcome texts, with resId pointing at the dummy button
 * label.
 */
package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds string resource ids for shared code.
 */
public final class StringIds {
    public static final int resId = R.string.dummy_button;
    public static final int settingsAppName = R.string.settings_app_name;
    public static final int switchClockAppName = R.string.switch_clock_app_name;
    public static final int flashLightAppName = R.string.flash_light_app_name;
    public static final int callFailed = R.string.call_failed;
    public static final int callPermission = R.string.call_permission;
    public static final int messageSent = R.string.message_sent;
    public static final int messageFailed = R.string.message_failed;
    public static final int gmailFailed = R.string.gmail_failed;
}
