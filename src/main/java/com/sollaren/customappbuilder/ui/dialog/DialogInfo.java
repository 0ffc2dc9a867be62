/*
 * Builds a full-screen help overlay with a transparent window background. It draws white captions
 * and arrow images over the current screen to point at its controls. The constructor stores a type
 * code and optional screen positions. onCreate creates the RelativeLayout root, reads the action
 * bar height from the theme, then switches on the type to call a fixed set of private add*
 * methods, each adding image and text views to that root. Those methods read view and
 * actionbarHeight, so they only work once onCreate has set both. A touch anywhere or the back key
 * closes the overlay and calls
 * PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

/**
 * Dialog whose whole content is built in code, with no layout resource; which hints appear depends
 * only on the type passed in.
 */
public class DialogInfo extends Dialog {

    /**
     * Type codes read by the switch in onCreate. TYPE_FORM_TIME shares the TYPE_FORM branch and
     * differs only in one caption; TYPE_ORDER and TYPE_TRANSFER add the same views. A value
     * outside 0..5 adds no views, leaving an empty overlay that still closes on touch.
     */
    public final static int TYPE_FORM = 0;
    public final static int TYPE_OPTIONS = 1;
    public final static int TYPE_MENU = 2;
    public final static int TYPE_ORDER = 3;
    public final static int TYPE_FORM_TIME= 4;
    public final static int TYPE_TRANSFER = 5;

    /**
     * Root of the overlay, created in onCreate; every add* method adds its views here and would
     * fail before onCreate runs.
     */
    private RelativeLayout view;
    private Context context;

    private int[] locModule;
    /**
     * Screen position read as index 0 for horizontal and index 1 for vertical, and used only by
     * addNewFormPointing. With TYPE_OPTIONS it must hold at least two entries.
     */
    private int[] locNewForm;
    private int type;
    private int notificationBarHeight;
    /**
     * Height in pixels of the theme's actionBarSize attribute, or 0 if the theme does not define
     * it; the top-edge arrows are offset by half of it.
     */
    private int actionbarHeight;

