/*
 * Builds a pill-shaped chip that shows an email address, a thin vertical divider and a remove icon
 * in a row. A Group passed as the third argument switches the chip to group colours and tints the
 * icon; any other object keeps user colours. The icon carries the email and the optional
 * user-or-group object as tags, so code holding only the icon can tell what it belongs to.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class CustomEmailButton extends LinearLayout {

    private String email;

    private ImageView button;

    public CustomEmailButton(Context context) {
        super(context);
    }

    /**
     * The string given here becomes the chip's email; with no object the chip uses user colours
     * and the icon gets no object tag.
     */
    public CustomEmailButton(Context context, String selecteduserOrGroup) {
        this(context, selecteduserOrGroup, null);
    }

    public CustomEmailButton(Context context, String email, Object userOrGroup) {
        super(context);
        this.email = email;
        // A null argument fails instanceof anyway, so only a Group instance counts as a group.
        boolean isGroup = userOrGroup != null && userOrGroup instanceof Group;

        int foregroundColor = isGroup
                ? context.getResources().getColor(R.color.foreground_email_group_button)
                : context.getResources().getColor(R.color.foreground_email_user_button);
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(isGroup
                ? R.drawable.background_email_group_button
                : R.drawable.background_email_user_button);
        this.setGravity(Gravity.CENTER);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The same 4dp value serves as outer margin, text padding, divider margin and icon
        // padding.
        int margin = Utilities.convertDpToPixels(4, context);
        layoutParams.setMargins(margin, margin, margin, margin);
        this.setLayoutParams(layoutParams);

        TextView textView = new TextView(context);
        textView.setText(email);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = margin;
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(foregroundColor);

        FrameLayout frameLayout = new FrameLayout(context);
        // The divider is a 1dp-wide frame as tall as the row, filled with the foreground colour.
        LayoutParams frameLayoutLayoutParams = new LayoutParams(
                Utilities.convertDpToPixels(1, context),
                LayoutParams.MATCH_PARENT);
        frameLayoutLayoutParams.setMargins(margin, margin, margin, margin);
        frameLayout.setLayoutParams(frameLayoutLayoutParams);
        frameLayout.setPadding(margin, margin, 0, margin);
        frameLayout.setBackgroundColor(foregroundColor);

        button = new ImageView(context);
        button.setAdjustViewBounds(true);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The remove icon is fixed at 32dp square and scaled to fit inside.
        int size = Utilities.convertDpToPixels(32, context);
        LayoutParams buttonLayoutParams = new LayoutParams(size, size);
        button.setLayoutParams(buttonLayoutParams);
        button.setPadding(margin, margin, margin, margin);
        button.setImageResource(R.drawable.button_remove);
        // The email is the default tag; the object goes under a separate key so both can be read
        // back.
        button.setTag(email);
        if (userOrGroup != null) {
            button.setTag(R.id.KEY_USER_OR_GROUP, userOrGroup);
        }
        // Only group chips tint the icon; user chips keep the drawable's own colours.
        if (isGroup) {
            button.setColorFilter(foregroundColor);
        }

        this.addView(textView);
        this.addView(frameLayout);
        this.addView(button);
    }

    public ImageView getButton() {
        return button;
    }

    public String getEmail() {
        return email;
    }


    /**
     * Only replaces the reference that getButton returns; the icon added to the layout in the
     * constructor stays in place.
     */
    public void setButton(ImageView button) {
        this.button = button;
    }
}
