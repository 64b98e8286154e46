/*
 * Invisible trampoline that asks DraWearService to show its drawer and then finishes at once. It
 * opens the settings screen instead when the drawer mode is off or the service cannot be started.
 * Before sending the request it ends burn-in mode on a running service and lets the permission
 * check act on the request. It also turns an "auto_lock" extra into the panel's lock state.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class OpenDrawerActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SafePrefs prefs = SafePrefs.ofDefault(this);

        // An "edge" value of 0, or ambientMode3, means there is no drawer to show, so the user
        // lands in settings.
        if(DraWearService.ambientMode3 || prefs.getInt("edge", 1) == 0){
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            return;
        }

        if(DraWearService.instance2 != null){
            try {
                DraWearService.burnInActive = false ;
                DraWearService.instance2.scheduleHide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The "show" request is built before the permission check so that
        // AppDrawerComplicationProvider receives the same intent that is sent later.
        Intent intent = new Intent(this, DraWearService.class).putExtra("show", true);
        try {
            AppDrawerComplicationProvider.stopDrawerIfNoPermission(this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(getIntent() != null && getIntent().hasExtra("auto_lock")){
                intent.putExtra("keep_panel",true);
                // The assignment always copies the extra, defaulting to false, into
                // DraWearService.locked; lock icons are redrawn only when it becomes true.
                if(DraWearService.locked = getIntent().getBooleanExtra("auto_lock", false) ){
                    if(DraWearService.instance2 != null){
                        try{
                            DraWearService.instance2.updateLockIcons();
                        }catch (Exception e){
                        }
                    }
                }
            }
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback when the request could not be sent; NO_ANIMATION keeps the switch to
            // settings instant.
            startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
        finish();
    }

}
