/*
 * Shows and edits a remote player's equalizer by exchanging Messenger messages with SocketService.
 * onResume registers a connection broadcast receiver and binds. On connection the activity
 * registers as a client, and the service's success reply makes IncomingHandler request the active
 * flag, the band values and the preset list (and, for player 2, ask for the equalizer window to
 * open). Replies fill the checkbox, eleven seek bars and the preset list, while user moves of a
 * bar go out through sendEqualizerValues scaled to the current player's range. onPause asks player
 * 2 to close the window, unregisters the receiver and unbinds, and static SocketService fields
 * such as m_Player and socketConnected choose the behaviour throughout.
 */
package velmeVan.com;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * UI listeners and IncomingHandler share these fields; the handler is built during field
 * initialisation on the thread that creates the activity, so its replies run on the main looper
 * and may touch views directly.
 */
public class EqualizerActivity extends SherlockFragmentActivity {
	/**
	 * Set as soon as bindService is called, not when the connection arrives, so it can be true
	 * while mService is still null; doUnbindService relies on it to pair exactly one unbindService
	 * with each bind.
	 */
	boolean						mIsBound;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; onPause, doUnbindService,
	 * the registration reply and the playlist menu item check it before sending.
	 */
	Messenger					mService				= null;
	/**
	 * Attached as replyTo to every outgoing message, so all service answers reach
	 * IncomingHandler.handleMessage.
	 */
	final Messenger				mMessenger				= new Messenger(new IncomingHandler());

	/**
	 * Mirrors the remote active flag: written from MSG_EQUALIZER_ACTIVE replies and flipped
	 * locally by a checkbox click before the new value is sent.
	 */
	boolean						m_EqualizerState		= false;
	/**
	 * Gates every edit: the seek bar listeners and the checkbox, load, save and reset handlers do
	 * nothing while false. WINDOW_OPEN replies set it, and onResume forces it true for player 1
	 * when connected.
	 */
	boolean						m_EqualizerWindowOpen	= false;
	/**
	 * Counts NotReady replies since the last alert; see MSG_EQUALIZER_WINDOW_OPEN.
	 */
	int							m_EqualizerWindowOpenCounter = 0;
	private CheckBox			m_CheckBox_EnableEqualizer;
	private TextView			m_TextViewCurrentPreset;
	private Button				m_ButtonLoadPreset;
	private Button				m_ButtonResetPreset;
	private Button				m_ButtonSavePreset;
	/**
	 * Five level labels; player 1 overwrites their text in onCreate.
	 */
	private TextView[]			m_TextViewValues		= new TextView[5];
	/**
	 * Ten band labels, one under each band bar; player 1 overwrites their text in onCreate.
	 */
	private TextView[]			m_TextViewValuesProgress = new TextView[10];
	/**
	 * Slot 0 is the preamp bar and slots 1..10 the bands; the slot index equals the position each
	 * listener passes to sendEqualizerValues and the token index in VALUES strings.
	 */
	private SeekBar[]			m_SeekBarProgress		= new SeekBar[11];
	/**
	 * Rebuilt from each MSG_EQUALIZER_PRESETS reply, handed to the load and save dialogs, and
	 * replaced by the restored list in onRestoreInstanceState.
	 */
	private ArrayList<String>	m_PresetItems			= new ArrayList<String>();
	/**
	 * Snapshot of SocketService playback state and song position, taken in onResume, before a
	 * preset load and before each whole-set send for non-player-1; both are kept across instance
	 * state.
	 */
	boolean						m_SavedPlaybackState	= false;
	int							m_SavedPlaybackPosition	= 0;

	private ServiceConnection	mConnection				= new ServiceConnection() {
															// replyTo is how the service reaches
															// IncomingHandler. The same number means something
															// else in each direction: MSG_REGISTER_CLIENT here
															// is MSG_EQUALIZER_ACTIVE in IncomingHandler.
															public void onServiceConnected(ComponentName className, IBinder service) {
																// Wraps the binder so every later send goes through
																// it; it is set before the registration send so the
																// handler can answer the registration reply.
																mService = new Messenger(service);
																try {
																	// register the equalizer activity with the service
																	Message msg = Message
																			.obtain(null, SocketService.MSG_REGISTER_CLIENT);
																	msg.replyTo = mMessenger;
																	Bundle b = new Bundle();
																	// doUnbindService sends the same key as false with
																	// MSG_UNREGISTER_CLIENT.
																	b.putBoolean("EqualizerActivityEnabled", true);
																	msg.setData(b);
																	mService.send(msg);
																} catch (RemoteException e) {
																	// In this case the service has crashed before we
																	// could even do anything with it
																}

															}

															// mIsBound stays true here, so a later
															// doUnbindService still calls unbindService but
															// skips the unregister message because mService is
															// null.
															public void onServiceDisconnected(ComponentName className) {
																// This is called when the connection with the service
																// has been
																// unexpectedly disconnected - process crashed.
																mService = null;

															}
														};
	// Handler on which the broadcast receiver is run
	private final Handler		mHandler				= new Handler();

