/*
 * Draws an analog clock as a custom View: a dial plus hour, minute, optional second and optional
 * sub hand, each image decoded from a PNG in the app's files directory or, failing that, taken
 * from a tinted built-in drawable. The loaded images live in static fields, so all instances share
 * them; releaseDrawables and resetStatics clear them and loadDrawables refills the missing ones,
 * also on the next onDraw that finds a gap. The view's id picks its variant: R.id.clock is
 * interactive, any other id is ambient, and R.id.seconds ticks every 200 ms with the "Full" image
 * set. Time reaches the view through a receiver for system time broadcasts and, where seconds are
 * shown, a ClockTicker thread; both refresh the hour, minute and second floats and invalidate, and
 * onDraw turns those floats into canvas rotations.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.TimeZone;

/**
 * Marks the view as allowed inside RemoteViews layouts.
 */
@RemoteViews.RemoteView
public class DynamicAnalogClock extends View {
    /**
     * Shared by every instance; together with a non-ambient view it decides whether a ticker
     * thread starts and whether the second hand is drawn.
     */
    public static boolean showSecondHand = true;
    public static boolean showSubHand=false;
    public static boolean showAmbientSubHand=false;
    /**
     * Hours for one full turn of the hour hand, 12 or 24, set by setHourFormat.
     */
    public static float hoursPerFace=12;
    /**
     * Degrees added to the hour hand angle; 180 puts hour 0 at the bottom of the face.
     */
    public static float faceRotation=0;
    /**
     * Guards loadDialImages so it decodes only once, until releaseDrawables or resetStatics clears
     * it.
     */
    static boolean dialsLoaded=false;
    static Drawable ambientHourHand,ambientMinuteHand,ambientSubHand,hourHand,minuteHand,subHand,secondHand;
    /**
     * Image set used only by the 200 ms view (tickInterval below 1000).
     */
    static Drawable hourHandFull,minuteHandFull,subHandFull,secondHandFull;
    private static boolean fullDialLoaded=false;
    public static Drawable ambientDial;
    public static Drawable dial,dialFull;
    /**
     * Record whether each cached image came from a user file; releaseDrawables(false) keeps those
     * and drops the resource-based ones.
     */
    static boolean ambientHourFromFile,ambientMinuteFromFile,ambientSubFromFile,hourHandFromFile,minuteHandFromFile,
            subHandFromFile,secondHandFromFile;
    public static boolean ambientDialFromFile,dialFromFile;
    // creation time of the newest interactive / ambient clock; tick threads of older clocks stop
    static long startTimeInteractive,startTimeAmbient;
    private String className = getClass().getSimpleName();

    private Time time;
    private int dialWidth;
    private int hourWidth;
    private int minuteWidth;
    private int secondWidth=1;
    private int subWidth=1;
    private int dialHeight;
    private int hourHeight;
    private int minuteHeight;
    private int secondHeight=1;
    private int subHeight=1;
    /**
     * Computed in onDraw whenever dialScale is 0, which is how size changes and image reloads
     * request a fresh layout.
     */
    float dialScale,hourScale,minuteScale,subScale,secondScale;
    int centerX,centerY;
    /**
     * Fractional hand positions: hours 0 to 24, minutes and seconds 0 to 60.
     */
    private float secondsFloat,minutesFloat,hoursFloat;
    public boolean receiverRegistered;
    private final BroadcastReceiver timeReceiver;
    /**
     * Set when the next onDraw must reset drawable bounds; consumed there together with
     * redrawPending.
     */
    private boolean timeChanged;
    Context context;
    /**
     * The ticker loop runs only while this field still holds its own thread, so setting it to null
     * or to a newer thread ends the old loop at its next check.
     */
    private Thread tickThread;
    /**
     * Created on the constructing thread; startTicking passes it to registerReceiver so onReceive
     * runs on that thread.
     */
    private final Handler handler = new Handler();

    private boolean ambient = false;
    /**
     * 200 for the R.id.seconds view, 1000 otherwise; the ticker sleeps to multiples of it.
     */
    public long tickInterval = 1000;
    private long createdAt=System.currentTimeMillis();
    /**
     * Static, so any instance's next onDraw consumes it and resets bounds.
     */
    static boolean redrawPending=false;

