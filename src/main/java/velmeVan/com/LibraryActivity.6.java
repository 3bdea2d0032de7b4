package velmeVan.com;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

//*************************************************
//LibraryActivity
//*************************************************
public class LibraryActivity extends SherlockActivity 
{
	// Variables for MediaMonkey functionality
	private LibraryEntryAdapter m_AlbumArrayAdapter;  
	private LibraryEntryAdapter m_AlbumsFromArtistArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromAlbumArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromAlbumAndArtistArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromGenreArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromPlaylistArrayAdapter;
	private PlaylistEntryAdapter m_SongsFromSearchArrayAdapter;
	private boolean m_SongsListReady;
	
	/** Messenger for communicating with service. */
	Messenger mService = null;
	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;
	/** Flag indicating whether we have playback. */
	boolean m_PlaybackState;
    /** Target we publish for the service to send replies to. */
    final Messenger mMessenger;

	// active library type, shown as subtitle in the action bar
	private String m_LibraryType;
	
	// bitmap for the MediaMonkey icon holding the album art
	private Bitmap m_BitmapMediaMonkey = null;
	
	// Action Bar	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.actionbar_menu_standard, menu);		
		com.actionbarsherlock.app.ActionBar ab = getSupportActionBar();
		
		// set subtitel in actionbar to the active library
		if(m_LibraryType.length() > 0)
			ab.setSubtitle(m_LibraryType); 
		else
			ab.setSubtitle(null);
		
