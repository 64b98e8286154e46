/*
 * Finishes the theme screen once the watch layout has been inflated. It loads the pack's
 * resources, starts loading the theme id in the background, hides sections whose assets the pack
 * lacks, and warns when the theme uses more archive bubbles than fit. It also wires the recolor
 * switch, the three sliders and the hour-mode group to their listeners. All state goes into fields
 * of the ThemeApply activity, which those listeners later read through their owner. If the pack
 * cannot be found, the activity closes.
 */
package dyna.logix.bookmarkbubbles;

import android.content.pm.PackageManager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;

class LayoutInflatedListener implements WatchViewStub.OnLayoutInflatedListener {
	final ThemeApply theme;
	final BaseActivity activity;

	@Override
	public void onLayoutInflated(WatchViewStub stub) {
		theme.watchStub = stub;
		theme.scrollView = (ScrollView) stub.findViewById(R.id.scroll);
		PackageManager pm = theme.getPackageManager();
		try {
			// Must be set before PackLoadTask and assetExists run, since both read pack assets
			// through theme.resources.
			theme.resources = pm.getResourcesForApplication(theme.packName);
			theme.new PackLoadTask().execute();
			((TextView) stub.findViewById(R.id.title)).setText(theme.themeName.substring(0, 1).toUpperCase() + theme.themeName.substring(1));
			for (int i = 0; i < ThemeApply.sectionIds.length; i++) {
				// Checks the piece's asset name with the cb_ prefix replaced by the theme name.
				// Any piece that is present marks the theme as a clock theme.
				if (!theme.assetExists("clock/" + SharedUtils.iconFileNames[i].replace("cb_", theme.themeName + "_"))) {
					stub.findViewById(ThemeApply.sectionIds[i]).setVisibility(View.GONE);
				} else {
					theme.hasClockPieces = true;
				}
			}
			if ("1".equals(theme.themeName) && !theme.assetExists("fonts/" + theme.themeName + ".ttf")) {
				stub.findViewById(R.id.fontSection).setVisibility(View.GONE);
			}
			if (!theme.assetExists("bubble/" + theme.themeName + ".png")) {
				stub.findViewById(R.id.bubble).setVisibility(View.GONE);
			}
			if (theme.hasClockPieces) {
				for (int i = 0; i < SharedUtils.fontGroups.length; i++)
					for (String isClockPack : SharedUtils.fontGroups[i])
						if (isClockPack.equals(theme.themeName)) {
							((TextView) stub.findViewById(R.id.center_label)).setText(SharedUtils.defaultIds[i]);
							// Setting i past the array length, together with break, leaves both
							// loops after the first match.
							i = 9999;
							break;
						}
			} else {
				for (int i : ThemeApply.pointerIds)
					stub.findViewById(i).setVisibility(View.GONE);
			}
			// The screen size must be cached before maxBubbles reads DraWearService.screenSize.
			DraWearService.cacheScreenSize(activity);
			theme.layoutCheck = (CheckBox) theme.watchStub.findViewById(R.id.layout);

			// Defaults: 10 or 8 bubbles in standalone mode, depending on ambientMode3, and 5
			// otherwise.
			int numArchiveTheme = theme.prefs.getInt("nonzero", ThemeApply.isStandalone ? DraWearService.ambientMode3 ? 10 : 8 : 5);
			// Clock themes allow 7. Otherwise, square screens allow 9 standalone or 19, round
			// landscape screens 8 or 11, and round portrait screens 7 or 13.
			int maxBubbles = !theme.hasClockPieces ? !theme.prefs.getBoolean("round_screen", true) ? ThemeApply.isStandalone ? 9 : 19 : DraWearService.screenSize.x > DraWearService.screenSize.y ? ThemeApply.isStandalone ? 8 : 11 : ThemeApply.isStandalone ? 7 : 13 : 7;
			if (ThemeApply.isStandalone && "dynalogix.bubblecloud.themepack11".equals(theme.packName)) {
				numArchiveTheme = 5;
			}
			// Example: a non-standalone clock theme with nonzero 8 gives 8 > 7, so the note shows
			// archive_bubbles with 6 and 1.
			if (numArchiveTheme > maxBubbles) {
				TextView viewById = (TextView) stub.findViewById(R.id.note);
				viewById.setVisibility(View.VISIBLE);
				DraWearService.pendingPath = theme.getString(R.string.archive_bubbles, maxBubbles - 1, numArchiveTheme - maxBubbles);
				viewById.setText(DraWearService.pendingPath);
			} else
				DraWearService.pendingPath = (ThemeApply.isStandalone && !theme.packName.endsWith("k11") ? theme.getString(R.string.change_theme, theme.getString(R.string.intro4_settings).replace("= ", ""), theme.getString(R.string.title_wear_quick_styles), theme.getString(R.string.detheme)) : null);

			theme.applyButton = theme.watchStub.findViewById(R.id.apply);
			theme.colorSwitch = (Switch) theme.watchStub.findViewById(R.id.color);
			theme.colorSwitch.setOnCheckedChangeListener(new ColorCheckListener(this));
			SeekBar hueSeek = (SeekBar) theme.watchStub.findViewById(R.id.hue);
			hueSeek.setMax(1000);
			hueSeek.setProgress(theme.hueValue = theme.prefs.getInt("cf_hue", 500));
			hueSeek.setOnSeekBarChangeListener(new HueSeekListener(this));
			SeekBar saturationSeek = (SeekBar) theme.watchStub.findViewById(R.id.saturation);
			saturationSeek.setMax(1000);
			saturationSeek.setProgress(theme.saturationValue = theme.prefs.getInt("cf_saturation", 500));
			saturationSeek.setOnSeekBarChangeListener(new SaturationSeekListener(this));
			SeekBar luminanceSeek = (SeekBar) theme.watchStub.findViewById(R.id.luminance);
			luminanceSeek.setMax(1000);
			luminanceSeek.setProgress(theme.luminanceValue = theme.prefs.getInt("cf_luminance", 500));
			luminanceSeek.setOnSeekBarChangeListener(new LuminanceSeekListener(this));
			// Standalone mode applies the whole theme at once. apply builds ThemeSettings itself
			// if the background task has not done so yet.
			if (ThemeApply.isStandalone)
				theme.apply(null);
			// Only themes ending in 24 or 00 offer an hour choice. The probe opens the asset that
			// copyClockAsset picks for the 12-hour variant of cb_ad.png, namely <theme>_a1.png.
			if (theme.themeName.endsWith("24") || theme.themeName.endsWith("00")) {
				RadioGroup hourGroup = (RadioGroup) theme.watchStub.findViewById(R.id.hour24);
				hourGroup.setVisibility(View.VISIBLE);
				try {
					theme.resources.getAssets().open("clock/" + theme.themeName + "_a1.png").close();
					hourGroup.setOnCheckedChangeListener(new HourModeListener(this));
				} catch (IOException e) {
					hourGroup.setOnCheckedChangeListener(new HourModeDenyListener(this));
				}
			}
			// Builds ThemeSettings off the UI thread; its result decides whether the arc_color row
			// is shown.
			theme.new SettingsLoadTask().execute();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			theme.finish();
		}
	}

	LayoutInflatedListener(ThemeApply theme, BaseActivity activity) {
		this.theme = theme;
		this.activity = activity;
	}
}
