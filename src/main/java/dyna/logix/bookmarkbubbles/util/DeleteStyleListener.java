/*
 * Handles the customize dialog's delete button by asking for confirmation with a thumbnail of the
 * clock. DeleteConfirmListener does the deletion. DeleteDismissListener restores the stored link
 * whenever this confirmation closes.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.R;

class DeleteStyleListener implements DialogInterface.OnClickListener {
    final StylePickerAdapter adapter;
    final String styleName;

    DeleteStyleListener(StylePickerAdapter stylePickerAdapter, String s) {
        adapter = stylePickerAdapter;
        styleName = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImageView image = new ImageView(adapter.context);
        // The file name is field 1 of the clock link without its first four characters, inside
        // "clock_%s.png".
        image.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + String.format("clock_%s.png", adapter.settings.getStringField(1).substring(4))));
        new AlertDialog.Builder(adapter.context)
                .setTitle(R.string.v965_delete_theme)
                .setView(image)
                .setPositiveButton(R.string.delete, new DeleteConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DeleteDismissListener(this))
                .show();
    }
}
