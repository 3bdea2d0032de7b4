/*
 * Turns three widget broadcast actions into static SocketService calls: toggle the playing state,
 * previous song and next song. It logs the two track actions, and any other action does nothing.
 * An intent with a null action throws NullPointerException at getAction().equals.
 */
package velmeVan.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyWidgetIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		 if (intent.getAction().equals
		 ("music_remote_control.intent.action.CHANGE_PLAYING_STATE"))
		 SocketService.changePlayingState();
		 else if (intent.getAction().equals("music_remote_control.intent.action.PLAY_PREV")){
		 Log.i("onReceive", "music_remote_control.intent.action.PLAY_PREV");
		 SocketService.gotoPrevSong();
		 }
		 else if (intent.getAction().equals("music_remote_control.intent.action.PLAY_NEXT")){
		 Log.i("onReceive", "music_remote_control.intent.action.PLAY_NEXT");
		 SocketService.gotoNextSong();
		 }
	}

}
