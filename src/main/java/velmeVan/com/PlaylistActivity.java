/*
 * Shows the remote player's playlist as a list backed by the static adapter in SocketService, and
 * sends playlist commands (jump, remove, move, clear, save, play/pause) to SocketService through a
 * Messenger that is bound in onResume and released in onPause. Rows are parsed from '$'-separated
 * records held in SocketService's m_sPlaylistAdd and m_sPlaylistInsert strings. Scrolling near the
 * bottom appends the next record, and dragging down inserts an earlier one at the top. Replies
 * arrive on IncomingHandler, which highlights the playing track, fills in covers from
 * SocketService.m_CoverMap, reports errors and reloads the list once the last outstanding remove
 * or move has been answered. Local removes and moves are mirrored at once by shifting rows and
 * renumbering their track numbers, so the row order and track numbers stay in step until that
 * reload.
 */
package velmeVan.com;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

public class PlaylistActivity extends SherlockFragmentActivity 
{
	/**
	 * True from onResume until onPause.
	 */
	public boolean 			mIsRunning = false;
	/**
	 * Null until onServiceConnected runs, and again after onServiceDisconnected.
	 */
	Messenger				mService = null;
	/**
	 * Set as replyTo on every message this activity sends, so the service's answers are delivered
	 * to IncomingHandler on the main thread.
	 */
	final Messenger 			mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set as soon as bindService is called, before the connection arrives, so callers that send
	 * also check mService for null.
	 */
	boolean 				mIsBound;
	private ListView           m_PlaylistEntryView;
	private boolean    	    state1 = false;
	private boolean 		state2 = false;
	/**
	 * Toggled by the select-all button. Each row created afterwards takes it as its checked state,
	 * and it is kept across recreation through onSaveInstanceState.
	 */
	private boolean 		allItemsSelected = false;
	/**
	 * Toggled by the checkbox button. New rows take it as their checkbox visibility, and it is
	 * kept across recreation.
	 */
	private boolean 		itemsSelectedShowCheckbox = false;
	// Removes and moves sent to the PC that it has not answered yet.
	private int 			m_UnansweredEdits = 0;
	
	private ImageButton 	m_ButtonPlaylistSelectAllItems;
	private ImageButton 	m_ButtonPlaylistSelectItemsCheckbox;
	private ImageButton 	m_ButtonPlaylistActionDeleteSelected;
	
	private ImageButton     m_ButtonPlaylistActiveSongPlayPause;
	private TextView 		m_IdentifierCurrentSong;
	
	/**
	 * Touch point of the last ACTION_DOWN. Its y is moved forward after each insert, so each
	 * further 10-pixel downward drag inserts one more row.
	 */
	private PointF 			start = new PointF();
	private boolean 		m_InsertNewItem = false;
	private boolean 		m_InsertNewItem2 = false;
	private boolean 		m_InsertNewItem3 = false;
	
	/**
	 * Hidden in onCreate and by UpdateItemCoverTask. Its visibility is saved and restored with the
	 * instance state.
	 */
	private ProgressBar			m_ProgressBar;
	/**
	 * True shows the pause icon, false the play icon. It starts from the launching intent's
	 * PlaybackState extra and is later set only by MSG_PLAYBACK_STATE.
	 */
	private boolean 			m_PlaybackState = false;
		
