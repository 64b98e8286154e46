/*
 * Builds a scaled preview of the bubbles listed in the "favorites" preference and handles picking
 * and recolouring one of them. rebuildPreview reads the keys and a stored "x,y,radius" layout from
 * prefs2 and turns each key into a BubbleSlot in grid units. It places each slot in
 * bubbleContainer and picks an icon and colour from the matching BubbleItem in bubbles2 or from
 * the live-info keys. selectBubble leaves the chosen index in selectedIndex2, and the colour
 * callbacks in showColourPicker read it, so selection must come before a single-bubble colour
 * change.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends androidx.appcompat.app.e_2  {
	public static final boolean[] ITEM_FLAGS = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, false, true, true, false};
	String[] bubbleKeys;
	Context context;
	float touchX;
	float touchY;
	ImageView previewImage;
	boolean changed;
	private File iconDir;
	private File iconFile;
	private LayoutInflater inflater;
	SafePrefs prefs2;
	MenuItem menuItem;
	SafePrefs prefs;
	Set<String> keySet;
	String batteryActivity;
	String calendarActivity;
	String todayActivity;
	String tomorrowActivity;
	String stepsActivity;
	String sunActivity;
	String readActivity;
	String unreadActivity;
	String dualActivity;
	String[] allowedKeys;
	private boolean dirty;
	private boolean hideFill;
	private int hollowLineWidth;
	private boolean favoritesMode;
	boolean moved;
	private View.OnTouchListener touchListener;
	boolean bubblesDirty;
	int layoutMode;
	boolean toggled;
	protected int selectedIndex2;
	CheckBox autoLayoutBox;
	private boolean alwaysHollow;
	private boolean ambientMode;
	/**
	 * Rebuilt on every rebuildPreview call, one slot per key. It is set to null when a stored
	 * layout cannot be parsed while auto layout is already on.
	 */
	BubbleSlot[] bubbles;
	/**
	 * Allocated together with bubblesBackup only when the number of keys changes, then filled from
	 * bubbles. Otherwise it is kept across rebuilds.
	 */
	BubbleSlot[] columnBubbles;

	int bubbleBaseSize;
	BubbleSlot[] bubblesBackup;
	private Drawable defaultIcon;
	protected List<BubbleItem> bubbles2;
	int baseSize;
	int baseSize2;
	int gridSize;
	FrameLayout bubbleContainer;
	View selectedView;
	protected BubbleItem selectedItem;
	int selectedIndex;

	private View rootView;

	/**
	 * Does nothing in favoritesMode or when bubbles2 is empty. Each slot comes from the stored
	 * layout entry at the same index, or from the placement cursor selX/selY, and is then mapped
	 * to pixels. brandMove is passed on to selectBubbleView or to the recursive rebuild.
	 */
	void rebuildPreview(boolean brandMove)
	{
		if(!favoritesMode)
		{
			if(bubbles2==null || bubbles2.size()==0)
				return;
			// Height 0 with weight 2, applied to the top and bottom margin views of every bubble
			// that ends with a nonzero colour.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2);
			bubbleKeys = prefs2.getString("favorites", "").split("#");
			// Splitting an unset preference gives one empty element, so that case becomes zero
			// keys; the layout string below is treated the same way.
			if(bubbleKeys[0].isEmpty())
				bubbleKeys = new String[0];
			bubbleContainer.removeAllViews();
			bubbles = new BubbleSlot[bubbleKeys.length];
			// Because only lengths are compared, the column and backup arrays survive rebuilds
			// that keep the same number of bubbles.
			boolean allocate =
					columnBubbles ==null
							||
							columnBubbles.length!=bubbleKeys.length;
			if(allocate)
			{
				columnBubbles = new BubbleSlot[bubbleKeys.length];
				bubblesBackup = new BubbleSlot[bubbleKeys.length];
			}
			// Auto layout reads "circles"; otherwise "custom_layout" is read, falling back to the
			// "circles" value when it is absent.
			String[] bubbles3 = prefs2.getString(autoLayoutBox.isChecked() ? "circles":"custom_layout",prefs2.getString("circles", "")).split("#");
			int selX = -gridSize / 2 + baseSize2 * 2;
			int selY =  -baseSize / 2 + baseSize2 * 2;
			selectedView = null;
			if(bubbles3[0].isEmpty())
			{
				bubbles3 = new String[0];
			}

			View bubble = null;
			// Default for a key with no matching entry. item is not reset per bubble, so an
			// unmatched key reuses the previous bubble's item.
			BubbleItem item = bubbles2.get(0);
			boolean flipped = false;


			for (int i = 0; i < bubbleKeys.length; i++) {
				bubbles[i] = new BubbleSlot();
				if(allocate)
				{
					bubblesBackup[i] = new BubbleSlot();
					columnBubbles[i] = new BubbleSlot();
				}
				int radius;
				int nextX, nextY;
				// Keys beyond the stored layout's length are placed automatically.
				if(i<bubbles3.length) {
					String circle[] = bubbles3[i].split(",");
					try {
						int x = bubbles[i].posX = Integer.parseInt(circle[0]);
						int y = bubbles[i].posY = Integer.parseInt(circle[1]);
						radius = bubbles[i].radius = Integer.parseInt(circle[2]);
						// stored positions do not advance the automatic placement
						nextX = selX;
						nextY = selY;
						// The stored coordinates sit in selX/selY only for the flip check below;
						// the end of the iteration restores them from nextX/nextY.
						selX = x;
						selY = y;
					} catch (Exception ex) {
						ex.printStackTrace();
						if(!autoLayoutBox.isChecked())
						{
							autoLayoutBox.setChecked(true);
							rebuildPreview(brandMove);
						}
						else
						{
							autoLayoutBox.setChecked(true);
							bubbles = null;
							dirty = true;
							UpdateWatch(null);
							// show message box for resetting layouts
							BubbleHelper.showMessage(context,
									getString(R.string.long_press_reset,getString(R.string.cloud_editor),getString(R.string.backup_restore_settings),getString(R.string.title_wear_quick_styles))
									, rootView);
						}
						return;
					}
				}
				else
				{
					bubbles[i].posX = selX;
					bubbles[i].posY = selY;
					radius = bubbles[i].radius = baseSize2 * 2;
					nextX = selX + baseSize2 * 2;
					// Example with gridSize 400 and baseSize2 20. The first bubble sits at x -160
					// with radius 40, and its nextX of -120 stays in the row. The second sits at
					// -120; its nextX of -80 passes -100, so the cursor returns to -160 one row
					// lower by 40. Each row holds two automatic bubbles.
					if (nextX > (-gridSize / 4)) {
						nextX = -gridSize / 2 + baseSize2 * 2;
						nextY = selY + baseSize2 * 2;
					} else {
						nextY = selY;
					}
				}
				String key = bubbleKeys[i];
				// Decided only on the first bubble: a "hide" entry below the centre, with auto
				// layout on and cf_fav_layout 2, mirrors the Y of every bubble in this pass.
				if (i == 0 && keysMatch(key, "hide") && autoLayoutBox.isChecked() && selY > 0 && prefs2.getInt("cf_fav_layout", 2) ==2)
					flipped = true;
				if (flipped)
				{
					// For automatic slots nextY was computed before the negation, so the cursor
					// keeps moving down while drawn positions mirror upward.
					selY = -selY;
					bubbles[i].posY = selY;
				}

				bubble = inflater
						.inflate(R.layout.preview_bubble, bubbleContainer, false);
				ViewGroup.LayoutParams screenBubble = bubble.getLayoutParams();
				// Example: bubbleBaseSize 800, gridSize 400 and radius 40 give a 160 px square,
				// and posX -160 gives a left edge of 800*(-160+200-40)/400 = 0. Y is offset by
				// baseSize/2 rather than gridSize/2.
				screenBubble.height = screenBubble.width =( bubbleBaseSize * 2) * bubbles[i].radius / gridSize;
				bubble.setLayoutParams(screenBubble);
				bubble.setX((bubbleBaseSize * (bubbles[i].posX+gridSize/2-bubbles[i].radius)/gridSize));
				bubble.setY((bubbleBaseSize * (bubbles[i].posY+baseSize/2-bubbles[i].radius)/gridSize));
				bubble.setId(i);

				for (BubbleItem b2 : bubbles2) {
					if (keysMatch(b2.key, key)) {
						item = b2;
						break;
					}
				}

				ImageView circle = bubble.findViewById(R.id.circle);
				ImageView icon = bubble.findViewById(R.id.icon);
				// Zero means no colour chosen yet. A branch that sets one skips the default circle
				// styling, and any nonzero result is applied after the live-info checks.
				int color = 0;

				if (key.equals("hide")) {
					// Analog icon when "clock" is 1; otherwise a digital icon when the digital
					// ratio is non-negative and cf_fav_layout is not 18, else single line. The
					// same condition picks the digital background colour or 1.
					icon.setImageResource(prefs2.getInt("clock", 1) == 1 ? R.drawable.ic_analog : (prefs2.getInt("cf_digital_ratio", 71) >= 0 && prefs2.getInt("cf_fav_layout", 2) != 18) ? R.drawable.ic_digital : R.drawable.single_line);
					color = ((prefs2.getInt("cf_digital_ratio", 71) >= 0 && prefs2.getInt("cf_fav_layout", 2) != 18) ? prefs2.getInt("cf_digital_back", 0xffffffff) : 1);
				}
				else if (key.equals("phone2_bubble")) {
					{
						icon.setImageResource(R.drawable.bubble_phone);
						color = 0xff29ff67;
					}
				}
				else if (!key.equals("phone2_bubble")) {
					// Custom icon files apply only to non-bubble keys. The colour 0xffffff is
					// nonzero, so the default circle styling is skipped.
					if (!BubbleHelper.isBubbleKey(key) && new File(iconDir, "icon" + key + ".png").exists()) {
						try {
							icon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon" + key + ".png"));
						} catch (Exception e1) {
							icon.setImageResource(R.drawable.disconnected);
						}
						color = 0xffffff;
					}
					if (color == 0) {
						icon.setVisibility(View.VISIBLE);
						circle.setImageResource(R.drawable.wear_circle);
						BubbleHelper.setBoxColor(circle, (hideFill||alwaysHollow) ? 0 : item.color);
						((GradientDrawable) circle.getDrawable()).setStroke(alwaysHollow ? hollowLineWidth : 0, item.color | 0xff000000);
						icon.clearColorFilter();

						// Keys starting with '-' use a raw_ icon file named after
						// item.drawableRes. Other keys get the settings icon, an action's resource
						// icon or the provider's wear_<key>.png.
						if (key == null || key.isEmpty() || key.charAt(0) != '-') {
							if (key.equals("dyna.logix.bookmarkbubbles.SettingsActivity")) {
								icon.setImageResource(R.drawable.launch_settings);
							} else if (item.isAction) {
								// Both 0 and -1 mean no usable resource, so the help icon is
								// shown.
								if (item.drawableRes == 0 || item.drawableRes == -1)
									icon.setImageResource(R.drawable.m_help);
								else {
									try {
										icon.setImageResource(item.drawableRes);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								if (item.isPro)
									icon.setColorFilter(0xffffffff);
								color = item.color;
							} else {
								try {
									icon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_" + key + ".png"));
								} catch (Exception ex) {
									icon.setImageResource(R.drawable.disconnected);
								}
							}

						} else {
							if (defaultIcon != null)
								icon.setImageDrawable(defaultIcon);
							iconFile = new File(iconDir, "raw_" + item.drawableRes + ".png");
							if (iconFile.exists()) {
								icon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "raw_" + item.drawableRes + ".png"));
								// The tint applies only when the alpha byte of taskerValue is
								// nonzero.
								if ((item.taskerValue & 0xff000000) != 0)
									icon.setColorFilter(item.taskerValue);
							}

						}
					}
				}
				else {
					icon.setImageResource(R.drawable.bubble_phone);
					color = 0xff29ff67;
				}

				// Live-info keys override the icon and colour chosen above; the read, unread and
				// dual card icons apply only in ambientMode.
				if (keysMatch(key, batteryActivity)) {
					icon.setImageResource(R.drawable.ic_battery);
					color =0xff29ff67;
				} else if (keysMatch(key, stepsActivity)) {
					icon.setImageResource(R.drawable.ic_steps);
					color = 0xffdada00;
				} else if (keysMatch(key, calendarActivity)) {
					color = prefs2.getInt("cf_date_back", 0xffffffff);
					icon.setImageResource(R.drawable.ic_date);
				} else if (keysMatch(key, sunActivity)) {
					color = 0xff750bbd;
					icon.setImageResource(R.drawable.ic_sun);
				} else if (ambientMode && keysMatch(key, readActivity)) {
					icon.setImageResource(R.drawable.ic_cards_all);
					color = 0xff29ff67;
				} else if (ambientMode && keysMatch(key, unreadActivity)) {
					color = 0xffd64139;
					icon.setImageResource(R.drawable.ic_cards_unread);
				} else if (ambientMode && keysMatch(key, dualActivity)) {
					icon.setImageResource(R.drawable.ic_cards_dual);
					color = 0xffdada00;
				} else if (keysMatch(key, todayActivity)) {
					icon.setImageResource(R.drawable.live_weather_today);
					color = 0xff4bd1ff;
				} else if (keysMatch(key, tomorrowActivity)) {
					icon.setImageResource(R.drawable.live_weather_tomorrow);
					color = 0xff4bd1ff;
				} else {
					// The loop runs to worldClockIds.length but indexes allowedKeys and
					// cityColors, so those arrays must be at least that long. A stored "wcolor<i>"
					// wins over the city default.
					for (int ii = 0; ii < PickLiveInfo.worldClockIds.length; ii++) {
						if (keysMatch(key, allowedKeys[ii])) {
							icon.setImageResource(R.drawable.ic_world);
							color = prefs.getInt("wcolor" + ii, AppSettings.cityColors[ii]);
							break;
						}
					}
				}
				if (color != 0) {
					BubbleHelper.setBoxColor(circle, (hideFill||alwaysHollow) ? 0 : color);
					((GradientDrawable) circle.getDrawable()).setStroke(alwaysHollow ? hollowLineWidth : 0, color);

					bubble.findViewById(R.id.top_margin).setLayoutParams(layoutParams);
					bubble.findViewById(R.id.bottom_margin).setLayoutParams(layoutParams);
				}
				// touchListener is withheld only from a "hide" bubble when clock is 2, its radius
				// exceeds baseSize/3 and the digital condition is false.
				if (!key.equals("hide") || (prefs2.getInt("clock", 1) != 2) || radius <= (baseSize / 3) || ((prefs2.getInt("cf_digital_ratio", 71) >= 0 && prefs2.getInt("cf_fav_layout", 2) != 18)))
					bubble.setOnTouchListener(touchListener);
				bubble.setAlpha(layoutMode == 3 ? 0.5f : 0.7f);
				bubbleContainer.addView(bubble);
				if (selectedIndex == i) {
					selectedView = bubble;
				}
				selX = nextX;
				selY = nextY;
			}
			// If selectedIndex matched no slot, the last bubble is selected. With zero keys bubble
			// stays null, so nothing is selected.
			if (selectedView == null)
				selectedView = bubble;
			if (selectedView != null)
			{
				selectBubbleView(brandMove);
			}
			// New column and backup arrays are filled from the fresh slots, and bubblesDirty
			// records the change.
			if(allocate)
			{
				copyCells(bubbles, columnBubbles);
				copyCells(bubbles, bubblesBackup);
				bubblesDirty = true;
			}


		}
	}
	/**
	 * On a match selectedIndex2 keeps the matching index and the item view is highlighted with its
	 * colour. With no match selectedIndex2 ends at bubbles2.size() and selectedItem is unchanged.
	 */
	public void selectBubble(View view, int icon) {
		// just a cheesy way to get your wear bubble data according to selected icon
		for(selectedIndex2=0;selectedIndex2<bubbles2.size();selectedIndex2++) {

			if (bubbles2.get(selectedIndex2).tileIndex == icon) {
				selectedItem = bubbles2.get(selectedIndex2);
				selectItemView(view, selectedItem.color);
				break;
			}
		}
	}
	/**
	 * Returns at once in layoutMode 4. Otherwise it passes the swap tool view to LayoutButton and
	 * shows a toast unless "layout_tool_tips" is off; it defaults to on.
	 */
	void showSwapHint()
	{
		if(layoutMode==4)
			return;
		LayoutButton(findViewById(R.id.tool_swap));
		if(prefs.getBoolean("layout_tool_tips",true)) {
			Toast.makeText(context, R.string.swap_mode_hint, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The folder flag is set only for a single selection whose item has componentType 4. Every
	 * callback clears selectedItem. In single mode the colour goes to the bubble at
	 * selectedIndex2; in multiSelect it goes to applyToSelected.
	 */
	public void showColourPicker(boolean multiSelect, int initialColor) {
		boolean isCustomFolder = false;
		if(!multiSelect && selectedItem!=null)
			isCustomFolder = selectedItem.componentType == 4;
		final boolean finalIsCustomFolder = isCustomFolder;
		yuku.ambilwarna.a.l listener = new yuku.ambilwarna.a.l() {
			@Override
			public void a(yuku.ambilwarna.a dialog, int color) {
				selectedItem = null;
				if(!multiSelect)
				{
					applyBubbleColor(selectedIndex2, color);
					refreshList();
				}
				else
				{
					applyToSelected(color);
				}

			}

			@Override
			public void b(yuku.ambilwarna.a dialog) {
				selectedItem = null;
				if(!multiSelect)
				{
					// Same paths as the a override, but with the fixed value 0x71717171.
					applyBubbleColor(selectedIndex2, 0x71717171);
					refreshList();
				}
				else
				{
					applyToSelected(0x71717171);
				}
			}

			@Override
			public void c(yuku.ambilwarna.a dialog) {
				try {
					selectedItem = null;
					// Refreshes only while menuItem is visible; any exception here, including a
					// null menuItem, is printed and ignored.
					if (menuItem.isVisible())
						refreshList();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		new yuku.ambilwarna.a(this, initialColor, finalIsCustomFolder, null, listener).z();

	}

	/**
	 * Position and radius in grid units, with (0,0) at the grid centre; rebuildPreview converts
	 * them to pixels.
	 */
	class BubbleSlot
	{
		public int posX,posY,radius;
		int order;
	}
}
