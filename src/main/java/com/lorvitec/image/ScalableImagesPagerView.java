/*
 * Zoomable image view that works with an enclosing MyViewPager: while the image is scaled, paging
 * is off so drags pan the image, and a drag pushed past an edge turns the page itself. The
 * fixTrans override first corrects the translation as usual, then adjusts paging according to the
 * current mode. reset turns paging back on.
 */
package com.lorvitec.image;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lorvitec.core.view.MyViewPager;

public class ScalableImagesPagerView extends ScalableImageView {

	
	/**
	 * Null when the view is not in a pager; every paging call checks it first.
	 */
	public MyViewPager viewPager = null;
	
	public ScalableImagesPagerView(Context context) {
		super(context);
	}

	public ScalableImagesPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void reset() {
		super.reset();
		
		if(viewPager != null)
			viewPager.setPagingEnabled(true);
	}
	
	@Override
	void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        // The corrections are applied with postTranslate below, and in DRAG mode a nonzero
        // horizontal one is taken as a drag past the left or right edge.
        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);

        if(viewPager != null){
        	
        	if(mode == ZOOM) {
        		// zooming: paging only while not scaled
        		if(saveScale == 1.0f)
        			viewPager.setPagingEnabled(true);
        		else
        			viewPager.setPagingEnabled(false);
        	}
    		else if (mode == DRAG){
    			//dragging past the edge changes the page
        		if(fixTransX != 0){
        			
        			int targetPage = 0;
        			// A negative correction moves to the previous page and a positive one to the
        			// next. Nothing happens at either end, where the bound is the adapter's page count.
        			if(fixTransX < 0){
        				targetPage = viewPager.getCurrentItem() - 1;
        				if(targetPage >= 0){
        					viewPager.setCurrentItem(targetPage, true);
        					viewPager.setPagingEnabled(true);
        				}
        			}
        			else if(fixTransX > 0){
        				targetPage = viewPager.getCurrentItem() + 1;
        				if(targetPage < viewPager.getAdapter().getCount()){
	        				viewPager.setCurrentItem(targetPage, true);
	        				viewPager.setPagingEnabled(true);
        				}
        			}
        			else if(fixTransX == 0){
        				viewPager.setPagingEnabled(false);
        			}
        			
        		}
    		}
        }
    }
	
	/**
	 * onDown returns true so the detector keeps the gesture and can report the second tap. A
	 * double tap on a scaled image resets it; on an unscaled one it zooms to 2x around the tap
	 * point and disables paging so the zoomed image can be panned.
	 */
	private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
		@Override
	    public boolean onDoubleTap(MotionEvent e) {
	        float x = e.getX();
	        float y = e.getY();
	        
	        if (saveScale != 1.0f)
	            reset();
	        else {
	            matrix.postScale(2.0f, 2.0f, x, y);
	            saveScale = 2.0f;
	            
	            if(viewPager != null)
	            	viewPager.setPagingEnabled(false);
	        }
        
	        return true;
	    }
		
	}
}
