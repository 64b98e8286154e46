/*
 * Receives the result of an AccountManager auth-token request started by ContactActionRunner and
 * passes the returned Bundle, with the message details captured at request time, to the service's
 * SendMessageTask. Any failure raises the Gmail re-authentication notification and stops that
 * service command instead.
 */
package dyna.logix.bookmarkbubbles;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

class AuthTokenCallback implements AccountManagerCallback<Bundle> {
    final ContactActionRunner runner;
    final long rowId;
    final String message;
    final String destination;
    final String defaultToken;
    final String account;

    AuthTokenCallback(ContactActionRunner contactActionRunner, long id, String text, String email, String token, String from) {
        runner = contactActionRunner;
        rowId = id;
        message = text;
        destination = email;
        defaultToken = token;
        account = from;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> acctFuture) {
        try {
            // getResult blocks until the request has finished; it is safe to call here because
            // this callback only runs once the result is ready.
            runner.owner.new SendMessageTask(rowId, message, destination, defaultToken, account, acctFuture.getResult(), runner.startId).execute();
        } catch (Exception e) {
            // getResult throws when the request failed or was cancelled. The command is stopped
            // here because no mail task will run to stop it.
            runner.owner.showGmailAuthNotification();
            e.printStackTrace();
            runner.owner.stopSelf(runner.startId);
        }
    }
}
