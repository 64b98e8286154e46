/*
 * Carries out one contact action requested by the watch; WearDialService builds it from the
 * incoming message split on underscores and hands it to WearSync. It loads the bookmark's contact
 * details, follows linked contacts to a current lookup key, then calls, deletes, emails or texts
 * according to parts[1]. Calls, deletes and unrecognised actions end in owner.sendContacts, which
 * resends the list and stops the command. Early failures close the database and call stopSelf
 * themselves, while the email and SMS paths leave that to AuthTokenCallback, SendMessageTask and
 * SmsResultReceiver.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest.permission;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.Does;
import dyna.logix.bookmarkbubbles.util.ContactLoader;
import dyna.logix.bookmarkbubbles.util.GetPermission;

class ContactActionRunner implements Runnable {
    /**
     * Example: the message "x_callm_42" gives {"x", "callm", "42"}, meaning call the mobile number
     * of bookmark 42.
     */
    final String[] parts;
    final WearDialService owner;
    /**
     * Start id of this service command, passed to stopSelf on exit either directly or through
     * sendContacts and the callbacks, so only this start is ended.
     */
    final int startId;

    ContactActionRunner(WearDialService wearDialService, String[] s, int i) {
        owner = wearDialService;
        parts = s;
        startId = i;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void run() {
        // Stays 0 when the message carries no bookmark id.
        long id = 0;
        final BookmarkDatabase db = new BookmarkDatabase(owner.service);

        Does c = new Does();
        // Defaults used when no bookmark is loaded: index 1 is the lookup key and index 2 is the
        // name shown in notifications.
        String[] link_parts = new String[]{"", "lookup", "contact"};
        if (parts.length > 2) {
            try {
                id = Long.parseLong(parts[2]);
                // The stored link is colon-separated, and only fields 1 and 2 are used below.
                link_parts = db.getBookmark((int) id).getLink().split(":");
                c = ContactLoader.getContactDetails(owner.service, link_parts[1]);
                final String lk = link_parts[1];
                String old_ids = "";
                String maybeNewKey = lk;
                // follow the lookup key while the contact has been linked to another one
                while(true) {
                    // old_ids collects every key tried, each followed by a comma. It is passed to
                    // findLookupKey together with the name.
                    old_ids+=maybeNewKey+",";
                    c = ContactLoader.getContactDetails(owner.service, maybeNewKey);
                    if(!c.isLinked()) break;
                    maybeNewKey = ContactLoader.findLookupKey(owner.service,link_parts[2],old_ids);
                    if(maybeNewKey==null) break;
                }
                // More than one key was visited only if old_ids is longer than the final key plus
                // its comma. Example: keys A then B give "A,B," (4 chars), which is more than 2,
                // so the link is rewritten; a lone A gives "A," (2 chars) and nothing changes. A
                // null result leaves the stored link as it was.
                if(maybeNewKey!=null && old_ids.length()>maybeNewKey.length()+1){
                    link_parts[1]=maybeNewKey;
                    db.setLink(id,TextUtils.join(":",link_parts));
                    // The marker is appended after setLink, so it only changes the displayed name
                    // and is never stored.
                    link_parts[2] += " \ud83d\udd04";
                }
            } catch (Exception e) {
                // After an error here, c keeps whatever details were loaded last, and the action
                // below still runs.
                e.printStackTrace();
            }
        }

        if (parts[1].startsWith("call")) {
            // The last letter picks the number: h is home, m mobile, o other and w work. P gives
            // the watchphone sentinel, which dials nothing on the phone. Any other ending gives
            // null.
            String number = parts[1].endsWith("h") ? c.home : parts[1].endsWith("m") ? c.mobile : parts[1].endsWith("o") ? c.other : parts[1].endsWith("w") ? c.work : (parts[1].endsWith("P") ? "watchphone" : null);
            // The watchphone case skips the contacts-permission check because it needs no contact
            // data, but it still requires CALL_PHONE below.
            if ((number != null && number.equals("watchphone")) || BubbleHelper.hasPermission(owner.service, permission.READ_CONTACTS)) {
                if (BubbleHelper.hasPermission(owner.service, permission.CALL_PHONE)) {
                    // null means the contact has no number of the requested kind, or the suffix
                    // was unknown, so the watch is told the call failed.
                    if (number == null) {
                        owner.messenger.sendPath("/msg_call_failed");
                        db.close();
                        owner.stopSelf(startId);
                        return;
                    }
                    try {
                        if (!number.equals("watchphone")) {
                            // '#' is percent-encoded because in a tel: URI it would otherwise
                            // start a fragment and cut off the number.
                            final Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("#", Uri.encode("#"))));
                            // NEW_TASK is needed to start an activity from a service context.
                            dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            owner.startActivity(dialIntent);
                            owner.showCallNotification(id, link_parts[2]);
                            owner.messenger.sendPath("/msg_call_ok");
                        }
                        // Bumped for both real and watchphone calls. Control then falls through to
                        // sendContacts.
                        db.bumpBookmark(id,owner.prefs,true);
                    } catch (Exception e) {
                        owner.messenger.sendPath("/msg_call_failed");
                        e.printStackTrace();
                        db.close();
                        owner.stopSelf(startId);
                        return;
                    }
                } else {
                    owner.messenger.sendPath("/msg_call_permission");
                    db.close();
                    // The permission activity gets a different request value depending on whether
                    // READ_CONTACTS is also missing. When only CALL_PHONE is missing, the dial URI
                    // is passed along, or null if no number was found.
                    if (!BubbleHelper.hasPermission(owner.service, permission.READ_CONTACTS)) {
                        BubbleHelper.startActivitySafely(owner.service, new Intent(owner.service, GetPermission.class).putExtra("permission", 19711)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        BubbleHelper.startActivitySafely(owner.service, new Intent(owner.service, GetPermission.class).putExtra("permission", 19713)
                                .putExtra("phone", number == null ? null : "tel:" + number.replace("#", Uri.encode("#")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    owner.stopSelf(startId);
                    return;
                }
            } else {
                owner.messenger.sendPath("/msg_call_permission");
                db.close();
                BubbleHelper.startActivitySafely(owner.service, new Intent(owner.service, GetPermission.class).putExtra("permission", 19711)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                owner.stopSelf(startId);
                return;
            }
        } else if(parts[1].equals("delete")){
            // Control falls through to sendContacts, so the watch receives the list without this
            // bookmark.
            db.deleteBookmark(id);
            owner.messenger.removeContact(id+ "" );
        } else if (parts[1].equals("g")) {
            // Closed early because this path returns without sendContacts; SendMessageTask opens
            // its own database.
            db.close();
            if (c.email == null) {
                owner.messenger.sendPath("/msg_failed");
                owner.stopSelf(startId);
                return;
            }
            try {
                String appName = owner.appName;
                // Keeps at most the first three space-separated words. Example: "A B C D" becomes
                // "A B C". "A B" stays "A B" because the out-of-range index throws after the
                // second word was appended.
                try {
                    String[] myParts = appName.split(" ");
                    appName = myParts[0];
                    appName += " " + myParts[1];
                    appName += " " + myParts[2];
                } catch (Exception doesntMatter) {
                }
                final String GMAIL_TYPE = owner.prefs.getString("gmail_type", null);
                final String token = owner.prefs.getString("token", null);
                final String from = owner.prefs.getString("gmail", null);
                // If any of the three sign-in values is missing, the user is asked to authenticate
                // again instead of a send being attempted.
                if (GMAIL_TYPE == null || token == null || from == null) { //ask for auth again
                    owner.showGmailAuthNotification();
                    owner.stopSelf(startId);
                    return;
                }
                AccountManager am = AccountManager.get(owner.service);
                // Invalidating the stored token makes getAuthToken fetch a fresh one instead of
                // returning the cached value. The old token is still passed on as a fallback.
                am.invalidateAuthToken(GMAIL_TYPE, token);
                Account acc = new Account(from, GMAIL_TYPE);
                final String message = c.email;
                // With a null handler the callback runs on the main thread. notifyAuthFailure set
                // to true lets the account manager post its own notification when user interaction
                // is needed.
                am.getAuthToken(
                        acc,
                        "oauth2:https://mail.google.com/",            // Auth scope
                        null,
                        true,
                        new AuthTokenCallback(this, id, message, appName, token, from),
                        null);
            } catch (Exception e) {
                e.printStackTrace();
                BubbleHelper.appendPhoneLog(owner.service, "email fail:" + e.getMessage());
                owner.showGmailAuthNotification();
                owner.stopSelf(startId);
            }
            // The command is stopped later by the auth callback or mail task, or by the catch
            // above, not here.
            return;
        } else if (parts[1].equals("s")) {
            // Preference order is mobile, then other, work and home.
            final String number = c.mobile != null ? c.mobile : (c.other != null ? c.other : (c.work != null ? c.work : c.home));
            if (BubbleHelper.hasPermission(owner.service, permission.READ_CONTACTS) && BubbleHelper.hasPermission(owner.service, "permission.SEND_SMS")) {
                if (number == null) {
                    owner.messenger.sendPath("/msg_failed");
                    db.close();
                    owner.stopSelf(startId);
                    return;
                }
                // Stored on the service so the receiver can unregister itself from onReceive.
                owner.receiver = new SmsResultReceiver(this, db, id);
                owner.registerReceiver(owner.receiver , new IntentFilter("dyna.success"));
                // The SMS request goes to another package as a broadcast. The outcome is read from
                // the dyna.success broadcast that SmsResultReceiver catches.
                owner.sendBroadcast(new Intent("dyna.sms").setPackage("dyna.logix.summary").putExtra("number", number).putExtra("text", owner.appName).putExtra("package",owner.getPackageName()));
                return; //unregister in onReceive - we need onReceive to fire
            } else {
                owner.messenger.sendPath("/msg_call_permission");
                owner.showSmsNotification();
                db.close();
                owner.stopSelf(startId);
                return;
            }
        }
        // Reached after a call, a delete or an unrecognised action. It resends the list, closes db
        // and stops the command once synced.
        owner.sendContacts(db,startId);
    }
}
