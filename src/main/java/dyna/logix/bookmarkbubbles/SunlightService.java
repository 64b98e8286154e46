/*
 * Forces the screen to full manual brightness until the next screen-on broadcast, then restores
 * the earlier settings. The previous brightness and mode are saved in static fields only on a
 * start where stopOnScreenOn is still null, and onDestroy writes them back. A start while the
 * service is already running writes full brightness again but then stops the service, so repeated
 * starts act as a toggle. active tells other code whether the boost is on.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class SunlightService extends Service
{
	private String logTag = getClass().getSimpleName();
	BroadcastReceiver stopOnScreenOn = null;
	Context context;
	public static int savedBrightness;
	public static int savedBrightnessMode;
	public static boolean active;

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		active = false;
		try
		{
			if( stopOnScreenOn != null )
			{
				unregisterReceiver( stopOnScreenOn );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		try
		{
			Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode );
			Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness );
		}
		catch( Exception e )
		{
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		super.onStartCommand( intent, flags, startId );

		if( stopOnScreenOn == null )
		{
			// If a setting is missing, the defaults are automatic mode and brightness 0.
			savedBrightnessMode = Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC );
			savedBrightness = Settings.System.getInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0 );
		}
		try
		{
			Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL );
			// 255 is the top of the system brightness range.
			Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255 );
		}
		catch( Exception e )
		{
			// Writing system settings needs the write-settings permission; on failure the user is
			// sent to the permission message, and stopping runs onDestroy, which writes the saved
			// values back.
			ToastCompat.makeTextResource(
					this,
					R.string.permissions_settings,
					Toast.LENGTH_LONG
			).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		if( stopOnScreenOn != null )
		{
			stopSelf();
			return START_NOT_STICKY;
		}
		active = true;

		context = this;
		SafePrefs prefs = SafePrefs.ofDefault( this );

		int longDoubleAction = prefs.getInt( "cf_double_long2", 0 );
		// Only stored cf_double_long2 values of 4 or 5 show the sun toast.
		if( longDoubleAction == 5 || longDoubleAction == 4 )
		{
			LongPress.showToast( context,"",R.drawable.sun );
		}

		stopOnScreenOn = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// Stopping runs onDestroy, which unregisters this receiver and restores the saved
				// brightness.
				stopSelf();
			}
		};

		IntentFilter filter = new IntentFilter( Intent.ACTION_SCREEN_ON );
		registerReceiver( stopOnScreenOn, filter );

		return START_STICKY;
	}

}
