/*
 * Looks up installed theme packs by querying launcher-main activities that declare a custom
 * category, and does nothing when none are found. Otherwise it clears the stored hide-theme-icons
 * flag, unchecks the given check box to match, and then shows a confirmation dialog whose action
 * launches every found pack. The fields are set once in the constructor and only read by run().
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.util.List;

final class HideThemeIconsTask implements Runnable {
	final PackageManager packageManager;
	final SafePrefs prefs;
	final CheckBox checkBox;
	final BubbleCloudActivity activity;

	HideThemeIconsTask(PackageManager packageManager, SafePrefs prefs, CheckBox checkBox, BubbleCloudActivity activity) {
		this.packageManager = packageManager;
		this.prefs = prefs;
		this.checkBox = checkBox;
		this.activity = activity;
	}

	@Override
	public void run() {
		// The query returns one entry per matching activity, so a package with two such activities
		// is launched twice by the loop below.
		List<ResolveInfo> tasks = packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory("dynalogix.bubblecloud.themepack"), PackageManager.GET_META_DATA);
		if (tasks.isEmpty())
			return;
		SafeEditor ed = prefs.edit();
		ed.putBooleanSafe("hide_theme_icons", false);
		ed.apply();
		// The preference and the check box are reset before the dialog appears, so dismissing the
		// dialog still leaves the option off.
		checkBox.setChecked(false);
		// offer to open each installed theme pack so its icons can be hidden
		BubbleHelper.showConfirmDialog(activity, R.string.hide_icons, R.string.v9778_hide_icons_hint, R.drawable.ic_setting_light, new Runnable() {
			@Override
			public void run() {
				for (ResolveInfo i : tasks) {
					BubbleHelper.startActivitySafely(activity, packageManager.getLaunchIntentForPackage(i.activityInfo.packageName));
				}
			}
		});
	}
}
