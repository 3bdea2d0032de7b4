/*
 * Home screen of the remote control. It starts and binds SocketService through a Messenger,
 * registers as a client, and, when the service confirms registration, decides whether to show the
 * release-history popup or the rating prompt before asking the service to synchronize. A broadcast
 * receiver registered in onResume handles connection-state updates: it resets the navigation
 * button images, marks the playlist as modified, and shows a toast or alert. The action-bar
 * connect item reads SocketService.socketConnected to decide between connect and disconnect.
 * onPause unregisters the receiver and unbinds, so the registration handshake repeats on each
 * resume. Rating flags and counter come from shared preferences and survive recreation through the
 * saved-instance bundle.
 */
package velmeVan.com;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockActivity {
	
	/**
	 * Popups are held in fields so the button listeners can dismiss them. Each initiate method
	 * replaces its field with a new window.
	 */
	private PopupWindow pwHello; 
	private PopupWindow pwNewFeature;
	private PopupWindow pwAppRating;

	/**
	 * The receiver resets the connection, playlist and library buttons to their default drawables
	 * whenever the connection ends. The equalizer button is never changed there.
	 */
	private ImageButton m_ButtonConnection;
	private ImageButton m_ButtonPlaylist;
	private ImageButton m_ButtonLibrary;
	private ImageButton m_ButtonEqualizer;
	
	// Service object
	private Intent m_IntentService;
	/**
	 * Starts from the service's state: 1 while connected, else 2, which holds back the state-4
	 * alert in the receiver. When the activity is recreated, it is restored from the saved bundle
	 * with a default of 0.
	 */
	private int m_LastConnectionState = SocketService.socketConnected ? 1 : 2;
	
	/**
	 * Becomes true once the rating logic has run in this instance. Until then, each registration
	 * success can advance the counter.
	 */
	private boolean m_AppRatedQueryAskedAlready = false;
	/**
	 * These are read from preferences only on a fresh onCreate and from the bundle on recreation.
	 * The popup listeners write preferences but not these fields.
	 */
	private boolean m_AppRated;
	private boolean m_AppSendComments;
	private boolean m_AppNewer;
	/**
	 * Drives the rating prompt. The prompt shows when the counter is above 0 and even, and the
	 * counter is then incremented, wrapping from 51 to 1. Example: 0 gives no prompt and becomes
	 * 1, 1 becomes 2, 2 prompts and becomes 3, and 50 prompts and becomes 51, which resets to 1.
	 */
	private long m_AppRatingQueryCounter;
						
	private View.OnClickListener Popup_Hello_App_Ok_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwHello.dismiss();			
       }
	};
	
	private View.OnClickListener Popup_NewFeatures_App_Ok_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwNewFeature.dismiss();			
       }
	};
	
	/**
	 * "Never" persists AppRated=true. The next fresh onCreate loads it into m_AppRated, and from
	 * then on the counter branch is skipped.
	 */
	private View.OnClickListener Popup_Rating_App_Never_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwAppRating.dismiss();			
       	// Save preferences
			SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putBoolean("AppRated", true);
	    	editor.commit();
       }
	};
	
	/**
	 * "Later" only dismisses. The counter was already advanced past the even value, so the next
	 * prompt comes two counted registrations later, for example at 4 after a prompt at 2.
	 */
	private View.OnClickListener Popup_Rating_App_Later_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwAppRating.dismiss();			
       }
	};
	
	/**
	 * Persists AppRated like "Never" and also opens the store page through an ACTION_VIEW intent.
	 */
	private View.OnClickListener Popup_Rating_App_Rate_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwAppRating.dismiss();			
       	// Save preferences
			SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putBoolean("AppRated", true);
	    	editor.commit();
	    	
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=velmeVan.com"));
			startActivity(intent);
       }
	};
	
	/**
	 * Sets AppSendComments, not AppRated, so the counter keeps running and the rating prompt can
	 * return. It then offers a chooser of send apps with the recipient and subject filled in.
	 */
	private View.OnClickListener Popup_Rating_App_Comments_Button_Click_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			pwAppRating.dismiss();			
       	// Save preferences
			SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putBoolean("AppSendComments", true);
	    	editor.commit();
	    	
	    	Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@remote-control.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Comment to your app: Music Remote Control");
			startActivity(Intent.createChooser(i, "Select email application."));
       }
	};
	
	/**
	 * Inflates the hello layout and shows it centred as a focusable popup, 100 px smaller than the
	 * layout's reported width and height. Any exception is swallowed and printed only when
	 * Helper.LOG is set.
	 */
	private void initiatePopupWindowHello() {
    	try {
    		// We need to get the instance of the LayoutInflater first
    	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	    View layout = inflater.inflate(R.layout.hello,
    	                                   (ViewGroup) findViewById(R.id.hello));
    	    pwHello = new PopupWindow(layout, layout.getWidth()-100, layout.getHeight()-100, true);
    	    pwHello.showAtLocation(layout, Gravity.CENTER, 0, 0);
    	    
    	    Button okButton = (Button) layout.findViewById(R.id.helloOkButton);

        	okButton.setOnClickListener(this.Popup_Hello_App_Ok_Button_Click_Listener);
    	} catch(Exception e) {
    		if(Helper.LOG) {
    			e.printStackTrace();
    		}    		
    	} // end try
    } // end initiatePopupWindowHello
	
	/**
	 * Fills one TextView per release key with the text from Helper.getHistoryLog, then shows the
	 * layout centred.
	 */
	private void initiatePopupWindowNewFeature() {
    	try {
    		// We need to get the instance of the LayoutInflater first
    	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	    View layout = inflater.inflate(R.layout.history,
    	                                   (ViewGroup) findViewById(R.id.history));
    	    
    	    TextView history174 = (TextView) layout.findViewById(R.id.textViewContent_1_7_4);
    	    history174.setText(Helper.getHistoryLog("1.7.4"));
    	    
    	    TextView history172 = (TextView) layout.findViewById(R.id.textViewContent_1_7_2);
    	    history172.setText(Helper.getHistoryLog("1.7.2"));
    	    
    	    TextView history171 = (TextView) layout.findViewById(R.id.textViewContent_1_7_1);
    	    history171.setText(Helper.getHistoryLog("1.7.1"));
    	    
    	    TextView history17 = (TextView) layout.findViewById(R.id.textViewContent_1_7);
    	    history17.setText(Helper.getHistoryLog("1.7"));
    	    
    	    TextView history16 = (TextView) layout.findViewById(R.id.textViewContent_1_6);
    	    history16.setText(Helper.getHistoryLog("1.6"));
    	    
    	    TextView history14 = (TextView) layout.findViewById(R.id.textViewContent_1_4);
    	    history14.setText(Helper.getHistoryLog("1.4"));
    	    
    	    TextView history13 = (TextView) layout.findViewById(R.id.textViewContent_1_3);
    	    history13.setText(Helper.getHistoryLog("1.3"));
    	    
    	    TextView history11 = (TextView) layout.findViewById(R.id.textViewContent_1_1);
    	    history11.setText(Helper.getHistoryLog("1.1"));
    	    
    	    TextView history10 = (TextView) layout.findViewById(R.id.textViewContent_1_0);
    	    history10.setText(Helper.getHistoryLog("1.0"));
    	    
    	    Point pointTemp = Helper.getDisplaySize(getWindowManager().getDefaultDisplay());   
    	    
    	    // Example: a 720x1280 display gives a 700x1260 popup.
    	    pwNewFeature = new PopupWindow(layout, pointTemp.x-20, pointTemp.y-20, true);
    	    pwNewFeature.showAtLocation(layout, Gravity.CENTER, 0, 0);
    	    
    	    // The history layout reuses the helloOkButton id for its OK button, so this lookup
    	    // depends on that id staying the same in both layouts.
    	    Button okButton = (Button) layout.findViewById(R.id.helloOkButton);

        	okButton.setOnClickListener(this.Popup_NewFeatures_App_Ok_Button_Click_Listener);
    	} catch(Exception e) {
    		if(Helper.LOG) {
    			e.printStackTrace();
    		}    		
    	} // end try
    } // end initiatePopupWindowNewFeature
	
	/**
	 * Shows the rating prompt and wires its four buttons to the listeners above. Each listener
	 * dismisses pwAppRating first.
	 */
	private void initiatePopupWindowAppRating() {
    	try {
    		// We need to get the instance of the LayoutInflater first
    	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	    View layout = inflater.inflate(R.layout.popup_rating_app,
    	                                   (ViewGroup) findViewById(R.id.popup_rating_app));
    	    // Sized from the display, as the history popup is: the layout has no size yet.
    	    Point displaySize = Helper.getDisplaySize(getWindowManager().getDefaultDisplay());
    	    // Example: a 720x1280 display gives a 620x1180 popup.
    	    pwAppRating = new PopupWindow(layout, displaySize.x-100, displaySize.y-100, true);
    	    pwAppRating.showAtLocation(layout, Gravity.CENTER, 0, 0);
    	    
    	    Button neverButton = (Button) layout.findViewById(R.id.popupRatingAppNeverButton);
    	    neverButton.setOnClickListener(this.Popup_Rating_App_Never_Button_Click_Listener);
    	    
    	    Button laterButton = (Button) layout.findViewById(R.id.popupRatingAppLaterButton);
    	    laterButton.setOnClickListener(this.Popup_Rating_App_Later_Button_Click_Listener);
    	    
    	    Button rateButton = (Button) layout.findViewById(R.id.popupRatingAppRateButton);
    	    rateButton.setOnClickListener(this.Popup_Rating_App_Rate_Button_Click_Listener);
    	    
    	    Button commentsButton = (Button) layout.findViewById(R.id.popupRatingAppCommentsButton);
    	    commentsButton.setOnClickListener(this.Popup_Rating_App_Comments_Button_Click_Listener);
    	    
    	} catch(Exception e) {
    		if(Helper.LOG) {
    			e.printStackTrace();
    		}    		
    	} // end try
    } // end initiatePopupWindowAppRating

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // requestCode is not checked, so any child activity returning RESULT_FIRST_USER closes this
      // screen. Settings is started with request code 0.
      if (resultCode == RESULT_FIRST_USER) {
        finish();
      }
    }
		
	/**
	 * mIsBound turns true as soon as bindService is called. mService stays null until
	 * onServiceConnected runs, so every send checks both.
	 */
	boolean mIsBound;
	Messenger mService = null;
	/**
	 * Passed as replyTo on every message so the service can answer this client. Replies are
	 * handled by IncomingHandler on the main thread, where this field is created.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Handles the service's replies. Only registration success does any work; MSG_PLAYBACK_STATE
	 * is ignored, and other codes go to the base Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED:
				// Check if we have already a Hello popup if not open it
				boolean dontShowRatingDialog = getIntent().getBooleanExtra("NO_RATING", false);
				if(dontShowRatingDialog == false)
				{ 						
					SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);												
					if(sharedPreferences == null)
					{
						// No shared preferences
						initiatePopupWindowHello();
					}
					else if(sharedPreferences != null)
					{
						// Check version and compare to actual one	
						String oldVersion = sharedPreferences.getString("VERSION", "Version"); 
						String versionName = "Version";
						int versionCode = 10;
						// The stored default of 4 and the fallback of 10 differ, so a device with
						// no stored code always counts as changed.
						int oldVersionCode = sharedPreferences.getInt("VersionCode", 4);
						try 
						{
							versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							Log.i("versionCode", Integer.toString(versionCode));
						} 
						catch (NameNotFoundException e) 
						{							
							if(Helper.LOG) {
								e.printStackTrace();
							} 							   														
						}
						
						// A first run or an upgrade shows the history popup and stores the current
						// name and code. m_AppRatedQueryAskedAlready stays false on this path, so
						// the counter is not touched until a later registration success finds the
						// versions equal.
						if(oldVersion.compareTo("Version") == 0 || oldVersion.compareTo(versionName) != 0 || oldVersionCode != versionCode)
						{
							// Something is not equal
							initiatePopupWindowNewFeature();
							
							// Save preferences
					    	SharedPreferences.Editor editor = sharedPreferences.edit();
					    	editor.putString("VERSION", versionName);
							editor.putInt("VersionCode", versionCode);
					    	editor.commit();
						}
						// Check if we already asked for feedback in this session
						else if(m_AppRatedQueryAskedAlready == false)
						{
							Log.i("m_AppRated", Boolean.toString(m_AppRated));
							Log.i("m_AppRatingQueryCounter", Long.toString(m_AppRatingQueryCounter));
							if(m_AppRated == false)
							{
								// Runs only while the app is unrated. See m_AppRatingQueryCounter
								// for how the prompt value is chosen.
								if(m_AppRatingQueryCounter > 0 && m_AppRatingQueryCounter % 2 == 0)
								{
									// App rating window
									initiatePopupWindowAppRating();
								}
								
								m_AppRatingQueryCounter++;
								if(m_AppRatingQueryCounter == 51)
								{
									m_AppRatingQueryCounter = 1;
								}
						    	// Only the counter is written here. AppRated is written by the
						    	// popup buttons, never by this branch.
						    	SharedPreferences.Editor editor = sharedPreferences.edit();
						    	editor.putLong("AppRatingQueryCounter", m_AppRatingQueryCounter);
						    	
				    			if(oldVersion.compareTo("Version") == 0)
								{
				    				editor.putString("VERSION", versionName);
								}
						    	editor.commit();
							}
							else if(m_AppRated == true)
							{										
								// If it's the first start after an upgrade
								if(oldVersion.compareTo("Version") == 0 || oldVersion.compareTo(versionName) != 0)
								{
									m_AppRatingQueryCounter = 2;
									
									// Save preferences
							    	SharedPreferences.Editor editor = sharedPreferences.edit();
							    	editor.putBoolean("AppRated", false);
							    	editor.putBoolean("AppSendComments", false);
							    	editor.putBoolean("AppNewer", true);
							    	editor.putLong("AppRatingQueryCounter", m_AppRatingQueryCounter);
							    	editor.commit();
								}
							}
							
							// This is set once per activity instance and carried through
							// onSaveInstanceState. A rotation or a second MSG_REGISTER_CLIENT_SUCCEEDED therefore
							// neither advances the counter again nor reopens the popup.
							m_AppRatedQueryAskedAlready = true;
						}
					}
				}
				
				// Request synchronization
				Message msgSync = Message.obtain(null, SocketService.MSG_SYNCHRONIZE);
				// Sent on every registration success, whether or not a popup was shown.
				msgSync.replyTo = mMessenger;
				try {
					mService.send(msgSync);
				} catch (RemoteException e) {
					if(Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_SYNCHRONIZE: ", e.toString());
					}
				}
				
				break;
			case SocketService.MSG_PLAYBACK_STATE:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * The service is created if needed. mIsBound is set right away, before the connection callback
	 * runs.
	 */
	void doBindService() {
		bindService(m_IntentService, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Tells the service to drop this client before unbinding. A RemoteException is ignored because
	 * unbinding must still happen. A second call does nothing while mIsBound is false.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// Unregister this controller
					Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// nothing has happened here
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * On connect, wraps the binder in a Messenger and registers this client. The service's
	 * MSG_REGISTER_CLIENT_SUCCEEDED reply then drives IncomingHandler. A failed registration is
	 * ignored silently.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);

			try {
				// Register this controller
				Message msg = Message.obtain(null, SocketService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// mIsBound stays true here, but the null mService makes every guarded send skip.
			mService = null;
		}
	};

	@Override
	protected void onPause() {
		// Mirrors onResume: the receiver and the binding exist only while the activity is resumed.
		unregisterReceiver(mIntentReceiver);
		doUnbindService();

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Check if onResume is called due to a finish order or not
		if(getIntent().getBooleanExtra("finishApplication", false) == true)
		{
			finish();
		}
		
		// Register for all intents we need:
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
		intentToReceiveFilter.addAction(SocketService.TRACK_UPDATE);
		// Passing mHandler makes onReceive run on the main thread, where the button images and
		// dialogs can be touched.
		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);

		// Bind to service
		doBindService();

		// Disable transition animation
		overridePendingTransition(0, 0);
		
		// Rebuilds the action-bar menu so onPrepareOptionsMenu shows the current connection state.
		supportInvalidateOptionsMenu(); 

		super.onResume();
	}

	private final Handler mHandler = new Handler();

	/**
	 * Maps service connection codes to UI reactions: 1 connected, 2 or 3 closed, 33 server
	 * unreachable, 4 broken, and 5 closed by the server. Any other value changes nothing but is
	 * still recorded.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SocketService.SERVICE_UPDATE)) {
				// A missing extra defaults to 2 and is handled as a closed connection.
				int connectionState = intent.getIntExtra("CONNECTION", 2);
				if (connectionState == 1)
				{										
					// Connection established
					Toast.makeText(MainActivity.this, "A connection has been established.", Toast.LENGTH_LONG).show();
					
					supportInvalidateOptionsMenu();
				}					
				else if (connectionState == 2 || connectionState == 3)
				{
					// Connection closed
					m_ButtonConnection.setImageResource(R.drawable.remote_control);	
					m_ButtonPlaylist.setImageResource(R.drawable.playlist);	
					m_ButtonLibrary.setImageResource(R.drawable.database);	
					
					// Reset modification stuff
					SocketService.m_PlaylistModified = true;
					
					Toast.makeText(MainActivity.this, "Connection closed.", Toast.LENGTH_LONG).show();
					
					supportInvalidateOptionsMenu();
				}
				else if (connectionState == 33)
				{
					// Server not reachable
					m_ButtonConnection.setImageResource(R.drawable.remote_control);	
					m_ButtonPlaylist.setImageResource(R.drawable.playlist);	
					m_ButtonLibrary.setImageResource(R.drawable.database);	
					
					// Reset modification stuff
					SocketService.m_PlaylistModified = true;
					
					supportInvalidateOptionsMenu();
					
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Connection Alert");

					// Used for the message when preferences lack the keys; preference values
					// replace them below.
					String _port = "2000"; // Set default port
					String _IP = "10.0.2.2"; // Same here						
					
					// Read connection settings from preferences
					SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
					if (sharedPreferences != null) {
						_IP = sharedPreferences.getString("IP", "10.0.2.2");
						_port = sharedPreferences.getString("Port", "2000");	
					}					
					
					alertDialog.setMessage("Couldn't establish a connection! Server is not running!\nPlease check IP " + _IP + " and Port " + _port + " .");
					// The OK button only closes the dialog.
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {								
						}
					});
					alertDialog.show();
				}	
				else if (connectionState == 4 && m_LastConnectionState != 2)
				{
					// Connection broken
					m_ButtonConnection.setImageResource(R.drawable.remote_control);	
					m_ButtonPlaylist.setImageResource(R.drawable.playlist);	
					m_ButtonLibrary.setImageResource(R.drawable.database);	
					
					// Reset modification stuff
					SocketService.m_PlaylistModified = true;
					
					supportInvalidateOptionsMenu();
					
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle("Connection Alert");
					alertDialog.setMessage("Connection has been broken!");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	
						}
					});
					alertDialog.show();
				}
				else if (connectionState == 5)
				{
					// Connection closed by server
					m_ButtonConnection.setImageResource(R.drawable.remote_control);	
					m_ButtonPlaylist.setImageResource(R.drawable.playlist);	
					m_ButtonLibrary.setImageResource(R.drawable.database);	
					
					// Reset modification stuff
					SocketService.m_PlaylistModified = true;
					
					supportInvalidateOptionsMenu();
					
					Toast.makeText(MainActivity.this, "Connection has been closed by Server!", Toast.LENGTH_LONG).show();
				}
				// Every state but 4 is recorded. The state-4 "broken" alert above is suppressed
				// while the recorded state is 2, the user's own disconnect.
				if (connectionState != 4)
					m_LastConnectionState = connectionState;
			}
		}
	};

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("m_AppRatedQueryAskedAlready", m_AppRatedQueryAskedAlready);
		outState.putBoolean("m_AppRated", m_AppRated);
		outState.putBoolean("m_AppSendComments", m_AppSendComments);
		outState.putBoolean("m_AppNewer", m_AppNewer);
		outState.putLong("m_AppRatingQueryCounter", m_AppRatingQueryCounter);
		outState.putInt("LAST_CONNECTION_STATE", m_LastConnectionState);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// called once the activity is created, previous state as parameter
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_start);

		
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Home");
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
		
		// Screen size is stored statically in SocketService for use elsewhere. These Display
		// getters are deprecated, which is what the annotation on onCreate covers.
		SocketService.ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		SocketService.ScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Activate fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_IntentService = new Intent(this, SocketService.class);
		// The service is started as well as bound, so it keeps running after onPause unbinds.
		startService(m_IntentService);

		// On first start load the preferences
		if(savedInstanceState == null)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);												
			if (sharedPreferences != null) {					
				Helper.LOG = sharedPreferences.getBoolean("LogError", false);	
				m_AppRated = sharedPreferences.getBoolean("AppRated", false);	
				m_AppSendComments = sharedPreferences.getBoolean("AppSendComments", false);	
				m_AppRatingQueryCounter = sharedPreferences.getLong("AppRatingQueryCounter", 0);
				m_AppNewer = sharedPreferences.getBoolean("AppNewer", false);	
			}			
		}
		// Restore saved states
		else
		{
			// Restore value of members from saved state
			m_AppRatedQueryAskedAlready = savedInstanceState.getBoolean("m_AppRatedQueryAskedAlready");
			m_AppRated = savedInstanceState.getBoolean("m_AppRated");
			m_AppSendComments = savedInstanceState.getBoolean("m_AppSendComments");
			m_AppNewer = savedInstanceState.getBoolean("m_AppNewer");
			m_AppRatingQueryCounter = savedInstanceState.getLong("m_AppRatingQueryCounter");
			// After recreation without a saved value, 0 replaces the initializer, so a following
			// state-4 update does raise the alert.
			m_LastConnectionState = savedInstanceState.getInt("LAST_CONNECTION_STATE", 0);
		}
		
		m_ButtonConnection = (ImageButton) findViewById(R.id.ImageButtonConnection);
		m_ButtonConnection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), VelmeVanActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		// Playlist button
		m_ButtonPlaylist = (ImageButton) findViewById(R.id.ImageButtonPlaylist);
		m_ButtonPlaylist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The playlist is requested only while bound and connected to the service, yet
				// PlaylistActivity opens in every case. Clearing the shared adapter first drops
				// the old entries before the new playlist is requested.
				if (SocketService.m_PlaylistModified) {
					if (mIsBound&&mService!=null) {
						SocketService.m_PlaylistEntryAdapter.clear();
						// Request the playlist
						Message msgGetPL = Message.obtain(null, SocketService.MSG_GET_PLAYLIST);
						msgGetPL.replyTo = mMessenger;
						try {
							try {
								mService.send(msgGetPL);
							} catch (RemoteException e) {
								if(Helper.LOG) {
									e.printStackTrace();
									Log.v("Couldn't send message MSG_GET_PLAYLIST: ", e.toString());
								} 
							}
						} catch (Exception e) {
							if(Helper.LOG) {
								e.printStackTrace();
							}
						}
					}
				}

				Intent i = new Intent(getApplicationContext(), PlaylistActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				Bundle b = new Bundle();
				b.putString("Title", SocketService.m_CurrentTitle);
				b.putString("Artist", SocketService.m_CurrentArtist);
				b.putString("Album", SocketService.m_CurrentAlbum);
				b.putString("Year", SocketService.m_CurrentYear);
				// Rating and length travel as strings and the track number as an int. The receiver
				// must read them back with matching types.
				b.putString("Rating", String.valueOf(SocketService.m_CurrentRating));
				b.putString("Length", String.valueOf(SocketService.m_CurrentLength));
				b.putInt("Track", SocketService.m_ActiveTrackNumber);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);

				i.putExtras(b);
				startActivity(i);
			}
		});

		// Library button
		m_ButtonLibrary = (ImageButton) findViewById(R.id.ImageButtonFolder);
		m_ButtonLibrary.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LibraryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				Bundle b = new Bundle();
				b.putString("Title", SocketService.m_CurrentTitle);
				b.putString("Artist", SocketService.m_CurrentArtist);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
				
				i.putExtras(b);
				startActivity(i);
			}
		});

		// Equalizer button
		m_ButtonEqualizer = (ImageButton) findViewById(R.id.ImageButtonEqualizer);
		m_ButtonEqualizer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), EqualizerActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem connectionItem = menu.findItem(R.id.actionbar_connection);

        if(connectionItem!=null) {
		
            if(SocketService.socketConnected){
                connectionItem.setTitle("Disconnect");
                connectionItem.setIcon(R.drawable.connection);
            } else {
                connectionItem.setTitle("Connect");
                connectionItem.setIcon(R.drawable.connection_off);
            }
        }

        return super.onPrepareOptionsMenu(menu);    
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.actionbar_menu, menu);
        // Returning true makes the menu visible.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Handle item selection
        switch (item.getItemId()) {
            case Menu.NONE: // not handled
                break;
            case R.id.actionbar_connection:
            	// arg1: 1 = connect, 0 = disconnect
            	if(SocketService.socketConnected){
            		// Nothing is sent while unbound. The menu label changes only after the service
            		// broadcasts a new state and the receiver invalidates the menu.
            		if (mIsBound&&mService!=null) {
            			try {
            				Message msg = Message.obtain(null, SocketService.MSG_CONNECT, 0, 0);
            				msg.replyTo = mMessenger;
            				mService.send(msg);
            			} catch (RemoteException e) {
            				e.printStackTrace();
            				Log.v("Couldn't send message CONNECT: ", e.toString());
            			}
            		}
                }else {
                    if (mIsBound&&mService!=null) {
                        try {
                            Message msg = Message.obtain(null, SocketService.MSG_CONNECT, 1, 0);
                            msg.replyTo = mMessenger;
                            mService.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Log.v("Couldn't send message CONNECT: ", e.toString());
                        }
                    }
                }
            	ret = true;
                break;
            case R.id.actionbar_preferences:
                Intent i = new Intent(getApplicationContext(),SettingsActivity.class);
                startActivityForResult(i,0);
                ret = true;
                break;
            case R.id.actionbar_exit:
            	// Relaunches this activity with CLEAR_TOP, which removes activities above it. The
            	// finishApplication extra is seen in onResume through getIntent(), which then
            	// calls finish().
            	Intent k = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				k.putExtra("finishApplication", true);
				startActivity(k);
                ret = true;
                break;
            case android.R.id.home:
                // Home behaves exactly like exit.
                Intent j = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				j.putExtra("finishApplication", true);
				startActivity(j);
                ret = true;
                break;
            default:
                // Unknown items are reported as handled, so the base class never sees them.
                ret = true;
                break;
        }

        return ret;
    }
	
	// tap on phone hard buttons
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	     // Volume keys are consumed on both down and up, so the device volume never changes while
	     // this screen has focus. Only ACTION_DOWN changes the remote volume, and auto-repeat
	     // sends further ACTION_DOWN events, so holding a key keeps stepping it.
	     boolean ret = true;
	     int action = event.getAction();
	     int keyCode = event.getKeyCode();
	     switch (keyCode) {
	         case KeyEvent.KEYCODE_VOLUME_UP:
	             if (action == KeyEvent.ACTION_DOWN) {
	                 // Up passes false and down passes true; changeVolume's flag means the
	                 // opposite of "up".
	                 SocketService.changeVolume(false);
	             }
	             ret = true;
	             break;
	         case KeyEvent.KEYCODE_VOLUME_DOWN:
	             if (action == KeyEvent.ACTION_DOWN) {
	                 SocketService.changeVolume(true);
	             }
	              ret = true;
	             break;
	         default:
	             ret = super.dispatchKeyEvent(event);
	             break;
	     }

	     return ret;
	}
}
