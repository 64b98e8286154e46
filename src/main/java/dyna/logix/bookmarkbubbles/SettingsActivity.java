/*
 * Builds a settings screen from one of four layouts (watch-first or widget-first, each free or
 * premium), binds each control to a value in sharedPref, and sends many of those values on through
 * phoneWear as Setting objects. A navigation drawer and an optional "go" intent extra choose a
 * card, and scroll_to_card animates one or two scroll views to it through the shared
 * onAnimationUpdate callback. onCreate records a snapshot of the drawing-related preferences;
 * onPause compares them with the live values and calls redraw_all, which refreshes the three
 * widget providers and records the snapshot again. Separate flows download app categories on a
 * background task, prune orphaned bubble preferences and database rows, and fetch a mail OAuth
 * token after an account is picked.
 */
package dyna.logix.bookmarkbubbles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import dyna.logix.bookmarkbubbles.shared.Setting;
import dyna.logix.bookmarkbubbles.shared.wP;
import dyna.logix.bookmarkbubbles.shared.DebugLog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.aP;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

public class SettingsActivity extends BillingActivity implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * False only when the launching intent passes standAlone=false; it then forces the
	 * widget-first layout and hides the options menu.
	 */
	private boolean standalone = true;
	/**
	 * Card view id to scroll to once the layout is ready; onCreate maps the go extra onto a card
	 * id, and onGlobalLayout resets it to 0 after one scroll.
	 */
	private int go = 0;
	/**
	 * Category download now running, or null when idle; onBackPressed cancels it instead of
	 * leaving the screen.
	 */
	private DownloadCategories pl = null;
	protected Button bPro = null;
	private Handler h;
	/**
	 * Static, so it is shared across instances: the time after which the delayed runnable may hide
	 * the border sample. Each new stop-tracking call pushes it forward.
	 */
	private static long next_update = 0;
	/**
	 * This field and the ten after it hold the preference values as last drawn; onPause compares
	 * them with the live preferences to decide whether widgets must be redrawn.
	 */
	private int gap_drawn;
	private ProgressBar progressLoad;
	private boolean rotating;
	private ScrollView scrollView;
	private ImageView colorBox;
	private int def_color;
	private boolean launcher_mode;
	private int padX;
	private int padY;
	private int stretch;
	private boolean def_dwarf;
	private boolean def_freeze;
	private boolean def_hide_pencil;
	private LinearLayout llContact;
	private TextView tvPro;
	private ScrollView scrollViewRight = null;
	/**
	 * Absolute widget ids shown in the orphan dialog, in the same order as its rows, so a row
	 * index picks its id.
	 */
	private List<Integer> orphans;
	private List<Integer> selectedOrphans;
	/**
	 * animator scrolls the chosen column (animatedScroll); animator2 scrolls only the right
	 * column. onAnimationUpdate tells them apart by identity.
	 */
	private ValueAnimator animator = null;
	private ValueAnimator animator2 = null;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawer;
	/**
	 * Drawer labels loaded in onCreate from the string array that matches the layout; the first
	 * six entries line up with the card_pos arrays.
	 */
	private String[] cardList;
	private ScrollView animatedScroll;
	/**
	 * Layout choice fixed in onCreate from pro; kept apart from pro so the card order matches the
	 * inflated layout even if the purchase state changes later.
	 */
	private boolean pro_order = false;
	private boolean wear_order = false;
	protected Button bWearSettings;
	private TextView tvWearPro;
	private int update_time;

	// drawer position -> card id, per layout variant
	private int[] card_pos_widget_free = {
			R.id.card_how,
			R.id.card_premium,
			R.id.card_general,
			R.id.card_launcher,
			R.id.card_wear,
			R.id.card_contacts
	};
	/**
	 * Premium widget layout order; onItemClick picks one of the four card_pos arrays from
	 * wear_order and pro_order.
	 */
	private int[] card_pos_widget_pro = {
			R.id.card_general,
			R.id.card_contacts,
			R.id.card_launcher,
			R.id.card_how,
			R.id.card_wear,
			R.id.card_premium
	};
	/**
	 * Cards placed in the right-hand scroll view when the layout has one; scroll_to_card animates
	 * that view for these ids and the main view for every other id.
	 */
	private List<Integer> rightCards_widget_free = Arrays.asList(
			R.id.card_contacts,
			R.id.card_premium,
			R.id.card_wear_apps
	);
	private List<Integer> rightCards_widget_pro = Arrays.asList(
			R.id.card_launcher,
			R.id.card_wear
	);
	private int[] card_pos_wear_free = {
			R.id.card_wear,
			R.id.card_premium,
			R.id.card_how,
			R.id.card_general,
			R.id.card_launcher,
			R.id.card_contacts
	};
	private int[] card_pos_wear_pro = {
			R.id.card_wear,
			R.id.card_how,
			R.id.card_general,
			R.id.card_contacts,
			R.id.card_launcher,
			R.id.card_premium
	};
	private List<Integer> rightCards_wear_free = Arrays.asList(
			R.id.card_contacts,
			R.id.card_premium,
			R.id.card_launcher
	);
	private List<Integer> rightCards_wear_pro = Arrays.asList(
			R.id.card_wear_apps,
			R.id.card_contacts,
			R.id.card_launcher
	);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			stopService(new Intent(this, FloatTweakService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			stopService(new Intent(this, FloatMeasureService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// hide the permanent menu button so the overflow menu is shown
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ignored) {}

		// Runs after the reflection tweak, so the ViewConfiguration change is already in place
		// when the superclass sets up the activity.
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(wP.handheld, true).apply();

		// Captured before any layout is chosen; pro itself can change later through purchased or
		// refunded.
		pro_order = pro;

		// Watch-first order is decided in four steps: the stored preference, then the SETTINGS
		// action forces true, then an explicit extra overrides both, then an embedded
		// (non-standalone) launch forces false.
		wear_order = sharedPref.getBoolean(aP.primary_wear, false);
		try{
			// getAction may return null; the resulting exception is swallowed and leaves
			// wear_order as read from preferences.
			if (i.getAction().equals("dyna.logix.bookmarkbubbles.SETTINGS")) wear_order = true;
		} catch (Exception e) {}
		standalone = i.getBooleanExtra("standAlone", true);
		wear_order = i.getBooleanExtra(wP.wear_order, wear_order);
		if (!standalone) wear_order = false;
		// Four layouts from two flags, e.g. wear_order=false and pro_order=true gives
		// widget_settings_premium.
		setContentView(wear_order ? (pro_order ? R.layout.wear_settings_premium : R.layout.wear_settings_free) : (pro_order ? R.layout.widget_settings_premium : R.layout.widget_settings_free));
		getActionBar().setHomeButtonEnabled(true);

		tvPro = (TextView) findViewById(R.id.tGoPro);
		// Translates the request codes into card ids; the two wear codes also open a dialog at
		// once (resend contacts or account picker) while the scroll waits for layout.
		go = i.getIntExtra(wP.go, 0);
		if (go == wP.go_premium) go = R.id.card_premium;
		if (go == wP.go_wear) {
			go = R.id.card_wear;
			wearResendContacts(null);
		} else if (go == wP.go_wear_gmail) {
			go = R.id.card_wear;
			gmailAuth(null);
		}
		try {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			ViewTreeObserver vto = mDrawerLayout.getViewTreeObserver();
			// Called after every layout pass; the scroll needs measured card positions, so it
			// cannot run inside onCreate. go is cleared after the first scroll so later layouts do
			// not scroll again.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// A free user sent to the premium card gets the purchase flow; this check runs
					// on each layout pass until go is cleared.
					if (!pro && go == R.id.card_premium) purchase();
					if (animator != null && go > 0) {
						scroll_to_card(go, 2000);
						go = 0;
					}
				}
			});
			mDrawerList = (ListView) findViewById(R.id.left_drawer);
			mDrawer = (LinearLayout) findViewById(R.id.left_drawer_container);
			scrollView = (ScrollView) findViewById(R.id.scrollView);
			cardList = getResources().getStringArray(wear_order ? (pro_order? R.array.card_list_wear_pro : R.array.card_list_wear_free) : (pro_order ? R.array.card_list_widget_pro : R.array.card_list_widget_free));

			animator = new ValueAnimator();
			animator.addUpdateListener(this);
			animator2 = new ValueAnimator();
			animator2.addUpdateListener(this);
			// Set the adapter for the list view
			mDrawerList.setAdapter(new ArrayAdapter<>(this,
					R.layout.drawer_list_item, cardList));
			// Set the list's click listener
			mDrawerList.setOnItemClickListener(this);
			// Opens the drawer when no card was requested and the last recorded drawer use is over
			// a week old (604,800,000 ms, which still fits in an int). The stored time is only
			// written by onItemClick for positions above 0.
			if (go == 0 && System.currentTimeMillis() - sharedPref.getLong(aP.show_drawer, 0) > (1000 * 60 * 60 * 24 * 7))
				mDrawerLayout.openDrawer(mDrawer);
			scrollViewRight = (ScrollView) findViewById(R.id.scrollView2);
			DebugLog.log(TAG, "done drawer");
		} catch (Exception e) {
			e.printStackTrace();
		}
		SeekBar sbGap = (SeekBar) findViewById(R.id.sbGap);

		// The cast binds to getDimension before the multiply, so a 8.5 px gap gives max 8*4=32.
		sbGap.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
		gap_drawn = gap_pref();
		sbGap.setProgress(gap_drawn);
		sbGap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are saved, so the setProgress call above does not write the
				// value back.
				if(fromUser) {
					sharedPref.edit().putInt("gap", progress).apply();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		colorBox = (ImageView) findViewById(R.id.colorBox);
		GradientDrawable drawable = (GradientDrawable) colorBox.getDrawable();
		// The alpha-only default matches the one used by onPause, redraw_all and pickColor; all
		// four must stay in step.
		def_color = sharedPref.getInt("color", 0x7f000000);
		drawable.setColor(def_color);

		if (!sharedPref.getBoolean("downloaded", false))
			((Button) findViewById(R.id.bCategories)).setText(R.string.action_download_categories);

		CheckBox deleteDwarfs = (CheckBox) findViewById(R.id.cbDwarfs);
		def_dwarf = sharedPref.getBoolean("del_dwarfs", true);
		deleteDwarfs.setChecked(def_dwarf);
		deleteDwarfs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean("del_dwarfs", isChecked).apply();
				if (isChecked) Toast.makeText(context, R.string.delete_dwarfs_legend, Toast.LENGTH_LONG).show();

			}

		});

		CheckBox freezeSizes = (CheckBox) findViewById(R.id.cbFreeze);
		def_freeze = sharedPref.getBoolean(aP.freeze, aP.dFreeze);
		freezeSizes.setChecked(def_freeze);
		freezeSizes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean(aP.freeze, isChecked).apply();
				if (isChecked) Toast.makeText(context, R.string.freeze_legend, Toast.LENGTH_LONG).show();
				// Besides saving locally, the freeze flag goes to the watch under a separate
				// global key.
				phoneWear.putStatus(new Setting(wP.globalFreeze, isChecked));
			}

		});

		CheckBox hidePencil = (CheckBox) findViewById(R.id.cbHidePencil);
		def_hide_pencil = sharedPref.getBoolean(aP.hiddenPencil, aP.dHiddenPencil);
		hidePencil.setChecked(def_hide_pencil);
		hidePencil.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean(aP.hiddenPencil, isChecked).apply();
				if (isChecked) Toast.makeText(context, R.string.hide_pencil_legend, Toast.LENGTH_LONG).show();

			}

		});

		DebugLog.log(TAG, "iap buttons: pro=" + pro);

		tvWearPro = (TextView) findViewById(R.id.premium_wear);
		bPro = (Button) findViewById(R.id.bGoPro);
		llContact = (LinearLayout) findViewById(R.id.contactSettings);
		// purchased() shows the contact settings and hides the upgrade views; free users just lose
		// the contact block.
		if (pro) {
			purchased();
		} else {
			llContact.setVisibility(View.GONE);
		}

		RadioGroup rgAction = (RadioGroup) findViewById(R.id.rgAction);
		// Any stored value other than 1 to 4, including the default 9, selects pick_action.
		int flag = sharedPref.getInt("revised_contact_action", 9);
		switch (flag) {
			case 1:
				rgAction.check(R.id.dial_contact);
				break;
			case 2:
				rgAction.check(R.id.call_contact);
				break;
			case 3:
				rgAction.check(R.id.email_contact);
				break;
			case 4:
				rgAction.check(R.id.sms_contact);
				break;
			default:
				rgAction.check(R.id.pick_action);
				break;
		}
		rgAction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// Each radio button's tag holds its numeric action, stored as an int; a
					// non-numeric tag is logged and nothing is saved.
					sharedPref.edit().putInt("revised_contact_action", Integer.parseInt((String) findViewById(checkedId).getTag())).apply();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}
		});
		// Created here before the border listener, whose stop-tracking callback posts to it.
		h = new Handler();
		SeekBar sbBorder = (SeekBar) findViewById(R.id.contact_border);
		// Setting the progress also shows and redraws the sample through the listener, since
		// onProgressChanged does not check fromUser.
		sbBorder.setProgress(sharedPref.getInt("contact_border", 3));
		phoneWear.putStatus(new Setting("contact_border", sbBorder.getProgress())); // the border value, not the launch Intent
		sbBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sharedPref.edit().putInt("contact_border", progress).apply();
				borderSample(progress);
				findViewById(R.id.border_sample).setVisibility(View.VISIBLE);
				phoneWear.putStatus(new Setting("contact_border", progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Example: stop at time T sets next_update=T+4999 and the runnable at T+5000 hides the
			// sample; a second stop at T+2000 moves next_update to T+6999, so the first runnable
			// finds the time not yet passed and the sample stays.
			public void onStopTrackingTouch(SeekBar seekBar) {
				h.removeCallbacks(null);
				next_update = System.currentTimeMillis() + 4999;
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (System.currentTimeMillis() > next_update)
							findViewById(R.id.border_sample).setVisibility(View.INVISIBLE);

					}
				}, 5000);
			}
		});
		SeekBar sbUpdate = (SeekBar) findViewById(R.id.update_interval);
		// The stored interval is 1-based while the bar is 0-based: updateLabel returns interval-1
		// for the bar, and the listener stores progress+1 (bar 0 saves 1).
		update_time = sharedPref.getInt(aP.updateInterval, aP.dUpdateInterval);
		sbUpdate.setProgress(updateLabel(update_time));
		sbUpdate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sharedPref.edit().putInt(aP.updateInterval, progress + 1).apply();
				updateLabel(progress + 1);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox cbRotating = (CheckBox) findViewById(R.id.cbRotate);
		rotating = rotation_pref();
		cbRotating.setChecked(rotating);
		cbRotating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing rotation also clears both fixed-orientation flags.
				sharedPref.edit().putBoolean("launcher_rotate", isChecked).apply();
				sharedPref.edit().putBoolean("portrait", false).apply();
				sharedPref.edit().putBoolean("landscape", false).apply();
			}
		});
		CheckBox cbLauncherSafe = (CheckBox) findViewById(R.id.cbLauncherSafe);
		launcher_mode = launcher_pref();
		cbLauncherSafe.setChecked(launcher_mode);
		cbLauncherSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean("launcher_safe", isChecked).apply();
			}
		});

		SeekBar sbS = (SeekBar) findViewById(R.id.stretch);
		// The stretch and padding bars store their raw progress; updateStretch and updatePadding
		// only relabel and return the same value for setProgress.
		stretch = sharedPref.getInt(aP.stretch, aP.dStretch);
		sbS.setProgress(updateStretch(stretch));
		sbS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sharedPref.edit().putInt(aP.stretch, progress).apply();
				updateStretch(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		SeekBar sbX = (SeekBar) findViewById(R.id.padding_x);
		padX = sharedPref.getInt(aP.padX, aP.dPadX);
		sbX.setProgress(updatePadding(padX, R.id.compatx));
		sbX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sharedPref.edit().putInt(aP.padX, progress).apply();
				updatePadding(progress, R.id.compatx);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		SeekBar sbY = (SeekBar) findViewById(R.id.padding_y);
		padY = sharedPref.getInt(aP.padY, aP.dPadY);
		sbY.setProgress(updatePadding(padY, R.id.compaty));
		sbY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sharedPref.edit().putInt(aP.padY, progress).apply();
				updatePadding(progress, R.id.compaty);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		try {
			// Adding 0.01 and cutting "/"+factor to four characters keeps one decimal rounded up
			// from just below, e.g. 1.49 becomes "1.50" and shows as "/1.5"; the default 1.0 shows
			// "/1.0".
			float factor = sharedPref.getFloat(aP.recommended_stretch, 1.0F) + .01F;
			context.getResources().getDisplayMetrics();
			((TextView) findViewById(R.id.widget_no_show)).setText(String.format(getResources().getString(R.string.widget_no_show), ("/" + factor).substring(0, 4)));
			((Button) findViewById(R.id.recommended_stretch)).setText(String.format(getResources().getString(R.string.recommended_stretch), ("/" + factor).substring(0, 4)));
		} catch (Resources.NotFoundException e) {
		}

		AdapterView.OnItemSelectedListener switch_language = new AdapterView.OnItemSelectedListener() {
			// Both language spinners share this listener; pos indexes the language_codes array.
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				try {
					String lang = getResources().getStringArray(R.array.language_codes)[pos];
					// The "more" entry opens the translation help and then puts both spinners back
					// on the current language, so "more" never stays selected.
					if (lang.equals("more")) {
						help_translate(menu.findItem(R.id.action_translate));
						try {
							((Spinner) findViewById(R.id.sLanguage)).setSelection(Arrays.asList(getResources().getStringArray(R.array.language_codes)).indexOf(set_language));
							((Spinner) findViewById(R.id.sLanguageHow)).setSelection(Arrays.asList(getResources().getStringArray(R.array.language_codes)).indexOf(set_language));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						setLocale(lang);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		Spinner spinnerLang = (Spinner) findViewById(R.id.sLanguage);
		// Both spinners start on the current language; if set_language is not in the list, indexOf
		// gives -1.
		int language_pos = Arrays.asList(getResources().getStringArray(R.array.language_codes)).indexOf(set_language);
		spinnerLang.setSelection(language_pos);
		spinnerLang.setOnItemSelectedListener(switch_language);
		Spinner spinnerLang2 = (Spinner) findViewById(R.id.sLanguageHow);
		spinnerLang2.setSelection(language_pos);
		spinnerLang2.setOnItemSelectedListener(switch_language);
		((RadioButton) findViewById(R.id.clock_analog)).setChecked(sharedPref.getInt(wP.clock, wP.defClock) == wP.analogClock);
		((RadioButton) findViewById(R.id.clock_digital)).setChecked(sharedPref.getInt(wP.clock, wP.defClock) == wP.digitalClock);
		((RadioButton) findViewById(R.id.clock_none)).setChecked(sharedPref.getInt(wP.clock, wP.defClock) == wP.noClock);
		((CheckBox) findViewById(R.id.cbBattery)).setChecked(sharedPref.getBoolean(wP.battery, wP.defBattery));
		((CheckBox) findViewById(R.id.cbDate)).setChecked(sharedPref.getBoolean(wP.date, wP.defDate));
		((CheckBox) findViewById(R.id.cbWifi)).setChecked(sharedPref.getBoolean(wP.wifiBubble, wP.defWifiBubble));
		((CheckBox) findViewById(R.id.cbRingMode)).setChecked(sharedPref.getBoolean(wP.ringModeBubble, wP.defRingModeBubble));
		((CheckBox) findViewById(R.id.cbLight)).setChecked(sharedPref.getBoolean(wP.lightBubble, wP.defLightBubble));
		((GradientDrawable) ((ImageView) findViewById(R.id.cbFavorites)).getDrawable()).setColor(sharedPref.getInt(wP.bgColorFavorites, wP.dBgColorFavorites));
		((GradientDrawable) ((ImageView) findViewById(R.id.cbArchive)).getDrawable()).setColor(sharedPref.getInt(wP.bgColorArchive, wP.dBgColorArchive));
		((CheckBox) findViewById(R.id.cbAmbient)).setChecked(sharedPref.getBoolean(wP.ambientMode, wP.defAmbientMode));
		((CheckBox) findViewById(R.id.cbSticky)).setChecked(sharedPref.getBoolean(wP.sticky, wP.dSticky));
		((CheckBox) findViewById(R.id.cbAnimated)).setChecked(sharedPref.getBoolean(wP.animate, wP.defAnimate));
		((CheckBox) findViewById(R.id.cbClockOnly)).setChecked(sharedPref.getBoolean(wP.oledAmbient, wP.defOledAmbient));
		((CheckBox) findViewById(R.id.cbSensitivity)).setChecked(sharedPref.getBoolean(wP.reduceSensitivity, wP.defReduceSensitivity));
		((CheckBox) findViewById(R.id.cbPhone)).setChecked(sharedPref.getInt(wP.phoneBubble, wP.defPhoneBubble) > -1);

		// start battery monitoring
		startService(new Intent(this, BatteryMonitor.class));
		// Every view here is handled in onClick; the ids are listed so one listener serves them
		// all.
		int[] plusminus = {
				R.id.red_bubble,
				R.id.green_bubble,
				R.id.bCategories,
				R.id.bKillOrphans,
				R.id.colorBox,
				R.id.colorBoxLegend,
				R.id.buttonFloat,
				R.id.recommended_stretch,
				R.id.restoreDefaults,
				R.id.guideLauncherTweaks,
				R.id.stretch_m2,
				R.id.stretch_m,
				R.id.compats,
				R.id.stretch_p,
				R.id.padx_m2,
				R.id.padx_m,
				R.id.compatx,
				R.id.padx_p,
				R.id.pady_m2,
				R.id.pady_m,
				R.id.compaty,
				R.id.pady_p};
		for (int button : plusminus)
			findViewById(button).setOnClickListener(this);
		bWearSettings = (Button) findViewById(R.id.bWearSettings);
	}
	/**
	 * Asks the watch to open its settings; the toast only tells the user to look there.
	 */
	public void wearSettings(View view) {
		phoneWear.send(wP.start_settings);
		Toast.makeText(context, R.string.check_settings_on_watch, Toast.LENGTH_LONG).show();

	}
	public void wearLauncher(View view) {
		phoneWear.send(wP.start_launcher);
		Toast.makeText(context, R.string.check_launcher_on_watch, Toast.LENGTH_LONG).show();

	}

	@Override
	protected void doIfWear() {
		super.doIfWear();
		try {
			bWearSettings.setVisibility(View.VISIBLE);
		} catch (Exception ignored){}
	}

	/**
	 * Opens the guide link; a failing startActivity, such as no app to handle it, is ignored.
	 */
	public void guideWear(View v) {
		Uri marketUri = Uri.parse(getResources().getString(R.string.wear_guide_link));
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		} catch (Exception ignored) {
		}

	}

	@Override
	public void onClick(View v) {
		int seek=0,add=0;
		switch (v.getId()) {
			case R.id.colorBox:
			case R.id.colorBoxLegend:
				pickColor(v);
				return;
			// Either bubble starts the measure service with both bubbles' screen positions minus
			// the activity margins, then closes this screen so the overlay can measure.
			case R.id.red_bubble:
			case R.id.green_bubble:
				// enable launcher-safe mode before measuring
				sharedPref.edit().putBoolean("launcher_safe", true).apply();
				Intent i = new Intent(this, FloatMeasureService.class);
				int[] loc = new int[2];
				findViewById(R.id.red_bubble).getLocationOnScreen(loc);
				i.putExtra(aP.redX, loc[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
				i.putExtra(aP.redY, loc[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
				findViewById(R.id.green_bubble).getLocationOnScreen(loc);
				i.putExtra(aP.greenX, loc[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
				i.putExtra(aP.greenY, loc[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
				startService(i);
				finish();
				break;
			case R.id.bCategories:
				reloadCategories(v);
				return;
			// Passes the launcher card's position, minus the margins, to the tweak overlay service
			// and closes this screen.
			case R.id.buttonFloat:
				Intent j = new Intent(this, FloatTweakService.class);
				int[] loc1 = new int[2];
				findViewById(R.id.card_launcher).getLocationOnScreen(loc1);
				j.putExtra(aP.cardTopX, loc1[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
				j.putExtra(aP.cardTopY, loc1[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
				startService(j);
				finish();
				return;
			// Converts the recommended factor into a stretch position; for 1.0 this gives
			// 51-10=41, which updateStretch labels "1", and 2.0 gives 31, labelled "/2.0".
			case R.id.recommended_stretch:
				((SeekBar) findViewById(R.id.stretch)).setProgress((int) (51-10*(sharedPref.getFloat(aP.recommended_stretch,1.0f))));
				return;
			// The value label (compats, compatx, compaty) works as a plus button alongside the
			// explicit p button.
			case R.id.compats:
			case R.id.stretch_p:
				seek = R.id.stretch;
				add = 1;
				break;
			case R.id.stretch_m:
			case R.id.stretch_m2:
				seek = R.id.stretch;
				add = -1;
				break;
			case R.id.padx_m:
			case R.id.padx_m2:
				seek = R.id.padding_x;
				add = -1;
				break;
			case R.id.compatx:
			case R.id.padx_p:
				seek = R.id.padding_x;
				add = 1;
				break;
			case R.id.pady_m:
			case R.id.pady_m2:
				seek = R.id.padding_y;
				add = -1;
				break;
			case R.id.compaty:
			case R.id.pady_p:
				seek = R.id.padding_y;
				add = 1;
				break;
			// Setting the bars fires their listeners, which save the defaults and relabel.
			case R.id.restoreDefaults:
				((SeekBar) findViewById(R.id.stretch)).setProgress(aP.dStretch);
				((SeekBar) findViewById(R.id.padding_x)).setProgress(aP.dPadX);
				((SeekBar) findViewById(R.id.padding_y)).setProgress(aP.dPadY);
				return;
			case R.id.guideLauncherTweaks:
				Uri marketUri = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
				} catch (Exception ignored) {
				}
				return;
			case R.id.bKillOrphans:
				killOrphans(v);
				return;
		}
		// Moves the chosen bar by one; the bar clamps to its range, and an id of 0 finds no view
		// and the exception is ignored.
		try {
			((SeekBar) findViewById(seek)).setProgress(((SeekBar) findViewById(seek)).getProgress() + add);
		} catch (Exception e) {} // in case seek = 0
	}
	/**
	 * Labels the offset from 51: 51 shows "0", 40 shows "-11", 60 shows "+9". Returns the progress
	 * so the caller can pass it to setProgress.
	 */
	private int updatePadding(int progress, int label) {
		try {
			((TextView) findViewById(label)).setText("" + ((progress == 51) ? "0" : (progress < 51) ? "" + (progress - 51) : "+" + (progress - 51)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progress;
	}
	/**
	 * Position 41 means 1; below it shows a divisor (51-p)/10, e.g. 31 gives "/2.0"; above it a
	 * multiplier (p-31)/10, e.g. 51 gives "*2.0". Positions 40 and 42 give "/1.1" and "*1.1".
	 */
	private int updateStretch(int progress) {
		try {
			((TextView) findViewById(R.id.compats)).setText("" + ((progress == 41) ? "1" : (progress < 41) ? "/" + (51 - progress) / 10.0f : "*" + (progress - 31) / 10.0f));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progress;
	}
	/**
	 * Shows the plural "times per day" text for the 1-based interval and returns the 0-based bar
	 * position.
	 */
	private int updateLabel(int progress) {
		((TextView) findViewById(R.id.update_label)).setText(getResources().getQuantityString(R.plurals.times_per_day, progress, progress));
		return progress - 1;
	}
	/**
	 * Draws a sample contact button into border_sample with the given border width and a fixed
	 * colour; the returned progress is passed through unchanged.
	 */
	private int borderSample(int progress) {
		new AddContactButton(context, 0, null, findViewById(R.id.border_sample), progress, 0xffc8332f, -1, false);
		return progress;
	}

	@Override
	protected void purchased() {
		if (bPro != null) {
			try {
				bPro.setVisibility(View.GONE);
				tvWearPro.setVisibility(View.GONE);
				tvPro.setText(R.string.thank_you);
				llContact.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.purchased();
	}

	@Override
	protected void refunded() {
		try {
			bPro.setVisibility(View.VISIBLE);
			tvWearPro.setVisibility(View.VISIBLE);
			tvPro.setText(R.string.pro_benefit0);

			llContact.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.refunded();
	}

	@Override
	protected void purchase_success() {
		super.purchase_success();
		purchased();
	}

	@Override
	protected void purchase_canceled() {
		super.purchase_canceled();
		refunded();
	}

	@Override
	protected void pricesAreIn(boolean iapWorks, String apps) {
		// Shows the price text on the button only when in-app billing reported it works.
		if (iapWorks) bPro.setText(String.format(getResources().getString(R.string.action_go_pro_price), apps));
		super.pricesAreIn(iapWorks, apps);
	}

	@Override
	protected void onPause() {
		if (gap_drawn != gap_pref() ||
		    launcher_mode != launcher_pref() ||
		    rotating != rotation_pref() ||
		    def_color != sharedPref.getInt("color", 0x7f000000) ||
		    update_time != sharedPref.getInt(aP.updateInterval, aP.dUpdateInterval) ||
		    stretch != sharedPref.getInt(aP.stretch, aP.dStretch) ||
		    padX != sharedPref.getInt(aP.padX, aP.dPadX) ||
		    padY != sharedPref.getInt(aP.padY, aP.dPadY) ||
		    def_dwarf != sharedPref.getBoolean("del_dwarfs", true) ||
		    def_freeze != sharedPref.getBoolean(aP.freeze, aP.dFreeze) ||
		    def_hide_pencil != sharedPref.getBoolean(aP.hiddenPencil, aP.dHiddenPencil)) {
			redraw_all(null);
		}
		super.onPause();
	}
	boolean sesame = false;
	/**
	 * A tag of "1" arms the sequence; after that each tapped tag is appended to the stored string,
	 * and "5" replaces the string with "5". Before arming, other taps change nothing.
	 */
	public void sesame(View view) {
		String y = sharedPref.getString(aP.sesame, "642");
		String x = (String) view.getTag();
		if (x.equals("1")) {
			sesame = true;
		} else {
			if (sesame) {
				if (x.equals("5")) y = x;
				else y += x;
				sharedPref.edit().putString(aP.sesame, y).apply();
			}
		}
	}
	/**
	 * Refreshes every widget of the three providers, passing null ids, then records the drawn
	 * values. With a non-null view (a button press) it also confirms with a toast and closes the
	 * screen.
	 */
	public void redraw_all(View view){
		try {
			new MyAppsWidgetProvider().onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplication()), null);
			new MyWidgetProvider().onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplication()), null);
			new MyContactsWidgetProvider().onUpdate(getApplicationContext(), AppWidgetManager.getInstance(getApplication()), null);
			// remember the drawn state so onPause only redraws after further changes
			gap_drawn = gap_pref();
			launcher_mode = launcher_pref();
			rotating = rotation_pref();
			def_color = sharedPref.getInt("color", 0x7f000000);
			update_time = sharedPref.getInt(aP.updateInterval, aP.dUpdateInterval);
			def_dwarf = sharedPref.getBoolean("del_dwarfs", true);
			def_freeze = sharedPref.getBoolean(aP.freeze, aP.dFreeze);
			def_hide_pencil = sharedPref.getBoolean(aP.hiddenPencil, aP.dHiddenPencil);
			if (view != null) {
				Toast.makeText(context, R.string.action_redraw_all_feedback, Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Falls back to the circle_gap dimension truncated to an int, the same base the gap bar's
	 * maximum is built from.
	 */
	int gap_pref() {
		return sharedPref.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap));
	}
	private boolean launcher_pref() {
		return sharedPref.getBoolean("launcher_safe", false);
	}
	private boolean rotation_pref() {
		return sharedPref.getBoolean("launcher_rotate", false);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (standalone) {
			super.onCreateOptionsMenu(menu);
			try {
				menu.findItem(R.id.action_settings).setVisible(false);
				menu.findItem(R.id.action_set_primary).setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return standalone;
	}
	/**
	 * Asks before downloading; confirming shows the progress bar, disables the button so a second
	 * task cannot start, and runs DownloadCategories.
	 */
	public void reloadCategories(View ignored) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog
				.setTitle(R.string.download_categories_title)
				.setMessage(R.string.download_categories_prompt)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						progressLoad = (ProgressBar) findViewById(R.id.progressLoad);
						progressLoad.setVisibility(View.VISIBLE);
						progressLoad.setProgress(0);
						findViewById(R.id.bCategories).setEnabled(false);
						pl = new DownloadCategories();
						pl.execute();
						dialog.dismiss();
					}
				})
				.setIcon(R.drawable.ic_apps);
		alertDialog.create();
		alertDialog.show();
	}
	/**
	 * Re-reads category data for every app that has a launcher activity, reporting progress on the
	 * UI thread; the outer activity's pl field points at this task while it runs.
	 */
	private class DownloadCategories extends AsyncTask<Void, Void, Void>
	{
		int n;
		boolean complete = false;
		int max;

		@Override
		protected Void doInBackground(Void... args) {
			MySQLiteHelper db = new MySQLiteHelper(context);

			try {
				final Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				final List<ResolveInfo> appIntentList = getPackageManager().queryIntentActivities(intent, 0);
				// Progress counts from 0, so the maximum is the list size minus one.
				max = appIntentList.size() - 1;
				runOnUiThread(new Runnable() {
					public void run() {
						progressLoad.setMax(max);
					}
				});
				String unknown = getResources().getString(R.string.unknown);
				n = 0;
				for (ResolveInfo app : appIntentList) {
					if (isCancelled()) throw new NullPointerException(); // abort; caught below
					// n is bumped on the UI thread, so the bar counts posted updates, which may
					// trail the loop.
					runOnUiThread(new Runnable() {
						public void run() {
							progressLoad.setProgress(n++);
						}
					});
					try {
						// A failure for one package is logged and the loop goes on, so complete
						// can still become true.
						db.rereadApp(app.activityInfo.packageName, unknown);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				complete = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on both the finished and the cancelled path; pl is cleared so a later back
			// press leaves the screen.
			db.close();
			pl = null;
			runOnUiThread(new Runnable() {
				public void run() {
					progressLoad.setVisibility(View.GONE);
					findViewById(R.id.bCategories).setEnabled(true);
					Toast.makeText(context, complete ? R.string.categories_downloaded : R.string.category_download_interrupted, Toast.LENGTH_LONG).show();
				}
			});
			// Only a full pass records the download, which keeps the button label on "download"
			// after an interrupted run.
			if (complete) sharedPref.edit().putBoolean("downloaded", true).apply();
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// A first back press during a download cancels it and keeps the screen open.
			if (pl != null && !pl.isCancelled()) {
				pl.cancel(true);
				return;
			}
		} catch (Exception ignored) {}
		super.onBackPressed();
	}

	public void pickColor(View view) {
		// The default shown here (0x7f000000) is the same one onCreate and onPause use. After a
		// reset, onDefault removes the key, so those readers fall back to that default.
		final AmbilWarnaDefaultDialog dialog = new AmbilWarnaDefaultDialog(this, sharedPref.getInt("color", 0x7f000000), true, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDefaultDialog dialog) {
				// cancel was selected by the user
			}

			@Override
			public void onOk(AmbilWarnaDefaultDialog dialog, int color) {

				sharedPref.edit().putInt("color", color).apply();
				((GradientDrawable) colorBox.getDrawable()).setColor(color);
				DebugLog.log(TAG, "pickcolor-settings");
			}

			@Override
			public void onDefault(AmbilWarnaDefaultDialog dialog) {
				// Removing the key rather than writing the default lets every reader fall back to
				// its own default.
				sharedPref.edit().remove("color").apply();
				((GradientDrawable) colorBox.getDrawable()).setColor(0x7f000000);
			}

		});

		dialog.show();

	}
	/**
	 * Reads the stored orphan ids, whose sign marks a contact (negative) or app widget, and keeps
	 * only those that still have bookmarks; the rest lose their bubble preference keys. Size keys
	 * are cleared for every entry. The pruned set is saved, then a multi-choice dialog offers the
	 * survivors for deletion.
	 */
	public void killOrphans(View ignored) {
		SharedPreferences.Editor edit = sharedPref.edit();
		MySQLiteHelper db = new MySQLiteHelper(context);
		Set<String> prefOrphans = sharedPref.getStringSet("orphans", aP.dOrphans);
		Set<String> opref = new HashSet<>();
		ArrayList<String> orphanList = new ArrayList<>();
		orphans = new LinkedList<>();
		int x=0,xx=0;
		for (String item : prefOrphans) {
			try {
				// Preference keys use the absolute id, while the bookmark count uses the signed
				// id.
				x = Integer.parseInt(item);
				xx = Math.abs(x);
			} catch (Exception e) {e.printStackTrace();}
			int n = db.countBookmarks(x);
			if (n > 0) {
				DebugLog.log(TAG, "item=" + x);
				opref.add(""+x);
				orphans.add(xx);
				// Example: "-7" with 3 bookmarks is kept and listed as a contact entry under its
				// stored name; "12" with none loses its keys and is dropped from the saved set.
				orphanList.add(""+n + " " + (x < 0 ? " contact" : " app") + " bubbles \"" +  sharedPref.getString("name" + xx, "in widget #" + xx) + "\"");
			} else {
				for (String key : BubbleHelper.prefKeys) {
					edit.remove(key + xx);
				}
			}
			for (String key : BubbleHelper.sizeKeys) {
				edit.remove(key + xx);
			}
		}
		edit.putStringSet("orphans", opref);
		edit.apply();
		db.close();
		// Cleared each time the dialog opens; holds absolute ids in click order, with unchecked
		// ones removed.
		selectedOrphans = new LinkedList<>();
		new AlertDialog.Builder(context).setTitle(R.string.message_kill_orphans).setMultiChoiceItems(
				orphanList.toArray(new CharSequence[orphanList.size()]
						), null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i, boolean b) {
						if(b){
							selectedOrphans.add(orphans.get(i));
						} else if(selectedOrphans.contains(orphans.get(i))){
							selectedOrphans.remove(orphans.get(i));
						}
					}
				}).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					SharedPreferences.Editor edit = sharedPref.edit();
					// For each selected widget, clears both key groups and then deletes its
					// bookmarks in one database call; the toast counts the selected ids.
					for (int x : selectedOrphans) {
						for (String key : BubbleHelper.prefKeys) {
							edit.remove(key + x);
						}
						for (String key : BubbleHelper.sizeKeys) {
							edit.remove(key + x);
						}
					}
					edit.apply();
					MySQLiteHelper db = new MySQLiteHelper(context);
					db.deleteBookmark(selectedOrphans);
					db.close();
					Toast.makeText(context, getResources().getQuantityString(R.plurals.orphans_killed, selectedOrphans.size(), selectedOrphans.size()), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).show();
	}

	/**
	 * Picks the scroll view that holds the card from the list that matches the layout, then
	 * animates from its current scroll offset to the card's Y within its parent; a layout without
	 * a right column always uses the main view.
	 */
	private void scroll_to_card(int go, int speed) {
		if (wear_order) {
			if (pro_order) {
				animatedScroll = scrollViewRight != null && rightCards_wear_pro.contains(go) ? scrollViewRight : scrollView;
			} else {
				animatedScroll = scrollViewRight != null && rightCards_wear_free.contains(go) ? scrollViewRight : scrollView;
			}
		} else {
			if (pro_order) {
				animatedScroll = scrollViewRight != null && rightCards_widget_pro.contains(go) ? scrollViewRight : scrollView;
			} else {
				animatedScroll = scrollViewRight != null && rightCards_widget_free.contains(go) ? scrollViewRight : scrollView;
			}
		}
		animator.setIntValues(animatedScroll.getScrollY(), (int) findViewById(go).getY());
		animator.setDuration(speed).start();
		// When the watch card is the target and both layout flags are equal, the right column also
		// scrolls to the watch apps card at the same speed.
		if (go == R.id.card_wear && scrollViewRight != null && wear_order == pro_order) {
			animator2.setIntValues(scrollViewRight.getScrollY(), (int) findViewById(R.id.card_wear_apps).getY());
			animator2.setDuration(speed).start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mDrawerLayout.closeDrawer(mDrawer);
		// Position 0 does not record use, so the drawer keeps opening once a week until another
		// entry is chosen.
		if (pos > 0) sharedPref.edit().putLong(aP.show_drawer, System.currentTimeMillis()).apply();
		// Uses the widget-free array only for its length; all four arrays hold six entries, so any
		// of them gives the same bound.
		if (pos < card_pos_widget_free.length) {
			scroll_to_card(wear_order
                    ? pro_order
                         ? card_pos_wear_pro[pos]
                         : card_pos_wear_free[pos]
                    : pro_order
                         ? card_pos_widget_pro[pos]
                         : card_pos_widget_free[pos], 1000);
		} else {
			switch (pos - card_pos_widget_free.length) {
				case 1: onOptionsItemSelected(menu.findItem(R.id.action_trouble_shoot)); break;
				case 2: onOptionsItemSelected(menu.findItem(R.id.action_video)); break;
				case 3: setPrimary(null); break;
				case 4: feedback(null); break;
				case 5: onOptionsItemSelected(menu.findItem(R.id.action_dyna_logix)); break;
			}
		}
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		try {
			if (animation == animator)
				animatedScroll.scrollTo(0, (Integer) animation.getAnimatedValue());
			else
				scrollViewRight.scrollTo(0, (Integer) animation.getAnimatedValue());
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends the view's tag as the t query value of the video link, e.g. tag 90 adds "?t=90".
	 */
	public void youtube(View v) {
		Uri marketUri = Uri.parse(getResources().getString(R.string.video_link) + "?t=" + v.getTag());
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		} catch (Exception ignored) {
		}
	}
	public void old_youtube(View v) {
		Uri marketUri = Uri.parse(getResources().getString(R.string.old_video_link) + "?t=" + v.getTag());
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		} catch (Exception ignored) {
		}
	}
	public void v206_youtube(View v) {
		Uri marketUri = Uri.parse(getResources().getString(R.string.v206_video_link) + "?t=" + v.getTag());
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		} catch (Exception ignored) {
		}

	}
	/**
	 * Opens contact selection for the fixed watch widget id; the new-task flag allows starting
	 * through context.
	 */
	public void wearContacts(View ignored) {
		Intent i = new Intent(context, ListContactsActivity.class);
		try {
			i.putExtra("widget", wP.wear_widget_id);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void showWearContacts(View ignored) {
		phoneWear.send(wP.start_contacts);
		Toast.makeText(context, R.string.check_contacts_on_watch, Toast.LENGTH_LONG).show();

	}
	/**
	 * Each case saves the control's state and most send it to the watch. Clock choices clear the
	 * other two radio buttons by hand, and the analog and digital choices cache the clock value
	 * and send liveInfo=true.
	 */
	public void configWear(View v) {
		DebugLog.log(TAG, "wear option");
		switch (v.getId()) {
			// Unlike the other clock choices, "none" sends the clock value itself rather than
			// caching it.
			case R.id.clock_none:
				((RadioButton) findViewById(R.id.clock_analog)).setChecked(false);
				((RadioButton) findViewById(R.id.clock_digital)).setChecked(false);
				sharedPref.edit().putInt(wP.clock, wP.noClock).apply();
				phoneWear.putStatus(new Setting(wP.clock, wP.noClock));
				Toast.makeText(this, R.string.wear_autohide_enabled, Toast.LENGTH_SHORT).show();
				break;
			case R.id.clock_analog:
				sharedPref.edit().putInt(wP.clock, wP.analogClock).apply();
				phoneWear.cacheStatus(new Setting(wP.clock, wP.analogClock));
				phoneWear.putStatus(new Setting(wP.liveInfo, true));
				((RadioButton) findViewById(R.id.clock_digital)).setChecked(false);
				((RadioButton) findViewById(R.id.clock_none)).setChecked(false);
				Toast.makeText(this, R.string.wear_autohide_disabled, Toast.LENGTH_SHORT).show();
				break;
			case R.id.clock_digital:
				sharedPref.edit().putInt(wP.clock, wP.digitalClock).apply();
				phoneWear.cacheStatus(new Setting(wP.clock, wP.digitalClock));
				phoneWear.putStatus(new Setting(wP.liveInfo, true));
				((RadioButton) findViewById(R.id.clock_analog)).setChecked(false);
				((RadioButton) findViewById(R.id.clock_none)).setChecked(false);
				Toast.makeText(this, R.string.wear_autohide_disabled, Toast.LENGTH_SHORT).show();
				break;
			case R.id.cbBattery:
				sharedPref.edit().putBoolean(wP.battery, ((CheckBox) v).isChecked()).apply();
				phoneWear.cacheStatus(new Setting(wP.battery, ((CheckBox) v).isChecked()));
				phoneWear.putStatus(new Setting(wP.liveInfo, ((CheckBox) v).isChecked()));
				break;
			case R.id.cbDate:
				sharedPref.edit().putBoolean(wP.date, ((CheckBox) v).isChecked()).apply();
				phoneWear.cacheStatus(new Setting(wP.date, ((CheckBox) v).isChecked()));
				phoneWear.putStatus(new Setting(wP.liveInfo, ((CheckBox) v).isChecked()));
				break;
			case R.id.cbSticky:
				boolean isChecked = ((CheckBox) v).isChecked();
				sharedPref.edit().putBoolean(wP.sticky, isChecked).apply();
				phoneWear.putStatus(new Setting(wP.sticky, isChecked));
				if (isChecked) Toast.makeText(context, R.string.sticky_legend, Toast.LENGTH_LONG).show();
				break;
			case R.id.cbRingMode:
				sharedPref.edit().putBoolean(wP.ringModeBubble, ((CheckBox) v).isChecked()).apply();
				phoneWear.putStatus(new Setting(wP.ringModeBubble, ((CheckBox) v).isChecked()));
				Toast.makeText(context, R.string.ring_mode, Toast.LENGTH_SHORT).show();
				break;
			case R.id.cbLight:
				sharedPref.edit().putBoolean(wP.lightBubble, ((CheckBox) v).isChecked()).apply();
				phoneWear.putStatus(new Setting(wP.lightBubble, ((CheckBox) v).isChecked()));
				Toast.makeText(context, R.string.wear_light, Toast.LENGTH_SHORT).show();
				break;
			case R.id.cbWifi:
				sharedPref.edit().putBoolean(wP.wifiBubble, ((CheckBox) v).isChecked()).apply();
				phoneWear.putStatus(new Setting(wP.wifiBubble, ((CheckBox) v).isChecked()));
				Toast.makeText(context, R.string.wifi, Toast.LENGTH_SHORT).show();
				break;
			case R.id.cbPhone:
				try {
					isChecked = ((CheckBox) v).isChecked();
					// Stores 50 when on and -1 when off; onCreate treats any value above -1 as on.
					// The battery monitor is restarted with a force flag.
					sharedPref.edit().putInt(wP.phoneBubble,  isChecked ? 50 : -1).apply();

					Intent batteryMonitor = new Intent(context, BatteryMonitor.class);
					batteryMonitor.putExtra(wP.force_battery, true);
					startService(batteryMonitor);
					Toast.makeText(context, R.string.ring_phone, Toast.LENGTH_LONG).show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.cbAnimated:
				sharedPref.edit().putBoolean(wP.animate, ((CheckBox) v).isChecked()).apply();
				phoneWear.putStatus(new Setting(wP.animate, ((CheckBox) v).isChecked()));
				break;
			case R.id.cbSensitivity:
				sharedPref.edit().putBoolean(wP.reduceSensitivity, ((CheckBox) v).isChecked()).apply();
				phoneWear.putStatus(new Setting(wP.reduceSensitivity, ((CheckBox) v).isChecked()));
				break;
			case R.id.cbFavorites:
			case R.id.cbFavoritesLegend:
				final AmbilWarnaDefaultDialog dialog = new AmbilWarnaDefaultDialog(this, sharedPref.getInt(wP.bgColorFavorites, wP.dBgColorFavorites), false, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {

					@Override
					public void onCancel(AmbilWarnaDefaultDialog dialog) {
						// cancel was selected by the user
					}

					@Override
					public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
						// color was selected by the user

						sharedPref.edit().putInt(wP.bgColorFavorites, color).apply();
						((GradientDrawable) ((ImageView) findViewById(R.id.cbFavorites)).getDrawable()).setColor(color);
						phoneWear.putStatus(new Setting(wP.bgColorFavorites, color));
					}

					@Override
					public void onDefault(AmbilWarnaDefaultDialog dialog) {
						// Writes the default value explicitly, unlike pickColor, which removes its
						// key.
						sharedPref.edit().putInt(wP.bgColorFavorites, wP.dBgColorFavorites).apply();
						((GradientDrawable) ((ImageView) findViewById(R.id.cbFavorites)).getDrawable()).setColor(wP.dBgColorFavorites);
						phoneWear.putStatus(new Setting(wP.bgColorFavorites, wP.dBgColorFavorites));
					}

				});
				dialog.show();
				break;
			case R.id.cbArchive:
			case R.id.cbArchiveLegend:
				final AmbilWarnaDefaultDialog dialog1 = new AmbilWarnaDefaultDialog(this, sharedPref.getInt(wP.bgColorArchive, wP.dBgColorArchive), false,
						new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {

							@Override
							public void onCancel(AmbilWarnaDefaultDialog dialog) {
								// cancel was selected by the user
							}

							@Override
							public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
								// color was selected by the user

								sharedPref.edit().putInt(wP.bgColorArchive, color).apply();
								((GradientDrawable) ((ImageView) findViewById(R.id.cbArchive)).getDrawable()).setColor(color);
								phoneWear.putStatus(new Setting(wP.bgColorArchive, color));
							}

							@Override
							public void onDefault(AmbilWarnaDefaultDialog dialog) {
								sharedPref.edit().putInt(wP.bgColorArchive, wP.dBgColorArchive).apply();
								((GradientDrawable) ((ImageView) findViewById(R.id.cbArchive)).getDrawable()).setColor(wP.dBgColorArchive);
								phoneWear.putStatus(new Setting(wP.bgColorArchive, wP.dBgColorArchive));
							}

						});
				dialog1.show();
				break;
			case R.id.cbAmbient:
				isChecked = ((CheckBox) v).isChecked();
				sharedPref.edit().putBoolean(wP.ambientMode, isChecked).apply();
				phoneWear.putStatus(new Setting(wP.ambientMode, isChecked));
				Toast.makeText(context, isChecked ? R.string.wf_ambient_on : R.string.wf_ambient_off, Toast.LENGTH_LONG).show();
				break;
			case R.id.cbClockOnly:
				isChecked = ((CheckBox) v).isChecked();
				sharedPref.edit().putBoolean(wP.oledAmbient, isChecked).apply();
				phoneWear.putStatus(new Setting(wP.oledAmbient, isChecked));
				break;
		}
	}

	public void gmailAuth(View view) {
		// need for token
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
		startActivityForResult(intent, 1971);
	}

	/**
	 * Offers three choices: remove all watch contacts (after a second confirmation), open contact
	 * selection, or flag everything invalid and ask WearDialService to resend. When called from a
	 * view, the watch also opens its contacts.
	 */
	public void wearResendContacts(View ignored) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog
				.setTitle(R.string.refresh_contacts_title)
				.setMessage(R.string.refresh_contacts_prompt)
				.setNegativeButton(R.string.remove_all, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

						alertDialog
								.setTitle(R.string.remove_contacts_title)
								.setMessage(R.string.remove_contacts_prompt)
								.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int idd) {
										dialog.dismiss();
									}
								})
								.setPositiveButton(R.string.remove_all, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int idd) {
										MySQLiteHelper db = new MySQLiteHelper(context);
										// Deletes every bookmark of the watch widget id and hands
										// phoneWear to the helper.
										db.deleteBookmark(new int[]{wP.wear_widget_id}, phoneWear);
										db.close();
										dialog.dismiss();
									}
								})
								.setIcon(R.drawable.ic_contacts);
						alertDialog.create();
						alertDialog.show();

						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.wear_contacts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						wearContacts(null);
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.button_resync, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sharedPref.edit().putBoolean(wP.invalidate_all, true).apply();
						Intent i = new Intent(context, WearDialService.class);
						i.putExtra(wP.message, wP.dial_dial + wP.dial_send); // trigger full resend
						startService(i);
						dialog.dismiss();
					}
				})
				.setIcon(R.drawable.ic_contacts);
		alertDialog.create();
		alertDialog.show();
		if (ignored != null) showWearContacts(null);
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		DebugLog.log(TAG, "req=" + req + " res=" + res);
		// Saves the chosen account, drops any old token, then asks AccountManager for a mail-scope
		// OAuth2 token; the callback runs later and saves the token, and a failure only logs.
		if (req == 1971 && res == RESULT_OK) {
			String user = data.getStringExtra("authAccount");
			sharedPref.edit().putString(aP.gmail, user).apply();
			sharedPref.edit().remove(aP.token).apply();
			String type = data.getStringExtra("accountType");
			Account me = new Account(user, type);
			AccountManager am = AccountManager.get(this);
			DebugLog.log(TAG, "user=" + user);
			am.getAuthToken(me, "oauth2:https://mail.google.com/", null, this, new AccountManagerCallback<Bundle>() {
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
						sharedPref.edit().putString(aP.token, token).apply();
						DebugLog.log(TAG, "token received");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, null);
		}
	}
	@Override
	protected void homePressed() {
		super.homePressed();
		try {
			if (mDrawerLayout.isDrawerOpen(mDrawer)) {
				mDrawerLayout.closeDrawer(mDrawer);
			} else {
				mDrawerLayout.openDrawer(mDrawer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAttachedToWindow () {
		DebugLog.log(TAG, "settings atw");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}
}
