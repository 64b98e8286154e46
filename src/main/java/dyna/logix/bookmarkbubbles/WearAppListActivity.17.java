/*
 * Binds a list of bubble items into rows through an ArrayAdapter whose getView reads bubbles2 by
 * position and fills a recycled row. Each bind first decides from the category flags
 * (archiveShown, batteryEnabled, gridTool, ambientMode2, destroyed) whether the item is filtered
 * out, and collapses such rows instead of removing them from the list. Visible rows get a slot
 * badge, an icon taken from live-info keys, cached icon files read through the app's content
 * provider, or built-in resources, plus toggle buttons whose alpha mirrors stickyApps, exitApps
 * and prefs. The activity fields are shared state that getView reads on every bind, so they must
 * be filled before the list is shown.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleUtils;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;

import java.io.File;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
	/**
	 * Backing list read by getView; its size, not the adapter's own list, decides whether a
	 * position gets bound.
	 */
	protected List<BubbleItem> bubbles2;
	private LayoutInflater inflater;
	private File iconDir, iconFile;
	/**
	 * redColor, greenColor and defaultColor2 are row backgrounds, archiveTint tints the archive
	 * button when it shows an action icon, and circleSize is the padding applied to the config
	 * icon.
	 */
	private int redColor, greenColor, defaultColor2, archiveTint, circleSize;

	private boolean lockClock;
	ListView rv2;

	SafePrefs prefs, prefs2;
	String batteryActivity, calendarActivity,
	readActivity, unreadActivity, stepsActivity, sunActivity,
	todayActivity, tomorrowActivity, dualActivity;

	/**
	 * Indexed in step with PickLiveInfo.worldClockIds, so it must hold at least that many entries.
	 */
	String [] allowedKeys;

	ViewGroup contentView;
	boolean dirty2, batteryEnabled,
    archiveShown, gridTool, ambientMode2;

	/**
	 * Row adapter; every view state that some items change is reset or set again on each bind,
	 * because rows are recycled between items.
	 */
	class AppListAdapter extends ArrayAdapter<BubbleItem> {

		AppListAdapter(Context context, List<BubbleItem> bubbles) {
			super(context, R.layout.wear_app_row, bubbles);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView select, circleIcon, folderIcon, archive, config, circle, ambientIcon, exitIcon;
			TextView labelText,resizeText,  cityText; 
			View row;
			final RowViews rowViews;
			if (convertView == null) {
				// The layout is chosen only when a row is inflated, so a recycled row keeps the
				// layout picked when it was first created.
				row = inflater.inflate( destroyed  ? R.layout.wear_app_picker_row : R.layout.wear_app_row, 
				parent, false);

				rowViews = new RowViews();
				rowViews.select = select= (ImageView)row.findViewById(R.id.status);
				rowViews.config = config= (ImageView)row.findViewById(R.id.icon);
				rowViews.circle = circle= (ImageView)row.findViewById(R.id.more);
				rowViews.circleIcon = circleIcon= (ImageView)row.findViewById(R.id.circle);
				rowViews.folderIcon= folderIcon = (ImageView)row.findViewById(R.id.status_back);
				rowViews.archive =archive= (ImageView)row.findViewById(R.id.auto_sticky);
				rowViews.exitIcon = exitIcon= (ImageView)row.findViewById(R.id.auto_exit);
				rowViews.labelText = labelText = (TextView)row.findViewById(R.id.label);
				rowViews.resizeText = resizeText = (TextView)row  .findViewById(R.id.resize);
				rowViews.cityText = cityText = (TextView)row.findViewById(R.id.wc_city);
				
				// the ambient toggle only exists outside ambient mode or when ambient apps are being chosen
				if (ambientMode ? (ambientApps != null) :true) {
				ambientIcon =(ImageView) row.findViewById(R.id.ambient_clock_only);
				rowViews.ambientIcon = ambientIcon; 
				ambientIcon.setImageResource(ambientMode ? R.drawable.ambient_clock_only : R.drawable.ic_pause); }
				else { ambientIcon = null; }
				
			 
				// Caching the looked-up views on the row lets recycled rows skip findViewById.
				row.setTag(rowViews);

			 // The long-click listener is attached only to freshly inflated rows; recycled rows
			 // keep the one they already have.
			 select.setOnLongClickListener(longClickListener);
		 	}
			else {
				// On reuse the ambient icon comes back as whatever was cached, which is null for
				// rows built while that icon was skipped.
				row = convertView;
				rowViews = (RowViews) convertView.getTag();
				select = rowViews.select;
				ambientIcon = rowViews.ambientIcon; 
				archive = rowViews.archive; 
				exitIcon = rowViews.exitIcon;
				labelText = rowViews.labelText; 
				resizeText = rowViews.resizeText;  
				config =  rowViews.config;
				circle =  rowViews.circle;
				circleIcon =  rowViews.circleIcon;
				folderIcon = rowViews.folderIcon;
			    cityText = rowViews.cityText;
	 		}
			

			// Positions past the end of bubbles2 return the row without binding it, so it keeps
			// the previous item's content.
			if (position >= bubbles2.size()) {
				return(row);
			}


			BubbleItem item = bubbles2.get(position);
			// Background priority: red when dirty2 and the slot lies strictly between 0 and
			// hideSize, else green for chosen items, else the default colour; e.g. dirty2,
			// hideSize 20 and slot 5 gives red even when chosen.
			if(dirty2 || ambientApps != null) {
				int color = (dirty2 && item.slot > 0 && item.slot < hideSize) ?
                        redColor :  item.chosen ? greenColor : defaultColor2;

				row.setBackgroundColor(color);
			}
       		 
       		File file = null;

				// Each visibility flag hides one class of slot: positive slots, negative slots,
				// slot 0, built-in items, and, while destroyed, tasker items, the drawer component
				// and ShowHide components.
				boolean hide = !archiveShown && item.slot > 0 ||
					!batteryEnabled && item.slot < 0 ||
					!gridTool && item.slot == 0 ||
					!ambientMode2 && item.builtIn ||
					(
					destroyed && (
					item.tasker ||
					"dyna.logix.bookmarkbubbles.OpenDrawerActivity".equals(item.component) ||
					item.component.startsWith("dyna.logix.bookmarkbubbles.ShowHide")
					));
		
				

				// When the ambient filter is the only category switched on, the earlier result is
				// replaced and the list shows exactly the built-in items.
				if(!batteryEnabled && !gridTool && !archiveShown && ambientMode2) {
					hide = !item.builtIn;
                }
				if (!hide) {
				int folderColor = 0;
 
				// A non-zero folderColor from this chain is what makes the folder overlay visible
				// further down.
				if (item.isFunction && !ambientMode) {
						select.setImageResource(R.drawable.ic_analog);
					}
	 				else if (item.slot == 0) { 
						select.setImageResource(R.drawable.bce_hidden); 
					}			
					// slots below -19 are folders
					else if (item.slot < -19) {
						// The folder id is the slot's tens; e.g. slot -35 gives fid 3.
						int fid = -item.slot / 10;
						folderColor = getBubbleSize(fid);
						// A zero result from getBubbleSize means the folder uses a stored icon
						// image instead of a tinted folder glyph.
						if (folderColor == 0) {
							select.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon]"+fid+".png"));
						} else {
							select.setImageResource((fid == currentFolderId) ? R.drawable.tile :R.drawable.folder_folder);
							folderIcon.setColorFilter( folderColor, android.graphics.PorterDuff.Mode.SRC_OVER);
						}
						
					}
					else {
							if (item.slot < 0) {
								select.setImageResource(R.drawable.bce_archive);

							} else {
								select.setImageResource( !favoritesMode ? R.drawable.bce_favorite : R.drawable.x_favs);
							}
						}
					

				
				folderIcon.setVisibility(folderColor == 0 ? View.GONE : View.VISIBLE);

				// Ambient toggles appear only for positive slots while ambient apps are being
				// chosen, at full alpha if chosen and faint otherwise.
				if (ambientApps != null) {
					ambientIcon.setVisibility(item.slot > 0 ? View.VISIBLE : View.GONE);
					if (item.slot > 0) ambientIcon.setAlpha(item.chosen ? 1 : 0.2f);
				}
				// The badge shows the slot modulo 20 for positive slots and modulo 10 for others;
				// e.g. 27 shows 7 and -35 shows 5.
				resizeText.setText( ""+ (Math.abs(item.slot) % (item.slot > 0 ? 20 : 10)));
				
				// Resets from previous binds: config hidden, colour filters cleared, city hidden
				// and default padding restored before this item's icon is chosen.
				config.setVisibility(View.INVISIBLE);
				
				circleIcon.clearColorFilter();
				circleIcon.setColorFilter(null);
				circle.setColorFilter(null);
				
                cityText.setVisibility(View.GONE);
				config.setPadding(circleSize, circleSize, circleSize, circleSize);

				ImageView actionIcon = null;
				
				// The first live-info key that matches picks the glyph, and the image later goes
				// to the circle view; the read, unread and dual keys match only in ambient mode.
				if (keysMatch(item.component, batteryActivity)) {
					circleIcon.setImageResource(R.drawable.ic_battery);
					actionIcon = circle;
				}
				else 
				if (keysMatch(item.component, calendarActivity)) {
					circleIcon.setImageResource(R.drawable.ic_date);
					actionIcon = circle;
				}
				else 

				if (keysMatch(item.component, sunActivity)) {
					circleIcon.setImageResource(R.drawable.ic_sun);
					actionIcon = circle;
				}
				else 

				if (ambientMode &&keysMatch(item.component,    readActivity)) {
					circleIcon.setImageResource(R.drawable.ic_cards_all);
					actionIcon = circle;
				}
				else 

				if (ambientMode &&keysMatch(item.component,   unreadActivity)) {
					circleIcon.setImageResource(R.drawable.ic_cards_unread);
					actionIcon = circle;
					}
				else 

				if (ambientMode &&keysMatch(item.component,   dualActivity)) {
					circleIcon.setImageResource(R.drawable.ic_cards_dual);
					actionIcon = circle;
					}
				else 

				if (keysMatch(item.component,  stepsActivity)) {
					circleIcon.setImageResource(R.drawable.ic_steps);
					actionIcon = circle;
				}
				else  if (keysMatch(item.component,  todayActivity)) {
                    circleIcon.setImageResource(R.drawable.live_weather_today);
                    actionIcon = circle;
                }

                else  if (keysMatch(item.component,  tomorrowActivity)) {
                    circleIcon.setImageResource(R.drawable.live_weather_tomorrow);
                    actionIcon = circle;
                }
				else if (item.component.equals("lock_bubble")) {
					actionIcon = config;
					 file = new File(iconDir, "icon"+item.component+".png");
					if (!file.exists()) item.color = getResources().getColor(colorIds[lockClock ? 2 : 1]);

				}
				else {
						// Default for other components: the icon goes to the config view, and the
						// circle shows the live-info marker unless destroyed.
						actionIcon = config;
						circle.setImageResource(destroyed ? 0 :  R.drawable.live_info);

						// A match with one of the world-clock keys turns the row into a clock row
						// whose colour and city code come from prefs, with defaults from the
						// AppSettings arrays at the same index.
						for (int i = 0; i < PickLiveInfo.worldClockIds.length; i++) {
							if (keysMatch(item.component, allowedKeys[i])) {
								config.setVisibility(View.VISIBLE);
								config.setImageResource(R.drawable.ic_world);
								config.setPadding(0, 0, 0, 0);
								circleIcon.setImageResource(R.drawable.ic_sun);
								circleIcon.setColorFilter(prefs.getInt("wcolor" + i, AppSettings.cityColors[i]));
                                cityText.setVisibility(View.VISIBLE);
                                cityText.setText(prefs.getString("wcity" + i, AppSettings.cityCodes[i]));
								actionIcon = circle;
                                break;
							}
						}
				}

				// The "hide" entry shows the chosen clock face (prefs2 "clock" equal to 1 means
				// analog), is always green when colouring is active and has no ambient toggle.
				if (item.component.equals("hide")) {
					
					circleIcon.setImageResource(prefs2.getInt("clock", 1) == 1 ? R.drawable.ic_analog : R.drawable.ic_digital);
					if (ambientApps != null ) ambientIcon.setVisibility(View.GONE);
					if (dirty2 || ambientApps != null) row.setBackgroundColor( greenColor);
					if (ambientMode) select.setImageResource(R.drawable.bce_favorite); 
				}
				else
				if (item.component.equals("phone2_bubble")) {
					circleIcon.setImageResource(R.drawable.bubble_phone);
				}
				else {
					circle.setVisibility(View.VISIBLE);
					actionIcon.clearColorFilter();
				// Tasker items first get the default drawable, then a saved raw icon file replaces
				// it when one exists.
				if (item.tasker) {
					if (defaultIcon != null) actionIcon.setImageDrawable(defaultIcon);
					
					String file2 = "raw_" +item.iconRes+".png";
					iconFile = new File(iconDir,  file2 );
					if(iconFile.exists()) {
						// A saved icon with a fully transparent tint alpha moves onto the circle
						// background; one with a tint stays on config so the tint can be applied.
						if (actionIcon != circle && (item.tint & 0xff000000) == 0  ) 
							actionIcon = circleIcon;
					actionIcon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"+file2 ));
					
					if (actionIcon == config && (item.tint & 0xff000000) != 0) {
						actionIcon.setColorFilter(item.tint);
					}

				}
					 
				}

				else {
					 // Outside ambient mode, non-built-in items show the ambient toggle: alpha 1
					 // when chosen, 0.5 for the watch settings activity, 0.2 otherwise.
					 if (!ambientMode) {
                         ambientIcon.setVisibility(item.builtIn ? View.GONE : View.VISIBLE);
                         if (!item.builtIn) ambientIcon.setAlpha(item.chosen ? 1 : "com.google.android.clockwork.settings.SettingsActivity".equals(item.component) ? 0.5f : 0.2f);}

					file = new File(iconDir, "icon"+item.component+".png");
 
						if(file.exists()) {
							// A cached per-component icon is drawn on the circle background unless
							// a live-info key already took the circle view.
							if (actionIcon != circle  )
							actionIcon = circleIcon; 

							actionIcon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon"+item.component+".png"));
							if (item.builtIn && item.hideMore  ) {
								circle.setVisibility(View.INVISIBLE);
							}
							// Overlay components draw iconRes on top, but only when iconRes is
							// neither 0 nor -1.
							if (BubbleUtils.hasOverlayIcon(item.component) && item.iconRes != 0 && item.iconRes != -1) {
								config.setVisibility(View.VISIBLE);
								config.setImageResource(item.iconRes);
							}

						} else {

							// Theme items load a provider image and fall back to the theme glyph
							// if the load throws.
							if (item.theme) {
								if (actionIcon != circle  )
									actionIcon = circleIcon;


								try {
                                    actionIcon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_" + item.component + ".png"));
                                }
								catch (Exception e) {
									actionIcon.setImageResource(R.drawable.set_themes);
								}

								}

							else if ( (item.builtIn && !item.appList && !item.webLink && !item.shortcut)) {

										// Built-in entries that are not app lists, links or
										// shortcuts use resources; functions get a white filter
										// (-1) and a function icon, where shape 5 picks a variant.
										if (item.iconRes != 0 && item.iconRes != -1) {
											try {
											if (item.isFunction) {
												actionIcon.setColorFilter(-1);
												actionIcon.setImageResource(AppSettings.getFunctionIcon(item.functionId, item.shape == 5));
											}
											else {
												actionIcon.setImageResource(item.iconRes);

											}
											}catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											actionIcon.setImageResource(R.drawable.m_help);
										}
										if (item.hideMore) {
											circle.setVisibility(View.INVISIBLE);
										}

								}
 						else {
								// Any other item loads its provider image and falls back to the
								// disconnected glyph on an exception.
								try {
									actionIcon.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_" + item.component + ".png"));

								}
								catch (Exception e) {
									actionIcon.setImageResource(R.drawable.disconnected);
								}

					}

				}
				}
				// When the icon stayed on config, the circle view behind it becomes the shape:
				// range or reverse circle for shape 5 functions, a box for shape 4, otherwise a
				// circle tinted with item.color.
				if (actionIcon == config) {
					config.setVisibility(View.VISIBLE);

					if (item.shape == 5 && AppSettings.isNotSpecialFunction(item.functionId))  {
							circleIcon.setImageResource(AppSettings.hasBit4(item.functionId) ? R.drawable.circle_reverse : R.drawable.circle_range);
							 
					}
					else {

						circleIcon.setImageResource(item.shape == 4 ? R.drawable.wear_box2 :R.drawable.wear_circle2);
						// hidden bubbles get a translucent circle unless only hidden ones are listed
						circleIcon.setColorFilter(item.color & (item.slot == 0 && (archiveShown || batteryEnabled || !gridTool) ?  0xfffffff : 0xffffffff), PorterDuff.Mode.SRC_OVER);
					}
 

					}
				}
				// Slot 0 items are dimmed except when the grid tool is the only category listed.
				config.setAlpha(item.slot == 0 && (archiveShown || batteryEnabled || !gridTool) ? 0.4f : 1.0f);
				circleIcon.setAlpha(item.slot == 0 && (archiveShown || batteryEnabled || !gridTool) ? 0.1f : 1.0f);
				labelText.setAlpha(item.slot == 0 && (archiveShown || batteryEnabled || !gridTool) ? 0.3f : 1.0f);

				if (item.youtube) {
					circle.setVisibility(View.VISIBLE);

					circle.setImageResource(R.drawable.youtube);
					circle.clearColorFilter();
				} 
				// The label has stripString removed and is then trimmed; the wifi and phone
				// bubbles swap in a resource string to strip when their feature is off.
				String stripString = "zyxi";
				int clearIcon = 0;
				// Tasker items show the tasker drawable in the archive slot only when a default
				// icon exists; otherwise that slot is left as the recycled row had it.
				if (item.tasker) {

					if (defaultIcon != null) {
						archive.setVisibility(View.VISIBLE);
						exitIcon.setVisibility(View.GONE);
						archive.setImageDrawable(taskerIcon);
						archive.setAlpha(1.0f);


					}
				} else if (item.isFunction) {
					// A non-zero clearIcon means the archive slot shows an action glyph in place
					// of the sticky and exit toggles.
					clearIcon  = R.drawable.ic_circle_plus;
				}else if (item.theme) {
					clearIcon = R.drawable.apply_theme;

				}else if (item.appList) {
					clearIcon = R.drawable.apps;
				} else if (item.shortcut) {
					clearIcon = R.drawable.shortcut_icon;
				} else if (item.webLink) {
					clearIcon = R.drawable.ic_http;
				} else 

				if (item.component.equals("wifi_bubble")) {
					// The wifi row's button reflects the "hotspot" pref, which defaults to off.
					archive.setVisibility(View.VISIBLE);
					archive.setImageResource(R.drawable.ic_hotspot);
					archive.setAlpha(prefs .getBoolean("hotspot", false) ? 1.0f : 0.2f);

					if (!prefs.getBoolean("hotspot", false))
						stripString = getResources().getString(R.string.wifiBubblePart);
					exitIcon.setVisibility(View.GONE);
				}
				else 
				if (item.component.equals("dynalogix.bubblecloud.themepack1.NotificationList")) {
					exitIcon.setVisibility(View.GONE);
					archive.setVisibility(View.GONE);
					circle.setImageResource(R.drawable.ic_funnel);

				}
				else 
				if (item.component.equals("phone2_bubble")) {
					// The phone row's button reflects the "find_phone" pref, which defaults to on.
					archive.setVisibility(View.VISIBLE);
					archive.setImageResource(R.drawable.ic_find_phone);
					archive.setAlpha(prefs .getBoolean("find_phone", true) ? 1.0f : 0.2f);

					if (!prefs.getBoolean("find_phone", true))
						stripString = getResources().getString(R.string.phoneBubblePart);
					exitIcon.setVisibility(View.GONE);
					
				} 
				else {
					// Ordinary items show sticky and exit toggles at full alpha when the component
					// is in stickyApps or exitApps, and both are hidden for plain built-ins
					// (subtype 0) and functions.
					archive.setImageResource(R.drawable.ic_sticky);
					archive.setVisibility((item.builtIn && item.subtype == 0) || item.isFunction  ? View.INVISIBLE : View.VISIBLE);
					 
					archive.setAlpha(stickyApps.contains(item.component) ? 1.0f : 0.2f);

					exitIcon.setVisibility(((!item.builtIn || item.subtype != 0)) && !item.isFunction ? View.VISIBLE : View.INVISIBLE);
					exitIcon.setAlpha(exitApps.contains(item.component) ? 1.0f : 0.2f);
					
				}
				
				// The archive tint is cleared in the else branch so a recycled row doesn't keep it
				// from an action-glyph item.
				if (clearIcon != 0) {
					archive.setVisibility(View.VISIBLE);
					exitIcon.setVisibility(View.GONE);
					archive.setImageResource(clearIcon);
					archive.setAlpha( 1.0f);
					archive.setColorFilter(archiveTint);

				} else archive.clearColorFilter();

				labelText.setText(item.label.replace(stripString, "").trim());
                // Records the bound position on the resize view.
                resizeText.setTag(position);
			}
			
			// hidden rows are collapsed to a 1px, gone row
			if (hide && row.getVisibility() != View.GONE) {
				row.setLayoutParams(new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1));
				row.setVisibility(View.GONE);
				} else 
			if (!hide && row.getVisibility() == View.GONE) {
				// Restores wrap-content height for a row that was collapsed while showing a hidden
				// item, so the recycled view becomes visible again.
				row.setVisibility(View.VISIBLE);
				row.setLayoutParams(new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return row;
		}
	}

	/**
	 * Holder stored as the row tag; it caches the row's views between binds.
	 */
	static class RowViews {
		public ImageView select, circleIcon, circle, config, archive, exitIcon, ambientIcon, folderIcon;
		public TextView labelText, resizeText, cityText;
	}

	/**
	 * destroyed selects the picker row layout and hides tasker, drawer and ShowHide items;
	 * ambientMode changes the function glyph and enables the ambient-only live keys.
	 */
	private boolean destroyed, ambientMode;
	/**
	 * Membership in these sets sets the sticky and exit toggle alpha.
	 */
	Set<String> stickyApps, exitApps;
	/**
	 * Non-null while ambient apps are being chosen; this turns on chosen colouring and the ambient
	 * toggles.
	 */
	private Set<String> ambientApps;
	/**
	 * Entries 1 and 2 supply the lock bubble's fallback colour.
	 */
	final int[] colorIds;
	int currentFolderId;
  	private boolean favoritesMode;
	private Drawable defaultIcon, taskerIcon;
	/**
	 * Upper bound, exclusive, for slots shown in red while dirty2 is set.
	 */
	private int hideSize;
	/**
	 * Attached to each new row's status icon.
	 */
	View.OnLongClickListener longClickListener;
	private View.OnTouchListener touchListener;

}
