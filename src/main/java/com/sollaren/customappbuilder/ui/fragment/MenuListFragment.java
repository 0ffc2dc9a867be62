/*
 * Shows the module menu as a scrolling list with an info button. Modules are loaded when the view
 * is created and handed to a list adapter. Row taps pass the Module at that position to the host
 * activity, and the adapter's badge update receiver is unregistered when the view is destroyed.
 * The options menu is filtered by the same build flags and checks as the grid fragment.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMenuListAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;

public class MenuListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    public static final String TAG = MenuListFragment.class.getName();

    private ArrayList<Module> modules;
    private ImageView infoButton;
    /**
     * Created in onCreateView; onDestroyView unregisters its badge receiver, so the view must have
     * been built before it is destroyed.
     */
    private CustomMenuListAdapter adapter;
    private ListView listView;
    private MainActivityInterface fragmentInterface;
    private DialogInfo dialogInfo;
    /**
     * Saved from the activity in onAttach and used both to build the adapter and to unregister its
     * receiver.
     */
    private Context context;

    private void unregisterListViewBadgeBroadcstReceiver()
    {
        adapter.unRegisterBadgeUpdateBroadcastReceiver(context);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement MainActivityInterface or this cast throws
        // ClassCastException; module taps are forwarded through it.
        fragmentInterface = (MainActivityInterface)activity;
        this.context = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On phones the orientation request is reset so the list can follow device rotation;
        // tablets keep theirs.
        if(!Utilities.isTablet())
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_menu_list, container, false);
        listView = (ListView)view.findViewById(R.id.list_view);

        modules = com.sollaren.customappbuilder.data.DataAccess.getInstance().getModules(true).getModules();
        adapter = new CustomMenuListAdapter(context, 0, modules);
        listView.setAdapter(adapter);
        // Row taps are handled by onItemClick below.
        listView.setOnItemClickListener(MenuListFragment.this);

        infoButton = (ImageView)view.findViewById(R.id.activity_list_info_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showInfoDialog();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unregisterListViewBadgeBroadcstReceiver();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // getItemAtPosition reads from the adapter, so the Module is the entry of the modules list
        // at the tapped position.
        final Module module = (Module)listView.getItemAtPosition(position);
        fragmentInterface.onModuleClicked(module);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The disable item is shown only when the manager reports support and this app's package
        // is registered.
        menu.findItem(R.id.main_menu_disable_sentrify).setVisible(SonimSentrifyManager.isSentrifySupported() && SonimSentrifyManager.isRegistered("com.att.workforcemanager"));

        // The language and password items are hidden unless their build flags allow them.
        if(!BuildConfigUtils.isEncoreBased())
            menu.findItem(R.id.main_menu_select_language).setVisible(false);

        if(!BuildConfigUtils.isSecure())
            menu.findItem(R.id.main_menu_change_password).setVisible(false);

        // Internal builds show the ping rate item, titled to resume tracking while the stored
        // override is on and to force the rate while it is off.
        if(BuildConfigUtils.isCabInternal())
        {
            MenuItem forcePingRateMenuItem = menu.findItem(R.id.main_menu_force_ping_rate);
            boolean overrideOn = DataAccess.getInstance().getForcePingRate();

            forcePingRateMenuItem.setTitle(overrideOn ? R.string.resume_intelligent_tracking : R.string.force_ping_rate);
            forcePingRateMenuItem.setVisible(true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Closes the info dialog when the fragment stops so it is not left showing.
        if((dialogInfo != null) && dialogInfo.isShowing())
        {
            dialogInfo.dismiss();
        }
    }

    /**
     * Returns false and shows nothing when the fragment is detached or its activity is finishing;
     * otherwise a new dialog replaces the stored reference.
     */
    public boolean showInfoDialog()
    {
        boolean didShow = false;
        final Activity activity = getActivity();

        if((activity != null) && !activity.isFinishing())
        {
            dialogInfo = new DialogInfo(activity, DialogInfo.TYPE_MENU, null, null);
            dialogInfo.show();
            didShow = true;
        }

        return didShow;
    }
}
