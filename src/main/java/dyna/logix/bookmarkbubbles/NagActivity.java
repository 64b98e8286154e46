/*
 * Shows a watch screen for one app shortcut passed in by intent extras: it draws a tinted bubble
 * with the app's icon, and a tap launches that app, or routes to the settings screen when no
 * package was given. onCreate reads the extras into fields first, and both the layout callback and
 * the tap handlers openApp and upgradePremium read those fields, so they rely on that order.
 * onResume and onPause raise and lower the shared DraWearService.pendingRefresh flag while this
 * screen is in front.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class NagActivity extends SettingsActivityBase {
    public Activity activity;
    private PackageManager packageManager;
    private Context context;
    private String tag=getClass().getSimpleName();
    /**
     * Stays null unless the intent carries "package_name"; null sends both the icon choice and
     * openApp down the upgrade path.
     */
    private String packageName = null;
    private String activityName;
    /**
     * Built once in onCreate; if construction throws it stays null and upgradePremium skips the
     * message to the phone.
     */
    private WearSync wearClient = null;
    private Intent intent;
    private ImageView bubbleView;
    private ImageView iconView;

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        activity=this;
        context=this;


        setContentView(R.layout.activity_nag);
        packageManager=context.getPackageManager();

        try {
            wearClient = new WearSync(context, null);
            intent=getIntent();
            // "activity" is read only when "package_name" is present, so activityName can still be
            // null with a package set, and openApp then finishes without launching anything.
            if((intent != null) && intent.hasExtra("package_name")){
                activityName=intent.getStringExtra("activity");
                packageName=intent.getStringExtra("package_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((WatchViewStub)findViewById(R.id.watch_view_stub)).setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                try {
                    scrollView = (ScrollView) stub.findViewById(R.id.scroll);
                    bubbleView = (ImageView) stub.findViewById(R.id.bubble);
                    iconView = (ImageView) stub.findViewById(R.id.icon);
                    ((GradientDrawable) bubbleView.getDrawable()).setColor(prefs.getInt("color."+activityName, getResources().getColor(R.color.accentColor)));
                    if(packageName == null ) {
                        if( (intent != null) && intent.hasExtra("cf_arc_layout")) {
                            // With no package, the icon is the drawable whose id is in
                            // "cf_arc_layout", defaulting to arc7 if the extra holds no int.
                            iconView.setImageResource(intent.getIntExtra("cf_arc_layout", R.drawable.arc7));
                        }
                    } else {
                        try {
                            // The specific activity icon is tried first; if that component is not
                            // found the app icon is used, and a failure there lands in the outer
                            // catch.
                            iconView.setImageDrawable(packageManager.getActivityIcon(new ComponentName(packageName,activityName)));
                        }catch(Exception e){
                           iconView.setImageDrawable(packageManager.getApplicationIcon(packageName));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        DraWearService.pendingRefresh = false;
        super.onPause();
	}
    @Override
    protected void onResume() {
        // Set true only while this screen is resumed; onPause clears it again.
        DraWearService.pendingRefresh = true;
        try {
            // Only in ambientMode3 is ambientMode2 cleared and the service restarted when this
            // screen comes forward.
            if (DraWearService.ambientMode3) {
                DraWearService.ambientMode2 = false;
                SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    public void openApp(View v) {
        if (packageName == null){
            // With no package there is no app to open, so a tap is handled as a request for
            // settings.
            upgradePremium(null);
            return;
        }
        if (prefs.getBoolean("vibrate",true)) {
            SharedUtils.vibrate(this,50);
        }
        DraWearService.suppressBriefly();
        if(activityName == null){
            finish();
            return;
        }
        try {
            // Explicit launcher intent for the stored component in its own task; if it throws, the
            // package's default launch intent is tried next.
            Intent intent=new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(packageName, activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                // If the package has no launch intent, the NPE lands in the catch and shows the error toast.
                Intent intent=packageManager.getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                ToastCompat.makeText(context, context.getResources().getString(R.string.open_error) + " " + activityName, Toast.LENGTH_LONG);
            }
        }
        // Runs after either launch attempt, whether it worked or not, so the screen never stays
        // behind the launched app.
        finish();
	}

    public void upgradePremium(View v) {
        try {

            DraWearService.suppressBriefly();
            // NEW_TASK together with CLEAR_TASK replaces any existing task of the settings screen;
            // "go" is passed for that screen to read.
            startActivity(new Intent(this, SettingsActivity.class).putExtra("go", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            if(wearClient == null)
                return;

            // Asks the paired phone to open its settings; the vibration below happens only if this
            // call returned without throwing.
            wearClient.sendMessage("/start_settings");
            if (prefs.getBoolean("vibrate",true)) {
                SharedUtils.vibrate(this,50);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            if(prefs.getBoolean("got_from_phone",false) == false){
                ToastCompat.makeTextResource(context, R.string.not_connected, Toast.LENGTH_LONG);
            }
        }


    }
}
