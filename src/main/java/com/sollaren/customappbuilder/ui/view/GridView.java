package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page of module launcher cells. Phones use 3x3 in portrait and 2x4 in landscape, and tablets
 * always use 3x3, with a title and description per cell. Badge counts refresh on the three badge
 * broadcasts.
 */
public class GridView extends LinearLayout {

    protected final static Logger Log = LoggerFactory.getLogger(GridView.class);

    private Context context;
    private IDataAccess da;
    private ArrayList<Module> modules;
    private int pageNumber;
    private OnClickListener onClickListener;

    private ArrayList<LinearLayout> containers;
    private ArrayList<BadgableImageView> icons;
    private ArrayList<TextView> titles;
    private ArrayList<TextView> descriptions;

    private int columns;
    private int rows;
    private boolean tablet;
    private boolean portrait;
    private int orientation;
    private int badgeColor;
    private int badgeOutlineColor;
    private int badgeTextColor;

    private String[] badgeUpdateActions;

    /**
     * Builds no cells and registers no receiver, so every field stays unset.
     */
    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, ArrayList<Module> modules, int page, final OnClickListener onClickListener) {
        super(context);

        this.context = context;
        this.modules = modules;
        this.pageNumber = page;
        this.onClickListener = onClickListener;

        da = DataAccess.getInstance();

        setOrientation(LinearLayout.VERTICAL);

        icons = new ArrayList<>();
        titles = new ArrayList<>();

        // Configuration.ORIENTATION_PORTRAIT is 1, so anything other than portrait gets the
        // landscape layout.
        orientation = context.getResources().getConfiguration().orientation;
        portrait = orientation == 1;

        tablet = context.getResources().getBoolean(R.bool.tablet);

        badgeColor = context.getResources().getColor(R.color.badge_color);
        badgeOutlineColor = context.getResources().getColor(R.color.badge_outline_color);
        badgeTextColor = context.getResources().getColor(R.color.badge_text_color);

        // fillGrid indexes the lists filled here, so the grid must be built first.
        if (tablet) {
            createTabletGrid();
        } else {
            createGrid();
        }

        fillGrid();

        // Assigned before registering because onReceive validates intents against this array. The
        // three strings must match the filter below and the checks in updateIconBadge(String).
        badgeUpdateActions = new String[] {
                "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE",
                "com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE",
                "com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE"
        };

        registerBadgeUpdateBroadcastReceiver(context);
    }

    private void createGrid() {
        LinearLayout.LayoutParams iconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Small screens get no gap above the title, because 20dp would crowd the shorter cells.
        final boolean SMALL_SIZED_SCREEN = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;

        if (portrait && !SMALL_SIZED_SCREEN)
            textParams.topMargin = Utilities.convertDpToPixels(20, context);
        else
            textParams.topMargin = Utilities.convertDpToPixels(0, context);

        // Width 0 with weight 1 splits each row equally among the columns. The row params do the
        // same vertically across the rows.
        TableRow.LayoutParams containerParams = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

        // h is reused. Portrait gives 3 rows, 3 columns, 10dp side padding and no top padding.
        // Landscape gives 2 rows, 4 columns, no side padding and 10dp top padding.
        int h = portrait ? 3 : 2;
        rows = h;
        h = portrait ? 3 : 4;
        columns = h;
        h = portrait ? 10 : 0;
        int horizontalPadding = Utilities.convertDpToPixels(h, context);
        h = portrait ? 0 : 10;
        int verticalPadding = Utilities.convertDpToPixels(h, context);
        int sidePadding = Utilities.convertDpToPixels(0, context);

        setPadding(sidePadding, verticalPadding, sidePadding, 0);

        for (int y = 0; y < rows; y++) {
            TableRow tableRow = new TableRow(context);
            tableRow.setLayoutParams(rowParams);

            for (int x = 0; x < columns; x++) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setLayoutParams(containerParams);
                container.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                container.setGravity(Gravity.CENTER_VERTICAL);

                BadgableImageView icon = new BadgableImageView(context);
                icon.setBadgeColor(badgeColor);
                icon.setBadgeOutlineColor(badgeOutlineColor);
                icon.setBadgeTextColor(badgeTextColor);
                icon.setAdjustViewBounds(true);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setLayoutParams(iconParams);
                icon.setId(Utilities.generateViewId());
                icons.add(icon);
                container.addView(icon);

                TextView title = new TextView(context);
                title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
                title.setLayoutParams(textParams);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setMaxLines(2);
                title.setTextColor(context.getResources().getColor(R.color.black_65));
                title.setIncludeFontPadding(false);
                titles.add(title);
                container.addView(title);

                tableRow.addView(container);
            }

            this.addView(tableRow);
        }
    }

    private void createTabletGrid() {
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        // These LayoutParams objects are shared by every cell, so a change to one changes them
        // all. The margins set inside the loop are the same each time.
        TableRow.LayoutParams containerParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        // These values are raw pixels, not dp. fillGrid replaces them for icons that come from SVG
        // data or an icon URI.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(72, 72);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        int sidePadding = Utilities.convertDpToPixels(18, context);
        int containerMargins = Utilities.convertDpToPixels(10, context);
        int padding = Utilities.convertDpToPixels(12, context);
        int verticalTextPadding = Utilities.convertDpToPixels(2, context);

        setPadding(sidePadding, 0, sidePadding, 0);

        String accentColor = da.getAccentColor();

        descriptions = new ArrayList<>();
        containers = new ArrayList<>();

        // Three rows, each with weight 1, share the height equally.
        setWeightSum(3);

        for (int i = 0; i < 3; ++i) {
            TableRow tableRow = new TableRow(context);
            tableRow.setLayoutParams(rowParams);

            for (int j = 0; j < 3; ++j) {

                LinearLayout container = new LinearLayout (context);

                containerParams.setMargins(containerMargins, containerMargins, containerMargins, containerMargins);
                container.setLayoutParams(containerParams);

                container.setPadding(padding, padding, padding, padding);

                final BadgableImageView icon = new BadgableImageView(context);
                icon.setBadgeColor(badgeColor);
                icon.setBadgeOutlineColor(badgeOutlineColor);
                icon.setBadgeTextColor(badgeTextColor);
                icon.setAdjustViewBounds(true);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setLayoutParams(iconParams);

                TextView title = new TextViewRobotoBold(context);
                title.setEllipsize(TextUtils.TruncateAt.END);
                float iconTextSizeDP = context.getResources().getDimension(R.dimen.medium_text_size)/ context.getResources().getDisplayMetrics().density;
                iconTextSizeDP = 16;
                title.setTextSize(iconTextSizeDP);
                title.setTextColor(Color.parseColor(accentColor));

                TextView description = new TextViewRobotoLight(context);
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setTextSize(15);
                // setLines gives the title exactly two lines of height, even for a one-line name.
                title.setLines(2);

                // Portrait stacks icon, title and description. Landscape puts the icon beside a
                // column holding title and description.
                container.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

                description.setMaxLines(4);
                description.setEllipsize(TextUtils.TruncateAt.END);
                description.setTextColor(context.getResources().getColor(R.color.black_75));
                int descriptionSideMargins = Utilities.convertDpToPixels(7, context);

                descriptionParams.setMargins(descriptionSideMargins, descriptionSideMargins, descriptionSideMargins, descriptionSideMargins);
                description.setLayoutParams(descriptionParams);

                if (portrait) {

                    titleParams.setMargins(0, verticalTextPadding, 0, verticalTextPadding);
                    title.setLayoutParams(titleParams);

                    container.addView(icon);
                    container.addView(title);
                    container.addView(description);


                } else {
                    LinearLayout iconParent = new LinearLayout(context);
                    LinearLayout textParent = new LinearLayout(context);
                    textParent.setOrientation(LinearLayout.VERTICAL);

                    iconParent.setGravity(Gravity.TOP);
                    title.setGravity(Gravity.TOP);
                    titleParams.setMargins(0, 0, 0, 0);
                    title.setLayoutParams(titleParams);


                    textParent.addView(title);
                    textParent.addView(description);

                    iconParent.addView(icon);
                    container.addView(iconParent);
                    container.addView(textParent);
                }
                containers.add(container);
                icons.add(icon);
                titles.add(title);
                descriptions.add(description);
                tableRow.addView(container);
            }
            this.addView(tableRow);
        }
    }

    /**
     * Cell count per page: 9 on tablets or in portrait, 8 in phone landscape. This matches the
     * cells that createGrid or createTabletGrid built.
     */
    private void fillGrid() {
        int size = 9;

        if (this.tablet || this.portrait)
            size = 9;
        else
            size = 8;

        for (int i = 0; i < this.modules.size(); i++) {

            Module module = this.modules.get(i);

            // Turns the module's global position into a cell index on this page. For example, in
            // phone landscape (8 per page), position 19 on page 2 gives cell 3. The result must be
            // 0 to size-1, or icons.get throws.
            int position = module.getPosition() - (this.pageNumber * size);

            final BadgableImageView icon = icons.get(position);

            if (module.getSvgIcon() != null) {
                try {
                    // The icon is 17% of the smallest screen width, e.g. 1080 px gives
                    // round(183.6) = 184 px square.
                    int finalWidth = (int)Math.round(Utilities.getSmallestWidthPixel(context) * .17);
                    int finalHeight = (int)Math.round(Utilities.getSmallestWidthPixel(context) * .17);
                    SVG svg = SVG.getFromString(module.getSvgIcon());
                    Bitmap iconBmp = Bitmap.createBitmap(
                            finalWidth,
                            finalHeight,
                            Bitmap.Config.ARGB_8888);
                    svg.setDocumentWidth(finalWidth);
                    svg.setDocumentHeight(finalHeight);

                    svg.renderToCanvas(new Canvas(iconBmp));
                    icon.setImageBitmap(iconBmp);
                    // Icons share a single LayoutParams object, so this size applies to every icon
                    // sharing it.
                    icon.getLayoutParams().width = finalWidth;
                    icon.getLayoutParams().height = finalHeight;

                } catch (SVGParseException ex) {
                    // when there are problems parsing the SVG data
                    ex.printStackTrace();
                }
            } else if (module.getIconUri() != null && module.getIconUri().length() > 0) {

                Bitmap icn;
                icn = da.getImage(module.getIconUri());

                icon.setImageBitmap(icn);
                int finalWidth = (int)Math.round(Utilities.getSmallestWidthPixel(context) * .17);
                int finalHeight = (int)Math.round(Utilities.getSmallestWidthPixel(context) * .17);
                icon.getLayoutParams().width = finalWidth;
                icon.getLayoutParams().height = finalHeight;
            } else {
                icon.setImageBitmap(Utilities.getLauncherIconBitmap(context));
            }

            titles.get(position).setText(module.getName());
            icons.get(position).setTag(module);

            // containers and descriptions exist only on tablets. There the whole card is
            // clickable. On phones only the icon is.
            if (tablet) {
                descriptions.get(position).setText(module.getDescription());
                containers.get(position).setBackgroundResource(R.drawable.background_container);
                containers.get(position).setOnClickListener(onClickListener);
                containers.get(position).setTag(module);
            } else {
                icon.setOnClickListener(onClickListener);
            }

            updateIconBadge(icon, module.getType());

            if (Utilities.isUiTestingEnabled() && module.getType() == ModuleType.TimeKeeping) {
                icons.get(position).setContentDescription(getResources().getString(R.string.main_menu_timekeeping));
            }
        }
    }

    /**
     * Registers a BroadcastReceiver to update badges
     */
    private void registerBadgeUpdateBroadcastReceiver(Context context) {
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");
        broadcastFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");
        broadcastFilter.addAction("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

        LocalBroadcastManager.getInstance(context).registerReceiver(badgeUpdateBroadcastReceiver, broadcastFilter);

    }

    /**
     * Pairs with the registration made in the constructor. This class never calls it itself.
     */
    public void unRegisterBadgeUpdateBroadcastReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeUpdateBroadcastReceiver);
    }

    /**
     * Broadcast receiver to refresh the badge counters.
     */
    private BroadcastReceiver badgeUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!Utilities.validateIntentAction(intent, null, badgeUpdateActions)) { return; }

            updateIconBadge(intent.getAction());

        }
    };

    /**
     * Updates the badge for the corresponding module type
     */
    private void updateIconBadge(BadgableImageView icon, ModuleType type) {

        // Only the three badge-bearing module types reach setBadgeCount. Any other type leaves the
        // badge untouched.
        int count = 0;

        if (type == ModuleType.Messaging) {
            count = da.getUnreadMessageCount();
            Log.debug("Messaging badge count: {}", count);
        } else if (type == ModuleType.Dispatching) {
            count = da.getUnreadOrderJobCount();
            Log.debug("Dispatching badge count: {}", count);
        } else if (type == ModuleType.FormRouting) {
            count = da.getUnreadTransferFormsCount();
            Log.debug("Transfer forms badge count: {}", count);
        } else {
            return;
        }

        icon.setBadgeCount(count, 99);
    }

    /**
     * Updates the badge for the corresponding action
     */
    private void updateIconBadge(String action) {

        if (TextUtils.isEmpty(action)) { return;}

        // Cells without a module have no tag and are skipped. Only the first matching module is
        // updated for each broadcast.
        for(BadgableImageView icon : icons) {
            Module module = (Module) icon.getTag();

            if (module == null) { continue; }

            ModuleType type = null;

            if (module.getType() == ModuleType.Messaging && action.equals("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE")) {
                type = ModuleType.Messaging;
            } else if (module.getType() == ModuleType.Dispatching && action.equals("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE")) {
                type = ModuleType.Dispatching;
            } else if (module.getType() == ModuleType.FormRouting && action.equals("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE")) {
                type = ModuleType.FormRouting;
            } else {
                continue;
            }

            updateIconBadge(icon, type);
            break;
        }

    }

}
