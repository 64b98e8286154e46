/*
 * Shows a watch screen of contact bubbles and places calls from them. A LoadBubblesTask computes
 * the layout off the main thread with Bubble.computeLayout from the contact prefs, then inflates
 * one view per bubble on the main thread and builds the traversal order. A tap either opens
 * DialActivity or calls startCall, which dials locally and sends a path to the phone through
 * WearSync. A local broadcast receiver, registered only between onStart and onStop, reloads the
 * bubbles or finishes the activity when contacts change. The lifecycle methods set DraWearService
 * static flags and start that service with hide, disable or enable extras; a 40 second handler
 * timeout finishes the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dyna.logix.bookmarkbubbles.shared.WearSync;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContactActivity extends BubbleBaseActivity {

    /**
     * Handed to Bubble.setLogTag before each layout pass.
     */
    private String logTag = getClass().getSimpleName();

    SafePrefs prefs;
    /**
     * Maps a traversal position to a child index of frameLayout, and is read by toViewIndex. It is
     * built only by orderCircles, so it stays null until a load runs with selectedIndex at zero or
     * above.
     */
    int[] order;

    private Context context;

    WearSync client = null;

    /**
     * layoutReady turns true only at the end of the UI pass of a load, so onResume leaves the
     * service alone until bubbles exist.
     */
    boolean noContacts = false, layoutReady = false;

    Handler handler;

    Runnable finishTimeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    TextView messageView;



    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
     * delayed service starts, not just the timeout; the timeout is then reposted for 40000 ms,
     * that is 40 seconds.
     */
    private void resetTimeout() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(finishTimeout, 40000);
    }


    /**
     * Both are set by clickListener before startCall reads them. After a local call starts,
     * selectedAction becomes "P", so the path sent to the phone carries "P" instead of the matched
     * code.
     */
    String selectedAction;
    String selectedContact;

    void startCall() {
        DraWearService.suppressBriefly();
        // When canCall is false, NagActivity opens with this package and activity name, and the
        // activity finishes without dialling or sending anything.
        if(!canCall()){

            try {
                Intent i = new Intent(context, NagActivity.class);
                i.putExtra("package_name", "dyna.logix.bookmarkbubbles");
                i.putExtra("activity", "dyna.logix.bookmarkbubbles.ContactActivity");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();

            }
            finish();
            return;

        }
        // The stored value is colon separated, and element 0 is skipped: element i pairs with
        // DialActivity.actionCodes[i-1]. For "x:555:null", numbers[1] "555" goes with
        // actionCodes[0], and the literal "null" in numbers[2] is never dialled. An empty value
        // splits to one element, so the loop does not run.
        String[] numbers = prefs.getString("do"+selectedContact, "").split(":");
        try {
            for(int i = 1; i < numbers.length; i++){
                // Only the first entry whose code matches is dialled. Any exception in the loop is
                // shown as a long toast holding its message.
                if(DialActivity.actionCodes[i-1].equals(selectedAction) && !numbers[i].equals("null")){

                    ToastCompat.makeTextWithIcons(context, numbers[i]+" ("+selectedAction+")", Toast.LENGTH_SHORT, R.drawable.ic_call, 0).show();

                    // '#' is percent-encoded because in a URI it would otherwise start the
                    // fragment and cut off the rest of the number.
                    Intent intent =
                            new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:"+numbers[i].replace("#", Uri.encode("#"))));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Without CALL_PHONE, the prepared call intent goes to BegForPermission as the
                    // "call" extra. The method returns before selectedAction changes and before
                    // anything is sent to the phone.
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        Intent begIntent = new Intent(context, BegForPermission.class);
                        begIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        begIntent.putExtra("call",intent);
                        startActivity(begIntent);
                        return;
                    }
                    startActivity(intent);
                    selectedAction = "P";

                    break;


                }
            }
        } catch (Exception e) {
            ToastCompat.makeTextWithIcons(context, e.getMessage(), Toast.LENGTH_LONG, R.drawable.ic_call, 0).show();
            e.printStackTrace();
        }
        // The WearSync is created once and reused. Until it connects, the message is sent
        // from onConnected.
        if(client == null){
            client = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    // The path is built when the connection callback runs, so it uses the values
                    // of selectedAction and selectedContact at that moment, not at the time of the
                    // click.
                    client.sendPath("/dial_call"+selectedAction+"_"+selectedContact);



                }

            });
        }else client.sendPath("/dial_call"+selectedAction+"_"+selectedContact);



    }

    @Override
    protected void click(View view){
        try {
            view.findViewById(R.id.bubble).callOnClick();
        } catch (Exception e) {
            try {
                view.callOnClick();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The result is true when the bubble_resizer pref is set or the app was first installed less
     * than 24*3600*1000 = 86,400,000 ms ago. Otherwise it is true with a random chance of 0.65. A
     * failed package lookup leaves can false and falls through to the random check.
     */
    boolean canCall(){
        boolean can = appPrefs.getBoolean("bubble_resizer", false);

        if(!can){
            try {
                can = System.currentTimeMillis() - context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime < 24*3600*1000;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        double chance = .650f;
        if(can||Math.random() < chance)
            return true;
        return false;
    }

    /**
     * Replaces any existing client. Once it connects, it asks the phone to start the contacts
     * transfer and opens the settings screen. Only Resources.NotFoundException is caught here, and
     * it shows the not_connected toast.
     */
    public void startContactsSync() {
        // Start loading contacts on phone
        try {
            vibrate(50);


            client = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    client.sendPath("/start_contacts");
                    SettingsActivity.openSettings(context);

                }

            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            ToastCompat.makeTextResource(context, R.string.not_connected,Toast.LENGTH_LONG).show();
        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        prefs = new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", MODE_PRIVATE));
        // While first_time_resend is true (its default), the phone is asked to resend on connect
        // and noContacts stays false, so the existing items are still loaded.
        if(appPrefs.getBoolean("first_time_resend", true)){
            client = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    client.sendPath("/resend");


                }

            });
        }else
            noContacts = prefs.getStringSet("items", new HashSet<String>()).size() == 0;

        setContentView(R.layout.contact_activity);
        // The handler must exist before onResume calls resetTimeout.
        handler = new Handler();
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                try {
                    lastImage = (ImageView) stub.findViewById(R.id.last);
                    messageView = (TextView) stub.findViewById(R.id.message);
                    frameLayout = (FrameLayout) stub.findViewById(R.id.bubbles);

                    // With no contacts, the launcher icon becomes a button that starts a contacts
                    // sync instead of a bubble view.
                    if(noContacts){
                        lastImage.setImageResource(R.drawable.ic_launcher);
                        lastImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startContactsSync();
                            }
                        });

                        Intent sintent = new Intent(context, DraWearService.class);

                        // Not in ambientMode3: start the service with hide when the edge pref is
                        // non-zero, or stop it when edge is 0. In ambientMode3: clear ambientMode2
                        // and start it with disable.
                        if(!DraWearService.ambientMode3) {
                            if (appPrefs.getInt("edge", 1)!=0) {
                                sintent.putExtra("hide", true);
                                startService(sintent);
                            } else {
                                stopService(sintent);
                            }
                        }else{
                            DraWearService.ambientMode2 = false;
                            sintent.putExtra("disable", true);
                            startService(sintent);
                        }
                    }else {
                        loadBubbles();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
        });

        // A "/msg_call_ok" extra finishes the activity. Any other update rereads the items set: if
        // it is empty, the service is started with show (except in ambientMode3) and the activity
        // finishes; otherwise the bubbles reload.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                if(intent.hasExtra("/msg_call_ok")) {
                    ContactActivity.this.finish();
                    return;
                }
                ContactActivity.this.noContacts =
                        prefs.getStringSet("items", new HashSet<String>()).size() == 0;
                if(ContactActivity.this.noContacts){
                    if(!DraWearService.ambientMode3) {
                        Intent dismissIntent = new Intent(c, DraWearService.class);
                        dismissIntent.putExtra("show", true);
                        SharedUtils.startServiceCompat(c, dismissIntent);

                    }
                    ContactActivity.this.finish();

                }else {
                    loadBubbles();

                }

            }
        };
    }

    @Override
    protected void onPause() {
        // Clearing the handler stops the timeout from finishing a paused activity; onResume posts
        // it again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
        // ambientMode2 is reset on pause only when the service overlay is not showing.
        if(!DraWearService.overlayShown)
            DraWearService.ambientMode2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetTimeout();
        // Before the first load finishes, the UI pass of LoadBubblesTask starts or stops the
        // service itself.
        if(!layoutReady)
            return;

        final Intent sintent = new Intent(context, DraWearService.class);

        if(!DraWearService.ambientMode3) {
            if (appPrefs.getInt("edge", 1)!=0) {
                sintent.putExtra("hide", true);

                try {
                    context.startService(sintent);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                stopService(sintent);
            }
        }else{
            // In ambientMode3, the service start waits 1500 ms. This intent carries no extras in
            // this branch, so the service is started plainly after ambientMode2 is cleared.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DraWearService.ambientMode2 = false;
                    try {
                        context.startService(sintent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);


        }


    }

    /**
     * Static, so it is shared by every instance of the activity. The task sets it to null when
     * computeLayout fails, when it is cancelled, and at the end of the UI pass; loadBubbles polls
     * it.
     */
    private static ContactActivity.LoadBubblesTask loadTask = null;

    BroadcastReceiver updateReceiver;


    void loadBubbles(){
        // The wait polls 50 times at 20 ms on the calling thread, and an interruption ends it
        // silently. A new task is created and started whether or not the old reference cleared.
        if(loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            // Wait up to a second for the cancelled task to clear its reference.
            try {
                int i = 0;
                while (i < 50 && loadTask != null) {
                    Thread.sleep(20);
                    i++;
                }

            } catch (InterruptedException e) {
            }

        }
        loadTask = new LoadBubblesTask();
        loadTask.execute();
    }

    /**
     * Rebuilt by every load and sorted by size, largest first. The UI pass pairs its entries with
     * the layout bubbles by position.
     */
    static List<Bookmark> contactItems;

    @Override
    protected void onStart() {
        super.onStart();
        // pendingRefresh is cleared on each start and read by onStop.
        DraWearService.pendingRefresh = false;
        // Registered here and unregistered in onStop, so contact updates arrive only while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("dyna.logix.bookmarkbubbles_update_contacts"));


    }

    @Override
    protected void onStop() {

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onStop();

        // Unless pendingRefresh and ambientMode3 are both set, ambientMode2 turns on; in
        // ambientMode3 with the overlay showing, the service is also started with enable.
        if(!DraWearService.pendingRefresh || !DraWearService.ambientMode3) {

            DraWearService.ambientMode2 = true;

            if (DraWearService.ambientMode3 && DraWearService.overlayShown) {
                try {
                    Intent sintent = new Intent(context, DraWearService.class);
                    sintent.putExtra("enable", true);
                    context.startService(sintent);
                } catch (Exception e) {
                        e.printStackTrace();
                }

            }
        }



    }

    @Override
    int toViewIndex(int position){
        resetTimeout();
        if(position<0)
            return position;
        else return order[position];
    }

    @Override
    protected int getBubbleCount() {
        // Counts the bubble views added by the last UI pass.
        return frameLayout.getChildCount();
    }



    /**
     * doInBackground sets the static Bubble configuration and computes positions, then posts the
     * view building to the main thread. Bubble.mode is saved and restored around the computation.
     */
    class LoadBubblesTask extends AsyncTask {

        /**
         * Copied from Bubble.bubbles. orderCircles sets entries to null as it visits them, so
         * after it runs the list no longer holds every bubble.
         */
        ArrayList<Bubble> circles;



        /**
         * Returns the index of the bubble nearest to (x, y) by Bubble.distance. On a tie the
         * earlier index wins, and an empty list returns 0. Probing with ±1000 finds the bubbles
         * nearest each corner.
         */
        private int findStartIndex(int x, int y){
            int ret =0;
            int distance=Integer.MAX_VALUE;
            for(int i = 0; i<circles.size(); i++){
                int dist = Bubble.distance(x,y, circles.get(i));

                if(dist < distance){
                    ret = i;
                    distance = dist;
                }
            }
            return ret;
        }

        /**
         * Walks nearest neighbour from bubble 0, which is always order[0], filling order forward.
         * Each visited bubble is set to null. The walk stops when a search leaves idx at 0.
         */
        private void orderCircles() {

            // With no selection, order is left as it was, possibly null.
            if(selectedIndex < 0)
                return;
            if(circles.size() == 0)
                return;
            order = new int[circles.size()];
            order[0] = 0;
            // Coordinates are relative to the screen centre (see the padding maths below), so
            // ±1000 lies beyond every bubble in that direction.
            int topLeft = findStartIndex(-1000, -1000);
            int bottomRight = findStartIndex(1000, 1000);
            int topRight = findStartIndex(1000, -1000);
            int bottomLeft = findStartIndex(-1000, 1000);
            int x = circles.get(0).x;
            int y = circles.get(0).y;
            int index = 1;
            int d = 1;
            while(true){
                int idx = 0;
                int dist = Integer.MAX_VALUE;
                for(int j = 1; j < circles.size(); j++){
                    int e = Bubble.distance(x,y, circles.get(j));
                    if(e < dist){
                        dist = e;
                        idx = j;
                    }

                }
                if(idx <= 0)
                    return;
                x = circles.get(idx).x;
                y = circles.get(idx).y;

                order[index] = idx;

                index+=d;
                circles.set(idx, null);
                // Reached a corner while the opposite one is still free: continue backwards from the first bubble
                if(idx ==bottomRight && circles.get(topLeft) != null && circles.get(bottomLeft) == null
                        ||
                        idx ==topLeft && circles.get(bottomRight) != null && circles.get(topRight) == null ||
                        idx ==bottomLeft && circles.get(topRight) != null && circles.get(bottomRight) == null
                        ||
                        idx ==topRight && circles.get(bottomLeft) != null && circles.get(topLeft) == null){
                    index = order.length-1;
                    d = -1;
                    x = circles.get(0).x;
                    y = circles.get(0).y;
                }
            }
        }

        @Override
        protected synchronized Object doInBackground(Object[] objects) {


            DraWearService.cacheScreenSize(context);
            contactItems = new LinkedList<Bookmark>();
            int sum = 0;
            // Each Bookmark gets the item string, its size (default 1), its color (default 0) and
            // 0. The UI pass later reads getLink() for the icon file name and tag, and getOrder()
            // for the stroke color.
            for(String s : prefs.getStringSet("items", new HashSet<String>())) {
                int size = prefs.getInt("size"+s, 1);
                contactItems.add(new Bookmark(s, size, prefs.getInt("color"+s, 0),0));
                sum += size;
            }
            // Integer.compare is negated, so larger sizes come first.
            Collections.sort(contactItems, new Comparator<Bookmark>() {
                @Override
                public int compare(Bookmark item, Bookmark item2) {
                    return -Integer.compare(item.getSize(), item2.getSize());
                }
            });

            SafeEditor edit = prefs.edit();
            // The size total works as a change check. Sizes 2,1,1 give 4, and changing one to 3
            // gives 5, which drops the cached layout. A change that keeps the total, such as
            // swapping sizes, keeps the cache.
            if(sum != prefs.getInt("sum", -1)){
                edit.putInt("sum", sum);
                edit.remove("circles");
            }
            Bubble.setLogTag(logTag);
            // Static layout settings for this pass. For example, a height of 400 gives a padding
            // of 8.
            Bubble.height = DraWearService.screenSize.y;
            Bubble.width = DraWearService.screenSize.x;
            Bubble.landscape = !(Bubble.height > Bubble.width);
            Bubble.padding = Bubble.height / 50;
            int mode = Bubble.mode;
            Bubble.mode = 2;
            Bubble.gutter = 0;
            Bubble.isCircular = appPrefs.getBoolean("round_screen", true);
            // A random angle is drawn only when none is stored, and it is saved so later loads
            // keep the same rotation.
            Bubble.angle = prefs.getFloat("rad",
                    (float) (2 * Math.PI * Math.random())  );
            edit.putFloat("rad", Bubble.angle);
            // apply() updates the in-memory prefs at once, so the removed "circles" already reads
            // as null on the next lines.
            edit.apply();
            int sw, sh;


            savedCircles = prefs.getString("circles", null);
            // On failure, no views are built and the mode is restored.
            if(!Bubble.computeLayout(savedCircles, contactItems, false, 0, sum, this)) {
                loadTask = null;
                Bubble.mode = mode;
                return null;
            }
            Bubble.mode = mode;
            circles = Bubble.bubbles;

            // The screen size is captured before Bubble.reset for use in the UI pass.
            sw = Bubble.width;
            sh = Bubble.height;

            Bubble.bubbles = null;

            Bubble.reset();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    ViewGroup.LayoutParams wp= frameLayout.getLayoutParams();
                    wp.height = DraWearService.screenSize.y;
                    wp.width = DraWearService.screenSize.x;
                    frameLayout.setLayoutParams(wp);

                    frameLayout.removeAllViews();
                    // Border values up to 2 are used as they are, larger ones are compressed: 3
                    // gives 3, 6 gives 4, 9 gives 5.
                    int padding = appPrefs.getInt("contact_border", 3);
                    if(padding > 2)
                        padding = 2 + padding/3;
                    Iterator<Bubble> iterator = circles.iterator();
                    int count = 0;
                    String links = "";
                    int w = sw;
                    int h = sh;
                    while (iterator.hasNext()) {
                        // Cancellation is checked before each bubble. Returning here leaves the
                        // views added so far in place and layoutReady unchanged.
                        if(isCancelled()) {
                            loadTask = null;
                            return;
                        }
                        Bubble item = null;
                        try {
                            item = iterator.next();
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadTask = null;
                            return;
                        }
                        try {

                            // The count-th contact is paired with the count-th layout bubble.
                            String iconColor = contactItems.get(count).getLink();
                            // Only a freshly computed layout is recorded, as "x,y,r#" per bubble
                            // (for example "10,-20,35#"), and saved after the loop.
                            if(savedCircles == null)
                                links += item.x + "," + item.y + "," + item.radius + "#";
                            View bubble = View.inflate(context, R.layout.contact_bubble, null);
                            final ImageView imageView = (ImageView)bubble.findViewById(R.id.bubble);

                            imageView.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + "/icon"+iconColor+".png"));

                            if(padding > 0){
                                imageView.setPadding(padding,padding,padding,padding);
                                ImageView strokeView = ((ImageView)bubble.findViewById(R.id.stroke));
                                GradientDrawable background =  (GradientDrawable) strokeView.getDrawable();
                                background.setStroke(padding, contactItems.get(count).getOrder());
                            }
                            // The padding centres the bubble at (w/2+x, h/2+y). With w = h = 400,
                            // x = 50, y = 0 and r = 40, the paddings are left 210, top 160, right
                            // 110 and bottom 160, which leaves an 80 by 80 square centred at (250,
                            // 200).
                            bubble.setPadding(w/2 + item.x - item.radius,
                                    h/2 + item.y - item.radius,
                                    w/2 - item.x - item.radius, h/2-item.y -item.radius + 0);

                            imageView.setTag(iconColor);
                            imageView.setOnClickListener(clickListener);
                            imageView.setOnLongClickListener(longClickListener);
                            // When a selection exists, every other bubble is drawn at half alpha.
                            if(selectedIndex > -1 && selectedIndex != count) {
                                bubble.setAlpha(0.5f);
                            }

                            frameLayout.addView(bubble);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        count++;
                    }
                    // This runs after every view is added, because it sets the entries of circles
                    // to null.
                    orderCircles();


                    // OR-ing 0xFF000000 forces the stored color fully opaque.
                    if(!alreadyApplied(ContactActivity.class.getName(), frameLayout))
                        frameLayout.setBackgroundColor(appPrefs.getInt("color", 0) | 0xFF000000);

                    if(savedCircles == null)
                        prefs.edit().putString("circles", links).apply();

                    // The same service handling as onResume, but with a 2500 ms delay in
                    // ambientMode3.
                    DraWearService.ambientMode2 = false;

                    final Intent sintent = new Intent(context, DraWearService.class);

                    if (!DraWearService.ambientMode3) {

                        if (appPrefs.getInt("edge", 1)!=0) {
                            sintent.putExtra("hide", true);

                            try {
                                context.startService(sintent);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        } else {
                            stopService(sintent);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DraWearService.ambientMode2 = false;
                                try {
                                    context.startService(sintent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 2500);


                    }

                    // Clearing loadTask ends any wait in loadBubbles. After this, onResume starts
                    // managing the service.
                    loadTask = null;
                    layoutReady  = true;
                    markLoaded(ContactActivity.class.getName());
                }
            });


            return null;
        }
    }
    

    /**
     * Written in the background pass and read in the UI pass to decide whether to record the
     * layout.
     */
    String savedCircles;


    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // A long press always opens DialActivity flagged as long_pressed, whatever the default
            // action is.
            vibrate(50);
            openDialog((String) v.getTag(), true);
            return true;
        }
    };

    @Override
    void vibrate(int ms) {
        // Vibration happens only while the vibrate pref is on, which is its default.
        if(appPrefs.getBoolean("vibrate", true))
            SharedUtils.vibrate(context, ms);
    }


    void openDialog(String tag, boolean longPressed) {
        // custom_function is true while a selection exists. The request code is 1, and
        // onActivityResult finishes on result 2.
        Intent intent = new Intent(context, DialActivity.class);

        intent.putExtra("icon", tag);
        intent.putExtra("long_pressed", longPressed);
        intent.putExtra("custom_function", selectedIndex>-1);
        DraWearService.suppressBriefly();
        startActivityForResult(intent, 1);



    }

    ImageView lastImage;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            vibrate(20);
            // The default action defaults to "0". Because "0gt".contains is a substring test, "0",
            // "g", "t", "gt" and an empty value all open the dialog; any other value dials
            // directly.
            selectedAction = prefs.getString("def"+v.getTag(), "0");
            if ("0gt".contains(selectedAction)) {
                openDialog((String) v.getTag(), false);
                return;
            }
            selectedContact = (String) v.getTag();
            startCall();


        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; the request code is ignored.
        if(resultCode == 2){
            finish();
            return;
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Set when the window attaches, so the activity can dismiss the keyguard and turn the
        // screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    @Override
    protected float getScale() {
        return 0.5f;
    }
}
