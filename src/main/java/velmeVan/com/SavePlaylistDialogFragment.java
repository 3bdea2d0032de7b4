/*
 * Asks for a playlist name in a text field prefilled from setPlaylistName. On OK it passes the
 * entered text to the hosting PlaylistActivity with the value 0; OverwritePlaylistDialogFragment
 * calls the same method with 1.
 */
package velmeVan.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

//Save Playlist Dialog
public final class SavePlaylistDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private String playlistName;
	private EditText editName;

	//Set Playlist Name
	public void setPlaylistName(String a_PlaylistName) {
		this.playlistName = a_PlaylistName;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		editName = new EditText(getActivity());
		editName.setText(playlistName);
		return new AlertDialog.Builder(getActivity())
		.setTitle("Save Playlist")
		.setMessage("Please Enter Name")
		.setPositiveButton("OK", this)
		.setNegativeButton("CANCEL", null)
		.setView(editName).create();
	}

	public void onClick(DialogInterface dialog, int position) {
		// Empty text is passed on as an empty string, and the host must be a PlaylistActivity, or
		// the cast fails.
		String value = editName.getText().toString();
		PlaylistActivity callingActivity = (PlaylistActivity) getActivity();
		callingActivity.onUserSelectPlaylistNameValue(value, 0);
		dialog.dismiss();
	}
}
