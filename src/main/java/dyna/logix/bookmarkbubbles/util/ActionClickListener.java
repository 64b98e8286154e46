/*
 * Handles clicks on the bubble edit dialog's neutral button. For dialog type 9 it starts a
 * CallUrlTask; for type 10 it rebuilds an intent from the listener's data and launches it from the
 * dialog's activity.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.view.View;

import dyna.logix.bookmarkbubbles.shared.CallURL;

class ActionClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    ActionClickListener(DialogShowListener listener) {
        showListener = listener;
    }

    @Override
    public void onClick(View v) {
        if(showListener.dialog.type == 9) {
            showListener.dialog.new CallUrlTask().execute();
        } else if(showListener.dialog.type == 10){
            try{
                // split(":")[1] keeps only the text between the first and second colon; data
                // without a colon throws, and the catch turns the click into a no-op.
                Intent i = CallURL.decodeIntent(showListener.data.split(":")[1]);
                showListener.dialog.activity.startActivity(i);
            }catch(Exception ex){ ex.printStackTrace(); }
        }
    }
}
