/*
 * Stand-in for the Wear OS colour picker activity (org.jraf:android-wear-color-picker), a library
 * that no package registry serves. Written from its callers: an IntentBuilder takes the old colour
 * and builds the intent that starts this activity; the activity shows a grid of colour swatches
 * (the old colour first) and returns the tapped one as RESULT_OK, read back with getPickedColor.
 */
package org.jraf.android.androidwearcolorpicker.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class ColorPickActivity extends Activity {

    private static final String EXTRA_OLD_COLOR = "org.jraf.android.androidwearcolorpicker.OLD_COLOR";
    private static final String EXTRA_RESULT = "org.jraf.android.androidwearcolorpicker.RESULT";

    public static class IntentBuilder {
        private Integer oldColor;

        public IntentBuilder oldColor(int oldColor) {
            this.oldColor = oldColor;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, ColorPickActivity.class);
            if (oldColor != null)
                intent.putExtra(EXTRA_OLD_COLOR, (int) oldColor);
            return intent;
        }
    }

    public static int getPickedColor(Intent data) {
        return data.getIntExtra(EXTRA_RESULT, 0);
    }

    private int[] colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colors = palette(getIntent());
        final int size = (int) (48 * getResources().getDisplayMetrics().density);

        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setBackgroundColor(Color.BLACK);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public Object getItem(int position) {
                return colors[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View swatch = convertView != null ? convertView : new View(ColorPickActivity.this);
                swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                swatch.setBackgroundColor(colors[position]);
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, colors[position]));
                finish();
            }
        });
        setContentView(grid);
    }

    /** The old colour (if given), then 12 hues in three shades, then greys from white to black. */
    private static int[] palette(Intent intent) {
        boolean hasOld = intent != null && intent.hasExtra(EXTRA_OLD_COLOR);
        int[] result = new int[(hasOld ? 1 : 0) + 12 * 3 + 6];
        int i = 0;
        if (hasOld)
            result[i++] = intent.getIntExtra(EXTRA_OLD_COLOR, Color.BLACK) | 0xff000000;
        float[][] shades = {{1f, 1f}, {0.5f, 1f}, {1f, 0.6f}};
        for (float[] shade : shades)
            for (int hue = 0; hue < 360; hue += 30)
                result[i++] = Color.HSVToColor(new float[]{hue, shade[0], shade[1]});
        for (int g = 0; g < 6; g++) {
            int v = 255 - g * 51;
            result[i++] = Color.rgb(v, v, v);
        }
        return result;
    }
}
