package com.sollaren.customappbuilder.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.misc.CustomPath;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.dialog.DialogBrush;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.CipherOutputStream;

public class EditImageActivity extends BaseFragmentActivity implements View.OnClickListener,
		DialogBrush.OnBrushOptionsChangedListener, ISaveWork,
		Serializable, ConfirmDialogFragment.Listener {

	/**
	 * BINARY_TAG constant
	 */
	public static final String BINARY_TAG = "binary_tag";
	/**
	 * DELETE constant
	 */
	public static final String DELETE = "delete";
	/**
	 * DIALOG_ID_DELETE_IMAGE constant
	 */
	public static final int DIALOG_ID_DELETE_IMAGE = 1;
	
	/**
	 * A container for all strokes drawn on the canvas.  The paint object of each stroke is marked transient and
	 * isn't stored when serialization occurs.
	 */
	private ArrayList<DrawView.Stroke> allStrokes;
	/**
	 * activeStrokes contains the Stroke objects for all active strokes, i.e., those for currently touched points on
	 * the canvas.  It is a hash map keyed on pointer ID.
	 */
	private HashMap<Integer, DrawView.Stroke> activeStrokes;
	/**
	 * allowDrawing is a flag that is set when the user enters edit mode and cleared when the main buttons are shown
	 * again.  While it is false the canvas is viewable but touch events are ignored.
	 */
	private boolean allowDrawing;
	
	private transient BinaryTag binaryTag;
	private transient LinearLayout buttonBrush;
	private transient LinearLayout buttonCancel;
	private transient LinearLayout buttonClear;
	private transient LinearLayout buttonDelete;
	private transient LinearLayout buttonEdit;
	private transient LinearLayout buttonNote;
	private transient TextView buttonNoteText;
	private transient ImageView buttonNoteImage;
	private transient LinearLayout buttonSave;
	private transient FrameLayout container;
	private transient IDataAccess da;
	/**
	 * drawView is the canvas on which the drawing can take place.  Its strokes are kept across recreation with the
	 * code in onCreate() and onSaveInstanceState().
	 */
	private DrawView drawView;
	/**
	 * hasEdit is a flag that is set while the drawing view holds at least one stroke and reset whenever the canvas is initialized.
	 */
	private boolean hasEdit;
	private int imageHeight;
	private transient ImageView imageView;
	private int imageWidth;
	private transient EditText notes;
	private transient Bitmap originalImage;
	/**
	 * Image width stored in and restored from the saved instance state.
	 */
	private int previousWidth;
	/**
	 * String path is the path for the image file.
	 */
	private String path;
	
	private boolean notesEdited = false;
	private DialogBrush brushDialog = null;
	private boolean brushDialogShowing = false;
	
	private void close(int result, boolean deleted) {
		Intent intent = new Intent();
		intent.putExtra(BINARY_TAG, binaryTag);
		
		if(deleted) {
		    intent.putExtra(DELETE, true);
		}
		
		setResult(result, intent);
		finish();
	}
	
	/**
	 * Initializes the canvas.  If any lines exist on the canvas they'll be removed.
	 */
	private void initializeCanvas() {
		// remove the previous view from the container if it exists
		if (container.getChildCount() > 1) {
			// Nulling the lists before creating the new DrawView makes its constructor start empty
			// ones; on the first call they are still the lists restored in onCreate, so restored
			// strokes are kept.
			allStrokes = null;
			activeStrokes = null;
			container.removeViewAt(1);
		}

		hasEdit = false;
		drawView = new DrawView(this);

		container.addView(drawView);
	}
	
	/**
	 * Puts the two bitmaps in their proper order: the image and then the drawing.
	 * 
	 * @return
	 * 		The combined, final image.
	 */
	private Bitmap overlayCanvas() {
		Matrix matrix = new Matrix();
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		
		// start with a blank bitmap in the original image's config
		Bitmap finalImage = Bitmap.createBitmap(width, height, originalImage.getConfig());
		Canvas finalCanvas = new Canvas(finalImage);

		// draw the image onto the new bitmap
		finalCanvas.drawBitmap(originalImage, matrix, null);

		// draw a scaled drawing bitmap over the image
		Bitmap drawmeBitmap = drawView.getBitmap();
		// The drawing bitmap has the view's size, not the image's, so it is stretched to the full
		// image, e.g. a 1080x810 view over a 4032x3024 photo is scaled about 3.73 times on each
		// axis.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(drawmeBitmap, width, height, false);
		finalCanvas.drawBitmap(scaledBitmap, matrix, null);

		// clean up as we go
		drawmeBitmap.recycle();

		return finalImage;
	}
	
	/**
	 * Overlays the drawing on the image, saves the file and then closes the activity.
	 */
	private void save() {
		try {
			Bitmap finalImage = overlayCanvas();

			binaryTag.getFfbd().setNotes(notes.getText().toString());
			
			// save the image
			EncryptDecrypt ed = EncryptDecryptFactory.create();
			CipherOutputStream file = ed.getCipherOutputStream(new FileOutputStream(path));

			// The stream is closed in finally so the cipher writes its final block; the size check
			// below needs the closed file.
			try {
				finalImage.compress(Bitmap.CompressFormat.JPEG, 50, file);
			} finally {
				file.close();
			}
			
			// check for 0 size images after compression
			Utilities.checkZeroSizeImage("EditImageActivity.save", path);
			
			// Create a thumbnail
			Utilities.createAndSaveThumbnail(finalImage, Utilities.IMAGE_THUMBNAIL_SCALE, new File(path), ed, true);
			
			originalImage.recycle();
			close(RESULT_OK, false);
		} catch (IllegalArgumentException e) {
			Utilities.showMessage(this, getString(R.string.edit_image_save_error));
			Log.error("save(): ", e);
			setMainButtons();
		} catch (IOException e) {
			Utilities.showMessage(this, getString(R.string.edit_image_save_error));
			Log.error("save(): ", e);
			setMainButtons();
		} catch (GeneralSecurityException e) {
			Utilities.showMessage(this, getString(R.string.edit_image_save_error));
			Log.error("save(): ", e);
			setMainButtons();
		}
	}

	private void setupDrawing() {
		buttonEdit = (LinearLayout) findViewById(R.id.edit_button_edit);
		buttonEdit.setOnClickListener(this);

		buttonNote = (LinearLayout) findViewById(R.id.edit_button_note);
		buttonNote.setOnClickListener(this);
		buttonNoteImage = (ImageView) findViewById(R.id.edit_button_note_image);
		buttonNoteText = (TextView) findViewById(R.id.edit_button_note_text);

		buttonBrush = (LinearLayout) findViewById(R.id.edit_button_brush);
		buttonBrush.setOnClickListener(this);
		
		buttonClear = (LinearLayout) findViewById(R.id.edit_button_clear);
		buttonClear.setOnClickListener(this);

		buttonSave = (LinearLayout) findViewById(R.id.edit_button_save);
		buttonSave.setOnClickListener(this);

		buttonDelete = (LinearLayout) findViewById(R.id.edit_button_delete);
		buttonDelete.setOnClickListener(this);
		
		buttonCancel = (LinearLayout) findViewById(R.id.edit_button_cancel);
		buttonCancel.setOnClickListener(this);

		// Start with the edit buttons showing if editing an existing image with drawing edits on it
		if (allStrokes != null && allStrokes.size() > 0) {
			setEditButtons();
		} else {
			setMainButtons();
		}

		imageView = (ImageView) findViewById(R.id.edit_image_imageview);

		try {
			originalImage = Utilities.getImageBitmap(path, false, false);
			imageView.setImageBitmap(originalImage);
		} catch (OutOfMemoryError e) {
			Utilities.showMessage(this, getString(R.string.image_oom_error));
			buttonEdit.setVisibility(View.GONE);
			buttonNote.setVisibility(View.GONE);
		}

		if (binaryTag.isReadOnly()) {
			buttonDelete.setVisibility(View.GONE);
			buttonEdit.setVisibility(View.GONE);
			buttonNote.setVisibility(View.GONE);
			buttonSave.setVisibility(View.GONE);

			notes.setVisibility(TextUtils.isEmpty(binaryTag.getFfbd().getNotes()) ? View.GONE : View.VISIBLE);
		} else if (binaryTag.isDeleteOnly()) {
			buttonEdit.setVisibility(View.GONE);
			buttonNote.setVisibility(View.GONE);
			buttonSave.setVisibility(View.GONE);

			notes.setVisibility(View.GONE);
		} else {
			// container is assigned only for editable images, so read-only and delete-only images
			// never get a DrawView.
			container = (FrameLayout) findViewById(R.id.edit_image_container);

			// hook up the OnGlobalLayoutListener to get an image width and
			// height
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					// fall back to the deprecated method on older platforms
					try {
							// The listener is removed before any layout work so it runs once; the
							// setLayoutParams call below triggers another layout pass, and a
							// second run would call initializeCanvas again and drop the strokes.
							imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} catch (NoSuchMethodError e) {
							imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					
					imageWidth = imageView.getWidth();
					imageHeight = imageView.getHeight();

					// Sizing the container to the laid-out image view and centring it puts the
					// drawing's coordinates over the displayed image.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);

					container.setLayoutParams(params);

					// Create the drawing canvas
					initializeCanvas();
				}
			});
		}
	}
		
	@Override
	public boolean canSaveWork() {
		return false;
	}

	@Override
	public void dialogNegative(int dialogID, Object object) {
		// noop
	}

	@Override
	public void dialogPositive(int dialogID, Object object) {
		switch (dialogID) {
			case DIALOG_ID_DELETE_IMAGE: {
				// Only the DELETE extra is returned; the caller acts on it.
				close(RESULT_OK, true);
			} break;

			default:
				// do nothing.
		}
	}

	@Override
	public void onBackPressed() {
		close(RESULT_CANCELED, false);
	}
	
	@Override
	public void onBrushDialogDismissed() {
		this.brushDialogShowing = false;
		this.brushDialog = null;
	}

	@Override
	public void onClick(View button) {
		int id = button.getId();

		if (id == R.id.edit_button_edit) {
			setEditButtons();
		} else if (id == R.id.edit_button_note) {
			if (notesEdited == false) {
				notesEdited = true;
				buttonNoteImage.setImageResource(R.drawable.ic_save_mdgray);
				buttonNoteText.setText(R.string.save);
				
				// Force the cursor to the end of the existing text and enable editing
				notes.setFocusable(true);
				notes.setFocusableInTouchMode(true);
				notes.requestFocus();
				
				int position = notes.getText().length();
				notes.setSelection(position, position);

				// Force the keyboard to display
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(notes, InputMethodManager.SHOW_FORCED);
				
				return;
			}

			// A second tap on the note button saves, which also writes the drawing over the image.
			save();
		} else if (id == R.id.edit_button_brush) {
            this.brushDialog = new DialogBrush(this, drawView.getColor(), drawView.getSize(), this);
            this.brushDialog.show();
            this.brushDialogShowing = true;
		} else if (id == R.id.edit_button_clear) {
			initializeCanvas();
		} else if (id == R.id.edit_button_save) {
            // With no stroke and no note edit, the activity closes without writing the file.
            if (!hasEdit && !notesEdited) {
                close(RESULT_CANCELED, false);
            } else {
			    save();
            }
		} else if (id == R.id.edit_button_delete) {
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_ID_DELETE_IMAGE, R.string.delete_image_confirm, Integer.valueOf(0));
			dialog.show(getSupportFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
		} else if (id == R.id.edit_button_cancel) {
			close(RESULT_CANCELED, false);
		} 
	}

	@Override
	public void onColorChanged(int color) {
		// Storing the colour makes new canvases, including one made by Clear, start with it.
		da.setBrushColor(color);
		drawView.setColor(color);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_edit_image);

		da = DataAccess.getInstance();
		// The intent must carry a BinaryTag; every later step reads it.
		binaryTag = (BinaryTag) getIntent().getSerializableExtra(BINARY_TAG);
		path = Utilities.getImagePath(this, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true);
		notes = (EditText) findViewById(R.id.edit_text_container);
		
		if (binaryTag.getFfbd().getNotes() != null) {
			notes.setText(binaryTag.getFfbd().getNotes());
		}
		
		notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Focusing the notes counts as editing, so the next tap on the note button saves.
				if (hasFocus == true) {
					notesEdited = true;
					buttonNoteImage.setImageResource(R.drawable.ic_save_mdgray);
					buttonNoteText.setText(R.string.save);
				}
			}
		});

		previousWidth = 0;
		// extract the objects we need to draw from savedInstanceState, if possible
		if (savedInstanceState != null) {
			// These must be read before setupDrawing, which picks the edit buttons when restored
			// strokes exist and whose canvas reuses these lists.
			allStrokes = (ArrayList<DrawView.Stroke>) savedInstanceState.getSerializable("allStrokes");
			activeStrokes = (HashMap<Integer, DrawView.Stroke>) savedInstanceState.getSerializable("activeStrokes");
			previousWidth = savedInstanceState.getInt("previousWidth");
			brushDialogShowing = savedInstanceState.getBoolean("brushDialogShowing");
		}

		setupDrawing();
		
		// Called from the UI thread, so this runs at once inside onCreate. A DrawView is created
		// first so the brush dialog can read a colour and size before layout has added the real
		// canvas.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// If brush dialog is previously showing, bring it back up
				if (brushDialogShowing) {
					drawView = new DrawView(EditImageActivity.this);
					onClick(buttonEdit);
					onClick(buttonBrush);
				}				
			}
		});				
	}

	@Override
	public void onDestroy() {
		if(this.brushDialog != null){
			this.brushDialog.dismiss();
			this.brushDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (drawView != null) {
			outState.putSerializable("allStrokes",
					(ArrayList<DrawView.Stroke>) drawView.getAllStrokes());
			outState.putSerializable("activeStrokes",
					(HashMap<Integer, DrawView.Stroke>) drawView.getActiveStrokes());
			
			// The saved width is the laid-out view width, 0 if layout has not run.
			outState.putInt("previousWidth", imageWidth);
		}
		outState.putBoolean("brushDialogShowing", brushDialogShowing);
	}

	@Override
	public void onSizeChanged(int size) {
		// Only strokes started after this use the new width.
		da.setBrushSize(size);
		drawView.setStrokeWidth(size);
	}

	public void setEditButtons() {
		buttonEdit.setVisibility(View.GONE);
		buttonNote.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.GONE);
		buttonCancel.setVisibility(View.GONE);
		buttonBrush.setVisibility(View.VISIBLE);
		buttonClear.setVisibility(View.VISIBLE);
		buttonSave.setVisibility(View.VISIBLE);
		
		allowDrawing = true;
	}

	public void setMainButtons() {
		buttonEdit.setVisibility(View.VISIBLE);
		buttonNote.setVisibility(View.VISIBLE);
		buttonDelete.setVisibility(View.VISIBLE);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonBrush.setVisibility(View.GONE);
		buttonClear.setVisibility(View.GONE);
		buttonSave.setVisibility(View.GONE);
		
		allowDrawing = false;
	}
	
	/**
	 * This is the "canvas" view on which the user draws.  Strokes are kept in the activity so they survive
	 * recreation of the view.
	 */
	private class DrawView extends View implements Serializable {

		private int color;
		private transient Paint paint;
		private int size;

		@SuppressLint("UseSparseArrays")
		public DrawView(Context context) {
			super(context);
			if (allStrokes == null) {
				allStrokes = new ArrayList<Stroke>();
			}
			if (activeStrokes == null) {
				activeStrokes = new HashMap<Integer, Stroke>();
			}
			
		    setFocusable(true);
		    setFocusableInTouchMode(true);
			
			color = da.getBrushColor();
			size = da.getBrushSize();

			// Fall back to the default size when none is stored
			if (size == 0) {
			    size = DialogBrush.getDefaultSize(context);
			}
		}
		
		private void pointDown(int x, int y, int pointerId) {
			// Each stroke gets its own Paint, so later colour or size changes affect only strokes
			// started afterwards.
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(color);
			paint.setStrokeWidth(size);
			
			Point point = new Point(x, y);
			
			Stroke activeStroke = new Stroke(paint);
			activeStroke.addPoint(point);
			activeStrokes.put(Integer.valueOf(pointerId), activeStroke);
			allStrokes.add(activeStroke);
		}
		
		private void pointMove(int x, int y, int activePointerId) {
			Integer pointerId = Integer.valueOf(activePointerId);
			Stroke activeStroke = activeStrokes.get(pointerId);
			
			if (activeStroke == null) {
				return;
			}
			
			activeStroke.addPoint(new Point(x, y));
		}

		public HashMap<Integer, Stroke> getActiveStrokes() {
			return activeStrokes;
		}

		public ArrayList<Stroke> getAllStrokes() {
			return allStrokes;
		}

		public Bitmap getBitmap() {
			setDrawingCacheEnabled(true);

			buildDrawingCache();

			// The copy is taken before the cache is disabled, because disabling it discards the
			// cache bitmap that getDrawingCache returned.
			Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());

			setDrawingCacheEnabled(false);

			return bitmap;
		}

		public int getColor() {
			return color;
		}

		public int getSize() {
			return size;
		}

		@Override
		@SuppressLint("DrawAllocation")
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// guard against missing strokes, paths or paints before drawing
			if (allStrokes != null) {
				for (Stroke stroke : allStrokes) {
					if (stroke != null) {
						Path path = stroke.getPath();
						// A stroke restored from saved state rebuilds its paint from the stored
						// colour and width, because _paint is transient.
						Paint paint = stroke.getPaint();

						if (path != null && paint != null) {
							canvas.drawPath(path, paint);
						}
					}
				}
			}
			
			// It has edit once it holds a stroke
			hasEdit = allStrokes != null && !allStrokes.isEmpty();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// swallow the events while drawing isn't allowed
			if (!allowDrawing) {
				return true;
			}
			
			int action = event.getActionMasked();
			int pointerCount = event.getPointerCount();
			
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				{
					pointDown((int) event.getX(), (int) event.getY(), event.getPointerId(0));
					break;
				}
				
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					// Every pointer in the event starts a new stroke here, including pointers that
					// were already down; the map entry for each pointer ID is replaced.
					for (int i = 0; i < pointerCount; i++) {
						pointDown((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					}
					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					for (int i = 0; i < pointerCount; i++) {
						pointMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					}
					break;
				}
				
				case MotionEvent.ACTION_UP:
				// Lifting a pointer leaves its map entry in place; pointMove skips pointer IDs
				// that have no entry, and the next down on that ID replaces it.
				case MotionEvent.ACTION_POINTER_UP:
				{
					break;
				}
			}

			invalidate();

			return true;
		}
		
		public void setColor(int color) {
			this.color = color;
		}

		public void setStrokeWidth(int size) {
			this.size = size;
		}

		/**
		 * An inner class that contains a Path object and a Paint object
		 * for a single stroke of the drawing.
		 */
		public class Stroke implements Serializable {

			private static final long serialVersionUID = 1L;
			private CustomPath _path;

			// The paint object is excluded from the serialization process.
			private transient Paint _paint;
			private int _color;
			private float _width;
			
			public Stroke(Paint paint) {
				_paint = paint;
				_color = paint.getColor();
				_width = paint.getStrokeWidth();
			}
			
			public void addPoint(Point point) {
				// The first point only moves the pen; each later point adds a line segment from
				// the previous one.
				if (_path == null) {
					_path = new CustomPath();
					_path.moveTo(point.x, point.y);
				} else {
					_path.lineTo(point.x, point.y);
				}
			}
		
			public Paint getPaint() {
				if (_paint == null) {
					_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					_paint.setStyle(Paint.Style.STROKE);
					_paint.setStrokeCap(Paint.Cap.ROUND);
					_paint.setStrokeJoin(Paint.Join.ROUND);
					_paint.setColor(_color);
					_paint.setStrokeWidth(_width);
				}
				return _paint;
			}

			public Path getPath() {
				return _path;
			}

		}
	}

}
