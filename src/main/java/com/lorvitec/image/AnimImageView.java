/*
 * Image view with a transparent background that plays, stops and queries a frame animation loaded
 * from a drawable resource. playAnimation sets the AnimationDrawable as the image and starts it;
 * stopPlaying and isPlayingAnimation cast the current drawable back, so stopPlaying requires that
 * playAnimation set the present image.
 */
package com.lorvitec.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimImageView extends ImageView {

    public AnimImageView(Context context) {
        super(context);
        initialize();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setImageResource(int resourceID) {
        super.setImageResource(resourceID);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    public void clearImage()  {
        super.setImageBitmap(null);
    }

    public void stopPlaying(){
        AnimationDrawable animationDrawable = (AnimationDrawable) this.getDrawable();
        animationDrawable.stop();
    }

    public void playAnimation(int resourceID){
        AnimationDrawable loadingDrawable = (AnimationDrawable) (getResources().getDrawable(resourceID));
        setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }

    public boolean isPlayingAnimation(){
        boolean playing = false;

        // A failed cast or a missing drawable throws here; any such exception is swallowed and
        // reported as not playing.
        try{
        	AnimationDrawable animationDrawable = (AnimationDrawable) this.getDrawable();
            playing = animationDrawable.isRunning();

        }catch(Exception e){

        }

        return playing;
    }
}
