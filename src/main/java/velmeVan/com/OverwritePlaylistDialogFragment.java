package velmeVan.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

//Overwrite Playlist Dialog
public final class OverwritePlaylistDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Set it through setPlaylistName before the dialog is shown; it is kept in the fragment's saved
	 * state for a fragment that the system rebuilds. A null name appears as "null" in the message.
	 */
	private String playlistName;

	//Set Playlist Name
	public void setPlaylistName(String a_PlaylistName) {
		this.playlistName = a_PlaylistName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("playlistName", playlistName);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			playlistName = savedInstanceState.getString("playlistName");
		return new AlertDialog.Builder(getActivity())
		.setTitle("Playlist Error")
		.setMessage("Playlist "+playlistName+" exists! \nOverwrite?")
		.setPositiveButton("OK", this)
		.setNegativeButton("CANCEL", null).create();
	}

	/**
	 * Called only for OK, since CANCEL has no listener. The host must be a PlaylistActivity or the
	 * cast throws ClassCastException. It passes 1, where SavePlaylistDialogFragment passes 0 to
	 * the same callback.
	 */
	public void onClick(DialogInterface dialog, int position) {
		PlaylistActivity callingActivity = (PlaylistActivity) getActivity();
		callingActivity.onUserSelectPlaylistNameValue(playlistName, 1);
		dialog.dismiss();
	}
}
