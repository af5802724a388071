/*
 * Star-rating view that shows up to five ImageViews, found by the ids rant_point_0 to
 * rant_point_4. Each star below rating shows the full image and the rest show the empty one. While
 * editable, touches turn an x position into a rating and notify the listener. setSize only picks
 * the image pair, which takes effect at the next reloadUI.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvitec.core.Helper;

public class RatingBar extends RelativeLayout {

    public static final int STAR_SIZE_SMALL = 1;
    public static final int STAR_SIZE_LARGE = 2;
    public static final int MAX_RATING = 5;
    OnRatingChangeListener listener;
    int fullResID;
    int emptyResID;
    int size = STAR_SIZE_SMALL;
    int rating = 0;
    /**
     * A slot stays null when its id resource is missing, and reloadUI skips null slots.
     */
    ImageView[] ivRating = new ImageView[MAX_RATING];
    private boolean isEditable;

    public RatingBar(Context context) {
        super(context);
        init();
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.rating_row, this);
        final int[] offsetX = new int[ivRating.length];

        for (int i = 0; i < MAX_RATING; i++) {
            final int res = Helper.getResourceID("id", "rant_point_" + i);
            if (res != 0) {
                ivRating[i] = (ImageView) findViewById(res);
                // Star thresholds in pixels: 48, 102, 156, 210 and 264 (each adds 48 plus a 6
                // gap).
                offsetX[i] = (i > 0 ? offsetX[i - 1] + 6 : 0) + 48;
            }
        }
        // Size 0 takes the default branch, so the small star images are used.
        setSize(0);


        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean used = false;
                if (isEditable) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Scans from the right for the first threshold that the touch passes;
                            // x=120 passes 102, which gives rating 2. A touch at x≤48 changes
                            // nothing.
                            for (int i = ivRating.length - 1; i >= 0; i--) {
                                if (event.getX() > offsetX[i]) {
                                    Helper.logD("getRating " + (i + 1));
                                    rating = i + 1;
                                    setRating(rating);
                                    if (listener != null) listener.onRatingChanged(rating);
                                    break;
                                }
                            }
                            // Claiming down and move events keeps the drag reaching this view.
                            used = true;
                            break;
                    }
                }
                return used;
            }
        });
        // Starts read-only; setting a listener or calling editable() enables touch.
        isEditable = false;
    }


    public void setSize(int size) {
        this.size = size;
        switch (size) {
            case STAR_SIZE_LARGE:
                setDrawableRes(R.drawable.icon_star_empty_big, R.drawable.icon_star_full_big);
                break;
            default:
                setDrawableRes(R.drawable.icon_star_empty, R.drawable.icon_star_full);
                break;
        }
    }

    public void setDrawableRes(int emptyResID, int fullResID) {
        this.fullResID = fullResID;
        this.emptyResID = emptyResID;
    }

    public void reloadUI() {
        for (int i = 0; i < ivRating.length; i++) {
            if (ivRating[i] != null)
                if (i < rating) {
                    ivRating[i].setImageResource(fullResID);
                } else {
                    ivRating[i].setImageResource(emptyResID);
                }
        }
    }

    /**
     * Registering a listener also makes the bar editable.
     */
    public void setOnRatingBarChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
        editable();
    }


    public void editable() {
        editable(true);
    }

    public void editable(boolean isEditable) {
        this.isEditable = isEditable;
        reloadUI();
    }

    /**
     * Math.round rounds half up, so 3.5 becomes 4 and 2.4 becomes 2.
     */
    public void setRating(float rating) {
        if (rating == 0) {
            setRating(0);
        } else {
            setRating(Math.round(rating));
        }
    }

    public void setRating(int rating) {
        this.rating = rating;
        reloadUI();
    }

    public int getRating() {
        return rating;
    }

    public interface OnRatingChangeListener {
        void onRatingChanged(int rating);
    }
}
