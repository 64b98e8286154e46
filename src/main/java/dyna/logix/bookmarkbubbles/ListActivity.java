/*
 * Base activity for a two-page editor that fills one bubble widget (selected by the "widget"
 * extra) with apps or contacts. Subclasses choose the mode via apps() and supply addButton,
 * recollect and cancel. onCreate wires the pager, the toggles and checkboxes stored under
 * per-widget preference keys, the search box and the category spinner, all of which call recollect
 * after a delay. It also scans the preference set of orphaned widget ids against the database to
 * fill the orphan spinner. The AddAll task loops over grid items or stored bookmarks calling
 * addButton, reports progress, and after a full add can copy an orphan's settings onto this
 * widget. The static fields are shared by every instance and are reset at each onCreate.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.util.B;
import dyna.logix.bookmarkbubbles.util.Lg;
import dyna.logix.bookmarkbubbles.util.MultiSelectionSpinner;
import dyna.logix.bookmarkbubbles.util.aP;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Subclasses must implement both addButton overloads, recollect and cancel; apps() selects apps
 * mode when overridden to return true.
 */
abstract class ListActivity extends BillingActivity {
	protected ViewPager pager;
	/**
	 * Compared with the number of selected category indices to decide whether every category is
	 * chosen; reset to 0 in onCreate.
	 */
	static int appCategories;
	protected boolean update_widgets = false, bgChanged = false;
	
	protected GridView gridview;

	protected LinearLayout progressBox;
	protected ProgressBar progressLoad;
	protected EditText editName, editSearch;
	protected MultiSelectionSpinner msCategories;

	protected ImageView addAll, addButton, referenceButton, colorBox, clearSearch;	
	protected CheckBox addNew, deleteDwarfs, freezeSizes;
	protected Button bCategories;
	protected TextView textWait;
	protected ToggleButton tbPhotosTime, tbPhoneABC;

	/**
	 * Static state outlives one activity instance, so onCreate resets these before anything reads
	 * them.
	 */
	protected static String categories, donecategories, ALL;
	/**
	 * orphan_selector is an orphan-spinner position: positions below FIRSTORPHAN are the fixed
	 * category entries, and position p from FIRSTORPHAN on maps to orphans.get(p - FIRSTORPHAN);
	 * with 5 categories, position 6 means orphans.get(1).
	 */
	protected static int orphan_selector, donegroup, FIRSTORPHAN;
	protected static List<Integer> orphans;
	private List<String> orphanList;
	protected Spinner spinnerOrphans;
	protected int widget;
	protected static int lastWidget = -2;
	protected static Handler h;
	protected boolean allcategories;
	/**
	 * Screen offsets for the addAll animation computed by getPlusPos; x0 == 0 doubles as the "not
	 * yet measured" flag.
	 */
	private int x0 = 0, x1, x2, y0, y1, y2;
	private int lastx;
	protected AddAll aa;
	boolean plus_pressed = false;
	
    boolean reset_sizes = false;

	/**
	 * Base default is contacts mode; this flag picks preference defaults, string arrays, icons and
	 * the sign of accepted orphan ids.
	 */
	protected boolean apps() { return false; } // CONTACTS preset
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Forces the cached hardware-menu-key flag to false through reflection so the action bar
	    // shows its overflow menu; any failure is ignored and the default behavior remains.
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {}
	    super.onCreate(savedInstanceState);
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		getActionBar().setHomeButtonEnabled(true);
		
		Intent i = getIntent();
		// Widget id used as the suffix of every per-widget preference key; defaults to 1 when the
		// extra is absent.
		widget = i.getIntExtra("widget", 1);
		
		h = new Handler();
		ALL = getResources().getString(R.string.all);
		orphan_selector = 0;
		donegroup = 0;
		allcategories = true;
		categories = "";
		donecategories = "";
		orphans = new LinkedList<Integer>();
		appCategories = 0;
		lastWidget = -2;

