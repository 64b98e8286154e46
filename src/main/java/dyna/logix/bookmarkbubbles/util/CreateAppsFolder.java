/*
 * Activity for creating a folder widget. onCreate reserves the next widget id from
 * BookmarkDatabase, fills in a default title and shows the stock icon for the folder type.
 * editImage opens a BubbleEditDialog whose callback either restores the stock preview or shows the
 * edited bitmap. onActivityResult passes image-pick (7171) and crop (7172) results to that dialog.
 * configClick returns the folder intent with the typed name, 10 plus the type and any custom
 * bitmap, then closes.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;

public class CreateAppsFolder extends BubbleCloudActivity {

    private int folderId;
    private BubbleEditDialog iconEditor;

    /**
     * Clearing iconEditor also drops any custom bitmap, so configClick then passes null; the icon
     * index is type % 10, e.g. type 2 uses folderIcons[2].
     */
    private void updateIconPreview(){
        iconEditor = null;
        ImageView imageView = findViewById(R.id.bubble);
        imageView.setImageResource(BubbleHelper.folderIcons[getFolderType() % 10]);
    }
    public void configClick(View v) {
        final Context context = getApplicationContext();

        // The type code passed is 10 + getFolderType(), so this apps folder sends 11.
        setResult(RESULT_OK, BubbleHelper.createFolderIntentWithIcon(true, context, folderId, ((EditText) findViewById(R.id.pop_name)).getText().toString(), 10 + getFolderType(), iconEditor == null ? null : iconEditor.iconBitmap));
        finish();
    }
    @SuppressWarnings("unused")
    public void editImage(View view) {
        iconEditor = new BubbleEditDialog(this, 0, true, ((ImageView) findViewById(R.id.bubble)).getDrawable(), new Runnable() {
            @Override
            public void run() {
                if (iconEditor != null) {
                    if (iconEditor.restoreDefault) {
                        updateIconPreview();
                    } else if (iconEditor.saveRequested) {
                        // A bitmap narrower than the system app icon size only triggers a warning
                        // toast showing its width; it is still applied.
                        int iconSize = (int) appContext.getResources().getDimension(android.R.dimen.app_icon_size);
                        if (iconEditor.iconBitmap.getWidth() < iconSize) {
                            Toast.makeText(appContext, getString(R.string.ideal_dial) + " [" + iconEditor.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
                        }

                        BubbleHelper.setBitmapSafe((ImageView) findViewById(R.id.bubble), iconEditor.iconBitmap);
                    }
                }
            }
        });
    }
    /**
     * Subclasses override this to pick the folder kind, which sets the title, the stock icon and
     * the returned code.
     */
    protected int getFolderType(){
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving when no edit dialog is open are ignored here and only passed to the
        // superclass.
        if (iconEditor != null){
            switch (requestCode) {
                case 7171:
                    iconEditor.onImagePicked(resultCode, data);
                    break;
                case 7172:
                    iconEditor.onCropResult(resultCode, data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_popup_dialog);

        findViewById(R.id.pop_create).setVisibility(View.VISIBLE);

        final BookmarkDatabase db = new BookmarkDatabase(this);
        // The database is opened only to reserve the id and is closed straight away.
        folderId = db.nextWidgetId();
        db.close();
        ((EditText) findViewById(R.id.pop_name)).setText(BubbleHelper.buildWidgetTitle(appContext, folderId, getFolderType()));
        updateIconPreview();
    }

    public void popup_youtube(View view) {
        showLicenseTroubleshoot(null, R.string.popup_video_link, "u");
    }
}
