/*
 * Shows the module menu as swipeable pages of grids, with a row of page markers under the pager
 * and an info button. When the view is built, modules from the data store are renumbered in list
 * order and split into pages of eight on landscape phones and nine otherwise. Each page becomes a
 * GridView handed to the pager adapter. Page changes reported by the pager redraw the marker row,
 * taps on a grid cell go to the host activity, and each grid's badge receiver is unregistered when
 * the view is destroyed.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMenuGridAdapter;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.view.GridView;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuGridFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    public static final String TAG = MenuGridFragment.class.getName();

    /**
     * Loaded in onCreateView; the order of this list sets each module's position and therefore its
     * page.
     */
    private ArrayList<Module> modules;
    private ImageView infoButton;
    /**
     * Read only when there are modules; together with portrait it chooses the page size.
     */
    private boolean tablet;
    private boolean portrait;
    /**
     * After paging this holds the index of the last page, so the pager gets pageNumber + 1 grids
     * and the marker row has that many characters.
     */
    private int pageNumber;
    private TextView gridIndex;
    private ViewPager viewPager;
    private MainActivityInterface fragmentInterface;
    private CustomMenuGridAdapter pagerAdapter;
    private Dialog dialogInfo;
    /**
     * One grid per page; stays null when there are no modules, which is why the unregister step
     * checks it.
     */
    private ArrayList<GridView> gridViews;
    private IDataAccess da;
    private Context context;

    /**
     * Asks each page grid to unregister its badge update receiver, using the context saved in
     * onAttach.
     */
    private void unregisterGridViewBadgeBroadcstReceivers()
    {
        // Grid views are only created when there are modules to show
        if (gridViews == null)
        {
            return;
        }

        for (GridView gv : gridViews)
        {
            gv.unRegisterBadgeUpdateBroadcastReceiver(context);
        }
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
        context = activity;
        // The host activity must implement MainActivityInterface or this cast throws
        // ClassCastException; module taps are forwarded through it.
        fragmentInterface = (MainActivityInterface)activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Phones may rotate freely, so the page size can switch between eight and nine; on tablets
        // the activity's orientation request is left as it is.
        if(!Utilities.isTablet())
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Shared by every grid; it relies on the tapped view carrying its Module as the view tag.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            final Module module = (Module)view.getTag();
            fragmentInterface.onModuleClicked(module);
        }
    };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The page map is keyed by boxed Integer, and the annotation silences lint's suggestion to use
     * a SparseArray instead.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_menu_pager, container, false);
        gridIndex = (TextView)view.findViewById(R.id.grid_index);
        viewPager = (ViewPager)view.findViewById(R.id.grid_pager);

        da = com.sollaren.customappbuilder.data.DataAccess.getInstance();
        modules = da.getModules(true).getModules();
        infoButton = (ImageView)view.findViewById(R.id.activity_main_info_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showInfoDialog();
            }
        });

        if(modules.size() > 0)
        {
            tablet = (getResources().getBoolean(R.bool.tablet));
            portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            // Positions are reset to list order so the paging below starts at 0 and has no gaps.
            for (int i = 0; i < modules.size(); i++)
            {
                final Module module = modules.get(i);
                module.setPosition(i);
            }

            HashMap<Integer, ArrayList<Module>> modulesHashMap = new HashMap<>();
            pageNumber = 0;
            Module module;
            ArrayList<Module> tempModules = new ArrayList<>();
            int position;
            ArrayList<Module> tempArrayList;

            for (int i = 0; i < modules.size(); i++)
            {
                module = modules.get(i);
                position = module.getPosition();
                // Landscape phones get 8 per page, every other case 9. For example, 20 modules on
                // a landscape phone give pages 0 to 2 holding 8, 8 and 4; in portrait they hold 9,
                // 9 and 2. Because positions rise, pageNumber ends as the last page index.
                pageNumber  = (!portrait && !tablet) ? position/8 : position/9;

                if (modulesHashMap.containsKey(pageNumber))
                {
                    tempArrayList = modulesHashMap.get(pageNumber);
                    tempArrayList.add(module);
                }
                else
                {
                    tempArrayList = new ArrayList<>();
                    tempArrayList.add(module);
                    modulesHashMap.put(pageNumber, tempArrayList);
                }
            }

            gridViews = new ArrayList<>();
            GridView gv;

            // Every index from 0 to pageNumber has a list here, since positions have no gaps.
            for (int i = 0; i <= pageNumber; i++)
            {
                tempArrayList = modulesHashMap.get(i);
                gv = new GridView(getActivity(), tempArrayList, i, onClickListener);
                gridViews.add(gv);
            }

            pagerAdapter = new CustomMenuGridAdapter(gridViews);
            viewPager.removeAllViews();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            Resources resources = context.getResources();
            // The dimension comes back in pixels; dividing by density turns it into dip so the
            // unit passed below restores the same pixel size. For example, 24 px at density 2
            // becomes 12 dip, which is drawn as 24 px.
            float scale = context.getResources().getDisplayMetrics().density;
            float textSizeFloat = resources.getDimension(R.dimen.medium_text_size);
            gridIndex.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textSizeFloat / scale));
            gridIndex.setTextColor(getActivity().getResources().getColor(R.color.black_40));

            // The pager starts on page 0, so the markers are drawn for that page before any page
            // change is reported.
            updateGridIndex(0);
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The grids were built in onCreateView, so their receivers are released together with the
        // view.
        unregisterGridViewBadgeBroadcstReceivers();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {

    }

    /**
     * Redraws the markers whenever the pager settles on a new page; scroll offsets and scroll
     * state are ignored.
     */
    @Override
    public void onPageSelected(final int i)
    {
        updateGridIndex(i);
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    /**
     * Writes one character per page, the first escape for the page at position and the second for
     * every other page. With pageNumber 2 and position 1, the row is three characters with the
     * selected marker in the middle.
     */
    private void updateGridIndex(final int position)
    {
        StringBuilder pagerString = new StringBuilder();

        for (int i = 0; i <= pageNumber; i++)
        {
            if (i == position)
            {
                pagerString.append("\u25CF");
            }
            else
            {
                pagerString.append("\u25CB");
            }
        }
        gridIndex.setText(pagerString.toString());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The disable item is shown only when the manager reports support and this app's package
        // is registered.
        menu.findItem(R.id.main_menu_disable_sentrify).setVisible(SonimSentrifyManager.isSentrifySupported() && SonimSentrifyManager.isRegistered("com.att.workforcemanager"));

        // The language and password items are hidden unless their build flags allow them;
        // otherwise they stay as the menu resource declares them.
        if(!BuildConfigUtils.isEncoreBased())
            menu.findItem(R.id.main_menu_select_language).setVisible(false);

        if(!BuildConfigUtils.isSecure())
            menu.findItem(R.id.main_menu_change_password).setVisible(false);

        // Internal builds show the ping rate item, and its title names what a tap would do: resume
        // tracking while the stored override is on, force the rate while it is off.
        if(BuildConfigUtils.isCabInternal())
        {
            MenuItem forcePingRateMenuItem = menu.findItem(R.id.main_menu_force_ping_rate);
            boolean overrideOn = DataAccess.getInstance().getForcePingRate();
            forcePingRateMenuItem.setTitle(overrideOn ? R.string.resume_intelligent_tracking : R.string.force_ping_rate);
            forcePingRateMenuItem.setVisible(true);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Dismisses the info dialog so it does not stay on screen after the fragment stops.
        if((dialogInfo != null) && dialogInfo.isShowing())
        {
            dialogInfo.dismiss();
        }
    }

    /**
     * Returns false and shows nothing when the fragment is detached or its activity is finishing.
     * Each call builds a new dialog and keeps only the newest one for onStop to dismiss.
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
