/*
 * Lets the user choose which folder a complication shows and saves that choice under the key
 * "folders" plus the complication id. onCreate checks the config intent and reads the "folders"
 * string set into folder ids. With exactly one folder it saves that folder at once. With several,
 * it builds a row per folder, and the circle switch rebuilds the rows whenever it is toggled.
 * Tapping a row goes through SelectFolder to saveFolderChoice, which stores the id, returns
 * RESULT_OK and finishes.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;

import java.util.LinkedList;
import java.util.Set;

import android.support.wearable.input.RotaryEncoder;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class FolderComplicationProviderConfigActivity extends BaseActivity {

    private LayoutInflater inflater = null;
    private SafePrefs prefs;
    private int complicationId;
    private Switch bgCircleSwitch;
    private LinearLayout folderContainer;
    private LinkedList<Integer> folderIds;

    /**
     * Set as each row's tag so the click handlers can get the folder id back from the tapped view.
     */
    class RowHolder {
        public ImageView icon;
        public TextView label;
        int folderId;
    }

    private void refreshRows() {
        // The container's first and last children come from the layout; only the rows between them
        // are rebuilt. With 5 children, 3 views are removed, starting at index 1.
        int firstViewIndex = 1; //keep first and last child
        int childCount = folderContainer.getChildCount() - 2;
        folderContainer.removeViews(firstViewIndex, childCount);
        for(Integer folderId : folderIds) {
            View row = inflater.inflate(R.layout.wear_cloud_row, folderContainer, false);
            RowHolder holder = new RowHolder();
            holder.icon = row.findViewById(R.id.icon);
            holder.label = row.findViewById(R.id.label);
            row.setTag(holder);

            holder.folderId = folderId;
            // The stored title for the folder is used if present; otherwise the folder label
            // string followed by the id is shown.
            holder.label.setText(prefs.getString("title]" + holder.folderId, getString(R.string.folder_label) + holder.folderId));

            // A custom icon is read from the app's files directory. decodeFile returns null when
            // the file is missing or cannot be decoded, and the default folder icon is used
            // instead.
            Bitmap image = BitmapFactory.decodeFile(getFilesDir() + "/wear_]" + holder.folderId + ".png");
            if(image == null) {
                holder.icon.setImageResource(R.drawable.folder_folder);
                // The coloured circle behind the icon applies only to the default icon, never to a
                // custom bitmap.
                if(bgCircleSwitch.isChecked()) {
                    int padding = getResources().getDimensionPixelSize(R.dimen.icon_padding);
                    holder.icon.setPadding(padding, padding, padding, padding);
                    holder.icon.setBackgroundResource(R.drawable.edit_circle);
                    GradientDrawable bgShape = (GradientDrawable) holder.icon.getBackground();
                    // OR-ing with 0xff000000 forces full opacity, so a stored colour 0x00336699 is
                    // drawn as 0xff336699.
                    bgShape.setColor(prefs.getInt("color.]" + holder.folderId, BubbleManager.defaultColor(holder.folderId)) | 0xff000000);
                }
            } else {
                holder.icon.setImageBitmap(image);
            }

            // Each row is inserted at index 1, just after the fixed first child, so the rows
            // appear in reverse iteration order.
            folderContainer.addView(row, firstViewIndex);
        }
    }

    public void SelectFolder(View target) {
        RowHolder row = (RowHolder)target.getTag();
        int folderId = row.folderId;

        saveFolderChoice(folderId);
    }

    public void saveFolderChoice(int folderId) {
        // The sign of the stored value records the switch: a positive id means a circle, a
        // negative id means none (folder 3 is saved as 3 or -3). On the single-folder path the
        // switch is still null here, so the value is saved as negative.
        int multiplier = bgCircleSwitch != null && bgCircleSwitch.isChecked() ? 1 : -1;
        prefs.edit().putInt("folders" + complicationId, multiplier * folderId).apply();

        // RESULT_OK tells the complication config caller that setup succeeded before the activity
        // closes.
        setResult(RESULT_OK);
        finish();
    }

    public void cloudConfig(View button) {
        // The button sits directly inside a row, and the row's tag holds the folder id.
        View row = (View)button.getParent();
        RowHolder holder = (RowHolder)row.getTag();
        int folderId = holder.folderId;
        DraWearService.suppressBriefly();
        startActivity(new Intent(this, EditBubbleActivity.class)
                .putExtra("activity", "]"+folderId)
                .putExtra("package_name", "dyna.logix.bookmarkbubbles")
                .putExtra("folders", true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() == null) {
            finish();
            return;
        }

        // An id of 0 is treated as no complication to configure.
        complicationId = getIntent().getIntExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 0);
        if(complicationId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.wear_cloud_list);
        ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
        if(scroll != null) {
            // The scroll factor is computed once. Rotary input is caught on the decor view, so it
            // scrolls the list wherever focus is.
            final float scale = ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this);
            getWindow().getDecorView().setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View view, MotionEvent ev) {
                    if (ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                        float delta;
                        try {
                            // If reading the scroll axis throws, the wearable RotaryEncoder
                            // helpers give the value instead. Returning true consumes the event.
                            delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) * scale;
                        } catch (Exception e) {
                            delta = -RotaryEncoder.getRotaryAxisValue(ev) * RotaryEncoder.getScaledScrollFactor(getApplicationContext());
                        }
                        scroll.smoothScrollBy(0, Math.round(delta));
                        return true;
                    }
                    return false;
                }
            });
        }

        prefs = SafePrefs.ofDefault(this);
        Set<String> folders = prefs.getStringSet("folders", null);
        // With no folders the screen stays open without rows. inflater stays null, so onResume
        // never calls refreshRows.
        if(folders == null || folders.isEmpty())
            return;

        folderContainer = (LinearLayout)findViewById(R.id.frame);
        folderIds = new LinkedList<>();
        for(String prefFolder : folders) {
            // The first character of each entry is dropped and the rest is parsed. A non-numeric
            // remainder throws NumberFormatException.
            int folderId = Integer.parseInt(prefFolder.substring(1));
            folderIds.add(folderId);
        }

        if(folders.size() == 1) {
            saveFolderChoice(folderIds.get(0));
            return;
        }

        // inflater is set only on the multi-folder path and also acts as onResume's signal that
        // rows can be built.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bgCircleSwitch = ((Switch)findViewById(R.id.bg_circle));
        bgCircleSwitch.setTextOn(getString(R.string.pref_with_circle));
        bgCircleSwitch.setTextOff(getString(R.string.pref_without_circle));

        bgCircleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                FolderComplicationProviderConfigActivity.this.refreshRows();
            }
        });
        // If this changes the switch state, the listener builds the rows. onResume rebuilds them
        // again afterwards, which is harmless because refreshRows clears the old rows first.
        bgCircleSwitch.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on resume picks up titles, colours and icons changed in the editor opened by
        // cloudConfig.
        if(inflater != null)
            refreshRows();
    }

    /**
     * Shows the drawer and closes without saving a folder or setting a result.
     */
    public void openDrawer(View target) {
        Intent wearDrawerIntent = new Intent(this, DraWearService.class).putExtra("show", true);
        SharedUtils.startServiceCompat(this, wearDrawerIntent);
        finish();
    }

}
