/*
 * Keeps a small clock panel pinned at the top centre of the screen and, on every screen-on
 * broadcast, reopens one stored target: a complication's tap action, a folder screen or an app
 * activity. onStartCommand reads that target and the auto-exit flag from default preferences into
 * fields that launchReceiver later reads, while onCreate registers the receiver and adds the
 * overlay view. A start with no stored target unregisters the receiver and stops. Long-pressing
 * the panel counts an unlock and stops the service, and onDestroy removes the view and may restart
 * DraWearService hidden.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.Toast;

import java.util.HashSet;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class StickyService extends BaseOverlayService
{
	private WindowManager.LayoutParams layoutParams;
	private View stickyView;
	private Point screenSize = new Point();
	SafePrefs prefs;
	boolean autoExit = false;
	/**
	 * Screen-on events left before the next hint toast; reset to 3 on each start and to 10 after a
	 * toast is shown.
	 */
	int toastCountdown;
	boolean autoSticky;
	String targetPackage;
	String targetActivity;



	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onCreate assigns windowManager only after the overlay permission check, so null here
		// means the panel was never set up.
		if( windowManager == null )
		{
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		toastCountdown = 3;
		if( intent != null )
		{
			autoSticky = intent.getBooleanExtra( "auto_sticky", false );
		}

		final SafePrefs settings = SafePrefs.ofDefault( this );
		targetPackage = settings.getString( "package_name", null );
		targetActivity = settings.getString( "activity", null );
		// Auto-exit applies only when the current target activity is in the auto_exit set, so an
		// empty set disables it.
		autoExit = settings.getStringSet( "auto_exit", new HashSet<String>() ).contains( targetActivity );

		super.onStartCommand( intent, flags, startId );
		// launchReceiver needs both parts of the target, so without them the receiver registered
		// in onCreate is removed before stopping; a failed unregister is only logged.
		if( null == targetActivity || null == targetPackage )
		{
			try
			{
				unregisterReceiver( launchReceiver );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		return Service.START_STICKY;
	}

	@Override
	int getPermissionTitle()
	{
		return R.string.v961_permission_sticky;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if( !hasOverlayPermission() )

		{
			// Without permission nothing is registered or added and prefs stays null, which
			// onDestroy checks to skip its cleanup.
			return;
		}
		prefs = SafePrefs.ofDefault( this );

		registerReceiver( launchReceiver, new IntentFilter( Intent.ACTION_SCREEN_ON ) );

		windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		//noinspection deprecation
		windowManager.getDefaultDisplay().getRealSize( screenSize );
		
		stickyView = View.inflate( this, R.layout.sticky_panel, new LinearLayout( this ) );
		stickyView.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View v )
			{
		        // Each long press raises unlock_sticky by one; once it exceeds 5, launchReceiver
		        // no longer shows the hint toast.
		        prefs.edit()
						.putInt( "unlock_sticky", prefs.getInt( "unlock_sticky", 0 ) + 1 )
						.apply();
				stopSelf();
				return false;
			}
		} );

		final boolean bigger = prefs.getBoolean( "bigger_sticky", false );
		TextClock textView = stickyView.findViewById( R.id.textClock );
		// The size is in raw pixels, not scaled units.
		textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, bigger ? 28 : 20 );

		// Width 90 or 120 and height 25 or 35; x is half the screen width minus half the panel
		// width, which centres the panel, so a 454-pixel-wide screen gives x = 227 - 45 = 182 at
		// normal size.
		layoutParams = new WindowManager.LayoutParams(
				bigger ? 120 : 90, bigger ? 35 : 25, screenSize.x / 2 - ( bigger ? 60 : 45 ), 0,
				DraWearService.overlayWindowType, 2568, PixelFormat.TRANSLUCENT
		);
		// Top-left gravity makes x and y offsets from the screen's top-left corner.
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		try
		{
			// A failed addView is ignored, and the service keeps running with no visible panel.
			windowManager.addView( stickyView, layoutParams );
		}
		catch( Exception ignore )
		{
		}
	}

	@Override
	public void onDestroy()
	{
		if( prefs != null )
		{
			try
			{
				unregisterReceiver( launchReceiver );
				stickyView.setVisibility( View.GONE );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			if( windowManager != null )
			{
				try
				{
					windowManager.removeView( stickyView );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}

			}

			// Outside ambientMode3, a target listed in no_drawer_apps makes DraWearService start
			// with hide and enable extras as the panel goes away.
			if( !DraWearService.ambientMode3
			&& prefs.getStringSet( "no_drawer_apps", new HashSet<String>() ).contains( targetActivity ) )
			{
				Intent intent = new Intent( getApplicationContext(), DraWearService.class );
				intent.putExtra( "hide", true );
				intent.putExtra( "enable", true );
				SharedUtils.startServiceCompat( this, intent );
			}
		}
		super.onDestroy();
	}

	BroadcastReceiver launchReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			try
			{
				// For complications, the characters after the first one in targetActivity are
				// parsed as an index into watchFaceState.complicationData.
				if( targetPackage.equals( "complications" ) )
				{
					int index = Integer.parseInt( targetActivity.substring( 1 ) );
					PendingIntent pendingIntent = DraWearService.watchFaceState.complicationData.get( index ).getTapAction();
					if( pendingIntent != null )
					{
						pendingIntent.send();
					}
				}
				else
				{
					Intent launchIntent;
					// A leading ']' marks a folder, and the rest is the folder number passed to
					// FolderActivity; anything else is an activity class name in targetPackage.
					if( targetActivity.charAt( 0 ) == ']' )
					{
						launchIntent = new Intent( context, FolderActivity.class );
						launchIntent.putExtra( "folders", Integer.parseInt( targetActivity.substring( 1 ) ) );
					}
					else
					{
						launchIntent = new Intent( Intent.ACTION_MAIN );
						launchIntent.addCategory( Intent.CATEGORY_LAUNCHER );
						launchIntent.setClassName( targetPackage, targetActivity );
					}
					launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					BubbleManager.launchActivity( context, launchIntent );
				}
			}
			catch( Exception e )
			{
				// Any failure above, such as a non-numeric index or a missing activity, falls back
				// to the package's default launch intent; if that is null, setFlags throws and the
				// open_error toast names the target.
				try
				{
					Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( targetPackage );
					launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					BubbleManager.launchActivity( context, launchIntent );
				}
				catch( Exception e2 )
				{
					e2.printStackTrace();
					ToastCompat.makeText(
							context,
							context.getResources().getString( R.string.open_error ) + " " + targetActivity,
							Toast.LENGTH_LONG
					).show();
				}

			}

			if( autoExit )
			{
				SharedUtils.startServiceCompat( context, new Intent( context, ForceScreenOffService.class ) );
			}
			// This is a post-decrement: starting from 3, the fourth screen-on finds 0 and may
			// toast, and after a toast the count restarts at 10, so the next toast comes 11 events
			// later. While the unlock or throttle check fails, every later event checks again.
			if( toastCountdown-- <= 0 )
			{
				if( prefs.getInt( "unlock_sticky", 0 ) <= 5 && DraWearService.throttleEnabled )
				{
					try
					{
						Toast.makeText( context, autoSticky ? R.string.sticky_auto : R.string.sticky, Toast.LENGTH_SHORT ).show();
					}
					catch( Resources.NotFoundException e )
					{
						e.printStackTrace();
					}
					toastCountdown = 10;
				}
			}
		}
	};
}
