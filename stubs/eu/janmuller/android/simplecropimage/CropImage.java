/*
 * Stand-in for the crop activity of the simple-crop-image library
 * (eu.janmuller.android.simplecropimage), which no package registry serves. Written from its
 * callers: they pass the image file under IMAGE_PATH, the aspect under ASPECT_X/ASPECT_Y, SCALE,
 * and "circleCrop" or "squareCrop" = "yes"; they read the cropped image back from that same file
 * and expect RESULT_OK with IMAGE_PATH and the boolean "circleCrop" (the shape used). This activity
 * crops at once, without user interaction: the largest centred area of the asked aspect (the whole
 * image when no aspect is given), masked to a circle for a circle crop, written back as PNG.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    private static final String CIRCLE_CROP = "circleCrop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(IMAGE_PATH);
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        boolean circle = intent.getStringExtra(CIRCLE_CROP) != null;
        int aspectX = intent.getIntExtra(ASPECT_X, 0);
        int aspectY = intent.getIntExtra(ASPECT_Y, 0);

        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX)
                width = Math.max(1, height * aspectX / aspectY);
            else
                height = Math.max(1, width * aspectY / aspectX);
        }

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(source.getWidth() - width) / 2f, -(source.getHeight() - height) / 2f);
        shader.setLocalMatrix(shift);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(cropped);
        if (circle)
            canvas.drawOval(0, 0, width, height, paint);
        else
            canvas.drawRect(0, 0, width, height, paint);

        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path).putExtra(CIRCLE_CROP, circle));
        finish();
    }
}
