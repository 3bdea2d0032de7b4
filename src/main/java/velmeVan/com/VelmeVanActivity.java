/*
 * Drives the remote-control screen of an Android app that controls a player through SocketService.
 * User actions become Message objects sent over the service's Messenger: buttons, seek bars, the
 * rating popup, swipes on the cover and the hardware volume keys. IncomingHandler applies the
 * service's replies to the views. A BroadcastReceiver, registered in onResume, enables or disables
 * every control as connection-state broadcasts arrive. onCreate builds the views and fills them
 * from either shared preferences or saved instance state; onResume registers the receiver, binds
 * the service and copies its static fields into the views, and onPause undoes both. Many values
 * live in SocketService static fields, which this class both reads and writes.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;

/**
 * The activity implements View.OnTouchListener itself so that onTouch receives gestures on the
 * cover view; onCreate installs it as that view's listener. Everything else uses anonymous
 * listeners.
 */
public class VelmeVanActivity extends SherlockActivity implements View.OnTouchListener
{	
	/**
	 * Set to true at the end of onResume's registration step and back to false in onPause, so it
	 * reflects whether the screen is between those two calls.
	 */
	public boolean							mIsRunning = false;
	/**
	 * Intent that names SocketService. On a fresh start onCreate creates it and starts the service
	 * with it; on recreation it is rebuilt from the URI string that onSaveInstanceState stored
	 * under INTENT_SERVICE. doBindService binds with it on every resume.
	 */
	private Intent							m_IntentService;
	
	/**
	 * Holds the last connection state seen by the receiver. State 4 raises the "Connection has
	 * been broken" alert only while this is not 2. It starts from the service's state (1 while
	 * connected, else 2), and onCreate restores it from saved state with a default of 0.
	 */
	private int								m_LastConnectionState = SocketService.socketConnected ? 1 : 2;
	
	/**
	 * Text views for the current track's metadata. They are filled from service messages, from
	 * SocketService's static fields in onResume, or from saved state or preferences in onCreate,
	 * whichever runs last.
	 */
	private TextView						eTextCurrentTrack; 
	private TextView						eTextCurrentArtist;
	private TextView 						eTextCurrentLength;
	private TextView 						eTextCurrentPosition;
	private TextView 						eTextCurrentAlbum;
	private TextView 						eTextCurrentYear;
	private TextView 						eTextCurrentTrackNumber;
	/**
	 * The eight controls below, together with the two seek bars, are always enabled or disabled as
	 * a group. This happens in every connection-state branch of the receiver and in onResume,
	 * onCreate and onDestroy, so adding a control means adding it to each of those lists.
	 */
	private ImageButton 					m_ButtonPlayPause;
	private ImageButton 					m_ButtonPreviousTrack;
	private ImageButton 					m_ButtonNextTrack;
	private ImageButton 					m_ButtonRating;
	private ImageButton 					m_ButtonShuffle;
	private ImageButton 					m_ButtonContinousPlayback;
	/**
	 * The volume bar. Its progress goes out as MSG_SET_VOLUME only when the user drags it, and it
	 * is moved by MSG_VOLUME and by the service's current volume in onResume.
	 */
	SeekBar 								m_SeekBarVolume;
	/**
	 * The track-progress bar, measured in hundredths of a minute. Both its maximum and its
	 * progress use that unit, so a 3.5-minute track has a maximum of 350.
	 */
	SeekBar 								m_SeekBarProgress;
	/**
	 * This field is static, so it always refers to the cover view of the instance whose onCreate
	 * ran most recently.
	 */
	static ImageView						m_CoverView;

	/**
	 * The rating on a 0..250 scale in steps of 25, or -1 for no rating. Every icon mapping uses <=
	 * bounds in bands of 25, so -1 and 0 both show the empty icon.
	 */
	private int								m_Rating = 0;
	/**
	 * The track length in seconds as last parsed or restored. It is written to and read from the
	 * saved instance state under m_Length.
	 */
	private float							m_Length = 0;

	/**
	 * The point where the current touch on the cover went down. onTouch compares its x with the x
	 * where the first pointer lifts.
	 */
	PointF 									start = new PointF();
	
	/**
	 * These are touch-mode values for mode. onTouch sets mode to DRAG when a finger goes down.
	 */
	static final int 						NONE = 0;
	static final int 						DRAG = 1;
	static final int 						ZOOM = 2;
	int 									mode = NONE;
	
	/**
	 * The local connection flag. Both seek-bar listeners send only while it is true, and the
	 * receiver sets it from every connection-state broadcast it handles.
	 */
	private boolean							m_SocketConnected = false;
	/**
	 * The last known playback state. The play/pause click sends this value so the service can
	 * switch it, and it chooses the toast text.
	 */
	private boolean							m_PlaybackState = false;
	private boolean							m_ShuffleState = false;
	private boolean							m_ContinousPlaybackState = false;
	/**
	 * The zero-based index of the playing track, since MSG_CURRENT_TRACK displays it plus one. It
	 * stays -1 until the service or saved state supplies one.
	 */
	private int								m_CurrentTrack = -1;

	/**
	 * This is set to true immediately after bindService is called, before the connection arrives,
	 * and set back to false after unbindService. It stops doUnbindService from unbinding twice.
	 */
	boolean 								mIsBound;
	/**
	 * The Messenger to the bound service. It is null until onServiceConnected and again after
	 * onServiceDisconnected, and most senders return early while it is null.
	 */
	Messenger 								mService = null;
	/**
	 * Wraps IncomingHandler. Every outgoing message carries it as replyTo, which is how the
	 * service's answers and updates reach this activity.
	 */
	final Messenger 						mMessenger = new Messenger(new IncomingHandler());

	/**
	 * The default cover image: the no_cover drawable, scaled to 250x250 and passed through
	 * Helper.createReflectedImage. It is shown until a real cover replaces it.
	 */
	static Bitmap 							m_CurrentCover;
	
	 	////////////////////////// Popup_Rating window handling ///////////////////////////
		
			private PopupWindow      		pwRating;
			/**
			 * The rating chosen in the open popup on a 0..10 scale. The OK listener turns 0 into
			 * -1 and any other value n into n*25.
			 */
			private int						popupRatingResult = 0;
			
