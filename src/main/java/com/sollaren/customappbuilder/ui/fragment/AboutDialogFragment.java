/*
 * Full-screen About dialog showing the app version, the Android release and API level, and the
 * device model. Its buttons download and show the EULA, open the privacy dialog and, under one
 * build check, open the do-not-sell page in a browser. onAttach stores the host activity, which
 * onCreateView then reads. It also casts the activity to MainActivityInterface so a long press on
 * the version line can call onShowDebugInfo. The EULA path shows a progress dialog, fetches
 * through TransportManager, and closes the progress dialog in both the success and the error
 * callback.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Eula;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.Locale;

public class AboutDialogFragment extends BaseDialogFragment {

    private Activity activity;
    private MainActivityInterface fragmentInterface;
    private TextView buttonDoNotSellMyInfo;

    private void displayEula() {
        // The progress dialog stays up until either callback below dismisses it.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.progress_eula_download));

        TransportManager.getInstance().getCabApiClient().getEula("EulaDownload", new RequestListener() {

            @Override
            public void onRequestProgress(String message) {

            }

            @Override
            public void onRequestSuccess(Object objectJSON) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // The success payload is cast to Eula, so this request must deliver one.
                EulaDialogFragment eulaDialogFragment = EulaDialogFragment.newInstance((Eula) objectJSON, true);
                eulaDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment");
            }

            @Override
            public void onRequestError(TransportError te) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Utilities.showMessage(activity, te.toString());
                // For unauthorized, forbidden or gone responses the About dialog closes as well,
                // and the error is stored through DataAccess.
                if (te.isUnauthroizedOrForbiddenOrGone()) {
					dismiss();
					DataAccess.getInstance().saveLoginError(te);
                }
            }
        });
    }

    private void displayPrivacy(){
        PrivacyDialogFragment privacyDialogFragment = new PrivacyDialogFragment();
        privacyDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.PrivacyDialogFragment");
    }

    private void launchDoNotSellMyInfo(String url) {
        // ACTION_VIEW lets whatever app handles the URL open it; if none is installed,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public AboutDialogFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;

        // Throws ClassCastException if the host activity doesn't implement MainActivityInterface.
        fragmentInterface = (MainActivityInterface) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.about_fragment, container, false);

        // Window features must be requested before the dialog's content is set, which is why this
        // runs here and not later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        view.findViewById(R.id.eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayEula();
            }
        });

        // The privacy entry may be absent from the layout, so its listener is attached only when
        // the view is found.
        View button = view.findViewById(R.id.privacy);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPrivacy();
                }
            });
        }

        if(BuildConfigUtils.isAttBased()){
            // Looked up only under this build check; otherwise the field stays null.
            buttonDoNotSellMyInfo = (TextView)view.findViewById(R.id.do_not_sell_my_info);
            buttonDoNotSellMyInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchDoNotSellMyInfo(getString(R.string.do_not_sell_url));
                }
            });
        }

        final TextView AppVersion = (TextView) view.findViewById(R.id.AppVersion);

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The label text and versionName are joined with no separator, so any spacing must
            // come from the string resource. If the package lookup fails, the label is left unset
            // and only the stack trace is printed.
            AppVersion.setText(getResources().getString(R.string.version_number) + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.ExternalLibrary)).setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) view.findViewById(R.id.AndroidVersion)).setText(
                String.format(Locale.US, "%s %s (%d)", activity.getString(R.string.android_version), Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

        ((TextView) view.findViewById(R.id.DeviceModel)).setText(activity.getString(R.string.device_model) + Build.MODEL);

        // Returning true consumes the long press, so no other handling follows.
        AppVersion.setClickable(true);
        AppVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragmentInterface.onShowDebugInfo();
                return true;
            }
        });
        // The gradient background is applied only under this second build check.
        if(BuildConfigUtils.isEncoreBased()){
        	view.setBackgroundDrawable(Utilities.getGradientBackgroundDrawable(getActivity()));
        }


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment isn't shown as a dialog. super.onStart() has
        // already shown the dialog, so the full-screen layout set here replaces the window's
        // default size.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

}
