package com.sollaren.customappbuilder.ui.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.ui.view.BadgableImageView;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu of modules. Each row has an icon, a name, a description on tablets only, and an unread
 * badge for messaging, dispatching and transfer-form modules. The receiver registered in the
 * constructor stays registered until unRegisterBadgeUpdateBroadcastReceiver is called.
 */
public class CustomMenuListAdapter extends ArrayAdapter<Module>
{
    // Static Variables
    protected static final Logger Log = LoggerFactory.getLogger(CustomMenuListAdapter.class);

    // Variables
    private Context context;
    private ArrayList<Module> modules;
    private boolean tablet;
    private IDataAccess da;
    private int color;
    private String[] badgeUpdateActions;

    private BroadcastReceiver badgeUpdateBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the three badge actions get through; any other intent is ignored.
            if (!Utilities.validateIntentAction(intent, null, badgeUpdateActions))
                return;

            // Rebinds the visible rows, and getView rereads the unread counts.
            notifyDataSetChanged();
        }
    };

    // Constructor(s)
    public CustomMenuListAdapter(Context context, int resource, ArrayList<Module> modules)
    {
        super(context, resource, modules);

        this.context = context;
        this.modules = modules;

        da = DataAccess.getInstance();
        tablet = context.getResources().getBoolean(R.bool.tablet);
        // Color.parseColor throws IllegalArgumentException for an unrecognised color string, so
        // construction fails in that case.
        color = Color.parseColor(da.getAccentColor());
        
        // Must match the actions added to the filter in registerBadgeUpdateBroadcastReceiver. An
        // action listed in only one place is either never delivered or dropped by the check in
        // onReceive.
        badgeUpdateActions = new String[]
        {
            "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE",
            "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE",
            "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE"
        };
        // Done last so badgeUpdateActions is set before any broadcast can reach the receiver.
        registerBadgeUpdateBroadcastReceiver(context);
    }
    
    // Utility Method(s)
    private void registerBadgeUpdateBroadcastReceiver(Context context)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");
        intentFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

        LocalBroadcastManager.getInstance(context).registerReceiver(badgeUpdateBroadcastReceiver, intentFilter);
    }

    private void updateIconBadge(BadgableImageView view, ModuleType type)
    {
        if (type == ModuleType.Messaging)
        {
            int messageCount = da.getUnreadMessageCount();
            Log.debug("Messaging badge count: {}", messageCount);
            // All three badge types pass the same limit of 99.
            view.setBadgeCount(messageCount, 99);
        }
        else if (type == ModuleType.Dispatching)
        {
            int orderCount = da.getUnreadOrderJobCount();
            Log.debug("Dispatching badge count: {}", orderCount);
            view.setBadgeCount(orderCount, 99);
        }
        else if (type == ModuleType.FormRouting)
        {
            int formCount = da.getUnreadTransferFormsCount();
            Log.debug("Transfer forms badge count: {}", formCount);
            view.setBadgeCount(formCount, 99);
        }
        else
        {
            // Other module types clear the badge, which is needed because a recycled row may come
            // from a badged module.
            view.setBadgeText(null);
        }
    }

    // View(ing) Method(s)
    @Override
    public int getCount()
    {
        return modules.size();
    }

    @Override
    public Module getItem(int position)
    {
        return modules.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup container)
    {
        ViewHolder holder;
        Module module = getItem(position);

        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_row_menu, null);
            holder.image = (BadgableImageView) view.findViewById(R.id.list_row_image);
            holder.title = (TextViewRobotoRegular) view.findViewById(R.id.list_row_title);
            if (tablet)
            {
                // description is looked up only on tablets. It stays null on phones and must be
                // used only under the same check.
                holder.description = (TextViewRobotoLight) view.findViewById(R.id.list_row_description);
            }
            holder.layout = (RelativeLayout) view.findViewById(R.id.list_row_container);
            
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        
        // The SVG icon takes precedence over the icon URI. When neither is set, the launcher icon
        // is used.
        if (module.getSvgIcon() != null)
        {
            try
            {
                SVG svg = SVG.getFromString(module.getSvgIcon());
                
                int width = 120;
                int height = 120;
                
                // A new 120 x 120 ARGB_8888 bitmap is created on every bind: 120 * 120 * 4 =
                // 57,600 bytes.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                svg.setDocumentWidth(width);
                svg.setDocumentHeight(height);
                Canvas canvas = new Canvas(bitmap);
                
                svg.renderToCanvas(canvas);

                holder.image.setImageBitmap(bitmap);

            }
            catch (SVGParseException e)
            {
                // On a parse failure the image keeps whatever the recycled row last showed.
                Log.error("getView(): ", e);
            }
            
        }
        else if (module.getIconUri() != null && module.getIconUri().length() > 0)
        {
            // An empty URI string falls through to the launcher icon.
            Bitmap bitmap = da.getImage(module.getIconUri());
            holder.image.setImageBitmap(bitmap);
        }
        else
        {
            holder.image.setImageBitmap(Utilities.getLauncherIconBitmap(context));
        }

        holder.title.setText(module.getName());

        if (tablet)
        {
            holder.description.setText(module.getDescription());
        }

        // Runs on every bind so a recycled row shows the badge of its current module.
        updateIconBadge(holder.image, module.getType());

        return view;
    }

    // Public Utility Method(s)
    public void unRegisterBadgeUpdateBroadcastReceiver(Context context)
    {
        // Undoes the registration made in the constructor.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeUpdateBroadcastReceiver);
    }

    // ViewHolder(s)
    private static class ViewHolder
    {
        private BadgableImageView image;
        private TextViewRobotoRegular title;
        private TextViewRobotoLight description;
        private RelativeLayout layout;
    }
}
