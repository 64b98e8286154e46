/*
 * Waits for the outcome of an SMS request sent by ContactActionRunner. On success it bumps the
 * bookmark, tells the watch and resends the contact list, which later stops the service command.
 * On failure it reports to the watch, closes the database it was given and stops the command.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SmsResultReceiver extends BroadcastReceiver {
    final ContactActionRunner runner;
    final BookmarkDatabase database;
    final long rowId;

    SmsResultReceiver(ContactActionRunner contactActionRunner, BookmarkDatabase db, long id) {
        runner = contactActionRunner;
        database = db;
        rowId = id;
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // Treated as success if the broadcast carries success=true or the result code is
        // RESULT_OK.
        if ((i != null && i.getBooleanExtra("success", false)) || getResultCode() == Activity.RESULT_OK) {
            database.bumpBookmark(rowId,runner.owner.prefs,true);
            runner.owner.messenger.sendPath("/msg_ok");
            runner.owner.sendContacts(database, runner.startId);
            try {
                runner.owner.unregisterReceiver(runner.owner.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            runner.owner.messenger.sendPath("/msg_failed");
            // The permission notification is shown only when the sender explicitly reported
            // success=false.
            if (i != null && i.hasExtra("success")) {
                runner.owner.showSmsNotification();
            }
            database.close();
            runner.owner.stopSelf(runner.startId);
        }
    }
}