			/**
			 * Builds and shows the rating popup. The seek bar and a tap on the rating image both
			 * write popupRatingResult and change the image, and the OK button commits the choice
			 * to m_Rating and the service. Any exception thrown during setup is caught, and its
			 * stack trace is printed only when Helper.LOG is set, so a failed popup does nothing
			 * visible.
			 */
			private void initiatePopupWindow() {
		        try {
		            //We need to get the instance of the LayoutInflater, use the context of this activity
		            LayoutInflater inflater = (LayoutInflater) VelmeVanActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            //Inflate the view from a predefined XML layout
		            View layout = inflater.inflate(R.layout.popup_rating, (ViewGroup) findViewById(R.id.popup_rating));
		            // create a 250px width and 300px height PopupWindow
		            pwRating = new PopupWindow(layout, 250, 300, true);
		            // The variable is final so that both anonymous listeners below can change this
		            // image.
		            final ImageButton ratingButton = (ImageButton) layout.findViewById(R.id.imageButtonRating);
		    
		            SeekBar seekBarProcessRating = (SeekBar) layout.findViewById(R.id.seekBarProcessRating);
		            // The listener is attached before setProgress is called below, so that the
		            // initial setProgress call also runs it and keeps popupRatingResult consistent
		            // with the bar.
		            seekBarProcessRating.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		    	    {
		    	     	public void onStopTrackingTouch(SeekBar seekBar) 
		    		    {
		    		    	//nothing yet
		    		    }
		    	 
		    	     	public void onStartTrackingTouch(SeekBar seekBar) 
		    		    {
		    		    	//nothing yet
		    		    }
		    	    
		    	     	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    	     	{
		    	     		// Maps the 0..100 bar to a 0..10 result in bands of ten. Progress 0
		    	     		// alone gives 0, 1..10 gives 1, 11..20 gives 2, and so on up to
		    	     		// 91..100, which gives 10. For example, progress 55 falls in 51..60,
		    	     		// so it gives 6 and shows rating30of50.
		    	     		if(progress == 0)
		    	     		{
		    	     			ratingButton.setImageResource(R.drawable.rating00of50);
		    	     			popupRatingResult = 0;
		    	     		}
		    	     		else if(progress <= 10)
    	     				{
			           			ratingButton.setImageResource(R.drawable.rating05of50);
			           			popupRatingResult = 1;
    	     				}
		    	     		else if(progress <= 20)
		    	     		{
			           			ratingButton.setImageResource(R.drawable.rating10of50);
			           			popupRatingResult = 2;
		    	     		}
		    	     		else if(progress <= 30)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating15of50);
		           				popupRatingResult = 3;
		    	     		}
		    	     		else if(progress <= 40)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating20of50);
		           				popupRatingResult = 4;
		    	     		}
		    	     		else if(progress <= 50)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating25of50);
		           				popupRatingResult = 5;
		    	     		}
		    	     		else if(progress <= 60)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating30of50);
		           				popupRatingResult = 6;
		    	     		}
		    	     		else if(progress <= 70)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating35of50);
		           				popupRatingResult = 7;
		    	     		}
		    	     		else if(progress <= 80)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating40of50);
		           				popupRatingResult = 8;
		    	     		}
		    	     		else if(progress <= 90)
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating45of50);
		           				popupRatingResult = 9;
		    	     		}
		    	     		else
		    	     		{
		           				ratingButton.setImageResource(R.drawable.rating50of50);
		           				popupRatingResult = 10;
		    	     		}
		    	     	}
		    	    });
		            // m_Rating uses a 0..250 scale, with -1 meaning no rating. The popup bar uses
		            // 0..100, so 125 maps to 50. No rating starts the bar at 0. The result starts at
		            // the bar's first position, 0, and the listener, attached first, follows the
		            // starting position from there, so no earlier popup's result is left over.
		            popupRatingResult = 0;
		            // Uses integer arithmetic. For example, m_Rating 175 becomes 175*100/250 = 70,
		            // which the listener maps back to result 7, so the bar and the stored rating
		            // agree. Likewise 250 becomes 100, which gives result 10.
		            if(m_Rating != -1)
		            	seekBarProcessRating.setProgress(m_Rating*100/250);
		            else
		            	seekBarProcessRating.setProgress(0);

		            
		            // Sets the starting image directly from m_Rating, using the same bands of 25.
		            // It runs after setProgress, so it overrides the image the listener just chose
		            // from the bar position.
		            if(m_Rating <= 0)
		            	ratingButton.setImageResource(R.drawable.rating00of50);
		            else if(m_Rating <= 25)
		            	ratingButton.setImageResource(R.drawable.rating05of50);
		            else if(m_Rating <= 50)
		            	ratingButton.setImageResource(R.drawable.rating10of50);
		            else if(m_Rating <= 75)
		            	ratingButton.setImageResource(R.drawable.rating15of50);
		            else if(m_Rating <= 100)
		            	ratingButton.setImageResource(R.drawable.rating20of50);
		            else if(m_Rating <= 125)
		            	ratingButton.setImageResource(R.drawable.rating25of50);
		            else if(m_Rating <= 150)
		            	ratingButton.setImageResource(R.drawable.rating30of50);
		            else if(m_Rating <= 175)
		            	ratingButton.setImageResource(R.drawable.rating35of50);
		            else if(m_Rating <= 200)
		            	ratingButton.setImageResource(R.drawable.rating40of50);
		            else if(m_Rating <= 225)
		            	ratingButton.setImageResource(R.drawable.rating45of50);
		            else
		            	ratingButton.setImageResource(R.drawable.rating50of50);
		 
		            pwRating.showAtLocation(layout, Gravity.CENTER, 0, 0);
		            // Picks a rating from where the image is pressed, in pixels from the image's
		            // left edge. Below 15 gives 0 and below 30 gives 1; after that the bands are
		            // 20 pixels wide up to 190, and 190 or more gives 10. For example, a press at
		            // x 95 falls in 90..110 and gives 5.
		            ratingButton.setOnTouchListener(new View.OnTouchListener()
		            {
		            	public boolean onTouch(View v, MotionEvent event)
		            	{ 
		            		// Only the press sets the rating. Moves and lifts are consumed but
		            		// change nothing, and the seek bar is not moved to match the image.
		            		if (event.getAction() == MotionEvent.ACTION_DOWN)
		            		{
		            			if(event.getX() < 15)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating00of50);
	    		            		popupRatingResult = 0;
	    		            	}
	    		            	else if(event.getX() < 30)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating05of50);
	    		            		popupRatingResult = 1;
	    		            	}
	    		            	else if(event.getX() < 50)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating10of50);
	    		            		popupRatingResult = 2;
	    		            	}
	    		            	else if(event.getX() < 70)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating15of50);
	    		            		popupRatingResult = 3;
	    		            	}
	    		            	else if(event.getX() < 90)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating20of50);
	    		            		popupRatingResult = 4;
	    		            	}
	    		            	else if(event.getX() < 110)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating25of50);
	    		            		popupRatingResult = 5;
	    		            	}
	    		            	else if(event.getX() < 130)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating30of50);
	    		            		popupRatingResult = 6;
	    		            	}
	    		            	else if(event.getX() < 150)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating35of50);
	    		            		popupRatingResult = 7;
	    		            	}
	    		            	else if(event.getX() < 170)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating40of50);
	    		            		popupRatingResult = 8;
	    		            	}
	    		            	else if(event.getX() < 190)
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating45of50);
	    		            		popupRatingResult = 9;
	    		            	}
	    		            	else
	    		            	{
	    		            		ratingButton.setImageResource(R.drawable.rating50of50);
	    		            		popupRatingResult = 10;
	    		            	}
		            		}
		            		// Returning true for every event consumes it, so the button's own
		            		// click handling never runs.
		            		return true;
		            	}
		            });
		            
		            //Button for closing popup
		            Button cancelButton = (Button) layout.findViewById(R.id.popupRatingCancelButton);
		            // Cancel only closes the popup. m_Rating keeps its value and nothing is sent
		            // to the service.
		            cancelButton.setOnClickListener(Popup_Rating_Cancel_Button_Click_Listener);
		            Button okButton = (Button) layout.findViewById(R.id.popupRatingOkButton);
		            okButton.setOnClickListener(Popup_Rating_Ok_Button_Click_Listener);
		        } catch(Exception e) {
		        	if(Helper.LOG)
		        		e.printStackTrace();
		        }
		    }
		
			/**
			 * Only dismisses the popup. popupRatingResult keeps its value until the next
			 * initiatePopupWindow resets it to 0.
			 */
			private View.OnClickListener Popup_Rating_Cancel_Button_Click_Listener = new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					pwRating.dismiss();
				}
			};
			
			/**
			 * Commits popupRatingResult. Result 0 becomes -1 (no rating), and any other result n
			 * becomes n*25; for example, 6 gives 150 and 10 gives 250. The main rating button gets
			 * the same image the popup showed. The popup then closes and MSG_SET_RATING goes to
			 * the service.
			 */
			private View.OnClickListener Popup_Rating_Ok_Button_Click_Listener = new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					if(popupRatingResult == 0)
					{
						m_ButtonRating.setImageResource(R.drawable.rating00of50);
						m_Rating = -1;
					}
					else if(popupRatingResult == 1)
					{
						m_ButtonRating.setImageResource(R.drawable.rating05of50);
						m_Rating = 25;
					}
					else if(popupRatingResult == 2)
					{
						m_ButtonRating.setImageResource(R.drawable.rating10of50);
						m_Rating = 50;
					}
					else if(popupRatingResult == 3)
					{
						m_ButtonRating.setImageResource(R.drawable.rating15of50);
						m_Rating = 75;
					}
					else if(popupRatingResult == 4)
					{
						m_ButtonRating.setImageResource(R.drawable.rating20of50);
						m_Rating = 100;
					}
					else if(popupRatingResult == 5)
					{
						m_ButtonRating.setImageResource(R.drawable.rating25of50);
						m_Rating = 125;
					}
					else if(popupRatingResult == 6)
					{
						m_ButtonRating.setImageResource(R.drawable.rating30of50);
						m_Rating = 150;
					}
					else if(popupRatingResult == 7)
					{
						m_ButtonRating.setImageResource(R.drawable.rating35of50);
						m_Rating = 175;
					}
					else if(popupRatingResult == 8)
					{
						m_ButtonRating.setImageResource(R.drawable.rating40of50);
						m_Rating = 200;
					}
					else if(popupRatingResult == 9)
					{
						m_ButtonRating.setImageResource(R.drawable.rating45of50);
						m_Rating = 225;
					}
					else
					{
						m_ButtonRating.setImageResource(R.drawable.rating50of50);
						m_Rating = 250;
					}
						
					// The popup is dismissed before the send, so it closes even if the send
					// throws.
					pwRating.dismiss();
					
					// set rating
					Message msg = Message.obtain(null, SocketService.MSG_SET_RATING);
		            // The rating goes on the 0..250 scale, or -1.
		            Bundle b = new Bundle();
		            b.putInt("RATING", m_Rating);
		            msg.setData(b);
		            // The service can answer this activity through replyTo, as with every other
		            // request here.
		            msg.replyTo = mMessenger;
		            try
		            {
		                mService.send(msg);
		            } 
		            catch (RemoteException e)
		            {
		                // There is nothing special we need to do if the service has crashed.
		            	if(Helper.LOG)
		            	{
		            		e.printStackTrace();
		            		Log.v("Couldn't send message SetRating: ", e.toString());
		            	}
		            }
				}
			};
			
	/**
	 * Binding callbacks. onServiceConnected wraps the binder in a Messenger and registers
	 * mMessenger. IncomingHandler's MSG_REGISTER_CLIENT_SUCCEEDED case then continues the exchange
	 * by requesting MSG_SYNCHRONIZE.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	            mService = new Messenger(service);
		        
	            try
	            {
	                // register this client
	                Message msg = Message.obtain(null, SocketService.MSG_REGISTER_CLIENT);
	                // MSG_REGISTER_CLIENT registers mMessenger with the service. From then on, service
	                // replies and updates reach IncomingHandler.
	                msg.replyTo = mMessenger;
	                mService.send(msg);	                	                	                
	            } 
	            catch (RemoteException e)
	            {
	                // In this case the service has crashed before we could even do anything with it
	            }
	        }

	        // Clearing mService makes the click handlers, seek bars and swipe stop sending until a
	        // new connection arrives.
	        public void onServiceDisconnected(ComponentName className)
	        {
	            // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
	            mService = null;
	        }
	};
		
	/**
	 * The handler is created in a field initializer of the activity, which Android constructs on
	 * the main thread. Its handleMessage therefore runs there and can update views directly. Each
	 * case reads its values from the message's Bundle under a key that matches the message name.
	 */
	class IncomingHandler extends Handler
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what)
	        {
		        // Stores the reported state and shows the pause icon while playing and the play
		        // icon while stopped. The next play/pause click sends the stored value back.
		        case SocketService.MSG_PLAYBACK_STATE: // playback state
		        {
		        	Bundle bundle = msg.getData();
		        	m_PlaybackState = bundle.getBoolean("PLAYBACK_STATE");
		        	if(m_PlaybackState)
	   				 {
	        			m_ButtonPlayPause.setImageResource(R.drawable.ic_media_pause);

	   				 }
	   				 else
	   				 {
	   					m_ButtonPlayPause.setImageResource(R.drawable.ic_media_play);
	   				 }
	        	    break;
		        }
	            case SocketService.MSG_TITLE: // title
	            {
	            	Bundle bundle = msg.getData();
	            	// The title text comes straight from the Bundle. A missing key gives null,
	            	// which TextView shows as empty text.
	            	eTextCurrentTrack.setText(bundle.getString("TITLE"));
	            	break;
	            }
	            case SocketService.MSG_ARTIST: // artist
	            {
	            	Bundle bundle = msg.getData();
	            	eTextCurrentArtist.setText(bundle.getString("ARTIST"));
	            	break;
	            }
	            case SocketService.MSG_LENGTH: // length
	            {
	        		// The length arrives as a string of seconds. For example, "215" gives 3.5833
	        		// minutes, which is 3 minutes and round(0.5833*60) = 35 seconds, shown as
	        		// 3:35; the bar maximum becomes (int)358.33 = 358. A string that does not
	        		// parse as a number leaves 0, which shows 0:00.
	        		Bundle bundle = msg.getData();
		        	float Length = 0;
	            	try
	            	{
	            		Length = Float.parseFloat(bundle.getString("LENGTH"));
	            	}
	            	catch(NumberFormatException e)
	            	{
	            		if(Helper.LOG)
	            			e.printStackTrace();
	            	}
		        	m_Length = Length;
	            	Length = Length/60;
	            	String Length_Min = String.valueOf((int)Length);
	            	// Seconds are rounded here, but the position display below truncates them.
	            	String Length_Sek = String.valueOf(Math.round((Length - (int)Length) *60));
	            	if(Length_Sek.length()<2)
	            		Length_Sek = "0"+Length_Sek;
	            	eTextCurrentLength.setText(Length_Min+":"+Length_Sek);
	            	// The maximum is in hundredths of a minute, the same unit MSG_POSITION uses
	            	// for progress, so the bar fills exactly at the track's end.
	            	m_SeekBarProgress.setMax((int)(100*Length));
	            	break;
	            }
	            case SocketService.MSG_POSITION: // position
	            {
	            	Bundle bundle = msg.getData();
		        	float Position = 0;
	            	try
	            	{
	            		// The position arrives in milliseconds. The broad catch covers a missing
	            		// or unparsable value and leaves the position at 0.
	            		Position = Float.parseFloat(bundle.getString("POSITION"));
	            		Position = Position/1000.0f;
	            	}
	        		catch(Exception e)
	        		{
	            		if(Helper.LOG)
	            			e.printStackTrace();
	        		}
	        		// Example: 90000 ms is 90 s, or 1.5 minutes. That shows "1:30/" and sets
	        		// progress to 150, which is on the same hundredths-of-a-minute scale as the
	        		// maximum set by MSG_LENGTH.
	        		String Position_Min = String.valueOf((int)(Position/60));
	        		// Seconds are truncated. For example, 90999 ms is 90.999 s, or 1.51665
	        		// minutes; (0.51665*60) is 30.999, which truncates to 30, so the display reads
	        		// 1:30/.
	        		String Position_Sek = String.valueOf((int)((Position/60 - (int)(Position/60))*60));
	        		if(Position_Sek.length()<2)
	        			Position_Sek = "0"+Position_Sek;
	            	eTextCurrentPosition.setText(Position_Min+":"+Position_Sek+"/");
	            	m_SeekBarProgress.setProgress((int)((Position/60)*100));
	            	break;
	            }
	            case SocketService.MSG_VOLUME: // volume
	            {
	            	Bundle bundle = msg.getData();
	            	// Setting progress from code passes fromUser as false, so OnSeekBarVolume does
	            	// not echo this value back to the service.
	            	m_SeekBarVolume.setProgress(bundle.getInt("VOLUME"));
	            	break;
	            }
	            case SocketService.MSG_NEW_TRACK: // new track
	            {
	            	Bundle bundle = msg.getData();
	            	// Stores the new index and resets the bar and position text to the start. The
	            	// track number text changes only when MSG_CURRENT_TRACK arrives.
	            	m_CurrentTrack = bundle.getInt("NEW_TRACK");
	            	m_SeekBarProgress.setProgress(0);
	            	eTextCurrentPosition.setText("0:0/");
	            	break;
	            }
	            case SocketService.MSG_ALBUM: // album
	            {
	            	Bundle bundle = msg.getData();
	            	eTextCurrentAlbum.setText(bundle.getString("ALBUM"));
	            	break;
	            }
	            case SocketService.MSG_YEAR: // year
	            {
	            	Bundle bundle = msg.getData();
	            	eTextCurrentYear.setText(bundle.getString("YEAR"));
	            	break;
	            }
	            case SocketService.MSG_RATING: // rating
	            {
	            	Bundle bundle = msg.getData();
	            	// Uses the same 25-wide bands as elsewhere. For example, 130 falls in 126..150
	            	// and shows rating30of50.
	            	m_Rating = bundle.getInt("RATING");
	            	
	            	if(m_Rating <= 0)
		            	m_ButtonRating.setImageResource(R.drawable.rating00of50);
		            else if(m_Rating <= 25)
		            	m_ButtonRating.setImageResource(R.drawable.rating05of50);
		            else if(m_Rating <= 50)
		            	m_ButtonRating.setImageResource(R.drawable.rating10of50);
		            else if(m_Rating <= 75)
		            	m_ButtonRating.setImageResource(R.drawable.rating15of50);
		            else if(m_Rating <= 100)
		            	m_ButtonRating.setImageResource(R.drawable.rating20of50);
		            else if(m_Rating <= 125)
		            	m_ButtonRating.setImageResource(R.drawable.rating25of50);
		            else if(m_Rating <= 150)
		            	m_ButtonRating.setImageResource(R.drawable.rating30of50);
		            else if(m_Rating <= 175)
		            	m_ButtonRating.setImageResource(R.drawable.rating35of50);
		            else if(m_Rating <= 200)
		            	m_ButtonRating.setImageResource(R.drawable.rating40of50);
		            else if(m_Rating <= 225)
		            	m_ButtonRating.setImageResource(R.drawable.rating45of50);
		            else
		            	m_ButtonRating.setImageResource(R.drawable.rating50of50);
	            	break;
	            }
	            case SocketService.MSG_COVER: // cover
	            {
	            	// The bitmap comes from SocketService's static cover field, not from the
	            	// message. It is rounded and then reflected, the same steps onResume applies.
	            	Bitmap cover = Helper.getRoundedCornerImage(SocketService.cover);
	            	m_CoverView.setImageBitmap(Helper.createReflectedImage(cover));
	            	break;
	            }
	            case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED: // synchronization request
		        {
		        	// The registration is answered with MSG_SYNCHRONIZE only while the socket is
		        	// up. Otherwise the user gets a toast and nothing is sent.
		        	if(!SocketService.socketConnected)
		        	{
		        		Toast.makeText(VelmeVanActivity.this, "There is no connection to the server!", Toast.LENGTH_LONG).show();
						// Returns instead of breaking, which skips the sync request. Nothing
						// follows the switch, so the effect is the same.
						return;
		        	}
		        	
		        	// This request carries only replyTo and no data. Its results reach this
		        	// handler as the ordinary update messages.
		        	Message msgSync = Message.obtain(null, SocketService.MSG_SYNCHRONIZE);
		        	msgSync.replyTo = mMessenger;
		            try
		            {
		                mService.send(msgSync);
		            } 
		            catch (RemoteException e)
		            {
		                // There is nothing special we need to do if the service has crashed.
		            	if(Helper.LOG)
		            	{
		            		e.printStackTrace();
		            		Log.v("Couldn't send message MSG_SYNCHRONIZE: ", e.toString());
		            	}
		            }
		        	break;
		        }
	            case SocketService.MSG_PLAYLIST_WARNING: // warning
	            {
		        	Bundle bundle = msg.getData();
		        	String warning = bundle.getString("WARNING");
	        		// Only the EMPTY warning produces a toast, and other warning strings are
	        		// ignored. A compareTo result of 0 means an exact, case-sensitive match.
	        		if(warning.compareTo("EMPTY") == 0)
	        		{
	        			Toast.makeText(VelmeVanActivity.this, "Playlist empty! Add Files...", Toast.LENGTH_LONG).show();
	        		}
	            	break;
	            }
	            case SocketService.MSG_PLAYLIST_STATE: // enable play button
	            {
	        		Bundle bundle = msg.getData();
	        		boolean state = bundle.getBoolean("STATE");
	        		// Enables or disables play/pause to match the reported playlist state. A later
	        		// connection broadcast with state 1 enables it again whatever this said.
	        		m_ButtonPlayPause.setEnabled(state);
	            	break;
	            }
	            case SocketService.MSG_CURRENT_TRACK: // track number
	            {
	           		Bundle bundle = msg.getData();
	            	m_CurrentTrack = bundle.getInt("CURRENT_TRACK");
	        		// Displays the index one-based. For example, index 4 with 12 entries reads
	        		// 5/12. The total is read from SocketService's static playlist count at the
	        		// moment this message is handled.
	        		eTextCurrentTrackNumber.setText(String.valueOf(m_CurrentTrack+1)+"/"+String.valueOf(SocketService.m_PlaylistCount));
	        		break;
	            }
	            case SocketService.MSG_SHUFFLE_STATE: // shuffle
	            {
	        		Bundle bundle = msg.getData();
	            	// Stores the reported shuffle state and switches the icon. The shuffle click
	            	// handler flips this same field before sending.
	            	m_ShuffleState = bundle.getBoolean("SHUFFLE_STATE");
	            	if(m_ShuffleState)
	        			m_ButtonShuffle.setImageResource(R.drawable.shuffle);
	            	else
	            		m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
	            	break;
	            }
	            case SocketService.MSG_CONTINOUS_PLAYBACK_STATE: // continous playback
	            {
	        		Bundle bundle = msg.getData();
	            	// Stores the reported repeat state and switches the icon. The repeat click
	            	// handler flips this field before sending.
	            	m_ContinousPlaybackState = bundle.getBoolean("CONTINOUS_PLAYBACK_STATE");
	        		if(m_ContinousPlaybackState)
	        			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat);
	        		else
	        			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
	           		break;
	            }
	            default:
	                // Unknown message codes go to the base Handler, whose handleMessage does
	                // nothing.
	                super.handleMessage(msg);
	        }
	    }
	}
	
	/**
	 * A plain Handler on the main thread. Passing it to registerReceiver makes onReceive run on
	 * that thread, so the receiver can change views.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Maps the CONNECTION extra of SERVICE_UPDATE broadcasts to the controls. State 1 enables them
	 * all. States 2, 3, 33, 5, and 4 unless the last stored state was 2, disable them, switch the
	 * shuffle and repeat icons off, and mark SocketService's playlist as modified. State 33 adds a
	 * "server not running" alert, 4 a "broken" alert and 5 a toast. Any other value changes no
	 * views but is still stored as the last state.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			String mAction = intent.getAction();
			
			if (mAction.equals(SocketService.SERVICE_UPDATE)) 
		    {
				// A broadcast without the extra counts as 2, the plain disconnected state.
				int connectionState = intent.getIntExtra("CONNECTION", 2);
				
				if(connectionState == 1)
				{
					// Enabling does not restore the shuffle or repeat icons. Those change only
					// when their state messages arrive.
					m_SocketConnected = true;
			        m_ButtonPlayPause.setEnabled(true);
			        m_ButtonPreviousTrack.setEnabled(true);
			        m_ButtonNextTrack.setEnabled(true);
			        m_SeekBarVolume.setEnabled(true);
			        m_SeekBarProgress.setEnabled(true);
			        m_ButtonRating.setEnabled(true);
			        m_ButtonShuffle.setEnabled(true);
			        m_ButtonContinousPlayback.setEnabled(true);
				}
				else if(connectionState == 2)
				{
					m_SocketConnected = false;
					m_ButtonPlayPause.setEnabled(false);
					m_ButtonPreviousTrack.setEnabled(false);
			        m_ButtonNextTrack.setEnabled(false);
			        m_SeekBarVolume.setEnabled(false);
			        m_SeekBarProgress.setEnabled(false);
			        m_ButtonRating.setEnabled(false);
			        m_ButtonShuffle.setEnabled(false);
			        m_ButtonContinousPlayback.setEnabled(false);
					m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
					m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
					// Marking the playlist modified makes the next playlist menu action request it
					// again from the service.
					SocketService.m_PlaylistModified = true;
				}
				else if(connectionState == 3)
				{
					m_SocketConnected = false;
					m_ButtonPlayPause.setEnabled(false);
					m_ButtonPreviousTrack.setEnabled(false);
			        m_ButtonNextTrack.setEnabled(false);
			        m_SeekBarVolume.setEnabled(false);
			        m_SeekBarProgress.setEnabled(false);
			        m_ButtonRating.setEnabled(false);
			        m_ButtonShuffle.setEnabled(false);
			        m_ButtonContinousPlayback.setEnabled(false);
					m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
					m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
					SocketService.m_PlaylistModified = true;
				}
				else if(connectionState == 33)
				{
					m_SocketConnected = false;
					m_ButtonPlayPause.setEnabled(false);
					m_ButtonPreviousTrack.setEnabled(false);
			        m_ButtonNextTrack.setEnabled(false);
			        m_SeekBarVolume.setEnabled(false);
			        m_SeekBarProgress.setEnabled(false);
			        m_ButtonRating.setEnabled(false);
			        m_ButtonShuffle.setEnabled(false);
			        m_ButtonContinousPlayback.setEnabled(false);
					m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
					m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
					SocketService.m_PlaylistModified = true;
			        
			        AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(VelmeVanActivity.this).create();
					alertDialog.setTitle("Connection Alert");
					alertDialog.setMessage("Couldn't establish a connection! Server is not running!");
					// The OK handler is empty. The dialog dismisses itself when the button is
					// pressed.
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
					  public void onClick(DialogInterface dialog, int which) 
					  {
					  }
					});
					alertDialog.show();
				}
				else if((connectionState == 4) && (m_LastConnectionState != 2))
				{
					m_SocketConnected = false;
					m_ButtonPlayPause.setEnabled(false);
					m_ButtonPreviousTrack.setEnabled(false);
			        m_ButtonNextTrack.setEnabled(false);
			        m_SeekBarVolume.setEnabled(false);
			        m_SeekBarProgress.setEnabled(false);
			        m_ButtonRating.setEnabled(false);
			        m_ButtonShuffle.setEnabled(false);
			        m_ButtonContinousPlayback.setEnabled(false);
					m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
					m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
					SocketService.m_PlaylistModified = true;
			        
			        AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(VelmeVanActivity.this).create();
					alertDialog.setTitle("Connection Alert");
					alertDialog.setMessage("Connection has been broken!");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
					  public void onClick(DialogInterface dialog, int which) 
					  {
					  }
					});
					// Each broken-connection broadcast builds and shows a new dialog, so repeated
					// 4s alternating with other states each raise their own alert.
					alertDialog.show();
				}
				else if(connectionState == 5)
					
				{
					m_SocketConnected = false;
					m_ButtonPlayPause.setEnabled(false);
					m_ButtonPreviousTrack.setEnabled(false);
			        m_ButtonNextTrack.setEnabled(false);
			        m_SeekBarVolume.setEnabled(false);
			        m_SeekBarProgress.setEnabled(false);
			        m_ButtonRating.setEnabled(false);
			        m_ButtonShuffle.setEnabled(false);
			        m_ButtonContinousPlayback.setEnabled(false);
					m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
					m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
					SocketService.m_PlaylistModified = true;
					
					// Unlike 33 and 4, state 5 shows a toast instead of a dialog.
					Toast.makeText(VelmeVanActivity.this, "Connection has been closed by Server!", Toast.LENGTH_LONG).show();
				}

				// Every state but 4 is stored, so a 4 after the user's own disconnect (2) shows no
				// alert.
				if(connectionState != 4)
					m_LastConnectionState = connectionState;
		    } 
			else if(mAction.equals(SocketService.TRACK_UPDATE))
			{
			}
		}
	};
	  
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. Because mIsBound turns true
	 * before onServiceConnected, doUnbindService can unbind while mService is still null, and then
	 * it skips the unregister message.
	 */
	void doBindService() 
	{
	    // Establish a connection with the service.
	    bindService(m_IntentService, mConnection, Context.BIND_AUTO_CREATE);
	    // Set before the connection exists, so it means that bindService was called, not that
	    // mService is ready.
	    mIsBound = true;
	}
	/**
	 * Sending MSG_UNREGISTER_CLIENT before unbinding lets the service drop this messenger from its
	 * clients. mService is still null if the connection never completed, so the send is skipped in
	 * that case.
	 */
	void doUnbindService() 
	{
	    if (mIsBound) 
	    {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null) 
	        {
	            try 
	            {
	                Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            } 
	            catch (RemoteException e) 
	            {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	/**
	 * The reverse of onResume. The receiver and the binding are released on every pause and
	 * rebuilt on every resume, so broadcasts and handler messages reach this screen only while it
	 * is in the foreground.
	 */
	@Override
	protected void onPause() 
	{		
		// This must stay paired with the registerReceiver call in onResume, because unregistering
		// a receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(mIntentReceiver);
		// Unregisters the client before unbinding, so the service stops sending to mMessenger.
		doUnbindService();
		
		mIsRunning = false;
		super.onPause();
	}

	/**
	 * Registers the receiver and binds the service first, then fills every control directly from
	 * SocketService's static fields. The screen is therefore current even if messages were missed
	 * while it was paused.
	 */
	@Override
	protected void onResume() 
	{
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
        intentToReceiveFilter.addAction(SocketService.TRACK_UPDATE);
        // The fourth argument makes onReceive run on mHandler's thread. The filter accepts both
        // SERVICE_UPDATE and TRACK_UPDATE, but only SERVICE_UPDATE changes anything.
        registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
        mIsRunning = true;
        
        // The binding completes asynchronously. onServiceConnected registers later, and that
        // registration leads to the MSG_SYNCHRONIZE request.
        doBindService(); 
    	
        // When disconnected, only the controls are reset, and the texts keep whatever onCreate or
        // the previous visit put there.
        if(!SocketService.socketConnected)
        {    	
    		m_SocketConnected = false;
        	m_ButtonPlayPause.setEnabled(false);
            m_ButtonPreviousTrack.setEnabled(false);
            m_ButtonNextTrack.setEnabled(false);
            m_SeekBarVolume.setEnabled(false);
            m_SeekBarProgress.setEnabled(false);
            m_ButtonRating.setEnabled(false);
            m_ButtonShuffle.setEnabled(false);
            m_ButtonContinousPlayback.setEnabled(false);
    		m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
        }
        else
        {
        	m_SocketConnected = true;
        	m_ButtonPlayPause.setEnabled(true);
            m_ButtonPreviousTrack.setEnabled(true);
            m_ButtonNextTrack.setEnabled(true);
            m_SeekBarVolume.setEnabled(true);
            m_SeekBarProgress.setEnabled(true);
            m_ButtonRating.setEnabled(true);
            m_ButtonShuffle.setEnabled(true);
            m_ButtonContinousPlayback.setEnabled(true);
    		m_ButtonShuffle.setImageResource(R.drawable.shuffle);
			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat);
			
			// Playback, shuffle and repeat are read from the service's statics. The shuffle and
			// repeat icons set just above are then replaced by these values.
			m_PlaybackState = SocketService.getPlayingState();
			if(m_PlaybackState)
				m_ButtonPlayPause.setImageResource(R.drawable.ic_media_pause);
			else
				m_ButtonPlayPause.setImageResource(R.drawable.ic_media_play);
			
			m_ShuffleState = SocketService.m_ShuffleState;
			if(m_ShuffleState)
				m_ButtonShuffle.setImageResource(R.drawable.shuffle);
			else
				m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
			
			m_ContinousPlaybackState = SocketService.m_ContinousPlaybackState;
			if(m_ContinousPlaybackState)
				m_ButtonContinousPlayback.setImageResource(R.drawable.repeat);
			else
				m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
			
			// The metadata texts come from the service's cached strings, not from the preferences
			// that onCreate read.
			eTextCurrentTrack.setText(SocketService.m_CurrentTitle);
			eTextCurrentArtist.setText(SocketService.m_CurrentArtist);
            eTextCurrentAlbum.setText(SocketService.m_CurrentAlbum);
            eTextCurrentYear.setText(SocketService.m_CurrentYear);
            
            // The icon bands are the same as in every other rating mapping. The value itself comes
            // from SocketService.m_ClipRating.
            m_Rating = SocketService.m_ClipRating;
            if(m_Rating <= 0)
            	m_ButtonRating.setImageResource(R.drawable.rating00of50);
            else if(m_Rating <= 25)
            	m_ButtonRating.setImageResource(R.drawable.rating05of50);
            else if(m_Rating <= 50)
            	m_ButtonRating.setImageResource(R.drawable.rating10of50);
            else if(m_Rating <= 75)
            	m_ButtonRating.setImageResource(R.drawable.rating15of50);
            else if(m_Rating <= 100)
            	m_ButtonRating.setImageResource(R.drawable.rating20of50);
            else if(m_Rating <= 125)
            	m_ButtonRating.setImageResource(R.drawable.rating25of50);
            else if(m_Rating <= 150)
            	m_ButtonRating.setImageResource(R.drawable.rating30of50);
            else if(m_Rating <= 175)
            	m_ButtonRating.setImageResource(R.drawable.rating35of50);
            else if(m_Rating <= 200)
            	m_ButtonRating.setImageResource(R.drawable.rating40of50);
            else if(m_Rating <= 225)
            	m_ButtonRating.setImageResource(R.drawable.rating45of50);
            else
            	m_ButtonRating.setImageResource(R.drawable.rating50of50);
            
            // Shown as m:ss, as in handler MSG_LENGTH.
            float Length = SocketService.m_ClipLength / 60;
            // Uses the same minutes-and-rounded-seconds arithmetic as the MSG_LENGTH handler. The
            // zero padding is done inline with a conditional.
            String Length_Sek = String.valueOf(Math.round((Length - (int)Length) * 60));
            eTextCurrentLength.setText((int)Length + ":" + (Length_Sek.length() < 2 ? "0" + Length_Sek : Length_Sek));
            m_Length = SocketService.m_ClipLength;
            // The bar maximum and progress are copied from values the service stores, not
            // recomputed from the length here.
            m_SeekBarProgress.setMax(SocketService.m_SeekBarSongProgressMax);
            m_SeekBarProgress.setProgress(SocketService.m_SeekBarSongProgressCurrent);
            
           	// The track number and position arrive as strings the service has already formatted.
           	// The raw index is copied separately into m_CurrentTrack.
           	eTextCurrentTrackNumber.setText(SocketService.m_ActiveTrackNumberFromTotal);
           	m_CurrentTrack = SocketService.m_ActiveTrackNumber;
           	
           	eTextCurrentPosition.setText(SocketService.ms_SeekBarSongProgressCurrent);
           	m_SeekBarVolume.setMax(SocketService.m_VolumeBarSongProgressMax);
           	m_SeekBarVolume.setProgress(SocketService.m_CurrentVolume);
           	
           	// Without a cover in the service, the view keeps what onCreate set, either the default
           	// image or the cached file.
           	if( SocketService.cover != null)
        	{
	            Bitmap cover = Helper.getRoundedCornerImage(SocketService.cover);
	            m_CoverView.setImageBitmap(Helper.createReflectedImage(cover));
        	}
		}
		
		// Passing 0 for both animations shows this screen without a transition.
		overridePendingTransition(0, 0);
		super.onResume();
	}

	/**
	 * Only calls super. Releasing the receiver and binding happens in onPause.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	/**
	 * Disables all controls and turns the shuffle and repeat icons off. The binding and receiver
	 * were already released in onPause.
	 */
	@Override
	protected void onDestroy() 
	{
		m_ButtonPlayPause.setEnabled(false);
        m_ButtonPreviousTrack.setEnabled(false);
        m_ButtonNextTrack.setEnabled(false);
        m_SeekBarVolume.setEnabled(false);
        m_SeekBarProgress.setEnabled(false);
        m_ButtonRating.setEnabled(false);
        m_ButtonShuffle.setEnabled(false);
        m_ButtonContinousPlayback.setEnabled(false);
		m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
		m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
		 
		super.onDestroy();
	}	
	
	/**
	 * Saves the connection flags, the playback flags, the displayed texts as strings, and the raw
	 * bar values. onCreate reads them back under the same keys when savedInstanceState is
	 * non-null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// The intent is stored as a URI string because onCreate rebuilds it with Intent.getIntent.
		// m_IntentService must be non-null here.
		outState.putString("INTENT_SERVICE", m_IntentService.toURI());
		outState.putInt("LAST_CONNECTION_STATE", m_LastConnectionState);
		outState.putBoolean("CONNECTED", m_SocketConnected);
		outState.putBoolean("PLAYBACK_STATE", m_PlaybackState);
		outState.putBoolean("SHUFFLE", m_ShuffleState);
		outState.putBoolean("REPEAT", m_ContinousPlaybackState);
		
		outState.putString("TITLE", eTextCurrentTrack.getText().toString());
		outState.putString("ARTIST", eTextCurrentArtist.getText().toString());
		outState.putString("ALBUM", eTextCurrentAlbum.getText().toString());
		outState.putString("YEAR", eTextCurrentYear.getText().toString());
		outState.putString("CURRENT_TRACK_NUMBER", eTextCurrentTrackNumber.getText().toString());
		outState.putInt("m_CurrentTrack", m_CurrentTrack);
		outState.putFloat("m_Length", m_Length);
		outState.putString("LENGTH", eTextCurrentLength.getText().toString());
		outState.putString("CURRENT_POSITION", eTextCurrentPosition.getText().toString());
		
		// The bar maximum and progress are stored as raw ints, so the restore in onCreate needs no
		// unit conversion.
		outState.putInt("PROGRESS_MAX", m_SeekBarProgress.getMax());
		outState.putInt("PROGRESS", m_SeekBarProgress.getProgress());
		outState.putInt("VOLUME", m_SeekBarVolume.getProgress());
		
		outState.putInt("RATING", m_Rating);
    }
	
	/**
	 * Only calls super. The saved values are read back in onCreate instead.
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
    	super.onRestoreInstanceState(savedInstanceState);
    } 
	
	/**
	 * Finds the views and shows the default cover, then takes one of two branches. A fresh start
	 * restores the last track from shared preferences and starts SocketService; a recreation
	 * restores from the saved Bundle. Both branches then attach every listener, so the listeners
	 * are set whichever branch ran.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    ActionBar ab = getSupportActionBar();
	    ab.setTitle("Remote Control");
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ab.setHomeButtonEnabled(true);
	    ab.setDisplayShowHomeEnabled(true);
	    
		// The fullscreen flag hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    eTextCurrentTrack = (TextView)findViewById(R.id.textViewCurrentTrack);
	    eTextCurrentArtist = (TextView)findViewById(R.id.textViewCurrentArtist);
	    eTextCurrentLength = (TextView)findViewById(R.id.textViewLength);
	    eTextCurrentPosition = (TextView)findViewById(R.id.textViewCurrentPosition);
    	// A placeholder until a position arrives or is restored below.
    	eTextCurrentPosition.setText("0");
	    eTextCurrentAlbum = (TextView)findViewById(R.id.textViewCurrentAlbum);
	    eTextCurrentYear = (TextView)findViewById(R.id.textViewCurrentYear);
	    eTextCurrentTrackNumber = (TextView)findViewById(R.id.textViewTrackNumber);
	    m_ButtonPlayPause = (ImageButton)findViewById(R.id.imageButtonPlayPause);
	    // setImageAlpha exists from API 16. Older versions use ImageView.setAlpha(int), which
	    // takes the same 0..255 range. Play/pause gets 90 and previous and next get 75, so all
	    // three are drawn mostly transparent.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			//code for Jelly Bean
	    	m_ButtonPlayPause.setImageAlpha(90);
		}
        else
        {
        	//code for not Jelly Bean
        	m_ButtonPlayPause.setAlpha(90);
        }
	    m_ButtonPreviousTrack = (ImageButton)findViewById(R.id.imageButtonPrevious);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			//code for Jelly Bean
	    	m_ButtonPreviousTrack.setImageAlpha(75);
		}
        else
        {
        	//code for not Jelly Bean
        	m_ButtonPreviousTrack.setAlpha(75);
        }
	    m_ButtonNextTrack = (ImageButton)findViewById(R.id.imageButtonNext);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			//code for Jelly Bean
	    	m_ButtonNextTrack.setImageAlpha(75);
		}
        else
        {
        	//code for not Jelly Bean
        	m_ButtonNextTrack.setAlpha(75);
        }
	    m_ButtonRating = (ImageButton)findViewById(R.id.imageButtonRating);
	    m_ButtonShuffle = (ImageButton)findViewById(R.id.imageButtonShuffle);
	    m_ButtonContinousPlayback = (ImageButton)findViewById(R.id.imageButtonContinousPlayback);
	    m_SeekBarVolume = (SeekBar)findViewById(R.id.seekBarVolume);
	    m_SeekBarProgress = (SeekBar)findViewById(R.id.seekBarProcess);
	    m_CoverView = (ImageView) findViewById(R.id.imageViewCover);
	    // The no_cover drawable is decoded, scaled to 250x250 without filtering (the false
	    // argument) and reflected. The branch without preferences repeats the same steps.
	    m_CurrentCover = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_cover), 250, 250, false);
	    m_CurrentCover = Helper.createReflectedImage(m_CurrentCover);
	    m_CoverView.setImageBitmap(m_CurrentCover);
	    
	    // Seeds the local flag from the service. The saved-state branch overwrites it with the
	    // stored value.
	    m_SocketConnected = SocketService.socketConnected;
	    
	    // A null Bundle means a fresh start, so only this branch starts the service and creates
	    // m_IntentService.
	    if(savedInstanceState == null)
	    {
	    	Log.i("savedInstanceState", "NULL");
	    	
	    	// These are private preferences holding the last track shown. Defaults such as "Title"
	    	// and "1/10" fill the view when nothing was saved.
	    	SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
	    	if(sharedPreferences != null)
	    	{
		    	eTextCurrentTrack.setText(sharedPreferences.getString("TITLE", "Title"));
		    	eTextCurrentArtist.setText(sharedPreferences.getString("ARTIST", "Artist"));
		    	eTextCurrentAlbum.setText(sharedPreferences.getString("ALBUM", "Album"));
		    	eTextCurrentYear.setText(sharedPreferences.getString("YEAR", "Year"));
		    	eTextCurrentTrackNumber.setText(sharedPreferences.getString("CURRENT_TRACK_NUMBER", "1/10"));
		        
		        float Length = 0;
		    	try
		    	{
		    		// A non-numeric saved length leaves 0, which shows 0:00 with a bar maximum of
		    		// 0.
		    		Length = Float.parseFloat(sharedPreferences.getString("LENGTH", "0"));
		    	}
		    	catch(NumberFormatException e)
		    	{
		    		if(Helper.LOG)
		    			e.printStackTrace();
		    	}
		    	m_Length = Length;
		    	Length = Length/60;
		    	String Length_Min = String.valueOf((int)Length);
		    	String Length_Sek = String.valueOf(Math.round((Length - (int)Length) *60));
		    	if(Length_Sek.length()<2)
		    		Length_Sek = "0"+Length_Sek;
		    	eTextCurrentLength.setText(Length_Min+":"+Length_Sek);
		    	// The maximum is in hundredths of a minute, as in MSG_LENGTH. A length of 215
		    	// seconds gives 358.
		    	m_SeekBarProgress.setMax((int)(100*Length));
		    	
		    	// The saved position is in milliseconds and is converted exactly as in handler
		    	// MSG_POSITION.
		    	float Position = Float.parseFloat(sharedPreferences.getString("POSITION", "0"));
		    	Position = Position/1000.0f;
		    	
		    	String Position_Min = String.valueOf((int)(Position/60));
		    	String Position_Sek = String.valueOf((int)((Position/60 - (int)(Position/60))*60));
		    	if(Position_Sek.length()<2)
		    		Position_Sek = "0"+Position_Sek;
		    	eTextCurrentPosition.setText(Position_Min+":"+Position_Sek+"/");
		    	m_SeekBarProgress.setProgress((int)((Position/60)*100));
		    	
		    	m_SeekBarVolume.setProgress(sharedPreferences.getInt("VOLUME", 0));
		    	
		    	// A missing rating defaults to 0, which shows the empty icon, the same as -1.
		    	m_Rating = sharedPreferences.getInt("RATING", 0);
            	
            	if(m_Rating <= 0)
	            	m_ButtonRating.setImageResource(R.drawable.rating00of50);
	            else if(m_Rating <= 25)
	            	m_ButtonRating.setImageResource(R.drawable.rating05of50);
	            else if(m_Rating <= 50)
	            	m_ButtonRating.setImageResource(R.drawable.rating10of50);
	            else if(m_Rating <= 75)
	            	m_ButtonRating.setImageResource(R.drawable.rating15of50);
	            else if(m_Rating <= 100)
	            	m_ButtonRating.setImageResource(R.drawable.rating20of50);
	            else if(m_Rating <= 125)
	            	m_ButtonRating.setImageResource(R.drawable.rating25of50);
	            else if(m_Rating <= 150)
	            	m_ButtonRating.setImageResource(R.drawable.rating30of50);
	            else if(m_Rating <= 175)
	            	m_ButtonRating.setImageResource(R.drawable.rating35of50);
	            else if(m_Rating <= 200)
	            	m_ButtonRating.setImageResource(R.drawable.rating40of50);
	            else if(m_Rating <= 225)
	            	m_ButtonRating.setImageResource(R.drawable.rating45of50);
	            else
	            	m_ButtonRating.setImageResource(R.drawable.rating50of50);
            	
	    		try 
				{
		    		// Reads the cached cover PNG from a path built from the cache directory and
		    		// the file name. A missing file only logs, and the default cover stays.
		    		FileInputStream in = new FileInputStream( this.getCacheDir() + "MediaMonkeyRemoteControl.png");
		    		if (in != null)
		    		{
		    			BufferedInputStream buf = new BufferedInputStream(in);
		    			// decodeStream returns null when the data is not a decodable image.
		    			Bitmap bMap = BitmapFactory.decodeStream(buf);
    		        	if (in != null) 
    		        		in.close();
    		        	if (buf != null) 
    		        		buf.close();
		    			m_CoverView.setImageBitmap(Helper.createReflectedImage(bMap));
		    		}
    		    } 
				catch (FileNotFoundException e)
    		    {
    		    	if(Helper.LOG)
    		    		Log.e("Error reading file", e.toString());
    		    }
    		    catch (Exception e)
    		    {
    		    	if(Helper.LOG)
    		    		Log.e("Error reading file", e.toString());
    		    }
	    	}
	    	else
	    	{
	    		  // Reached only when getSharedPreferences returned null. It sets the volume
	    		  // maximum to 255 and draws the default cover again.
	    		  m_SeekBarVolume.setMax(255);
	    		  m_CurrentCover = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.no_cover), 250, 250, false);
	    		  m_CurrentCover = Helper.createReflectedImage(m_CurrentCover);
	    		  m_CoverView.setImageBitmap(m_CurrentCover);
	    	}
	    	
	    	// Uses the service's live flag here, while the restore branch below uses the saved
	    	// one.
	    	if(!SocketService.socketConnected)
	        {    	
	            m_ButtonPlayPause.setEnabled(false);
	            m_ButtonPreviousTrack.setEnabled(false);
	            m_ButtonNextTrack.setEnabled(false);
	            m_SeekBarVolume.setEnabled(false);
	            m_SeekBarProgress.setEnabled(false);
	            m_ButtonRating.setEnabled(false);
	            m_ButtonShuffle.setEnabled(false);
	            m_ButtonContinousPlayback.setEnabled(false);
	    		m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
				m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
	        }

	        // m_IntentService is created here on a fresh start and reused by doBindService on each
	        // resume.
	        m_IntentService = new Intent(this, SocketService.class);
	     	// Starting the service as well as binding it keeps it running after onPause unbinds.
	     	startService(m_IntentService);
	    }
	    else
	    {
	    	Log.i("savedInstanceState", "NOT NULL");
	    	// The default is 0, which is not 2, so a later state 4 raises the broken-connection
	    	// alert.
	    	m_LastConnectionState = savedInstanceState.getInt("LAST_CONNECTION_STATE", 0);
	    	m_SocketConnected = savedInstanceState.getBoolean("CONNECTED", false);
	    	String uri = savedInstanceState.getString("INTENT_SERVICE");
    		if(uri != null)
    		{
    			try
    			{
    				// Parses the URI saved by onSaveInstanceState. If parsing fails,
    				// m_IntentService stays null.
    				m_IntentService = Intent.getIntent(uri);
    			}
    			catch (URISyntaxException e)
    			{
    				if(Helper.LOG)
                		e.printStackTrace();
    			}
    		}
	    	m_PlaybackState = savedInstanceState.getBoolean("PLAYBACK_STATE", false);
    		m_ShuffleState = savedInstanceState.getBoolean("SHUFFLE", false);
    		m_ContinousPlaybackState = savedInstanceState.getBoolean("REPEAT", false);
			
	    	// The texts are restored exactly as they were displayed, with no reformatting.
	    	eTextCurrentTrack.setText(savedInstanceState.getString("TITLE"));
        	eTextCurrentArtist.setText(savedInstanceState.getString("ARTIST"));
        	eTextCurrentAlbum.setText(savedInstanceState.getString("ALBUM"));
        	eTextCurrentYear.setText(savedInstanceState.getString("YEAR"));
        	eTextCurrentTrackNumber.setText(savedInstanceState.getString("CURRENT_TRACK_NUMBER"));
        	// A missing key gives 0, not the field's initial -1.
        	m_CurrentTrack = savedInstanceState.getInt("m_CurrentTrack");
            m_Length = savedInstanceState.getFloat("m_Length");
	        eTextCurrentLength.setText(savedInstanceState.getString("LENGTH"));
            eTextCurrentPosition.setText(savedInstanceState.getString("CURRENT_POSITION"));
            
            // The maximum is set before the progress, so the restored progress is not clamped by
            // an older, smaller maximum.
            m_SeekBarProgress.setMax(savedInstanceState.getInt("PROGRESS_MAX"));
            m_SeekBarProgress.setProgress(savedInstanceState.getInt("PROGRESS", 0));
            m_SeekBarVolume.setProgress(savedInstanceState.getInt("VOLUME", 0));
            
            m_Rating = savedInstanceState.getInt("RATING", 0);
            if(m_Rating <= 0)
            	m_ButtonRating.setImageResource(R.drawable.rating00of50);
            else if(m_Rating <= 25)
            	m_ButtonRating.setImageResource(R.drawable.rating05of50);
            else if(m_Rating <= 50)
            	m_ButtonRating.setImageResource(R.drawable.rating10of50);
            else if(m_Rating <= 75)
            	m_ButtonRating.setImageResource(R.drawable.rating15of50);
            else if(m_Rating <= 100)
            	m_ButtonRating.setImageResource(R.drawable.rating20of50);
            else if(m_Rating <= 125)
            	m_ButtonRating.setImageResource(R.drawable.rating25of50);
            else if(m_Rating <= 150)
            	m_ButtonRating.setImageResource(R.drawable.rating30of50);
            else if(m_Rating <= 175)
            	m_ButtonRating.setImageResource(R.drawable.rating35of50);
            else if(m_Rating <= 200)
            	m_ButtonRating.setImageResource(R.drawable.rating40of50);
            else if(m_Rating <= 225)
            	m_ButtonRating.setImageResource(R.drawable.rating45of50);
            else
            	m_ButtonRating.setImageResource(R.drawable.rating50of50);
            
          //read cover from file
            SharedPreferences sharedPreferences = getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);
            // The preferences serve only as a guard here, since the cover path does not depend on
            // them.
            if(sharedPreferences != null)
            {
	    		 try 
	    		 {
	    		      FileInputStream in = new FileInputStream( this.getCacheDir() + "MediaMonkeyRemoteControl.png");
	    		      if (in != null)
	    		      {
	    		        BufferedInputStream buf = new BufferedInputStream(in);
	    		        Bitmap bMap = BitmapFactory.decodeStream(buf);
	    		        m_CoverView.setImageBitmap(Helper.createReflectedImage(bMap));
	    		        if (in != null)
	    		          in.close();
	    		        if (buf != null) 
	    		          buf.close();
	    		      }
	    		 } 
	    		 catch (FileNotFoundException e)
	    		 {
	    			if(Helper.LOG)
	    				Log.e("Error reading file", e.toString());
	    		 }
	    		 catch (Exception e) 
	    		 {
	    			if(Helper.LOG)
	    				Log.e("Error reading file", e.toString());
	    		 }
            }
            
	    	// Chooses the enabled state and icons from the restored flag, not from the service's
	    	// live one. onResume corrects both afterwards.
	    	if(!m_SocketConnected)
	        {    	
	            m_ButtonPlayPause.setEnabled(false);
	            m_ButtonPreviousTrack.setEnabled(false);
	            m_ButtonNextTrack.setEnabled(false);
	            m_SeekBarVolume.setEnabled(false);
	            m_SeekBarProgress.setEnabled(false);
	            m_ButtonRating.setEnabled(false);
	            m_ButtonShuffle.setEnabled(false);
	            m_ButtonContinousPlayback.setEnabled(false);
	    		m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
				m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
	        }
        	else
        	{
        		if(m_PlaybackState)
    				m_ButtonPlayPause.setImageResource(R.drawable.ic_media_pause);
    			else
    				m_ButtonPlayPause.setImageResource(R.drawable.ic_media_play);

        		if(m_ShuffleState)
        			m_ButtonShuffle.setImageResource(R.drawable.shuffle);
        		else
        			m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
        		if(m_ContinousPlaybackState)
        			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat);
        		else
        			m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
        	}
	    }
	    
	    // Swipes on the cover are handled by this activity's onTouch.
	    m_CoverView.setOnTouchListener(this);
	    
	    // Sends the stored playback state and leaves the icon alone. The icon changes only when
	    // the MSG_PLAYBACK_STATE answer arrives.
	    m_ButtonPlayPause.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	 // Nothing is sent before the service connection has arrived.
		    	 if(mService == null)
		    		 return;
		    	 Message msg = Message.obtain(null, SocketService.MSG_SET_PLAYBACK_STATE);
		    	 Bundle b = new Bundle();
		    	 // The current state is sent so the service can switch it. The icon here is
		    	 // changed only when the service answers with MSG_PLAYBACK_STATE.
		    	 b.putBoolean("PLAYBACK_STATE", m_PlaybackState);
		    	 msg.setData(b);
	    		 msg.replyTo = mMessenger;
	    		 try
	    		 {
	    			 mService.send(msg);
		        	 // The toast assumes the switch will succeed: a stored state of true means the
		        	 // request pauses, and false means it resumes.
		        	 if(m_PlaybackState)
		        	 {
		            	Toast.makeText(VelmeVanActivity.this, "Playback paused.", Toast.LENGTH_SHORT).show();
		        	 }
		        	 else
		        	 {
		        		Toast.makeText(VelmeVanActivity.this, "Playback resumed.", Toast.LENGTH_SHORT).show();
		        	 }
	    		 } 
	    		 catch (RemoteException e)
	    		 {
	    			 // There is nothing special we need to do if the service has crashed.
	    			 if(Helper.LOG)
	    			 {
	    				 e.printStackTrace();
	    				 Log.v("Couldn't send message SetPlaybackState: ", e.toString());
	    			 }
	    		 }
		     }
		});
	    
        // Sends MSG_SET_PREVIOUS_TRACK with no data. The display changes only through later
        // service messages.
        m_ButtonPreviousTrack.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	  if(mService == null)
		    		  return;
		    	  Message msg = Message.obtain(null, SocketService.MSG_SET_PREVIOUS_TRACK);
		    	  msg.replyTo = mMessenger;
		    	  try
		    	  {
		    		  mService.send(msg); 
		    	  } 
		    	  catch (RemoteException e)
		    	  {
		    		// There is nothing special we need to do if the service has crashed.
		    		if(Helper.LOG)
		    		{
		    			e.printStackTrace();
		    			Log.v("Couldn't send message MSG_SET_PREVIOUS_TRACK: ", e.toString());
		    		}
		    	  }
		     }
		});
	    
        // Sends MSG_SET_NEXT_TRACK with no data. A left swipe on the cover sends the same message.
        m_ButtonNextTrack.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	 if(mService == null)
		    		 return;
		    	 Message msg = Message.obtain(null, SocketService.MSG_SET_NEXT_TRACK);
	    		 msg.replyTo = mMessenger;
	    		 try
	    		 {
	    			mService.send(msg);
	    		 } 
	    		 catch (RemoteException e)
	    		 {
	    			// There is nothing special we need to do if the service has crashed.
	    			if(Helper.LOG)
	    			{
	    				e.printStackTrace();
	    				Log.v("Couldn't send message MSG_SET_NEXT_TRACK: ", e.toString());
	    			}
	    		 }
		     }
		});

	    // Unlike play/pause, shuffle updates its state and icon before any answer arrives.
	    // MSG_SHUFFLE_STATE can later overwrite both.
	    m_ButtonShuffle.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	 if(mService == null)
		    		 return;
		    	 Message msg = Message.obtain(null, SocketService.MSG_SET_SHUFFLE_STATE);
		    	 Bundle b = new Bundle();
		    	 // The local flag and SocketService's static copy are each negated separately, so
		    	 // they stay equal only if they matched before the click.
		    	 m_ShuffleState = !m_ShuffleState;
		    	 SocketService.m_ShuffleState = !SocketService.m_ShuffleState;
		    	 b.putBoolean("SHUFFLE_STATE", m_ShuffleState);
		    	 msg.setData(b);
	    		 msg.replyTo = mMessenger;
	    		 try
	    		 {
	    			 mService.send(msg);
	    			 if(m_ShuffleState)
	    			 {
	    				 Toast.makeText(VelmeVanActivity.this, "Shuffle on", Toast.LENGTH_SHORT).show();
	    				 m_ButtonShuffle.setImageResource(R.drawable.shuffle);
	    			 }
	    			 else
	    			 {
	    				 Toast.makeText(VelmeVanActivity.this, "Shuffle off", Toast.LENGTH_SHORT).show();
	    				 m_ButtonShuffle.setImageResource(R.drawable.shuffle_off);
	    			 }
	    		 } 
	    		 catch (RemoteException e)
	    		 {
	    			// There is nothing special we need to do if the service has crashed.
	    			if(Helper.LOG)
	    			{
	    				e.printStackTrace();
	    				Log.v("Couldn't send message SetShuffleState: ", e.toString());
	    			}
	    		 }
		     }
		});

       // Flips only the local repeat flag before sending, and
       // SocketService.m_ContinousPlaybackState is left for the service side to update. The icon
       // and toast change immediately.
       m_ButtonContinousPlayback.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	 if(mService == null)
		    		 return;
		    	 Message msg = Message.obtain(null, SocketService.MSG_SET_CONTINOUS_PLAYBACK_STATE);
		    	 Bundle b = new Bundle();
		    	 // The new value is sent, not the old one, which is the opposite of the play/pause
		    	 // handler.
		    	 m_ContinousPlaybackState = !m_ContinousPlaybackState;
		    	 b.putBoolean("CONTINOUS_PLAYBACK_STATE", m_ContinousPlaybackState);
		    	 msg.setData(b);
	    		 msg.replyTo = mMessenger;
	    		 try
	    		 {
	    			 mService.send(msg);
	    			 if(m_ContinousPlaybackState)
	    			 {
	    	    		Toast.makeText(VelmeVanActivity.this, "Continous playback on", Toast.LENGTH_SHORT).show();
	    	    		m_ButtonContinousPlayback.setImageResource(R.drawable.repeat);
	    			 }
	    	    	 else
	    	    	 {
	    	    		Toast.makeText(VelmeVanActivity.this, "Continous playback off", Toast.LENGTH_SHORT).show();
	    	    		m_ButtonContinousPlayback.setImageResource(R.drawable.repeat_off);
	    	    	 }
	    		 } 
	    		 catch (RemoteException e)
	    		 {
	    			// There is nothing special we need to do if the service has crashed.
	    			if(Helper.LOG)
	    			{
	    				e.printStackTrace();
	    				Log.v("Couldn't send message SetContinousPlaybackState: ", e.toString());
	    			}
	    		 }
		     }
		});
       
       // Opens the rating popup only once the service connection exists, because the popup's OK
       // button sends without checking mService.
       m_ButtonRating.setOnClickListener(new View.OnClickListener()
	    {
		     public void onClick(View v)
		     {
		    	 if(mService == null)
		    		 return;
		    	 if(Helper.LOG)
		    		 Log.i("initiatePopupWindow", "initiatePopupWindow");
		    	 // A new PopupWindow and layout are built on every click, starting from the
		    	 // current m_Rating.
		    	 initiatePopupWindow();
		     }
		});
	    
	    // Both bars forward only user drags. The listeners are defined at the end of the class.
	    m_SeekBarVolume.setOnSeekBarChangeListener(OnSeekBarVolume);	    
	    m_SeekBarProgress.setOnSeekBarChangeListener(OnSeekBarProgress);
	}
	
	/**
	 * Inflates the shared action-bar menu and hides the entry that would open this same screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.actionbar_menu_standard, menu);
		
		final MenuItem menuItem = menu.findItem(R.id.actionbar_remotecontrol);
		// The menu item can be absent from the inflated menu, so it is hidden only when found.
		if (menuItem != null)
			menuItem.setVisible(false);
		
		return true;
	}

	/**
	 * Each menu id opens another screen with data from SocketService's statics. The playlist entry
	 * first requests a fresh playlist when needed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every path below returns true, including unknown ids in the default case. Only Menu.NONE
		// above returns false.
		boolean _handled = true;
		
	    // An item without an id (Menu.NONE) is reported as not handled.
	    if (item.getItemId() == Menu.NONE) 
	        return false; 

	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	    	{
	            // Handle the App Icon
	    		Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		// NEW_TASK together with CLEAR_TOP brings back an existing MainActivity and
	    		// removes the activities above it. NO_RATING is an extra that MainActivity can
	    		// read.
	    		i.putExtra("NO_RATING", true);
	    		startActivity(i);
	    	    break;
	    	}
	    	// The playlist screen opens whether or not a request was sent. The reply to
	    	// MSG_GET_PLAYLIST fills SocketService's adapter, which was cleared first.
	    	case R.id.actionbar_playlist: 
	        {	
    			// The playlist is requested only when it is marked modified and a
    			// service connection exists. The adapter is cleared first so the reply fills it
    			// from empty.
    			if(SocketService.m_PlaylistModified && mIsBound && mService != null)
	    		{
	    			SocketService.m_PlaylistEntryAdapter.clear();
	    			Message msgGetPL = Message.obtain(null, SocketService.MSG_GET_PLAYLIST);
	    			msgGetPL.replyTo = mMessenger;
	    			try
	    			{
	    				mService.send(msgGetPL);
	    			} 
	    			catch (RemoteException e)
	    			{
	    				// There is nothing special we need to do if the service has crashed.
	    				if(Helper.LOG)
	    				{
	    					e.printStackTrace();
	    					Log.v("Couldn't send message MSG_GET_PLAYLIST: ", e.toString());
	    				}
	    			}
	    			catch(Exception e)
	    			{
	    				if(Helper.LOG)
	                		e.printStackTrace();
	    			}
	    		}
	    		
    			// CLEAR_TOP reuses an existing playlist screen instead of stacking another one,
    			// and NO_ANIMATION suppresses the transition.
    			Intent i = new Intent(getApplicationContext(), PlaylistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			i = i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			Bundle b = new Bundle();
    			b.putString("Title", SocketService.m_CurrentTitle);
			    b.putString("Artist", SocketService.m_CurrentArtist);
			    b.putString("Album", SocketService.m_CurrentAlbum);
			    b.putString("Year", SocketService.m_CurrentYear);
				// The rating and length are passed as the service's string copies, not as m_Rating
				// or m_Length.
				b.putString("Rating", SocketService.m_CurrentRating);
			    b.putString("Length", SocketService.m_CurrentLength);
			    b.putInt("Track", SocketService.m_ActiveTrackNumber);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
    		    i.putExtras(b);
        		
    		    startActivity(i);
            	break;
	        }
	        case R.id.actionbar_library:
	        {	
    			// Opens the library screen with only the title, artist and playback state. No
    			// request is sent to the service first.
    			Intent i = new Intent(getApplicationContext(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	i = i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	Bundle b = new Bundle();
			    b.putString("Title", SocketService.m_CurrentTitle);
			    b.putString("Artist", SocketService.m_CurrentArtist);
				b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
            	i.putExtras(b);
	        	
            	startActivity(i);
            	break;
	        }
	    	case R.id.actionbar_exit: 
	    	{
	    		// Sets the finishApplication extra on a CLEAR_TOP intent to MainActivity, which
	    		// then reads it.
	    		Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		i.putExtra("finishApplication", true);
	    		startActivity(i);
	    		break;
	    	}
	        default:         
	        	break;
	    }

	    return _handled;
	}
	
    /**
     * Intercepts the hardware volume keys so they call SocketService.changeVolume, with false for
     * up and true for down. Neither key reaches super, so the device's own volume does not change.
     * Each ACTION_DOWN acts once, including repeated downs from a held key, and the matching
     * ACTION_UP is consumed without effect.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	int action = event.getAction();
    	boolean _handled = true;
    	switch (event.getKeyCode())
    	{
	    	case KeyEvent.KEYCODE_VOLUME_UP:
		        if (action == KeyEvent.ACTION_DOWN)
		        {
		        	// A static call. It does not go through mService, so it works even before the
		        	// binding arrives.
		        	SocketService.changeVolume(false);
		          	
		        }
		        break;
	
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    	if (action == KeyEvent.ACTION_DOWN)
		    	{
		    		SocketService.changeVolume(true);
		    	}
		        break;
	        default:
	            // All other keys, including back, take the normal dispatch path and report its
	            // result.
	            _handled = super.dispatchKeyEvent(event);
    	}
        return _handled;
    }
    
 // Swipe Album Cover to Choose Track
	public boolean onTouch(View v, MotionEvent event)
	{
		// ACTION_MASK removes the pointer index, so second-finger downs and ups land in the
		// pointer cases, which do nothing.
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:
			// Records where the press started. Only its x is used later.
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		// Extra fingers are ignored, and the swipe still measures pointer 0 at the final lift.
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			// Horizontal swipe distance in pixels, from the press point to where the first pointer
			// lifts. The square root of dx squared is just its absolute value. Example: a press at
			// x 300 and a lift at x 150 gives dx 150, which is more than 100, so it counts as a
			// swipe. Before the service connection has arrived a swipe sends nothing.
			float dx = start.x - event.getX(0);
			float sdx = FloatMath.sqrt(dx * dx);
			
			if (sdx > 100 && mService != null) 
			{
				// A swipe to the right (lift point past the start) asks for the previous track
				// with MSG_SET_PREVIOUS_TRACK. A swipe to the left asks for the next track with
				// MSG_SET_NEXT_TRACK. These are the same codes the previous and next buttons send.
				if(start.x < event.getX(0))
				{
					//vorhergehender Track
					Message mesPreviousTrack = Message.obtain(null, SocketService.MSG_SET_PREVIOUS_TRACK);
					mesPreviousTrack.replyTo = mMessenger;
					try
					{
						mService.send(mesPreviousTrack);
					} 
					catch (RemoteException e)
					{
						// There is nothing special we need to do if the service has crashed.
						if(Helper.LOG)
						{
							e.printStackTrace();
							Log.v("Couldn't send message MSG_SET_PREVIOUS_TRACK: ", e.toString());
						}
					}
				}
				else
				{
					//nächster Track
					Message mesNextTrack = Message.obtain(null, SocketService.MSG_SET_NEXT_TRACK);
					mesNextTrack.replyTo = mMessenger;
					try
					{
						mService.send(mesNextTrack);
					} 
					catch (RemoteException e)
					{
						// There is nothing special we need to do if the service has crashed.
						if(Helper.LOG)
						{
							e.printStackTrace();
							Log.v("Couldn't send message MSG_SET_NEXT_TRACK: ", e.toString());
						}
					}
				}
			}
			break;
		}
		// Returns true for every event so the cover view keeps receiving the gesture through to
		// the lift.
		return true;
	}
	
	// Event listener for dragging the position from the time bar
	SeekBar.OnSeekBarChangeListener OnSeekBarProgress = new SeekBar.OnSeekBarChangeListener() 
	{
		// Nothing happens at the start or end of a drag. Each progress change is sent on its own.
		public void onStopTrackingTouch(SeekBar seekBar)
		{ 
	    	//nothing yet
		}
	    	 
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
	    	//nothing yet
		}
	    	    
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only drags by the user are forwarded, once the service connection has arrived. The
			// handler moves this bar with setProgress on every position update, and those calls
			// arrive with fromUser false, so they are not echoed back to the service.
			if(m_SocketConnected && fromUser && mService != null)
			{
				Message msg = Message.obtain(null, SocketService.MSG_SET_PROGRESS);
				Bundle b = new Bundle();
				// Progress is in hundredths of a minute. For example, dragging to 150 requests the
				// 1.5-minute mark, and every change during a drag sends its own message.
				b.putInt("PROGRESS", progress);
				msg.setData(b);
				msg.replyTo = mMessenger;
				try
				{
			    	mService.send(msg);
			    } 
				catch (RemoteException e)
			    {
			    	// There is nothing special we need to do if the service has crashed.
			    	if(Helper.LOG)
			    	{
			    		e.printStackTrace();
			    		Log.v("Couldn't send message SetProgress: ", e.toString());
	    			}
			    }
			 }
		}
	};
		  
	// Event listener for changing the volume from the volume bar
	SeekBar.OnSeekBarChangeListener OnSeekBarVolume = new SeekBar.OnSeekBarChangeListener() 
	{
		// The volume bar also ignores the start and end of a drag and sends on every change.
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
	    	//nothing yet
		}
	 
		public void onStartTrackingTouch(SeekBar seekBar)
		{
    		//nothing yet
		}
	    
		// Uses the same guards as the progress bar: only user drags are sent, and only while both
		// the local flag and mService show a connection. The range comes from onResume's service
		// maximum or the 255 set in onCreate.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if(m_SocketConnected && fromUser && mService != null)
			{
				Message msg = Message.obtain(null, SocketService.MSG_SET_VOLUME);
				Bundle b = new Bundle();
				// The raw bar value is sent without scaling, so the service receives it in
				// whatever range setMax gave the bar.
				b.putInt("VOLUME", progress);
				msg.setData(b);
				msg.replyTo = mMessenger;
				try
				{
			    	mService.send(msg);
			    } 
			    catch (RemoteException e)
			    {
			    	// There is nothing special we need to do if the service has crashed.
			    	if(Helper.LOG)
			    	{
			    		e.printStackTrace();
			    		Log.v("Couldn't send message SetVolume: ", e.toString());
			    	}
			    }
			}
		}
	};
}
