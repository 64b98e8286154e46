/*
 * Shows the location-stopped dialog, which closes on its own after 5 or 55 seconds depending on
 * the stored ignore flag. A non-null receiver marks that the user chose to read more, and it keeps
 * the activity open after the dialog until some package is installed or the activity is destroyed.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import dyna.logix.bookmarkbubbles.BatteryMonitor;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * Tells the user that location was stopped, restarts the background services while the dialog is
 * shown, and closes itself when the dialog goes, unless it is waiting for an install.
 */
public class LocationForeground extends Activity
{
	/**
	 * Non-null while waiting for an install; onDismiss reads it to decide whether to finish.
	 */
	BroadcastReceiver receiver = null;
	SafePrefs prefs;

	private void unregisterReceiver2()
	{
		if (receiver != null)
		{
			try
			{
				unregisterReceiver(receiver);
				// Cleared only after a successful unregister, so a failed attempt leaves it set.
				receiver = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	void registerPackageReceiver()
	{
		// Returns early if already registered, so tapping "read more" twice registers once.
		if (receiver != null)
		{
			return;
		}
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addDataScheme("package");

		receiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				// Any added package triggers this. If BubbleHelper reports the summary app newer
				// than 499, a dyna.location broadcast with tag "s" and this package goes to it.
				// Either way the receiver is dropped and the activity closes.
				if (BubbleHelper.isPackageNewer(context, "dyna.logix.summary", 499))
				{
					sendBroadcast(new Intent("dyna.location").setPackage("dyna.logix.summary").putExtra("tag", "s").putExtra("package", "dyna.logix.bookmarkbubbles"));
				}
				unregisterReceiver2();
				finish();
			}
		};
		try
		{
			registerReceiver(receiver, packageFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = SafePrefs.ofDefault(this);
		// True after the user chose Ignore, which shortens the auto-dismiss from 55 to 5 seconds.
		final boolean shortExplanation = prefs.getBoolean("ignore_loc_plugin", false);

		final Handler h = new Handler();
		final LocationForeground a = this;
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.v986_getting_location).setMessage(R.string.v986_loc_killed).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// Remembers Ignore for next time; the button then dismisses the dialog, and
				// onDismiss finishes because no receiver is set.
				SafeEditor ed = prefs.edit();
				ed.putBooleanSafe("ignore_loc_plugin", true);
				ed.apply();
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.read_more, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// Cancels the auto-dismiss so the activity stays open while the user reads the video
				// and waits for the install.
				h.removeCallbacksAndMessages(null);
				BubbleHelper.openYoutubeById(a, R.string.background_location_workaround);
				SafeEditor ed = prefs.edit();
				ed.putBooleanSafe("ignore_loc_plugin", false);
				ed.apply();
				// The dialog dismisses after this click handler returns, and the receiver set here
				// stops onDismiss from finishing.
				registerPackageReceiver();
			}
		}).setIcon(R.drawable.sun).setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override public void onDismiss(DialogInterface dialog)
			{
				if (receiver == null)
				{
					finish();
				}
			}
		}).create();
		h.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, shortExplanation ? 5000 : 55000);
		// Set before show(), so the services restart as the dialog appears.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override public void onShow(DialogInterface dialog)
			{
				SharedUtils.startServiceCompat(a, new Intent(a, BatteryMonitor.class));
				SharedUtils.startServiceCompat(a, new Intent(a, WeatherService.class));
			}
		});
		dialog.show();
	}

	@Override protected void onDestroy()
	{
		// Drops the receiver if the activity is destroyed while still waiting.
		unregisterReceiver2();
		super.onDestroy();
	}

}
