/*
 * Activity that carries out the user-assigned custom function for a long press and then closes
 * itself. onResume classifies each resume. A resume just after FolderActivity paused completes
 * that activity's pending launch. A resume within 1 s of this class's last recorded pause is
 * dropped. A resume within 2 s of the last press time t0, or one carrying the cf_double_long2
 * extra, counts as the second level. handlePress reads the functions for both levels from
 * preferences, then toggles theater, sunlight, lock or drawer services, plays an alarm tone, or
 * launches a stored link, and shows icon toasts. When a second-level function exists the activity
 * waits with finishScheduled set, so a pause in that window runs handlePress(true); static t0 and
 * paused_at plus DraWearService's static flags carry state between instances.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.util.HashSet;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class LongPress extends Activity
{
    private String simpleName = getClass().getSimpleName();
    /**
     * Main-thread handler for the delayed tone, repeat-press and finish tasks; it is created in
     * onCreate, so handlePress needs onCreate to have run first.
     */
    Handler h = null;
    ToneGenerator toneGenerator = null;
    /**
     * r1 starts the alarm tone for function 8 and r2 stops and releases it; onPause runs r2, and
     * handlePress cancels r1 before acting again.
     */
    private Runnable r1=null,r2=null; //tasks so we can cancel them
    /**
     * Static, so shared by every instance: t0 is the time of the last handled press, which
     * onResume uses to treat a resume within 2000 ms as the second level; paused_at is recorded on
     * pause only while t0 is 0.
     */
    static long t0=0, paused_at = 0;
    private SafePrefs prf;
    private WearSync wearMessenger;

    public static Activity current=null; //latest instance

    /**
     * Taken from the prefPlus preference on a second press, so with prefPlus 2 getpress returns 3
     * and 4 instead of 1 and 2.
     */
    int plusOffset = 0; //added to the press level

    /**
     * Shows text s with drawable r at its right, using the short duration below 20 characters and
     * the long one otherwise; the throttle fields live on DraWearService, so they are shared with
     * the rest of the app.
     */
    public static void showToast(Context c,String s,int r)
    {
        //with toasts hidden, only a message repeated within 10 s is shown
        if (DraWearService.throttleEnabled==false && (DraWearService.lastTextLength!=s.length() ||
                System.currentTimeMillis()-DraWearService.lastAlertTime >10000))
        {
            DraWearService.lastTextLength = s.length();
            DraWearService.lastAlertTime = System.currentTimeMillis();
            return;
        }
        // Reaching here clears the repeat record, so with toasts hidden the next message again
        // needs a repeat before it shows.
        DraWearService.lastAlertTime=0;
        DraWearService.lastTextLength=0;

        // Above API 25 ToastCompat places the icon; older releases put it on the platform toast's
        // message TextView, skipped when that view is missing.
        if(Build.VERSION.SDK_INT>25)
            ToastCompat.makeTextWithIcons(c,s,s.length()<20?0:1,-1,r);
        else
        {
            Toast t = Toast.makeText(c,s,s.length()<20?Toast.LENGTH_SHORT:Toast.LENGTH_LONG);

            TextView v = t.getView().findViewById(android.R.id.message);
            if( v != null) v.setCompoundDrawablesWithIntrinsicBounds( 0, 0, r, 0);
            t.show();
        }
    }

    /**
     * Decides what DraWearService does after a launch, using the service intent i from the caller:
     * in ambient mode 3 it clears ambientMode2 and restarts the service, with a nonzero edge it
     * restarts it with the hide extra, and with edge 0 it stops it.
     */
    private void hideAfterLaunch(SafePrefs pref,Intent i)
    {
        if (DraWearService.ambientMode3)
        {
            DraWearService.ambientMode2=false;
            SharedUtils.startServiceCompat(this,i);
        }
        else if (pref.getInt("edge",1)!=0)
        {
            i.putExtra("hide",true);
            SharedUtils.startServiceCompat(this,i);
        }
        else
            stopService(i);
    }

    /**
     * Completes a launch FolderActivity left in the static pendingLaunch pair (package or the
     * "http" marker, then class name or URL); returns at once when the pair is null. onResume
     * calls it only when FolderActivity paused less than 500 ms earlier.
     */
    private void runLastParts()
    {
        if(FolderActivity.pendingLaunch==null) return;
        // An http entry opens on the watch when openLocally succeeds; otherwise a WearSync is
        // created whose callback asks the phone to open the address.
        if ("http".equals(FolderActivity.pendingLaunch[0]))
        {
            if( BubbleManager.openLocally(prf,this,FolderActivity.pendingLaunch[1])==false)
            {
                wearMessenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        BubbleManager.openOnPhone(wearMessenger,FolderActivity.pendingLaunch[1]);//open on phone
                    }
                });
            }
            return;
        }
        // Any other entry is an app: never_long_button is cleared, then BubbleManager.openTarget
        // is tried with theater handling suppressed, and a true result ends the method.
        prf.edit().putBoolean("never_long_button",false).apply();
        try
        { //open directly
            // Reuses the running service's BubbleManager when there is one, otherwise builds a new
            // one with 0.
            BubbleManager set=(DraWearService.instance2!=null?DraWearService.instance2.settings:new BubbleManager(this,0));
            set.suppressTheater=true;
            set.launchTarget=FolderActivity.pendingLaunch;
            // The finally restores suppressTheater whether openTarget returns or throws, since the
            // manager may be the service's shared one.
            try
            {
                if (set.openTarget(null,null,new Handler(),null,null)) return;
            }
            finally { set.suppressTheater=false; }
        }
        catch (Exception e) {e.printStackTrace();}

        // Fallback: an explicit launcher intent for the stored package and class; this app's own
        // activities also get CLEAR_TOP.
        Intent shortCutIntent = new Intent(Intent.ACTION_MAIN);
        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortCutIntent.setClassName(FolderActivity.pendingLaunch[0], FolderActivity.pendingLaunch[1]);

        if(FolderActivity.pendingLaunch[0].equals("dyna.logix.bookmarkbubbles"))
            shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        try
        {
            BubbleManager.launchActivity(this,shortCutIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If the explicit launch fails, the package's default launch intent is tried, and
            // open_error with the class name is shown when that fails too, including when the
            // package has none.
            try
            {
                Intent l = getPackageManager().getLaunchIntentForPackage(FolderActivity.pendingLaunch[0]);
                l.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                BubbleManager.launchActivity(this,l);

            } catch (Exception e1)
            {
                ToastCompat.makeText(this, getString(R.string.open_error)+ " "+FolderActivity.pendingLaunch[1],Toast.LENGTH_LONG).show();
            }
        }
        // Reached by every launch path here except the early returns above.
        Intent i = new Intent(this,DraWearService.class);
        hideAfterLaunch(prf,i);//hide bubble after launching
    }

    /**
     * Opens a link whose name starts with ')' (see handlePress): the pn_ preference for name s
     * overrides package p, and some values open FlowerActivity instead of the generic open.
     */
    private void openFolderTarget(String p, String s) //open in FlowerActivity or on phone
    {
        // Kept in a final array so the WearSync callback can read the updated package.
        final String[] h={p,s};
        p=prf.getString("pn_"+h[1],p);
        h[0]=p;
        // FlowerActivity is chosen when p's first '[' index is below its first ']' index (a
        // missing character counts as -1), p does not end in 'x', and it ends in 'a', or in 'y'
        // with flower_wear on, since && binds tighter than ||.
        if (p.indexOf("[")<p.indexOf("]")
                &&h[0].endsWith("x")==false)
                if (h[0].endsWith("a") ||h[0].endsWith("y") && prf.getBoolean("flower_wear",true))
                {
                    try
                    {
                        Intent i = new Intent(this, FlowerActivity.class);
                        i.putExtra("activity", h[1]);
                        i.putExtra("package_name", h[0]);
                        i.putExtra("folders", false);
                        //noinspection AutoBoxing
                        i.putExtra("custom_function",getpress(false)>3);
                        startActivity(i);
                    }catch (Exception e){e.printStackTrace();}
                    return;
                }
        // Every other case opens locally, or on the phone through WearSync when that fails.
        if( BubbleManager.openLocally(prf,this,h[0])==false)
        {
            wearMessenger = new WearSync(this, new Runnable() {
                @Override
                public void run() {
                    BubbleManager.openOnPhone(wearMessenger,h[0]);//open on phone
                }
            });
        }

    }


    /**
     * Runs the custom function for the current press level; second selects the second-level
     * function of a double long press. Each path either finishes at once or posts a delayed
     * finish.
     */
    protected void handlePress(boolean second)
    {
        // plusOffset must be set before any getpress call below; prefPlus is one-shot, removed
        // here so only the very next second press uses it.
        if(second)plusOffset=prf.getInt("prefPlus",0);
        else plusOffset=0;
        if(prf.contains("prefPlus"))
            prf.edit().remove("prefPlus").apply();
        Intent i0 = new Intent(this,DraWearService.class);

        // True when toasts are not hidden; showToast and the toasts further down depend on it.
        DraWearService.throttleEnabled=( prf.getBoolean("hide_toasts",false)==false);

        // a is the function for level getpress(false); code 9 closes the activity and does nothing
        // else.
        int a = AppSettings.getCustomFunction(DraWearService.ambientMode3,prf,getpress(false));
        if(a==9)
        {
            finishScheduled = false;
            finish();
            return;
        }
        int b;
        // b is the second-level function; on a limited device code 7, the link launch, is dropped
        // there.
        b=AppSettings.getCustomFunction(DraWearService.ambientMode3,prf,getpress(true));
        if(BubbleManager.limitedDevice && b==7)b=0;
        // A double press is offered only when the second level has a function and the first is at
        // least 1.
        boolean opDouble = (b!=0) && (a>=1);
        boolean r = false;
        // A press in ambient mode 3 while locked, or while theater mode runs, first undoes that
        // state.
        if (DraWearService.ambientMode3)
            if (DraWearService.locked)//on ambient 3 if already locked
            {
                r=true;
                DraWearService.locked=!DraWearService.locked;
                if(prf.getFloat("size.lock_bubble",0.0f)>0)
                    SharedUtils.startServiceCompat(this, i0);
            }
        if(TheaterModeService.running) //if theater mode active
        {
            stopService(new Intent(this,TheaterModeService.class));
            r=true;
        }
        // On a first press undoing that state is the whole action: a pref_off toast is requested
        // and the activity closes.
        if(r && second==false)
        {
            showToast(this,"",R.drawable.pref_off);
            finish();
            return;
        }
        // Cancels a tone start still pending and stops a tone still playing before the new action
        // runs.
        if(r1!=null) h.removeCallbacks(r1);
        if(toneGenerator!=null && r2!=null) r2.run();

        // The same function on both levels makes the double press pointless, except code 7, whose
        // two levels launch different stored links.
        if(a==b && a!=7)opDouble=false;
        // On the second press the second-level function becomes both a and b; if no double press
        // was offered, a is 0 and only the toast and finish at the end run.
        if(second)
        {
            a=opDouble?b:0;
            opDouble=false;
            b=a;
        }

        current=this;

        finishScheduled=false;
        // Toast icons indexed by function code: codes 0 to 8 use their own slot and codes from 101
        // use slots 9 upward.
        int[] resID = new int[12];
        resID[0]=0;
        resID[1]=R.drawable.theater;
        resID[2] = DraWearService.ambientMode3?R.drawable.timer:
                   ((prf.getInt("edge",1)==1?R.drawable.pref_left:R.drawable.pref_right));
        resID[3]=R.drawable.lock;
        resID[4]=R.drawable.sun;
        resID[5]=R.drawable.lock_sun;
        resID[6]=R.drawable.assistant;
        resID[7]=R.drawable.long_android;
        resID[8]=R.drawable.long_function2;
        resID[9]=R.drawable.ic_settings_black_24dp;
        resID[10]=R.drawable.switch_clock;
        resID[11]=R.drawable.ic_http;

        // Example: b = 102 gives index 102-101+8+1 = 10, the switch_clock icon; rr stays resID[0]
        // = 0 without a double press, which later makes the toast pass -1 instead of an icon.
        int rr = resID[ opDouble ? (b<101? b : b-101 +8+1) : 0];
        int r0 = resID[ a<101      ? a : a-101 +8+1];
        if(opDouble && b==7)rr= AppSettings.getLinkCode(prf,getpress(true));

        // A link function shows the icon stored for its link; codes 101 and above are then run as
        // code 7, reading the long_link preferences of the level.
        if (a==7) r0= AppSettings.getLinkCode(prf,getpress(false));
        else if(a>=101)a=7;

        // Function 2: in ambient mode 3 opens SecondsClockActivity, otherwise toggles the bubble
        // drawer through DraWearService with the show or disable extra.
        if (a==2)
        {
            if (DraWearService.ambientMode3)
            {
                DraWearService.suppressBriefly();
                BubbleManager.launchActivity(this,new Intent(this,SecondsClockActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            }
            else
            {
                // A drawer that is only partly shown is scheduled to hide first; a failure there
                // is ignored.
                if(DraWearService.fullyShown==false && DraWearService.instance2!=null)
                    try {
                        DraWearService.drawerVisible = false;
                        DraWearService.instance2.scheduleHide();
                    } catch (Exception e) {}
                AppDrawerComplicationProvider.resetEdgeIfVertical(this,prf,i0);

                // With edge 0 the drawer is moved to edge 2 with drawer method 4 before it is
                // shown.
                if(prf.getInt("edge",1)==0)
                    prf.edit().putInt("edge",2).putInt("cf_drawer_method",4).apply();
                i0.putExtra(DraWearService.fullyShown?"disable":"show",true);
                if(second)DraWearService.secondPressBlocked = false;
                SharedUtils.startServiceCompat(this,i0);
                // When bg_favorites has its top alpha bit clear, a translucent background, i0 is
                // cleared so the early finish is skipped and the common toast and finish at the
                // end run.
                if((prf.getInt("bg_favorites",0xff000000)&0x80000000)==0)i0=null;//if translucent
            }
            if(i0!=null)
            {
                if(opDouble)
                {
                    showToast(this,"2×",rr);
                    // Stores the press time and prefPlus = level minus one, which the next second
                    // press turns into plusOffset; with plusOffset 0 that is 1 - 1 = 0.
                    prf.edit().putLong("long_pressed_ms",System.currentTimeMillis())
                            .putInt("prefPlus",getpress(false)-1).apply();
                    t0 = System.currentTimeMillis();
                }
                finish();
                return;
            }
        }else if(a==8)
        {
            // Function 8 alarm: vibrates for 1000 ms, then, unless the interruption filter is
            // stricter than ALL, plays an alarm-stream tone and posts r2 to stop it after 2000 ms;
            // the early return prevents a second tone while one plays.
            r1 = new Runnable(){public void run()
            {
                if (toneGenerator!=null) return;
                SharedUtils.vibrate(getApplicationContext(),1000);
                try {
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // A stricter interruption filter leaves only the vibration; if reading the
                    // filter fails the tone still plays.
                    if(notificationManager.getCurrentInterruptionFilter()>
                            NotificationManager.INTERRUPTION_FILTER_ALL)return;
                } catch (Exception e) {}
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100); //100 = max volume
                toneGenerator.startTone(82,1999);
                r2=new Runnable(){public void run()
                {
                    if (toneGenerator==null) return;
                    toneGenerator.stopTone();
                    toneGenerator.release();
                    toneGenerator=null;
                    SharedUtils.stopVibration();
                }};
                h.postDelayed(r2,2000);
            }};
            // With a double press offered the tone waits 2000 ms, so a second press, whose pause
            // clears the handler, cancels it.
            if(opDouble)
                h.postDelayed(r1, 2000);
            else
                r1.run();
        }else if( (a==7||a==6)&& opDouble && getpress(false)>2 &&
                (System.currentTimeMillis()-t0>100))
        {
            // At level 3 or above a link or assistant function with a double press is re-run as a
            // first press after 1000 ms with t0 updated; the 100 ms check stops a run started
            // within 100 ms of the last one from posting again.
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    t0 = System.currentTimeMillis();
                    handlePress(false);
                }
            },1000);
        }
        else if(a==7)
        {
            // Each level keeps its link in long_link0 (package) and long_link1 (name) suffixed by
            // the level, e.g. long_link02 and long_link12 for level 2.
            final String pkg=prf.getString("long_link0"+getpress( second),"?");
            final String nam=prf.getString("long_link1"+getpress( second),"?");
            t0 = System.currentTimeMillis();
            // The name's first character selects the kind of link; an empty name counts as 'x', a
            // plain app.
            final char e0 = nam!=null&&nam.isEmpty()==false?nam.charAt(0):'x';
            Intent target = null;
            // Without long_app_name for this level nothing is assigned, so only a hint toast is
            // shown.
            if (prf.contains("long_app_name"+getpress( second))==false)
                ToastCompat.makeTextResourceWithIcons(this,R.string.long_assign,Toast.LENGTH_LONG,R.drawable.long_android).show();
            else if(nam.equals("light_bubble")||nam.equals("hide"))
            {
                boolean flash = nam.equals("light_bubble");
                try {
                    target = new Intent(this, (flash ? FlashLight.class : SecondsClockActivity.class));
                } catch (Exception e) { }
            }
            else if(pkg.equals("dyna.logix.wear.inactivity.tracker.stand.up.alert"))
            {
                try {
                    SharedUtils.startServiceCompat(this, new Intent(this, plugin_stand.class));
                } catch (Exception e) {}
            }
            else if(e0=='=') BubbleManager.sendWearableIntent(this,nam);//wearable intent
            else if(e0=='!')
            {
                wearMessenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        wearMessenger.sendMessage("/phoneApp!" + pkg + nam);
                    }
                });
            }
            else if(e0=='}')
            {
                wearMessenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        wearMessenger.sendMessage("/shortcut" + nam);
                    }
                });
            }
            else if(e0==')')
            {
                openFolderTarget(pkg,nam);
            }
            else if(pkg.equals("tasker_bubble"))
            {
                wearMessenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        wearMessenger.sendMessage("/tasker_" + nam + "_bubble");
                    }
                });
            }
            else if(pkg.isEmpty())
            {
                // An empty package means the name is an intent action; voice assist is first sent
                // to the package named here, and a target is kept only if that start throws.
                target = new Intent(nam);
                if (Intent.ACTION_VOICE_ASSIST.equals(nam))
                    try {
                        startActivity(new Intent(Intent.ACTION_VOICE_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                setPackage("com.google.android.googlequicksearchbox"));
                        target=null;
                    } catch (Exception url) {}
                if (target!=null)target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else
            {

                // Without the complication permission, the settings activity opens instead of the
                // complication tap.
                if(pkg.equals("complications"))
                {
                    if (ContextCompat.checkSelfPermission(this,
                            "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA") != PackageManager.PERMISSION_GRANTED)
                    {
                        DraWearService.suppressBriefly();
                        target= new Intent(this,SettingsActivity.class)
                                .putExtra("active_complications",false);
                    }
                    else if (DraWearService.instance2!=null)
                    {
                        try
                        {
                            // The name is a marker character followed by the complication id.
                            int id = Integer.parseInt(nam.substring(1));
                            // The tap is skipped only when it targets the active bubble while its
                            // settings report busy.
                            if (id != DraWearService.activeBubbleId || DraWearService.instance2.settings.isBusy(false)==false)
                            {
                                BubbleWatchFaceService.WatchFaceEngine
                                        p = DraWearService.watchFaceState;
                                PendingIntent data = p != null ? p.complicationData.get(id).getTapAction() : null;
                                // An id still in pendingComplicationIds gets nextEventTime reset
                                // to 0 before its tap action fires.
                                if (p != null && p.pendingComplicationIds.contains(id))
                                    p.nextEventTime = 0;
                                if (data != null)
                                    DraWearService.instance2.settings.firePendingIntent(h, data);
                                else
                                    ToastCompat.makeText(this, getString(R.string.do_nothing), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e)
                        {
                            ToastCompat.makeText(this, getString(R.string.open_error)+": "+
                                    getString(R.string.intro3_complication),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // This path finishes on its own; when the service is not running it
                        // instead falls through with no target.
                        hideAfterLaunch(prf,i0);
                        finish();
                        return;
                    }
                }
                else
                {
                    // Names in the auto_sticky set also start StickyService with the stored
                    // activity and package, and names in auto_exit start ForceScreenOffService,
                    // before the target launches.
                    if(prf.getStringSet("auto_sticky",new HashSet<String>()).contains(nam))
                    {
                        prf.edit().putString("activity",nam).putString("package_name",pkg).apply();

                        Intent i = new Intent(this,StickyService.class);
                        i.putExtra("auto_sticky",true);
                        SharedUtils.startServiceCompat(this,i);
                    }
                    if(prf.getStringSet("auto_exit",new HashSet<String>()).contains(nam))
                        SharedUtils.startServiceCompat(this, new Intent(this,ForceScreenOffService.class));

                    // ']' marks a folder whose number follows, e.g. ']3' opens FolderActivity with
                    // folders 3.
                    if(e0==']') //folder
                    {
                        target = new Intent(this, FolderActivity.class);
                        target.putExtra("folders", Integer.parseInt(nam.substring(1)));
                        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    }
                    else
                    {
                        target = new Intent(Intent.ACTION_MAIN);
                        target.addCategory(Intent.CATEGORY_LAUNCHER);
                        target.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        target.setClassName(pkg, nam);
                        if(pkg.equals("dyna.logix.bookmarkbubbles"))
                            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    target.putExtra("auto_start",false);
                    target.putExtra("custom_function",true);
                }
                // For packages that need the theater guard, DraWearService is suppressed for the
                // next 2000 ms.
                if(BubbleManager.needsTheaterGuard(pkg))
                    DraWearService.suppressUntil = System.currentTimeMillis()+2000;
            }

            // Same fallback as in runLastParts: the package's launch intent, then an open_error
            // toast with the name.
            if(target!=null)
            {
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                try { BubbleManager.launchActivity(this,target); }
                catch (Exception e) {
                    e.printStackTrace();
                    try
                    {
                        Intent l = getPackageManager().getLaunchIntentForPackage(pkg);
                        l.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        BubbleManager.launchActivity(this,l);

                    } catch (Exception e1)
                    {
                        ToastCompat.makeText(this, getString(R.string.open_error)+ " "+nam,Toast.LENGTH_LONG).show();
                    }
                }

                hideAfterLaunch(prf,i0);//hide bubble after launching
            }
            // The 2× hint appears only while toasts are shown and at levels 1 and 2.
            if(opDouble)if(DraWearService.throttleEnabled && getpress(false)<3)
            {
                if(Build.VERSION.SDK_INT>25)
                    ToastCompat.makeTextWithIcons(this, " → 2×", 0, r0,rr==0?-1:rr).show();
                else
                {
                    Toast t = Toast.makeText(this, " → 2×", Toast.LENGTH_SHORT);
                    TextView v = t.getView().findViewById(android.R.id.message);
                    if (v != null) v.setCompoundDrawablesWithIntrinsicBounds(r0, 0, rr, 0);
                    t.show();
                }
            }
            finish();
            return;
        }
        else if(a==6)
        {
            showToast(this,"",R.drawable.assistant);
            DraWearService.launchVoiceAssist(this);

            hideAfterLaunch(prf,i0);//hide bubble after launching
            finish();
            return;
        }
        else
        {
            // Function 1 starts theater mode; 3 and 5 toggle the lock in ambient mode 3 or start
            // theater mode with that dim mode; 4 and 5 start SunlightService unless a second level
            // exists while it is already active.
            if(a==1)
            {
                TheaterModeService.dimMode=a;
                TheaterModeService.altExitEnabled=false;
                i0 = new Intent(this,TheaterModeService.class);
                SharedUtils.startServiceCompat(this,i0);
            }
            else
            {
                if ( a==3||a==5)
                    if (DraWearService.ambientMode3)
                    {
                        DraWearService.locked=!DraWearService.locked;
                        if(prf.getFloat("size.lock_bubble",0.0f)>0)
                            SharedUtils.startServiceCompat(this, i0);
                    }
                    else
                    {
                        TheaterModeService.dimMode=a;
                        TheaterModeService.altExitEnabled=false;
                        i0 = new Intent(this,TheaterModeService.class);
                        SharedUtils.startServiceCompat(this,i0);
                    }

                if(b!=0 && SunlightService.active)
                    {}
                else if(a==4||a==5)
                {
                    i0 = new Intent(this,SunlightService.class);
                    SharedUtils.startServiceCompat(this,i0);
                }
            }
        }
        // Common confirmation toast: first-level icon on the left, second-level icon on the right,
        // and " → 2×" when a double press is offered.
        if(DraWearService.throttleEnabled)
        {
            if(Build.VERSION.SDK_INT>25)
            {
                // Function 1 gets an extra toast with 200 as the third argument ahead of the usual
                // one.
                if(a==1)ToastCompat.makeTextWithIcons(this, (opDouble ? " → 2×" : ""), 200, r0,rr==0?-1:rr).show();
                ToastCompat.makeTextWithIcons(this, (opDouble ? " → 2×" : ""), 0, r0, rr == 0 ? -1 : rr).show();
            }
            else
            {
                Toast t = Toast.makeText(this, (opDouble ? " → 2×" : ""), Toast.LENGTH_SHORT);
                TextView v = t.getView().findViewById(android.R.id.message);
                if (v != null) v.setCompoundDrawablesWithIntrinsicBounds(r0, 0, rr, 0);
                t.show();
            }
        }
        // Waiting keeps the activity open so a second press can arrive; function 8 with a double
        // press waits 4000 ms, covering the 2000 ms tone delay plus the 2000 ms tone.
        if(opDouble==false && a!=8)finish();
        else
        {
            finishScheduled=true;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishScheduled=false;
                    finish();
                }
            },2000* ((a==8&&opDouble)?2:1));
        }
    }

    /**
     * True while a delayed finish is pending; onPause reads it to spot a second press.
     */
    boolean finishScheduled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Preferences load before the theme is applied and before super.onCreate.
        prf =SafePrefs.ofDefault(this);

        ThemeApplier.apply(this);
        super.onCreate(savedInstanceState);

        h = new Handler();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops any playing tone and drops every pending task, including a scheduled finish and a
        // delayed tone start.
        if(r2!=null)r2.run();
        if(h!=null)h.removeCallbacksAndMessages(null);

        // A pause during the waiting window counts as the second press, up to level 5; theater
        // mode from the first press is stopped first.
        if(finishScheduled && getpress(false)<6)
        {
            stopService(new Intent(this,TheaterModeService.class));
            handlePress(true);
        }

        // Only recorded while no press time is set.
        if (t0==0) paused_at = System.currentTimeMillis();
    }

    @Override
    protected void onResume()
    {
        // Optional 80 ms vibration on each resume when cf_vibrate_button is 1.
        if(prf.getInt("cf_vibrate_button",0)==1) SharedUtils.vibrate(this,80);

        super.onResume();
        // A resume within 500 ms of FolderActivity pausing completes its pending launch instead of
        // handling a press.
        if(System.currentTimeMillis()- FolderActivity.paused_at<500)
        {
            runLastParts();
            finish();
            return;
        }

        // A resume within 1000 ms of this class's last recorded pause is dropped, and both timers
        // are reset.
        if (System.currentTimeMillis()-paused_at<1000)
        {
            finish();
            t0 = paused_at = 0;
            return;
        } 
        // Second level when the last press was under 2000 ms ago or the intent carries
        // cf_double_long2.
        handlePress(System.currentTimeMillis()-t0<2000
                ||getIntent()!=null
                &&getIntent().hasExtra("cf_double_long2"));
    }

    /**
     * Press level used for preference keys and custom functions: 1 for first and 2 for second,
     * plus plusOffset.
     */
    int getpress(boolean second)
    {
        return (second? 2 : 1)+plusOffset;
    }

}