	/**
	 * Asks the service to save the current playlist under selectedValue, with a_Overwrite passed
	 * through as OVERWRITE. Success comes back as PLAYLIST_SAVE_PLAYLIST in
	 * MSG_PLAYLIST_MODIFICATION_MESSAGE, and failure as MSG_PLAYLIST_MODIFICATION_ERROR, whose
	 * PLAYLIST_EXISTS case opens the overwrite dialog. The context menu's Save calls this directly
	 * with overwrite 1 when Helper.PRO_VERSION is off.
	 */
	public void onUserSelectPlaylistNameValue(String selectedValue, Integer a_Overwrite) 
	{
		//request mService to save playlist
		Message msgSavePL = Message.obtain(null, SocketService.MSG_SAVE_PLAYLIST, 0, 0);
		Bundle bBundle = new Bundle();
		bBundle.putString("PLAYLIST", selectedValue);
		bBundle.putInt("OVERWRITE", a_Overwrite);
		msgSavePL.setData(bBundle);
		msgSavePL.replyTo = mMessenger;
		try 
		{
			mService.send(msgSavePL);
		} 
		catch (RemoteException e) 
		{
			if (Helper.LOG)
			{
				e.printStackTrace();
				Log.v("Couldn't send message MSG_SAVE_PLAYLIST: ", e.toString());
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// MSG_REGISTER_CLIENT registers this activity, and replyTo lets the service answer through
			// IncomingHandler. The flag marks the registering activity as the playlist screen.
			mService = new Messenger(service);
			try 
			{
				// register this activity with the service
				Message msg = Message.obtain(null, SocketService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				
				Bundle b = new Bundle();
				b.putBoolean("PlaylistActivityEnabled", true);
				msg.setData(b);
				
				mService.send(msg);
			} 
			catch (RemoteException e) 
			{
			}
		}
		
		public void onServiceDisconnected(ComponentName className) 
		{
			mService = null;
		}
	};
	
	/**
	 * Parses one record of seven '$'-separated fields and adds a row for it. A non-negative
	 * a_Index inserts the row there (callers pass 0), and a negative one appends it. If any
	 * separator is missing, or nothing follows the sixth one, no row is added. Example:
	 * "T$A$B$1999$128$150$7" gives title T, artist A, album B, year 1999, rating 128, length
	 * "2:30" and track 7. For player 1 the rating first becomes 128*250/255 = 125 by integer
	 * division and is then rounded by Helper. An unparseable rating stays -1, and an unparseable
	 * track number becomes 0.
	 */
	private void addPlaylistEntry(String sPlaylistEntry, Bitmap cover, int a_Index)
	{
		// Title$ Artist$ Album$ Year$ Rating$ Length$ TrackNumber
		int posSep = sPlaylistEntry.indexOf("$");				
		String temp = sPlaylistEntry;
		
		if(posSep >= 0)
		{
			String title = sPlaylistEntry.substring(0, posSep);
			
			temp = sPlaylistEntry.substring(posSep+1, sPlaylistEntry.length());
			posSep = temp.indexOf("$");
			if(posSep >= 0)
			{
				String artist = temp.substring(0, posSep);
			
				temp = temp.substring(posSep+1, temp.length());
				posSep = temp.indexOf("$");
				if(posSep >= 0)
				{
					String album = temp.substring(0, posSep);
				
					temp = temp.substring(posSep+1, temp.length());
					posSep = temp.indexOf("$");
					if(posSep >= 0)
					{
						String year = temp.substring(0, posSep);
				
						temp = temp.substring(posSep+1, temp.length());
						posSep = temp.indexOf("$");
						if(posSep >= 0)
						{
							String rating = temp.substring(0, posSep);
							// -1 marks a rating that could not be parsed, and it is passed on to
							// the row unchanged.
							int clipRating = -1;
							
							try 
							{
								clipRating = Integer.parseInt(rating);
								// Player 1 rates 0..255; rows show 0..250 in whole stars, as
								// SocketService converts the records of the first load.
								if(SocketService.m_Player == 1)
									clipRating = Helper.roundToNonHalfStarRating(clipRating * 250 / 255);
							} 
							catch (NumberFormatException e) 
							{
								if (Helper.LOG)
									e.printStackTrace();
							}
							
							temp = temp.substring(posSep+1, temp.length());
							posSep = temp.indexOf("$");
							if(posSep >= 0)
							{
								String length = temp.substring(0, posSep);
								// An unparseable length stays 0 and is shown as "0:00".
								float clipLength = 0;
								
								try 
								{
									clipLength = Float.parseFloat(length);
								} 
								catch (NumberFormatException e) 
								{
									if (Helper.LOG)
										e.printStackTrace();
								}
								
								// Length arrives in seconds and is shown as m:ss. For example, 150
								// becomes 2.5 minutes, giving "2:30". The seconds are rounded, and
								// a single digit gets a leading zero.
								clipLength = clipLength / 60;
								String min = String.valueOf((int)clipLength);
								String sec = String.valueOf(Math.round((clipLength-(int)clipLength) * 60));
								if(sec.length() < 2)
									sec = "0" + sec;
								length = min + ":" + sec;
			
								temp = temp.substring(posSep+1, temp.length());
								if(temp.length() > 0)
								{
									// The track number is the key for the cover cache, for
									// highlighting and for remove and move commands, so a bad
									// value (0) links this row to track 0.
									int iTrackNumber = 0;
									
									try 
									{
										 iTrackNumber = Integer.parseInt(temp);
									} 
									catch (NumberFormatException e) 
									{
										if (Helper.LOG)
											e.printStackTrace();
									}
									
									Bitmap bmp = cover;
									// Covers are cached in m_CoverMap by track number. On a cache
									// miss, MSG_GET_PLAYLIST_ITEM_COVER asks the service for the cover, and the
									// row is built meanwhile from the cover argument or from the
									// default cover.
									SocketService.CoverMap cMap = SocketService.m_CoverMap.get(iTrackNumber);
									if(cMap != null)
									{
										int m_CoverLength = cMap.m_CoverLength;
										if(m_CoverLength > 0)
										{
											byte[] 	m_ImageBytes = cMap.m_ImageBytes;
											// A cached entry with no bytes leaves bmp as the cover
											// argument, so the row gets the default cover unless
											// one was passed in.
											if(m_CoverLength > 0 && m_ImageBytes != null)
											{
												bmp = BitmapFactory.decodeByteArray(m_ImageBytes, 0, m_ImageBytes.length);
											}
										}
									}
									else
									{
										// The request is sent without a row index, and the answer
										// is matched back to the row by ITEM_NUMBER in
										// IncomingHandler's MSG_PLAYLIST_ITEM_COVER case.
										Message msgGetItemCover = Message.obtain(null, SocketService.MSG_GET_PLAYLIST_ITEM_COVER, 0, 0);
										msgGetItemCover.replyTo = mMessenger;
										Bundle bBundle = new Bundle();
										bBundle.putInt("ITEM_NUMBER", iTrackNumber);
										msgGetItemCover.setData(bBundle);
										
										try 
										{
											mService.send(msgGetItemCover);
										} 
										catch (RemoteException e) 
										{
											if (Helper.LOG)
											{
												e.printStackTrace();
												Log.v("Couldn't send message MSG_GET_PLAYLIST_ITEM_COVER: ", e.toString());
											}
										}
										catch (Exception e) 
										{
											if (Helper.LOG)
											{
												e.printStackTrace();
												Log.v("Couldn't send message MSG_GET_PLAYLIST_ITEM_COVER: ", e.toString());
											}
										}
									}
												
									// Row covers are 100 pixels square, or 50 on screens 320
									// pixels wide or narrower. The same rule is repeated wherever
									// a cover is scaled for a row.
									int scaleSize = 100;
									if(SocketService.ScreenWidth <= 320)
										scaleSize = 50;
									
									if(a_Index >= 0)
									{
										// The row keeps a scaled copy of the cover. When there is
										// none, the default cover resource is decoded and scaled
										// instead, and the current selection and checkbox state
										// are applied so new rows match the visible ones.
										SocketService.m_PlaylistEntryAdapter.insert(new PlaylistEntry(title, artist, album,	year, clipRating, length, iTrackNumber, -1, "",	
																 bmp != null ? Bitmap.createScaledBitmap(bmp, scaleSize, scaleSize, false) : 
																               Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
																            		   								 SocketService.m_DefaultCover), scaleSize, scaleSize, false), 
																 allItemsSelected, 
																 itemsSelectedShowCheckbox), 
																 a_Index);
									}
									else
									{
										SocketService.m_PlaylistEntryAdapter.add(new PlaylistEntry(title, artist, album,	year, clipRating, length, iTrackNumber, -1, "",	
												 bmp != null ? Bitmap.createScaledBitmap(bmp, scaleSize, scaleSize, false) : 
												               Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
												            		   								 SocketService.m_DefaultCover), scaleSize, scaleSize, false), 
												 allItemsSelected, 
												 itemsSelectedShowCheckbox));
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Flags 0 means the bind does not create SocketService, so onServiceConnected only runs if the
	 * service is already running. mIsBound is set right away, regardless of whether a connection
	 * follows.
	 */
	void doBindService() 
	{	    	
		bindService(new Intent(this, SocketService.class), mConnection, 0);
		mIsBound = true;
	}
    
	/**
	 * May be called twice in a row, from the broadcast receiver and then from onPause. The
	 * mIsBound check makes the second call do nothing.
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
	                // MSG_UNREGISTER_CLIENT undoes the registration from onServiceConnected. It must
	                // be sent before unbinding, while mService can still be reached.
	                Message msg = Message.obtain(null, SocketService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = mMessenger;
	                
	                Bundle b = new Bundle();
					b.putBoolean("PlaylistActivityEnabled", false);
					msg.setData(b);
					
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
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Registration and binding are undone in onPause, so each resumed period has exactly one
	 * receiver and one binding. Passing mHandler makes onReceive run on the main thread, and
	 * overridePendingTransition(0, 0) suppresses the entry animation.
	 */
	@Override
	protected void onResume() 
	{
		mIsRunning = true;
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(SocketService.SERVICE_UPDATE);
		registerReceiver(mIntentReceiver, intentToReceiveFilter, null, mHandler);
		doBindService();
		overridePendingTransition(0, 0);
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		mIsRunning = false;
		unregisterReceiver(mIntentReceiver);
		doUnbindService();
		super.onPause();
	}
	
	/**
	 * m_sPlaylistAdd holds ':'-separated records, and m_PosInPlaylistAdd points at the colon that
	 * ends the last record already shown. Each call drops everything up to and including that
	 * colon, adds the next record and points at the colon that ends it. Example: "r0:r1:r2" with
	 * position 2 becomes "r1:r2" with position 2, and r1 is added. The next call leaves "r2",
	 * finds no colon, adds r2 and empties the string.
	 */
	private void addEntry()
	{
		if(SocketService.m_sPlaylistAdd.length() > 0)
		{
			if(SocketService.m_PosInPlaylistAdd > 0 && SocketService.m_sPlaylistAdd.length() > SocketService.m_PosInPlaylistAdd+1)
			{
				SocketService.m_sPlaylistAdd = SocketService.m_sPlaylistAdd.substring(SocketService.m_PosInPlaylistAdd+1);
				SocketService.m_PosInPlaylistAdd = SocketService.m_sPlaylistAdd.indexOf(":");
				String temp;
				if(SocketService.m_PosInPlaylistAdd > 0)
				{
					temp = SocketService.m_sPlaylistAdd.substring(0, SocketService.m_PosInPlaylistAdd);
					addPlaylistEntry(temp, null, -1);
				}
				else
				{
					temp = SocketService.m_sPlaylistAdd;
					addPlaylistEntry(temp, null, -1);
					SocketService.m_sPlaylistAdd = "";
				}
			}
			else
			{
				// With no usable position, the whole remaining string is handed to
				// addPlaylistEntry as one record, and the string is emptied so later scrolls add
				// nothing.
				addPlaylistEntry(SocketService.m_sPlaylistAdd, null, -1);
				SocketService.m_sPlaylistAdd = "";
			}
		}
	}
	
	/**
	 * Works backwards through SocketService.m_sPlaylist, with m_PosInPlaylistInsert marking the
	 * colon after the next record to insert at the top. Example: "r0:r1:r2" with position 5 cuts
	 * to "r0:r1", finds its last colon at 2, inserts r1 at row 0 and stores 2. The next call cuts
	 * to "r0", finds no colon, inserts r0 and empties m_sPlaylistInsert. m_PlaylistInsertCounter
	 * counts the rows inserted this way.
	 */
	private void insertEntry()
	{
		if(SocketService.m_sPlaylistInsert.length() > 0)
		{
			if(SocketService.m_PosInPlaylistInsert > 0)
			{
				//first cut all after the pos
				SocketService.m_sPlaylistInsert = SocketService.m_sPlaylist.substring(0, SocketService.m_PosInPlaylistInsert);
				SocketService.m_PosInPlaylistInsert = SocketService.m_sPlaylistInsert.lastIndexOf(":");
				String temp;
				if(SocketService.m_PosInPlaylistInsert > 0)
				{
					temp = SocketService.m_sPlaylistInsert.substring(SocketService.m_PosInPlaylistInsert+1, SocketService.m_sPlaylistInsert.length());
					addPlaylistEntry(temp, null, 0);
				}
				else
				{
					temp = SocketService.m_sPlaylistInsert;
					addPlaylistEntry(temp, null, 0);
					SocketService.m_sPlaylistInsert = "";
				}
				SocketService.m_PlaylistInsertCounter = SocketService.m_PlaylistInsertCounter + 1;
			}
			else
			{
				addPlaylistEntry(SocketService.m_sPlaylistInsert, null, 0);
				SocketService.m_sPlaylistInsert = "";
				SocketService.m_PlaylistInsertCounter = SocketService.m_PlaylistInsertCounter + 1;
			}
		}
	}
	
	/**
	 * Once the PC has answered every remove and move sent, loads the playlist afresh as the home
	 * screen's Playlist button does, so every row, loaded before or after, shows the PC's current
	 * number, song and cover, and the selection starts off as on a newly opened screen.
	 */
	private void reloadPlaylist()
	{
		// Both successful and failed answers to a remove or move come here. Earlier answers only
		// count down, so the reload happens once, after the last unanswered edit.
		if(--m_UnansweredEdits > 0)
			return;
		// Resets to 0, so an answer arriving when the counter was already 0 still reloads and does
		// not leave the counter negative.
		m_UnansweredEdits = 0;
		SocketService.m_PlaylistEntryAdapter.clear();
		// The cache is keyed by track number, which the edits may have shifted to other songs, so
		// it is emptied. addPlaylistEntry then requests each cover again as rows are rebuilt.
		SocketService.m_CoverMap.clear();
		SocketService.m_sPlaylistAdd = "";
		SocketService.m_sPlaylistInsert = "";
		allItemsSelected = false;
		itemsSelectedShowCheckbox = false;
		m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_off);
		m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_off);
		Message msgGetPL = Message.obtain(null, SocketService.MSG_GET_PLAYLIST);
		msgGetPL.replyTo = mMessenger;
		try 
		{
			mService.send(msgGetPL);
		} 
		catch (RemoteException e) 
		{
			if (Helper.LOG)
			{
				e.printStackTrace();
				Log.v("Couldn't send message MSG_GET_PLAYLIST: ", e.toString());
			}
		}
	}
	
	/**
	 * Used by deleteSelectedItems. The edit is counted as unanswered only if the send succeeds,
	 * but the finally block always removes the row locally. After remove(entry), the rows from
	 * position onward are those that followed it, and each is numbered one lower. Example: rows
	 * 0..4, removing position 2 turns former rows 3 and 4 into rows 2 and 3, numbered 2 and 3.
	 */
	private void removeSongFromPlaylist(PlaylistEntry entry, int position)
	{
		Message msgSetTrack = Message.obtain(null, SocketService.MSG_REMOVE_SONG_FROM_PLAYLIST, 0, 0);
		msgSetTrack.replyTo = mMessenger;
		
		try 
		{
			Bundle b = new Bundle();
			// Player 1 receives the row's track number as INDEX and player 2 receives it plus one.
			// For any other player INDEX is not set.
			if(SocketService.m_Player == 1)
				b.putInt("INDEX", entry.getTrackNumber());
			else
			if(SocketService.m_Player == 2)
				b.putInt("INDEX", entry.getTrackNumber() + 1);
			
			msgSetTrack.setData(b);
			
			try 
			{
				mService.send(msgSetTrack);
				m_UnansweredEdits++;
			} 
			catch (RemoteException e) 
			{
				if (Helper.LOG)
				{
					e.printStackTrace();
					Log.v("Couldn't send message MSG_REMOVE_SONG_FROM_PLAYLIST: ", e.toString());
				}
			}
			finally
			{
				SocketService.m_PlaylistEntryAdapter.remove(entry);
				decreaseTrackNumber(position);
				SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
			}
		} 
		catch (Exception e) 
		{
			if (Helper.LOG)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear scan returning the position of the first row with that track number, or -1 if there
	 * is none or no adapter.
	 */
	private int getItemPositionByTrackNumber( int a_TrackNumber )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				if(entry.getTrackNumber() == a_TrackNumber)
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same scan as getItemPositionByTrackNumber, returning the row itself or null.
	 */
	private PlaylistEntry findItemByTrackNumber( int a_TrackNumber )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				if(entry.getTrackNumber() == a_TrackNumber)
					return entry;
			}
		}
		
		return null;
	}
	
	/**
	 * Renumbers rows from a_StarItemIndex to the end. The first row gets its own number minus one,
	 * and each later row gets one more than the row before it. Example for Move-Up: rows numbered
	 * 3,4,5 at positions 3..5, with row 4 moved up, become [4,3,5]. replaceTrackNumber(3) then
	 * sets them to 3,4,5. Always returns null.
	 */
	private PlaylistEntry replaceTrackNumber( int a_StarItemIndex )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			int startTrackNumber = 0;
			for( int i = a_StarItemIndex; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				if(i == a_StarItemIndex)
				{
					startTrackNumber = entry.getTrackNumber() - 1;
					entry.setTrackNumber(startTrackNumber);
				}
				else
				{
					startTrackNumber = startTrackNumber + 1;
					entry.setTrackNumber(startTrackNumber);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Lowers the track number of every row from a_StarItemIndex to the end by one, after a row
	 * above them was removed. Always returns null.
	 */
	private PlaylistEntry decreaseTrackNumber( int a_StarItemIndex )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = a_StarItemIndex; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				int iTrackNumber = entry.getTrackNumber() - 1;
				entry.setTrackNumber(iTrackNumber);
			}
		}
		
		return null;
	}
	
	/**
	 * Applies the checkbox visibility to every loaded row, then refreshes the list once.
	 */
	private void showItemCheckbox( boolean a_ShowCheckbox )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				entry.showCheckbox(a_ShowCheckbox);
			}
			SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the checked state of every loaded row, then refreshes the list once.
	 */
	private void selectAllItems( boolean a_SelectAllItems )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				entry.setChecked(a_SelectAllItems);
			}
			SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each removal shifts the rows below it up, so after each one the scan restarts from row 0 (i
	 * = -1, then i++) until no checked row is left. Each removal sends its own message and raises
	 * m_UnansweredEdits, so reloadPlaylist waits for every answer.
	 */
	private void deleteSelectedItems(  )
	{
		if( SocketService.m_PlaylistEntryAdapter != null )
		{
			for( int i = 0; i < SocketService.m_PlaylistEntryAdapter.getCount(); i++ )
			{
				PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i);
				if(entry.isChecked())
				{
					removeSongFromPlaylist(entry, i);
					// restart the scan from the first item
					i = -1;
				}
			}
		}
	}
	
