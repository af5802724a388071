package com.lorvitec.paymovie.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Square crop frame for one picture. Dynamic mode (the start) fills the square with the picture and
 * lets the user drag and pinch it. Static mode fits the whole picture on the background colour and
 * ignores touches, so taps reach the view below. getBitmap renders the square as shown, rotation
 * and background included.
 */
public class CropCanvas extends View {

    public static final float MAX_ZOOM = 4f;

    Bitmap bitmap;
    /**
     * The last result of getBitmap, recycled by destroy.
     */
    Bitmap croppedBitmap;

    boolean staticMode = false;
    /**
     * Clockwise, 0, 90, 180 or 270 degrees.
     */
    int rotation = 0;
    /**
     * Scale on top of the mode's own fit (static) or fill (dynamic) scale, 1 to MAX_ZOOM.
     */
    float zoom = 1f;
    /**
     * Offset of the picture's centre from the square's centre, as a fraction of the side, so that
     * getBitmap can render at another size than the view.
     */
    float offsetX = 0f, offsetY = 0f;
    int backgroundColor = Color.WHITE;

    Matrix matrix = new Matrix();
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    ScaleGestureDetector scaleDetector;
    float lastX, lastY;

    public CropCanvas(Context context) {
        super(context);
        init();
    }

    public CropCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * null leaves an empty frame. The position, zoom and rotation start over.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotation = 0;
        resetPosition();
        invalidate();
    }

    /**
     * A new square bitmap of the view's size with what the frame shows, or null without a picture.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            return null;
        }
        int side = getWidth() > 0 ? getWidth() : Math.max(bitmap.getWidth(), bitmap.getHeight());
        croppedBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        render(new Canvas(croppedBitmap), side);
        return croppedBitmap;
    }

    public void changeMode() {
        staticMode = !staticMode;
        resetPosition();
        invalidate();
    }

    public boolean isStaticMode() {
        return staticMode;
    }

    /**
     * Turns the picture 90 degrees clockwise around the frame's centre.
     */
    public void rotateImage() {
        rotation = (rotation + 90) % 360;
        float x = offsetX;
        offsetX = -offsetY;
        offsetY = x;
        clampPosition();
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Recycles the picture and the last getBitmap result.
     */
    public void destroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            croppedBitmap.recycle();
        }
        bitmap = null;
        croppedBitmap = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas, getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not handled, so a static frame passes the taps on.
        if (staticMode || !isEnabled() || bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);

        // The drag follows the centre of the fingers that stay down.
        int action = event.getActionMasked();
        int leaving = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != leaving) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                lastX = focusX;
                lastY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(focusX - lastX, focusY - lastY);
                lastX = focusX;
                lastY = focusY;
                break;
        }
        return true;
    }

    void moveBy(float dx, float dy) {
        int side = getWidth();
        if (side == 0) {
            return;
        }
        offsetX += dx / side;
        offsetY += dy / side;
        clampPosition();
        invalidate();
    }

    /**
     * Scales around the focus point, keeping that point of the picture under the fingers.
     */
    void zoomBy(float factor, float focusX, float focusY) {
        int side = getWidth();
        if (side == 0) {
            return;
        }
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        zoom = newZoom;
        float centreX = side / 2f + offsetX * side;
        float centreY = side / 2f + offsetY * side;
        offsetX = (focusX + (centreX - focusX) * applied - side / 2f) / side;
        offsetY = (focusY + (centreY - focusY) * applied - side / 2f) / side;
        clampPosition();
        invalidate();
    }

    void resetPosition() {
        zoom = 1f;
        offsetX = 0f;
        offsetY = 0f;
    }

    /**
     * Keeps the square covered in dynamic mode; static mode stays centred.
     */
    void clampPosition() {
        if (bitmap == null || staticMode) {
            offsetX = 0f;
            offsetY = 0f;
            return;
        }
        // Picture size in units of the side.
        float scale = baseScale(1f) * zoom;
        float width = turnedWidth() * scale;
        float height = turnedHeight() * scale;
        float maxX = Math.max(0f, (width - 1f) / 2f);
        float maxY = Math.max(0f, (height - 1f) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }

    float turnedWidth() {
        return rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    float turnedHeight() {
        return rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /**
     * Scale that fits (static) or fills (dynamic) a square of the given side.
     */
    float baseScale(float side) {
        float scaleX = side / turnedWidth();
        float scaleY = side / turnedHeight();
        return staticMode ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
    }

    void render(Canvas canvas, int side) {
        canvas.drawColor(backgroundColor);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = baseScale(side) * zoom;
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(side / 2f + offsetX * side, side / 2f + offsetY * side);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
