/*
 * Runs a full-screen phone-finding alarm. It flips the background between black and white every
 * 500 ms for about 30 s and loops a beep on the media stream at maximum volume. After 5 s it
 * watches the accelerometer, and moving the phone ends the alarm. A "fully_charged" extra shows
 * the charged views and leaves the volume as it is. A "hotspot_bubble" extra skips the alarm,
 * shows a hotspot icon and forwards the value as a wifihotspot URI after 8 s. stopAlarm is shared
 * by the button, back key, flash loop, motion detector and onPause.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FindMyPhoneActivity extends Activity {

    final String TAG = getClass().getSimpleName();

    /**
     * Cleared by stopAlarm; the flash runnable checks it and stops rescheduling itself.
     */
    private boolean alarmActive = true;
    private boolean blackPhase = true;

    private AudioManager audioManager = null;
    private Handler handler;
    /**
     * The decrement happens after the test, so values 60..1 reschedule. The runnable therefore
     * runs 61 times, about 30.5 s, before ending.
     */
    private int remainingFlashes = 60;
    private MediaPlayer player;

    private SensorManager sensorManager = null;
    /**
     * Taken from the first accelerometer sample; later samples are measured against it.
     */
    private float baselineX, baselineY, baselineZ;
    private boolean firstSample = true;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * The media volume before it was raised, restored by stopAlarm. When audio is paused,
     * audioManager stays null and the restore is skipped.
     */
    private int savedVolume;

    private SensorEventListener sensorListener;

    private float motionDelta;

    public void foundIt(View view) {
        stopAlarm();
    }

    @Override
    public void onAttachedToWindow() {
        // On M and later, a bright wake lock held for 30 s wakes the screen, and onPause releases
        // it. Lollipop up to M turns the screen on and dismisses the keyguard. Older releases use
        // all three flags.
        int flags = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TAG");
                wakeLock.acquire(30 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        } else {
            flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        }
        getWindow().addFlags(flags);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly. With alarmActive false, the flash loop
        // finishes it on its next tick.
        stopAlarm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean pauseAudio = false ;
        setContentView(R.layout.find_my_phone);

        handler = new Handler();

        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("fully_charged", false)) {
                pauseAudio = true;
                findViewById(R.id.cbFullyCharged).setVisibility(View.VISIBLE);
                findViewById(R.id.cbFullyCharged2).setVisibility(View.VISIBLE);
            } else if (getIntent().hasExtra("hotspot_bubble")) {
                // "turnon" selects the on icon; any other value selects the off icon.
                int mdpi = (getIntent().getStringExtra("hotspot_bubble").equals("turnon")? R.drawable.toggle_wifi_hotspot : R.drawable.toggle_wifi_hotspot_off);
                ImageView iv = (ImageView) findViewById(R.id.imageView4);
                iv.setImageResource(mdpi);

                // The early return skips flashing, sensors and sound, so player stays null and the
                // screen closes after forwarding.
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        // hand the request over to the hotspot app
                        finish();
                        Uri uri = new Uri.Builder()
                                .scheme("wifihotspot")
                                .authority(getIntent().getStringExtra("hotspot_bubble"))
                                .build();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // only the hotspot app may handle it
                        intent.setPackage("com.fitc.wifihotspot");
                        startActivity(intent);
                    }
                }, 8000);
                return;
            }
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.background).setBackgroundColor(blackPhase ? 0xff000000 : 0xffffffff);
                blackPhase = !blackPhase;

                if (alarmActive && (remainingFlashes-- > 0)) {
                    handler.postDelayed(this, 500);
                } else {
                    // Calls stopAlarm only if nothing else has already stopped the alarm; the
                    // activity finishes either way.
                    if (alarmActive) stopAlarm();
                    finish();
                }
            }
        }, 500);

        final Context context = this;
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // Registration waits 5 s. The isDestroyed check avoids registering after the activity
            // is gone.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isDestroyed()) return;
                    sensorListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            if (firstSample) {
                                baselineX = event.values[0];
                                baselineY = event.values[1];
                                baselineZ = event.values[2];
                                firstSample = false;
                            } else {
                                // Sum of absolute per-axis changes in m/s². For example, baseline
                                // (0, 0, 9.8) against (10, 5, -2) gives 10 + 5 + 11.8 = 26.8,
                                // which is above 20 and stops the alarm.
                                motionDelta = Math.abs(baselineX - event.values[0]) + Math.abs(baselineY - event.values[1]) + Math.abs(baselineZ - event.values[2]);
                                if (motionDelta > 20f) {
                                    stopAlarm();

                                    try {
                                        // Unregistered after the trigger so that further motion
                                        // does not call stopAlarm again.
                                        sensorManager.unregisterListener(sensorListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                    };
                    sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fully charged notice leaves the volume unchanged; the beep still plays.
        if (!pauseAudio) {
            try {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                try {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Loops the raw beep on the media stream. Playback starts from the prepared listener
            // after prepare.
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep);
            player = new MediaPlayer();
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setVolume(1, 1);
            player.setLooping(true);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Covers the case where motion never triggered, so the listener is still registered.
            if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Leaving the screen silences the beep and restores the volume; the wake lock is
            // released next.
            if ((player != null) && player.isPlaying()) {
                stopAlarm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (wakeLock != null) wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, resets and releases the player. A repeated call reaches a released player, and that
     * exception is only printed. The volume restore is in a separate try block, so it still runs.
     */
    void stopAlarm() {
        try {
            alarmActive = false;
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
