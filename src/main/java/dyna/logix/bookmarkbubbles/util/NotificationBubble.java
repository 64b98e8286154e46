/*
 * Activity for editing the settings of the notification bubbles shown on a watch face: ten colour
 * swatches, a count from 1 to 9 and four checkboxes, all kept in the app's SafePrefs. Colour picks
 * are written to prefs at once, while every change queues its pref key through scheduleSave.
 * scheduleSave debounces a single saveSettings call by one second, and onPause flushes it early.
 * saveSettings writes the checkbox and count values and, when keys are pending, hands them to a
 * WearSync whose callback pushes them to the watch. WarningTask recomputes one warning per swatch
 * off the UI thread and shows or hides the matching warning icons.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class NotificationBubble extends AppCompatActivity {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Swatch views. Index i is also the position passed to SharedUtils.notificationColorKey(i) and
	 * SharedUtils.notificationColors[i] and used by every parallel array below, so all of them
	 * must keep ten entries in the same order.
	 */
	static int[] colorViewIds = new int[]{
			R.id.background, R.id.bubble_back, R.id.border, R.id.border_ambient, R.id.text, R.id.text_ambient, R.id.icon_color,
			R.id.icon_color_ambient, R.id.text_overflow, R.id.text_overflow_ambient
	};
	static int[] warningViewIds = new int[]{
			R.id.background_warning, R.id.bubble_back_warning, R.id.border_warning, R.id.border_ambient_warning,
			R.id.text_warning, R.id.text_ambient_warning, R.id.icon_color_warning,
			R.id.icon_color_ambient_warning, R.id.text_overflow_warning, R.id.text_overflow_ambient_warning
	};

	/**
	 * Checkbox that the snackbar's fix action toggles for swatch i: the badges box for indices 1
	 * to 5 and the override box for 6 to 9.
	 */
	static int[] overrideViewIds = new int[]{
			R.id.override_theme, R.id.badges, R.id.badges, R.id.badges, R.id.badges, R.id.badges,
			R.id.override, R.id.override, R.id.override, R.id.override
	};

	static int[] colorTitles = new int[]{
			R.string.background, R.string.background,
			R.string.border, R.string.border,
			R.string.font, R.string.font,
			R.string.title_bubble_image, R.string.title_bubble_image,
			R.string.font, R.string.font
	};
	/**
	 * Only the background and icon pairs let the colour dialog edit alpha.
	 */
	static boolean[] alphaEnabled= new boolean[]{
			true, true,
			false, false,
			false, false,
			true, true,
			false, false
	};

	/**
	 * Set by ColorBox just before its dialog opens, so the fix action toggles the checkbox linked
	 * to the last tapped swatch.
	 */
	CheckBox pendingBox = null;
	/**
	 * Stays null until the first WarningTask finishes, and ColorBox then treats every warning as
	 * absent.
	 */
	String[] warnings;

	private WearSync watch;


	boolean overrideEnabled;
	boolean overrideThemeEnabled;
	private SafePrefs prefs;

	private SafePrefs themePrefs;


	private CheckBox show0Box;
	private CheckBox badgesBox;
	private CheckBox overrideBox;
	private CheckBox overrideThemeBox;
	TextView sizeLabel;

	Context context;
	private Handler handler;
	/**
	 * Pref keys changed since the last push to the watch. The set collapses duplicates, and the
	 * WearSync callback drains it.
	 */
	Set<String> pendingKeys = new HashSet<>();
	int notificationCount;
	private boolean colorOnly = false;

	boolean badgesEnabled = true;

	/**
	 * A null warning does nothing. With no parent view it shows a long toast with a warning icon,
	 * which ColorBox uses before its dialog covers the screen. With a parent view it shows a
	 * 5-second snackbar of up to four lines with a fix action.
	 */
	private void showWarning(View parent, String warning) {
		if (warning != null) {
			if (parent == null) {
				Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
				TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
				toastMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
				toastMessage.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dismiss_padding) / 2);
				toast.show();
			} else {
				Snackbar snackBar = Snackbar.make(parent, warning, Snackbar.LENGTH_LONG);
				snackBar.setDuration(5000);
				snackBar.setAction(R.string.fix, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(pendingBox!=null) pendingBox.toggle();
					}
				});
				//noinspection ConstantConditions
				TextView tv = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
				tv.setMaxLines(4);
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
				tv.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dismiss_padding));
				snackBar.show();

			}
		}
	}

	/**
	 * First tries to start an activity in another package directly. If that throws, it opens the
	 * Play Store listing. If that also throws, it shows an error toast.
	 */
	public static void openThemeStore(Context context) {
		try {
			context.startActivity(new Intent().setComponent(new ComponentName("dynalogix.bubblecloud.themepack11", "dynalogix.bubblecloud.themepack1.Blacklist"))
					.putExtra("back", true));
		} catch (Exception e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dynalogix.bubblecloud.themepack11"))
						.setPackage("com.android.vending"));
			} catch (Exception ex) {
				//noinspection ConstantConditions
				Toast.makeText(context, context.getString(R.string.open_error) + " " + "Notification Bubbles", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Click handler for the swatches. It searches colorViewIds for the view's id, and the matching
	 * index selects the key, default colour, warning, fix checkbox, alpha flag and title. For
	 * example, tapping R.id.border gives i=2: a dialog titled with the border string, with no
	 * alpha, and a fix action that toggles the badges box. An unmatched id does nothing.
	 */
	public void ColorBox(final View v) {
		for(int i=0; i<colorViewIds.length; i++) {
			if (v.getId() == colorViewIds[i]) {
				final String key = SharedUtils.notificationColorKey(i);
				final int defaultCol = SharedUtils.notificationColors[i];
				final String warning = warnings==null?null:warnings[i];
				pendingBox = findViewById(overrideViewIds[i]); showWarning(null, warning);
				new yuku.ambilwarna.AmbilWarnaDefaultDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog),
						prefs.getInt(key, defaultCol), alphaEnabled[i], null, new yuku.ambilwarna.AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog, int color) {
						applyColor(key, color, (ImageView) v);
						showWarning(v, warning);
					}

					@Override
					public void onDefault(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog) {
						applyColor(key, defaultCol, (ImageView) v);
						showWarning(v, warning);
					}

					@Override
					public void onCancel(yuku.ambilwarna.AmbilWarnaDefaultDialog dialog) {

					}

				}, colorTitles[i]).show();
				return;
			}
		}
	}

	/**
	 * Both override boxes are packed into one int: 0 when the override box is unchecked, 1 when
	 * only the override box is checked, and 2 when the theme override is also checked. onResume
	 * decodes this with >0 and >1.
	 */
	public void saveSettings() {
		SafeEditor e = prefs.edit();
		e.putIntSafe("cf_noti_count", notificationCount);
		e.putIntSafe("cf_noti_show0", show0Box.isChecked()? 1:0);
		e.putIntSafe("cf_noti_badge", badgesBox.isChecked() ? 1 : 0);

		e.putIntSafe("cf_noti_override", overrideBox.isChecked() ? (overrideThemeBox.isChecked()?2:1) :0);
		e.apply();

		// WearSync is only built when something changed. Its Runnable sends a timestamp marker,
		// every pending key with its current pref value (0 if absent) and a tile update flag, then
		// requests a sync of the app data path.
		if(!pendingKeys.isEmpty()) {

			watch = new WearSync(this, new Runnable() {

				@Override
				public void run() {
					watch.putItem("noti_color_update", System.currentTimeMillis());
					if (!pendingKeys.isEmpty()) {
						for (String n : pendingKeys)
							watch.setItem(new KeyValue(n, prefs.getInt(n, 0)));
						pendingKeys.clear();
					}
					watch.putItem("update_tile", 1);
					watch.syncPath("/update_app_data", null);
				}
			});
		}
	}

	/**
	 * A single shared instance, so removeCallbacks in scheduleSave and onPause can cancel the
	 * posted save.
	 */
	Runnable saveRunnable = new Runnable() {

		public void run() {
			saveSettings();
		}
	};
	/**
	 * Each call restarts the 1000 ms timer. A burst of changes therefore produces one saveSettings
	 * call a second after the last change, covering every key collected meanwhile.
	 */
	public void scheduleSave(String key) {
		pendingKeys.add(key);
		handler.removeCallbacks(saveRunnable);
		handler.postDelayed(saveRunnable, 1000);
	}

	/**
	 * Writes the colour pref, queues its key, recolours the swatch's GradientDrawable and mirrors
	 * the colour onto the preview for active-mode swatches. Ambient swatch ids fall through to the
	 * default case and only recolour the swatch itself.
	 */
	public void applyColor(String key, int color, ImageView cv) {
		SafeEditor e = prefs.edit();
		e.putIntSafe(key, color);
		e.apply();
		scheduleSave(key);

		((GradientDrawable) cv.getDrawable()).setColor(color);


		switch (cv.getId()){
			default:break;
			case R.id.background:
				((GradientDrawable) ((ImageView) findViewById(R.id.notification)).getDrawable()).setColor(color);
				((GradientDrawable) ((ImageView) findViewById(R.id.overflow)).getDrawable()).setColor(color);
				// The backdrop shows behind a translucent background: an alpha of 128 shows it,
				// while 192 or more (for example 255) hides it.
				findViewById(R.id.backdrop).setVisibility(Color.alpha(color)<192? View.VISIBLE:View.GONE);
				break;
			case R.id.bubble_back:
				((GradientDrawable) ((ImageView) findViewById(R.id.bubble)).getDrawable()).setColor(color);
				break;
			case R.id.border:
				((GradientDrawable) ((ImageView) findViewById(R.id.bubble)).getDrawable()).setStroke(context.getResources().getDimensionPixelSize(R.dimen.hairline), color);
				break;
			case R.id.icon_color:
				((ImageView) findViewById(R.id.icon)).setColorFilter(color);
				break;
			case R.id.text:
				((TextView) findViewById(R.id.bubble_text)).setTextColor(color);
				break;
			case R.id.text_overflow:
				((TextView) findViewById(R.id.overflow_text)).setTextColor(color);
				break;
		}
	}

	public void filter(View btn){
		openThemeStore(this);
	}

	/**
	 * A view with a null tag shows the ambient legend, and any tag shows the active one. The text
	 * is "= " plus the mode label without colons, then the watch-face title, all lowercased, with
	 * the matching icon.
	 */
	public void legends(View btn){
		boolean ambient = btn.getTag()==null;

		Toast toast = Toast.makeText(NotificationBubble.this, ("= "+getString(ambient?R.string.wf_ambient:R.string.active)
							.replace(":","")+ " "+ getString(R.string.title_wear_watchface)).toLowerCase(),
					 Toast.LENGTH_SHORT);
		TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
		toastMessage.setCompoundDrawablesWithIntrinsicBounds(ambient?R.drawable.ic_ambient:R.drawable.ic_analog, 0, 0, 0);
		toastMessage.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.dismiss_padding) / 2);
		toast.show();

	}

	/**
	 * The minus button decrements and any other button increments, clamped to 1..9. For example,
	 * pressing plus at 9 gives 10, which is clamped back to 9.
	 */
	public void minusplus(View btn){
		notificationCount += (btn.getId()==R.id.minus? -1 : 1);
		if(notificationCount < 1) notificationCount = 1;
		if(notificationCount > 9) notificationCount = 9;
		sizeLabel.setText(notificationCount+"");
		scheduleSave("cf_noti_count");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_bubble);

		context = this;

		prefs = SafePrefs.ofApp(this);

		// The handler must exist before the listeners below can fire, because each listener calls
		// scheduleSave.
		handler = new Handler();
		// Only the presence of the extra matters, not its value.
		colorOnly = getIntent()!=null && getIntent().hasExtra("color.");
		findViewById(R.id.colorOnly).setVisibility(colorOnly?View.GONE:View.VISIBLE);

		show0Box = findViewById(R.id.show0);
		badgesBox = findViewById(R.id.badges);
		overrideBox = findViewById(R.id.override);
		overrideThemeBox = findViewById(R.id.override_theme);
		sizeLabel = findViewById(R.id.size);
		overrideBox.setText(getString(R.string.uniform_color).replace(":",""));

		show0Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean p2) {
				scheduleSave("cf_noti_show0");
			}
		});

		badgesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean p2) {
				badgesEnabled = p2;
				scheduleSave("cf_noti_badge");
				new WarningTask().execute();
			}
		});

		overrideBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean p2) {
				overrideEnabled = p2;
				// Unchecking the override box also unchecks the theme override, and checking the
				// theme override below checks this box. Together they keep the rule that the theme
				// override implies the override, which the 0/1/2 encoding relies on. Each
				// setChecked fires the other listener, which schedules another save and runs
				// another WarningTask.
				if (!overrideEnabled) overrideThemeBox.setChecked(false);
				scheduleSave("cf_noti_override");
				new WarningTask().execute();
			}
		});

		overrideThemeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean p2) {
				overrideThemeEnabled = p2;
				if(overrideThemeEnabled ) overrideBox.setChecked(true);
				scheduleSave("cf_noti_override");
				new WarningTask().execute();
			}
		});
		
	}

	/**
	 * The warnings array is replaced whole in the background, so ColorBox sees either the old
	 * array or the new one. onPostExecute runs on the UI thread, where view changes are allowed.
	 */
	private class WarningTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... p1) {
			
			String warningBadge = badgesEnabled ? null : (getString(R.string.no_effect,
					  getString(R.string.show_badge), getString(R.string.disabled)));


			// uniform colour is active when its alpha byte is not zero
			boolean aw = overrideThemeEnabled ? false: ((prefs.getInt("cf_uniform_color", 0xFFFFFF) & 0xFF000000) != 0x00000000);
			String warningWF = (aw && new File(getFilesDir(), "wear_theme_bubble.png").exists()) ? (getString(R.string.no_effect,
					  getString(R.string.title_wear_quick_styles), getString(R.string.enabled))) : null;

			// The uniform-colour warnings appear only when that colour is active and the override
			// box is off. The ambient variant also needs cf_uniform_amb_type to be nonzero, with a
			// default of 4.
			boolean oc = overrideEnabled ? false: aw;
			String warningOverrideColor = oc ?
					(getString(R.string.no_effect,
					  getString(R.string.uniform_color).replace(":",""), getString(R.string.enabled))) : null;

			String warningOverrideTransamb = (oc && (prefs.getInt("cf_uniform_amb_type", 4)!=0)) ?
					(getString(R.string.no_effect,
					  getString(R.string.uniform_color).replace(":",""), getString(R.string.enabled))) : null;

			// Order follows colorViewIds: background, the five badge-related swatches, then the
			// icon and overflow pairs, each active entry followed by its ambient one.
			warnings = new String[]{warningWF, warningBadge,warningBadge,warningBadge,warningBadge,warningBadge,
									warningOverrideColor, warningOverrideTransamb,
									warningOverrideColor, warningOverrideTransamb};
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			for(int i=0; i<warnings.length; i++)
				findViewById(warningViewIds[i]).setVisibility(warnings[i]==null?View.GONE:View.VISIBLE);
			super.onPostExecute(aVoid);
		}
	}

	@Override
	protected void onPause() {

		// Cancels the debounced save and runs it now, so leaving the screen neither loses pending
		// changes nor saves twice.
		handler.removeCallbacks(saveRunnable);
		saveSettings();
		super.onPause();

	} 
	
	@Override
	protected void onResume() {
		super.onResume();

		// Each setChecked can fire its listener, which schedules saves and extra WarningTasks. The
		// defaults are badges on, override off, show0 on and a count of 3.
		badgesBox.setChecked(badgesEnabled = (prefs.getInt("cf_noti_badge", 1)==1));
		overrideBox.setChecked(overrideEnabled = prefs.getInt("cf_noti_override", 0) > 0);

		overrideThemeBox.setChecked(overrideThemeEnabled = prefs.getInt("cf_noti_override", 0) > 1);
		show0Box.setChecked(prefs.getInt("cf_noti_show0", 1) == 1);
		notificationCount = prefs.getInt("cf_noti_count", 3);
		sizeLabel.setText(notificationCount+"");

		new WarningTask().execute();

		// Calling applyColor rewrites every colour pref and queues all ten keys, so opening the
		// screen also pushes every colour to the watch a second later or on pause.
		for(int i=0; i<colorViewIds.length; i++){
			applyColor(SharedUtils.notificationColorKey(i), prefs.getInt(SharedUtils.notificationColorKey(i), SharedUtils.notificationColors[i]),
					(ImageView) findViewById(colorViewIds[i]));
		}

	}

	public void restore(View btn){
		// After confirmation, resets the checkboxes and all colours. The count is left unchanged,
		// and unchecking the override box also clears the theme override through its listener.
		BubbleHelper.showConfirmDialog(this, R.string.action_restore_colors, R.string.restore_defaults, R.drawable.paint, new Runnable() {

			@Override
			public void run() {
				overrideBox.setChecked(false);
				badgesBox.setChecked(true);
				show0Box.setChecked(true);
				for (int i = 0; i < colorViewIds.length; i++) {
					applyColor(SharedUtils.notificationColorKey(i),
							SharedUtils.notificationColors[i], (ImageView) findViewById(colorViewIds[i]));
				}
			}
		});
	}

	public void save(View btn){
		// Finishing triggers onPause, which performs the final save.
		finish();

	}

	public void youtube(View v){
		//noinspection ConstantConditions
		BubbleHelper.openYoutubeVideo(this, null, R.string.video_notification_bubble, "#", themePrefs);
	}
}
