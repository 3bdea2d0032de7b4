/*
 * Builds the widget's RemoteViews on each update and pushes them to every instance of this
 * provider. When Helper.PRO_VERSION is set, the three transport buttons are wired to broadcasts
 * and the cover to launching the app. The play or pause icon follows SocketService's playing
 * state. Title, artist and cover come from SocketService's static fields while its socket is
 * connected, and otherwise from stored preferences and a cached PNG. The static PendingIntent
 * builders and pushWidgetUpdate are public, and MyWidgetProviderLarge reuses the builders.
 */
package velmeVan.com;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MyWidgetProvider extends AppWidgetProvider 
{
	@Override
	public void onUpdate(Context a_Context, AppWidgetManager a_Manager, int[] a_AppWidgetIds) 
	{
		//Get Shared Preferences
		SharedPreferences sharedPreferences = a_Context.getSharedPreferences("MediaMonkeyRemoteControl_Preferences", Context.MODE_PRIVATE);

		// Widget layout
		RemoteViews remoteViews = new RemoteViews(a_Context.getPackageName(), R.layout.widget);

		// Register an OnClickListener
		if (Helper.PRO_VERSION)
		{
			// Each button gets its own broadcast. The three share request code 0 but differ in
			// action, and the action is part of PendingIntent matching, so they stay separate.
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayPause, buildButtonPendingIntent(a_Context));
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayNext, buildButtonPendingIntentPlayNext(a_Context));
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayPrev, buildButtonPendingIntentPlayPrev(a_Context));
			
			// Tapping the cover opens the app instead of sending a broadcast.
			remoteViews.setOnClickPendingIntent(R.id.widgetViewCover, buildButtonPendingIntentGoToApp(a_Context));
		}

		// PausePlay state
		if (SocketService.getPlayingState())
			remoteViews.setImageViewResource(R.id.widgetButtonPlayPause, R.drawable.ic_media_pause);
		else
			remoteViews.setImageViewResource(R.id.widgetButtonPlayPause, R.drawable.ic_media_play);	

		// Maj of cover
		if (SocketService.socketConnected)
		{
			// The connected case reads SocketService's live static fields, so the widget shows
			// them only as they were at this update.
			remoteViews.setTextViewText(R.id.widgetTextViewCurrentSong, SocketService.m_CurrentTitle);
			remoteViews.setTextViewText(R.id.widgetTextViewCurrentArtist, SocketService.m_CurrentArtist);
			remoteViews.setImageViewBitmap(R.id.widgetViewCover, SocketService.cover);
		}
		else
			if (sharedPreferences != null)
			{
				//Set Info
				remoteViews.setTextViewText(R.id.widgetTextViewCurrentSong, sharedPreferences.getString("TITLE", "Title"));
				// The defaults "Title" and "Artist" show when nothing has been stored under these
				// keys yet.
				remoteViews.setTextViewText(R.id.widgetTextViewCurrentArtist, sharedPreferences.getString("ARTIST", "Artist"));

				//Set Image
				try
				{
					FileInputStream fIn = new FileInputStream(a_Context.getCacheDir() + "MediaMonkeyRemoteControl.png");
					if (fIn != null)
					{
						BufferedInputStream buf = new BufferedInputStream(fIn);
						// decodeStream returns null when the file is not a decodable image, and
						// that null is then set as the cover bitmap.
						Bitmap  bMap = BitmapFactory.decodeStream(buf);
						remoteViews.setImageViewBitmap(R.id.widgetViewCover, bMap);
						if (fIn != null)
						{
							fIn.close();
						}
						if (buf != null)
						{
							buf.close();
						}
					}
				}
				catch(FileNotFoundException e)
				{
					if (Helper.LOG)
					{
						Log.e("Error reading cover file", e.toString());
					}
				}
				catch(Exception e)
				{
					if (Helper.LOG)
					{
						Log.e("Error reading cover file", e.toString());
					}
				}
			}

		// Request update
		pushWidgetUpdate(a_Context, remoteViews);
	}

	public static PendingIntent buildButtonPendingIntent(Context a_Context)
	{
		// Toggle play/pause broadcast
		Intent intent = new Intent();
		intent.setAction("music_remote_control.intent.action.CHANGE_PLAYING_STATE");
		// FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and replaces its extras, so
		// repeated updates do not create new ones.
		return PendingIntent.getBroadcast(a_Context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	public static PendingIntent buildButtonPendingIntentPlayNext(Context a_Context) 
	{
		// Play next broadcast
		Intent intent = new Intent();
		intent.setAction("music_remote_control.intent.action.PLAY_NEXT");
		return PendingIntent.getBroadcast(a_Context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent buildButtonPendingIntentPlayPrev(Context a_Context) 
	{
		// Play previous broadcast
		Intent intent = new Intent();
		intent.setAction("music_remote_control.intent.action.PLAY_PREV");
		return PendingIntent.getBroadcast(a_Context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens VelmeVanActivity by explicit component, the way a launcher does.
	 */
	public static PendingIntent buildButtonPendingIntentGoToApp(Context a_Context) 
	{
		// Logged on every call, without the Helper.LOG check used for the cover errors.
		Log.i("velmeVan.com", "buildButtonPendingIntentGoToApp");
		
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final ComponentName cn = new ComponentName("velmeVan.com", "velmeVan.com.VelmeVanActivity");
        intent.setComponent(cn);
        // NEW_TASK is needed because the activity is started from the widget host, not from one of
        // this app's activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
		return PendingIntent.getActivity(a_Context, 0, intent, 0);
	}

	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		// Targets the provider component, so every placed MyWidgetProvider instance gets these
		// views, whatever ids onUpdate received.
		ComponentName myWidget = new ComponentName(context, MyWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}
}