    /**
     * Returns the shared display options to their defaults and clears the cached images and file
     * flags, so the next loadDrawables and loadDialImages start over; ambientDial is left as it
     * is.
     */
    public static void resetStatics(){
        showSubHand=false;
        showAmbientSubHand=false;
        ambientHourHand=null;
        ambientMinuteHand=null;
        ambientSubHand=null;
        hourHand=null;
        minuteHand=null;
        subHand=null;
        secondHand=null;
        dial=null;
        hourHandFull=null;
        minuteHandFull=null;
        subHandFull=null;
        secondHandFull=null;
        dialFull=null;
        ambientHourFromFile=false;
        ambientMinuteFromFile=false;
        ambientSubFromFile=false;
        ambientDialFromFile=false;
        hourHandFromFile=false;
        minuteHandFromFile=false;
        subHandFromFile=false;
        secondHandFromFile=false;
        dialFromFile=false;
        hoursPerFace=12;
        faceRotation=0;
        showSecondHand=true;
        fullDialLoaded=false;
        dialsLoaded=false;
    }

    /**
     * With includeFromFiles false, images decoded from user files survive and only resource-based
     * ones are dropped; e.g. if hourHandFromFile is true, hourHand is kept while a resource
     * minuteHand is cleared. The ambient flags also decide for the Full hand images. Afterwards
     * dialsLoaded is cleared and redrawPending set, so the next onDraw finds gaps and reloads.
     */
    public static void releaseDrawables(boolean includeFromFiles){
        if(includeFromFiles||!ambientHourFromFile){
            ambientHourHand=null;
            hourHandFull=null;
        }
        if(includeFromFiles||!ambientMinuteFromFile){
            ambientMinuteHand=null;
            minuteHandFull=null;
        }
        if(includeFromFiles||!ambientSubFromFile){
            ambientSubHand=null;
            subHandFull=null;
        }
        if(includeFromFiles||!ambientDialFromFile){
            ambientDial=null;
        }
        if(includeFromFiles||!hourHandFromFile){
            hourHand=null;
        }
        if(includeFromFiles||!minuteHandFromFile){
            minuteHand=null;
        }
        if(includeFromFiles||!subHandFromFile){
            subHand=null;
        }
        if(includeFromFiles||!secondHandFromFile){
            secondHand=null;
        }
        if(includeFromFiles||!dialFromFile){
            dial=null;
            dialFull=null;
        }
        dialsLoaded=false;
        redrawPending=true;
    }
    /**
     * Shared holder of the most recent bitmap decoded by either decode method.
     */
    private static Bitmap decodedBitmap;

    /**
     * 0 means not yet read; filled from the display's densityDpi on the first successful decode.
     */
    static int bitmapDensity = 0;

