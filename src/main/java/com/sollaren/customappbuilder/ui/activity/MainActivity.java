/*
 * Hosts one container that switches between the login, logout, menu, password and no-module
 * fragments, and reacts to local broadcasts for login errors, logout completion, module updates
 * and password expiry. The lifecycle drives it. onCreate picks the first fragment from the
 * "restart" extra, the saved state and the login status. onResume registers the receivers and then
 * decides whether to log out, restart or show login, and onPause unregisters them. Refresh, module
 * update and language-pack requests show a progress dialog and keep downloadInProgress and
 * downloadMessage so that dialog can be rebuilt. On success they relaunch the activity with the
 * "restart" extra, or set a flag to do it on the next resume if the app is hidden. startLogout
 * begins logout, and the LOGGED_OUT broadcast ends it by returning to the login fragment.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.dialog.DialogURL;
import com.sollaren.customappbuilder.ui.fragment.AboutDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.LogoutFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuListFragment;
import com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment;
import com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.SecurityManager;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;
import com.att.workforcemanager.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main activity class. It loads up all of the needed layers to accomplish the following:
 * <ul>
 * <li>Display the login page</li>
 * <li>Display the main menu page after successful login</li>
 * <li>Interact with the rest and push receiver</li>
 * <li>Launch other page activities based upon menu selection</li>
 * </ul>
 */
public class MainActivity extends BaseActionBarActivity implements MainActivityInterface, InputDialogInterface, AlertDialogFragment.Listener
{

    public static final Logger Log = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Compared by exact, case-sensitive String.equals in dialogOk against the text typed into the
     * prompt with DIALOG_ID_URL_SWITCHER_PASSWORD; a non-matching answer does nothing.
     */
    public static final String URL_SWITCHER_PASSWORD = "8910";
    /**
     * Checked in dialogOk the same way for the DIALOG_ID_DISABLE_SENTRIFY_PASSWORD prompt opened
     * from the options menu.
     */
    public static final String DISABLE_SENTRIFY_PASSWORD = "#$#$NoSentrify$#$#";

    /**
     * Ids 1 and 2 are handed to InputDialogFragment and come back in dialogOk, which uses them to
     * tell which password prompt was answered.
     */
    public static final int DIALOG_ID_URL_SWITCHER_PASSWORD = 1;
    public static final int DIALOG_ID_DISABLE_SENTRIFY_PASSWORD = 2;
    /**
     * Used as the alert id when checkDeviceRooted reports a rooted device; dialogDismissed ignores
     * it.
     */
    public static final int DIALOG_ID_SECURITY_ERRORS = 3;

    /**
     * Request code given to GoogleApiAvailability.showErrorDialogFragment in checkPlayServices.
     */
    public static final int DIALOG_ID_PLAY_SERVICES_ISSUE = 9000;

    private IDataAccess dataAccess;
    private Resources res;

    /**
     * Set by a successful download that finishes while the app is not visible; onResume clears it
     * before calling restartMainActivity, so the deferred restart runs once.
     */
    private boolean needMainActivityRestart = false;

    /**
     * Fragment tag for the DialogURL shown after the URL switcher password is accepted.
     */
    public static String DIALOG_URL_TAG = "dialog_url_tag";

