/*
 * Modal dialog that lets the user pick a brush color and one of five stroke widths, then reports
 * both through OnBrushOptionsChangedListener. The constructor stores the starting color and size
 * and converts the five preset widths from dp to pixels. onCreate then builds the views: the color
 * picker sits beside a column holding the width lines and the OK button. The chosen width lives in
 * the size and line fields, which the width-line click handlers update. Color is read from the
 * picker only when OK is pressed, which sends color, then size, then the dismissed callback before
 * closing.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.ui.view.ColorPickerView;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoLight;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class DialogBrush extends Dialog
{
	private Context context;
	private int color;
	private int size;
	/**
	 * Width line currently highlighted; null until a preset matches size or the user taps a line,
	 * so each handler null-checks it before clearing its selection.
	 */
	private FrameLayout line;
	private ColorPickerView colorPicker;
	private OnBrushOptionsChangedListener listener;
	
	/**
	 * Preset brush widths in pixels, set in the constructor. size is compared to these by exact
	 * equality, so a starting size equal to none of them leaves no line highlighted.
	 */
	private int SIZE_SM;
	private int SIZE_MED;
	private int SIZE_LG;
	private int SIZE_XLG;
	private int SIZE_XXLG;
	
	public DialogBrush(Context context, int color, int size, OnBrushOptionsChangedListener listener)
	{
		super(context);
		this.context=context;
		this.color=color;
		this.size=size;
		this.listener=listener;
		
		SIZE_SM=Utilities.convertDpToPixels(1.0f, context);
		SIZE_MED=Utilities.convertDpToPixels(3.0f, context);
		SIZE_LG=Utilities.convertDpToPixels(7.0f, context);
		SIZE_XLG=Utilities.convertDpToPixels(10.0f, context);
		SIZE_XXLG=Utilities.convertDpToPixels(14.0f, context);
	}
	
	/**
	 * Uses the same 3 dp conversion as SIZE_MED, so a dialog opened with this default starts with
	 * the medium line highlighted.
	 */
	public static int getDefaultSize(Context context)
	{
		return Utilities.convertDpToPixels(3.0f, context);
	}
	
	private LinearLayout linePicker()
	{
		// Spacing used as the bottom margin of all five lines.
		int padding=Utilities.convertDpToPixels(14, context);
		
		LinearLayout picker=new LinearLayout(context);
		picker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		picker.setOrientation(LinearLayout.VERTICAL);
		
		// The drawn thickness of each line (2, 5, 9, 13, 17 dp) is only a visual cue; it differs
		// from the stored brush width (1, 3, 7, 10, 14 dp).
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(2, context));
		params.setMargins(0, 0, 0, padding);
		
		final FrameLayout lineSizeSm=new FrameLayout(context);
			lineSizeSm.setBackgroundResource(R.drawable.selector_brush_line);
			lineSizeSm.setLayoutParams(params);
			picker.addView(lineSizeSm);
			
		// Pre-select the line whose preset equals the starting size.
		if(size==SIZE_SM)
		{
			lineSizeSm.setSelected(true);
			line=lineSizeSm;
		}
		
		// A tap clears the previous line, highlights this one and records its preset width; the
		// listener only sees the value when OK is pressed.
		lineSizeSm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(line!=null)
					line.setSelected(false);
				lineSizeSm.setSelected(true);
				line=lineSizeSm;
				size=SIZE_SM;
			}
		});
		
		// The remaining four lines repeat the first one's pattern, each with a thicker view and
		// its own preset.
		final FrameLayout lineSizeMed=new FrameLayout(context);
			lineSizeMed.setBackgroundResource(R.drawable.selector_brush_line);
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(5, context));
			params.setMargins(0, 0, 0, padding);
			lineSizeMed.setLayoutParams(params);
			picker.addView(lineSizeMed);
			
		if(size==SIZE_MED)
		{
			lineSizeMed.setSelected(true);
			line=lineSizeMed;
		}
		
		lineSizeMed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(line!=null)
					line.setSelected(false);
				lineSizeMed.setSelected(true);
				line=lineSizeMed;
				size=SIZE_MED;
			}
		});
		
		final FrameLayout lineSizeLg=new FrameLayout(context);
			lineSizeLg.setBackgroundResource(R.drawable.selector_brush_line);
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(9, context));
			params.setMargins(0, 0, 0, padding);
			lineSizeLg.setLayoutParams(params);
			picker.addView(lineSizeLg);
			
		if(size==SIZE_LG)
		{
			lineSizeLg.setSelected(true);
			line=lineSizeLg;
		}
		
		lineSizeLg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(line!=null)
					line.setSelected(false);
				lineSizeLg.setSelected(true);
				line=lineSizeLg;
				size=SIZE_LG;
			}
		});
		
		final FrameLayout lineSizeXLg=new FrameLayout(context);
			lineSizeXLg.setBackgroundResource(R.drawable.selector_brush_line);
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(13, context));
			params.setMargins(0, 0, 0, padding);
			lineSizeXLg.setLayoutParams(params);
			picker.addView(lineSizeXLg);
			
		if(size==SIZE_XLG)
		{
			lineSizeXLg.setSelected(true);
			line=lineSizeXLg;
		}
		
		lineSizeXLg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(line!=null)
					line.setSelected(false);
				lineSizeXLg.setSelected(true);
				line=lineSizeXLg;
				size=SIZE_XLG;
			}
		});
		
		final FrameLayout lineSizeXXLg=new FrameLayout(context);
			lineSizeXXLg.setBackgroundResource(R.drawable.selector_brush_line);
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utilities.convertDpToPixels(17, context));
			params.setMargins(0, 0, 0, padding);
			lineSizeXXLg.setLayoutParams(params);
			picker.addView(lineSizeXXLg);
			
		if(size==SIZE_XXLG)
		{
			lineSizeXXLg.setSelected(true);
			line=lineSizeXXLg;
		}
		
		lineSizeXXLg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(line!=null)
					line.setSelected(false);
				lineSizeXXLg.setSelected(true);
				line=lineSizeXXLg;
				size=SIZE_XXLG;
			}
		});
		
		return picker;
	}
	
	private TextView saveButton()
	{
		TextView save=new TextViewRobotoLight(context);
			save.setTextSize(22);
			save.setTextColor(context.getResources().getColor(R.color.white));
			save.setText(R.string.ok);
			int padding=Utilities.convertDpToPixels(4, context);
			save.setPadding(padding, padding, padding, padding);
			save.setGravity(Gravity.CENTER);
			save.setBackgroundResource(R.drawable.selector_button_edit_image);
			
		// Color is read from the picker here rather than tracked live, which relies on onCreate
		// having built colorPicker before this button can be clicked.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color=colorPicker.getColor();
				// Callback order is color, size, then dismissed, so by onBrushDialogDismissed both
				// values have already been delivered.
				listener.onColorChanged(color);
				listener.onSizeChanged(size);
				listener.onBrushDialogDismissed();
				DialogBrush.this.dismiss();
			}
		});
		
		return save;
	}
	
	/**
	 * Builds the whole view tree in code: a color section and a size column holding the title,
	 * width lines and OK button.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Resources res=context.getResources();
		
		// Must be requested before setContentView; requesting a window feature after content is
		// added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawableResource(R.color.black_80);
		
		// container keeps LinearLayout's default horizontal orientation, so the color section sits
		// left of the size column.
		LinearLayout container=new LinearLayout(context);
			int padding=Utilities.convertDpToPixels(15, context);
			int pad1=Utilities.convertDpToPixels(10, context);
			int pad2=Utilities.convertDpToPixels(25, context);
			
			TextViewRobotoMedium colorTitle=new TextViewRobotoMedium(context);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.bottomMargin=pad1;
			colorTitle.setLayoutParams(params);
			colorTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			colorTitle.setTextSize(25);
			colorTitle.setTextColor(res.getColor(R.color.white));
			colorTitle.setText(R.string.color);
			
			// The picker starts at the color passed to the constructor; the color field itself
			// only changes when OK is pressed.
			colorPicker=new ColorPickerView(getContext(), color);
			
			LinearLayout pickerLayout=new LinearLayout(context);
			pickerLayout.setOrientation(LinearLayout.VERTICAL);
			pickerLayout.setPadding(padding, padding, padding, padding);
			pickerLayout.addView(colorTitle);
			pickerLayout.addView(colorPicker);
			
			TextViewRobotoMedium sizeTitle=new TextViewRobotoMedium(context);
				params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.bottomMargin=pad1;
			sizeTitle.setLayoutParams(params);
			sizeTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			sizeTitle.setPadding(pad2, 0, pad2, 0);
			sizeTitle.setTextSize(25);
			sizeTitle.setTextColor(res.getColor(R.color.white));
			sizeTitle.setText(R.string.pen_size);
			
			LinearLayout linePicker=linePicker();
			
			LinearLayout sizeLayout=new LinearLayout(context);
			sizeLayout.setOrientation(LinearLayout.VERTICAL);
			// No left padding, since pickerLayout's right padding already separates the two
			// columns.
			sizeLayout.setPadding(0, padding, padding, padding);
			sizeLayout.addView(sizeTitle);
			sizeLayout.addView(linePicker);
			
			TextView save=saveButton();
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			save.setLayoutParams(params);
			// The OK button goes below the width lines in the right column.
			sizeLayout.addView(save);
			
		container.addView(pickerLayout);
		container.addView(sizeLayout);
		
		setContentView(container);
		
		// Back presses and outside taps can't close the dialog, so the OK button is the way values
		// reach the listener.
		setCancelable(false);
	}
	
	/**
	 * Callbacks fired in sequence by the OK button, each carrying the final chosen value.
	 */
	public interface OnBrushOptionsChangedListener
	{
		public void onColorChanged(int color);
		public void onSizeChanged(int size);
		public void onBrushDialogDismissed();
	}
}