		// hide LIBRARY menu item
		com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.actionbar_library);
		// This page is the library itself, so its own menu entry is hidden.
		if(menuItem != null)
			menuItem.setVisible(false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		boolean handled = true;
		
		// An item ID of 0 is reported as not handled, so the menu item is left to the default
		// processing.
		if(item.getItemId() == 0)
		{
			handled = false;
			return handled;
		}
		
		switch (item.getItemId()) 
		{
	        case android.R.id.home:	        	
            	// m_LibraryType must be non-null here and in onCreateOptionsMenu, since length()
            	// is called on it. A non-empty type reopens the library page with the current
            	// title, artist and playback state. An empty one returns to MainActivity.
            	if(m_LibraryType.length() > 0)
            	{
            		// goto library page
            		Intent intent = new Intent(getApplicationContext(), LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		Bundle bundle = new Bundle();
            		bundle.putString("Title", SocketService.m_CurrentTitle);
            		bundle.putString("Artist", SocketService.m_CurrentArtist);
            		bundle.putBoolean("PlaybackState", SocketService.m_PlaybackState);
            		intent.putExtras(bundle);
            		startActivity(intent);
            	}
            	else
            	{
            		// goto MainActivity
            		Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            		intent.putExtra("NO_RATING", true);
            		startActivity(intent);            		
            	}
            	break;
            	
	        case R.id.actionbar_remotecontrol:
            	{
            		// goto VelmeVanActivity page
            		Intent intent = new Intent(getApplicationContext(), VelmeVanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		startActivity(intent);
            	}
            	break;
	            
	        case R.id.actionbar_exit:
            	{
            		Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		// MainActivity receives this extra and is brought to the top by CLEAR_TOP.
            		intent.putExtra("finishApplication", true);
            		startActivity(intent);
            	}
            	break;
	            
	        case R.id.actionbar_playlist:
            	{
            		// get play queue items
            		if(SocketService.m_PlaylistModified)
            		{
                		if(mIsBound && mService != null)
                		{
                			SocketService.m_PlaylistEntryAdapter.clear();
                			// MSG_GET_PLAYLIST
                            Message msgGetPL = Message.obtain(null, 130, 0, 0);
                            msgGetPL.replyTo = mMessenger;
                            try 
                            {
                                mService.send(msgGetPL);
                            } 
                            catch (RemoteException e) 
                            {
                            	// A send failure is only logged, and only when Helper.LOG is set.
                            	// Navigation goes ahead either way.
                            	if(Helper.LOG)
                            	{
                            		e.printStackTrace();
                            		Log.v("Couldn't send message MSG_GET_PLAYLIST: ",  e.toString());
                            	}
                            }
                            catch(Exception e)
                            {
                            	if(Helper.LOG)
                            		e.printStackTrace();                            	
                            }
                		}
            		}
            		// goto PlaylistActivity page
            		Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		Bundle bundle = new Bundle();
        			bundle.putString("Title", SocketService.m_CurrentTitle);
                	bundle.putString("Artist", SocketService.m_CurrentArtist);
                	bundle.putString("Album", SocketService.m_CurrentAlbum);
                	bundle.putString("Year", SocketService.m_CurrentYear);
                	bundle.putString("Rating", SocketService.m_CurrentRating);
                	bundle.putString("Length", SocketService.m_CurrentLength);
                	bundle.putInt("Track", SocketService.m_ActiveTrackNumber);
                	bundle.putBoolean("PlaybackState", SocketService.m_PlaybackState);
                	intent.putExtras(bundle);
            		startActivity(intent); 
            	}
	        	break;
	        default:
	        	break;	            
	    }
		return handled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean handled = true;
		int action = event.getAction(); 
		int keyCode = event.getKeyCode(); 
		// Volume keys return true on both down and up without reaching super, so the device's own
		// volume is not changed. Only ACTION_DOWN sends a change through SocketService.
		switch (keyCode) 
		{ 
		    case KeyEvent.KEYCODE_VOLUME_UP: 
		        if (action == KeyEvent.ACTION_DOWN) 
		        	SocketService.changeVolume(false);
		        break; 
		    case KeyEvent.KEYCODE_VOLUME_DOWN: 
		        if (action == KeyEvent.ACTION_DOWN)
		        	SocketService.changeVolume(true);
		        break; 
		    default: 
		    	// Every other key keeps the normal dispatch and its result.
		    	handled = super.dispatchKeyEvent(event);
		        break; 
		} 
		return handled;
	}

	// *************************************************
	// **        AddAlbumTask		                  **
	// *************************************************
	// The definition of our task class.
	class AddAlbumTask extends AsyncTask<String, String, Long>
	{
		@Override
		protected Long doInBackground(String... Artists) 
		{
			String sArtists = Artists[0];
			int pos;

			// The input is a "#"-separated list of name@trackCounter entries, e.g. "A@12#B@3"
			// publishes ("A","12") and then ("B","3"). The last entry may lack a trailing "#".
			// Entries without "@" are skipped. Artists[0] must be non-null.
			while(sArtists.length() > 0)
			{
				pos = sArtists.indexOf("#");
				if(pos >= 0)
				{
					String temp = sArtists.substring(0, pos);
					// temp is one entry: name@trackCounter
					int posSep = temp.indexOf("@");
					if(posSep >= 0)
					{
						String Name = temp.substring(0,posSep);
						String trackCounter = "";
						if(temp.length() > posSep+1)
							trackCounter = temp.substring((posSep+1));
						
						publishProgress(Name,trackCounter);
					}
					sArtists = sArtists.substring((pos+1));
					// Pauses 25 ms after each entry, so 100 entries take at least 2.5 s. The list
					// fills in gradually through onProgressUpdate on the UI thread.
					SystemClock.sleep(25);
				}
				else
				{
					if(sArtists.length() > 0)
					{
						// last artist
						int posSep = sArtists.indexOf("@");
						if(posSep >= 0)
						{
							String Name = sArtists.substring(0,posSep);
							String trackCounter = "";
							if(sArtists.length() > posSep+1)
								trackCounter = sArtists.substring((posSep+1));
							
							publishProgress(Name,trackCounter);
						}
					}
					
					sArtists = "";
				}
			}
			
			return null;
		}
		
        protected void onProgressUpdate(String... result)
        {
        	int covw = 100;
        	if(SocketService.ScreenWidth <= 320)
        		covw = 50;
        	
    		int icovw = 0;
			Bitmap coverBitmap = null;
			// new artist item
    		if(icovw != 0)
    			coverBitmap = Bitmap.createScaledBitmap(coverBitmap,covw,covw,false);
    		else
    			coverBitmap = m_BitmapMediaMonkey;
        	
    		try
    		{
    			// Adapters are changed only here, on the UI thread, never from doInBackground.
    			m_AlbumArrayAdapter.add(new LibraryEntry(0, result[0], result[1], coverBitmap, "", false));
    		}
			catch(NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
        }
	}

	// *************************************************
	// **    AddAlbumsFromArtistTask			          **
	// *************************************************
	// The definition of our task class.
	class AddAlbumsFromArtistTask extends AsyncTask<String, String, Long>
	{
		@Override
		protected Long doInBackground(String... Albums) 
		{
			String sAlbums = Albums[0];
			int pos;
			
			while(sAlbums.length() > 0)
			{
				pos = sAlbums.indexOf("#");
				if(pos >= 0)
				{
					String temp = sAlbums.substring(0, pos);
					// temp is one entry: ID@name@trackCounter
					int posSep = temp.indexOf("@");
					if(posSep >= 0)
					{
						String ID = temp.substring(0,posSep);	// The ID as first entry of the list item, will be published as first entry for the publishProgress method below
						
						String Name = temp.substring(posSep+1);
						String trackCounter = "";
						if(Name.length() > 0)
						{
							posSep = Name.indexOf("@");
							if(posSep >= 0)
							{
								trackCounter = Name.substring((posSep+1));
								trackCounter = trackCounter + "Tracks";
								Name = Name.substring(0,posSep);
							}
						}
						else
							Name = "";
						
						publishProgress(ID,Name,trackCounter);
					}
					sAlbums = sAlbums.substring(pos+1);
					SystemClock.sleep(25);
				}
				else
				{
					if(sAlbums.length() > 0)
					{
						// last album
						int posSep = sAlbums.indexOf("@");
						if(posSep >= 0)
						{
							String ID = sAlbums.substring(0,posSep);	// The ID as first entry of the list item, will be published as first entry for the publishProgress method below
							
							String Name = sAlbums.substring(posSep+1);
							String trackCounter = "";
							if(Name.length() > 0)
							{
								posSep = Name.indexOf("@");
								if(posSep >= 0)
								{
									trackCounter = Name.substring((posSep+1));
									trackCounter = trackCounter + "Tracks";
									Name = Name.substring(0,posSep);
								}
							}
							else
								Name = "";
							
							publishProgress(ID,Name,trackCounter);
						}
					}
					
					sAlbums = "";
				}
			}
			
			return null;
		}
		
        protected void onProgressUpdate(String... result)
        {
        	// If the ID does not parse, it stays 0 and the entry is still added.
        	int ID = 0;
			try
			{
				ID = Integer.parseInt(result[0]);
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
        	
        	int covw = 100;
        	if(SocketService.ScreenWidth <= 320)
        		covw = 50;
        	
    		int icovw = 0;
			Bitmap coverBitmap = null;
    		if(icovw != 0)
    		{
    			coverBitmap = Bitmap.createScaledBitmap(coverBitmap,covw,covw,false);
    		}
    		else
    		{
    			coverBitmap = m_BitmapMediaMonkey;
    		}

    		// An ID of -1 uses the constructor with one extra false argument. All other IDs use
    		// the shorter one.
    		if(ID == -1)
    			m_AlbumsFromArtistArrayAdapter.add(new LibraryEntry(ID, result[1], result[2], coverBitmap, "", false, false));
    		else
    			m_AlbumsFromArtistArrayAdapter.add(new LibraryEntry(ID, result[1], result[2], coverBitmap, "", false));
        }
	}	
	
	// *************************************************
	// **    AddSongsTask					          **
	// *************************************************
	// The definition of our task class.
	class AddSongsTask extends AsyncTask<String, String, Long>
	{
		private String m_Identifier;
		
		@Override
		protected Long doInBackground(String... Songs) 
		{
			String sSongs = Songs[0];
			// The caller must pass the identifier as a second argument, or this throws
			// ArrayIndexOutOfBoundsException. It is stored for onProgressUpdate, which runs on the
			// UI thread after each publishProgress.
			m_Identifier = Songs[1];
			int pos;
			
			while(sSongs.length() > 0)
			{
				pos = sSongs.indexOf("#");
				if(pos >= 0)
				{
					String temp = sSongs.substring(0, pos);
					// o temp is a song item
					// o parse all items which are separated by "@" and publish the result to onProgressUpdate
					int posSep = temp.indexOf("@");
					if(posSep >= 0)
					{
						String ID = temp.substring(0,posSep);
						
						// get 1st property
						String SongTitle = temp.substring(posSep+1);
						String SongArtist = "";
						String SongAlbum = "";
						String SongPath = "";
						String SongYear = "";
						String SongRating = "";
						String SongLength = "";
						String SongTrackNumber = "";
						
						if(SongTitle.length() > 0)
						{
							// get 2nd property
							posSep = SongTitle.indexOf("@");
							if(posSep >= 0)
							{
								SongArtist = SongTitle.substring(posSep+1);
								SongTitle = SongTitle.substring(0,posSep);
								// get 3rd property
								posSep = SongArtist.indexOf("@");
								if(posSep >= 0)
								{
									SongAlbum = SongArtist.substring(posSep+1);
									SongArtist = SongArtist.substring(0,posSep);
									// get 4th property
									posSep = SongAlbum.indexOf("@");
									if(posSep >= 0)
									{
										SongPath = SongAlbum.substring(posSep+1);
										SongAlbum = SongAlbum.substring(0,posSep);
										// get 5th property
										posSep = SongPath.indexOf("@");
										if(posSep >= 0)
										{
											SongYear = SongPath.substring(posSep+1);
											SongPath = SongPath.substring(0,posSep);											
											// get 6th property
											posSep = SongYear.indexOf("@");
											if(posSep >= 0)
											{
												SongRating = SongYear.substring(posSep+1);
												SongYear = SongYear.substring(0,posSep);
												// Only the first four characters of the year field
												// are kept.
												if(SongYear.length() > 4)
													SongYear = SongYear.substring(0, 4);
												// get 7th property
												posSep = SongRating.indexOf("@");
												if(posSep >= 0)
												{
													SongLength = SongRating.substring(posSep+1);
													SongRating = SongRating.substring(0,posSep);										
													// get 8th property
													posSep = SongLength.indexOf("@");
													if(posSep >= 0)
													{
														SongTrackNumber = SongLength.substring(posSep+1);
														SongLength = SongLength.substring(0,posSep);
														
														// calculate the length in min:sec
														float seconds = 0;
														try
														{
															seconds = Float.parseFloat(SongLength);
															
															if(SocketService.m_Player == 2)
													    		seconds = seconds / 1000;
														}
														catch(NumberFormatException e)
														{
															if(Helper.LOG)
																e.printStackTrace();
														}
														
												        // The fraction of a minute times 60 gives the
												        // seconds, e.g. 540 / 60 = 9.0 gives "9:00". The
												        // float is truncated, not rounded.
												        seconds = seconds / 60;
														String min = String.valueOf((int)seconds);
												        String sec = String.valueOf((int)((seconds - (int)seconds) * 60));
												        // add leading 0, if sec < 10
												        if(sec.length() < 2)
												        	sec = "0" + sec;
												        SongLength = min + ":" + sec;
													}
												}
											}
										}
									}
								}
							}
						}
						
						// finally publish the song entry
						publishProgress(ID, SongTitle, SongArtist, SongAlbum, SongPath, SongYear, SongRating, SongLength, SongTrackNumber);
					}
					sSongs = sSongs.substring((pos+1));
					SystemClock.sleep(25);
				}
				else
				{
					if(sSongs.length() > 0)
					{
						// last song
						int posSep = sSongs.indexOf("@");
						if(posSep >= 0)
						{
							String ID = sSongs.substring(0,posSep);
							
							// get 1st property
							String SongTitle = sSongs.substring(posSep+1);
							String SongArtist = "";
							String SongAlbum = "";
							String SongPath = "";
							String SongYear = "";
							String SongRating = "";
							String SongLength = "";
							String SongTrackNumber = "";
							if(SongTitle.length() > 0)
							{
								// get 2nd property
								posSep = SongTitle.indexOf("@");
								if(posSep >= 0)
								{
									SongArtist = SongTitle.substring(posSep+1);
									SongTitle = SongTitle.substring(0,posSep);
									// get 3rd property
									posSep = SongArtist.indexOf("@");
									if(posSep >= 0)
									{
										SongAlbum = SongArtist.substring(posSep+1);
										SongArtist = SongArtist.substring(0,posSep);
										// get 4th property
										posSep = SongAlbum.indexOf("@");
										if(posSep >= 0)
										{
											SongPath = SongAlbum.substring(posSep+1);
											SongAlbum = SongAlbum.substring(0,posSep);
											// get 5th property
											posSep = SongPath.indexOf("@");
											if(posSep >= 0)
											{
												SongYear = SongPath.substring(posSep+1);
												SongPath = SongPath.substring(0,posSep);											
												// get 6th property
												posSep = SongYear.indexOf("@");
												if(posSep >= 0)
												{
													SongRating = SongYear.substring(posSep+1);
													SongYear = SongYear.substring(0,posSep);
													if(SongYear.length() > 4)
														SongYear = SongYear.substring(0, 4);
													// get 7th property
													posSep = SongRating.indexOf("@");
													if(posSep >= 0)
													{
														SongLength = SongRating.substring(posSep+1);
														SongRating = SongRating.substring(0,posSep);										
														// get 8th property
														posSep = SongLength.indexOf("@");
														if(posSep >= 0)
														{
															SongTrackNumber = SongLength.substring(posSep+1);
															SongLength = SongLength.substring(0,posSep);

															// calculate the length in min:sec
															float seconds = 0;
															try
															{
																seconds = Float.parseFloat(SongLength);
																
																if(SocketService.m_Player == 2)
														    		seconds = seconds / 1000;
															}
															catch(NumberFormatException e)
															{
																if(Helper.LOG)
																	e.printStackTrace();
															}
															
													        seconds = seconds / 60;
															String min = String.valueOf((int)seconds);
													        String sec = String.valueOf((int)((seconds - (int)seconds) * 60));
													        // add leading 0, if sec < 10
													        if(sec.length() < 2)
													        	sec = "0" + sec;
													        SongLength = min + ":" + sec;
														}
													}
												}
											}
										}
									}
								}
							}
							
							// finally publish the song entry
							publishProgress(ID, SongTitle, SongArtist, SongAlbum, SongPath, SongYear, SongRating, SongLength, SongTrackNumber);
						}
					}
					
					sSongs = "";
				}
			}

			return null;
		}
		
        protected void onProgressUpdate(String... result)
        {
        	int ID = 0;
			try
			{
				ID = Integer.parseInt(result[0]);
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
    		int icovw = 0;
			Bitmap SongCoverBitmap = null; 
			
			int Rating = 0;
			try
			{
				Rating = Integer.parseInt(result[6]);
				
				// Multiplying before dividing keeps integer precision: 128 * 250 / 255 = 125,
				// while 250 / 255 alone would be 0. If the field does not parse, Rating stays 0.
				if(SocketService.m_Player == 1)
				{
					// outside of playlists the rating is scaled from 0..255 to 0..250
					if(m_LibraryType != "Playlists")
						Rating = Rating * 250/255;
					
					Rating = Helper.roundToNonHalfStarRating(Rating);
				}
				else
				if(SocketService.m_Player == 2)
					Rating = Rating * 250/100;
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
			// Despite its name, this holds the track number field (result[8]) stored one lower,
			// e.g. "5" becomes 4. If the field does not parse it stays 0, not -1.
			int TrackLength = 0;
			try
			{
				TrackLength = Integer.parseInt(result[8]);
				TrackLength = TrackLength - 1;
			}
			catch (NumberFormatException e)
			{
				if(Helper.LOG)
					e.printStackTrace();
			}
			
			int covw = 100;
        	if(SocketService.ScreenWidth <= 320)
        		covw = 50;
        	
    		if(icovw != 0)
    		{
    			SongCoverBitmap = Bitmap.createScaledBitmap(SongCoverBitmap,covw,covw,false);
    		}
    		else
    		{
    			SongCoverBitmap = m_BitmapMediaMonkey;
    		}
    		
    		// route the entry to the list that requested the songs
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_ALBUM") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromAlbumArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackLength, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_ALBUM_AND_ARTIST") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromAlbumAndArtistArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackLength, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_GENRE") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromGenreArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackLength, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_PLAYLIST") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromPlaylistArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackLength, -1, result[4], SongCoverBitmap, false, true));
    		}
    		else
    		if(m_Identifier.compareTo("DATABASE_SONGS_FROM_QUERY") == 0)
    		{
    			m_SongsListReady = true;
    			m_SongsFromSearchArrayAdapter.add(new PlaylistEntry(result[1], result[2], result[3], result[5], Rating, result[7], TrackLength, -1, result[4], SongCoverBitmap, false, true));
    		}
        }
	}
}
