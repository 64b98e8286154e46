/*
 * Runs the first-launch walkthrough as a horizontal pager whose pages are the pager's own child
 * views from the layout. Buttons on each page either advance the pager or record a choice first.
 * The rotating input scrolls the pager pixel by pixel, and a 200 ms debounced runnable then
 * decides whether to go forward, go back or snap back. A background task looks for a single
 * installed theme pack, which the last page can launch. exit() writes default settings, may open a
 * setup or permission screen, and finishes the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import android.support.wearable.input.RotaryEncoder;
import com.google.android.wearable.intent.RemoteIntent;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

public class Intro extends BaseActivity {

	private ScreenPagerAdapter adapter;
	private ViewPager pager;
	private WatchViewStub viewStub;
	private Context context;	
	private SafePrefs prefs;
	private String className = getClass().getSimpleName();
	/**
	 * Set by ThemeLoadTask only when exactly one matching launcher activity exists. skip() and
	 * exit() read it to decide whether to launch the theme.
	 */
	private String themePackage = null;
	boolean watchFaceMode = false;
	int screenWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		context = this;
		final WatchViewStub stub = findViewById(R.id.watch_view_stub);
		prefs = SafePrefs.ofDefault(this);
		// switch to wear 4 tiles once
		if ((Build.VERSION.SDK_INT > 30 || Build.VERSION.SDK_INT > 25 && (!prefs.contains("last_update_tile") && !prefs.contains("last_update_favtile"))) && !prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles)){
			prefs.edit().putBoolean("wear4tiles", true).apply();
			DraWearService.updateTileComponents(context, prefs, getPackageManager());
		}
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				viewStub = stub;
				pager = findViewById(R.id.pager);

				adapter = new ScreenPagerAdapter();
				// Every page is a child view handed out as is by the adapter, so the limit is the
				// page count.
				pager.setOffscreenPageLimit(pager.getChildCount());
				pager.setAdapter(adapter);
				pager.setCurrentItem(0);

				final myHScrollbar scrollbar = stub.findViewById(R.id.hsb);
				if (scrollbar != null) {

					pager.setOnScrollChangeListener(new View.OnScrollChangeListener() {
						@Override
						public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
							// Range is the scroll width of all pages after the first. For example,
							// 4 pages at 400 px give 1200.
							scrollbar.update(scrollX, screenWidth * (pager.getChildCount() - 1));
						}
					});
					scrollbar.update(0, screenWidth * (pager.getChildCount() - 1));
				}
				new ThemeLoadTask().execute();
			}
		});
		final boolean vibrate = prefs.getBoolean("vibrate", true);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		handler = new Handler();
		// Wrist gestures default to on unless "animate" is set.
		if (prefs.getBoolean("wrist_gestures", !prefs.getBoolean("animate", false))) {
			final float scale = ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this);
			getWindow().getDecorView().setOnGenericMotionListener(new View.OnGenericMotionListener() {
				@Override
				public boolean onGenericMotion(View v, MotionEvent ev) {
					if (pager != null) {
						if ((ev.getAction() == MotionEvent.ACTION_SCROLL) && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
							float delta;
							float factor;
							// Reads the framework scroll axis and scale first, and falls back to
							// the wearable RotaryEncoder helpers if that throws.
							try {
								delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL);
								factor = scale;
							} catch (Exception e) {
								delta = -RotaryEncoder.getRotaryAxisValue(ev);
								factor = RotaryEncoder.getScaledScrollFactor(getApplicationContext());
							}
							float val = (delta*factor);
							pager.scrollBy(Math.round(val), 0);
							dragOffset += Math.round(val);
							// vibrate once on passing a quarter screen in either direction
							if (vibrate && (dragOffset >= screenWidth / 4 && dragOffset < screenWidth / 4 + val || dragOffset < -screenWidth / 4 && dragOffset > -screenWidth / 4 + val))
								SharedUtils.vibrate(context, 5);
							// Each rotary event restarts the timer, so dragRelease runs only 200
							// ms after rotation stops.
							handler.removeCallbacks(dragRelease);
							handler.postDelayed(dragRelease, 200);
							return true;
						}
					}
					return false;
				}

			});
		}
	}

	public class ThemeLoadTask extends AsyncTask<Void, Void, Void> {
		boolean signed = false;
		Drawable themeIcon = null;
		@Override
		protected Void doInBackground(Void... voids) {
			PackageManager pm = getPackageManager();
			dyna.logix.bookmarkbubbles.Recents.setHidden(pm, context, 0);
			try {
				signed = pm.checkSignatures(context.getPackageName(), "dyna.logix.bookmarkbubbles.key") == PackageManager.SIGNATURE_MATCH;
				Intent search = new Intent(Intent.ACTION_MAIN, null);
				search.addCategory(Intent.CATEGORY_LAUNCHER);
				for (ResolveInfo ri : pm.queryIntentActivities(search, PackageManager.MATCH_DEFAULT_ONLY)) {
					if (ri != null && ri.activityInfo.packageName != null && ri.activityInfo.packageName.startsWith("dynalogix.bubblecloud.themepack")) {
						// The first match is kept. A second match clears both fields and stops the
						// scan, so a theme is offered only when exactly one theme pack is
						// installed.
						if (themeIcon == null) {
							themeIcon = ri.activityInfo.loadIcon(pm);
							themePackage = ri.activityInfo.packageName;
						} else {
							themePackage = null;
							themeIcon = null;
							break;
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (signed) { // update toast thanks premium
				Toast.makeText(context, getString(R.string.whats_new_thanks).replace("Bubble Clouds", getString(R.string.premium)), Toast.LENGTH_LONG).show();
			}
			if (themePackage != null) { // theme found
				try {
					DraWearService.cacheScreenSize(context);
					// The theme icon is a square half the screen height on a side.
					int r = DraWearService.screenSize.y / 2;
					ImageView ttIc = (ImageView) viewStub.findViewById(R.id.theme_bubble);
					LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(r, r);
					ttIc.setLayoutParams(lll);
					ttIc.setImageDrawable(themeIcon);
					((TextView) viewStub.findViewById(R.id.apply)).setText(getText(R.string.theme) + " " + getString(R.string.apply));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * On the last page, launches the found theme if any and exits. Otherwise moves one page on and
	 * resets the rotary offset.
	 */
	public void skip(View view) {
		if (pager.getCurrentItem() == pager.getChildCount() - 1) {
			if (themePackage != null) {
				// open theme
				try {
					// Set before launching and reset if the launch throws.
					ThemeApply.isStandalone = true;
					startActivity(getPackageManager().getLaunchIntentForPackage(themePackage).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("onboard", 10275));
				} catch (Exception e) {
					e.printStackTrace();
					ThemeApply.isStandalone = false;
				}
			}
			exit(null);
			return;
		}
		pager.setCurrentItem(pager.getCurrentItem()+1, true);
		dragOffset = 0;
	}

	/**
	 * A hint of 0 shows no toast. Every drawer choice also sets make_vertical before advancing.
	 */
	private void finishWithHint(@StringRes int hint) {
		if (hint != 0)
			Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
		prefs.edit().putBoolean("make_vertical", true).apply();
		skip(null);
	}

	public void drawer_button(View view) {
		finishWithHint(0);
	}

	public void drawer_tile(View view) {
		// The tile hint is shown only when none of the three tile-related keys are stored yet.
		finishWithHint(!prefs.contains("XTileVer") && !prefs.contains("last_update_favtile") && !prefs.contains("last_update_tile") ? R.string.intro3_tile_hint : 0);
	}

	public void drawer_complication(View view) {
		finishWithHint(R.string.intro3_complication_hint);
	}

	public void drawer_drag(View view) {
		// Edge value 3 is reset to 1 before moving on.
		if (prefs.getInt("edge", 1) == 3)
			prefs.edit().putInt("edge", 1).apply();
		skip(null);
	}

	public void watchface(View view) {
		findViewById(R.id.watch_face).setVisibility(View.VISIBLE);
		findViewById(R.id.app_drawer).setVisibility(View.GONE);
		skip(null);
		watchFaceMode = true;
	}

	public void appdrawer(View view) {
		findViewById(R.id.watch_face).setVisibility(View.GONE);
		findViewById(R.id.app_drawer).setVisibility(View.VISIBLE);
		skip(null);
		watchFaceMode = false;
	}

	/**
	 * A null view means exit was reached through skip() on the last page. In that case a found
	 * theme only sets use_font and opens no setup screen. Otherwise the permission screen opens if
	 * permissions are not ready; otherwise the settings or shortcut screen opens on first run.
	 */
	public void exit(View view) {
		// Must be read before the next line, which always stores "edge" (default 1).
		boolean needSetup = !prefs.contains("edge");
		SafeEditor e = prefs.edit().putInt("edge", prefs.getInt("edge", 1));
		CompoundButton cb = (RadioButton) findViewById(R.id.button);
		if (cb != null && cb.isChecked()) {
			Toast.makeText(this, R.string.intro3_button_hint, Toast.LENGTH_LONG).show();
		}

		if (view == null && themePackage != null)
			e.putBoolean("use_font", true);
		else if (!BegForPermission.isReady(this, prefs, false))
			startActivity(new Intent(this, cb == null || !cb.isChecked() ? BegForPermission.class : ShortcutSettings.class));
		else if (needSetup) {

			// In watch-face mode without ambientMode3, opens the live wallpaper chooser instead of
			// settings.
			if (!DraWearService.ambientMode3 && watchFaceMode) {
				try {
					startActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else
				startActivity(new Intent(this, cb == null || !cb.isChecked() ? SettingsActivity.class : ShortcutSettings.class));
		}

		// set default settings that haven't been set yet
		boolean bc = false;
		try {
			// A non-round screen counts as square. If the configuration call fails, a list of
			// model names decides.
			bc = !getResources().getConfiguration().isScreenRound();
		} catch (Throwable t) {
			try {
				String m = Build.MODEL;
				bc = m.contains("SmartW") || m.equals("G Watch") || m.startsWith("Polar") || (m.contains("ASUS") && !m.contains("3"));
			} catch (Exception o) {
				o.printStackTrace();
			}
		}
		// by default round split only on round watches
		if (!prefs.contains("cf_round_split"))
			e.putInt("cf_round_split", bc ? 0 : 1);
		// by default remember the screen shape
		if (!prefs.contains("round_screen"))
			e.putBoolean("round_screen", IconItem.roundScreen = !bc);
		// by default on all watches use black ambient background
		if (!prefs.contains("alwaysBlackAmb"))
			e.putBoolean("alwaysBlackAmb", true);
		// by default on all watches show live info hints
		if (!prefs.contains("liveinfohints"))
			e.putBoolean("liveinfohints", true);
		// by default show full inactive bubbles
		if (!prefs.contains("fullInactive"))
			e.putBoolean("fullInactive", true);
		// by default timeout after 9.7 seconds and do not force overlay
		if (!prefs.contains("force_overlay"))
			e.putInt("cf_timeout", 9_700).putBoolean("force_overlay", false);
		// by default enable the peek hint
		if (!prefs.contains("hint_peek") && System.currentTimeMillis() > 1697971919908L)
			e.putBoolean("hint_peek", true);
		if (!prefs.contains("never_edit"))
			e.putBoolean("never_edit", true);

		// All defaults go out in one apply before applyPrefs reads them and the activity closes.
		e.apply();
		SettingsActivity.applyPrefs(prefs);
		finish();

	}

	/**
	 * Opens the page on the paired phone, records it, then advances. Any exception is ignored and
	 * the pager stays put.
	 */
	public void website(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.parse("https://app.example"));
			RemoteIntent.startRemoteActivity(context, intent, null);
			SettingsActivity.recordSite(context);
			skip(null);
		} catch (Exception e){
		}
	}

	/**
	 * getCount and instantiateItem return the pager's existing children. destroyItem does nothing,
	 * so those views are never removed.
	 */
	public class ScreenPagerAdapter extends androidx.viewpager.widget.PagerAdapter
	{
		@Override
		public int getCount ()
		{
			return pager.getChildCount();
		}

		@Override
		public boolean isViewFromObject (View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem (ViewGroup container, int position)
		{
			return pager.getChildAt(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
		}
	}

	/**
	 * Pixels scrolled by rotary input since the last release. It is reset by skip() and
	 * dragRelease.
	 */
	int dragOffset = 0;
	Handler handler;
	/**
	 * Past a quarter screen forward it advances, past a quarter back it goes to the previous page,
	 * and otherwise it scrolls back by the offset. With width 400, +150 advances, -150 goes back,
	 * and +60 runs scrollBy(-60).
	 */
	Runnable dragRelease = new Runnable() {
		@Override
		public void run() {
			if (dragOffset > screenWidth / 4)
				skip(null);
			else if (dragOffset < -screenWidth / 4)
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			else
				pager.scrollBy(-dragOffset, 0);
			dragOffset = 0;
		}
	};
}