    /**
     * Returns null when the file cannot be decoded or any exception is thrown, which callers treat
     * as "use the built-in drawable".
     */
    private Drawable loadDrawableFromFile(String logoFile) {
        try {
            decodedBitmap = BitmapFactory.decodeFile(logoFile);
            if(decodedBitmap==null)
                return null;

            if (bitmapDensity == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                bitmapDensity = displayMetrics.densityDpi;

            }
            // Bitmap density equal to the display density keeps BitmapDrawable from rescaling, so
            // a 400 px wide PNG reports an intrinsic width of 400 and the scale math in onDraw
            // works on real pixels.
            decodedBitmap.setDensity(bitmapDensity);
            Resources res = context.getResources();
            return new BitmapDrawable(res, decodedBitmap);
        }catch (Exception e) {
            return null;
        }
    }
    /**
     * Static twin of loadDrawableFromFile for callers without an instance; the Context supplies
     * display metrics and resources.
     */
    public static Drawable decodeDrawable(String fileName,Context context) {
        try {
            decodedBitmap = BitmapFactory.decodeFile(fileName);
            if(decodedBitmap==null)
                return null;

            if (bitmapDensity == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                bitmapDensity = displayMetrics.densityDpi;

            }
            decodedBitmap.setDensity(bitmapDensity);
            Resources res = context.getResources();
            return new BitmapDrawable(res, decodedBitmap);
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads only the two dial images from files; dialsLoaded is set before decoding, so a failed
     * decode is not retried until the flag is cleared, and each FromFile flag drops back to false
     * when its decode returns null.
     */
    public static void loadDialImages(File filesDir,Context context) {
        if (dialsLoaded)
            return;
        dialsLoaded = true;
        File f = new File(filesDir,  "cb_ad.png");
        dialFromFile =f.exists();
        if (dialFromFile) {
            dial = decodeDrawable(f.getPath(), context);
            if(dial==null)
                dialFromFile =false;
        }
        f = new File(filesDir,  "cb_id.png");
        ambientDialFromFile=f.exists();
        if(ambientDialFromFile) {
            ambientDial = decodeDrawable(f.getPath(), context);
            if(ambientDial==null)
                ambientDialFromFile =false;
        }
    }
    /**
     * Reads the current wall time into the hand floats, e.g. 10:30:15 gives minutesFloat 30.25 and
     * hoursFloat about 10.504.
     */
    private void updateTime() {
        time.setToNow();

        // && binds tighter than ||: seconds are refreshed for the 200 ms view or for an
        // interactive view showing a second hand; otherwise secondsFloat keeps its old value. The
        // same test decides ticker threads elsewhere.
        if (tickInterval  < 1000||showSecondHand&&!ambient)
            secondsFloat = (float) time.second;
        minutesFloat =  (float) time.minute + (float) time.second / 60f;
        hoursFloat =(float)  time.hour+ minutesFloat/60f;
    }
    /**
     * 0 selects a 12-hour face; any other value a 24-hour face, and a negative value also turns
     * the face by 180 degrees, e.g. -1 gives 24 hours and rotation 180, 1 gives 24 and 0. The
     * argument is returned unchanged.
     */
    public static int setHourFormat(int format){
        hoursPerFace = format==0 ? 12:24;
        faceRotation = format<0 ? 180:0;
        return format;
    }
    /**
     * Inflation constructors chain to the four-argument form.
     */
    public DynamicAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicAnalogClock(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DynamicAnalogClock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context , attrs, defStyleAttr, defStyleRes);
        this.context=context;
        time = new Time();
        // The View constructor has already read android:id from attrs, so getId here reflects the
        // layout id and fixes this view's variant for its lifetime.
        tickInterval = getId()==R.id.seconds?200:1000;
        ambient=getId()!=R.id.clock;

        // Publishing this creation time makes ClockTicker threads of older clocks of the same kind
        // stop.
        if(!ambient)
            startTimeInteractive=createdAt;
        else
            startTimeAmbient=createdAt;
        // Loads images before the view has a size; scales are derived later in onDraw.
        loadDrawables();
        // For every registered action it refreshes the hand floats and invalidates; on a time-zone
        // change it first replaces time with one in the new zone.
        timeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean tz = intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED);
                if (tz) {
                    String timeZone = intent.getStringExtra("time-zone");
                    // TimeZone.getTimeZone maps an unknown id to GMT.
                    time= new Time(TimeZone.getTimeZone(timeZone).getID());
                }

                updateTime();
                invalidate();
            }
        };
    }


    /**
     * Unregisters the receiver and, for views with a ticker, clears tickThread; the thread is not
     * interrupted, so it leaves its loop after its current sleep. redrawPending is set in every
     * case.
     */
    public void stopTicking() {
        if(receiverRegistered){
            try {
                getContext().unregisterReceiver(timeReceiver);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            receiverRegistered = false;
            if(tickInterval < 1000||showSecondHand&&!ambient){
                            tickThread = null;
            }
        }
        redrawPending=true;
    }
    /**
     * Returns at once for views ticking each second or slower when DraWearService.ambientMode3 and
     * overlayShown are set and fullyShown is not.
     */
    public void startTicking() {
        if(DraWearService.ambientMode3&&DraWearService.overlayShown&&!DraWearService.fullyShown &&tickInterval>999)
            return;
        // A fresh Time in the default zone; timeChanged makes the next draw reset bounds.
        time = new Time();
        timeChanged=true;

        // Registers only once per start; an interactive view is not registered while
        // DraWearService.ambientMode4 is set, though updateTime below still runs.
        if ((!receiverRegistered)&& (ambient||!DraWearService.ambientMode4)) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(timeReceiver, filter, null, handler);
            // tickThread is assigned before start, so the loop's identity check holds from its
            // first iteration.
            if (tickInterval < 1000 || showSecondHand && !ambient) {
                final ClockTicker ticker = new ClockTicker();

                tickThread = new Thread(ticker);

                    tickThread.start();
            }
            postInvalidate();
        }
        updateTime();
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTicking();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        stopTicking();

        // stopTicking clears tickThread only while the receiver is registered; this also clears it
        // when it was not.
        if(tickInterval < 1000||showSecondHand&&!ambient){
            tickThread = null;
        }
    }

    /**
     * Background loop that updates the hand floats on each tickInterval boundary and posts
     * redraws; it ends when interrupted, when tickThread no longer refers to it, or when a newer
     * clock of the same kind exists.
     */
    class ClockTicker implements Runnable
    {
        @Override
        public void run()
        {

            while (!Thread.currentThread().isInterrupted()&&tickThread==Thread.currentThread())
            {
                try
                {

                    // a newer clock of the same kind has taken over
                    if (tickInterval > 999&&(ambient&&startTimeAmbient!=createdAt||!ambient&&startTimeInteractive !=createdAt)) {
                        try {
                            getContext().unregisterReceiver(timeReceiver);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        tickThread = null;
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Skips the update during the first tickInterval ms of each minute, e.g.
                    // 12:05:00.000 to 12:05:00.999 for the 1000 ms view; the receiver's TIME_TICK
                    // handling also refreshes the time at each minute.
                    if(now%60000L>=tickInterval) {
                        time.setToNow();

                        // Adds the millisecond fraction, e.g. second 15 with now%1000 at 600 gives
                        // 15.6, so the 200 ms view steps smoothly; the 1000 ms view wakes near
                        // whole seconds, so its fraction stays near 0.
                        secondsFloat = time.second + (float) (now % 1000L) / 1000f;
                        minutesFloat = (float) time.minute + (float) time.second / 60f;
                        hoursFloat = (float) time.hour + minutesFloat / 60f;
                        postInvalidate();
                    }
                    // On 1000 ms clocks, DraWearService.alarmPlayer is started when the wake-up
                    // lands within the first 50 ms of a second.
                    if(tickInterval==1000) {
                        MediaPlayer mp = DraWearService.alarmPlayer;
                        if (mp != null ) {
                            if (now % 1000L < 50) {
                                mp.start();
                            }
                        }
                    }
                    // Sleeps to the next multiple of tickInterval, e.g. now%1000 of 730 sleeps 270
                    // ms, and now%200 of 130 sleeps 70 ms.
                    Thread.sleep(tickInterval-now%tickInterval);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and leaves the loop; other exceptions below are
                    // logged and the loop continues.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                    break;
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

            }
            // Asks the next onDraw of any instance to reset bounds once this ticker has ended.
            redrawPending=true;
        }

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable;
        // An interactive view draws nothing while ambientMode4 is set and idleSince is 0.
        if(!ambient&&DraWearService.ambientMode4&&DraWearService.idleSince==0)
            return;

        // The R.id.aclock view always reads the time here; others only do so when ticking each
        // second or slower, ambientMode4 is off and the watch face state is active, and otherwise
        // draw the values left by the ticker or receiver.
        if(getId() !=R.id.aclock){
             if(tickInterval>999&&!DraWearService.ambientMode4&&DraWearService.watchFaceState!=null&& DraWearService.watchFaceState.active)
                 updateTime();
        }else
            updateTime();

        // Both flags are consumed here, so bounds are reset once per request.
        boolean changed = timeChanged||redrawPending;
        timeChanged=false;
        redrawPending=false;

        // Reloads when any image this view's variant needs is missing and zeroes dialScale so
        // sizes are derived again; because the sub hand has no built-in fallback, a missing
        // sub-hand file leads back here on every draw while it is enabled.
        if((tickInterval==1000&&ambient&&(ambientDial==null||ambientHourHand==null||ambientMinuteHand==null||showAmbientSubHand&&ambientSubHand==null))
                ||(!ambient&&(dial==null||hourHand==null||minuteHand==null||showSecondHand&&secondHand==null||showSubHand&&subHand==null))
                ||tickInterval<1000&&(dialFull==null||hourHandFull==null||minuteHandFull==null||secondHandFull==null||showSubHand&&subHandFull==null))
        {
           loadDrawables();
            dialScale=0;
            changed=true;
        }
        // The dial fits the view keeping its aspect; each hand is scaled so its image height
        // matches the shorter side, e.g. a 400 x 400 view with a 300 px dial gives dialScale 1.333
        // and a 200 px tall hour hand gives hourScale 2.
        if(dialScale==0) {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            centerX=screenWidth/2;
           centerY=screenHeight/2;
            dialScale=Math.min(  (float)screenWidth/(float)dialWidth ,(float)screenHeight/(float)dialHeight);
            if(screenWidth>screenHeight)
                screenWidth=screenHeight;
            hourScale=(float)screenWidth/(float)hourHeight;
            minuteScale=(float)screenWidth/(float)minuteHeight;
            // Sub and second scales are only recomputed when those hands are in use; otherwise
            // earlier values remain.
            if(showSubHand||showAmbientSubHand)

            subScale=(float)screenWidth/(float)subHeight;

            if(tickInterval<1000||showSecondHand&&!ambient)

                secondScale=(float)screenWidth/(float)secondHeight;
        }
        // Only ambient views draw in ambient style, and only when ambientMode4 is set, the view is
        // the 200 ms one, or the watch face is inactive; e.g. an ambient 1000 ms view with an
        // active face and ambientMode4 off draws the interactive dial and hands.
        boolean isAmbient = ambient&&(DraWearService.ambientMode4||tickInterval<1000||DraWearService.watchFaceState!=null&&!DraWearService.watchFaceState.active);
        if(isAmbient) {
            // The 200 ms view draws the Full set; other ambient drawing uses the ambient images.
            drawable = tickInterval<1000?dialFull:ambientDial;
            canvas.save();


            // Scaling about the centre lets bounds stay at intrinsic size centred on the view.
            canvas.scale(dialScale, dialScale, centerX, centerY);

            if (changed) {

                drawable.setBounds(centerX - dialWidth / 2,
                        centerY - dialHeight / 2,
                        centerX + dialWidth / 2,
                        centerY + dialHeight / 2);
            }


            // Ambient drawing applies the night vision filter to each image except the second
            // hand.
            if (isAmbient)
                drawable.setColorFilter(BubbleWatchFaceService.nightVisionFilter);

            drawable.draw(canvas);
            canvas.restore();
            drawable = tickInterval<1000?hourHandFull:ambientHourHand;

        }else {
            drawable = dial;

            canvas.save();

            canvas.scale(dialScale, dialScale, centerX, centerY);
            if (changed) {

                drawable.setBounds(centerX - dialWidth / 2,
                        centerY - dialHeight / 2,
                        centerX + dialWidth / 2,
                        centerY + dialHeight / 2);
            }


            if (isAmbient)
                drawable.setColorFilter(BubbleWatchFaceService.nightVisionFilter);

            drawable.draw(canvas);
            canvas.restore();
            drawable =hourHand;

        }

        canvas.save();

        // Hour angle, e.g. 15.5 hours on a 12-hour face gives 465 degrees, drawn at 105; on a
        // 24-hour face with rotation 180 it gives 412.5, drawn at 52.5.
        canvas.rotate(faceRotation + hoursFloat / hoursPerFace * 360.0f, centerX,centerY);
        canvas.scale(hourScale, hourScale,centerX,centerY);
        if(changed) {

            drawable.setBounds(centerX-hourWidth/2,
                    centerY-hourHeight/2,
                    centerX+hourWidth/2,
                    centerY+hourHeight/2);
        }


        if(isAmbient)
            drawable.setColorFilter(BubbleWatchFaceService.nightVisionFilter);

        drawable.draw(canvas);
        canvas.restore();

        if (isAmbient) {
            drawable = tickInterval<1000?minuteHandFull:ambientMinuteHand;
        }
        else
            drawable = minuteHand;

        canvas.save();

        // E.g. 30.25 minutes gives 181.5 degrees.
        canvas.rotate(minutesFloat / 60.0f * 360.0f, centerX,centerY);
        canvas.scale(minuteScale, minuteScale,centerX,centerY);
        if(changed) {

            drawable.setBounds(centerX-minuteWidth/2,
                    centerY-minuteHeight/2,
                    centerX+minuteWidth/2,
                    centerY+minuteHeight/2);
        }


        if(isAmbient)
            drawable.setColorFilter(BubbleWatchFaceService.nightVisionFilter);

        drawable.draw(canvas);
        canvas.restore();
        // Drawn for the 200 ms view or for non-ambient drawing with the second hand enabled.
        if(tickInterval<1000||showSecondHand&&!isAmbient) {
            // Ambient drawing uses secondHandFull; otherwise secondHand, falling back to
            // secondHandFull when it is null.
            drawable =isAmbient||(drawable = secondHand)==null? secondHandFull:drawable;
            canvas.save();

            canvas.rotate(secondsFloat / 60.0f * 360.0f, centerX,centerY);
            canvas.scale(secondScale, secondScale,centerX,centerY);
            if(changed) {

                drawable.setBounds(centerX-secondWidth/2,
                        centerY-secondHeight/2,
                        centerX+secondWidth/2,
                        centerY+secondHeight/2);
            }


            drawable.draw(canvas);
            canvas.restore();
        }
        // Reads as (!isAmbient || tickInterval<1000) ? showSubHand : showAmbientSubHand; the sub
        // hand is only scaled, not rotated, and skipped when its image is null.
        if(!isAmbient||tickInterval<1000?showSubHand:showAmbientSubHand) {
            drawable = isAmbient?(tickInterval<1000?subHandFull:ambientSubHand): subHand;
            if(drawable!=null){
            canvas.save();

            canvas.scale(subScale, subScale,centerX,centerY);
            if(changed) {

                drawable.setBounds(centerX-subWidth/2,
                        centerY-subHeight/2,
                        centerX+subWidth/2,
                        centerY+subHeight/2);
            }

            if(isAmbient)
                drawable.setColorFilter(BubbleWatchFaceService.nightVisionFilter);
            drawable.draw(canvas);
            canvas.restore();
        }
        }
        // After a non-ambient draw with the overlay shown, pushes the overlay's layout params
        // once, then clears DraWearService.instance so later draws skip this until it is set
        // again.
        if(DraWearService.overlayShown&&!isAmbient&&DraWearService.instance!=null) {
            try {
                DraWearService.instance.windowManager.updateViewLayout(DraWearService.rootLayout, DraWearService.instance.layoutParams);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            DraWearService.instance =null;
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        float f;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            f = 1.0f;
        } else {

            f = desiredWidth / (float) dialWidth;
        }
        float desiredScale;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            desiredScale = 1.0f;
        } else {
            desiredScale = desiredHeight / (float) dialHeight;
        }

        desiredScale = Math.min(f, desiredScale);

        desiredWidth = (int) (dialWidth * desiredScale);
        desiredHeight = (int) (dialHeight * desiredScale);
        int measuredWidth = View.resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        int measuredHeight = View.resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dialScale=0;
        timeChanged=true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView,visibility);

        if (visibility == VISIBLE) {
            startTicking();
        }  else {

            stopTicking();
        }
    }

    /**
     * Fills only the images that are null for this view's variant, preferring user PNGs over
     * built-in drawables, and records their intrinsic sizes for the scale math in onDraw.
     */
    void loadDrawables() {
        File filesDir = context.getFilesDir();
        // Size level picks the 100, 200, 300 or 400 resource variants; any value outside 0 to 3
        // becomes 3.
        int sizeLvl= ambient? DraWearService.cachedSizeLevel: DraWearService.sizeLevel;
        if(sizeLvl<0||sizeLvl>3)
            sizeLvl=3;
        // A previous Full load marks the time as changed so bounds are reset.
        if(fullDialLoaded)
            timeChanged=true;
        // The Full set shares file names with the interactive dial (cb_ad) and the ambient hands
        // (cb_ih, cb_im, cb_it); this branch returns before the interactive and ambient loads.
        if(tickInterval<1000) {
            timeChanged=true;
            fullDialLoaded=true;
            if (dialFull == null) {
                File f = new File(filesDir, "cb_ad.png");
                 if(f.exists())
                     dialFull = loadDrawableFromFile(f.getPath());
                 if(dialFull==null){
                     // Built-in fallback tinted light grey.
                     dialFull = context.getDrawable(R.drawable.full_dial);
                     dialFull.setTint(0xFFCCCCCC);
                     fullDialLoaded=true;
                 }
            }
            if (secondHandFull == null) {
                secondHandFull =  context.getDrawable(R.drawable.seconds_full);
                secondHandFull.setTint(Color.YELLOW);
            }
            if (hourHandFull == null) {
                File f = new File(filesDir, "cb_ih.png");
                if(f.exists())
                    hourHandFull = loadDrawableFromFile(f.getPath());
                if(hourHandFull ==null)
                    hourHandFull = context.getDrawable(R.drawable.clock_hour_full);
            }
            if (minuteHandFull == null) {
                File f = new File(filesDir, "cb_im.png");
                 if(f.exists())
                     minuteHandFull = loadDrawableFromFile(f.getPath());
                if(minuteHandFull ==null)
                    minuteHandFull = context.getDrawable(R.drawable.clock_minute_full);
            }
            // The sub hand has no built-in image; without a decodable cb_it.png it stays null and
            // is not drawn.
            if(showSubHand) {
                if (subHandFull == null) {
                    File f = new File(filesDir, "cb_it.png");
                    if (f.exists())
                        subHandFull = loadDrawableFromFile(f.getPath());
                }
                if(subHandFull !=null) {
                    subWidth = subHandFull.getIntrinsicWidth();
                    subHeight = subHandFull.getIntrinsicHeight();
                }
            }

            hourWidth = hourHandFull.getIntrinsicWidth();
            hourHeight = hourHandFull.getIntrinsicHeight();
            minuteWidth = minuteHandFull.getIntrinsicWidth();
            minuteHeight = minuteHandFull.getIntrinsicHeight();
            secondWidth = secondHandFull.getIntrinsicWidth();
            secondHeight = secondHandFull.getIntrinsicHeight();

            dialWidth = dialFull.getIntrinsicWidth();
            dialHeight = dialFull.getIntrinsicHeight();
            return;
        }
        // Marks that the Full set is not the active one.
        fullDialLoaded=false;
        if(!ambient) {
            if(dial==null) {
                File f = new File(filesDir,  "cb_ad.png");
                dialFromFile= f.exists();
                if(dialFromFile) {
                     dial= loadDrawableFromFile(f.getPath());
                    // A user dial's width overrides the size level as min((width+10)/100, 3), e.g.
                    // 190 px gives 2 and 450 px gives 3, so built-in hands match the dial.
                    if(dial!=null)
                        sizeLvl=Math.min((dial.getIntrinsicWidth()+10)/100,3);
                }
                if(dial==null){
                    dial= context.getDrawable(sizeLvl==0?R.drawable.clock_dials100 :sizeLvl==1?R.drawable.clock_dials200 : sizeLvl==2?R.drawable.clock_dials300:R.drawable.clock_dials400);
                    dial.setTint(DraWearService.cachedHourColor);
                    dialFromFile=false;
                }
            }
            if (hourHand == null) {
                File f = new File(filesDir, "cb_ah.png");

                hourHandFromFile = f.exists();
                if(hourHandFromFile)
                    hourHand = loadDrawableFromFile(f.getPath());
                if(hourHand ==null){
                    hourHand = context.getDrawable(sizeLvl==0?R.drawable.clock_hour100:sizeLvl==1?R.drawable.clock_hour200:sizeLvl==2?R.drawable.clock_hour300:R.drawable.clock_hour400);
                    hourHand.setTint(DraWearService.cachedHourColor);
                    hourHandFromFile = false;
                }
            }
            if (minuteHand == null) {
                File f = new File(filesDir,  "cb_am.png" );

                minuteHandFromFile=f.exists();
                if(minuteHandFromFile)
                    minuteHand = loadDrawableFromFile(f.getPath());
                if(minuteHand ==null){
                    minuteHand = context.getDrawable(sizeLvl==0?R.drawable.clock_minute100:sizeLvl==1?R.drawable.clock_minute200:sizeLvl==2?R.drawable.clock_minute300:R.drawable.clock_minute400);
                    minuteHand.setTint(DraWearService.cachedMinuteColor);
                    minuteHandFromFile = false;
                }
            }
            // Sub hand only from cb_at.png, with no built-in fallback; its FromFile flag is
            // cleared when nothing loaded.
            if(showSubHand) {
                if (subHand == null) {
                    File f = new File(filesDir,"cb_at.png");
                    subHandFromFile = f.exists();
                    if (subHandFromFile)
                        subHand = loadDrawableFromFile(f.getPath());


                }
                if(subHand!=null) {
                    subWidth = subHand.getIntrinsicWidth();
                    subHeight = subHand.getIntrinsicHeight();
                }else
                    subHandFromFile=false;
            }
            // Second-hand sizes are only refreshed when the second hand is enabled.
            if (showSecondHand) {
                if (secondHand == null) {
                    File f = new File(filesDir, "cb_as.png");

                    secondHandFromFile = f.exists();
                    if (secondHandFromFile)
                        secondHand = loadDrawableFromFile(f.getPath());
                    if (secondHand == null) {
                        secondHand = context.getDrawable(R.drawable.seconds);
                        secondHand.setTint(DraWearService.cachedSecondColor);
                        secondHandFromFile = false;
                    }
                }
                secondWidth = secondHand.getIntrinsicWidth();
                secondHeight = secondHand.getIntrinsicHeight();
            }
            // Dial, hour and minute images are non-null here, since each has a built-in fallback.
            dialWidth = dial.getIntrinsicWidth();
            dialHeight = dial.getIntrinsicHeight();
            hourWidth = hourHand.getIntrinsicWidth();
            hourHeight = hourHand.getIntrinsicHeight();
            minuteWidth = minuteHand.getIntrinsicWidth();
            minuteHeight = minuteHand.getIntrinsicHeight();
        }else {

            // Ambient branch mirrors the interactive one with cb_id, cb_ih, cb_im and cb_it and
            // the ambient tint colours.
            if(ambientDial==null) {
                File f = new File(filesDir,  "cb_id.png");
                ambientDialFromFile=f.exists();
                if(ambientDialFromFile) {
                    ambientDial = loadDrawableFromFile(f.getPath());
                    if(ambientDial!=null)
                        sizeLvl=Math.min((ambientDial.getIntrinsicWidth()+10)/100,3);
                }
                if(ambientDial==null) {
                    ambientDial = context.getDrawable(sizeLvl==0?R.drawable.clock_dials_ambient100:sizeLvl==1?R.drawable.clock_dials_ambient200:sizeLvl==2?R.drawable.clock_dials_ambient300:R.drawable.clock_dials_ambient400);
                    ambientDial.setTint(DraWearService.ambientHourColor);
                    ambientDialFromFile=false;
                }
            }


            if (ambientHourHand == null) {
                File f = new File(filesDir,  "cb_ih.png");
                ambientHourFromFile=f.exists();
                if(ambientHourFromFile)
                    ambientHourHand = loadDrawableFromFile(f.getPath());
                if(ambientHourHand ==null){
                    ambientHourHand = context.getDrawable(sizeLvl==0?R.drawable.clock_hour_ambient100:sizeLvl==1?R.drawable.clock_hour_ambient200:sizeLvl==2?R.drawable.clock_hour_ambient300:R.drawable.clock_hour_ambient400);
                    ambientHourHand.setTint(DraWearService.ambientHourColor);
                    ambientHourFromFile=false;
                }
            }


            if (ambientMinuteHand == null) {
                File f = new File(filesDir,  "cb_im.png");
                ambientMinuteFromFile=f.exists();
                if(ambientMinuteFromFile)
                    ambientMinuteHand = loadDrawableFromFile(f.getPath());
                if(ambientMinuteHand ==null) {
                    ambientMinuteHand = context.getDrawable(sizeLvl==0?R.drawable.clock_minute_ambient100:sizeLvl==1?R.drawable.clock_minute_ambient200:sizeLvl==2?R.drawable.clock_minute_ambient300:R.drawable.clock_minute_ambient400);
                    ambientMinuteHand.setTint(DraWearService.ambientMinuteColor);
                    ambientMinuteFromFile=false;
                }
            }
            if(showAmbientSubHand) {
                if (ambientSubHand == null) {
                    File f = new File(filesDir, "cb_it.png");
                    ambientSubFromFile = f.exists();
                    if (ambientSubFromFile)
                        ambientSubHand = loadDrawableFromFile(f.getPath());

                }
                if(ambientSubHand!=null) {
                    subWidth = ambientSubHand.getIntrinsicWidth();
                    subHeight = ambientSubHand.getIntrinsicHeight();
                }else
                    ambientSubFromFile=false;
            }
            dialWidth = ambientDial.getIntrinsicWidth();
            dialHeight = ambientDial.getIntrinsicHeight();
            hourWidth = ambientHourHand.getIntrinsicWidth();
            hourHeight = ambientHourHand.getIntrinsicHeight();
            minuteWidth = ambientMinuteHand.getIntrinsicWidth();
            minuteHeight = ambientMinuteHand.getIntrinsicHeight();

        }
    }
}
