/*
 * Provides a watch-face complication that opens a folder. A complication id with no stored folder
 * opens the configuration activity and sends no data. Otherwise the stored folder id's sign
 * decides whether a drawn fallback icon is made, and its absolute value picks the saved image and
 * the folder FolderActivity opens. Type 7 gets a small image and type 6 a fixed icon; any other
 * type gets noUpdateRequired.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;

import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class FolderComplicationProvider extends ComplicationProviderService {
	
    @SuppressLint("NewApi")
	@Override
    public void onComplicationUpdate(int compId, int type, ComplicationManager callback) {
    	SafePrefs prefs = SafePrefs.ofDefault(this);
    	// An unconfigured id launches the config screen in a new task and leaves the complication
    	// unchanged for now.
    	if (!prefs.contains("folders"+compId)) {
    		DraWearService.suppressBriefly();
        	startActivity(new Intent(this, FolderComplicationProviderConfigActivity.class)
			.putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", compId)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    		return;
    	}
    	int folderId = prefs.getInt("folders"+compId, 2);
    	// Only a positive stored id allows the drawn fallback; a negative one leaves image null
    	// when the file is missing.
    	boolean useFolder = folderId > 0;
		folderId = Math.abs(folderId);
        Bitmap image = BitmapFactory.decodeFile(getFilesDir() + "/wear_]" + folderId + ".png");
        if (image == null && useFolder) {
    		Bitmap folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.folder_folder);
    		// A 128 px square: a circle of radius 64 fills it in the folder's colour, and the
    		// folder icon is drawn 16 px inside each edge (96 px square).
    		image = Bitmap.createBitmap(128,128,Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(image);
    		Paint paint = new Paint();
    		paint.setStyle(Paint.Style.FILL);
    		paint.setColor(prefs.getInt("color.]"+folderId,BubbleManager.defaultFolderColor(folderId)));
    		canvas.drawCircle(64,64,64,paint);
    		canvas.drawBitmap(folderIcon,null,new Rect(16,16,112,112),null);
    		folderIcon.recycle();
    	}
        // The per-folder action keeps PendingIntents for different folders apart, since extras do
        // not distinguish intents; it also makes FolderActivity treat the launch as external.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, FolderActivity.class)
			.putExtra("folders", folderId).setAction(""+folderId),
		PendingIntent.FLAG_IMMUTABLE);
		ComplicationData complicationData = null;
		if (type == 7) {
			// With no image, the folder drawable is used instead.
			complicationData = new ComplicationData.Builder(7)
					.setSmallImage(image == null ?
						Icon.createWithResource(this, R.drawable.folder_folder) :
						Icon.createWithBitmap(image)).setImageStyle(2)
					.setTapAction(activity).build();
		} else if (type == 6 /*ComplicationData.TYPE_ICON*/) {
			complicationData = new ComplicationData.Builder(6)
					.setIcon(Icon.createWithResource(this, R.drawable.ic_folder))
					.setTapAction(activity).build();
		}
		if (complicationData != null) {
			callback.updateComplicationData(compId, complicationData);
		} else {
			callback.noUpdateRequired(compId);
		}
    }
}
