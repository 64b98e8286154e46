// Stand-in for the Wear OS platform class android.support.wearable.watchface.CanvasWatchFaceService
// (not served by any package registry), written from its callers in this app.
// invalidate() draws one frame at once: onDraw on a Canvas over the engine's display-size Bitmap.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {

        public void invalidate() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            onDraw(canvas, holder.getSurfaceFrame());
            holder.unlockCanvasAndPost(canvas);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
