package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing surface for a signature: the finger draws black lines on white. The image is saved as a
 * JPEG, which has no transparency, so it gets the white background drawn in.
 */
public class SignatureView extends View {

    private static final float STROKE_WIDTH = 5f;

    private final Paint paint;
    private final Path path = new Path();
    private boolean signature;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH * context.getResources().getDisplayMetrics().density);

        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                signature = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Points between this event and the previous one come as history; each adds a line
                // so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            default:
                return true;
        }

        invalidate();
        return true;
    }

    public boolean hasSignature() {
        return signature;
    }

    /**
     * The signature as drawn, at the view's size, on white.
     */
    public Bitmap getImage() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public void clearSignature() {
        path.reset();
        signature = false;
        invalidate();
    }
}
