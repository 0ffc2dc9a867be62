/*
 * Shows three option buttons for one module, new form, drafts and submissions, colored from the
 * stored accent and button colors and given side margins by device type and orientation. Each
 * button's tag holds an option id that onClick passes to the hosting activity. onResume recounts
 * saved drafts and submission history, and a button whose count is zero is grayed and loses its
 * click listener and focus. An info icon opens a dialog placed from the new-form button's screen
 * position, and onStop dismisses it.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivityListener;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class FormOptionsFragment extends BaseFragment implements View.OnClickListener {

    public static final String FORM_OPTIONS_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormOptionsFragment";
    private Context context;
    private IDataAccess da;
    private TextView newForm;
    private TextView drafts;
    private TextView submissions;
    private long companyModuleId;
    private ImageView infoButton;
    /**
     * Kept so onStop can dismiss a dialog that is still open.
     */
    private Dialog dialogInfo;
    private FormOptionsActivityListener listener;
    private boolean showInfoDialog;
    /**
     * Builds a rectangle with a 5-pixel corner radius and a 1-pixel black_100 stroke around the
     * given fill; used for both the normal and the pressed or focused button states.
     */
    private GradientDrawable getButtonBorderDrawable(int fill){
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(5f);
        gd.setColor(fill);
        gd.setStroke(1, getResources().getColor(R.color.black_100));
        return gd;
    }

    /**
     * The id is stored as a serializable boxed Long under "companyModuleId"; onCreate reads it
     * back with getLong.
     */
    public static FormOptionsFragment newInstance(long company_module_id){
        FormOptionsFragment fragment = new FormOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("companyModuleId", company_module_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dark fills get white text and a white icon, light fills get black_70 text and a black icon;
     * the icon is the left compound drawable, tinted with SRC_ATOP.
     */
    private void setButtonColors(TextView textView, int color){
        int filterColor;
        int textColor, borderColor;

        Drawable icon;
        Drawable[] drawables = textView.getCompoundDrawables();
        if(Utilities.isDarkColor(color)){
            filterColor = Color.WHITE;
            textColor = getResources().getColor(R.color.white);
            borderColor = getResources().getColor(R.color.android_blue);
            // The border color is the same in both branches and is used only as the pressed or
            // focused fill below.
            icon = drawables[0];

        }else{
            textColor = getResources().getColor(R.color.black_70);
            borderColor = getResources().getColor(R.color.android_blue);
            filterColor = Color.BLACK;
            icon = drawables[0];
        }

        icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        // Without touch input, a state list shows the blue fill while the button is pressed or
        // focused, so key or pad focus is visible; with touch, the existing background is
        // recolored in place, which requires the layout to give it a GradientDrawable.
        if(!Utilities.isTouchAvailable(context)) {
            StateListDrawable states = new StateListDrawable();
            GradientDrawable noState = getButtonBorderDrawable(color);
            GradientDrawable hasState = getButtonBorderDrawable(borderColor);
            states.addState(new int[] {android.R.attr.state_pressed}, hasState);
            states.addState(new int[] {android.R.attr.state_focused}, hasState);
            // The empty state set matches every state, and states are checked in order added, so
            // it must come last to act as the fallback.
            states.addState(new int[] {}, noState);
            textView.setBackgroundDrawable(states);
        }else {
            GradientDrawable background = (GradientDrawable) textView.getBackground();
            background.setColor(color);
        }
        textView.setTextColor(textColor);
    }

    /**
     * Color.parseColor accepts forms like "#RRGGBB" and throws IllegalArgumentException on an
     * unknown color string.
     */
    private void setButtonColors(TextView textView, String color){
        setButtonColors(textView, Color.parseColor(color));
    }

    /**
     * Run from onResume, so the counts reflect drafts and submissions changed on other screens
     * before returning here.
     */
    private void updateButtons(){
        int num_forms = da.getSavedFormDataCount(companyModuleId, false);
        int num_submissions = da.getFormSubmissionHistoryCount(companyModuleId);
        if(num_forms > 0){
            drafts.setOnClickListener(this);
            drafts.setFocusable(true);
            // getButtonColor returns a color string here, so the String overload parses it.
            setButtonColors(drafts, da.getButtonColor());
        }else{
            drafts.setOnClickListener(null);
            drafts.setFocusable(false);
            // An inactive button takes the gray fill and the matching text color from
            // setButtonColors.
            setButtonColors(drafts, getResources().getColor(R.color.company_gray_inactive));
        }
        if(num_submissions > 0){
            submissions.setOnClickListener(this);
            submissions.setFocusable(true);
            setButtonColors(submissions, da.getButtonColor());
        }else{
            submissions.setOnClickListener(null);
            submissions.setFocusable(false);
            setButtonColors(submissions, getResources().getColor(R.color.company_gray_inactive));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        listener = (FormOptionsActivityListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = this.getArguments();
        if (args != null) {
            // With no arguments, companyModuleId stays 0.
            companyModuleId = args.getLong("companyModuleId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_options, container, false);

        //Set data
        newForm = (TextView)view.findViewById(R.id.form_options_new_textview);
        drafts = (TextView)view.findViewById(R.id.form_options_draft_textview);
        submissions = (TextView)view.findViewById(R.id.form_options_submissions_textview);

        // Option ids passed to the listener on click
        drafts.setTag(1001);
        submissions.setTag(1002);

        newForm.setTag(1000);
        // The new-form button is always clickable; drafts and submissions get their listeners in
        // updateButtons according to their counts.
        newForm.setOnClickListener(this);

        // The fraction passed to setLeftRightMarginAsPerc is 0.25 for a tablet in portrait, 0.35
        // for a tablet otherwise, 0.15 for a phone not in portrait, and for a phone in portrait
        // 0.05 with touch or 0.1 without.
        int orientation = getResources().getConfiguration().orientation;
        boolean is_portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        ViewGroup.MarginLayoutParams params;

        if(Utilities.isTablet()) {
            if (is_portrait) {
                params = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.25f);
                newForm.setLayoutParams(params);

                params = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.25f);
                drafts.setLayoutParams(params);

                params = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.25f);
                submissions.setLayoutParams(params);
            } else {
                params = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.35f);
                newForm.setLayoutParams(params);

                params = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.35f);
                drafts.setLayoutParams(params);

                params = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.35f);
                submissions.setLayoutParams(params);
            }
        }else{
            if (is_portrait) {
                params = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                // A phone without touch input gets 0.1 instead of 0.05.
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), (Utilities.isTouchAvailable(context)) ? 0.05f : 0.1f);
                newForm.setLayoutParams(params);
                params = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), (Utilities.isTouchAvailable(context)) ? 0.05f : 0.1f);
                drafts.setLayoutParams(params);
                params = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), (Utilities.isTouchAvailable(context)) ? 0.05f : 0.1f);
                submissions.setLayoutParams(params);
            } else {
                params = (ViewGroup.MarginLayoutParams) newForm.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.15f);
                newForm.setLayoutParams(params);
                params = (ViewGroup.MarginLayoutParams) drafts.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.15f);
                drafts.setLayoutParams(params);
                params = (ViewGroup.MarginLayoutParams) submissions.getLayoutParams();
                Utilities.setLeftRightMarginAsPerc(params, getActivity(), 0.15f);
                submissions.setLayoutParams(params);
            }
        }

        // da must be set before the color calls below and before updateButtons runs in onResume.
        da = DataAccess.getInstance();

        String accentColor = da.getAccentColor();
        String primaryColor = da.getButtonColor();

        // Initial coloring; updateButtons later recolors drafts and submissions by their counts.
        setButtonColors(newForm, accentColor);
        setButtonColors(drafts, primaryColor);
        setButtonColors(submissions, primaryColor);

        infoButton = (ImageView) view.findViewById(R.id.activity_form_options_info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer option id set in onCreateView; only buttons given this listener
        // reach here.
        listener.onOptionSelected((Integer) v.getTag(), false);
    }

    public void showInfoDialog(){
        int[] location = new int[2];
        // Filled with the x and y screen coordinates of the new-form button, which the dialog
        // receives as its location.
        newForm.getLocationOnScreen(location);

        int[] dot_location = new int[2];
        infoButton.getLocationOnScreen(dot_location);

        dialogInfo = new DialogInfo(FormOptionsFragment.this.getActivity(), DialogInfo.TYPE_OPTIONS, null, location);
        dialogInfo.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the dialog from staying open once the fragment stops, and clearing
        // the field lets the next tap build a new one.
        if(dialogInfo != null) {
            if(dialogInfo.isShowing()){
                dialogInfo.dismiss();
            }
            dialogInfo = null;
        }
    }
}