		tbPhotosTime = (ToggleButton) findViewById(R.id.togglePhotoTime);
		// The default expression evaluates to false in both modes, so an unset photo flag starts
		// unchecked.
		tbPhotosTime.setChecked(sharedPref.getBoolean("photo"+widget, false && apps()));
		tbPhotosTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean("photo"+widget, isChecked).apply();
				// In apps mode the two toggles exclude each other: checking this one stores and
				// unchecks the other, whose listener sets this one to the state it already has, so
				// the chain stops there, having called recollect twice.
				if(apps()) {
					sharedPref.edit().putBoolean("phone"+widget, !isChecked).apply();
					tbPhoneABC.setChecked(!isChecked);
				}
				recollect(100);
			}
		});		
		
		tbPhoneABC = (ToggleButton) findViewById(R.id.togglePhoneABC);
		tbPhoneABC.setChecked(sharedPref.getBoolean("phone"+widget, apps()));
		tbPhoneABC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean("phone"+widget, isChecked).apply();
				if(apps()) {
					sharedPref.edit().putBoolean("photo"+widget, !isChecked).apply();
					tbPhotosTime.setChecked(!isChecked);
				}
				recollect(100);
			}
		});		
		
		clearSearch = (ImageView) findViewById(R.id.clearSearch);
				
		editSearch = (EditText) findViewById(R.id.tSearch);
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				clearSearch.setVisibility(s.length()>0?View.VISIBLE:View.GONE);
				// Typing waits 500 ms rather than 100 ms before recollecting.
				recollect(500);
			}
		});
		editName = (EditText) findViewById(R.id.editName);
		editName.setText(sharedPref.getString("name"+widget,""));
		textWait = (TextView) findViewById(R.id.textWait);
		
		addAll = (ImageView) findViewById(R.id.addAll);
		addButton = (ImageView) findViewById(R.id.add);
		referenceButton = (ImageView) findViewById(R.id.refrence);
		deleteDwarfs = (CheckBox) findViewById(R.id.cbDwarfs);
		// The per-widget key falls back to the global "del_dwarfs" key, then to true.
		deleteDwarfs.setChecked(sharedPref.getBoolean("del_dwarfs"+widget, sharedPref.getBoolean("del_dwarfs", true)));
		deleteDwarfs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean("del_dwarfs"+widget, isChecked).apply();
				if (isChecked) Toast.makeText(context, R.string.delete_dwarfs_legend, Toast.LENGTH_LONG).show();
			}
		});
		
		freezeSizes = (CheckBox) findViewById(R.id.cbFreeze);
		// The per-widget key falls back to the global freeze key, then to aP.dFreeze.
		freezeSizes.setChecked(sharedPref.getBoolean(aP.freeze+widget, sharedPref.getBoolean(aP.freeze, aP.dFreeze)));
		freezeSizes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.edit().putBoolean(aP.freeze+Math.abs(widget), isChecked).apply();
				if (isChecked) Toast.makeText(context, R.string.freeze_legend, Toast.LENGTH_LONG).show();
			}
		});
		
		spinnerOrphans = (Spinner) findViewById(R.id.sOrphansList);
		orphanList = new LinkedList<String>();
		String[] cat_array = getResources().getStringArray(apps() ? R.array.categories : R.array.contact_categories);
		for(String cat:cat_array) orphanList.add(cat);
		// Number of fixed category entries; orphan labels are appended after them, so spinner
		// positions from here on are orphans.
		FIRSTORPHAN = orphanList.size();
		
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(aP.dialog_reusable, true);
		new ComponentName(context, MyAppsWidgetProvider.class);
		// widgets is copied into a new HashSet before being changed, rather than altering the set
		// returned by getStringSet.
		Set<String> prefOrphans = sharedPref.getStringSet("orphans", aP.dOrphans), wids = new HashSet<String>(sharedPref.getStringSet("widgets", aP.dWidgets));
		MySQLiteHelper db = new MySQLiteHelper(context);
		// Ids returned by findOrphans are merged into the stored widgets set.
		wids.addAll(db.findOrphans(prefOrphans, wids));
		edit.putStringSet("widgets", wids);
		Set<String> opref = new HashSet<String>(); // new orphan set, rebuilding it as we go
		int x=0,xx=0;
		// Each stored orphan id is checked against the database; if parsing fails, x and xx keep
		// the previous iteration's values.
		for(String s:prefOrphans) {
			try { x=Integer.parseInt(s); xx=Math.abs(x); } catch (Exception e) { e.printStackTrace(); }
			int n = db.countBookmarks(x);
			if (n>0) {
				Lg.i(TAG, "item="+x);
				opref.add(""+x); // re-build the set
				// Positive ids belong to apps mode and negative ids to contacts mode, so each mode
				// lists only its own orphans, while all ids that still have bookmarks stay in the
				// rebuilt set.
				if(x > 0 && apps() || x < 0 && !apps()) {
					orphans.add(x);
					orphanList.add(n+" bubbles from removed widget \""+sharedPref.getString("name"+xx, "#"+xx)+"\"");
				}
				Lg.i(TAG, "orphan="+sharedPref.getString("name"+xx, "#"+xx));
			} else { // cleanup the orphan
				// An orphan with no bookmarks left loses its orphan preference keys and is not
				// re-added to opref, which drops it from the set.
				for(String key:B.orphanKeys) edit.remove( key + xx );
			}
			// Widget keys are removed for every orphan id, whether kept or dropped.
			for(String key:B.widgetKeys) edit.remove( key + xx );
		}
		edit.putStringSet("orphans", opref);
		db.close();
		edit.apply();
		
		ArrayAdapter<String> sGroupAA = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, orphanList);
		sGroupAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerOrphans.setAdapter(sGroupAA);
		spinnerOrphans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// Reselecting the position recorded in donegroup does nothing; any other choice
				// cancels the current work, with errors swallowed, and recollects for the new
				// source.
				if(pos != donegroup) {
					try { cancel(); } catch (Exception e) {}
					orphan_selector = pos;
					recollect(100);
				}
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		msCategories = (MultiSelectionSpinner) findViewById(R.id.spinCategories);
		bCategories = (Button) findViewById(R.id.bCategories);
		// In apps mode the category spinner appears only after the "downloaded" flag is set;
		// contacts mode always shows it.
		if(!apps() || sharedPref.getBoolean("downloaded", false)) setupCategories();
		msCategories.addChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent changeEvent) {
				Lg.i(TAG, "category selected");
				// getGroupIds is an identity hook here that subclasses can override; an empty
				// result or a repeat of donecategories is ignored.
				String value = getGroupIds( msCategories.getSelectedItemsAsString() );
				if(!value.isEmpty() && !value.equals(donecategories)) {
					categories = value;
					// All categories count as selected when every index is chosen or the value
					// equals the ALL label.
					allcategories = msCategories.getSelectedIndicies().size() == appCategories || value.equals(ALL);
					recollect(100); // delayed call
					sharedPref.edit().putString("categ"+widget, value).apply();
				}
			}
		});
		
		progressBox = (LinearLayout) findViewById(R.id.progressBox);
		progressLoad = (ProgressBar) findViewById(R.id.progressLoad);
		
		colorBox = (ImageView) findViewById(R.id.colorBox);
		((GradientDrawable)colorBox.getDrawable()).setColor(B.background(sharedPref, widget));
		
		gridview = (GridView) findViewById(R.id.gridView);
		gridview.setStretchMode( GridView.STRETCH_COLUMN_WIDTH );
		gridview.setNumColumns( GridView.AUTO_FIT );
		gridview.setHorizontalSpacing(0);
		gridview.setVerticalSpacing(0);
		gridview.setGravity(Gravity.CENTER);
		// Columns are one icon plus one gap wide, and AUTO_FIT fits as many as the width allows.
		gridview.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.icon_size) + getResources().getDimensionPixelSize(R.dimen.icon_gap));
		gridview.setPadding(10, 10, 10, 10);
		// Returns false so the grid still handles the touch for scrolling and clicks after the
		// keyboard is hidden.
		gridview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard(ListActivity.this);
				return false;
			}
		});
		
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN ); 
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        	if ( position == 0 )
	        		getActionBar().setIcon(apps() ? R.drawable.ic_apps : R.drawable.ic_contacts);
	        	else
	        		getActionBar().setIcon(R.drawable.ic_back);
	        }

	        @Override
	        public void onPageSelected(int position) {
	        	// Back on page 0 the addAll image slides from its page-1 spot up to the add
	        	// button's spot.
	        	if ( position == 0 ) {
	        		addAll.setX(x1);
	        		addAll.setY(y1);
	        		addAll.animate().setDuration(1000).y(y0);
	        		// After the animation the final state is taken from the current page, because
	        		// the user may have swiped again within that second.
	        		h.postDelayed(new Runnable() {
						@Override
						public void run() { 
							if (pager.getCurrentItem() == 0) {
								addAll.setVisibility(View.INVISIBLE); 
								addButton.setVisibility(View.VISIBLE);
							} else {
								addAll.setVisibility(View.VISIBLE);
								addButton.setVisibility(View.INVISIBLE);
							}
						} },1000);
	        		plus_pressed = false;
	        	} else {
	        		addButton.setVisibility(View.INVISIBLE);
	        		// The slide starts from the add button's spot if plus was pressed, otherwise
	        		// from the right screen edge (x2).
	        		if ( plus_pressed ) {
		        		addAll.setX(x0);
		        		addAll.setY(y0);
	        		} else {
	        			addAll.setX(x2);
	        			addAll.setY(y2);
	        		}
	        		addAll.setVisibility(View.VISIBLE);
	        		addAll.animate().setDuration(1000).y(y1);
	        		addAll.animate().setDuration(1000).x(x1);
	        	}
	        }

	        @Override
	        public void onPageScrollStateChanged(int state) {
	        }
	    });
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				Point size = new Point();
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
				// A change in display width, such as a rotation, clears x0 so the next layout pass
				// measures again.
				if(size.x != lastx) x0 = 0;
				if (x0 == 0) { 
					getPlusPos();
				}
			}
		});
	}

	/**
	 * Measures the add button relative to referenceButton and derives the animation endpoints. On
	 * page 1 page 0 sits one screen width to the left, so the width is added back. y1 puts addAll
	 * as far above the bottom as the add button is from the right edge. Example: display
	 * 1080x1920, add button at (900,300), reference at (0,100) gives x0=x1=900, y0=200,
	 * y1=1920-180-100=1640, x2=1080.
	 */
	void getPlusPos() {
		Point size = new Point();
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		lastx = size.x;
		int[] aloc = new int[2], aaloc = new int[2];
		addButton.getLocationOnScreen(aloc);
		referenceButton.getLocationOnScreen(aaloc);
		if(pager.getCurrentItem()==1) aloc[0]+=size.x;
		x0 = aloc[0] - aaloc[0];
		y0 = aloc[1] - aaloc[1];
		x1 = x0;
		y1 = size.y - (size.x - aloc[0]) - aaloc[1];
		x2 = size.x;
		y2 = y1;
		
		// correcting mid-page active buttons
		if (pager.getCurrentItem() == 1) {
			addAll.setX(x2);
			addAll.setY(y2);
			addAll.animate().setDuration(1000).y(y1);
			addAll.animate().setDuration(1000).x(x1);
		}
	}
	
	/**
	 * With no focused view getCurrentFocus returns null; the resulting exception is caught and
	 * printed.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The adapter returns the pager's own child views from the layout instead of creating pages;
	 * there are two pages.
	 */
	protected class WizardPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(View collection, int position) {
	        // The position is used as the child index, so the layout must declare the pages in
	        // order.
	        View v = (View) pager.getChildAt(position);
	        return v;
        }
        @Override
        public int getCount() { return 2; }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) { return arg0 == arg1; }
    }
	
	protected String getGroupIds(String str) { return str; }
	
	protected void setupCategories() {
		bCategories.setVisibility(View.GONE);
		msCategories.setVisibility(View.VISIBLE);
		Lg.i(TAG, sharedPref.getString("categ"+widget,ALL));
	}

	/**
	 * Clears every selection, then selects index 0.
	 */
	protected void cancelCategory() {
		allcategories = true;
		msCategories.setSelection(false);
		msCategories.setSelection( 0 );
	}

	public void pickColor(View v) {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, B.background(sharedPref, widget), !B.wearWidget(widget), 
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// A chosen color is stored per widget and marks widgets for update; bgChanged
				// later selects the recolor wording in the refresh prompt.
				sharedPref.edit().putInt("color"+widget, color).apply();
				((GradientDrawable)colorBox.getDrawable()).setColor(color);
				updateWidgets(true);
				bgChanged = true;
				Lg.i(TAG, "pickColor-widget:"+widget+" color="+color+" defcolor="+sharedPref.getInt("color", 0x14000000));
			}
			@Override
			public void onDefault(AmbilWarnaDialog dialog) {
				// Wear widgets store 0 and preview opaque black; others drop their own key so the
				// global "color" value, default 0x14000000, applies.
				if(B.wearWidget(widget)) {
					sharedPref.edit().putInt("color"+widget, 0).apply();
					((GradientDrawable)colorBox.getDrawable()).setColor(0xff000000);
				} else {
					sharedPref.edit().remove("color"+widget).apply();
					((GradientDrawable)colorBox.getDrawable()).setColor(sharedPref.getInt("color", 0x14000000));
				}
				updateWidgets(true);
				bgChanged = true;
			}
			@Override public void onCancel(AmbilWarnaDialog dialog) {}
		});
		dialog.show();
	}
	
	protected void looksOK1st() {
		try {
			// The service is started only until the looksOK preference is set.
			if(!sharedPref.getBoolean(aP.looksOK, false))
				startService(new Intent(context, FloatLookOKService.class));
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	protected void onPause() {
		// An empty name is not written, so a previously stored name survives.
		if(editName.getText().length() > 0) sharedPref.edit().putString("name"+widget, editName.getText().toString()).apply();
		super.onPause();
	}
	
	public void measureCloud(View v) {
		// Once launcher_safe is set, measuring starts straight away without the explanation
		// dialog.
		if (sharedPref.getBoolean("launcher_safe", false)) {
			startMeasure();
			finish();
			return;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.launcher_safe).setMessage(R.string.measure_instructions)
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.enable_measure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startMeasure();
				finish();
			}
		}).setIcon(R.drawable.m_red_bubble);
		alertDialog.create();
		alertDialog.show();
	}
	
	/**
	 * Passes the red bubble's screen position minus the activity margins; the green coordinates
	 * get the same values as the red.
	 */
	void startMeasure() {
		sharedPref.edit().putBoolean("launcher_safe", true).apply();
		Intent i = new Intent(this, FloatMeasureService.class);
	    int[] loc = new int[2];
	    findViewById(R.id.red_bubble).getLocationOnScreen(loc);
	    i.putExtra(aP.redX, loc[0]-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
		i.putExtra(aP.redY, loc[1]-getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
		i.putExtra(aP.greenX, loc[0]-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
		i.putExtra(aP.greenY, loc[1]-getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
		startService(i);
		finish();
	}

	public void resetBubbles(View v) {
		// A view tagged "reset" selects size reset; any other tag selects image refresh.
		reset_sizes = v.getTag().equals("reset");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(reset_sizes ? R.string.reset_sizes_title : R.string.refresh_images_title)
		.setMessage(reset_sizes ? R.string.reset_sizes_prompt : bgChanged ? R.string.refresh_images_prompt_recolor : R.string.refresh_images_prompt)
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling a refresh clears bgChanged, so the next prompt uses the plain
				// wording.
				if(!reset_sizes) bgChanged = false;
			}
		}).setPositiveButton(reset_sizes ? R.string.button_reset : R.string.button_refresh, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (reset_sizes) {
					MySQLiteHelper db = new MySQLiteHelper(context);
					db.resetSizes(widget);
					updateWidgets(true);
		        	db.close();
		        	dialog.dismiss();
				} else {
					// Refresh shows page 1 and reruns AddAll in refresh mode over the widget's
					// stored bookmarks.
					pager.setCurrentItem(1, true);
			        bootAddAll(true);
					dialog.dismiss();
				}
			}
		}).setIcon(apps() ? R.drawable.ic_apps : R.drawable.ic_contacts);
		alertDialog.create();
		alertDialog.show();
	}

	/**
	 * Runs its loop off the UI thread and posts every view change through runOnUiThread. Refresh
	 * mode re-adds each stored bookmark; add mode adds grid positions 0..max-1.
	 */
	protected class AddAll extends AsyncTask<Boolean, Void, Void> {
		int max;
		int icons, i;
		Boolean refresh;
		@Override
		protected Void doInBackground(Boolean... refr) {
			refresh = refr[0];
			List<Bookmark> bmx = null;
			MySQLiteHelper db = new MySQLiteHelper(context);
			if (refresh) {
				bmx = db.getAllBookmarks(widget, false, true);
				// max is the bookmark count, and addButton is only called while i <
				// max.
				max = bmx.size();
				icons = max;
			} else {
				icons = gridview.getAdapter().getCount();
				// Add mode is capped by fitBookmark, which takes the negated widget id in contacts
				// mode. Example: 40 grid items and a fit of 25 give max 25 with icons 40, so the
				// "add some" plural is chosen.
				max = Math.min(icons, db.fitBookmark(sharedPref, apps() ? widget : -widget));
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					textWait.setText(getResources().getQuantityString( 
						icons > max ? R.plurals.add_some_feedback
						: refresh ? R.plurals.refresh_feedback 
						: R.plurals.add_all_feedback, 
						max, max) );
					progressLoad.setMax(max);
					progressLoad.setProgress(0);
				} });
			if (refresh) {
				i = 0;
				for (Bookmark b : bmx) {
					if (i < max) addButton(b, db);
					// Cancellation is checked after the current bookmark is added, so that one is
					// still added before the loop stops.
					if (isCancelled()) break;
					final int p = ++i;
					runOnUiThread(new Runnable() {
						@Override
						public void run() { progressLoad.setProgress(p); } });
				}
			 }  else {
			     for (i = 0; i < max && isCancelled() == false; i++) {
					addButton(i, null, db);
					runOnUiThread(new Runnable() {
						@Override
						public void run() { progressLoad.setProgress(i); } });
			     }
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Settings are copied only when the name is still empty and the loop
							// ran all max items without being cancelled.
							if(editName.getText().length() < 1 && i == max) {
								// replicate the original's settings
								if(orphan_selector >= FIRSTORPHAN) { // it's an orphan
									SharedPreferences.Editor edit = sharedPref.edit();
									// The orphan spinner position maps to the orphans list; the
									// absolute id forms the preference keys.
									int wid = Math.abs(orphans.get(orphan_selector - FIRSTORPHAN));
									String oldname = sharedPref.getString("name"+wid, "");
									if(oldname.length() > 0) editName.setText( oldname );
									edit.putString("categ"+widget, sharedPref.getString("categ"+wid, ALL)).apply();
									if(!apps() || sharedPref.getBoolean("downloaded", false)) setupCategories();
									if(sharedPref.contains("color"+wid)) {
										edit.putInt("color"+widget, sharedPref.getInt("color"+wid, 0x7f000000)).apply();
										((GradientDrawable)colorBox.getDrawable()).setColor( sharedPref.getInt("color"+wid, 0x7f000000));
										Lg.i(TAG, "pickcolor-addall:"+widget);
									}
									boolean deldwarfs = sharedPref.getBoolean("del_dwarfs"+wid, sharedPref.getBoolean("del_dwarfs", true));
									edit.putBoolean("del_dwarfs"+widget, deldwarfs);
									deleteDwarfs.setChecked(deldwarfs);
									// Contacts mode also copies the orphan's photo and phone
									// toggles; the variable deldwarfs is reused for them.
									if (!apps()) {
										deldwarfs = sharedPref.getBoolean("photo"+wid, false);
										edit.putBoolean("photo"+widget, deldwarfs);
										tbPhotosTime.setChecked(deldwarfs);
										deldwarfs = sharedPref.getBoolean("phone"+wid, false);
										edit.putBoolean("phone"+widget, deldwarfs);
										tbPhoneABC.setChecked(deldwarfs);
									}
									// After copying, the orphan's own keys are removed and the
									// spinner returns to position 0.
									for(String key:B.orphanKeys) edit.remove( key + wid );
									edit.apply();
									lastWidget = -2;
									spinnerOrphans.setSelection(orphan_selector = 0);
								} else if (!categories.equals(ALL)) editName.setText(msCategories.getSelectedItemsAsString(getResources().getString(R.string.more)));
							}
							recollect(100);
						} catch (Exception e) { e.printStackTrace(); } }
				});
			}
			db.close();
			runOnUiThread(new Runnable() {
				@Override
				public void run() { progressBox.setVisibility(View.GONE); }
			});
			// Clearing aa marks that no add task is running.
			aa = null;
			return null;
		}
	}
	
	public void addBubbles(View v) {
		plus_pressed = true;
		getPlusPos();
		pager.setCurrentItem(1, true);
	}

	public void addAll(View v) {
		int n;
		try { n= gridview.getAdapter().getCount(); } catch (Exception e) { return; }
		// Refused when the grid is empty, or when every category is selected and the source is not
		// an orphan.
		if(n<1 || allcategories && orphan_selector < FIRSTORPHAN) {
			Toast.makeText(context, (n<1?R.string.cant_add_all_0:R.string.cant_add_all), Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(R.string.add_all_title).setMessage(getResources().getQuantityString(R.plurals.add_all_prompt, n, n))
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bootAddAll(false);
					dialog.dismiss();
				}
			}).setIcon(apps() ? R.drawable.ic_apps : R.drawable.ic_contacts);
			alertDialog.create();
			alertDialog.show();
		}
	}

	protected void bootAddAll(Boolean refresh_existing) {
		try {
			aa = new AddAll();
			// The progress box is shown after the task starts; any exception is caught and
			// printed.
			aa.execute(refresh_existing);
			progressBox.setVisibility(View.VISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/* The item is given as an index, or as a Bookmark in refresh mode */
	abstract void addButton(final int i, View v, MySQLiteHelper db);
	abstract void addButton(final Bookmark bm, MySQLiteHelper db);

	protected abstract void recollect(int delay);

	abstract void cancel();
	
	@Override
	public void autoColor(MenuItem MI) {
		// Flips the mode's auto-color flag; unset, it reads as true in apps mode and false in
		// contacts mode.
		sharedPref.edit().putBoolean(apps() ? "auto_color_apps" : "auto_color_contacts", 
				!sharedPref.getBoolean(apps() ? "auto_color_apps" : "auto_color_contacts", apps())).apply();
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	try {
    		menu.findItem(R.id.action_auto_color).setVisible(true);
    		menu.findItem(R.id.action_auto_color).setChecked(sharedPref.getBoolean(apps() ? "auto_color_apps" : "auto_color_contacts", apps()));
		} catch	(Exception e) { e.printStackTrace(); }
        return true;
	}

	@Override
	protected void homePressed() {
		super.homePressed();
		// Home switches between page 0 and page 1.
		pager.setCurrentItem(1 - pager.getCurrentItem(), true);
	}

	/**
	 * Posted to the UI thread so it can be called from AddAll's background thread; the Done item
	 * shows only while update_widgets is true.
	 */
	protected void updateWidgets(boolean x) {
		update_widgets = x;
		runOnUiThread( new Runnable() {
			@Override
			public void run() { menu.findItem(R.id.done).setVisible(update_widgets); }
		} );
	}

	public void clearSearch(View v) {
		// Clearing the text also fires afterTextChanged, which hides this button and recollects.
		editSearch.setText("");
		v.setVisibility(View.GONE);
	}
}
