/*
 * Builds a form field's tappable button: a row with an icon picked by the field's control type and
 * its caption, plus an asterisk when the field or its section is required. When a banner click
 * listener is given, a hidden banner is added beneath it, holding a caption on the left and, on
 * the right, a trash-can icon for single-entry scan fields or a details prompt otherwise.
 * setBannerMessage shows or hides that banner and hideTrashCan toggles the icon. Button, banner
 * and trash can all carry the field index as their tag, so shared listeners can tell which field
 * was hit.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class CustomButtonField extends LinearLayout
{
	private TextView bannerCaption;
	private ViewGroup banner;
	private ImageView trashCan;

	/**
	 * Creates an empty layout; banner and trashCan stay null, so setBannerMessage and hideTrashCan
	 * do nothing on an instance made this way.
	 */
	public CustomButtonField(Context context)
	{
		super(context);
	}

	public CustomButtonField(Context context, FormField formField, OnClickListener buttonClickListener,
			OnLongClickListener buttonLongClickListener, OnClickListener bannerClickListener, OnClickListener trashCanClickListener)
	{
		super(context);
		init(context, formField, buttonClickListener, buttonLongClickListener, bannerClickListener, trashCanClickListener);
	}

	private void addBanner(Context context, LinearLayout buttonContainer, FormField formField, OnClickListener bannerClickListener, OnClickListener trashCanClickListener)
	{
		Resources res = context.getResources();

		// Prepare to create the views for the banner
		banner = new RelativeLayout(context);

		int p = Utilities.convertDpToPixels(6, context);
		int h = Utilities.convertDpToPixels(48, context);

		// Banner height is the 48 dp content height plus 6 dp above and below; the same 6 dp unit
		// also gives the top margin and the 18 dp horizontal padding.
		LinearLayout.LayoutParams bannerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h + (p * 2));
		bannerLayoutParams.setMargins(0, p, 0, 0);
		banner.setLayoutParams(bannerLayoutParams);
		banner.setPadding(p * 3, 0, p * 3, 0);
		banner.setBackgroundResource(R.drawable.button_banner_background);

		float captionPixelSize = getResources().getDimension(R.dimen.form_text_size_captions);

		// Small-screen devices shrink the caption by 3 px.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
			captionPixelSize -= 3;

		float scale = getResources().getDisplayMetrics().density;

		bannerCaption = new TextViewRobotoLight(context);

		RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		captionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		captionParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		bannerCaption.setLayoutParams(captionParams);
		// Dividing pixels by density converts back to dp for setTextSize, e.g. 32 px at density 2
		// becomes 16 dp.
		bannerCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionPixelSize / scale);
		bannerCaption.setTextColor(context.getResources().getColor(R.color.section_button_banner_left_text_color));

		// Add the caption to the banner
		banner.addView(bannerCaption);

		RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		detailsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		View rightBannerView = null;

		// The trash can is built for scan fields that take exactly one entry; every other field
		// gets the details text instead.
		if (formField.getControlType() == FieldControlType.Scan && formField.getEntryLimit() == 1)
		{
			trashCan = new ImageView(context);
			// The caption's LEFT_OF rule refers to this id, so the icon needs one before the rule
			// is added.
			trashCan.setId(Utilities.generateViewId());
			trashCan.setLayoutParams(detailsParams);
			trashCan.setImageResource(R.drawable.ic_trashcan);
			trashCan.setClickable(true);
			trashCan.setTag(formField.getIndex());
			trashCan.setOnClickListener(trashCanClickListener);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bannerCaption.getLayoutParams();
			// Keeps the caption from running under the icon; the params object already belongs to
			// the caption, so the rule applies when the banner is first laid out.
			params.addRule(RelativeLayout.LEFT_OF, trashCan.getId());

			// Starts hidden; callers reveal it through hideTrashCan(false).
			trashCan.setVisibility(View.GONE);

			rightBannerView = trashCan;
		}
		else
		{
			// Create a right-aligned text view that will contain the message "Tap for Details"
			TextViewRobotoLight tapForDetails = new TextViewRobotoLight(context);
			tapForDetails.setLayoutParams(detailsParams);
			tapForDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionPixelSize / scale);
			tapForDetails.setTextColor(context.getResources().getColor(R.color.section_button_banner_right_text_color));
			tapForDetails.setText(res.getString(R.string.tap_for_details));

			rightBannerView = tapForDetails;
		}

		// Add the right-hand view to the banner
		banner.addView(rightBannerView);


		banner.setClickable(true);
		banner.setOnClickListener(bannerClickListener);
		// The banner shares the field index tag with the button, so a listener can map a click
		// back to its field.
		banner.setTag(formField.getIndex());

		// The banner is initially hidden; the caller will have to explicitly show it via setBannerMessage().
		banner.setVisibility(View.GONE);
		buttonContainer.addView(banner);
	}

	private void addButton(Context context, LinearLayout buttonContainer, FormField formField, OnClickListener buttonClickListener,
			OnLongClickListener buttonLongClickListener)
	{
		// Clickable row with 6 dp padding, holding a 48 dp square icon followed by the caption.
		LinearLayout clickableButton = new LinearLayout(context);
		clickableButton.setOrientation(LinearLayout.HORIZONTAL);
		int p = Utilities.convertDpToPixels(6, context);
		clickableButton.setPadding(p, p, p, p);
		clickableButton.setBackgroundResource(R.drawable.edit_text_box);

		ImageView imageView = new ImageView(context);
		int h = Utilities.convertDpToPixels(48, context);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(h, h);
		iconParams.setMargins(0, 0, p, 0);
		imageView.setLayoutParams(iconParams);

		// Control types not listed leave the icon view empty, but it still takes its 48 dp slot.
		switch (formField.getControlType())
		{
			case Signature:
				imageView.setImageResource(R.drawable.signature);
				break;
			case Scan:
				imageView.setImageResource(R.drawable.ic_scan);
				break;
			case Camera:
				imageView.setImageResource(R.drawable.camera);
				break;
			case Audio:
				imageView.setImageResource(R.drawable.ic_audio_handset_blue_33w);
				break;
			case Repeatable:
				imageView.setImageResource(R.drawable.ic_repeatable_blue_48w);
				break;
			case Table:
				imageView.setImageResource(R.drawable.ic_table_blue_48w);
				break;
		}

		clickableButton.addView(imageView);

		float captionPixelSize = getResources().getDimension(R.dimen.form_text_size_captions);
		float scale = getResources().getDisplayMetrics().density;

		TextView buttonCaption = new TextViewRobotoLight(context);
		LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		captionParams.gravity = Gravity.CENTER_VERTICAL;
		buttonCaption.setLayoutParams(captionParams);
		buttonCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, captionPixelSize / scale);
		buttonCaption.setTextColor(context.getResources().getColor(R.color.black_90));
		buttonCaption.setText(formField.getCaption());

		if (formField.isRequired() || formField.isSectionFieldRequired())
			buttonCaption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asterisk, 0, 0, 0);

		clickableButton.addView(buttonCaption);

		clickableButton.setClickable(true);

		// Null listeners are skipped, leaving the row clickable with no handler.
		if (buttonClickListener != null)
			clickableButton.setOnClickListener(buttonClickListener);

		if (buttonLongClickListener != null)
			clickableButton.setOnLongClickListener(buttonLongClickListener);

		clickableButton.setTag(formField.getIndex());
		buttonContainer.addView(clickableButton);
	}

	private void init(Context context, FormField formField, OnClickListener buttonClickListener, OnLongClickListener buttonLongClickListener,
			OnClickListener bannerClickListener, OnClickListener trashCanClickListener)
	{
		setOrientation(LinearLayout.VERTICAL);
		// The button is added first so the banner, when present, sits below it in the vertical
		// layout.
		addButton(context, this, formField, buttonClickListener, buttonLongClickListener);

		// Add the (initially hidden) banner below the button only when a banner click listener is given.
		if (bannerClickListener != null)
			addBanner(context, this, formField, bannerClickListener, trashCanClickListener);
	}

	/**
	 * Does nothing when no trash can was built: for non-scan or multi-entry fields, or when no
	 * banner was added.
	 */
	public void hideTrashCan(boolean shouldHide)
	{
		if (trashCan != null)
			trashCan.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
	}

	public void setBannerMessage(String message)
	{
		// Has no effect when no banner was built.
		if (banner != null && bannerCaption != null)
		{
			// If the message is empty, just hide the banner.
			if (!TextUtils.isEmpty(message))
			{
				// Set the text and configure the view so comes with an ellipsis if it doesn't fit on a single line.
				bannerCaption.setText(message);
				// A single line with an end ellipsis shows long messages truncated instead of
				// overflowing the banner's fixed height.
				bannerCaption.setSingleLine();
				bannerCaption.setEllipsize(TextUtils.TruncateAt.END);
				banner.setVisibility(View.VISIBLE);
			}
			else
			{
				banner.setVisibility(View.GONE);
			}
		}
	}
}
