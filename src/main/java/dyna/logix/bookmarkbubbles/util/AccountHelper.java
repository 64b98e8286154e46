/*
 * Holds two index-aligned tables of drawable ids and two thin wrappers around platform libraries.
 * One wrapper starts an activity on a connected remote device through the Wear `RemoteIntent` API.
 * The other builds a Play services account-picker intent.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.common.AccountPicker;

import dyna.logix.bookmarkbubbles.R;

import com.google.android.wearable.intent.RemoteIntent;

public class AccountHelper {
    /**
     * Twenty-one icon ids. Each position lines up with the same position in `secondaryIconIds`.
     */
    public static final int[] primaryIconIds = {R.drawable.ic_set_alarm,
            R.drawable.ic_show_alarm,
            R.drawable.ic_timer,
            R.drawable.ok_google,
            R.drawable.toggle_clock,
            R.drawable.ic_analog,
            R.drawable.toggle_ringmode_silent,
            R.drawable.bubble_phone,
            R.drawable.toggle_wifi_on,
            R.drawable.toggle_wifi_hotspot,
            R.drawable.unlock,
            R.drawable.toggle_watch_wifi_on,
            R.drawable.toggle_watch_bt_on,
            R.drawable.toggle_watch_mute_on,
            R.drawable.toggle_bt_on,
            R.drawable.ic_contacts,
            R.drawable.toggle_light,
            R.drawable.sun,
            R.drawable.theater,
            R.drawable.switch_clock,
            R.drawable.ic_more_horiz
    };
    /**
     * Same length and order as `primaryIconIds`. A 0 marks a position with no secondary drawable:
     * index 6 and indexes 8 to 14.
     */
    public static final int[] secondaryIconIds = {R.drawable.ic_set_alarm,
            R.drawable.ic_show_alarm,
            R.drawable.ic_timer,
            R.drawable.ok_google,
            R.drawable.toggle_clock,
            R.drawable.ic_analog,
            0,
            R.drawable.bubble_phone,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            R.drawable.ic_contacts,
            R.drawable.toggle_light,
            R.drawable.sun,
            R.drawable.theater,
            R.drawable.switch_clock,
            R.drawable.ic_more_horiz
    };
    /**
     * Passes `receiver` straight through, so the caller learns the outcome of the remote launch on
     * it.
     */
    public static void startActivityWithReceiver(Context context, Intent acc, ResultReceiver receiver) {
        RemoteIntent.startRemoteActivity(context,acc,receiver);
    }

    /**
     * Offers only accounts of type "com.google". No account is preselected or whitelisted, and
     * prompting is not forced.
     */
    public static Intent newAccountPickerIntent() {
        return AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
    }
}
