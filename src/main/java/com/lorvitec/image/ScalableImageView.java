package com.lorvitec.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom (1x to MAX_SCALE), panning clamped to the image edges and double tap
 * toggling 1x / 2x. At 1x the image is fitted and centred in the view. Subclasses hook in through
 * reset() and fixTrans().
 */
public class ScalableImageView extends ImageView {
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 3f;

    Matrix matrix;
    float[] m;
    /**
     * NONE, DRAG (1) or ZOOM (2).
     */
    int mode = NONE;
    /**
     * Zoom relative to the fitted image; 1.0 = unscaled.
     */
    float saveScale = 1f;
    int viewWidth, viewHeight;
    /**
     * Size of the fitted image at 1x.
     */
    float origWidth, origHeight;

    PointF last = new PointF();
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public ScalableImageView(Context context) {
        super(context);
        init(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        m = new float[9];
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new DoubleTapListener());
        setScaleType(ScaleType.MATRIX);
        reset();
    }

    /**
     * Back to 1x with the image fitted and centred.
     */
    public void reset() {
        saveScale = 1f;
        matrix.reset();

        Drawable drawable = getDrawable();
        int drawableWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        int drawableHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0 || viewWidth == 0 || viewHeight == 0) {
            origWidth = viewWidth;
            origHeight = viewHeight;
        } else {
            float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
            origWidth = scale * drawableWidth;
            origHeight = scale * drawableHeight;
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
        }
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back inside its allowed range.
     */
    void fixTrans() {
        matrix.getValues(m);
        float fixTransX = getFixTrans(m[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(m[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Correction that brings trans into range: content smaller than the view stays inside it,
     * content larger than the view keeps covering it. 0 when already in range.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            return minTrans - trans;
        if (trans > maxTrans)
            return maxTrans - trans;
        return 0;
    }

    /**
     * A side that fits inside the view is not dragged.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the ImageView constructor sets an XML drawable.
        if (matrix != null)
            reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detectors run first, so a double tap sees the mode of the previous gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float deltaX = getFixDragTrans(event.getX() - last.x, viewWidth, origWidth * saveScale);
                    float deltaY = getFixDragTrans(event.getY() - last.y, viewHeight, origHeight * saveScale);
                    matrix.postTranslate(deltaX, deltaY);
                    fixTrans();
                    last.set(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }

        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float oldScale = saveScale;
            saveScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, saveScale * factor));
            factor = saveScale / oldScale;

            // While the image is smaller than the view it grows about the centre, so it stays
            // centred; after that about the fingers.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
            else
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());

            fixTrans();
            return true;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (saveScale != 1f) {
                reset();
            } else {
                // Counts as a zoom for fixTrans, which then sees saveScale 2.
                mode = ZOOM;
                matrix.postScale(2f, 2f, e.getX(), e.getY());
                saveScale = 2f;
                fixTrans();
            }
            return true;
        }
    }
}
