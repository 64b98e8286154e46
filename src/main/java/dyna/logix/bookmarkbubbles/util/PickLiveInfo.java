/*
 * Lets the user pick which live-info item (battery, date, activity counts, world clocks, sunrise
 * and others) to show, and set the three world clocks' zone, color and 12/24-hour format. onCreate
 * reads the current choice from intent extras, highlights its view with alpha 1, and builds a
 * sorted list of time-zone labels for the city spinner. Tapping an item goes through Pick, which
 * either opens a world clock for editing or finishes with the item's view id as the result. Clock
 * edits are written straight to the default preferences, under keys ending in the clock index held
 * in selectedClock.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class PickLiveInfo extends androidx.appcompat.app.AppCompatActivity 
{
	/**
	 * Parallel arrays indexed by clock number 0..2; the same index is the suffix of the "wcity",
	 * "wclock" and "wcolor" preference keys.
	 */
	public static final int[] worldClockIds = new int[] {R.id.world_clock1, R.id.world_clock2, R.id.world_clock3};
	public static final int[] wcColorIds  = new int[] {R.id.wc_color1, R.id.wc_color2, R.id.wc_color3};
	public static final int[] wcCityIds  = new int[] {R.id.wc_city1, R.id.wc_city2, R.id.wc_city3};
	/**
	 * Sort keys for the spinner: a 10-digit offset, a 3-character code, then the visible text;
	 * position i here matches position i in the spinner adapter.
	 */
	private ArrayList<String> zoneLabels;
	SafePrefs prefs;
	/** Tag for logging. */
	private final String TAG = getClass().getSimpleName();
	private Intent intent;
	private boolean watchFaceActive = false;
	private View selectedView;
	private Spinner citySpinner;
	/**
	 * Index of the clock being edited, or -1 while no clock settings are open.
	 */
	int selectedClock = -1;
	CheckBox liveInfoCheckBox;
	View coverView;

	/**
	 * Loads clock v's stored format, color and zone into the settings panel; zoneLabels must
	 * already be filled.
	 */
	private void showWorldClockSettings(int v)
	{
		selectedClock = v;
		findViewById(R.id.world_time_set).setVisibility(View.VISIBLE);
		findViewById(R.id.rg12).setVisibility(View.VISIBLE);

		boolean b12 = prefs.getBoolean("wc1224", false);
		RadioButton b = (RadioButton) findViewById(b12 ? R.id.h12 : R.id.h24);
		b.setChecked(true);
		// The warning is only turned on here; Switch1224 is what hides it again.
		if (watchFaceActive && !b12)
		{
			findViewById(R.id.warning).setVisibility(View.VISIBLE);
		}

		int color = prefs.getInt("wcolor" + selectedClock, AppSettings.cityColors[selectedClock]);
		((GradientDrawable)((ImageView)findViewById(R.id.colorBox)).getDrawable()).setColor(color);


		for(int i = 0 ; i < zoneLabels.size() ; i++)
		{
			// Rebuilds the 13-character prefix the same way onCreate does, so a stored offset of
			// 3600000 with city "PAR" looks for "0176400000PAR"; if no label matches, the spinner
			// stays where it was.
			if (zoneLabels.get(i).startsWith(String.format(Locale.US, "%010d%3.3s", 172800000 + prefs.getInt("wclock" + selectedClock, 0), prefs.getString("wcity" + selectedClock, AppSettings.cityCodes[selectedClock]))))
			{
				citySpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Picker starts at the clock's current color; "default" restores AppSettings.cityColors for
	 * the clock, OK stores the picked color, and cancel changes nothing. selectedClock must
	 * already hold a valid index from showWorldClockSettings.
	 */
	public void ColorBox(View v)
	{
		yuku.ambilwarna.AmbilWarnaDefaultDialog dialog = new yuku.ambilwarna.AmbilWarnaDefaultDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog), prefs.getInt("wcolor" + selectedClock, AppSettings.cityColors[selectedClock]), false, null,  new yuku.ambilwarna.AmbilWarnaDefaultDialog.OnAmbilWarnaListener()
		{
			@Override
			public void onDefault(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog)
			{
				saveWorldClockColor(AppSettings.cityColors[selectedClock]);
			}
			
			@Override
			public void onCancel(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog)
			{
			}
			
			@Override
			public void onOk(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog, int color)
			{
				saveWorldClockColor(color);
			}
		});
		dialog.show();
	}

	public void saveWorldClockColor(int color)
	{
		SafeEditor editor = prefs.edit();
		editor.putIntSafe("wcolor" + selectedClock, color);
		editor.apply();
		((ImageView)findViewById(wcColorIds[selectedClock])).setColorFilter(color);
		((GradientDrawable)((ImageView)findViewById(R.id.colorBox)).getDrawable()).setColor(color);
	}

	/**
	 * The view's alpha is its selected state: 0 is not highlighted, 1 is highlighted.
	 */
	public void Pick(View v)
	{
		int id = v.getId();
		int a = Math.round(v.getAlpha());
		for(int i = 0 ; i < worldClockIds.length ; i++)
			if ( worldClockIds[i] == id)
			{
				// An unhighlighted world clock opens for editing instead of closing the screen:
				// all clocks and the previous item are faded first.
				if (a == 0)
				{
					for(int j = 0 ; j < worldClockIds.length ; j++) findViewById(worldClockIds[j]).setAlpha(0);
					if (selectedView != null) selectedView.setAlpha(0);
					v.setAlpha(1);
					showWorldClockSettings(i);
					return;
				}
				// An already highlighted clock forces a = 0, so the result below is its id rather
				// than 0.
				a = 0;
				break;
			}
		// For other items, id * (1 - a) gives the id when the item was not highlighted and 0 when
		// it was, so tapping the current choice again clears it.
		setResult(id * (1 - a));
		finish();
	}


	public void Switch1224(View v)
	{
		SafeEditor editor = prefs.edit();
		editor.putBooleanSafe("wc1224", (v.getId() == R.id.h12));
		editor.apply();
		// The warning shows only for 24-hour format while the watch face is active.
		findViewById(R.id.warning).setVisibility((prefs.getBoolean("watch_face_active", false) && v.getId() == R.id.h24) ? View.VISIBLE : View.GONE);
	}

	public void done(View v)
	{
		if (selectedClock > -1)
			setResult(worldClockIds[selectedClock]);
		else
			setResult(R.id.live_info);
		finish();
	}

	/**
	 * "real_clock" mirrors the checkbox; the cover view is shown while it is unchecked.
	 */
	public void liveInfo(View v)
	{
		boolean b = liveInfoCheckBox.isChecked();
		SafeEditor editor = prefs.edit();
		editor.putBooleanSafe("real_clock",  b);
		editor.apply();
		coverView.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		setContentView(R.layout.live_info);

		prefs = SafePrefs.ofDefault(this);
		watchFaceActive = prefs.getBoolean("watch_face_active", false);
		coverView = findViewById(R.id.cover2);
		liveInfoCheckBox = (CheckBox) findViewById(R.id.live_info);
		// real_clock defaults to true, so the checkbox starts checked unless it was turned off
		// before.
		if (!prefs.getBoolean("watch_face_active", false))
		{
			liveInfoCheckBox.setVisibility(View.VISIBLE);
			if (!prefs.getBoolean("real_clock", true))
			{
				liveInfoCheckBox.setChecked(false);
				coverView.setVisibility(View.VISIBLE);
			}
		}

		TextView tv = (TextView) findViewById(android.R.id.title);
		if (tv != null)
		{
			tv.setPadding(20, 0, 0, 0);
			tv.setCompoundDrawablePadding(20);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.live_info, 0, 0, 0);
		}

		intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String activityName = intent.getStringExtra("activity");
		int color = intent.getIntExtra("color.", 0xFF0000FF);
		int bGlyph = intent.getIntExtra("wear_", 0xFF0000FF);

		((ImageView)findViewById(R.id.circle)).setColorFilter(color);
		File file = new File(getFilesDir(), "icon" + activityName + ".png");
		boolean customIcon = file.exists();
		// The glyph resource is used only when no custom icon file exists and the glyph id is not
		// negative; otherwise the icon comes from the content provider.
		if ((!customIcon) && (bGlyph > -1))
		{
			((ImageView)findViewById(R.id.icon)).setImageResource(bGlyph);
		}
		else
		{
			ImageView i = (ImageView)findViewById(R.id.icon);
			try
			{
				// Prefix is "raw_" for names starting with "-", "icon" for a custom icon file, and
				// "wear_" otherwise; a load failure is only printed.
				i.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + (activityName.startsWith("-") ? "raw_" : (customIcon ? "icon" : "wear_")) + activityName + ".png"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (customIcon || activityName.startsWith("-"))
			{
				i.setPadding(0, 0, 0, 0);
			}
		}
		// Default highlight when none of the extras below names an item.
		selectedView = findViewById(R.id.clear);

		boolean folderInfo = intent.getBooleanExtra("folders", false);

		// Texts are made INVISIBLE rather than GONE so they keep their layout space.
		if (folderInfo)
		{
			int n[] = new int[] {R.id.battery, R.id.battery_mark, R.id.date, R.id.date_mark, R.id.steps, R.id.steps_mark};
			for(int i = 0 ; i < n.length ; i++)
				findViewById(n[i]).setVisibility(View.GONE);
			n = new int[] {R.id.batteryText, R.id.dateText, R.id.stepsText};
			for(int i = 0 ; i < n.length ; i++)
				findViewById(n[i]).setVisibility(View.INVISIBLE);
		}

		// Only the first true extra in this chain is highlighted; read, unread and dual count only
		// while the watch face is active.
		if (intent.getBooleanExtra("battery", false))
		{
			selectedView = findViewById(R.id.battery);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("date", false))
		{
			selectedView = findViewById(R.id.date);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("today_activity", false))
		{
			selectedView = findViewById(R.id.today);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("steps_activity", false))
		{
			selectedView = findViewById(R.id.steps);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("tomorrow_activity", false))
		{
			selectedView = findViewById(R.id.tomorrow);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("wclock0", false))
		{
			selectedView = findViewById(R.id.world_clock1);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("wclock1", false))
		{
			selectedView = findViewById(R.id.world_clock2);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("wclock2", false))
		{
			selectedView = findViewById(R.id.world_clock3);
			selectedView.setAlpha(1);
		}
		else
		if (intent.getBooleanExtra("sunrise", false))
		{
			selectedView = findViewById(R.id.sunrise_set);
			selectedView.setAlpha(1);
		}
		else
		if (watchFaceActive && intent.getBooleanExtra("read_activity", false))
		{
			selectedView = findViewById(R.id.read);
			selectedView.setAlpha(1);
		}
		else
		if (watchFaceActive && intent.getBooleanExtra("unread_activity", false))
		{
			selectedView = findViewById(R.id.unread);
			selectedView.setAlpha(1);
		}
		else
		if (watchFaceActive && intent.getBooleanExtra("dual_activity", false))
		{
			selectedView = findViewById(R.id.dual);
			selectedView.setAlpha(1);
		}
		else
		{
			selectedView.setAlpha(1);
		}

		if (!watchFaceActive)
		{
			int n[] = new int[] {R.id.dual, R.id.read, R.id.unread, R.id.dual_mark, R.id.unread_mark, R.id.unread_mark};
			for(int i = 0 ; i < n.length ; i++)
				findViewById(n[i]).setVisibility(View.GONE);
			n = new int[] {R.id.unreadText, R.id.readText, R.id.dualText};
			for(int i = 0 ; i < n.length ; i++)
				findViewById(n[i]).setVisibility(View.INVISIBLE);
			if (folderInfo)
			{
				findViewById(R.id.youtube).setVisibility(View.GONE);
			}
		}

		citySpinner = (Spinner) findViewById(R.id.cities);
		ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		cityArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String tz[] = TimeZone.getAvailableIDs();

		zoneLabels = new ArrayList<String>();
		// One timestamp serves every zone, so daylight-saving offsets are those in force now.
		long now = System.currentTimeMillis();
		TimeZone tzGmt = TimeZone.getTimeZone("GMT");
		int k = tzGmt.getOffset(now);
		for(int j = 0 ; j < tz.length ; j++)
		{
			int rawOffset = TimeZone.getTimeZone(tz[j]).getOffset(now) - k;

			boolean isCapital = tz[j].contains("/");
			String city = "";

			// "America/New_York" yields "New York"; names over 18 characters are cut to the first
			// word, or to 18 characters if they have no space.
			if (isCapital)
			{
				city = tz[j].split("/")[1].replace("_", " ");
				if (city.contains(" "))
				{
					city = city.split(" ")[0] + " " + city.split(" ")[1];
				}

				if (city.length() > 18)
				{
					if (city.contains(" ")) city = city.split(" ")[0];
					else city = city.substring(0, 18);
				}

			}
			else
				city = tz[j];
			if (city.contains("GMT")) city = "";
			String state = "";

			// The display name is shortened the same way and shown in parentheses, unless it
			// contains GMT or equals the city.
			state = TimeZone.getTimeZone(tz[j]).getDisplayName().replace(",", "");
			if (!state.contains("GMT"))
			{
				if (state.contains(" "))
				{
					state = state.split(" ")[0] + " " + state.split(" ")[1];
				}

				if (state.length() > 18)
				{
					if (state.contains(" ")) state = state.split(" ")[0];
					else state = state.substring(0, 18);
				}
				if (!state.equals(city))
					state = " (" + state + ")";
				else
					state = "";
			}
			else
				state = "";


			// Short code used as sort key and stored city; the visible text keeps city and state as they are
			String code = city;
			// Without a city, the state text minus " (" and ")" becomes the code; with neither,
			// the zone id is used.
			if (city.isEmpty() && (!state.isEmpty()))
				code = state.substring(2).replace(")", "");
			if (code.isEmpty())
				code = tz[j];


			// Adding 172800000 (48 hours in ms) keeps the offset positive so the zero-padded
			// digits sort by offset; "%3.3s" pads or cuts the code to 3 characters. Offset
			// -34200000 gives "0138600000" and "GMT-09:30 ", since integer division yields -9 and
			// the remainder 30 minutes.
			String s = String.format(Locale.US, "%010d%3.3s", 172800000 + rawOffset, code.toUpperCase())
				+ String.format(Locale.US, "GMT%+03d:%02d ", (rawOffset / (3600 * 1000)), (Math.abs(rawOffset) % (3600 * 1000)) / (60 * 1000)) + city + state;
			if (!zoneLabels.contains(s))
			{
				zoneLabels.add(s);
			}
		}
		// Sorting by the prefix orders zones by offset, then by code.
		Collections.sort(zoneLabels);
		for(String label : zoneLabels)
		{
			cityArrayAdapter.add(label.substring(13));
		}
		citySpinner.setAdapter(cityArrayAdapter);

		for(int i = 0 ; i < worldClockIds.length ; i++)
		{
			TextView t = (TextView)findViewById(wcCityIds[i]);
			t.setText(prefs.getString("wcity" + i, AppSettings.cityCodes[i]));
				
			((ImageView)findViewById(wcColorIds[i])).setColorFilter(prefs.getInt("wcolor" + i, AppSettings.cityColors[i]));
				
			// A clock highlighted from the intent extras opens its settings at once.
			if (findViewById(worldClockIds[i]).getAlpha() > 0)
				showWorldClockSettings(i);
		}

		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Characters 10 to 13 hold the code, and trim drops the padding for codes shorter
				// than 3; the first 10 digits minus 172800000 give back the stored offset.
				String s = zoneLabels.get(position).substring(10, 13).trim();
				SafeEditor editor = prefs.edit();
				editor.putStringSafe("wcity" + selectedClock,  s);
				editor.putIntSafe("wclock" + selectedClock,  Integer.parseInt(zoneLabels.get(position).substring(0, 10)) - 172800000);
				editor.apply();
				((TextView)findViewById(wcCityIds[selectedClock])).setText(s);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
			}
		});
	}

	public void youtube(View v)
	{
		BubbleHelper.openYoutubeVideo(this, null, R.string.video_liveinfo, "V", prefs);
	}

	public void dummy(View v)
	{
	}

}
