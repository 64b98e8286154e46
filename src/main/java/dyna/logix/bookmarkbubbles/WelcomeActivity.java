/*
 * Startup screen that decides where the settings flow begins. If the launching intent asks for it,
 * or no primary_wear choice has been saved yet, it shows the primary_use layout and probes for a
 * connected wearable. Otherwise it goes straight to SettingsActivity. widget and wear save the
 * choice and continue to settings. Back always continues to settings.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.PhoneWear;
import dyna.logix.bookmarkbubbles.util.aP;

public class WelcomeActivity extends Activity {

    protected SharedPreferences sharedPref;
    PhoneWear phoneWear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref= PreferenceManager.getDefaultSharedPreferences(this);

        Intent i = getIntent();
        // The primary_use screen shows when the extra is set or the preference key is missing. Any
        // saved value, true or false, skips it.
        if((i!=null && i.getBooleanExtra(aP.primary_wear,false)) ||
                !sharedPref.contains(aP.primary_wear)) {
            setContentView(R.layout.primary_use);
            Toast.makeText(this, R.string.primary_why, Toast.LENGTH_LONG).show();
            // The runnable runs on PhoneWear's worker thread after the connection attempt
            // finishes, whether or not a node was found. It saves primary_wear as true only when
            // a wearable was found and no button choice has been saved by then.
            phoneWear = new PhoneWear(this,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (phoneWear != null && phoneWear.hasNode() && !sharedPref.contains(aP.primary_wear))
                                    sharedPref.edit().putBoolean(aP.primary_wear, true).apply();
                            }
                        });
        }else{
            startSettings();
        }
    }

    /**
     * finish() removes this screen, so back from settings does not return here.
     */
    void startSettings(){
        Intent i = new Intent(this, SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Saves primary_wear as false before moving on. wear below saves true.
     */
    public void widget(View view) {
        sharedPref.edit().putBoolean(aP.primary_wear, false).apply();
        Toast.makeText(this, R.string.primary_why, Toast.LENGTH_LONG).show();
        startSettings();
    }

    public void wear(View view){
        sharedPref.edit().putBoolean(aP.primary_wear,true).apply();
        Toast.makeText(this,R.string.primary_why,Toast.LENGTH_LONG).show();
        startSettings();
    }

    @Override
    public void onBackPressed(){
        startSettings();
    }
}
