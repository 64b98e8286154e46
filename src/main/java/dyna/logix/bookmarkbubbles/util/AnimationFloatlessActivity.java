/*
 * Plays a one-shot bubble animation over the screen and then runs the bubble's widget action.
 * onStartCommand reads the bubble's position, radius and action from the intent, works out the
 * on-screen offset and rescales to the current layout. It then inflates the overlay and starts the
 * inherited animator with this class as its listener. Each update darkens the backdrop, grows the
 * bubble and moves it to the screen centre, fading it near the end. onAnimationEnd finishes and
 * hands the stored ids and action to WidgetActionTask.
 */
package dyna.logix.bookmarkbubbles.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.io.File;

public class AnimationFloatlessActivity extends BaseFloatlessActivity implements Animator.AnimatorListener {
    /**
     * Non-null once an animation has been set up; while it is set, onStartCommand does not start a
     * second one.
     */
    private View animView=null;
    private ViewGroup frame;
    private ImageView bubbleView;
    /**
     * Becomes true once the fraction passes 0.33; after that the backdrop colour is no longer
     * updated.
     */
    boolean colorPhaseDone=false;
    int startX;
    int startY;
    int offsetX;
    int offsetY;
    /**
     * The screen centre measured relative to offsetX/offsetY, so adding the offsets back in
     * onAnimationUpdate puts the bubble's centre on the screen centre.
     */
    int centerOffsetX;
    int centerOffsetY;
    int bubbleRadius;
    int targetSize;
    long bubbleId;
    private String action;
    private int appFlag;
    private int widgetId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (animView == null && intent != null && intent.hasExtra("id")) {
            // The animation lasts the requested duration plus 250 ms; for example, 1000 becomes
            // 1250.
            int timeout = intent.getIntExtra("duration", 0) + 250;
            String widget = intent.getStringExtra("widget");
            startX = intent.getIntExtra("x", 0);
            startY = intent.getIntExtra("y", 0);
            // The radius is enlarged by a fifth; for example, r = 50 gives 60.
            bubbleRadius = (int) (intent.getIntExtra("r", 0) * 1.2f);
            bubbleId = intent.getLongExtra("id", 0);
            appFlag = intent.getIntExtra("amI", 0);
            widgetId = intent.getIntExtra("widgetid", 0);
            action = intent.getStringExtra("action");

            animator.addListener(this);

            // The shorter screen side, used to store centre and size values separately for each
            // screen size.
            int minSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            SafePrefs prefs = SafePrefs.ofDefault(this);

            //get offset
            offsetX = screenSize.x / 2;
            // Default vertical offset; for a height of 1920 this gives (1920 − 220.94 + 100) / 2 −
            // 100 ≈ 799.
            offsetY = (int) ((screenSize.y - screenSize.y / 8.69f + screenSize.y / 19.2f) / 2 - screenSize.y / 19.2f);
            // Explicit dx/dy extras take priority. Otherwise the centre stored for this screen
            // size is used, falling back to the key without a size, whose values are then copied
            // under the sized key so later runs find them directly.
            if (intent.hasExtra("dx")) {
                offsetX = intent.getIntExtra("dx", offsetX);
                offsetY = intent.getIntExtra("dy", offsetY);
            } else {
                if (prefs.contains("centerX" + minSide + widget)) {
                    offsetX = prefs.getInt("centerX" + minSide + widget, offsetX);
                    offsetY = prefs.getInt("centerY" + minSide + widget, offsetY);
                } else if (prefs.contains("centerX" + widget)) {
                    offsetX = prefs.getInt("centerX" + widget, offsetX);
                    offsetY = prefs.getInt("centerY" + widget, offsetY);
                    prefs.edit().putInt("centerX" + minSide + widget, offsetX).putInt("centerY" + minSide + widget, offsetY).apply();
                }

                //scale position and radius from the stored widget size to the current layout size
                BookmarkDatabase db = new BookmarkDatabase(this);
                try {
                    // A leading 'l' is split off: "l12" gives layoutId "l" and widgetId 12, while
                    // "12" gives an empty layoutId and widgetId 12, replacing the intent's
                    // widgetid.
                    String layoutId = widget.substring(0, widget.charAt(0) == 'l' ? 1 : 0);
                    widgetId = Integer.parseInt(widget.substring(widget.charAt(0) == 'l' ? 1 : 0));

                    // Stored width and height default to −widgetId when nothing is saved; as with
                    // the centre, values under keys without a size are copied under sized keys.
                    int height = -widgetId;
                    int width = -widgetId;
                    if (prefs.contains("h" + minSide + widget)) {
                        height = (int) prefs.getFloat("h" + minSide + widget, -widgetId);
                        width = (int) prefs.getFloat("w" + minSide + widget, -widgetId);
                    } else if (prefs.contains("h" + widget)) {
                        height = (int) prefs.getFloat("h" + widget, 0);
                        width = (int) prefs.getFloat("w" + widget, 0);
                        prefs.edit().putFloat("h" + minSide + widget, height).putFloat("w" + minSide + widget, width).apply();
                    }
                    int newHeight = db.getLayoutSize("h" + layoutId, height, minSide);
                    int newWidth = db.getLayoutSize("w" + layoutId, width, minSide);
                    // Position scales by new/stored size and the radius by the ratio of summed
                    // sides. For example, stored 400×400 to new 800×800 turns startX 100 into 200
                    // and radius 60 into 120. Any exception here, such as a zero size, leaves the
                    // values not yet assigned unscaled.
                    startX = (startX * newWidth / width);
                    startY = (startY * newHeight / height);
                    bubbleRadius = ((newHeight + newWidth) * bubbleRadius / (height + width));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
            // The target radius grows with both duration and the larger screen side; for example,
            // timeout 1250 and side 1920 give (1250 + 4500) × 1920 / 10000 = 1104.
            int growDuration = timeout + 4500;
            targetSize = growDuration * Math.max(screenSize.x, screenSize.y) / 10000;

            animView = View.inflate(this, R.layout.animate_bubble, new LinearLayout(this));
            frame = animView.findViewById(R.id.frame);

            bubbleView = animView.findViewById(R.id.bubble);
            ViewGroup.LayoutParams bubbleViewLayoutParams = bubbleView.getLayoutParams();
            // The view starts at the bubble's diameter and is placed so its centre sits on the
            // start point plus the offset.
            bubbleViewLayoutParams.height = bubbleViewLayoutParams.width = bubbleRadius * 2;
            bubbleView.setLayoutParams(bubbleViewLayoutParams);
            bubbleView.setX(startX - bubbleRadius + offsetX);
            bubbleView.setY(startY - bubbleRadius + offsetY);

            centerOffsetX = screenSize.x / 2 - offsetX;
            centerOffsetY = screenSize.y / 2 - offsetY;

            File dir = getFilesDir();
            try {
                // Loads link<id>.png when that file exists in the files directory and icon<id>.png
                // otherwise, both through the provider URI.
                bubbleView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + (!new File(dir, "link" + bubbleId + ".png").exists() ? "icon" : "link") + bubbleId + ".png"));

                animator.setFloatValues(0f, 1f);
                // A null interpolator gives a linear fraction, so the only easing is the sine and
                // cosine applied in onAnimationUpdate.
                animator.setInterpolator(null);
                animator.setDuration(timeout).start();

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                container.addView(animView, lp);

                return BaseFloatlessActivity.START_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
                return BaseFloatlessActivity.START_NOT_STICKY;
            }
        } else {
            // Reached when an animation is already set up or the intent has no id; the animation
            // is skipped and the activity falls back to finishing.
            fallbackFinish();
            return BaseFloatlessActivity.START_NOT_STICKY;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        //complete the action
        finish();
        // finish() runs before the action task is built with the stored bubble id, widget id,
        // action and flag.
        new WidgetActionTask(context, settings, bubbleId, widgetId, action, 0, appFlag, null, null, null);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        //start unconcealing
            frame.setAlpha(1f);
            bubbleView.setScaleX(1f);
            bubbleView.setScaleY(1f);
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        progress *= Math.PI / 2;
        int size;
            // Backdrop alpha follows 1 − cos(3·fraction·π/2), rising from 0 at the start to 1 at
            // fraction 1/3. Past 0.33 it is set fully opaque once and then left alone; the
            // colour's RGB is zero, so only the darkness changes.
            float colorPhaseProgress = (float) (1 - Math.cos(progress * 3));
            if (!colorPhaseDone) {
                colorPhaseDone = animation.getAnimatedFraction() > 0.33f;
                frame.setBackgroundColor(((colorPhaseDone ? 0xff : (int) (0xff * colorPhaseProgress)) << 24));
            }
            // Size grows linearly from bubbleRadius to targetSize. Because scale is
            // size/bubbleRadius, the view's 2·radius diameter ends at 2·targetSize.
            size = (int) (bubbleRadius + (targetSize - bubbleRadius) * animation.getAnimatedFraction());
            // sin(fraction·π/2) eases the move from the start point (0) to the screen centre (1),
            // slowing as the bubble arrives.
            float x = (float) Math.sin(progress);
            try {
                float scale = size / ((float) bubbleRadius);
                bubbleView.setScaleX(scale);
                bubbleView.setScaleY(scale);
            } catch (Exception ignore) {
            }
            bubbleView.setX(startX + ((centerOffsetX - startX) * x) - bubbleRadius + offsetX);
            bubbleView.setY(startY + ((centerOffsetY - startY) * x) - bubbleRadius + offsetY);
            // Over the last tenth the bubble fades: alpha is 1 at 0.9, 0.5 at 0.94, and 0 from
            // 0.98 on.
            if (animation.getAnimatedFraction() > 0.9f) {
                bubbleView.setAlpha(Math.max(0, (0.98f - animation.getAnimatedFraction()) / 0.08f));
            }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
