/*
 * Lists equalizer preset names and passes the chosen name to the host activity along with a fixed
 * second argument of 0. Tapping a list item sends that item's text and closes the dialog. OK sends
 * the text of an EditText that is prefilled from setPresetName. Only presetList is saved with the
 * instance state, so presetName is null after the system rebuilds the fragment.
 */
package velmeVan.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Lists preset names to load. setPresetList must be called before showing; the list is kept in
 * the fragment's saved state, so a fragment that the system rebuilds shows it again. The host
 * activity must be an EqualizerActivity, or the cast fails.
 */
public final class LoadEqualizerPresetDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {
	private EditText editName;
	private String presetName;
	private ArrayList<String> presetList;
	private CharSequence[] items;

	public void setPresetName(String presetName) {
		this.presetName = presetName;
	}

	public void setPresetList(ArrayList<String> presetList) {
		this.presetList = presetList;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("presetList", presetList);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On a first show savedInstanceState is null, so presetList must already be set, or
		// presetList.size() throws NullPointerException.
		if (savedInstanceState != null)
			presetList = savedInstanceState.getStringArrayList("presetList");
		editName = new EditText(getActivity());
		editName.setText(presetName);

		// Copied into a CharSequence array because setItems takes one; the item handler indexes
		// this same array with which.
		items = new CharSequence[presetList.size()];
		int i = 0;
		for (String item : presetList) {
			items[i] = item;
			i++;
		}

		return new AlertDialog.Builder(getActivity()).setTitle("Load Preset")
				.setPositiveButton("OK", this)
				.setNegativeButton("CANCEL", null)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EqualizerActivity callingActivity = (EqualizerActivity) getActivity();
						String value = items[which].toString();
						callingActivity.onUserSelectLoadPresetNameValue(value, 0);
						dialog.dismiss();
					}
				}).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Sends whatever the EditText holds; the builder never attaches it to the dialog, so this
		// is the preset name passed in earlier.
		String value = editName.getText().toString();
		EqualizerActivity callingActivity = (EqualizerActivity) getActivity();
		callingActivity.onUserSelectLoadPresetNameValue(value, 0);
		dialog.dismiss();
	}
}
