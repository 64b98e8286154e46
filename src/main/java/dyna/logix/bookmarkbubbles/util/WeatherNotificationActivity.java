/*
 * Starts WeatherService with the incoming intent's action, then finishes at once without showing
 * any interface.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WeatherNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getIntent() == null) return;
        startService(new Intent(this, WeatherService.class).setAction(getIntent().getAction()));
        super.onCreate(savedInstanceState);
        finish();
    }
}