	/**
	 * Chooses the action by the selected item's title text, as added in onCreateContextMenu.
	 * Commands are only sent while bound and connected. Always returns true, whether or not
	 * anything was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(info.position);
		  
		  if(entry != null)
		  {
			  if (mIsBound) 
			  {
				  if (null != mService) 
				  {
					  // Sends the row's track number as ITEM_NUMBER without adjusting it for the
					  // player.
					  if(item.toString() == "Jump To")
					  {
						  Message msgSetTrack = Message.obtain(null, SocketService.MSG_SET_GOTO_TRACK, 0, 0);
						  msgSetTrack.replyTo = mMessenger;
						
						  try 
						  {
							  Bundle b = new Bundle();
							  b.putInt("ITEM_NUMBER", entry.getTrackNumber());
							  msgSetTrack.setData(b);
							
							  try 
							  {
								  mService.send(msgSetTrack);
							  } 
							  catch (RemoteException e) 
							  {
								  if (Helper.LOG)
								  {
									  e.printStackTrace();
									  Log.v("Couldn't send message MSG_SET_GOTO_TRACK: ", e.toString());
								  }
							  }
						  } 
						  catch (Exception e) 
						  {
							  if (Helper.LOG)
							  {
								  e.printStackTrace();
							  }
						  }
					  }
					  else
					  if(item.toString() == "Remove")
					  {
						  // Same steps as removeSongFromPlaylist, including the player-dependent
						  // INDEX and the local removal in finally.
						  Message msgSetTrack = Message.obtain(null, SocketService.MSG_REMOVE_SONG_FROM_PLAYLIST, 0, 0);
						  msgSetTrack.replyTo = mMessenger;
					
						  try 
						  {
							  Bundle b = new Bundle();
							  if(SocketService.m_Player == 1)
								  b.putInt("INDEX", entry.getTrackNumber());
							  else
							  if(SocketService.m_Player == 2)
								  b.putInt("INDEX", entry.getTrackNumber() + 1);
						
							  msgSetTrack.setData(b);
						
							  try 
							  {
								  mService.send(msgSetTrack);
								  m_UnansweredEdits++;
							  } 
							  catch (RemoteException e) 
							  {
								  if (Helper.LOG)
								  {
									  e.printStackTrace();
									  Log.v("Couldn't send message MSG_REMOVE_SONG_FROM_PLAYLIST: ", e.toString());
								  }
							  }
							  finally
							  {
								  SocketService.m_PlaylistEntryAdapter.remove(entry);
								  decreaseTrackNumber(info.position);
								  SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
							  }
						  } 
						  catch (Exception e) 
						  {
							  if (Helper.LOG)
							  {
								  e.printStackTrace();
							  }
						  }
					  }
					  else
					  if(item.toString() == "Move-Up")
					  {
						  Message msgSetTrack = Message.obtain(null, SocketService.MSG_MOVE_SONG_IN_PLAYLIST, 0, 0);
						  msgSetTrack.replyTo = mMessenger;
						   
						  // Same bound as onCreateContextMenu uses to offer Move-Up, so the first
						  // track never moves up. INDEX and NEW_INDEX are plain track numbers,
						  // with no player-dependent offset.
						  if(entry.getTrackNumber() >= 1)
						  {
							  try 
							  {
								  Bundle b = new Bundle();
								  b.putInt("INDEX", entry.getTrackNumber());
								  b.putInt("NEW_INDEX", entry.getTrackNumber() - 1);
								
								  msgSetTrack.setData(b);
								
								  try 
								  {
									  mService.send(msgSetTrack);
									  m_UnansweredEdits++;
								  } 
								  catch (RemoteException e) 
								  {
									  if (Helper.LOG)
									  {
										  e.printStackTrace();
										  Log.v("Couldn't send message MSG_MOVE_SONG_IN_PLAYLIST: ", e.toString());
									  }
								  }
								  finally
								  {
									  // The local list mirrors the move at once. The row is
									  // reinserted one place higher, and renumbering starts there
									  // so that both swapped rows get new numbers. The top loaded
									  // row stays where it is until the reload after the answer.
									  if(info.position > 0)
									  {
										  SocketService.m_PlaylistEntryAdapter.remove(entry);
										  SocketService.m_PlaylistEntryAdapter.insert(entry, info.position-1);
										  replaceTrackNumber(info.position-1);
									  }
									  SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
								  }
						      } 
							  catch (Exception e) 
							  {
								  if (Helper.LOG)
								  {
									  e.printStackTrace();
								  }
							  }
						  }
					  }
					  else
					  if(item.toString() == "Move-Down")
					  {
						  Message msgSetTrack = Message.obtain(null, SocketService.MSG_MOVE_SONG_IN_PLAYLIST, 0, 0);
						  msgSetTrack.replyTo = mMessenger;
						   
						  // m_PlaylistCount-1 is the last track number, matching the bound used to
						  // offer Move-Down.
						  if(entry.getTrackNumber() < SocketService.m_PlaylistCount-1)
						  {
							  try 
							  {
								  Bundle b = new Bundle();
								  b.putInt("INDEX", entry.getTrackNumber());
								  b.putInt("NEW_INDEX", entry.getTrackNumber() + 1);
								
								  msgSetTrack.setData(b);
								  
								  try 
								  {
									  mService.send(msgSetTrack);
									  m_UnansweredEdits++;
								  } 
								  catch (RemoteException e) 
								  {
									  if (Helper.LOG)
									  {
										  e.printStackTrace();
										  Log.v("Couldn't send message MSG_MOVE_SONG_IN_PLAYLIST: ", e.toString());
									  }
								  }
								  finally
								  {
									  // The last loaded row has no loaded slot below it, so it
									  // stays where it is until the reload after the answer.
									  if(info.position + 1 < SocketService.m_PlaylistEntryAdapter.getCount())
									  {
										  SocketService.m_PlaylistEntryAdapter.remove(entry);
										  SocketService.m_PlaylistEntryAdapter.insert(entry, info.position+1);
										  // Renumbering starts at the row's old position, which
										  // now holds the row that was below it. Example: rows
										  // 3,4,5 with row 3 moved down become [4,3,5], and
										  // replaceTrackNumber(3) gives 3,4,5.
										  replaceTrackNumber(info.position);
									  }
									  SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
								  }
						      } 
							  catch (Exception e) 
							  {
								  if (Helper.LOG)
								  {
									  e.printStackTrace();
								  }
							  }
						  }
					  }
					  else
					  if(item.toString() == "Clear")
					  {
						  Message msgClearPL = Message.obtain(null, SocketService.MSG_CLEAR_PLAYLIST, 0, 0);
						  msgClearPL.replyTo = mMessenger;
						  // The local list is not cleared here. It is emptied only when the
						  // service reports PLAYLIST_CLEAR_PLAYLIST in IncomingHandler's
						  // MSG_PLAYLIST_MODIFICATION_MESSAGE.
						  try 
						  {
							  mService.send(msgClearPL);
						  } 
						  catch (RemoteException e) 
						  {
							  if (Helper.LOG)
							  {
								  e.printStackTrace();
								  Log.v("Couldn't send message MSG_CLEAR_PLAYLIST: ", e.toString());
							  }
						  }
					  }
					  else
					  if(item.toString() == "Save")
					  {
						  // When Helper.PRO_VERSION is on, a dialog lets the user choose the name,
						  // with the fixed default name prefilled.
						  if (Helper.PRO_VERSION)
						  {
							  SavePlaylistDialogFragment dialog = new SavePlaylistDialogFragment();
							  dialog.setPlaylistName("VelmeVan");
							  FragmentManager fm = getSupportFragmentManager();
							  dialog.show(fm, "Save Playlist");
						  }
						  else
						  {
							  onUserSelectPlaylistNameValue("VelmeVan", 1);
						  }
					  }
				  }
			  }
		  }
		  return true;
	}
	
	/**
	 * All items share id 0, so onContextItemSelected tells them apart by title. Move-Up and
	 * Move-Down are offered only when the row's track number has a neighbour in that direction.
	 * Any exception while building the menu is caught, leaving whatever was added so far.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		try
		{
			PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(info.position);
			if(entry != null)
			{
				menu.setHeaderTitle(entry.getAuthor() + "\n" + (entry.getTitle()));
				menu.add(0, 0, 0, "Jump To");
				menu.add(0, 0, 0, "Remove");
				if(entry.getTrackNumber() >= 1)
					menu.add(1, 0, 0, "Move-Up");
				if(entry.getTrackNumber() < SocketService.m_PlaylistCount-1)
					menu.add(1, 0, 0, "Move-Down");
				menu.add(2, 0, 0, "Clear");
				menu.add(3, 0, 0, "Save");
			}
		}
		catch(Exception e)
		{
			if (Helper.LOG)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves the selection flags, the progress bar visibility and the list's scroll state, which
	 * onCreate restores when savedInstanceState is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("m_AllItemsSelectedBoolean", allItemsSelected);
		outState.putBoolean("m_ItemsSelectedShowCheckbox", itemsSelectedShowCheckbox);
		outState.putInt("m_ProgressBarPathVisibility", m_ProgressBar.getVisibility());
		
		Parcelable listState = m_PlaylistEntryView.onSaveInstanceState();
		outState.putParcelable("m_PlaylistEntryView", listState);
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		
		ActionBar ab = getSupportActionBar();
		ab.setTitle("Playlist");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The launching intent must carry an extras bundle, since b is used below without a null
		// check.
		Bundle b = this.getIntent().getExtras();		
		
		m_ButtonPlaylistSelectAllItems = (ImageButton)findViewById(R.id.playlist_SelectAllItems);
		m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_off);
		
		m_ButtonPlaylistSelectItemsCheckbox = (ImageButton)findViewById(R.id.playlist_SelectedItemsCheckbox);
		m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_off);
		
		m_ButtonPlaylistActionDeleteSelected = (ImageButton)findViewById(R.id.playlist_ActionDeleteSelected);
		
		if(b.containsKey("PlaybackState"))
			m_PlaybackState = b.getBoolean("PlaybackState");
		
		m_IdentifierCurrentSong = (TextView)findViewById(R.id.playlist_TextView_Identifier_CurrentSong);
		
		m_ButtonPlaylistActiveSongPlayPause = (ImageButton)findViewById(R.id.playlist_PlayPauseActiveSong);
		if(m_PlaybackState)
			m_ButtonPlaylistActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
		else
			m_ButtonPlaylistActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
		
		if(b.containsKey("Title"))
		{
			m_IdentifierCurrentSong.setText(b.getString("Title") + " - " + b.getString("Artist"));
		}
		
		// Sends the current state, not the toggled one. The toast wording follows the state before
		// the click. m_PlaybackState itself only changes when the service replies with
		// MSG_PLAYBACK_STATE.
		m_ButtonPlaylistActiveSongPlayPause.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick(View v) 
	        {
	    		// SetPlaybackState
	    		Message msg = Message.obtain(null, SocketService.MSG_SET_PLAYBACK_STATE);
				Bundle b = new Bundle();
				b.putBoolean("PLAYBACK_STATE", m_PlaybackState);
				msg.setData(b);
				msg.replyTo = mMessenger;
				try 
				{
					mService.send(msg);
					if(m_PlaybackState)
					{
						Toast.makeText(PlaylistActivity.this, "Playback paused.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(PlaylistActivity.this, "Playback resumed.", Toast.LENGTH_SHORT).show();
					}
				} 
				catch (RemoteException e) 
				{
					if (Helper.LOG)
					{
						e.printStackTrace();
						Log.v("Couldn't send message SetPlaybackState: ", e.toString());
					}
				}
	        }
	    });
	    
		m_ProgressBar = (ProgressBar)findViewById(R.id.playlist_ProgressBar);
		m_ProgressBar.setVisibility(View.GONE);

		m_PlaylistEntryView = (ListView)findViewById(R.id.playlist);
		// The adapter is a static in SocketService, so rows loaded earlier persist when this
		// activity is recreated, and the list shows them at once.
		m_PlaylistEntryView.setAdapter(SocketService.m_PlaylistEntryAdapter);    
		registerForContextMenu(m_PlaylistEntryView);
		
		// Re-applies the highlight: the previously remembered track is cleared and the active
		// track is highlighted, remembered and scrolled to. If the active track is not loaded,
		// m_OldTrackNumber keeps its old value.
		PlaylistEntry oldEntry = findItemByTrackNumber(SocketService.m_OldTrackNumber);
		if(oldEntry != null)
		{
			oldEntry.setTextHighlight(false);
			SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
		}
		
		PlaylistEntry newEntry = findItemByTrackNumber(SocketService.m_ActiveTrackNumber);
		if(newEntry != null)
		{
			newEntry.setTextHighlight(true);
			SocketService.m_OldTrackNumber = SocketService.m_ActiveTrackNumber;
			SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
			
			int i = getItemPositionByTrackNumber(SocketService.m_ActiveTrackNumber);
			if(i >= 0)
				m_PlaylistEntryView.setSelection(i);
		}
				
		// Restore UI state from the savedInstanceState.
		if(savedInstanceState != null) 
		{			
			Parcelable listState = savedInstanceState.getParcelable("m_PlaylistEntryView");
			m_PlaylistEntryView.onRestoreInstanceState(listState);	
			m_ProgressBar.setVisibility(savedInstanceState.getInt("m_ProgressBarPathVisibility"));
			allItemsSelected = savedInstanceState.getBoolean("m_AllItemsSelectedBoolean");
			itemsSelectedShowCheckbox = savedInstanceState.getBoolean("m_ItemsSelectedShowCheckbox");
			if(itemsSelectedShowCheckbox)
				m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_on);
			else
				m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_off);
			
			if(allItemsSelected)	
				m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_on);
			else
				m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_off);
		}
		
	    m_PlaylistEntryView.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	    	@Override
	        public void onScrollStateChanged(AbsListView view, int scrollState)
	        {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {
	        	// onScroll can be called before any rows are laid out; a visible count of 0 is
	        	// ignored.
	        	if(visibleItemCount != 0)
	            {
	        		// near the end of the list: append the next entry
	        		if((firstVisibleItem + visibleItemCount) > (totalItemCount - 3))
	        		{
	        			// Adds one record per call while the last visible row is within 3 of the
	        			// end. Example: 20 rows, first visible 15, 3 visible gives 18 > 17, so one
	        			// row is appended. Each append grows the total, so repeated scroll
	        			// callbacks load rows gradually.
	        			addEntry();
	        		}
	            } 
	        }
	    });

	    // Returns false, so the list still scrolls and handles long presses normally; this
	    // listener only watches the gesture.
	    m_PlaylistEntryView.setOnTouchListener(new View.OnTouchListener()
	    {
	    	@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Handle touch events here...
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
				    case MotionEvent.ACTION_DOWN:
				    	{
					    	m_InsertNewItem3 = false;
					    	m_InsertNewItem2 = false;
					    	m_InsertNewItem = false;
					    	
					    	start.set(event.getX(), event.getY());
					    break;
				    }
				    	
				    case MotionEvent.ACTION_MOVE:
				        {	
				        	// The square root of diffY squared is the absolute vertical distance.
				        	// A downward drag of at least 10 pixels (negative diffY) inserts one
				        	// earlier record. Example: down at y=100, move to y=112 gives diffY
				        	// -12, so a row is inserted and the reference becomes 112. Upward
				        	// drags do nothing here.
				        	float diffY = (start.y - event.getY());
				        	float realDiffY = FloatMath.sqrt(diffY*diffY);
				        	if(realDiffY >= 10)
				        	{
				        		//down: insert the previous entry at the top
							    if(diffY < 0)
							    {
								    insertEntry();
								    start.y = event.getY();
				        		}
				           }
				        }
							break;
				}

				return false;
			}
		});
	    
	    // Flips the flag first, so the rows and the button icon both show the new state.
	    m_ButtonPlaylistSelectItemsCheckbox.setOnClickListener(new View.OnClickListener() 
	    {
		    public void onClick(View v) 
		    {
		    	itemsSelectedShowCheckbox = !itemsSelectedShowCheckbox;
		    	showItemCheckbox(itemsSelectedShowCheckbox);
		    	if(itemsSelectedShowCheckbox)
		    		m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_on);
		    	else
		    		m_ButtonPlaylistSelectItemsCheckbox.setImageResource(R.drawable.selected_items_checkbox_off);
		    }
		});
		
	    // Flips the flag first, then checks or unchecks every loaded row and swaps the icon to
	    // match.
	    m_ButtonPlaylistSelectAllItems.setOnClickListener(new View.OnClickListener() 
	    {
		    public void onClick(View v) 
		    {
		    	allItemsSelected = !allItemsSelected;
		    	selectAllItems(allItemsSelected);
		    	if(allItemsSelected)
		    		m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_on);
		    	else
		    		m_ButtonPlaylistSelectAllItems.setImageResource(R.drawable.selected_items_off);
		    }
		});
		
	    m_ButtonPlaylistActionDeleteSelected.setOnClickListener(new View.OnClickListener() 
	    {
		    public void onClick(View v) 
		    {
		    	deleteSelectedItems();
		    }
		});
	}
	
	/**
	 * Uses the shared action bar menu but hides its playlist entry, since this screen already is
	 * the playlist.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		getSupportMenuInflater().inflate(R.menu.actionbar_menu_standard, menu);
		com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.actionbar_playlist);
		if(menuItem != null)
			menuItem.setVisible(false);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
    {
		// Items with id Menu.NONE are reported as not handled. Every other item, including ids not
		// listed below, returns true.
		if(item.getItemId() == Menu.NONE)
			return false;
		
		switch(item.getItemId())
		{
		case R.id.actionbar_remotecontrol:
			Intent i = new Intent(getApplicationContext(), VelmeVanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		return true; 	
		// Passes the current title, artist and playback state from SocketService, the same extras
		// this activity reads in onCreate.
		case R.id.actionbar_library:
			Intent i2 = new Intent(getApplicationContext(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			b.putString("Title", SocketService.m_CurrentTitle);
			b.putString("Artist", SocketService.m_CurrentArtist);
			b.putBoolean("PlaybackState", SocketService.m_PlaybackState);
			i2.putExtras(b);
	    	i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivity(i2);
		return true;
		// Returns to MainActivity, clearing the activities above it, with the finishApplication
		// extra set to true.
		case R.id.actionbar_exit:
			Intent i4 = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i4.putExtra("finishApplication", true);
			startActivity(i4);
		return true;
		case android.R.id.home:
		    Intent i5 = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    i5.putExtra("NO_RATING", true);
		    startActivity(i5);
		return true;
		}
		
		return true;
    }
	
	/**
	 * Created with the activity on the main thread, so the broadcast receiver registered with it
	 * runs there too.
	 */
	private final Handler mHandler = new Handler();
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if(action.equals(SocketService.SERVICE_UPDATE))
			{
				// A missing extra defaults to 2, so an update without a connection state is
				// treated as not connected.
				int connectionState = intent.getIntExtra("CONNECTION", 2);
				// 1: connected, 5: closed by the server
				if(connectionState != 1)
				{
					// Any state other than connected releases the binding at once, and onPause's
					// later call then finds mIsBound false and does nothing.
					doUnbindService();
					if(connectionState == 5)
					{
						Toast.makeText(PlaylistActivity.this, "Connection has been closed by Server!", Toast.LENGTH_LONG).show();
					}
					SocketService.m_PlaylistModified = true; 
				}
			}
		}
	};
	
	/**
	 * Both volume keys are consumed on down and up, so the device's own volume does not change.
	 * Only the down event sends a change: volume up passes false and volume down passes true.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    switch(keyCode) 
	    {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	if (action == KeyEvent.ACTION_DOWN)
	    		SocketService.changeVolume(false);
	    return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	if (action == KeyEvent.ACTION_DOWN)
	    		SocketService.changeVolume(true);
	    return true;
	    default:
	      return super.dispatchKeyEvent(event);
	    }
	}

	/**
	 * Created on the main thread through mMessenger, so every case below may touch views and the
	 * shared adapter directly.
	 */
	class IncomingHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				// playback state
				case SocketService.MSG_PLAYBACK_STATE:
				{
					Bundle b = msg.getData();
					m_PlaybackState = b.getBoolean("PLAYBACK_STATE");
					
					if(m_PlaybackState)
						m_ButtonPlaylistActiveSongPlayPause.setImageResource(R.drawable.ic_media_pause);
					else
						m_ButtonPlaylistActiveSongPlayPause.setImageResource(R.drawable.ic_media_play);
				}
				break; 
				
				// These message kinds are sent to all registered clients but have no effect on
				// this screen.
				case SocketService.MSG_TITLE:
				case SocketService.MSG_ARTIST:
				case SocketService.MSG_LENGTH:
				case SocketService.MSG_POSITION:
				case SocketService.MSG_VOLUME:
				case SocketService.MSG_ALBUM:
				case SocketService.MSG_YEAR:
				case SocketService.MSG_RATING:
				case SocketService.MSG_COVER:
				case SocketService.MSG_PLAYLIST_ITEM:
				case SocketService.MSG_ALL_COVERS_RECEIVED:
				break;
				
				// track changed
				case SocketService.MSG_NEW_TRACK:
				{
					Bundle bundle = msg.getData();
					int item_number = bundle.getInt("NEW_TRACK");
					// The old highlight is cleared even when the new track is not loaded.
					// m_OldTrackNumber and the current-song text change only if the new track's
					// row exists.
					PlaylistEntry oldEntry = findItemByTrackNumber(SocketService.m_OldTrackNumber);
					if(oldEntry != null)
					{
						oldEntry.setTextHighlight(false);
						SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
					}
					
					PlaylistEntry newEntry = findItemByTrackNumber(item_number);
					if(newEntry != null)
					{
						newEntry.setTextHighlight(true);
						SocketService.m_OldTrackNumber = item_number;
						SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
						
						m_IdentifierCurrentSong.setText(newEntry.getTitle() + " - " + newEntry.getAuthor());
					}
				}
				break;
				
				// playlist item cover
				case SocketService.MSG_PLAYLIST_ITEM_COVER:
				{
					Bundle bundleMessage = msg.getData();	
					int item_number = bundleMessage.getInt("ITEM_NUMBER");
					// The cover length key is read with this exact spelling.
					int length = bundleMessage.getInt("COVER_LENGHT");
					int scaleSize = 100;
					if(SocketService.ScreenWidth <= 320)
						scaleSize = 50;
					
					// With cover bytes, the row is found by track number. A decode failure falls
					// back to the default cover at 250 pixels instead of scaleSize.
					// UpdateItemCoverTask then sweeps all rows to apply any cached covers still
					// marked dirty.
					if(length > 0)
					{
						byte[] 	m_ImageBytes = bundleMessage.getByteArray("COVER_BYTE_ARRAY");
					
					    if(length > 0 && m_ImageBytes != null && SocketService.m_PlaylistEntryAdapter != null)
					    {
					    	PlaylistEntry entry = findItemByTrackNumber(item_number);
					    	if(entry != null)
					    	{
				    			if(entry != null)
				    			{
				    				Log.i("MSG_PLAYLIST_ITEM_COVER", "entry != null");
				    				entry.setIcon(-1);
				    				try
			    					{
					    				entry.setCover(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(m_ImageBytes, 0, m_ImageBytes.length), scaleSize, scaleSize, false));
			    					}
					    			catch(NullPointerException e)
					    			{
					    				if (Helper.LOG)
					    					e.printStackTrace();
					    				
					    				entry.setCover(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
							            		   				 SocketService.m_DefaultCover), 250, 250, false));
					    			}
				    				catch(Exception e)
				    				{
				    					if (Helper.LOG)
				    						e.printStackTrace();
				    					
				    					entry.setCover(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
							            		   				 SocketService.m_DefaultCover), 250, 250, false));
				    				}
				    				new UpdateItemCoverTask().execute();
				    			}
					    	}
					    }
				    }
					else
					{
						// Without bytes, item_number is used as a row position rather than looked
						// up as a track number, and that row gets the default cover.
						if(item_number < SocketService.m_PlaylistEntryAdapter.getCount())
						{
			    			PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(item_number);
			    			if(entry != null)
				    		{
			    				entry.setIcon(-1);
					    		Bitmap cover = BitmapFactory.decodeResource(getResources(), 
					            		   SocketService.m_DefaultCover);
					    		entry.setCover(Bitmap.createScaledBitmap(cover, scaleSize, scaleSize, false));
					        	SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
					    	}
				    	}
					}
				}
				break;
				
				// playlist modification failed
				case SocketService.MSG_PLAYLIST_MODIFICATION_ERROR:
				{
					Bundle bundleModificationErrorMessage = msg.getData();
					String sModification = bundleModificationErrorMessage.getString("MODIFICATION");
					// Example: "PLAYLIST_SAVE_PLAYLIST:Mix:PLAYLIST_EXISTS" gives the name "Mix"
					// and the error "PLAYLIST_EXISTS", which opens the overwrite dialog for "Mix".
					// With no name after the first colon, a generic error toast is shown instead.
					if(sModification.startsWith("PLAYLIST_SAVE_PLAYLIST"))
					{
						// PLAYLIST_SAVE_PLAYLIST:<name>:<error>
						int pos = sModification.indexOf(":", 0);
						String sPlaylistName = "";
						String sErrorMessage = "";
						if(pos >= 0)
						{
							sPlaylistName = sModification.substring(pos+1);
							pos = sPlaylistName.indexOf(":", 0);
							if(pos >= 0)
							{
								sErrorMessage = sPlaylistName.substring(pos+1, sPlaylistName.length());
								sPlaylistName = sPlaylistName.substring(0, pos);
							}
						}
						
						if(sPlaylistName.length() == 0)
						{
							Toast.makeText(PlaylistActivity.this, "Saving Playlist Error!\nCould not save playlist.", Toast.LENGTH_LONG).show();
						}
						else
						if(sErrorMessage.compareTo("PLAYLIST_EXISTS") == 0)
						{
							OverwritePlaylistDialogFragment dialog = new OverwritePlaylistDialogFragment();
							dialog.setPlaylistName(sPlaylistName);
							FragmentManager fm = getSupportFragmentManager();
							dialog.show(fm, "Playlist Error");
						}
						else
						{
							Toast.makeText(PlaylistActivity.this, "Saving Playlist Error!\nCould not save playlist.", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(PlaylistActivity.this, "Playlist Modification Error!\nCould not modify playlist.", Toast.LENGTH_LONG).show();
						// A failed remove or move still counts as an answer, so the reload can
						// happen and the rows changed locally are replaced by the PC's actual
						// list.
						if(sModification.startsWith("PLAYLIST_REMOVE_SONG") || sModification.startsWith("PLAYLIST_MOVE_SONG"))
							reloadPlaylist();
					}
				}
				break;
				
				// playlist modification done
				case SocketService.MSG_PLAYLIST_MODIFICATION_MESSAGE:
				{
					Bundle bundleModificationMessage = msg.getData();
					String sModification2 = bundleModificationMessage.getString("MODIFICATION");
					if(sModification2.compareTo("PLAYLIST_ADD_SONG") == 0)
					{
						Toast.makeText(PlaylistActivity.this, "Song added.", Toast.LENGTH_SHORT).show();
					}
					else
					if(sModification2.compareTo("PLAYLIST_ADD_SONGS") == 0)
					{
						Toast.makeText(PlaylistActivity.this, "Songs added.", Toast.LENGTH_SHORT).show();
					}
					else
					if(sModification2.compareTo("PLAYLIST_CLEAR_PLAYLIST") == 0)
					{
						SocketService.m_PlaylistEntryAdapter.clear();
						SocketService.m_sPlaylistAdd = "";
						SocketService.m_sPlaylistInsert = "";
						m_IdentifierCurrentSong.setText("");
						Toast.makeText(PlaylistActivity.this, "Playlist cleared.", Toast.LENGTH_SHORT).show();
					}
					else
					if(sModification2.startsWith("PLAYLIST_REMOVE_SONG") || sModification2.startsWith("PLAYLIST_MOVE_SONG"))
					{
						reloadPlaylist();
					}
					else
					if(sModification2.startsWith("PLAYLIST_SAVE_PLAYLIST"))
					{
						// The name is everything after the first colon, or the fixed default name
						// when there is no colon.
						int pos = sModification2.indexOf(":", 0);
						String sPlaylistName = "VelmeVan";
						if(pos >= 0)
							sPlaylistName = sModification2.substring(pos+1);
						
						Toast.makeText(PlaylistActivity.this, "Playlist " + sPlaylistName + " saved.", Toast.LENGTH_SHORT).show();
						
						// force the library to reload its playlists
						SocketService.m_LibraryPlaylistCount = 0;
						SocketService.m_LibraryAllPlaylists = "";
						SocketService.m_LibraryAllPlaylistsAdded = "";
						SocketService.m_LibraryPlaylistsModified = true;
					}
				}
				break;
				
				case SocketService.MSG_REGISTER_CLIENT_SUCCEEDED:
				{
					// Registration can succeed while the service has no socket, so the user is
					// warned here rather than later, when commands silently do nothing.
					if(!SocketService.socketConnected)
						Toast.makeText(PlaylistActivity.this, "There is no connection to the server!", Toast.LENGTH_LONG).show();
				}
				break;
				
				default:
					super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * The background thread only walks the row indices, publishing one every 10 ms.
	 * onProgressUpdate then runs on the main thread and does the actual work of copying cached
	 * covers into rows.
	 */
	class UpdateItemCoverTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... unused) 
		{
			// Views may only be touched on the main thread, so the progress bar is hidden through
			// runOnUiThread.
			runOnUiThread(new Runnable() 
		    {
		    	public void run()  
		        {
		    		m_ProgressBar.setVisibility(View.GONE);
		        }
			});
			
			int i = 0;
	      	
			if(SocketService.m_PlaylistEntryAdapter != null)
			{
				while(i < SocketService.m_PlaylistEntryAdapter.getCount())
		      	{
					publishProgress(i);
					i++;
		      		SystemClock.sleep(10);
		      	}
			}
			return(null);
		}

		@Override
		protected void onProgressUpdate(Integer... i) 
		{
			// A reload may have emptied the list since this row was published.
			if(i[0] >= SocketService.m_PlaylistEntryAdapter.getCount())
				return;
			PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(i[0]);
			if(entry != null)
			{
				// Only rows marked dirty are updated. The flag is cleared once a decoded and
				// scaled bitmap is set, so a row whose cover is not cached yet is retried on the
				// next sweep.
				if(entry.getCoverDirty())
				{
					int trackNumber = entry.getTrackNumber();
					SocketService.CoverMap cMap = SocketService.m_CoverMap.get(trackNumber);
					if(cMap != null)
					{
						int m_CoverLength = cMap.m_CoverLength;
						if(m_CoverLength > 0)
						{
							byte[] 	m_ImageBytes = cMap.m_ImageBytes;
							if(m_CoverLength > 0 && m_ImageBytes != null)
							{
								entry.setIcon(-1);
								Bitmap bmp = BitmapFactory.decodeByteArray(m_ImageBytes, 0, m_ImageBytes.length);
								if(bmp != null)
								{
									int scaleSize = 100;
									if(SocketService.ScreenWidth <= 320)
										scaleSize = 50;
									
									bmp = Bitmap.createScaledBitmap(bmp, scaleSize, scaleSize, false);
									if(bmp != null)
									{
										entry.setCover(bmp);
										entry.setCoverDirty(false);
									}
								}
								// The list is refreshed whenever cached bytes exist, even if
								// decoding failed and the row kept its old cover.
								SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
	                		}
	                	}
				    }
				}
			}
		}
	    
		@Override
		protected void onPostExecute(Void unused)
		{
		}
	}
	
	/**
	 * Walks track numbers downwards from the active track to 0, publishing each cached cover every
	 * 100 ms. Each cover is applied to the row whose position equals its track number. Empty
	 * covers get the default cover at a fixed 100 pixels.
	 */
	class InsertItemCoverTask extends AsyncTask<Void, SocketService.CoverMap, Void>
	{
		int i = SocketService.m_ActiveTrackNumber;
		int pusblishIndex = SocketService.m_ActiveTrackNumber;
		int totalSize = SocketService.m_PlaylistCount; 
	      
		@Override
		protected Void doInBackground(Void... unused) 
		{	      	
			// The loop ends after track 0 has been checked. This assumes i starts at 0 or above.
			while(i != -1)
			{
				SocketService.CoverMap cMap = SocketService.m_CoverMap.get(i);
				if(cMap != null)
				{
					publishProgress(cMap);
		      		SystemClock.sleep(100);
		      	}

				i--;
			}
			return(null);
		}

		@Override
		protected void onProgressUpdate(SocketService.CoverMap... coverMap) 
		{
			int item_number = coverMap[0].m_TrackNumber;
			int length = coverMap[0].m_CoverLength;
			if(length > 0)
			{
				byte[] 	m_ImageBytes = coverMap[0].m_ImageBytes;
				
			    if(length > 0 && m_ImageBytes != null && SocketService.m_PlaylistEntryAdapter != null)
			    {
			    	if(item_number < SocketService.m_PlaylistEntryAdapter.getCount())
		    		{
						PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(item_number);
		    			if(entry != null)
			    		{
		    				int scaleSize = 100;
		    				if(SocketService.ScreenWidth <= 320)
		    					scaleSize = 50;
		    				
		    				entry.setIcon(-1);
							entry.setCover(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(m_ImageBytes, 0, m_ImageBytes.length), scaleSize, scaleSize, false));
							SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
			    		}
		    		}
			    }
			}
			else 
			{
		    	if(item_number < SocketService.m_PlaylistEntryAdapter.getCount())
		    	{
	    			PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(item_number);
	    			if(entry != null)
		    		{
	    				entry.setIcon(-1);
			    		Bitmap cover = BitmapFactory.decodeResource(getResources(), 
			            		   								 SocketService.m_DefaultCover);
			    		entry.setCover(Bitmap.createScaledBitmap(cover, 100, 100, false));
			        	SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
			    	}
		    	}
		    }
		   	pusblishIndex--;
		}
	    
		@Override
		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Walks track numbers upwards from the active track, stopping before m_PlaylistCount. Each
	 * cached cover is applied to the row at the position equal to its track number. Empty covers
	 * use a different drawable resource from the other paths, at a fixed 100 pixels.
	 */
	class AddItemCoverTask extends AsyncTask<Void, SocketService.CoverMap, Void>
	{
		int i = SocketService.m_ActiveTrackNumber;
		int pusblishIndex = SocketService.m_ActiveTrackNumber;
		int totalSize = SocketService.m_PlaylistCount; 
	      
		@Override
		protected Void doInBackground(Void... unused) 
		{	      	
			// Stops exactly at totalSize, so i must start at or below m_PlaylistCount for the loop
			// to end.
			while(i != totalSize)
			{
				SocketService.CoverMap cMap = SocketService.m_CoverMap.get(i);
				if(cMap != null)
				{
					publishProgress(cMap);
					SystemClock.sleep(100);
				}
					
				i++;
			}
			return(null);
		}

		@Override
		protected void onProgressUpdate(SocketService.CoverMap... coverMap) 
		{
			int item_number = coverMap[0].m_TrackNumber;
			int length = coverMap[0].m_CoverLength;
			if(length > 0)
			{
				byte[] 	m_ImageBytes = coverMap[0].m_ImageBytes;
				
			    if(length > 0 && m_ImageBytes != null && SocketService.m_PlaylistEntryAdapter != null)
			    {
			    	if(item_number < SocketService.m_PlaylistEntryAdapter.getCount())
		    		{
						PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(item_number);
		    			if(entry != null)
			    		{
		    				int scaleSize = 100;
		    				if(SocketService.ScreenWidth <= 320)
		    					scaleSize = 50;
		    				
		    				entry.setIcon(-1);
							entry.setCover(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(m_ImageBytes, 0, m_ImageBytes.length), scaleSize, scaleSize, false));
							SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
			    		}
		    		}
			    }
			}
			else if(item_number < SocketService.m_PlaylistEntryAdapter.getCount())
		    {
	    		PlaylistEntry entry = SocketService.m_PlaylistEntryAdapter.getItem(item_number);
	    		if(entry != null)
		    	{
	    			entry.setIcon(-1);
			    	Bitmap cover = BitmapFactory.decodeResource(getResources(), 
			            		   								 R.drawable.media_monkey);
			    	entry.setCover(Bitmap.createScaledBitmap(cover, 100, 100, false));
		        	SocketService.m_PlaylistEntryAdapter.notifyDataSetChanged();
		    	}
		    }
		    pusblishIndex++;
		}
	    
		@Override
		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
		}
	}
}
