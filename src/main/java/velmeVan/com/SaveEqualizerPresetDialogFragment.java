/*
 * Shows a text-entry dialog prefilled with presetName. On OK it hands the typed text to the
 * hosting EqualizerActivity with the value 0; CANCEL just closes. presetName must be set before
 * the dialog is created to appear in the field.
 */
package velmeVan.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import java.util.ArrayList;

//SavePresetDialog
public final class SaveEqualizerPresetDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private String presetName;
	private EditText editName;
	private ArrayList<String> presetList;

	public void setPresetName(String a_PresetName) {
		this.presetName = a_PresetName;
	}

	public void setPresetList(ArrayList<String> a_PresetList) {
		this.presetList = a_PresetList;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		editName = new EditText(getActivity());
		editName.setText(presetName);
		return new AlertDialog.Builder(getActivity())
		.setTitle("Save Preset")
		.setMessage("Please Enter Name")
		.setPositiveButton("OK", this)
		.setNegativeButton("CANCEL", null)
		.setView(editName).create();
	}

	public void onClick(DialogInterface dialog, int position) {
		// editName exists only after onCreateDialog has run, which a shown dialog guarantees. The
		// host must be an EqualizerActivity, or the cast fails.
		String value = editName.getText().toString();
		EqualizerActivity callingActivity = (EqualizerActivity) getActivity();
		callingActivity.onUserSelectSavePresetNameValue(value, 0);
		dialog.dismiss();
	}
}
