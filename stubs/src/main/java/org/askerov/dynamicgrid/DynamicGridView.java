// Stand-in for the DynamicGrid library's grid (org.askerov.dynamicgrid), because that library is not
// served by Maven Central. A GridView with an edit mode: startEditMode(position) picks that cell up
// (as does a touch on a movable cell while in edit mode); while the finger moves, a picture of the
// cell follows it, and whenever it is over another movable cell the adapter's reorderItems moves
// the dragged item there. Lifting the finger drops it and tells the OnDropListener.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * Unlike the library's grid, cells do not wobble in edit mode. The grid also does not scroll by
 * itself when the dragged picture nears its top or bottom edge, so a drag can only reach cells
 * that are already on screen. On drop, the hidden cell simply becomes visible again instead of the
 * picture animating into its place.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    private boolean editMode;
    private OnDropListener onDropListener;

    /** Adapter position of the dragged item, INVALID_POSITION when nothing is dragged. */
    private int mobilePosition = INVALID_POSITION;
    private View hiddenView;
    private Bitmap hoverBitmap;
    private int hoverLeft, hoverTop;
    private int dragStartX, dragStartY;
    private int lastX, lastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener onDropListener) {
        this.onDropListener = onDropListener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void startEditMode(int position) {
        editMode = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        startDrag(position);
    }

    public void stopEditMode() {
        endDrag();
        editMode = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private BaseDynamicGridAdapter<?> dynamicAdapter() {
        return (BaseDynamicGridAdapter<?>) getAdapter();
    }

    private boolean isDragging() {
        return mobilePosition != INVALID_POSITION;
    }

    private void startDrag(int position) {
        if (position == INVALID_POSITION || !dynamicAdapter().canReorder(position)) {
            return;
        }
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view == null) {
            return;
        }
        mobilePosition = position;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            hoverBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(hoverBitmap));
        }
        hoverLeft = view.getLeft();
        hoverTop = view.getTop();
        dragStartX = lastX;
        dragStartY = lastY;
        hideMobileView();
        invalidate();
    }

    private void endDrag() {
        if (hiddenView != null) {
            hiddenView.setVisibility(VISIBLE);
            hiddenView = null;
        }
        mobilePosition = INVALID_POSITION;
        if (hoverBitmap != null) {
            hoverBitmap.recycle();
            hoverBitmap = null;
        }
        invalidate();
    }

    /** Shows the cell hidden before and hides the one now holding the dragged item. */
    private void hideMobileView() {
        if (hiddenView != null) {
            hiddenView.setVisibility(VISIBLE);
        }
        hiddenView = getChildAt(mobilePosition - getFirstVisiblePosition());
        if (hiddenView != null) {
            hiddenView.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (isDragging()) {
            hideMobileView();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                if (editMode && !isDragging()) {
                    startDrag(pointToPosition(x, y));
                    if (isDragging()) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = x;
                lastY = y;
                if (isDragging()) {
                    int target = pointToPosition(x, y);
                    if (target != INVALID_POSITION && target != mobilePosition
                            && dynamicAdapter().canReorder(target)) {
                        dynamicAdapter().reorderItems(mobilePosition, target);
                        mobilePosition = target;
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging()) {
                    endDrag();
                    if (onDropListener != null) {
                        onDropListener.onActionDrop();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) {
            canvas.drawBitmap(hoverBitmap, hoverLeft + lastX - dragStartX, hoverTop + lastY - dragStartY, null);
        }
    }
}
