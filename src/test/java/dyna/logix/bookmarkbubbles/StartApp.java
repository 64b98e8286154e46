/*
 * Launches the phone or the watch entry screen, follows any hand-off to the app's own next screen,
 * and saves a PNG of the final screen along with a printed tree of its visible texts. The device
 * property selects the screen qualifiers and the launcher class. start() makes at most three hops,
 * then draws the last activity's decor view into a bitmap, masks it to a circle for the watch,
 * writes it under target/screenshots, and prints every visible TextView that has text.
 */
package dyna.logix.bookmarkbubbles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one part of the app in Robolectric, its launcher activity taken to resumed, and writes a
 * screenshot: mvn -q test -Pstart [-Ddevice=watch]. Not a test: surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Class names are kept as strings and loaded with Class.forName, so neither class is
     * referenced directly.
     */
    static final String PHONE = "dyna.logix.bookmarkbubbles.drawer.WelcomeActivity";
    static final String WATCH = "dyna.logix.bookmarkbubbles.wear.SettingsActivity";

    @Test
    public void start() throws Exception {
        // Any device value other than "watch", or none at all, selects the phone.
        boolean watch = "watch".equals(System.getProperty("device", "phone"));
        // Qualifiers set the screen: a round 227dp watch at 226 dpi, or a 360x640dp phone at
        // xxhdpi.
        RuntimeEnvironment.setQualifiers(watch ? "w227dp-h227dp-round-watch-226dpi" : "w360dp-h640dp-xxhdpi");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), watch ? WATCH : PHONE);
        ActivityController<? extends Activity> c = null;
        // The launcher may hand over to another of the app's screens (the first-run choice):
        // follow it to the screen the user sees.
        for (int hop = 0; intent != null && hop < 3; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            c = Robolectric.buildActivity(screen, intent).setup();
            System.out.println("started " + screen.getName());
            // A screen is followed onward only if it is finishing or has no content; otherwise
            // intent becomes null and the loop ends on that screen.
            intent = c.get().isFinishing() || c.get().getWindow().getDecorView().findViewById(android.R.id.content) == null
                    || ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildCount() == 0
                    ? ownNextActivity() : null;
        }
        {
            Activity a = c.get();
            View decor = a.getWindow().getDecorView();
            // The decor view already has its size from the layout pass done during setup.
            int w = decor.getWidth(), h = decor.getHeight();
            Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            if (watch) {
                Bitmap round = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                round.eraseColor(Color.BLACK);
                Canvas canvas = new Canvas(round);
                Path circle = new Path();
                // The circle is centred with a radius of half the shorter side: a 320x320 shot
                // gives centre (160, 160) and radius 160.
                circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
                canvas.clipPath(circle);
                // Pixels outside the clip stay black, so the PNG looks like a round watch face.
                canvas.drawBitmap(shot, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                shot = round;
            }
            File out = new File("target/screenshots/start-" + (watch ? "watch" : "phone") + ".png");
            // Creates target/screenshots if it does not exist yet.
            out.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value of 100 has no effect on the file.
                shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("showing " + a.getClass().getName() + " title='" + a.getTitle() + "' " + w + "x" + h + " px");
            print(decor, "");
            System.out.println("screenshot " + out.getPath() + " (" + out.length() + " bytes)");
        }
    }

    /**
     * Drains started activities and returns the first one aimed at this app's package, or null
     * when none is left.
     */
    static Intent ownNextActivity() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
        }
        return null;
    }

    static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
