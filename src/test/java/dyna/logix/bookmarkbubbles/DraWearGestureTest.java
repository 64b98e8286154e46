package dyna.logix.bookmarkbubbles;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** GestureDetectActivity over the running overlay (own class: a fresh process, the overlay at rest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class DraWearGestureTest {
    final DraWearJobsTest jobs = new DraWearJobsTest();

    @Before
    public void setUp() {
        jobs.setUp();
    }

    @Test
    public void wristSwingHidesTheShownCard() throws Exception {
        DraWearService service = jobs.overlay();
        DraWearJobsTest.settle(service::isNearTarget);
        // a peek card of complication slot 0 is up in the panel
        DraWearService.activeBubbleId = 0;
        service.cardView = View.inflate(jobs.app, R.layout.card_complication, null);
        DraWearService.bubbleLayers[0].addView(service.cardView);
        SensorManager sensors = (SensorManager) jobs.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(GestureDetectActivity.class).setup();
        // a quick upswing of the wrist (the activity times it by the wall clock): level, level, down, up
        float[] ys = {0, 0, -5, 5};
        long[] pauses = {0, 100, 100, 50};
        for (int i = 0; i < ys.length; i++) {
            Thread.sleep(pauses[i]);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, ys[i], 9}).build());
        }
        DraWearJobsTest.settle(() -> service.cardView == null);
    }
}
