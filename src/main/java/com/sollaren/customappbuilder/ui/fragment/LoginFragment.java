/*
 * Runs the login screen. onCreate starts location updates and a permission helper, and the view
 * asks for location and phone-state permissions each time it is built. Pressing login checks those
 * three permissions, checks that both fields are non-empty, and then calls login(). login() shows
 * a progress dialog, saves the user name and calls loginAndSetup. Its callbacks either show a
 * EULA, send the user to a password flow, show an error, or report completion to the activity.
 * setEulaAccepted then reruns login with eulaAccepted set to true. Because the instance is
 * retained, pd, loginInProgress and loginMessage survive rotation, and onActivityCreated rebuilds
 * the dialog from them.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.PermissionManagerListener;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends BaseFragment {
	
	public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.LoginFragment";
	protected static final Logger Log = LoggerFactory.getLogger(LoginFragment.class);

	/**
	 * These are the bundle keys that onSaveInstanceState and onActivityCreated use for the login
	 * state.
	 */
	public static String LOGIN_IN_PROGRESS = "login_in_progress";
	public static String LOGIN_MESSAGE = "login_message";

	MainActivityInterface fragmentInterface;
	
	// members
	private EditText uname;
	private EditText pword;
	
	private String userName;
	private String password;
	
	private IDataAccess da;
	private TextView buttonLogin;
	private TextView buttonDoNotSellMyInfo;
	private TextView forgotPassword;
	private ConstraintLayout buttonNotificaiton;

	private Resources res;
	private Activity activity;

	private ProgressDialog pd;

	/**
	 * Set to true by login() and cleared by both of its result callbacks. onActivityCreated reads
	 * it to decide whether to show the progress dialog again.
	 */
	private boolean loginInProgress;

	/**
	 * Holds the last message from onRequestProgress, so a rebuilt dialog shows the latest step
	 * instead of a blank one.
	 */
	private String loginMessage;

	private PermissionManager permissionManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();

		da = DataAccess.getInstance();
		// Phones are locked to portrait, while tablets keep their free orientation.
		if (!Utilities.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Location updates start before any login, because login() later reads the last known
		// location.
		LocationMgr.INSTANCE.enableLocationUpdates(requireContext(), true);
		permissionManager = new PermissionManager(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The view returned by super is replaced right away by the inflated login layout.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.fragment_login, container, false);
		
		uname = view.findViewById(R.id.login_username);
		pword = view.findViewById(R.id.login_password);
		buttonLogin = view.findViewById(R.id.button_login);
		forgotPassword = view.findViewById(R.id.forgot_password);
		// The notification container is only looked up in secure builds. In other builds the field
		// stays null, and onActivityCreated skips attaching its listener.
		if (BuildConfigUtils.isSecure()) {
			buttonNotificaiton = view.findViewById(R.id.system_use_text_container);
		}
		if (BuildConfigUtils.isAttBased()) {
			buttonDoNotSellMyInfo = view.findViewById(R.id.do_not_sell_my_info);
			buttonDoNotSellMyInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchDoNotSellMyInfo();
				}
			});
		}

		if (Utilities.isUiTestingEnabled()) {
			uname.setContentDescription(res.getString(R.string.login_username));
			pword.setContentDescription(res.getString(R.string.login_password));
			buttonLogin.setContentDescription(res.getString(R.string.login_signin));
			forgotPassword.setContentDescription(res.getString(R.string.login_forgot_password));
		}
		
		// Hide the actionBar
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		// Without an action bar, the container is given match-parent RelativeLayout params so the
		// login layout fills the screen.
		if (actionBar != null) {
			actionBar.hide();
		}
		else if (container != null) {
			container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		
		final ViewGroup fragmentLayout = view.findViewById(R.id.login_fragment_layout);
		
		final ImageView brandView = view.findViewById(R.id.login_fragment_brand);
		brandView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false reports the long press as not consumed.
				fragmentInterface.onVersionLongPress();
				return false;
			}
		});

		// The version view is found by tag and may be absent, in which case the version setup is
		// skipped. For example, versionName "2.5" with versionCode 17 displays "2.5 (17) ".
		final TextView versionTextView = view.findViewWithTag("login_version");
		if (versionTextView != null) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
				versionTextView.setText(packageInfo.versionName.concat(" (" + packageInfo.versionCode + ") "));
				versionTextView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						fragmentInterface.onVersionLongPress();
						return false;
					}
				});
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		fragmentLayout.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));

		// The permission request runs every time the view is created, not just once per fragment.
		requestPermissions();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The instance is retained across configuration changes, so pd and loginInProgress survive
		// rotation. A pending login does not outlive the process, so only a retained instance
		// shows its dialog again.
		setRetainInstance(true);
		
		if (savedInstanceState != null) {
			// The saved flag is ANDed with the in-memory field. After process death the field is
			// back to false, so no dialog comes back. After a retained rotation both values are
			// true.
			loginInProgress = loginInProgress && savedInstanceState.getBoolean(LOGIN_IN_PROGRESS, false);
			loginMessage = savedInstanceState.getString(LOGIN_MESSAGE);
		}
		
		// Pre-fills the name that login() last saved through saveUserName.
		uname.setText(da.getUserName());

		buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
				// Login only starts when all three permissions are granted. If any is missing, the
				// permissions are requested again and nothing is sent.
				if (PermissionManager.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) &&
						PermissionManager.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
						PermissionManager.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {

					userName = uname.getText().toString();
					password = pword.getText().toString();
					if (validate(userName, password)) {
						Utilities.hideKeyboard(requireContext(), getView());
						login(false, null);
					}
				}
				else {
					requestPermissions();
				}
			}
		});

		if (forgotPassword != null) {
			forgotPassword.setFocusable(false);
			forgotPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentInterface.onResetPasswordRequest();
				}
			});
		}

		// This restores the progress dialog after recreation. A missing dialog, or one dismissed
		// when the old activity detached, is rebuilt for this activity with the last progress message.
		if (loginInProgress) {
			if (pd == null || !pd.isShowing()) {
				pd = ProgressDialog.show(activity, null, loginMessage);
			}
		}
		if (BuildConfigUtils.isSecure()) {
			if(buttonNotificaiton != null)
				buttonNotificaiton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displaySystemUseNotification();
					}
				});
		}

	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		fragmentInterface = (MainActivityInterface) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The dialog belongs to the departing activity, so it is dismissed here. onActivityCreated
		// then shows a new one on the new activity if loginInProgress is still true.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the PermissionManager created in onCreate, which releases its subscription
		// when the fragment ends.
		permissionManager.unsubscribe();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are forwarded so that the listener given in requestPermissions gets
		// its callback.
		permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(LOGIN_IN_PROGRESS, loginInProgress);
		outState.putString(LOGIN_MESSAGE, loginMessage);
	}

	private void addRepublicDomain() {
		// The domain string is appended unless the lower-cased name already contains it, which
		// stops repeated calls from adding it twice.
		if (!userName.toLowerCase().contains(getString(R.string.republic_domain))) {
			userName = userName.concat(getString(R.string.republic_domain));
		}
	}
	
	private void displayEula(Eula eula) {
		// Once the user accepts, setEulaAccepted below resumes the login with eulaAccepted set to
		// true.
		final EulaDialogFragment eulaDialogFragment = EulaDialogFragment.newInstance(eula, false);
		eulaDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
	}

	private void displaySystemUseNotification() {
		final SystemUseDialogFragment systemUseDialogFragment = SystemUseDialogFragment.newInstance();
		systemUseDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.SystemUseDialogFragment");
	}

	private void launchDoNotSellMyInfo() {
		// The URL comes from resources and opens in whatever activity handles ACTION_VIEW for it.
		final String url = getString(R.string.do_not_sell_url);
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		startActivity(browserIntent);
	}

	private void requestPermissions() {
		String[] permissions = new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE
		};

		// A successful request is only logged. A denial shows a message. A never-ask-again answer
		// shows the login-specific message and then opens the app's settings screen.
		permissionManager.requestPermissions(permissions, new PermissionManagerListener() {
			@Override
			public void onSuccess(String permissionsApproved) {
				Log.debug("PermissionManager.onSuccess(): permissionsApproved={}", permissionsApproved);
			}

			@Override
			public void onDenied(String permissionsRequested, String permissionsDenied) {
				Log.debug("PermissionManager.onDenied(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied);
				Utilities.showMessage(activity, getString(R.string.required_permissions_message_2));
			}

			@Override
			public void onNeverAskAgain(String permissionsRequested, String permissionsDenied) {
				Log.debug("PermissionManager.onNeverAskAgain(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied);
				Utilities.showMessage(activity, getString(R.string.required_permissions_message_login));
				permissionManager.showAppSettings();
			}
		}, R.string.required_permissions_message);
	}

	private boolean validate(final String userName, final String password) {
		boolean retval = false;
		// The user name is checked first, so if both fields are empty, only the user-name message
		// appears and that field gets focus.
		if (userName.length() < 1) {
			Utilities.showMessage(activity, activity.getResources().getString(R.string.uname_toast));
			uname.requestFocus();
		}
		else if (password.length() < 1) {
			Utilities.showMessage(activity, activity.getResources().getString(R.string.pword_toast));
			pword.requestFocus();
		}
		else {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Sends the userName and password fields, which the login button sets before calling this. A
	 * non-null newPassword replaces both the field and the stored password before the request is
	 * sent.
	 */
	public void login(final boolean eulaAccepted, final String newPassword) {
		if (newPassword != null) {
			pword.setText(newPassword);
			this.password = newPassword;
		}

		// The dialog opens with no text. onRequestProgress fills in the message as the login steps
		// arrive.
		pd = ProgressDialog.show(activity, null, null);

		loginInProgress = true;

		// The name is saved before the request is sent, so it is pre-filled on the next visit even
		// if this login fails.
		da.saveUserName(userName);
		da.startLogin(activity);

		// The passcode and root checks return ints, and only the value 1 becomes true. The
		// location comes from LocationMgr with the 70000L argument as passed.
		TransportManager.getInstance().getCabApiClient().
				loginAndSetup(userName,
							  password,
							  DateTime.now(),
							  LocationMgr.INSTANCE.getLastKnownLocation(requireContext(), 70000L),
							  com.sollaren.customappbuilder.utilities.SecurityManager.checkPasscodeEnabled(activity) == 1,
							  com.sollaren.customappbuilder.utilities.SecurityManager.checkDeviceRooted(activity) == 1,
							  eulaAccepted,
							  "Login",
							  new RequestListener() {

								  @Override
								  public void onRequestSuccess(final Object data) {

									  // The flag is cleared before the dialog is dismissed, so a
									  // recreation from this point on does not bring the dialog
									  // back.
									  loginInProgress = false;

									  if (pd != null && pd.isShowing()) {
										  pd.dismiss();
									  }

									  // An Eula result means the login is not finished yet,
									  // because the user must accept first. The instanceof test
									  // already rules out null.
									  if (data != null && data instanceof Eula) {
										  displayEula((Eula) data);
									  }
									  else {
										  fragmentInterface.onLoginComplete();
									  }
								  }

								  @Override
								  public void onRequestProgress(final String message) {
									  // Progress may arrive off the main thread. The message is
									  // stored right away for any rebuilt dialog, and setMessage
									  // is posted to the UI thread.
									  final Runnable r = new Runnable() {

										  @Override
										  public void run() {
											  pd.setMessage(message);
										  }
									  };
									  loginMessage = message;
									  activity.runOnUiThread(r);
								  }

								  @Override
								  public void onRequestError(final TransportError cabError) {
									  loginInProgress = false;

									  if (pd != null && pd.isShowing()) {
										  pd.dismiss();
									  }

									  // A temporary password is checked first, then an expired
									  // password. Any other error is shown as the error's text.
									  if (cabError.hasTemporaryPassword()) {
										  fragmentInterface.onChangePasswordRequest();
									  }
									  else if (cabError.isPasswordExpired()) {
										  fragmentInterface.onPasswordExpired(cabError.getPasswordLifetime(), cabError.getEmailAddress());
									  }
									  else {
										  Utilities.showMessage(activity, cabError.toString());
									  }
								  }
							  });
	}
	
	public void setEulaAccepted(int eulaId) {
		// This dialog is separate from the login one. On success it is closed before login(true,
		// null) opens its own.
		pd = ProgressDialog.show(activity, null, res.getString(R.string.progress_set_eula_accepted));
			
		TransportManager.getInstance().getCabApiClient().setEulaAccepted(eulaId, "EulaAccepted", new RequestListener() {
			
			@Override
			public void onRequestSuccess(Object data) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				
				// Login is resent with the same stored userName and password, now with
				// eulaAccepted set to true.
				login(true, null);				
			}
			
			@Override
			public void onRequestProgress(String message) {
					
			}
			
			@Override
			public void onRequestError(TransportError cabError) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();	 
				}
				
				Utilities.showMessage(activity, cabError.toString());
			}
			
		});
		
	}

	public void eulaRejected() {
		// Only closes the dialog, since loginInProgress was already cleared when the Eula result
		// arrived.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
}