	/**
	 * Chains requests so one reply drives the next step: VALUES_CHANGED asks for the active flag,
	 * PRESET_LOADED asks for the active flag and values, PRESET_SAVED asks for presets, and
	 * REGISTER_CLIENT_SUCCEEDED starts the whole fetch. Unknown codes go to the default Handler.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only FILE in PRESET_LOADED is checked with containsKey; VALUES, PRESETS and STATE
			// must be present, since a missing string key gives null and the indexOf or compareTo
			// that follows would throw.
			Bundle bundle = msg.getData();

			switch (msg.what) {
			// The playback state is accepted and ignored.
			case SocketService.MSG_PLAYBACK_STATE:
				break;
			case SocketService.MSG_EQUALIZER_ACTIVE:
				// A missing key reads as 0, so any value other than 1, including absence, means
				// inactive.
				int bActive = bundle.getInt("ACTIVE");
				if (bActive == 1)
					m_EqualizerState = true;
				else
					m_EqualizerState = false;
				if (m_CheckBox_EnableEqualizer != null)
					m_CheckBox_EnableEqualizer.setChecked(m_EqualizerState);
				break;
			case SocketService.MSG_EQUALIZER_VALUES: // equalizer values, separated by ':'
				String sValues = bundle.getString("VALUES");
				int pos = sValues.indexOf(":", 0);
				int i = 0;
				String sValue;
				float fValue;

				// Fills at most 11 bars, one per token in slot order, and ignores any further
				// tokens. A token that does not parse, including an empty one from adjacent
				// colons, counts as 0. That lands at progress 100 for player 1 and at 50 otherwise.
				while ((pos >= 0) && (i < 11)) {
					// Splits off the text before the first colon as the token and keeps the rest
					// as the remainder for the next round.
					sValue = sValues.substring(0, pos);
					sValues = sValues.substring(pos + 1);
					fValue = 0;
					try {
						fValue = Float.parseFloat(sValue);
					} catch (NumberFormatException e) {
					}
					if(SocketService.m_Player == 1) {
						// Player 1 values run 63..0 and map inverted onto progress 0..100, as
						// sendEqualizerValues writes them, truncated. For example, 42 gives
						// 2100 / 63 = 33 and 0 gives 100.
						m_SeekBarProgress[i].setProgress((int) (((63 - fValue) * 100) / 63));
					} else {
						// Other players use -20..20, shifted and scaled onto 0..100 and rounded,
						// so the bar sends back its own value. For example, -20 gives 0, 0 gives
						// 50, and 5 gives 62.5, rounded to 63.
						m_SeekBarProgress[i].setProgress(Math.round(((fValue + 20) * 100) / 40));
					}
					pos = sValues.indexOf(":", 0);
					i++;
				}
				// Handles the text after the last colon. For "1:2:3" the loop fills bars 0 and 1,
				// and "3" lands in bar 2 here. A string ending in ':' leaves an empty tail that is
				// skipped rather than counted as 0. A string with no colon skips the loop and goes
				// whole into bar 0. After eleven tokens i is 11 and the tail is ignored.
				if ((sValues.length() > 0) && (i < 11)) {
					fValue = 0;
					try {
						fValue = Float.parseFloat(sValues);
					} catch (NumberFormatException e) {
					}
					if(SocketService.m_Player == 1) {
						m_SeekBarProgress[i].setProgress((int) (((63 - fValue) * 100) / 63));
					} else {
						m_SeekBarProgress[i].setProgress(Math.round(((fValue + 20) * 100) / 40));
					}
				}
				break;
			case SocketService.MSG_EQUALIZER_VALUES_CHANGED:
				// A change of values triggers a request for the active state.
				Message msgActiveState = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_ACTIVE);
				msgActiveState.replyTo = mMessenger;
				try {
					mService.send(msgActiveState);
				} catch (RemoteException e) {
					if (Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_EQUALIZER_GET_ACTIVE: ", e.toString());
					}
				}
				break;
			case SocketService.MSG_EQUALIZER_PRESET_LOADED: // preset loaded
				// FILE is optional here; without it the toast reads "Equalizer Preset  loaded."
				// and the label is cleared.
				String sFile0 = "";
				if(bundle.containsKey("FILE"))
					sFile0 = bundle.getString("FILE");
				Toast.makeText(EqualizerActivity.this, "Equalizer Preset " + sFile0 + " loaded.", Toast.LENGTH_SHORT).show();
				m_TextViewCurrentPreset.setText(sFile0);
				
				// After a load, the active flag and the values are fetched again so the checkbox
				// and bars show the preset.
				Message msg2 = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_ACTIVE);
				msg2.replyTo = mMessenger;
				try {
					mService.send(msg2);
				} catch (RemoteException e) {
					if (Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_EQUALIZER_GET_ACTIVE: ", e.toString());
					}
				}
				
				Message msgValues = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_VALUES);
				msgValues.replyTo = mMessenger;
				try {
					mService.send(msgValues);
				} catch (RemoteException e) {
					if (Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_EQUALIZER_GET_VALUES: ", e.toString());
					}
				}
				break;
			case SocketService.MSG_EQUALIZER_PRESET_SAVED: // preset saved
				// A missing FILE gives null, which string concatenation prints as "null" in the
				// toast.
				String sFile1 = bundle.getString("FILE");
				Toast.makeText(EqualizerActivity.this, "Equalizer Preset " + sFile1 + " saved.", Toast.LENGTH_SHORT).show();
				
				// Fetches the names again so the list passed to the dialogs includes the one just
				// saved.
				Message msgPresets = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_PRESETS);
				msgPresets.replyTo = mMessenger;
				try {
					mService.send(msgPresets);
				} catch (RemoteException e) {
					if (Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_EQUALIZER_GET_PRESETS: ", e.toString());
					}
				}
				break;
			case SocketService.MSG_EQUALIZER_PRESETS: // preset names, separated by ':'
				int posPreset;
				String sPresets = bundle.getString("PRESETS");
				// For example "a:b:" gives [a, b], "a::b" gives [a, "", b], and an empty string
				// leaves the list empty.
				posPreset = sPresets.indexOf(":", 0);
				// Each segment before a colon is added, so adjacent colons add an empty name. The
				// text after the last colon is added only when non-empty. Each answer replaces the
				// names the list held before.
				m_PresetItems.clear();
				while(posPreset >= 0) {
					m_PresetItems.add(sPresets.substring(0, posPreset));
					sPresets = sPresets.substring(posPreset + 1);
					posPreset = sPresets.indexOf(":", 0);
				}
				if(sPresets.length() > 0) {
					m_PresetItems.add(sPresets);
				}
				break;
			case SocketService.MSG_EQUALIZER_WINDOW_OPEN: // equalizer window state
				// Four states are recognised; any other value logs and leaves
				// m_EqualizerWindowOpen unchanged.
				String sState = bundle.getString("STATE");
				Log.i("MSG_EQUALIZER_WINDOW_OPEN", sState);
				if(sState.compareTo("AlreadyOpen") == 0) {
					m_EqualizerWindowOpen = true;
				} else if(sState.compareTo("Ready") == 0) {
					m_EqualizerWindowOpen = true;
					Toast.makeText(EqualizerActivity.this, "Equalizer Window Opened.", Toast.LENGTH_SHORT).show();
				} else if(sState.compareTo("NotReady") == 0) {
					m_EqualizerWindowOpen = false;
					m_EqualizerWindowOpenCounter++;
					if(m_EqualizerWindowOpenCounter > 3) {
						AlertDialog alertDialog = new AlertDialog.Builder(EqualizerActivity.this).create();
						alertDialog.setTitle("Equalizer Alert");
						alertDialog.setMessage("Couldn't open equalizer window! Check shortcut in MediaMonkey for open the equalizer: Ctrl+Alt+E.");
						alertDialog.show();		
						m_EqualizerWindowOpenCounter = 0;
					} else {
						Message msgOpenWindow = Message.obtain(null, SocketService.MSG_EQUALIZER_OPEN_WINDOW);
						msgOpenWindow.replyTo = mMessenger;
						Bundle b = new Bundle();
						// "1" asks for the window to open; onPause sends "0" to close it.
						b.putString("OPEN", "1");
						msgOpenWindow.setData(b);
						try {
							mService.send(msgOpenWindow);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_EQUALIZER_OPEN_WINDOW: ", e.toString());
							}
						}
					}
				} else if(sState.compareTo("Closed") == 0) {
					m_EqualizerWindowOpen = false;
					Toast.makeText(EqualizerActivity.this, "Equalizer Window Closed.", Toast.LENGTH_SHORT).show();
				}
				break;
			case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED: // service started
				// With the socket down, the only effect is the toast; nothing is requested.
				if (!SocketService.socketConnected) {
					Toast.makeText(EqualizerActivity.this, "There is no connection to the server!", Toast.LENGTH_LONG).show();
				}
				if (mIsBound && SocketService.socketConnected) {
					if (mService != null) {
						// Only player 2 is asked to open its window, and its WINDOW_OPEN replies
						// then set m_EqualizerWindowOpen; player 1 is marked open in onResume
						// instead.
						if(SocketService.m_Player == 2) {
							Message msgOpenWindow = Message.obtain(null, SocketService.MSG_EQUALIZER_OPEN_WINDOW);
							msgOpenWindow.replyTo = mMessenger;
							Bundle b = new Bundle();
							b.putString("OPEN", "1");
							msgOpenWindow.setData(b);
							try {
								mService.send(msgOpenWindow);
							} catch (RemoteException e) {
								if (Helper.LOG) {
									e.printStackTrace();
									Log.v("Couldn't send message MSG_EQUALIZER_OPEN_WINDOW: ", e.toString());
								}
							}
						}
						// The three fetches fill the checkbox, the bars and the preset list
						// through the MSG_EQUALIZER_ACTIVE, VALUES and PRESETS cases above.
						Message msg3 = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_ACTIVE);
						msg3.replyTo = mMessenger;
						try {
							mService.send(msg3);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_EQUALIZER_GET_ACTIVE: ", e.toString());
							}
						}
						
						Message msgGetValues = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_VALUES);
						msgGetValues.replyTo = mMessenger;
						try {
							mService.send(msgGetValues);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_EQUALIZER_GET_VALUES: ", e.toString());
							}
						}
						
						Message msgGetPresets = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_PRESETS);
						msgGetPresets.replyTo = mMessenger;
						try {
							mService.send(msgGetPresets);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_EQUALIZER_GET_PRESETS: ", e.toString());
							}
						}
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends MSG_EQUALIZER_SAVE_PRESET with PRESET and OVERWRITE. a_Overwrite is unboxed by putInt,
	 * so it must not be null.
	 */
	public void onUserSelectSavePresetNameValue(String selectedValue, Integer a_Overwrite) {
		// replyTo lets the MSG_EQUALIZER_PRESET_SAVED case above receive the answer and refresh
		// the preset list.
		Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_SAVE_PRESET);
		Bundle b = new Bundle();
		b.putString("PRESET", selectedValue);
		b.putInt("OVERWRITE", a_Overwrite);
		msg.setData(b);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			if (Helper.LOG) {
				e.printStackTrace();
				Log.v("Couldn't send message MSG_EQUALIZER_SAVE_PRESET: ", e.toString());
			}
		}		
	}
	
	public void onUserSelectLoadPresetNameValue(String selectedValue, Integer a_Overwrite) {
		// Records playback state and song position before asking the service to load PRESET.
		m_SavedPlaybackState = SocketService.m_PlaybackState;
		m_SavedPlaybackPosition = SocketService.m_SeekBarSongProgressCurrent;
		// Only PRESET is sent; the second parameter goes nowhere.
		Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_LOAD_PRESET);
		Bundle b = new Bundle();
		b.putString("PRESET", selectedValue);
		msg.setData(b);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			if (Helper.LOG) {
				e.printStackTrace();
				Log.v("Couldn't send message MSG_EQUALIZER_LOAD_PRESET: ", e.toString());
			}
		}		
	}
	
	/**
	 * a_Position is a slot index (0 preamp, 1..10 bands) and a_Progress a bar value 0..100. Player
	 * 1 gets one band per message; other players get all eleven bars as one string read from the
	 * bars themselves, so there the arguments are not used and the bar just moved is included
	 * because onProgressChanged fires after the bar has updated.
	 */
	void sendEqualizerValues(int a_Position, int a_Progress) {
		String sValues = "";
		Integer value;
		
		if(SocketService.m_Player == 1) {
			// single band value, scaled to 0..63 (inverted)
			Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_SET_VALUE);
			Bundle b = new Bundle();
			// Integer arithmetic, inverted: progress 0 gives 63, 100 gives 0, and 50 gives 63 -
			// 3150/100 = 63 - 31 = 32. Reading 32 back gives (31*100)/63 = 49.2, truncated to 49,
			// so a bar set to 50 can return as 49.
			value = 63 - (a_Progress * 63 / 100);
			// Remote positions differ from slots: the preamp slot 0 is sent as 10, and band slots
			// 1..10 are sent as 0..9.
			if(a_Position == 0)
				b.putInt("POSITION", 10);
			else
				b.putInt("POSITION", a_Position - 1);
			b.putInt("VALUE", value);
			msg.setData(b);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				if (Helper.LOG) {
					e.printStackTrace();
					Log.v("Couldn't send message MSG_EQUALIZER_SET_VALUE: ", e.toString());
				}
			}
			return;
		} else {
			m_SavedPlaybackState = SocketService.m_PlaybackState;
			m_SavedPlaybackPosition = SocketService.m_SeekBarSongProgressCurrent;
			// all band values, scaled to -20..20 and separated by ':'
			Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_SET_VALUES);
			Bundle b = new Bundle();

			// Builds "v0:v1:...:v10" with the preamp first, the same order the VALUES reply is
			// read in. Each value is progress*40/100 - 20 in integer math: 0 gives -20, 50 gives
			// 0, 37 gives 1480/100 - 20 = -6, and 63 gives 25 - 20 = 5, the inverse of the
			// rounding used when reading.
			for (int i = 0; i < 11; i++) {
				if (sValues.length() > 0) {
					sValues = sValues + ":";
				}
				value = m_SeekBarProgress[i].getProgress();
				value = value * 40 / 100 - 20;
				sValues = sValues + Integer.toString(value);
			}
			b.putString("VALUES", sValues);
			msg.setData(b);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				if (Helper.LOG) {
					e.printStackTrace();
					Log.v("Couldn't send message MSG_EQUALIZER_SET_VALUES: ", e.toString());
				}
			}
		}
	}

	/**
	 * Flags 0 omit BIND_AUTO_CREATE, so the connection arrives only if SocketService is already
	 * running; mIsBound is set whatever bindService returns.
	 */
	void doBindService() {
		bindService(new Intent(this, SocketService.class), mConnection, 0);
		mIsBound = true;
	}

	/**
	 * Runs from onPause and from the broadcast receiver; clearing mIsBound makes a second call a
	 * no-op, so a receiver-triggered unbind is not repeated in onPause.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					Bundle b = new Bundle();
					b.putBoolean("EqualizerActivityEnabled", false);
					msg.setData(b);
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	// BroadcastReceiver - Called to handle broadcasted intents
	private final BroadcastReceiver	mIntentReceiver					= new BroadcastReceiver() {
																		@Override
																		public void onReceive(Context context, Intent intent) {
																			// A missing CONNECTION extra reads as 2, so any
																			// state other than 1, including absence, unbinds.
																			// State 5 also shows the server-closed toast, and
																			// m_PlaylistModified makes the playlist menu item
																			// request a fresh playlist next time.
																			if (intent.getAction().equals(
																					SocketService.SERVICE_UPDATE)) {
																				int connectionState = intent.getIntExtra("CONNECTION",
																						2);
																				if (connectionState != 1) {
																					doUnbindService();

																					if (connectionState == 5) {
																						Toast.makeText(EqualizerActivity.this,
																								"Connection has been closed by Server!",
																								Toast.LENGTH_LONG).show();
																					}
																					SocketService.m_PlaylistModified = true;
																				}
																			}

																		}
																	};

	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgressPreamp	= new SeekBar.OnSeekBarChangeListener() {
																// Three gates: the socket must be up; fromUser must
																// be true, so setProgress calls from replies, reset
																// and restore never echo back to the service; and
																// the window must be open. The ten band listeners
																// below repeat this with their own slot number.
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(0, progress);
																		}
																	}
																}

																// Start and stop are unused, so a drag sends on
																// every progress step, not only on release.
																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress1		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(1, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress2		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(2, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress3		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(3, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress4		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(4, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress5		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(5, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress6		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(6, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress7		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(7, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress8		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(8, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress9		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(9, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};
	// SeekBar equalizer band listener
	SeekBar.OnSeekBarChangeListener	OnSeekBarProgress10		= new SeekBar.OnSeekBarChangeListener() {
																public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
																	if (SocketService.socketConnected) {
																		if (fromUser) {
																			if (m_EqualizerWindowOpen)
																				sendEqualizerValues(10, progress);
																		}
																	}
																}

																public void onStartTrackingTouch(SeekBar seekBar) {
																}

																public void onStopTrackingTouch(SeekBar seekBar) {
																}
															};

	/**
	 * Only delegates; unbinding and receiver removal already happen in onPause.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keys are the field names, with the slot index appended for the arrays; the views must
	 * already be set up by onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("m_EqualizerWindowOpen", m_EqualizerWindowOpen);
		outState.putBoolean("m_EqualizerState", m_EqualizerState);
		
		outState.putBoolean("m_SavedPlaybackState", m_SavedPlaybackState);
		outState.putInt("m_SavedPlaybackPosition", m_SavedPlaybackPosition);
		
		outState.putBoolean("m_CheckBox_EnableEqualizer", m_CheckBox_EnableEqualizer.isChecked());
		outState.putString("m_TextViewCurrentPreset", m_TextViewCurrentPreset.getText().toString());
		// One loop covers the three arrays of different sizes: i<5 guards the level labels, i<10
		// the band labels, and all eleven bars are saved.
		for(int i=0; i<11; i++) {
			if(i<5)
				outState.putString("m_TextViewValues" + Integer.toString(i), m_TextViewValues[i].getText().toString());
			if(i<10)
				outState.putString("m_TextViewValuesProgress" + Integer.toString(i), m_TextViewValuesProgress[i].getText().toString());
			outState.putInt("m_SeekBarProgress" + Integer.toString(i), m_SeekBarProgress[i].getProgress());
		}
		outState.putStringArrayList("m_PresetItems", m_PresetItems);
	}

	/**
	 * Runs after onCreate and before onResume, so the views exist; restored bar positions arrive
	 * with fromUser false and are not sent. onResume may then overwrite the preset label, enabled
	 * states, the window flag for player 1 and the playback snapshot.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_EqualizerWindowOpen= savedInstanceState.getBoolean("m_EqualizerWindowOpen");
		m_EqualizerState= savedInstanceState.getBoolean("m_EqualizerState");
		
		m_SavedPlaybackState= savedInstanceState.getBoolean("m_SavedPlaybackState");
		m_SavedPlaybackPosition= savedInstanceState.getInt("m_SavedPlaybackPosition");

		m_CheckBox_EnableEqualizer.setChecked(savedInstanceState.getBoolean("m_CheckBox_EnableEqualizer"));
		m_TextViewCurrentPreset.setText(savedInstanceState.getString("m_TextViewCurrentPreset"));
		for(int i=0; i<11; i++) {
			if(i<5)
				m_TextViewValues[i].setText(savedInstanceState.getString("m_TextViewValues" + Integer.toString(i)));
			if(i<10)
				m_TextViewValuesProgress[i].setText(savedInstanceState.getString("m_TextViewValuesProgress" + Integer.toString(i)));
			m_SeekBarProgress[i].setProgress(savedInstanceState.getInt("m_SeekBarProgress" + Integer.toString(i)));
		}
		// Replaces the list reference with the restored one instead of filling the old list.
		m_PresetItems = savedInstanceState.getStringArrayList("m_PresetItems");
	}

	@Override
	protected void onResume() {
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
		// The receiver runs on mHandler, the main looper, so doUnbindService and the toast run on
		// the UI thread.
		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);

		doBindService();
		// Passing 0 for both animations turns off the transition animation.
		overridePendingTransition(0, 0);
		// Without a socket, every control is disabled and the playback snapshot is reset to not
		// playing at position 0.
		if (SocketService.socketConnected == false) {
			m_SavedPlaybackState = false;
			m_SavedPlaybackPosition = 0;			
			m_CheckBox_EnableEqualizer.setEnabled(false);
			m_TextViewCurrentPreset.setEnabled(false);
			m_ButtonLoadPreset.setEnabled(false);
			m_ButtonSavePreset.setEnabled(false);
			m_ButtonResetPreset.setEnabled(false);
			for(int i=0; i<11; i++) {
				if(i<5)
					m_TextViewValues[i].setEnabled(false);
				if(i<10)
					m_TextViewValuesProgress[i].setEnabled(false);
				m_SeekBarProgress[i].setEnabled(false);
			}
		} else {
			m_SavedPlaybackState = SocketService.m_PlaybackState;
			m_SavedPlaybackPosition = SocketService.m_SeekBarSongProgressCurrent;
			m_CheckBox_EnableEqualizer.setEnabled(true);
			m_TextViewCurrentPreset.setEnabled(true);
			// The label is overwritten only when the service knows a preset name, so otherwise
			// restored or layout text stays.
			if(SocketService.m_CurrentEqualizerPresetLoaded.length() > 0) {
				m_TextViewCurrentPreset.setText(SocketService.m_CurrentEqualizerPresetLoaded);
			}
			// Load and save are enabled only in the PRO build for players other than 1, the
			// inverse of the rule onCreate uses to disable them.
			if(Helper.PRO_VERSION && SocketService.m_Player != 1) {
				m_ButtonLoadPreset.setEnabled(true);
				m_ButtonSavePreset.setEnabled(true);
			}
			m_ButtonResetPreset.setEnabled(true);
			for(int i=0; i<11; i++) {
				if(i<5)
					m_TextViewValues[i].setEnabled(true);
				if(i<10)
					m_TextViewValuesProgress[i].setEnabled(true);
				m_SeekBarProgress[i].setEnabled(true);
			}
			// Player 1 counts as open right away; other players wait for MSG_EQUALIZER_WINDOW_OPEN
			// replies.
			if(SocketService.m_Player  == 1)
				m_EqualizerWindowOpen = true;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// The close request for player 2 is sent while still bound, before the unregister message
		// and unbindService in doUnbindService.
		if (mService != null) {
			if(SocketService.m_Player == 2) {
				// ask the player to close its equalizer window
				Message msgOpenWindow = Message.obtain(null, SocketService.MSG_EQUALIZER_OPEN_WINDOW);
				msgOpenWindow.replyTo = mMessenger;
				Bundle b = new Bundle();
				b.putString("OPEN", "0");
				msgOpenWindow.setData(b);
				try {
					mService.send(msgOpenWindow);
				} catch (RemoteException e) {
					if (Helper.LOG) {
						e.printStackTrace();
						Log.v("Couldn't send message MSG_EQUALIZER_OPEN_WINDOW: ", e.toString());
					}
				}
			}	
		}
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mIntentReceiver);
		doUnbindService();

		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.equalizer);
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Equalizer");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Equalizer Enable
		m_CheckBox_EnableEqualizer = (CheckBox) findViewById(R.id.equalizer_EnableCheckBox);
		// When the window is open, the click flips m_EqualizerState and sends it as ACTIVE 1 or 0;
		// the toast appears only if the send did not throw, but the local flag stays flipped
		// either way.
		m_CheckBox_EnableEqualizer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_EqualizerWindowOpen) {
					Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_SET_ACTIVE);
					Bundle b = new Bundle();
					m_EqualizerState = !m_EqualizerState;
					b.putInt("ACTIVE", (m_EqualizerState ? 1 : 0));
					msg.setData(b);
					msg.replyTo = mMessenger;
					try {
						mService.send(msg);
						if (m_EqualizerState) {
							Toast.makeText(EqualizerActivity.this, "Equalizer enabled.", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(EqualizerActivity.this, "Equalizer disabled.", Toast.LENGTH_SHORT).show();
						}
					} catch (RemoteException e) {
						if (Helper.LOG) {
							e.printStackTrace();
							Log.v("Couldn't send message MSG_EQUALIZER_SET_ACTIVE: ", e.toString());
						}
					}
				}
			}
		});

		// Equalizer Current Preset
		m_TextViewCurrentPreset = (TextView) findViewById(R.id.textViewCurrentPreset);

		// Equalizer Load Preset
		m_ButtonLoadPreset = (Button) findViewById(R.id.button_LoadPreset);
		m_ButtonLoadPreset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_EqualizerWindowOpen) {
					// Both dialogs get the default name "MyPreset.sde" and the current preset
					// list.
					LoadEqualizerPresetDialogFragment dialog = new LoadEqualizerPresetDialogFragment();
					dialog.setPresetName("MyPreset.sde");
					dialog.setPresetList(m_PresetItems);
					FragmentManager fm = getSupportFragmentManager();
			        dialog.show(fm, "Load Equalizer Preset");
				}		
			}
		});

		// Equalizer Save Preset
		m_ButtonSavePreset = (Button) findViewById(R.id.button_SavePreset);
		m_ButtonSavePreset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_EqualizerWindowOpen) {
					SaveEqualizerPresetDialogFragment dialog = new SaveEqualizerPresetDialogFragment();
					dialog.setPresetName("MyPreset.sde");
					dialog.setPresetList(m_PresetItems);
					FragmentManager fm = getSupportFragmentManager();
			        dialog.show(fm, "Save Equalizer Preset");
				}
			}
		});

		// Equalizer Reset Values
		m_ButtonResetPreset = (Button) findViewById(R.id.button_ResetPreset);
		// Player 1 gets eleven single sends of progress 50, each sent as value 32. Other players
		// get one SET_VALUES of eleven zeros, "0:0:0:0:0:0:0:0:0:0:0". The bars are then set to 50
		// locally with fromUser false, so nothing is sent twice, and the active flag is fetched
		// again.
		m_ButtonResetPreset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_EqualizerWindowOpen) {
					if(SocketService.m_Player == 1) {
						for(int i = 0; i < 11; i++) {
							sendEqualizerValues(i, 50);
						}
					} else {
						String sValues = "";
						Integer value = 0;
						Message msg = Message.obtain(null, SocketService.MSG_EQUALIZER_SET_VALUES);
						Bundle b = new Bundle();
			
						for (int i = 0; i < 11; i++) {
							if (sValues.length() > 0) {
								sValues = sValues + ":";
							}
							value = 0;
							sValues = sValues + Integer.toString(value);
						}
						b.putString("VALUES", sValues);
						msg.setData(b);
						msg.replyTo = mMessenger;
						try {
							mService.send(msg);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_EQUALIZER_SET_VALUES: ", e.toString());
							}
						}
					}
					
					for(int i = 0; i < 11; i++) {
						m_SeekBarProgress[i].setProgress(50);
					}
	
					Message msg2 = Message.obtain(null, SocketService.MSG_EQUALIZER_GET_ACTIVE);
					msg2.replyTo = mMessenger;
					try {
						mService.send(msg2);
					} catch (RemoteException e) {
						if (Helper.LOG) {
							e.printStackTrace();
							Log.v("Couldn't send message MSG_EQUALIZER_GET_ACTIVE: ", e.toString());
						}
					}
				}
			}
		});	
		// onResume re-enables these two only under the opposite condition, so they stay disabled
		// for non-PRO builds and player 1.
		if(Helper.PRO_VERSION == false || SocketService.m_Player == 1) {
			m_ButtonLoadPreset.setEnabled(false);
			m_ButtonSavePreset.setEnabled(false);
		}
		
		// Equalizer Values
		m_TextViewValues[0] = (TextView) findViewById(R.id.textViewValues1);		
		m_TextViewValues[1] = (TextView) findViewById(R.id.textViewValues2);		
		m_TextViewValues[2] = (TextView) findViewById(R.id.textViewValues3);		
		m_TextViewValues[3] = (TextView) findViewById(R.id.textViewValues4);		
		m_TextViewValues[4] = (TextView) findViewById(R.id.textViewValues5);
		m_TextViewValuesProgress[0] = (TextView) findViewById(R.id.textView1);		
		m_TextViewValuesProgress[1] = (TextView) findViewById(R.id.textView2);		
		m_TextViewValuesProgress[2] = (TextView) findViewById(R.id.textView3);		
		m_TextViewValuesProgress[3] = (TextView) findViewById(R.id.textView4);		
		m_TextViewValuesProgress[4] = (TextView) findViewById(R.id.textView5);		
		m_TextViewValuesProgress[5] = (TextView) findViewById(R.id.textView6);		
		m_TextViewValuesProgress[6] = (TextView) findViewById(R.id.textView7);		
		m_TextViewValuesProgress[7] = (TextView) findViewById(R.id.textView8);		
		m_TextViewValuesProgress[8] = (TextView) findViewById(R.id.textView9);		
		m_TextViewValuesProgress[9] = (TextView) findViewById(R.id.textView10);		
		// Only player 1 gets these label texts; other players keep the text from the layout.
		if(SocketService.m_Player == 1) {
			m_TextViewValues[0].setText("-12");		
			m_TextViewValues[1].setText("-6");		
			m_TextViewValues[2].setText("0");		
			m_TextViewValues[3].setText("6");		
			m_TextViewValues[4].setText("12");
			m_TextViewValuesProgress[0].setText("70");		
			m_TextViewValuesProgress[1].setText("180");		
			m_TextViewValuesProgress[2].setText("320");		
			m_TextViewValuesProgress[3].setText("600");		
			m_TextViewValuesProgress[4].setText("1K");		
			m_TextViewValuesProgress[5].setText("3K");		
			m_TextViewValuesProgress[6].setText("6K");		
			m_TextViewValuesProgress[7].setText("12K");		
			m_TextViewValuesProgress[8].setText("14K");		
			m_TextViewValuesProgress[9].setText("16K");		
		}

		// Equalizer Seekbar
		m_SeekBarProgress[0] = (SeekBar) findViewById(R.id.seekBarPreamp);
		m_SeekBarProgress[0].setOnSeekBarChangeListener(OnSeekBarProgressPreamp);
		m_SeekBarProgress[1] = (SeekBar) findViewById(R.id.seekBar1);
		m_SeekBarProgress[1].setOnSeekBarChangeListener(OnSeekBarProgress1);
		m_SeekBarProgress[2] = (SeekBar) findViewById(R.id.seekBar2);
		m_SeekBarProgress[2].setOnSeekBarChangeListener(OnSeekBarProgress2);
		m_SeekBarProgress[3] = (SeekBar) findViewById(R.id.seekBar3);
		m_SeekBarProgress[3].setOnSeekBarChangeListener(OnSeekBarProgress3);
		m_SeekBarProgress[4] = (SeekBar) findViewById(R.id.seekBar4);
		m_SeekBarProgress[4].setOnSeekBarChangeListener(OnSeekBarProgress4);
		m_SeekBarProgress[5] = (SeekBar) findViewById(R.id.seekBar5);
		m_SeekBarProgress[5].setOnSeekBarChangeListener(OnSeekBarProgress5);
		m_SeekBarProgress[6] = (SeekBar) findViewById(R.id.seekBar6);
		m_SeekBarProgress[6].setOnSeekBarChangeListener(OnSeekBarProgress6);
		m_SeekBarProgress[7] = (SeekBar) findViewById(R.id.seekBar7);
		m_SeekBarProgress[7].setOnSeekBarChangeListener(OnSeekBarProgress7);
		m_SeekBarProgress[8] = (SeekBar) findViewById(R.id.seekBar8);
		m_SeekBarProgress[8].setOnSeekBarChangeListener(OnSeekBarProgress8);
		m_SeekBarProgress[9] = (SeekBar) findViewById(R.id.seekBar9);
		m_SeekBarProgress[9].setOnSeekBarChangeListener(OnSeekBarProgress9);
		m_SeekBarProgress[10] = (SeekBar) findViewById(R.id.seekBar10);
		m_SeekBarProgress[10].setOnSeekBarChangeListener(OnSeekBarProgress10);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.actionbar_menu_standard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// An item without an id (Menu.NONE) is reported as not handled.
		if (item.getItemId() == Menu.NONE) {
			result = false;
		} else {
			// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.actionbar_remotecontrol: {
				// CLEAR_TOP plus NO_ANIMATION brings the existing remote control screen forward
				// without a transition.
				Intent i = new Intent(getApplicationContext(), VelmeVanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			}
			case R.id.actionbar_playlist: {
				// The playlist is fetched again only when the receiver or other code flagged it as
				// modified and the service is bound; the shared adapter is cleared first so the
				// incoming entries replace the old ones.
				if (SocketService.m_PlaylistModified && mIsBound && mService != null) {
					SocketService.m_PlaylistEntryAdapter.clear();
					Message msgGetPL = Message.obtain(null, SocketService.MSG_GET_PLAYLIST);
					msgGetPL.replyTo = mMessenger;
					try {
						try {
							mService.send(msgGetPL);
						} catch (RemoteException e) {
							if (Helper.LOG) {
								e.printStackTrace();
								Log.v("Couldn't send message MSG_GET_PLAYLIST: ", e.toString());
							}
						}
					} catch (Exception e) {
						if (Helper.LOG)
							e.printStackTrace();
					}
				}

				Intent i = new Intent(getApplicationContext(), PlaylistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Current track details are copied from SocketService statics into the extras for
				// PlaylistActivity.
				Bundle b = new Bundle();
				b.putString("Title", SocketService.m_CurrentTitle);
				b.putString("Artist", SocketService.m_CurrentArtist);
				b.putString("Album", SocketService.m_CurrentAlbum);
				b.putString("Year", SocketService.m_CurrentYear);
				b.putString("Rating", SocketService.m_CurrentRating);
				b.putString("Length", SocketService.m_CurrentLength);
				b.putInt("Track", SocketService.m_ActiveTrackNumber);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
				i.putExtras(b);
				startActivity(i);
				break;
			}
			case R.id.actionbar_exit: {
				Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// finishApplication is set on a CLEAR_TOP start of MainActivity, for that activity
				// to read.
				i.putExtra("finishApplication", true);
				startActivity(i);
				break;
			}
			case R.id.actionbar_library:
				// This case has no break and falls through into default, which only breaks.
				Intent i = new Intent(getApplicationContext(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				b.putString("Title", SocketService.m_CurrentTitle);
				b.putString("Artist", SocketService.m_CurrentArtist);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
				i.putExtras(b);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			default:
				break;
			}

		}
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both volume keys are consumed for every action, but only ACTION_DOWN calls changeVolume:
		// up passes false and down passes true. Other keys go to the default dispatch.
		boolean result = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				SocketService.changeVolume(false);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				SocketService.changeVolume(true);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
}
