/*
 * Opens the platform media controls and finishes at once. On a limited device it first checks
 * whether music is playing; a throttled warning is requested unless that check finds active music,
 * so on other devices it is always requested. If the controls cannot be started, the
 * media_controls entry is hidden through Recents.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;


public class MediaControls extends Activity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        ThemeApplier.apply(this);
        super.onCreate(savedInstanceState);

        boolean running=BubbleManager.limitedDevice;
        if(running)
            try { running=( (AudioManager)getSystemService(Context.AUDIO_SERVICE) )
                    .isMusicActive(); }
            catch (Exception e) { e.printStackTrace(); }

        try
        {
            if( running==false)
                DraWearService.notifyThrottled( this,R.string.v994_GW4_media_control_warning,3000,R.drawable.vol_media);
            startActivity(new Intent("com.google.android.wearable.action.MEDIA_CONTROLS"));
        } catch (Exception e)
        {
            Recents.setHidden(this.getPackageManager(), this, R.string.media_controls);
        }
        finish();
    }

}
