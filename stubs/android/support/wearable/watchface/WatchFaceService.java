// Stand-in for the Wear OS platform class android.support.wearable.watchface.WatchFaceService
// (not served by any package registry), written from its callers in this app.
// There is no watch face host here: the service makes its engine when it is created, the engine
// draws onto a Bitmap of the display size, and the host's callbacks are the engine's on... methods,
// which a test calls; each base callback keeps the state it reports.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.wearable.complications.ComplicationData;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

/**
 * Extends Service, not WallpaperService as the Wear OS class does, so no system binds or draws it:
 * onCreate makes the engine and calls its onCreate at once.
 */
public abstract class WatchFaceService extends Service {
    private Engine engine;

    public abstract Engine onCreateEngine();

    @Override
    public void onCreate() {
        super.onCreate();
        engine = onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
    }

    @Override
    public void onDestroy() {
        if (engine != null) engine.onDestroy();
        engine = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, whereas the real service, being a wallpaper service, hands the system
        // one.
        return null;
    }

    public class Engine {
        private final SurfaceHolder surfaceHolder;
        private boolean visible, ambient, offsetNotifications = true;
        private int interruptionFilter = 1, unreadCount;
        private Rect peekCardPosition = new Rect();
        private WatchFaceStyle watchFaceStyle;
        private int[] activeComplications = new int[0];
        private final SparseIntArray defaultProviders = new SparseIntArray(), defaultTypes = new SparseIntArray();

        public Engine() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            surfaceHolder = new BitmapSurfaceHolder(dm.widthPixels, dm.heightPixels);
        }

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public SurfaceHolder getSurfaceHolder() {
            return surfaceHolder;
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void setOffsetNotificationsEnabled(boolean enabled) {
            offsetNotifications = enabled;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
            this.interruptionFilter = interruptionFilter;
        }

        public int getInterruptionFilter() {
            return interruptionFilter;
        }

        public void onUnreadCountChanged(int count) {
            unreadCount = count;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public void onPeekCardPositionUpdate(Rect rect) {
            peekCardPosition = new Rect(rect);
        }

        public Rect getPeekCardPosition() {
            return new Rect(peekCardPosition);
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onTimeTick() {
        }

        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
        }

        /**
         * setWatchFaceStyle, setActiveComplications and setDefaultSystemComplicationProvider only
         * keep their arguments here; the real engine passes them on to the system.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        public void setActiveComplications(int... watchFaceComplicationIds) {
            activeComplications = watchFaceComplicationIds.clone();
        }

        public void setDefaultSystemComplicationProvider(int watchFaceComplicationId, int systemProvider, int type) {
            defaultProviders.put(watchFaceComplicationId, systemProvider);
            defaultTypes.put(watchFaceComplicationId, type);
        }
    }

    /** The engine's surface: a Bitmap of the display size that each locked Canvas draws on. */
    private static class BitmapSurfaceHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapSurfaceHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
        /**
         * Nothing is shown: the frame stays in the Bitmap, while a real holder posts it to the
         * display.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }
}
