/*
 * Builds one radio button per entry in the server string array, plus an "other" button tied to a
 * free-text field, and preselects the stored server domain. A checkbox shows the stored debug mode
 * flag. The Done button saves the chosen server and notifies the host listener, saves debug mode,
 * reinitialises the web layer only when that flag changed, and dismisses the dialog.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;

/**
 * Dialog that allows the user to choose a server from a list and
 * toggle on and off debug mode.
 * <br>
 * Requires that the hosting activity implements the OnServerSelectListener interface.
 */
public class ServerSelectFragment extends DialogFragment {
	//Interface that needs to be implemented by the hosting Activity
	private OnServerSelectListener listener;

	/**
	 * Checkbox state when the view was built, compared on Done to detect a change in debug mode.
	 */
	private boolean debugMode;

	public static ServerSelectFragment newInstance() {
		ServerSelectFragment frag = new ServerSelectFragment();

		return frag;
	}

	public ServerSelectFragment() {

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Basis_Dialog_Alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Pre-existing server list.
		String[] servers = getActivity().getResources().getStringArray(R.array.server_list);
		//Currently chosen server.
		String startServer = Global.INSTANCE.persistent.getServerDomain();
		View root = inflater.inflate(R.layout.server_list_dialog, null);


		//Server radio group, with a free-text input for the "other" option.
		final RadioGroup rg = (RadioGroup) root.findViewById(R.id.server_group);
		final EditText otherServer = (EditText) root.findViewById(R.id.other_server);
		boolean isServerSelected = false;
		// Matching ignores case; when no listed server matches, the other button is checked and
		// the stored domain fills the text field.
		for (String s : servers) {
			RadioButton rb = new RadioButton(getActivity());
			rb.setText(s);
			rb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Picking a listed server disables free-text entry; the other button enables
					// it again.
					otherServer.setEnabled(false);
				}
			});

			rg.addView(rb);

			if (s.equalsIgnoreCase(startServer)) {
				rb.setChecked(true);
				isServerSelected = true;
			}
		}

		RadioButton rb = new RadioButton(getActivity());
		rb.setText(R.string.other_server);
		rb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				otherServer.setEnabled(true);
			}
		});

		rg.addView(rb);

		otherServer.setEnabled(!isServerSelected);
		if (!isServerSelected) {
			otherServer.setEnabled(true);
			otherServer.setText(startServer);
			rb.setChecked(true);
		}

		//Debug mode toggle
		final CheckBox showDebugMode = (CheckBox) root.findViewById(R.id.debug_mode_checkbox);
		showDebugMode.setChecked(Global.INSTANCE.persistent.isDebugMode());
		debugMode = showDebugMode.isChecked();

		//Done button.
		Button done = (Button) root.findViewById(R.id.done_button);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				String chosenServer = null;

				// Null when no button is checked, so no server is saved, but debug mode is still
				// saved and the dialog still closes.
				RadioButton rb = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());

				if (rb != null) {
					// The other button is recognised by comparing its label with the other_server
					// string, so its text field is used; an empty field leaves chosenServer empty
					// and nothing is saved.
					chosenServer = getResources().getString(R.string.other_server).equals(rb.getText().toString()) ? otherServer.getText().toString() : rb.getText().toString();
				}

				if (!TextUtils.isEmpty(chosenServer)) {
					listener.onServerSelected(chosenServer);
					Global.INSTANCE.persistent.setServerDomain(chosenServer);
				}

				Global.INSTANCE.persistent.setDebugMode(showDebugMode.isChecked());
				// Reinitialises the web layer only when the checkbox differs from its state at
				// view creation, for example off to on.
				if (debugMode != showDebugMode.isChecked()) {
					Global.INSTANCE.web.init();
				}

				ServerSelectFragment.this.dismiss();
			}
		});

		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnServerSelectListener) activity;
		}
		catch (ClassCastException e) {
			// Rethrown with the activity's description so a host without the listener fails when
			// it attaches.
			throw new ClassCastException(activity.toString() + " must implement OnServerSelectListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the dialog keeps no reference to a detached activity.
		listener = null;
	}

	public interface OnServerSelectListener {
		void onServerSelected(String server);
	}
}
