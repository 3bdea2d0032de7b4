/*
 * Builds content for a second widget provider with the same layout, click targets and data sources
 * as MyWidgetProvider. When Helper.PRO_VERSION is set, it wires the transport buttons and the
 * cover, then shows the play or pause icon from SocketService. Title, artist and cover come from
 * SocketService while its socket is connected, or from stored preferences and the cached cover
 * file otherwise. The finished views go back through the AppWidgetManager passed to onUpdate.
 */
package velmeVan.com;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MyWidgetProviderLarge extends MyWidgetProvider 
{
	/**
	 * Does not call super.onUpdate. The views go to the widget ids it was given, since the
	 * inherited pushWidgetUpdate sends to the MyWidgetProvider component.
	 */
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
			// The inherited static builders are used, so taps here send the same broadcasts and
			// open the same activity as the base widget.
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayPause, buildButtonPendingIntent(a_Context));
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayNext, buildButtonPendingIntentPlayNext(a_Context));
			remoteViews.setOnClickPendingIntent(R.id.widgetButtonPlayPrev, buildButtonPendingIntentPlayPrev(a_Context));
			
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
			// Uses the same layout ids as the base widget, so both widget sizes show identical
			// fields.
			remoteViews.setTextViewText(R.id.widgetTextViewCurrentSong, SocketService.m_CurrentTitle);
			remoteViews.setTextViewText(R.id.widgetTextViewCurrentArtist, SocketService.m_CurrentArtist);
			remoteViews.setImageViewBitmap(R.id.widgetViewCover, SocketService.cover);
		}
		else
			if (sharedPreferences != null)
			{
				//Set Info
				remoteViews.setTextViewText(R.id.widgetTextViewCurrentSong, sharedPreferences.getString("TITLE", "Title"));
				remoteViews.setTextViewText(R.id.widgetTextViewCurrentArtist, sharedPreferences.getString("ARTIST", "Artist"));

				//Set Image
				try
				{
					// The cover fallback reads the same cached PNG as MyWidgetProvider. Any read
					// or decode failure is logged only under Helper.LOG and leaves the cover
					// unset.
					FileInputStream fIn = new FileInputStream(a_Context.getCacheDir() + "MediaMonkeyRemoteControl.png");
					if (fIn != null)
					{
						BufferedInputStream buf = new BufferedInputStream(fIn);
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
		a_Manager.updateAppWidget(a_AppWidgetIds, remoteViews);
	}
}
