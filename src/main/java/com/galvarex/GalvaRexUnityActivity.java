/*
 * Hosts the Unity player and gives the Unity side a few native services. It checks and requests
 * runtime permissions, and sends the combined result to a named Unity object through
 * UnitySendMessage. It passes each activity result on to registered listeners. URLs from VIEW
 * intents go to a Unity object as OnOpenURL, and a URL that arrives before SetUnityObject is held
 * in storedURL until that call. onCreate adds a full-screen RelativeLayout and registers a
 * connectivity receiver, which onDestroy unregisters.
 */
package com.galvarex;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.galvarex.notifications.LocalisationReceiver;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class GalvaRexUnityActivity extends MessagingUnityPlayerActivity
{
	/**
	 * Tags every request made by RequestPermissions, so onRequestPermissionsResult reports only
	 * the answers to those requests.
	 */
	private static final int	PERMISSIONS_REQUEST_CODE = 4563;
	private static final String TAG = "GalvaRexUnityActivity";
	
	private NetworkStateReceiver networkStateReceiver;
	/**
	 * Stays null until SetUnityObject runs. While it is null, onNewIntent and onResume stash the
	 * URL instead of sending it.
	 */
	private String unityObject = null;
	private String permissionsListenerObject;			// Name of the Unity object used as target for permission result Send Message calls
	/**
	 * Holds one URL only, so a second VIEW intent that arrives before SetUnityObject overwrites
	 * the first.
	 */
	private String storedURL = "";
	/**
	 * Each listener is called in the order it was added, every time onActivityResult runs.
	 */
	private ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<ActivityResultListener>();	// List of listeners to fire when onActivityResult is called

	/**
	 * The intent onResume last examined, compared by reference so the same launch intent is not
	 * delivered again on every resume.
	 */
	private Intent previousIntent;
	
	// ===================================================================================================================================
	// CUSTOM FUNCTIONS
	// Additional functionality specific to GalvaRex unity activity
	// ===================================================================================================================================
	public void AddActivityResultListener( ActivityResultListener listener )
	{
		// No duplicate check is made, so a listener added twice is called twice per result.
		activityResultListeners.add( listener );
	}

	private RelativeLayout rootLayout;

	public RelativeLayout GetLayout()
	{
		// Null until onCreate has run.
		return rootLayout;
	}
	
	public boolean IsPermissionAllowed( String permission )
	{
		return ( ContextCompat.checkSelfPermission( this, permission ) == PackageManager.PERMISSION_GRANTED );
	}
	
	public void RequestPermissions( String[] permissions )
	{
		// The answer arrives later in onRequestPermissionsResult and goes to whichever object
		// SetPermissionsListener named at that moment.
		ActivityCompat.requestPermissions( this, permissions, PERMISSIONS_REQUEST_CODE );
	}
	
	public void SetPermissionsListener( String permissionsListenerObject )
	{
		this.permissionsListenerObject = permissionsListenerObject;
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------------
	// Sets the Unity object receiving URLs and sends it any URL stored so far
	public void SetUnityObject( final String unityObjectName )
	{
		unityObject = unityObjectName;
		// Delivers any URL that onNewIntent or onResume stored while no receiver was set. It is
		// sent even if nothing was stored, and cleared once sent so a later call doesn't repeat it.
		UnityPlayer.UnitySendMessage( unityObject, "OnOpenURL", storedURL );
		storedURL = "";
	}
	
	public boolean ShouldShowRequestPermissionRationale( String permission )
	{
		// The Android call returns true when the user has denied this permission before without
		// choosing not to be asked again.
		return ( ActivityCompat.shouldShowRequestPermissionRationale( this, permission ) );
	}
	// ---------------------------------------------------------------------------------------------------------------------------------------

		
	// ===================================================================================================================================
	// REGENERATED FUNCTIONS
	// Override default Activity methods to ensure correct function calls
	// ===================================================================================================================================
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Pass activity result info on to the additional listeners
		for ( ActivityResultListener listener : activityResultListeners )
		{
			// Listeners run after the base class has handled the result.
			listener.OnActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	public void onBackPressed()
	{
		Log.d( TAG, "onBackPressed" );
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	// Code executed on starting the Activity
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Window window = getWindow();
		View decorView = window.getDecorView();
		Utilities.HideSystemUI( window, decorView );
		
		rootLayout = new RelativeLayout( this );
		rootLayout.setId( Utilities.GetResourceId( "rootLayout" ) );
		rootLayout.setFocusable( true );
		rootLayout.setFocusableInTouchMode( true );
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		// addContentView places the layout on top of the existing content rather than replacing
		// it, so the Unity view stays underneath.
		addContentView( rootLayout, layoutParams );
		
		// Cleared so that the first onResume treats the launch intent as new.
		previousIntent = null;

		networkStateReceiver = new NetworkStateReceiver();
		IntentFilter networkIntentFilter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
		// Registered here and unregistered in onDestroy with the same instance. Both steps must
		// stay paired.
		registerReceiver( networkStateReceiver, networkIntentFilter );
		
		// Notification channels only exist from API 26 (O) onward, so older devices skip this.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			LocalisationReceiver.InitialiseNotificationChannels( getApplicationContext() );
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver( networkStateReceiver );
	}
	// ---------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		Log.d( TAG, "onKeyDown" );
		return super.onKeyDown( keyCode, event );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );

		// Only ACTION_VIEW intents are looked at, and any other action is ignored.
		final String intentAction = intent.getAction();
		if ( Intent.ACTION_VIEW.equals( intentAction ) )
		{
			final Uri uri = intent.getData();
			if ( unityObject != null )
			{
				UnityPlayer.UnitySendMessage( unityObject, "OnOpenURL", uri.toString() );
			}
			else
			{
				// the pod isn't set up yet- just stash the uri for now
				storedURL = uri.toString();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		boolean permissionsGranted = false;
		
		switch( requestCode )
		{
			// Other request codes fall through without sending anything to Unity.
			case GalvaRexUnityActivity.PERMISSIONS_REQUEST_CODE:
				// The loop stops at the first denial, so the flag is true only if every entry was
				// granted. For example, {GRANTED, DENIED, GRANTED} stops at the second entry with
				// false. An empty grantResults array leaves the flag false.
				for( int i : grantResults )
				{
					permissionsGranted = ( i == PackageManager.PERMISSION_GRANTED );
					if( !permissionsGranted )
					{
						break;
					}
				}
				// The result is sent as the string "true" or "false".
				UnityPlayer.UnitySendMessage( permissionsListenerObject, "OnPermissionsRequestReturned", String.valueOf( permissionsGranted ) );
				break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		Intent intent = this.getIntent();

		// On the first resume previousIntent is null, so the launch URL is handled once. After
		// that, the same intent object is skipped.
		if ( intent != previousIntent )
		{
			final String intentAction = intent.getAction();

			if ( Intent.ACTION_VIEW.equals( intentAction ) )
			{
				final Uri uri = intent.getData();
				if ( unityObject != null )
				{
					UnityPlayer.UnitySendMessage( unityObject, "OnOpenURL", uri.toString() );
				}
				else
				{
					// the pod isn't set up yet- just stash the uri for now
					storedURL = uri.toString();
				}
			}
		}

		// Recorded for every intent, not only VIEW ones, so each intent is examined just once.
		previousIntent = intent;
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
	}
	// ---------------------------------------------------------------------------------------------------------------------------------------
}
// --------------------------------- End of file ---------------------------------------------------------------------------------------------
