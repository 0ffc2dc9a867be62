/*
 * Shows an EULA's text in a titleless dialog that runs in one of two modes. newInstance serializes
 * the Eula into the arguments along with a mode flag, and onCreateView reads both back. In
 * accept/reject mode the dialog cannot be cancelled, and each button dismisses it and then calls
 * the host activity, which must implement MainActivityInterface; accept passes the EULA version.
 * In OK mode the accept and reject buttons are hidden, and OK only dismisses the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.att.workforcemanager.R;

public class EulaDialogFragment extends BaseDialogFragment {

	public static final String EULA_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment";

	private static final String EULA = "eula";
	private static final String DISPLAY_OK_BUTTON = "display_ok_button";

	/**
	 * Create a new instance of EulaDialogFragment, providing "eula" and "display_ok_button" as an argument.
	 *
	 * @param eula The Eula to display, must be non null
	 * @param display_ok_button True to display the "OK" button. False to display "Accept" and "Reject" buttons.
	 * @return a new EulaDialogFragment.
	 */
	public static EulaDialogFragment newInstance(Eula eula, boolean display_ok_button) {

		EulaDialogFragment fragment = new EulaDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable(EULA, eula);
		args.putBoolean(DISPLAY_OK_BUTTON, display_ok_button);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A null parent is passed because the dialog window hosts the view.
		View view = inflater.inflate(R.layout.dialog_fragment_eula, null, false);
		// A window feature has to be requested before content is set, which is why this runs here,
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = getArguments();
		final Eula eula = (Eula) bundle.getSerializable(EULA);
		boolean display_ok_button = bundle.getBoolean(DISPLAY_OK_BUTTON);

		TextView eulaContent = (TextView) view.findViewById(R.id.eula_content);
		eulaContent.setText(eula.getContent());

		Button accept = (Button) view.findViewById(R.id.eula_button_accept);
		Button reject = (Button) view.findViewById(R.id.eula_button_reject);
		Button ok = (Button) view.findViewById(R.id.eula_button_ok);

		if (!display_ok_button) {

			// Back and outside touches cannot close the dialog, so it closes only through accept
			// or reject, and the activity always gets one of the two callbacks.
			setCancelable(false);
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					((MainActivityInterface) getActivity()).onEulaAccepted(eula.getEULAVersion());
				}
			});

			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
					((MainActivityInterface) getActivity()).onEulaRejected();
				}
			});

		} else {
			accept.setVisibility(View.GONE);
			reject.setVisibility(View.GONE);

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			// Only OK mode shows this button. In accept/reject mode it keeps the visibility
			// declared in the layout.
			ok.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
