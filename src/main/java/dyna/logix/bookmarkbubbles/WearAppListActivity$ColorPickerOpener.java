package dyna.logix.bookmarkbubbles;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class WearAppListActivity$ColorPickerOpener implements View.OnClickListener {
  final ImageView val$boxColor;
  final WearAppListActivity this$0;
	
  WearAppListActivity$ColorPickerOpener(WearAppListActivity activity, ImageView boxColor) {
	  this$0 = activity;
	val$boxColor = boxColor;
    }

	/**
	 * Opens the color picker on the edited bubble's current color and updates its color box as a
	 * color is picked.
	 */
	public void onClick(final View view) {
		new yuku.ambilwarna.a(new ContextThemeWrapper(this$0.context, android.R.style.Theme_Holo_Light_Dialog),
				this$0.editedBubble.color, false, null, new yuku.ambilwarna.a.l() {
					public void a(yuku.ambilwarna.a dialog, int color) {
						BubbleHelper.setBoxColor(val$boxColor, this$0.editedBubble.color = color);
					}

					// Restores the saved color for this bubble, or the default color if none is
					// saved.
					public void b(yuku.ambilwarna.a dialog) {
						BubbleHelper.setBoxColor(val$boxColor,
								this$0.editedBubble.color = this$0.prefs.getInt("color." + this$0.editedBubble.id, this$0.defaultColor));
					}

					public void c(yuku.ambilwarna.a dialog) {

					}
				}).z();
	}
}
