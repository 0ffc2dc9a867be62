/*
 * Collects a username, sends a password-reset request through the transport client, and switches
 * the screen to a success view when the request ends well. Continue validates the text, hides the
 * keyboard and calls resetPassword, which sets the in-progress flag and message, shows a progress
 * dialog and passes a listener whose callbacks clear the flag, dismiss the dialog and either show
 * the success view or a message. The three state fields are written in onSaveInstanceState and
 * read back in onActivityCreated, which re-shows the dialog or the success view. Cancel and the
 * success button report to the host activity through MainActivityInterface, which onAttach
 * requires.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class ResetPasswordFragment extends BaseFragment {
	public static final String RESET_PASSWORD_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment";

	/**
	 * Bundle keys shared by onSaveInstanceState and onActivityCreated; they are not final, so
	 * reassigning one changes the key for both saving and restoring.
	 */
	public static String RESET_PASSWORD_IN_PROGRESS = "forgot_password_in_progress";
	public static String RESET_PASSWORD_MESSAGE = "forgot_password_message";
	public static String RESET_PASSWORD_WAS_SUCCESSFUL = "reset_password_was_successful"; 

	private Activity activity;
	private EditText uname;
	private TextView buttonCancel;
	private TextView buttonContinue;
	private TextView buttonSuccess;

	private IDataAccess da;
	private MainActivityInterface fragmentInterface;
	private ProgressDialog pd;
	private Resources res;
	private String userName;
	/**
	 * Set by both success paths in the listener; once true, onActivityCreated shows the success
	 * view instead of the form.
	 */
	private boolean resetPasswordWasSuccessful;
	/**
	 * True from the start of resetPassword until a success or error callback, and used to reopen
	 * the progress dialog after the view is rebuilt.
	 */
	private boolean resetPasswordInProgress;
	/**
	 * Last text shown in the progress dialog, kept current by onRequestProgress so a reopened
	 * dialog shows the latest message rather than the first one.
	 */
	private String resetPasswordMessage;

	private TextView instructions;
	private TextView successInstructions;
	private TextView title;
	private TextView unameLabel;

	/**
	 * A 400 response with error code 18 or 40 is treated as a successful reset.
	 * @param error
	 * @return
	 */
	private boolean isIgnorableError(TransportError error) {
		// Short-circuit evaluation reads getCode() only when the response code is 400, so a 500
		// with code "18" still goes down the normal error path.
		return error.getResponseCode() == 400 && (error.getCode().equals("18") || error.getCode().equals("40"));
	}


	public static ResetPasswordFragment newInstance() {
		ResetPasswordFragment fragment = new ResetPasswordFragment();
		return fragment;
	}

	/**
	 * Leaves only the success text and the success button visible, so the user can no longer
	 * resend or cancel, only finish through onResetPasswordComplete.
	 */
	private void showSuccessUi() {
		title.setVisibility(View.GONE);
		instructions.setVisibility(View.GONE);
		successInstructions.setVisibility(View.VISIBLE);
		unameLabel.setVisibility(View.GONE);
		uname.setVisibility(View.GONE);
		buttonContinue.setVisibility(View.GONE);
		buttonCancel.setVisibility(View.GONE);
		buttonSuccess.setVisibility(View.VISIBLE);
	}

	/**
	 * Rejects only null or empty text, so a name made of spaces passes; on failure it shows the
	 * uname_toast message and moves focus back to the field.
	 */
	private boolean validate(String userName) {
		if (TextUtils.isEmpty(userName)) {
			Utilities.showMessage(activity, activity.getResources().getString(R.string.uname_toast));
			uname.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeps this object, and with it the flags and the listener created in resetPassword,
		// across configuration changes.
		setRetainInstance(true);

		// Restoring these lets a finished request go straight to the success view. A pending
		// request does not outlive the process, so only a retained instance shows its progress
		// dialog again.
		if (savedInstanceState != null) {
			resetPasswordInProgress = resetPasswordInProgress && savedInstanceState.getBoolean(RESET_PASSWORD_IN_PROGRESS, false);
			resetPasswordMessage = savedInstanceState.getString(RESET_PASSWORD_MESSAGE);
			resetPasswordWasSuccessful = savedInstanceState.getBoolean(RESET_PASSWORD_WAS_SUCCESSFUL);
		}

		// Prefills the field with the username held by the data layer.
		uname.setText(da.getUserName());

		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored in the field because resetPassword sends the userName field, not the
				// current text.
				userName = uname.getText().toString();
				if (validate(userName)) {
					Utilities.hideKeyboard(requireContext(), getView());
					resetPassword();
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.onResetPasswordCancelled();
			}
		});

		buttonSuccess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.onResetPasswordComplete();
			}
		});

		// The old dialog went away with the old view, so a request still running gets a new dialog
		// showing the last saved message.
		if (resetPasswordInProgress) {
			pd = ProgressDialog.show(activity, null, resetPasswordMessage);
		}
		if (resetPasswordWasSuccessful) {
			showSuccessUi();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The cast throws ClassCastException if the host activity does not implement
		// MainActivityInterface.
		this.fragmentInterface = (MainActivityInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.res = getResources();
		this.da = DataAccess.getInstance();

		// Phones are held in portrait; only tablets can rotate while this screen is shown.
		if (!Utilities.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View viewRoot = inflater.inflate(R.layout.fragment_reset_password, container, false);
		title = (TextView) viewRoot.findViewById(R.id.reset_password_title);
		instructions = (TextView) viewRoot.findViewById(R.id.reset_password_instructions);
		successInstructions = (TextView) viewRoot.findViewById(R.id.reset_password_success_instructions);
		uname = (EditText) viewRoot.findViewById(R.id.reset_password_username);
		unameLabel = (TextView) viewRoot.findViewById(R.id.reset_password_username_label);
		buttonContinue = (TextView) viewRoot.findViewById(R.id.button_continue);
		buttonCancel = (TextView) viewRoot.findViewById(R.id.button_cancel);
		buttonSuccess = (TextView) viewRoot.findViewById(R.id.button_success);

		// Assumes an AppCompatActivity host; the action bar is hidden here and nothing in this
		// class shows it again.
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}

		RelativeLayout rl = (RelativeLayout) viewRoot.findViewById(R.id.reset_password_fragment_layout);
		rl.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));

		return viewRoot;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// pd is null when no request was started and none was restored, so the check guards
		// against that case.
		if (this.pd != null) {
			this.pd.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(RESET_PASSWORD_IN_PROGRESS, resetPasswordInProgress);
		outState.putString(RESET_PASSWORD_MESSAGE, resetPasswordMessage);
		outState.putBoolean(RESET_PASSWORD_WAS_SUCCESSFUL, resetPasswordWasSuccessful);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void resetPassword() {
		// The first message is recorded as well as shown, so a recreated dialog can show it.
		resetPasswordMessage = res.getString(R.string.request_password_reset);
		resetPasswordInProgress = true;
		pd = ProgressDialog.show(activity, null, resetPasswordMessage);
		RequestListener listener = new RequestListener() {

			@Override
			public void onRequestError(TransportError error) {
				// The flag is cleared first so a state save after this point does not record a
				// finished request as pending.
				resetPasswordInProgress = false;
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Ignorable errors take the same path as onRequestSuccess; any other error leaves
				// the form in place for another try and shows error.toString() as the message.
				if (isIgnorableError(error)) {
					resetPasswordWasSuccessful = true;
					showSuccessUi();
				} else {
					String s = error.toString();
					Utilities.showMessage(activity, s);
				}
			}

			@Override
			public void onRequestProgress(final String message) {
				// The dialog change is posted through runOnUiThread, so this callback can come
				// from any thread; the message field is updated at once so a state save sees it.
				Runnable progressUpdate = new Runnable() {
					@Override
					public void run() {
						pd.setMessage(message);
					}
				};
				resetPasswordMessage = message;
				activity.runOnUiThread(progressUpdate);
			}

			@Override
			public void onRequestSuccess(Object returnedObject) {
				resetPasswordInProgress = false;
				if (pd != null && pd.isShowing()) { 
					pd.dismiss();
				}
				resetPasswordWasSuccessful = true;
				showSuccessUi();
			}
		};
		// The second argument is the same fixed string on every call; the outcome arrives only
		// through the listener above.
		TransportManager.getInstance().getCabApiClient().resetPassword(userName, "ResetPassword", listener);
	}
}
