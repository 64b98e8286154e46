/*
 * Turns a broadcast's "message" extra into an action. An optional /activate_on, /activate_off or
 * /activate_3 prefix is stripped and sets the on or off sense, and the rest names a bubble or an
 * activity. With /activate_3 followed by ')' and four digits, the named toggle is applied now and
 * an alarm is set to broadcast the bare name at that time, with a notification and, on newer
 * systems, a recorded schedule bit. Lock and theater names go to DraWearService or setTheaterMode,
 * wifi, bluetooth and mute names go to a BubbleManager, and any other text is opened as a launcher
 * activity class.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;

import java.util.Calendar;
import java.util.List;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class TaskerReceiver extends BroadcastReceiver
{
	/**
	 * This always stops TheaterModeService first, so turning it on restarts it; the static fields
	 * are set before the start so the new instance reads them.
	 */
	public void setTheaterMode( Context context, boolean off, int cancelMode )
	{
		context.stopService( new Intent( context, TheaterModeService.class ) );
		if( !off )
		{
			TheaterModeService.dimMode = cancelMode;
			TheaterModeService.altExitEnabled = true;
			SharedUtils.startServiceCompat( context, new Intent( context, TheaterModeService.class ) );
		}
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		boolean turnOff = false;
		boolean autoAsked = false;

		String msg = intent.getStringExtra( "message" );

		// The prefixes are 12, 13 and 11 characters long; a message with no prefix is used as is
		// and means turn on.
		if( msg.startsWith( "/activate_on" ) )
		{
			msg = msg.substring( 12 );
		}
		else
		{
			if( turnOff = msg.startsWith( "/activate_off" ) )
			{
				msg = msg.substring( 13 );
			}
			else
			{
				if( autoAsked = msg.startsWith( "/activate_3" ) )
				{
					msg = msg.substring( 11 );
				}
			}
		}

		if( autoAsked )
		{
			if( msg.charAt(0) == ')' )
			{
				// The four digits after ')' are HHMM, and minutes above 59 carry one hour. For
				// example, ")2375wwifi_bubble" gives hours (23 + 1) % 24 = 0 and minute 75 % 60 =
				// 15, which is 00:15.
				String timeString = msg.substring( 1, 5 );
				msg = msg.substring( 5 );

				int minutes = Integer.parseInt( timeString.substring( 2 ) );
				int hours = Integer.parseInt( timeString.substring( 0, 2 ) ) + ( minutes > 59 ? 1 : 0 );
				hours %= 24;

				Calendar calendar = Calendar.getInstance();
				int now = 60 * calendar.get( Calendar.HOUR_OF_DAY ) + calendar.get( Calendar.MINUTE );
				int asked = 60 * hours + minutes % 60;
				// A time already past today moves to tomorrow; a time equal to the current minute
				// stays today.
				if( now > asked )
				{
					calendar.add( Calendar.DAY_OF_MONTH, 1 );
				}
				calendar.set( Calendar.HOUR_OF_DAY, hours );
				calendar.set( Calendar.MINUTE, minutes % 60 );
				calendar.set( Calendar.SECOND, 0 );

				int drawable = 0;
				int schedule = 0;
				// Each name that can be scheduled gets its icon and one bit of activeSchedule; an
				// unknown name keeps 0 for both.
				switch( msg )
				{
					case "dyna.logix.bookmarkbubblesalt_exit_theater":
						drawable = R.drawable.theater;
						schedule = 1 << 3;
						break;
					case "wwifi_bubble":
						drawable = R.drawable.toggle_watch_wifi_off;
						schedule = 1;
						break;
					case "wbt_bubble":
						drawable = R.drawable.toggle_watch_bt_off;
						schedule = 1 << 1;
						break;
					case  "mute_bubble":
						drawable = R.drawable.toggle_watch_mute_on;
						schedule = 1 << 2;
						break;
				}
				// Wifi and bluetooth are switched off now, and mute and theater are switched on,
				// until the alarm broadcasts the name, restricted to this package.
				turnOff = drawable == R.drawable.toggle_watch_wifi_off
								|| drawable == R.drawable.toggle_watch_bt_off;
				String time = String.format( "%s ~%d:%02d",
						context.getText( R.string.off_until ).toString(),
						calendar.get( Calendar.HOUR_OF_DAY ),
						calendar.get( Calendar.MINUTE )
				);
				DraWearService.notifyThrottledText( context, time, 0, drawable, 0 );
				// startForegroundService needs API 26, hence the version check.
				if( !DraWearService.ambientMode3 && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 )
				{
					SafePrefs settings = SafePrefs.ofDefault(context);
					settings.edit()
							.putString( "sched_msg", time )
							.putInt( "activeSchedule", schedule | settings.getInt( "activeSchedule", 0 ))
							.apply();
					context.startForegroundService( new Intent( context, BatteryWatcher.class ) );
				}

				( (AlarmManager) context.getSystemService( Context.ALARM_SERVICE ) )
						.set( AlarmManager.RTC, calendar.getTimeInMillis(), PendingIntent.getBroadcast(
								context, 0, new Intent( msg ).setPackage( context.getPackageName() ),
								PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE ) );
			}
		}
		if( "lock_bubble".equals( msg ) )
		{
			if( DraWearService.instance2 != null
			&& DraWearService.ambientMode3
			&& SafePrefs.ofDefault( context ).getFloat( "size.lock_bubble", 0f ) > 0 )
			{
				// This reads as (!locked && turnOff) || autoAsked: a scheduled request sets
				// autoLock to true, an unprefixed or off request on an unlocked drawer sets it to
				// false, and other cases leave it unchanged.
				if( !DraWearService.locked && turnOff || autoAsked )
				{
					DraWearService.autoLock = autoAsked;
				}
				DraWearService.locked = !turnOff;
				SharedUtils.startServiceCompat( context, new Intent( context, DraWearService.class ) );
			}
			else
			{
				// Without a running drawer that can lock, a lock request falls back to theater
				// mode with cancel mode 3.
				setTheaterMode( context, turnOff, 3 );
			}
			return;
		}
		else if( "dyna.logix.bookmarkbubblesalt_exit_theater".equals( msg ) )
		{
			setTheaterMode( context, turnOff, 1 );
			return;
		}

		// The running drawer's BubbleManager is reused so its bubbles refresh; otherwise a new one
		// is built.
		BubbleManager bubbleManager = DraWearService.instance2 != null
				? DraWearService.instance2.settings
				: new BubbleManager( context, 0 );
		if( "wwifi_bubble".equals( msg ) )
		{
			bubbleManager.setWifiEnabled( !turnOff );
			bubbleManager.refreshBubble( msg );
		}
		else if( "wbt_bubble".equals( msg ) )
		{
			bubbleManager.setBluetoothEnabled( !turnOff );
			bubbleManager.refreshBubble( msg );
		}
		else if( "mute_bubble".equals( msg ) )
		{
			bubbleManager.setMuteEnabled( !turnOff );
			bubbleManager.refreshBubble( msg );
		}
		else
		{
			final Intent intentMain = new Intent( Intent.ACTION_MAIN, null );
			intentMain.addCategory( Intent.CATEGORY_LAUNCHER );
			List<ResolveInfo> launchableList = bubbleManager.packageManager.queryIntentActivities( intentMain, 0 );
			// The target defaults to this package with msg as the class name, and the first
			// launcher activity whose class name equals msg supplies its real package.
			bubbleManager.targetInfo = new String[]{context.getPackageName(), msg};
			for( ResolveInfo info : launchableList )
			{
				if( msg.equals( info.activityInfo.name ) )
				{
					bubbleManager.targetInfo[0] = info.activityInfo.packageName;
					break;
				}
			}
			bubbleManager.openBubble( null, null, new Handler(), null, null );
		}
	}
}