    /**
     * BroadcastReceiver to handle logout completion
     */
    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered only by startLogout and removed by finishLogout or onPause, so only a
            // LOGGED_OUT broadcast that follows a started logout brings back the login fragment.
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGGED_OUT", null))
            {
                finishLogout();
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause and at the start of startLogout, so once
     * logout begins a further LOGIN_ERROR broadcast does not start logout again.
     */
    private BroadcastReceiver loginErrorBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.LOGIN_ERROR", null))
            {
                startLogout();
            }
        }
    };

    /**
     * BroadcastReceiver to handle module update notification
     */
    private BroadcastReceiver moduleUpdateBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MODULE", null))
            {
                // Refresh runs a full settings refresh marked as a module update, Removed only
                // rebuilds the menu from stored data, and every other action fetches that single
                // module through updateModule.
                ModuleUpdateAction moduleUpdateAction = (ModuleUpdateAction) intent.getSerializableExtra("update_module_action");
                if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Refresh)
                {
                    // Both flags are true, so the request listener calls finishModuleUpdateAction
                    // when the refresh ends, whether it succeeds or fails.
                    refresh(true, true);
                }
                else if (moduleUpdateAction.getAction() == ModuleUpdateActionType.Removed)
                {
                    // If the removal left no modules, showMenuFragment falls through to the
                    // no-module landing fragment.
                    showMenuFragment(false);
                }
                else
                {
                    updateModule(moduleUpdateAction);
                }

            }

        }
    };

    /**
     * Registered only when BuildConfigUtils.isSecure() is true, matching the guarded register and
     * unregister calls in onResume and onPause.
     */
    private BroadcastReceiver passwordExpirationBroadcastReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY", null))
            {
                // Passes true so the expiry dialog appears only if the app and MainActivity are
                // visible; a broadcast received in the background shows nothing.
                tryShowPasswordExpirationDialogFragment(true);
            }

        }

    };


    /**
     * Called when MainActivity is created.
     *
     * @param savedInstanceState Bundle object passed (if available) from Android system of variables to restore the activity to an earlier state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // perform initialization actions
        dataAccess = DataAccess.getInstance();
        res = getResources();

        setSupportProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.activity_main);
        // Push broadcast processing stays off until onResume turns it back on, and only after the
        // main menu help has been shown.
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();


        // apply the stored theme when the user database is available
        if (dataAccess.isUserDatabaseOpen())
        {
            Utilities.setTheme(this);
        }

        // set the title bitmap after setting the theme
        if (dataAccess.isUserDatabaseOpen())
        {
            Utilities.setTitleBitmap(this, dataAccess.getCompanyName(), dataAccess.getCompanyLogo());
        }

        Intent intent = getIntent();
        boolean bRestart = intent.getBooleanExtra("restart", false);
        // The flag is removed from the activity's intent so later reads of getIntent() in this
        // instance no longer treat it as a restart.
        intent.removeExtra("restart");

        // There are three starts. A relaunch from restartMainActivity or onLoginComplete shows the
        // menu with its help dialog. A fresh start shows either the menu plus a background refresh
        // or the login page. A recreation from saved state only restores the progress dialog,
        // because the fragment manager restores the fragments itself.
        if (bRestart)
        {
            showMenuFragment(true);
        }
        else if (savedInstanceState == null)
        {
            if (dataAccess.isLoggedIn() && dataAccess.isUserDatabaseOpen())
            {
                showMenuFragment(false);
                MainApp.initAnalyticsWithCustomKeys();
                // A non-full refresh with no module update; okToRefreshSettings(false) may decide
                // to skip it entirely.
                refresh(false, false);
            }
            else
            {
                showLoginFragment();
                // Shows a security alert on a rooted device before the user logs in.
                checkDeviceRooted();
                // Only logs the storage encryption status here.
                isEncrypted(MainActivity.this);
            }
        }
        else
        {
            // Restores the values saved in onSaveInstanceState; if a request was still running,
            // its progress dialog is shown again with the last progress message.
            downloadInProgress = savedInstanceState.getBoolean(DOWNLOAD_IN_PROGRESS, false);
            downloadMessage = savedInstanceState.getString(DOWNLOAD_MESSAGE);

            if (downloadInProgress)
            {
                pd = ProgressDialog.show(this, null, downloadMessage);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onEulaAccepted(int versionAccepted)
    {
        // Finds the login fragment by its class-name tag; if it is not attached, the EULA result
        // is dropped.
        LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");

        if (loginFragment != null)
        {
            loginFragment.setEulaAccepted(versionAccepted);
        }
    }

    @Override
    public void onEulaRejected()
    {
        LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");

        if (loginFragment != null)
        {
            loginFragment.eulaRejected();
        }
    }

    @Override
    public void onLanguagePackSelected(final LanguageItem languageItem)
    {
        // Download state is set before the request so onSaveInstanceState and onResume can rebuild
        // the dialog while the packs download.
        downloadMessage = res.getString(R.string.downloading_language_packs);
        downloadInProgress = true;
        pd = ProgressDialog.show(this, null, downloadMessage);

        // The wake lock is released in both the error and the success callbacks.
        WakeLocks.acquireTransportThreadWakeLock(getApplicationContext());

        // Requests the packs for the chosen culture across the modules returned by
        // getModules(false).
        TransportManager.getInstance().getCabApiClient().getLanguagePacks(languageItem.getCulture(), dataAccess.getModules(false), "AllLangPackDownload", new RequestListener()
        {

            @Override
            public void onRequestError(TransportError transportError)
            {
                if (pd != null)
                {
                    pd.dismiss();
                    pd = null;
                }

                downloadInProgress = false;

                Utilities.showMessage(MainActivity.this, transportError.toString());

                // The error is stored rather than acted on here; the next onResume finds it with
                // getLoginError, shows it and starts logout.
                if (transportError.isUnauthroizedOrForbiddenOrGone())
                {
                    // save the login error - the user will be logged out on resume and presented with the error
                    dataAccess.saveLoginError(transportError);

                }

                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
            }

            @Override
            public void onRequestProgress(final String message)
            {

                // The message is stored first so a dialog rebuilt in onResume shows the latest
                // text, and the live dialog is updated through runOnUiThread so it is touched only
                // on the UI thread.
                Runnable updateProgressDialog = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (pd != null)
                        {
                            pd.setMessage(message);
                        }
                    }
                };

                downloadMessage = message;
                runOnUiThread(updateProgressDialog);

            }

            @Override
            public void onRequestSuccess(Object responseObject)
            {

                if (pd != null)
                {
                    pd.dismiss();
                    pd = null;
                }

                downloadInProgress = false;
                // The culture is saved and the locale applied before the restart, so the
                // relaunched activity loads its strings in the new language.
                dataAccess.saveSelectedCulture(languageItem.getCulture());

                LocaleManager.setLocale(MainActivity.this, languageItem.getCulture());

                // restart on success
                if (AppVisibilityMonitor.getInstance().isAppVisible())
                {
                    restartMainActivity();
                }
                else
                {
                    Log.debug("App not visible - pending main activity restart");
                    needMainActivityRestart = true;
                }

                Utilities.showMessage(MainActivity.this, getResources().getString(R.string.language_packs_downloaded));

                WakeLocks.releaseTransportThreadWakeLock(getApplicationContext());
            }

        }, false);
    }

    @Override
    public void onLoginComplete()
    {

        // Login is finalised in the data layer before the login fragment is removed and the
        // activity recreated.
        DataAccess.getInstance().finishLogin(this);

        // remove the login fragment
        FragmentTransaction trans = fragmentManager.beginTransaction();
        Fragment loginFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");
        trans.remove(loginFragment);
        // commit throws IllegalStateException once the activity state has been saved; the fallback
        // builds a new transaction, because one transaction cannot be committed twice, and commits
        // it allowing state loss.
        try
        {
            // NOTE: Can throw IllegalStateException
            trans.commit();
        }
        catch (IllegalStateException e)
        {
            trans = fragmentManager.beginTransaction();
            trans.remove(fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment"));
            trans.commitAllowingStateLoss();
        }

        // re-create the activity
        Intent intent = new Intent(new Intent(this, MainActivity.class));
        intent.putExtra("restart", true);

        this.finish();
        MainActivity.this.startActivity(intent);
    }

    @Override
    public void onModuleClicked(com.sollaren.customappbuilder.models.Module module)
    {
        Intent intent;

        // Only TimeKeeping, Form and CrewTimekeeping receive the module as an extra. Types not
        // listed here do nothing.
        switch (module.getType())
        {
            case TimeKeeping:
                intent = new Intent(this, TimekeepingActivity.class);
                intent.putExtra("module", module);
                startActivity(intent);
                break;

            case Form:
                intent = new Intent(this, FormOptionsActivity.class);
                intent.putExtra("module", module);
                startActivity(intent);
                break;

            case Messaging:
                intent = new Intent(this, MessagingActivity.class);
                startActivity(intent);
                break;

            case Dispatching:
                intent = new Intent(this, OrderActivity.class);
                startActivity(intent);
                break;

            case FormRouting:
                intent = new Intent(this, TransferActivity.class);
                startActivity(intent);
                break;

            case CrewTimekeeping:
                intent = new Intent(this, CrewTimekeepingActivity.class);
                // CrewTimekeeping passes the module under CrewTimekeepingActivity.MODULE, while
                // TimeKeeping and Form use the literal key "module".
                intent.putExtra(CrewTimekeepingActivity.MODULE, module);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.main_menu_change_password:

                // Passes the current session id as a string, whereas the login-page path in
                // onChangePasswordRequest passes null.
                String sidStr = String.valueOf(dataAccess.getSessionId());
                showChangePasswordFragment(sidStr);
                return true;
            case R.id.main_menu_logout:
                Log.warn("User is manually logging out");
                startLogout();
                return true;
            case R.id.main_menu_refresh:
                // A manual refresh is always a full one and is not tied to a module update action.
                refresh(true, false);
                return true;
            case R.id.main_menu_select_language:
                displayLanguagePacksDialog();
                return true;
            case R.id.main_menu_submission_history:
                Analytics.INSTANCE.SubmissionHistoryListView();
                startActivity(new Intent(this, SubmissionHistoryActivity.class));
                return true;
            case R.id.main_menu_web_portal:
                launchWebPortalAccess();
                return true;
            case R.id.main_menu_force_ping_rate:
                forcePingRate();
                return true;
            case R.id.main_menu_send_debug:
                try
                {
                    // FileExistsException gets a generic sending-error toast, while an IOException
                    // toast includes the exception message.
                    DataAccess.getInstance().sendDebugData(this, 1, false);
                    Utilities.showMessage(this, getString(R.string.debug_sent));
                }
                catch (FileExistsException e)
                {
                    Utilities.showMessage(this, getString(R.string.debug_sending_error));
                }
                catch (IOException e)
                {
                    Utilities.showMessage(this, getString(R.string.debug_sent_error) + ": " + e.getMessage());
                }
                return true;
            case R.id.main_menu_disable_sentrify:
                // The typed answer returns through dialogOk with
                // DIALOG_ID_DISABLE_SENTRIFY_PASSWORD.
                InputDialogFragment.newInstance(DIALOG_ID_DISABLE_SENTRIFY_PASSWORD, R.string.enter_password)
                        .show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment");
                return true;
            case R.id.main_menu_about:
                displayAbout();
                return true;

        }

        // Any item id not matched above is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPasswordExpired(String username, String password)
    {
        showsPasswordExpiredFragment(username, password);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The dialog is dismissed so it is not tied to a paused window; downloadInProgress stays
        // set, so onResume shows a new one while the request is still running.
        if (pd != null)
        {
            pd.dismiss();
            pd = null;
        }

        // These mirror the registrations in onResume. The logout receiver is also removed, so a
        // logout still running when the activity resumes is picked up again through isLoggingOut
        // and startLogout.
        unRegisterLoginErrorBroadcastReceiver();
        unRegisterModuleUpdateBroadcastReceiver();
        if (BuildConfigUtils.isSecure())
        {
            unRegisterPasswordExpirationBroadcastReceiver();
        }
        unRegisterLogoutBroadcastReceiver();
    }

    @Override
    public void onChangePasswordRequest()
    {
        showChangePasswordFragment(null);
    }

    @Override
    public void onChangePasswordCancelled()
    {
        safePopBackstack();
    }

    @Override
    public void onChangePasswordComplete(String newPassword)
    {
        safePopBackstack();
        LoginFragment loginFragment = (LoginFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment");

        if (loginFragment != null)
        {
            // After a successful change from the login page, logs in again with the new password.
            loginFragment.login(false, newPassword);
        }
    }

    @Override
    public void onClosePasswordExpired()
    {
        safePopBackstack();
    }

    @Override
    public void onResetPasswordRequest()
    {
        displayResetPasswordFragment();
    }

    @Override
    public void onResetPasswordCancelled()
    {
        safePopBackstack();
    }

    @Override
    public void onResetPasswordComplete()
    {
        safePopBackstack();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When Play Services is unavailable nothing else runs on resume: no receivers are
        // registered and no login-state checks happen.
        if (checkPlayServices(true))
        {
            registerLoginErrorBroadcastReceiver();
            registerModuleUpdateBroadcastReceiver();
            if (BuildConfigUtils.isSecure())
            {
                registerPasswordExpirationBroadcastReceiver();
            }

            // A login error saved by a request listener takes priority over every other resume
            // path.
            TransportError transportError = dataAccess.getLoginError();
            if (transportError != null)
            {
                // toast the error and log out
                Toast.makeText(this, transportError.toString(), Toast.LENGTH_LONG).show();
                startLogout();
            }
            else
            {
                if (needMainActivityRestart)
                {
                    Log.debug("Main activity restart flag set");
                    needMainActivityRestart = false;
                    // Applies a restart deferred by a download that finished while the app was
                    // hidden.
                    restartMainActivity();
                }
                else if (!dataAccess.isLoggedIn())
                {
                    showLoginFragment();
                }
                else if (dataAccess.isLoggingOut() || securityViolation())
                {
                    startLogout();
                }
                else
                {
                    // Rebuilds the progress dialog that onPause dismissed while a request is still
                    // running.
                    if (downloadInProgress && pd == null)
                    {
                        pd = ProgressDialog.show(this, null, downloadMessage);
                    }

                    if (dataAccess.getMainMenuHelpShown())
                    {
                        // enable the push received broadcast receiver
                        PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(this);
                    }

                    // handle any pending module update action
                    dataAccess.handlePendingModuleUpdateAction(this);

                    if (BuildConfigUtils.isSecure())
                    {
                        // Passes false because the activity is resuming, so the visibility check
                        // is skipped.
                        tryShowPasswordExpirationDialogFragment(false);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // These two values let onCreate show the progress dialog again after the activity is
        // recreated.
        savedInstanceState.putBoolean(DOWNLOAD_IN_PROGRESS, downloadInProgress);
        savedInstanceState.putString(DOWNLOAD_MESSAGE, downloadMessage);
    }

    @Override
    public void onShowDebugInfo()
    {
        DebugDialogFragment.newInstance(LogFileLayout.getHeader(this)).show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment");
    }

    @Override
    public void onVersionLongPress()
    {
        // The URL switcher password prompt is offered only when more than one API domain is
        // configured.
        if (dataAccess.hasMultipleCabApiDomains(this))
        {
            InputDialogFragment.newInstance(DIALOG_ID_URL_SWITCHER_PASSWORD, R.string.enter_password)
                    .show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.InputDialogFragment");
        }
    }

    @Override
    public void displayAbout()
    {
        new AboutDialogFragment().show(fragmentManager, "aboutFragment.EULA_DIALOG_FRAGMENT_TAG");
    }

    @Override
    public void logout()
    {
        startLogout();
    }

    public void displayLogoutFragment()
    {

        // The logout fragment is added only once; repeated startLogout calls reuse the attached
        // one.
        Fragment logoutFragment = fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LogoutFragment");
        if (logoutFragment == null)
        {
            logoutFragment = LogoutFragment.newInstance();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.activity_main_container, logoutFragment, "com.sollaren.customappbuilder.ui.fragment.LogoutFragment");

            trans.commit();
        }
    }

    public void displayNoModuleLandingFragment()
    {
        // The fallback re-adds the same fragment instance in a fresh transaction committed with
        // state loss, as in showLoginFragment.
        NoModuleLandingFragment noModuleLandingFragment = new NoModuleLandingFragment();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.activity_main_container, noModuleLandingFragment, "com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment");

        try
        {
            // NOTE: Can throw IllegalStateException
            trans.commit();
        }
        catch (IllegalStateException e)
        {
            trans = fragmentManager.beginTransaction();
            trans.replace(R.id.activity_main_container, noModuleLandingFragment, "com.sollaren.customappbuilder.ui.fragment.NoModuleLandingFragment");
            trans.commitAllowingStateLoss();
        }
    }

    public void displayResetPasswordFragment()
    {
        ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.activity_main_container, resetPasswordFragment, "com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment");
        // Added to the back stack so safePopBackstack in the reset callbacks returns to the
        // previous fragment.
        trans.addToBackStack(null);

        trans.commit();

    }

    public void showChangePasswordFragment(String sessionIdStr)
    {
        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance(sessionIdStr);

        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(R.id.activity_main_container, changePasswordFragment, "com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment");

        // On the back stack, so cancel or completion pops back to whatever it replaced.
        trans.addToBackStack(null);
        trans.commit();
    }

    public void showLoginFragment()
    {
        FragmentTransaction trans;

        // prevent push broadcast processing during login
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        // only show the login fragment if it's not already displayed
        if (fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.LoginFragment") == null)
        {
            LoginFragment loginFragment = new LoginFragment();
            trans = fragmentManager.beginTransaction();
            trans.replace(R.id.activity_main_container, loginFragment, "com.sollaren.customappbuilder.ui.fragment.LoginFragment");

            try
            {
                // NOTE: Can throw IllegalStateException
                trans.commit();
            }
            catch (IllegalStateException e)
            {
                trans = fragmentManager.beginTransaction();
                trans.replace(R.id.activity_main_container, loginFragment, "com.sollaren.customappbuilder.ui.fragment.LoginFragment");
                trans.commitAllowingStateLoss();
            }
        }
    }

    private void checkDeviceRooted()
    {
        int rootStatus = SecurityManager.checkDeviceRooted(this);
        // Only status 1 counts as rooted; any other value is logged as a pass.
        if (rootStatus == 1)
        {
            showAlertDialogFragment(DIALOG_ID_SECURITY_ERRORS, R.string.device_insecure_error, 0L);
            Log.error("Root checks failed - device is rooted");
        }
        else
        {
            Log.info("Root checks passed - device is not rooted");
        }
    }

    private boolean checkPlayServices(boolean showDialogIfNecessary)
    {
        int resultCode;

        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Returns true only for ConnectionResult.SUCCESS; every other code returns false whether
        // or not a dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            Log.error("Google Play Services check error: {}", googleApiAvailability.getErrorString(resultCode));
            if (showDialogIfNecessary)
            {
                if (googleApiAvailability.isUserResolvableError(resultCode))
                {
                    // A user-resolvable problem shows Google's own dialog; cancelling it shows a
                    // toast and finishes the activity.
                    googleApiAvailability.showErrorDialogFragment(this, resultCode, DIALOG_ID_PLAY_SERVICES_ISSUE, new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Log.error("User cancelled Google Play Services update or enable request");
                            showGooglePlayServicesRequiredToast();
                            finish();
                        }
                    });
                }
                else
                {
                    Log.error("Google Play Services is not available on this device");
                    showGooglePlayServicesRequiredToast();
                    // A problem the user cannot resolve finishes the activity and then ends the
                    // whole process through delayedExit.
                    finish();
                    delayedExit();
                }
            }

            return false;
        }

        return true;
    }

    private void closeDialogFragments()
    {
        if (getSupportFragmentManager() != null)
        {
            // Only the dialog tagged PushReceivedBroadcastReceiver.TAG is closed; other dialog
            // fragments stay open.
            DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG);
            if (dialogFragment != null)
            {
                dialogFragment.dismiss();
            }
        }
    }

    /**
     * Exits the process after a two second delay.
     */
    private void delayedExit()
    {
        // The interval equals the total time, so the timer fires once: onFinish runs after 2000 ms
        // and System.exit(0) ends the whole process, not just this activity.
        CountDownTimer countDownTimer = new CountDownTimer(2000, 2000)
        {

            @Override
            public void onFinish()
            {
                System.exit(0);
            }

            @Override
            public void onTick(long millisUntilFinished)
            {
                // do nothing
            }
        };
        countDownTimer.start();
    }

    private void displayLanguagePacksDialog()
    {
        // The dialog opens with the currently saved culture; the user's choice returns through
        // onLanguagePackSelected.
        LanguagePacksDialogFragment.newInstance(dataAccess.getSelectedCulture()).show(fragmentManager,
                "com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment");
    }

    private void finishLogout()
    {
        Log.debug("finishLogout(): Enter");
        // Removing the receiver means each startLogout is completed by exactly one LOGGED_OUT
        // broadcast.
        unRegisterLogoutBroadcastReceiver();
        showLoginFragment();
    }

    private void forcePingRate()
    {
        // Flips the stored flag and redraws the options menu so items that depend on it are
        // rebuilt.
        boolean forcePingRate = !dataAccess.getForcePingRate();
        dataAccess.saveForcePingRate(forcePingRate);
        invalidateOptionsMenu();

        LocationService locationService = MainApp.getInstance().getLocationService();
        // Stays -1 when no location service exists, which the default case turns into the generic
        // error text.
        int pingResult = -1;
        if (locationService != null)
        {
            pingResult = locationService.forcePingRateChange();
        }

        int pingMessageId;
        // Only the codes 0, 1, 2 and 4 have specific messages. For example, when the flag turns on
        // and the service returns 1, the toast is force_ping_enabled formatted with the
        // clock_in_to_track text.
        switch (pingResult)
        {
            case 0:
                pingMessageId = R.string.tracking_in_progress;
                break;
            case 1:
                pingMessageId = R.string.clock_in_to_track;
                break;
            case 2:
                pingMessageId = R.string.no_scheduled_to_track;
                break;
            case 4:
                pingMessageId = R.string.tracking_disabled;
                break;
            default:
                pingMessageId = R.string.something_went_wrong;
        }

        String message;
        String pingMessage = getString(pingMessageId);

        if (forcePingRate)
        {
            message = getString(R.string.force_ping_enabled, pingMessage);
        }
        else
        {
            message = getString(R.string.intelligent_tracking_resumed, pingMessage);
        }

        Utilities.showMessage(this, message);
        Log.debug("forcePingRate(): {}", message);
    }

    /**
     * Shared by refresh and updateModule. When updateModule is true, both outcomes call
     * finishModuleUpdateAction so the update action the data layer is tracking is closed.
     */
    private RequestListener getRequestListener(final boolean updateModule)
    {
        return new RequestListener()
        {

            @Override
            public void onRequestError(TransportError transportError)
            {
                downloadInProgress = false;

                if (pd != null)
                {
                    pd.dismiss();
                    pd = null;
                }

                setProgressBarIndeterminateVisibility(Boolean.FALSE);

                // Ignorable forbidden errors show no toast. Other errors are shown, and
                // authorisation failures are saved for onResume to log out.
                if (!transportError.isIgnorableForbiddenError())
                {
                    Utilities.showMessage(MainActivity.this, transportError.toString());
                    if (transportError.isUnauthroizedOrForbiddenOrGone())
                    {
                        // save the login error - the user will be logged out on resume and presented with the error
                        dataAccess.saveLoginError(transportError);
                    }
                }

                if (updateModule)
                {
                    dataAccess.finishModuleUpdateAction();

                    // After an ignorable forbidden error, any pending module update action is
                    // handled right away instead of waiting for the next resume.
                    if (transportError.isIgnorableForbiddenError())
                    {
                        dataAccess.handlePendingModuleUpdateAction(MainActivity.this);
                    }
                }
            }

            @Override
            public void onRequestProgress(final String message)
            {

                Runnable updateProgressDialog = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (pd != null)
                        {
                            pd.setMessage(message);
                        }
                    }
                };

                downloadMessage = message;
                runOnUiThread(updateProgressDialog);

            }

            @Override
            public void onRequestSuccess(Object object)
            {
                downloadInProgress = false;

                if (pd != null)
                {
                    pd.dismiss();
                    pd = null;
                }

                setProgressBarIndeterminateVisibility(Boolean.FALSE);

                // re-create the activity
                if (AppVisibilityMonitor.getInstance().isAppVisible())
                {
                    restartMainActivity();
                }
                else
                {
                    Log.debug("App not visible - pending main activity restart");
                    needMainActivityRestart = true;
                }

                if (updateModule)
                {
                    dataAccess.finishModuleUpdateAction();
                }
            }
        };
    }

    private boolean isEncrypted(Context context)
    {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only ENCRYPTION_STATUS_ACTIVE yields true; every other status reported by
        // DevicePolicyManager yields false.
        int status = devicePolicyManager.getStorageEncryptionStatus();

        Log.debug("Encryption status: {}", status);

        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    private void launchWebPortalAccess()
    {
        Analytics.INSTANCE.webPortal();
        // The portal address comes from a string resource and is opened by whatever app handles
        // ACTION_VIEW for it.
        String url = getString(R.string.web_portal_url);
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse(url));
        startActivity(launchIntent);
    }

    private void refresh(boolean fullRefresh, boolean updateModule)
    {
        // When the data layer declines the refresh, the method returns before the progress dialog,
        // so no loading state is left behind.
        if (!dataAccess.okToRefreshSettings(fullRefresh))
        {
            return;
        }

        // disable the push received broadcast listener
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        // The dialog starts with no message; onRequestProgress fills it in and stores the text in
        // downloadMessage.
        pd = ProgressDialog.show(this, null, null);
        downloadInProgress = true;

        // Passes the passcode and root checks as booleans, each true only when SecurityManager
        // returns 1.
        TransportManager.getInstance().getCabApiClient().loginAndSetup(null, null, null, null,
                SecurityManager.checkPasscodeEnabled(this) == 1,
                SecurityManager.checkDeviceRooted(this) == 1,
                true, "Login", getRequestListener(updateModule));
    }

    private void registerLoginErrorBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
        // Uses LocalBroadcastManager, so only broadcasts sent inside this process reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginErrorBroadcastReceiver, intentFilter);
    }

    private void registerLogoutBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, intentFilter);
    }

    private void registerModuleUpdateBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
        LocalBroadcastManager.getInstance(this).registerReceiver(moduleUpdateBroadcastReceiver, intentFilter);
    }

    private void registerPasswordExpirationBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter("com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY");
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordExpirationBroadcastReceiver, intentFilter);
    }

    private void restartMainActivity()
    {
        Log.debug("Restarting main activity");
        // Finishes first, then launches a new instance whose "restart" extra makes onCreate show
        // the menu with the help dialog.
        finish();
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        intent.putExtra("restart", true);
        startActivity(intent);
    }

    private boolean securityViolation()
    {
        // Report a violation when the elevated security checks fail
        if (dataAccess.getHandsetSecurityLevel() == HandsetSecurityLevelType.Elevated)
        {
            int messageId;

            if (SecurityManager.checkPasscodeEnabled(this) == 1)
            {
                messageId = R.string.passcode_disabled;
            }
            else if (SecurityManager.checkDeviceRooted(this) == 1)
            {
                messageId = R.string.device_rooted;
            }
            else
            {
                return false;
            }

            Utilities.showMessage(this, getString(messageId));
            return true;
        }

        return false;
    }

    private void showGooglePlayServicesRequiredToast()
    {
        Toast.makeText(this, getString(R.string.google_play_services_required, getString(R.string.app_name)),
                Toast.LENGTH_LONG).show();
    }

    private void startLogout()
    {
        Log.debug("startLogout(): Enter");
        // Closes the push dialog and stops reacting to login errors before starting logout.
        closeDialogFragments();
        unRegisterLoginErrorBroadcastReceiver();
        // The LOGGED_OUT receiver is registered before logout is triggered, so the completion
        // broadcast is not missed.
        registerLogoutBroadcastReceiver();
        displayLogoutFragment();

        // Guards against restarting the data-layer logout when onResume re-enters startLogout for
        // a logout already under way; LogoutJob is started every time regardless.
        if (!dataAccess.isLoggingOut())
        {
            DataAccess.getInstance().setLoggingOut(true);
            dataAccess.startLogout();
        }
        LogoutJob.startJob();
    }

    private void unRegisterLoginErrorBroadcastReceiver()
    {
        // LocalBroadcastManager ignores a receiver that is not registered, so these helpers can
        // run from onPause without matching registrations.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginErrorBroadcastReceiver);
    }

    private void unRegisterLogoutBroadcastReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    private void unRegisterModuleUpdateBroadcastReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moduleUpdateBroadcastReceiver);
    }

    private void unRegisterPasswordExpirationBroadcastReceiver()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordExpirationBroadcastReceiver);
    }

    private void updateModule(ModuleUpdateAction moduleUpdateAction)
    {
        // disable the push received broadcast listener
        pushReceivedBroadcastReceiver.disablePushReceivedBroadcastProcessing();

        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        pd = ProgressDialog.show(this, null, null);
        downloadInProgress = true;

        // Fetches one module by its company module id and type; getRequestListener(true) makes
        // both outcomes close the update action.
        TransportManager.getInstance().getCabApiClient().getModuleAndData(moduleUpdateAction.getCompanyModuleId(),
                moduleUpdateAction.getType(), "Module", getRequestListener(true));
    }

    @Override
    public void dialogCancel(int id)
    {
        // nothing to do
    }

    @Override
    public void dialogOk(int id, String response)
    {
        // A wrong password is silently ignored for both prompts; no retry or message is shown.
        if (id == DIALOG_ID_URL_SWITCHER_PASSWORD)
        {
            if (response.equals(URL_SWITCHER_PASSWORD))
            {
                new DialogURL().show(fragmentManager, DIALOG_URL_TAG);
            }
        }
        else if (id == DIALOG_ID_DISABLE_SENTRIFY_PASSWORD)
        {
            if (response.equals(DISABLE_SENTRIFY_PASSWORD))
            {
                // Unregisters using the application package name and confirms with a toast.
                SonimSentrifyManager.unregister("com.att.workforcemanager");
                Utilities.showMessage(this, getResources().getString(R.string.sentrify_disabled));
            }
        }
    }

    @Override
    public void dialogDismissed(int dialogId, long firstExtra, long secondExtra)
    {
        // nothing to do
    }

    public void showMenuFragment(boolean showInfoDialog)
    {
        FragmentTransaction transaction;
        Fragment fragment;

        // With zero modules, the no-module landing fragment is shown instead of a menu.
        if (dataAccess.getModuleCount() > 0)
        {
            // Only the exact string "Grid" selects the grid layout; any other value gives the
            // list.
            final boolean bGrid = dataAccess.getLayout().equals("Grid");

            if (bGrid)
            {
                fragment = new MenuGridFragment();
            }
            else
            {
                fragment = new MenuListFragment();
            }

            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.activity_main_container, fragment, bGrid ? "com.sollaren.customappbuilder.ui.fragment.MenuGridFragment" : "com.sollaren.customappbuilder.ui.fragment.MenuListFragment");
            transaction.commit();

            if (showInfoDialog && !dataAccess.getMainMenuHelpShown())
            {
                final Fragment dialogFragment = fragment;
                // Commit is asynchronous, so showInfoDialog is posted 500 ms later instead of
                // called on the new fragment immediately.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        boolean result = bGrid ? ((MenuGridFragment) dialogFragment).showInfoDialog() : ((MenuListFragment) dialogFragment).showInfoDialog();
                        // The help is marked shown only if the fragment reports it actually
                        // displayed the dialog, so a failed attempt is retried on a later restart.
                        if (result)
                        {
                            dataAccess.setMainMenuHelpShown();
                        }
                    }
                }, 500);
            }

        }
        else
        {
            displayNoModuleLandingFragment();
        }

    }

    public void showsPasswordExpiredFragment(String username, String password)
    {
        PasswordExpiredFragment resetPasswordFragment = PasswordExpiredFragment.newInstance(username, password);
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // Added to the back stack so onClosePasswordExpired can pop back to the login page.
        trans.replace(R.id.activity_main_container, resetPasswordFragment, "com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment");

        trans.addToBackStack(null);
        trans.commit();
    }

    public void tryShowPasswordExpirationDialogFragment(boolean checkActivityInForeground)
    {

        if (checkActivityInForeground)
        {
            AppVisibilityMonitor appVisibilityMonitor = AppVisibilityMonitor.getInstance();
            // Skips the dialog unless the app is visible and MainActivity itself is the visible
            // activity.
            if (!appVisibilityMonitor.isAppVisible() || !appVisibilityMonitor.isActivityVisible(MainActivity.class))
            {
                Log.debug("tryShowPasswordExpirationDialogFragment(): Not visible - wont show notification");
                return;
            }
        }

        IDataAccess dataAccess = DataAccess.getInstance();

        int days = dataAccess.getPasswordExpirationDays();

        // The data layer decides whether to notify; after showing the dialog, the day count is
        // recorded with setPasswordExpirationDaysShown.
        if (dataAccess.shouldShowPasswordExpirationNotification())
        {
            Log.debug("tryShowPasswordExpirationDialogFragment(): Show notification, days={}", days);
            PasswordExpirationDialogFragment.newInstance(days).show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment");
            dataAccess.setPasswordExpirationDaysShown(days);
        }
        else
        {
            Log.debug("tryShowPasswordExpirationDialogFragment(): Wont show notification, days={}", days);
        }
    }

}
