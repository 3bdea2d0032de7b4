package velmeVan.com;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/*	-------------------------------
 * 	|	class SettingsActivity		|
 * 	-------------------------------	*/
public class SettingsActivity extends SherlockActivity{

	// Class properties.
	boolean mIsBound;
	Messenger mService = null;
	/**
	 * This Messenger is passed as replyTo on every message to the service, so replies reach
	 * IncomingHandler on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	private int m_SyncedCount = 0;
	
	private LinearLayout m_LayoutDummy;
	
	private TextView m_TextView_AppVersion;
	private TextView m_TextView_IP;
	private TextView m_TextView_Port;
	private TextView m_TextView_MusicPlayer;
	private TextView m_TextView_MusicPlayerVersion;
	private TextView m_TextView_SyncLibrary;
	
	private CheckBox m_CheckBox_CatchCover;
	private CheckBox m_CheckBox_LogError;
	private CheckBox m_CheckBox_AppPro;
	
	private Button	m_Button_SyncLibrary;
	private Button	m_Button_SyncLibraryReset;
	private Button m_ButtonHelp;
	private Button m_ButtonHistoryLog;
	
	private ProgressBar m_ProgressBarSyncLibrary;
	
	private PopupWindow pwNewFeature;
	
	private boolean m_Modified_IP;
	private boolean m_Modified_Port;
	
	SharedPreferences m_sharedPreferences;
	
	/**
	 * This listener dismisses only the most recent popup, because pwNewFeature is overwritten each
	 * time the history button is clicked.
	 */
	private OnClickListener Popup_NewFeatures_App_Ok_Button_Click_Listener = new OnClickListener() {
		public void onClick(View v) {
			pwNewFeature.dismiss();
			
		} // END method onClick()
	};// END OnClickListener()	

	
	// Methods.
	private void initiatePopupWindowNewFeature(){
		try{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.history,(ViewGroup) findViewById(R.id.history));
			
			TextView history174 = (TextView)layout.findViewById(R.id.textViewContent_1_7_4);
			history174.setText(Helper.getHistoryLog("1.7.4"));
			
			TextView history172 = (TextView)layout.findViewById(R.id.textViewContent_1_7_2);
			history172.setText(Helper.getHistoryLog("1.7.2"));
			
			TextView history171 = (TextView)layout.findViewById(R.id.textViewContent_1_7_1);
			history171.setText(Helper.getHistoryLog("1.7.1"));
			
			TextView history17 = (TextView)layout.findViewById(R.id.textViewContent_1_7);
			history17.setText(Helper.getHistoryLog("1.7"));
			
			TextView history16 = (TextView)layout.findViewById(R.id.textViewContent_1_6);
			history16.setText(Helper.getHistoryLog("1.6"));
			
			TextView history14 = (TextView)layout.findViewById(R.id.textViewContent_1_4);
			history14.setText(Helper.getHistoryLog("1.4"));
			
			TextView history13 = (TextView)layout.findViewById(R.id.textViewContent_1_3);
			history13.setText(Helper.getHistoryLog("1.3"));
			
			TextView history11 = (TextView)layout.findViewById(R.id.textViewContent_1_1);
			history11.setText(Helper.getHistoryLog("1.1"));
			
			TextView history10 = (TextView)layout.findViewById(R.id.textViewContent_1_0);
			history10.setText(Helper.getHistoryLog("1.0"));

			
			Point pointSize = new Point(0, 0);
			Display display = getWindowManager().getDefaultDisplay();
			Point pointTemp = Helper.getDisplaySize(display);
			// The popup is 20 pixels smaller than the display in each direction. For example, an
			// 800x480 display gives a 780x460 popup.
			pointSize.set(pointTemp.x - 20, pointTemp.y - 20);
		
			// A focusable popup takes touches and the back key while it is shown.
			pwNewFeature = new PopupWindow(layout,pointSize.x,pointSize.y,true);
			pwNewFeature.showAtLocation(layout, Gravity.CENTER, 0, 0);
			
			Button okButton = (Button) layout.findViewById(R.id.helloOkButton);
			okButton.setOnClickListener(Popup_NewFeatures_App_Ok_Button_Click_Listener);
		} // END try
		catch(Exception e){
			if(Helper.LOG) e.printStackTrace();
		}
	} // END initiatePopupWindowNewFeature().
	
	
	void doBindService() {
		// Flags 0 means no BIND_AUTO_CREATE, so this binds only to a SocketService that is already
		// running. mIsBound is set to true whatever bindService returns, so doUnbindService will
		// still call unbindService later.
		bindService(new Intent(this, SocketService.class), mConnection, 0);
		mIsBound = true;
		
	} // END doBindService().
	
	
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// MSG_UNREGISTER_CLIENT with PreferenceActivityEnabled false is the counterpart
					// of MSG_REGISTER_CLIENT with true, sent in onServiceConnected. It is sent only while
					// mService is set, so after a crash the service gets no "disabled" notice.
					Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					Bundle b = new Bundle();
					b.putBoolean("PreferenceActivityEnabled", false);
					// Put the flag into a Bundle and set the Bundle as the
					// data in the Message.
					msg.setData(b);
					mService.send(msg);
				} // END try
				catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				} // END catch
				
			} // END if (mService != null)
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
			
		} // END if (mIsBound)
		
	} // END doUnbindService().
	
	
	@Override
	protected void onDestroy() {
		if(pwNewFeature != null)
			pwNewFeature.dismiss();
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
		// Passing mHandler makes onReceive run on the main thread, so it can touch views and call
		// doUnbindService. The receiver must be unregistered in onPause, which pairs with this
		// call.
		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
		
		doBindService();
		// Passing zero resources turns off the transition animation.
		overridePendingTransition(0, 0);
		
		// Moving focus to the dummy layout keeps the IP and Port fields from taking focus and
		// raising the keyboard when the screen returns.
		m_TextView_IP.clearFocus();
		m_TextView_Port.clearFocus();
		m_LayoutDummy.requestFocus();
		
		super.onResume();
		
	} // END method onResume().


	@Override
	protected void onPause() {
		// This must stay paired with registerReceiver in onResume. Unregistering a receiver that
		// is not registered throws.
		unregisterReceiver(mIntentReceiver);
		
		doUnbindService();
		
		// The key listeners set these flags for any key except Enter. Saving here keeps edits the
		// user never confirmed with Enter.
		if(m_Modified_IP){
			SharedPreferences.Editor editor = m_sharedPreferences.edit();
			editor.putString("IP",m_TextView_IP.getEditableText().toString());
			editor.commit();
			m_Modified_IP = false;
		} // END if
		
		if(m_Modified_Port){
			SharedPreferences.Editor editor = m_sharedPreferences.edit();
			editor.putString("Port",m_TextView_Port.getEditableText().toString());
			editor.commit();
			m_Modified_Port = false;
		} // END if
		
		super.onPause();
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.preferences);
		
		final com.actionbarsherlock.app.ActionBar ab = getSupportActionBar();
        ab.setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		
		m_Modified_IP = false;
		m_Modified_Port = false;
		
		// Make our activity a fullscreen activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The keyboard stays hidden when the screen opens, even though it holds text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		m_LayoutDummy 				= (LinearLayout) findViewById(R.id.linearLayout_focusDummy);
		m_TextView_AppVersion 		= (TextView) findViewById(R.id.textView_App_Version_Value);
		
	    try
	    {
	        // If the package lookup fails, the version field keeps its text from the layout.
	        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        m_TextView_AppVersion.setText(versionName);
	    }
	    catch (NameNotFoundException e)
	    {
	    	if(Helper.LOG) e.printStackTrace();
	    }
		m_TextView_IP 				= (TextView) findViewById(R.id.editText_IP);
		m_TextView_Port 			= (TextView) findViewById(R.id.editText_Port);
		m_CheckBox_CatchCover		= (CheckBox)findViewById(R.id.preferences_CatchCoverCheckBox);
		m_CheckBox_LogError			= (CheckBox)findViewById(R.id.preferences_LogErrorCheckBox);
		m_CheckBox_AppPro			= (CheckBox)findViewById(R.id.preferences_AppProCheckBox);
		
		m_TextView_MusicPlayer 		= (TextView) findViewById(R.id.textView_Music_Player_Name);
		m_TextView_MusicPlayerVersion = (TextView) findViewById(R.id.textView_Music_Player_Version_Name);
		
		m_TextView_SyncLibrary		= (TextView) findViewById(R.id.textView_SyncLibrary_DateValue);
		
		m_Button_SyncLibrary		= (Button) findViewById(R.id.button_SyncLibrary);
		m_Button_SyncLibraryReset	= (Button) findViewById(R.id.button_SyncLibraryReset);
		m_ProgressBarSyncLibrary	= (ProgressBar) findViewById(R.id.progressBarSyncLibrary);
		
		m_ButtonHistoryLog 			= (Button) findViewById(R.id.button_HistoryLogLibrary);
		
		// This box only mirrors Helper.PRO_VERSION. It is disabled so the user cannot change it.
		m_CheckBox_AppPro.setChecked(Helper.PRO_VERSION);
		m_CheckBox_AppPro.setEnabled(false);
		
		// The same preference file name is used again in IncomingHandler.
		m_sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);

		if (m_sharedPreferences != null){
			m_TextView_IP.setText(m_sharedPreferences.getString("IP","127.0.0.1"));
			m_TextView_Port.setText(m_sharedPreferences.getString("Port","2000"));
			
			m_TextView_MusicPlayer.setText(m_sharedPreferences.getString("MusicPlayer","MediaMonkey"));
			m_TextView_MusicPlayerVersion.setText(m_sharedPreferences.getString("MusicPlayerVersion","4.x"));
			
			m_CheckBox_CatchCover.setChecked(m_sharedPreferences.getBoolean("CatchCover",true));
			m_CheckBox_LogError.setChecked(m_sharedPreferences.getBoolean("LogError",false));
			
			m_TextView_SyncLibrary.setText(m_sharedPreferences.getString("SyncLibraryDate",""));
			m_SyncedCount = m_sharedPreferences.getInt("SyncedCount", 0);
		} // END if
		
		m_ButtonHistoryLog.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				initiatePopupWindowNewFeature();
				
			} // END method onClick().
			
		});// END setOnClickListener().
		
		m_Button_SyncLibrary.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Nothing is sent before the service connection has arrived.
				if(mService == null)
					return;
				// Ask the service to synchronize the library.
				Message msgSynchronizeLibrary = Message.obtain(null, SocketService.MSG_SYNCHRONIZE_LIBRARY);
				msgSynchronizeLibrary.replyTo = mMessenger;
				
				try {
					mService.send(msgSynchronizeLibrary);
					m_ProgressBarSyncLibrary.setVisibility(View.VISIBLE);
					m_Button_SyncLibraryReset.setVisibility(View.GONE);
				} // END try.
				catch (RemoteException e) {
					if(Helper.LOG){
						e.printStackTrace();
						Log.v("Couldn't send message MSG_SYNCHRONIZE_LIBRARY: ", e.toString());
					}
				} // END catch.
				
			} // END onClick.
			
		});// END setOnClickListener().
		
		m_Button_SyncLibraryReset.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The stored count is read again here, so syncs made on this visit count too.
				// In the pro version the limit never applies.
				m_SyncedCount = m_sharedPreferences.getInt("SyncedCount", 0);
				if(!Helper.PRO_VERSION && m_SyncedCount >= 3){
					Toast.makeText(SettingsActivity.this, "Free version allows syncing the library only 3 times!", Toast.LENGTH_SHORT).show();
				} // END if
				else{
					SocketService.resetLibrarySync();
					SharedPreferences.Editor editor = m_sharedPreferences.edit();
					editor.putString("SyncLibraryDate","");
					editor.commit();
					m_TextView_SyncLibrary.setText("");
				} // END else
			} // END onClick.
			
		});// END setOnClickListener().
		
		
		m_TextView_IP.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN counts. Enter saves at once, hides the keyboard and consumes
				// the key. Any other key marks the field for saving in onPause and returns false,
				// so the text field still handles it.
				if((event.getAction() == KeyEvent.ACTION_DOWN)){
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						SharedPreferences.Editor editor = m_sharedPreferences.edit();
						editor.putString("IP",m_TextView_IP.getEditableText().toString());
						editor.commit();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_TextView_IP.getWindowToken(), 0);
						m_TextView_IP.clearFocus();
						return true;
					}  // END if(keyCode == KeyEvent.KEYCODE_ENTER).
					m_Modified_IP = true;
				} // END if((event.getAction() == KeyEvent.ACTION_DOWN)).
				return false;
			}
		});// END m_TextView_IP.setOnKeyListener(new OnKeyListener().
		
		m_TextView_Port.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// This handler follows the same rule as the IP field, applied to the Port field
				// and the Port preference key.
				if((event.getAction() == KeyEvent.ACTION_DOWN)){
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						SharedPreferences.Editor editor = m_sharedPreferences.edit();
						editor.putString("Port",m_TextView_Port.getEditableText().toString());
						editor.commit();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_TextView_Port.getWindowToken(), 0);
						m_TextView_Port.clearFocus();
						return true;
					}  // END if(keyCode == KeyEvent.KEYCODE_ENTER).
					m_Modified_Port = true;
				} // END if((event.getAction() == KeyEvent.ACTION_DOWN)).
				return false;
			}
		});// END m_TextView_Port.setOnKeyListener(new OnKeyListener().
		
		
		m_CheckBox_CatchCover.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				SharedPreferences.Editor editor = m_sharedPreferences.edit();
				editor.putBoolean("CatchCover", cb.isChecked());
				editor.commit();
				
			} // END method onClick().
			
		});// END OnClickListener().
				
		
		m_CheckBox_LogError.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				SharedPreferences.Editor editor = m_sharedPreferences.edit();
				editor.putBoolean("LogError", cb.isChecked());
				editor.commit();
				// Changing the LogError box switches logging at once for all code that checks
				// Helper.LOG, not only after a restart.
				Helper.LOG = cb.isChecked();
				Log.i("Helper.LOG","Helper.LOG" + Helper.LOG);
			} // END method onClick().
			
		});// END OnClickListener().
		
		
		m_ButtonHelp = (Button)findViewById(R.id.button_Help);
		m_ButtonHelp.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), HelpActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SettingsActivity.this.startActivity(i);
				
			} // END method onClick().
			
		});// END OnClickListener().
		
		
		// The connection state is read once at creation. While connected, the IP and Port fields
		// and both checkboxes are locked and the sync buttons are enabled. Otherwise it is the
		// reverse.
		if(SocketService.socketConnected){
			m_TextView_IP.setEnabled(false);
			m_TextView_Port.setEnabled(false);
			
			m_TextView_IP.setTextColor(getResources().getColor(R.color.white));
			m_TextView_Port.setTextColor(getResources().getColor(R.color.white));
			
			m_CheckBox_CatchCover.setEnabled(false);
			m_CheckBox_LogError.setEnabled(false); 
			
			m_Button_SyncLibrary.setEnabled(true);
			m_Button_SyncLibraryReset.setEnabled(true);
		} // END if(SocketService.socketConnected).
		else{
			m_TextView_IP.setEnabled(true);
			m_TextView_Port.setEnabled(true);
			
			m_TextView_IP.setTextColor(getResources().getColor(R.color.ActiveColor));
			m_TextView_Port.setTextColor(getResources().getColor(R.color.ActiveColor));
			
			m_CheckBox_CatchCover.setEnabled(true);
			m_CheckBox_LogError.setEnabled(true);
			
			m_Button_SyncLibrary.setEnabled(false);
			m_Button_SyncLibraryReset.setEnabled(false);
		} // END else
		
	} // END onCreate()
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_menu_settings, menu);
		
		return true;
	} // END method onCreateOptionsMenu().
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// An item without an id (Menu.NONE) is reported as not handled. Every other unmatched item
		// falls to default and is reported as handled.
		if (item.getItemId() == Menu.NONE) {
			return false;
		}
		// Handle item selection.
        switch (item.getItemId()) {
        	case android.R.id.home:
    			this.finish();
    			return true;
    			
    		case R.id.actionbar_exit:
    			// CLEAR_TOP removes this activity from above MainActivity, and the
    			// finishApplication extra is set to true.
    			Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			i.putExtra("finishApplication", true);
    			startActivity(i);
    			return true;

    		default:
                return true;
        } // END switch(item.getItemId()).
		
    } // END method onOptionsItemSelected().
	 
	 
	// Handle volume keys.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean returnValue;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		switch (keyCode) {
			// Both volume keys are consumed on down and up alike, so the system volume never
			// changes here. The service is called on ACTION_DOWN only, and auto-repeat while
			// holding the key sends further down events.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					SocketService.changeVolume(false);
	
				} // END if (event.getAction() == KeyEvent.ACTION_DOWN).

				returnValue = true;
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					SocketService.changeVolume(true);
	
				} // END if (event.getAction() == KeyEvent.ACTION_DOWN).

				returnValue = true;
				break;
				
			default:
				returnValue = super.dispatchKeyEvent(event);
				break;
				
		} // END switch (keyCode).
		
		return returnValue;
		
	} // END method dispatchKeyEvent().
	
	
	private final Handler mHandler = new Handler();
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SocketService.SERVICE_UPDATE)) {
				// Unbind from the service when the connection has been lost.
				int connectionState = intent.getIntExtra("CONNECTION", 2);
				if (connectionState != 1){
					// doUnbindService checks mIsBound, so repeated disconnect broadcasts only
					// unbind once. Later ones just set the flag again.
					doUnbindService();
					if(connectionState == 5){
						Toast.makeText(SettingsActivity.this, "Connection has been closed by Server!", Toast.LENGTH_LONG).show();
					} // END if
					SocketService.m_PlaylistModified = true;
				}
				return;
			}

		} // END method onReceive().

	}; // END BroadcastReceiver mIntentReceiver.
	
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// MSG_REGISTER_CLIENT with PreferenceActivityEnabled true registers this screen with the
				// service. replyTo lets the service answer through IncomingHandler.
				Message msg = Message.obtain(null, SocketService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				
				Bundle b = new Bundle();
				b.putBoolean("PreferenceActivityEnabled", true);
				// Put the flag into a Bundle and set the Bundle as the
				// data in the Message.
				msg.setData(b);
				mService.send(msg);
				
			} // END try
			catch (RemoteException e) {
				// In this case the service has crashed before we could even do anything with it.
			} // END catch
			
		} // END method onServiceConnected().

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected - process crashed.
			mService = null;
		
		} // END method onServiceDisconnected().
		
	}; // END ServiceConnection mConnection.
	
	
	// Handle incoming messages from SocketService.
	class IncomingHandler extends Handler {
		@Override
		
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
				// MSG_REGISTER_CLIENT_SUCCEEDED is received on purpose and ignored, so it does not
				// fall through to super.
				case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED:
					break;
				
				// The sync date is re-read from preferences, not taken from the message. When
				// SYNC_STATE is false, the progress bar stays visible.
				case SocketService.MSG_LIBRARY_SYNC_STATE:{ 
					
					boolean bSyncState = bundle.getBoolean("SYNC_STATE");
					if(bSyncState){
						m_sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
						if (m_sharedPreferences != null){
							m_TextView_SyncLibrary.setText(m_sharedPreferences.getString("SyncLibraryDate",""));
						} // END if
						m_ProgressBarSyncLibrary.setVisibility(View.GONE);
						m_Button_SyncLibraryReset.setVisibility(View.VISIBLE);
					} //END if.					
				}break;
				
				default:
					// Forward any other messages to super.
					super.handleMessage(msg);
					
			} // END switch (msg.what).
			
		} // END method handleMessage().

	} // END class IncomingHandler.

} // END class SettingsActivity.