    /**
     * Leaves type at 0, which is TYPE_FORM, and both position arrays null, so onCreate shows the
     * form hints.
     */
    public DialogInfo(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only stores its arguments; no views can be built yet because the root layout is created in
     * onCreate.
     */
    public DialogInfo(Context context, int type, int[] locModule, int[] locNewForm){
        super(context);

        this.context = context;
        this.type = type;
        this.locModule = locModule;
        this.locNewForm = locNewForm;

    }

    /**
     * Places the caption relative to the caller-supplied point rather than to a parent edge. The
     * arrow is then anchored to the caption's right side and bottom edge.
     */
    private void addNewFormPointing(){
        TextView text = new TextView(context);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Example: if this call gives 150 px and locNewForm is {300, 120}, the caption's top
        // margin is 150 + 120 = 270 and its left margin is 300 + 75 = 375.
        int margin = Utilities.convertDpToPixels(50,context);
        txtparams.topMargin = margin + locNewForm[1];
        txtparams.leftMargin = locNewForm[0] + margin/2;



        text.setText(R.string.tap_new_form_icon);

        Resources r = context.getResources();
        // getDimension returns pixels, so dividing by density gives back a dp value, and
        // setTextSize with COMPLEX_UNIT_DIP scales it again. Example: 16 dp at density 2.0 gives
        // 32 px, then 32 / 2 = 16, which is set as 16 dip and drawn at 32 px. The same steps
        // repeat in every add* method.
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);

        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);

        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 180));

        int arrowMargin = Utilities.convertDpToPixels(100,context);
        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // RIGHT_OF and ALIGN_BOTTOM depend on the caption's generated id, which is why the caption
        // gets an id before it is added.
        imgparams.addRule(RelativeLayout.RIGHT_OF,text.getId());
        imgparams.addRule(RelativeLayout.ALIGN_BOTTOM, text.getId());
        view.addView(img, imgparams);
    }



    /**
     * Adds two arrow-and-caption pairs along the bottom edge, one at the left and one at the
     * right. The parameter is the same type value onCreate switches on and only chooses the left
     * caption.
     */
    private void addFormButtonsPointing(int type){
        // Arrow Bottom
        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageResource(R.drawable.help_arrow_straight);

        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        imgparams.bottomMargin = Utilities.convertDpToPixels(50,context);
        int margin = Utilities.convertDpToPixels(15,context);
        // The margin starts at 0, so after this line it equals the 15-dp value.
        imgparams.leftMargin += margin;

        view.addView(img, imgparams);

        // Text Bottom

        TextView text = new TextView(context);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // With no horizontal rule the caption sits at the parent's left edge, directly above the
        // left arrow.
        txtparams.addRule(RelativeLayout.ABOVE, img.getId());


        // TYPE_FORM_TIME gets the cancel caption; TYPE_FORM gets the save-draft caption.
        if(type == TYPE_FORM_TIME){
            text.setText(R.string.tap_to_cancel_icon);
        }else{
            text.setText(R.string.tap_save_draft_icon);
        }


        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);


        view.addView(text, txtparams);


        // Arrow Bottom Right
        ImageView img2 = new ImageView(context);
        img2.setId(Utilities.generateViewId());
        img2.setImageResource(R.drawable.help_arrow_straight);

        RelativeLayout.LayoutParams imgparams2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imgparams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imgparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        imgparams2.bottomMargin = Utilities.convertDpToPixels(50,context);
        imgparams2.rightMargin = Utilities.convertDpToPixels(15,context);
        view.addView(img2, imgparams2);

        // Text Bottom Right

        TextView text2 = new TextView(context);
        // Reuses the typeface and the font size computed for the left caption instead of loading
        // them again.
        text2.setTypeface(tf);
        text2.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtparams2.addRule(RelativeLayout.ABOVE, img2.getId());
        // ALIGN_PARENT_RIGHT keeps the caption flush with the right edge above the right arrow,
        // mirroring the left pair.
        txtparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        text2.setText(R.string.tap_submit_form_icon);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text2, txtparams2);
    }

    /**
     * Called only for the form types on a tablet. Places the arrow at fixed 50-dp and 150-dp
     * offsets from the top-left corner, with the caption below it and aligned to its left edge.
     */
    private void addPagesPointing(){
        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 180));

        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        imgparams.leftMargin = Utilities.convertDpToPixels(50,context);
        imgparams.topMargin = Utilities.convertDpToPixels(150,context);
        view.addView(img, imgparams);


        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        txtparams.addRule(RelativeLayout.BELOW, img.getId());
        txtparams.addRule(RelativeLayout.ALIGN_LEFT, img.getId());

        text.setText(R.string.tap_pages_list_icon);
        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);

    }

    /**
     * Called for TYPE_MENU. Places the arrow at fixed 60-dp and 115-dp offsets from the top-left
     * corner, with the caption below it and aligned to its left edge.
     */
    private void addModulePointing(){

        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 180));

        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        imgparams.leftMargin = Utilities.convertDpToPixels(60,context);
        imgparams.topMargin = Utilities.convertDpToPixels(115,context);
        view.addView(img, imgparams);


        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        txtparams.addRule(RelativeLayout.BELOW, img.getId());
        txtparams.addRule(RelativeLayout.ALIGN_LEFT, img.getId());

        text.setText(R.string.tap_module_icon);
        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);


    }

    /**
     * Shared by the form types and TYPE_MENU. Places the arrow in the top-right corner and the
     * caption below it, flush with the right edge.
     */
    private void addMenuPointing(){

        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 180));

        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Half the action bar height; for example, a 168-px action bar gives an 84-px top margin.
        // If the theme lacks the attribute this is 0 and the arrow touches the top edge.
        imgparams.topMargin = actionbarHeight/2;
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        imgparams.rightMargin = Utilities.convertDpToPixels(15,context);
        view.addView(img, imgparams);


        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        txtparams.addRule(RelativeLayout.BELOW, img.getId());
        txtparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        text.setText(R.string.tap_menu_icon);
        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);
    }


    /**
     * Used by TYPE_ORDER and TYPE_TRANSFER. Centres an unrotated arrow on the screen and puts the
     * swipe-down caption just above it.
     */
    private void addOrderSwipeImage(){


        ImageView swipe = new ImageView(context);
        swipe.setId(Utilities.generateViewId());

        RelativeLayout.LayoutParams swipeparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        swipeparams.addRule(RelativeLayout.CENTER_VERTICAL);
        swipeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        swipe.setImageResource(R.drawable.help_arrow_straight);
        view.addView(swipe, swipeparams);

        TextView text1 = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text1.setTypeface(tf);
        text1.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams swipetxtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        swipetxtparams.addRule(RelativeLayout.ABOVE, swipe.getId());
        swipetxtparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text1.setText(R.string.swipe_down);
        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text1, swipetxtparams);

    }



    /**
     * The first caption is a spacer centred on the screen. The real caption is placed under it,
     * and the two arrows sit on either side of it, so all four views depend on the spacer's id.
     */
    private void addSwipeImage(){


        TextView txt0 = new TextView(context);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        txt0.setTypeface(tf);
        txt0.setId(Utilities.generateViewId());
        txt0.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txt0params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txt0params.addRule(RelativeLayout.CENTER_VERTICAL);
        txt0params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txt0.setText(R.string.dummy_space);
        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        txt0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        view.addView(txt0, txt0params);

        TextView txt = new TextView(context);

        txt.setTypeface(tf);
        txt.setId(Utilities.generateViewId());
        txt.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtparams.addRule(RelativeLayout.CENTER_VERTICAL);
        txtparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtparams.addRule(RelativeLayout.BELOW, txt0.getId());
        txt.setText(R.string.tap_swipe_pages_icon);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
        view.addView(txt, txtparams);


        // Block Left
        ImageView img2 = new ImageView(context);
        img2.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        // LEFT_OF and RIGHT_OF the spacer keep the arrows beside the centre. One arrow is rotated
        // by 90 and the other by 270, so they are drawn facing in opposite directions.
        params2.addRule(RelativeLayout.LEFT_OF, txt0.getId());

        img2.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 90));

        view.addView(img2, params2);

        ImageView img3 = new ImageView(context);
        img3.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_VERTICAL);
        params3.addRule(RelativeLayout.RIGHT_OF, txt0.getId());

        img3.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_straight, 270));

        view.addView(img3, params3);

    }


    /**
     * Any touch, including a move or a release, closes the overlay and restores push processing.
     * Returning true stops the event from reaching any child view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.dismiss();
        PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(context);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The superclass call closes the dialog. The push-processing call follows so that back and
        // touch end the same way.
        super.onBackPressed();
        PushReceivedBroadcastReceiver.enablePushReceivedBroadcastProcessing(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content is set throws
        // an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        view = new RelativeLayout(context);

        setContentView(view);

        // Stretches the window to fill the screen so the views can be laid out against the real
        // screen edges. ColorDrawable(0) then makes the window background fully transparent.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        notificationBarHeight = Utilities.getStatusBarHeight(context);
        if (Utilities.isTablet()) {
            notificationBarHeight = notificationBarHeight * (-1);

        }

        // obtainStyledAttributes returns a TypedArray that has to be recycled once the value has
        // been read.
        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        actionbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();


        switch (type) {
            // TYPE_FORM_TIME falls through into TYPE_FORM on purpose; addFormButtonsPointing
            // receives the type and uses it to pick the caption.
            case TYPE_FORM_TIME:
            case TYPE_FORM:

                if (Utilities.isTablet()) {
                    addPagesPointing();
                }

                addFormButtonsPointing(type);
                addMenuPointing();
                addSwipeImage();
                break;
            case TYPE_OPTIONS:
                // Needs locNewForm from the four-argument constructor, because addNewFormPointing
                // reads its first two entries.
                addNewFormPointing();
                addHelpPointing();
                addBackPointing();
                break;
            case TYPE_MENU:
                addModulePointing();
                addHelpPointingLeft();
                addMenuPointing();
                break;
            case TYPE_ORDER:
                addOrderSwipeImage();
                break;
            case TYPE_TRANSFER:
                addOrderSwipeImage();
                break;
        }


    }


    /**
     * Places the arrow in the bottom-right corner with a 50-dp right margin and a 10-dp bottom
     * margin. The caption sits to its left, top-aligned with it.
     */
    private void addHelpPointing(){
        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_a, 270));


        int marginright = Utilities.convertDpToPixels(50,context);
        // Add to Layout
        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgparams.rightMargin = marginright;
        imgparams.bottomMargin = Utilities.convertDpToPixels(10,context);



        view.addView(img, imgparams);




        // New Text
        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtparams.addRule(RelativeLayout.LEFT_OF, img.getId());
        txtparams.addRule(RelativeLayout.ALIGN_TOP, img.getId());

        text.setText(R.string.tap_info_icon);

        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);
    }


    /**
     * Mirror of addHelpPointing on the bottom-left: the arrow has a 50-dp left margin and the
     * caption sits to its right, top-aligned with it.
     */
    private void addHelpPointingLeft(){
        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());

        int marginleft = Utilities.convertDpToPixels(50,context);
        // Add to Layout
        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 90));
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imgparams.leftMargin = marginleft;
        imgparams.bottomMargin = Utilities.convertDpToPixels(10,context);

        view.addView(img, imgparams);




        // New Text
        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtparams.addRule(RelativeLayout.RIGHT_OF, img.getId());
        txtparams.addRule(RelativeLayout.ALIGN_TOP, img.getId());

        text.setText(R.string.tap_info_icon);

        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);
    }


    /**
     * Places the arrow in the top-left corner, offset by half the action bar height on both axes.
     * The caption sits below it.
     */
    private void addBackPointing(){
        // New Image
        ImageView img = new ImageView(context);
        img.setId(Utilities.generateViewId());
        RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imgparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        imgparams.leftMargin = actionbarHeight/2;
        imgparams.topMargin = actionbarHeight/2;

        img.setImageBitmap(Utilities.rotate_once(context, R.drawable.help_arrow_b, 180));
        // Add to Layout
        view.addView(img, imgparams);

        TextView text = new TextView(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        text.setTypeface(tf);
        text.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtparams.addRule(RelativeLayout.BELOW, img.getId());
        // The caption has no horizontal anchor, so this margin is measured from the parent's left
        // edge, not from the arrow.
        txtparams.leftMargin = Utilities.convertDpToPixels(20,context);

        text.setText(R.string.tap_back_icon);

        Resources r = context.getResources();
        float px = context.getResources().getDisplayMetrics().density;

        float fontsize = (r.getDimension(R.dimen.text_help_size)/px);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

        view.addView(text, txtparams);
    }

}
