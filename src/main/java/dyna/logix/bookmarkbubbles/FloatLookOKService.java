/*
 * Shows a draggable floating confirmation panel over other apps and closes it after a period with
 * no touches. onCreate applies the chosen app language, inflates the panel and wires its three
 * buttons. Each onStartCommand sizes the panel, adds it to the WindowManager (or updates it if
 * already added) and animates it up from below the screen. The animator, the touch handler and the
 * kill timer all change the same msgLayoutParams. delayed_kill sets a shared deadline that touches
 * keep pushing back.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.wP;
import dyna.logix.bookmarkbubbles.shared.DebugLog;
import dyna.logix.bookmarkbubbles.util.aP;

import java.util.Locale;

public class FloatLookOKService extends Service implements ValueAnimator.AnimatorUpdateListener, View.OnTouchListener
{
    private String TAG = getClass().getSimpleName();
    private Context context;
    private SharedPreferences sharedPref;
    private Handler h;
    private View msgView;
    private WindowManager.LayoutParams msgLayoutParams;
    private WindowManager windowManager;
    /**
     * x and y hold the raw screen position of the finger at ACTION_DOWN. startx and starty hold
     * the window origin at that moment, so a drag moves the window by the finger's offset.
     */
    float x,y;
    int startx,starty;
    private Point displaySize = new Point();
    private ValueAnimator animator = new ValueAnimator();
    /**
     * Tells onStartCommand whether to call addView or updateViewLayout, because the same msgView
     * can be added only once.
     */
    private boolean added=false;
    /**
     * Time in milliseconds after which a pending kill runnable may stop the service. Every
     * delayed_kill call moves it later.
     */
    private long killafter=0;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log(TAG,"create called");
        context=this;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        h = new Handler();
        try {
            Configuration config = new Configuration(getResources().getConfiguration());
            // Uses the language saved under aP.language and falls back to the current locale's
            // language. It must run before inflation so the panel's strings resolve in that
            // locale.
            config.locale = new Locale(sharedPref.getString(aP.language,config.locale.getLanguage()));
            getResources().updateConfiguration(config,
                    getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
        animator.addUpdateListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(displaySize);

        // Because a root is passed, View.inflate attaches the layout to the new LinearLayout and
        // returns that LinearLayout. The button ids are then found inside it.
        msgView = View.inflate(this, R.layout.look_ok, new LinearLayout(this));
        msgView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK records aP.looksOK as true before closing. Close only stops the service and
                // saves nothing.
                sharedPref.edit().putBoolean(aP.looksOK,true).apply();
                stopSelf();
            }
        });
        msgView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        msgView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also marks the look as accepted, then opens settings in a fresh task at the
                // card_launcher section. NEW_TASK is needed because a Service has no activity task
                // to start from.
                sharedPref.edit().putBoolean(aP.looksOK,true).apply();
                Intent i = new Intent(context,SettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(wP.go,R.id.card_launcher);
                startActivity(i);
                stopSelf();
            }
        });
        msgView.setOnTouchListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // The panel is square: the smaller of max_win_size and 90% of the shorter screen side. For
        // example, on a 720x1280 screen 720*9/10 is 648, so with a larger max_win_size w and h are
        // both 648.
        int w=Math.min(getResources().getDimensionPixelSize(R.dimen.max_win_size),Math.min(displaySize.x,displaySize.y)*9/10);
        int h=w;
        // If the square is below min_win_size, the side along the longer screen axis is multiplied
        // by the integer ratio min/w. For example, min 600 and w 250 give 600/250 = 2, so in
        // portrait h becomes 500.
        if(w<getResources().getDimensionPixelSize(R.dimen.min_win_size)){
            if(displaySize.x<displaySize.y){
                h*=getResources().getDimensionPixelSize(R.dimen.min_win_size)/w;
            }else{
                w*=getResources().getDimensionPixelSize(R.dimen.min_win_size)/w;
            }
        }
        // The panel starts horizontally centred with its top at displaySize.y, which is just off
        // the bottom edge. The animator then slides it in.
        msgLayoutParams = new WindowManager.LayoutParams(w,h,(displaySize.x-w)/2,displaySize.y,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        msgLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
        if(!added) {
            windowManager.addView(msgView, msgLayoutParams);
            added=true;
        }else{
            try {
                windowManager.updateViewLayout(msgView, msgLayoutParams);
            } catch(Exception e) {
                // If the view can no longer be updated, the service shows the dropZone message and
                // stops itself.
                Toast.makeText(context, R.string.dropZone, Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }
        // Animates y from the bottom edge to vertical centre over 1.5 s. For example, a screen
        // height of 1280 and h 648 animate from 1280 to 316.
        animator.setIntValues(displaySize.y,(displaySize.y-h)/2);
        animator.setDuration(1500).start();

        delayed_kill();
        return super.onStartCommand(intent, flags, startId);
    }

    private void delayed_kill(){
        // The deadline is 1 ms earlier than the post delay, so the runnable's check passes when it
        // fires. Runnables posted by earlier calls see a later deadline and do nothing.
        killafter=System.currentTimeMillis()+aP.measureTimeOut*1000L-1;
        h.removeCallbacks(null);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(System.currentTimeMillis()>killafter){
                    stopSelf();
                }
            }
        },aP.measureTimeOut*1000L);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Only y changes per frame. x stays wherever the layout or a drag left it.
        windowManager.getDefaultDisplay().getSize(displaySize);
        msgLayoutParams.y=(int)animation.getAnimatedValue();
        try {
            windowManager.updateViewLayout(msgView, msgLayoutParams);
        } catch(Exception e) {
            Toast.makeText(context, R.string.dropZone, Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pushes the deadline well past any pending runnable so it will not call stopSelf
            // again after destruction.
            killafter=System.currentTimeMillis()+aP.measureTimeOut*2000L;
            h.removeCallbacks(null);
            animator.cancel();
            windowManager.removeView(msgView);
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN records the anchor for the drag and restarts the inactivity timer,
                // so touching the panel keeps it open.
                x=event.getRawX();
                y=event.getRawY();
                startx=msgLayoutParams.x;
                starty=msgLayoutParams.y;
                delayed_kill();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // New position = start + finger delta. For example, down at rawY 900 with window y
                // 316, then a move to rawY 950, gives y 366. UP applies the final position the
                // same way.
                msgLayoutParams.x=startx+(int)(event.getRawX()-x);
                msgLayoutParams.y=starty+(int)(event.getRawY()-y);
                windowManager.updateViewLayout(msgView, msgLayoutParams);
                return true;
        }
        // Other actions are not consumed.
        return false;
    }
}
