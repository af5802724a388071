/*
 * An ImageView with a transparent background that can play, stop and query a frame animation
 * loaded from a drawable resource. playAnimation puts the AnimationDrawable in place as the
 * current drawable and starts it. stopPlaying and isPlayingAnimation act on whatever drawable is
 * current when they are called.
 */
package com.lorvitec.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimImageView extends ImageView
{

	// constructors
	public AnimImageView(Context context)
	{
		super(context);
		
		initialize();
	}

	public AnimImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}

	public AnimImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initialize();
	}

	private void initialize()
	{
		// Color 0 is fully transparent ARGB, so only the image or animation shows.
		setBackgroundColor(0);
	}

	@Override
	public void setImageResource(int resourceID)
	{
		super.setImageResource(resourceID);
		
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
	}
	
	public void clearImage()
	{
		
		super.setImageBitmap(null);

	}

	public void stopPlaying()
	{
		AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable();
		animationDrawable.stop();
	}

	public void playAnimation(int resourceID)
	{
		AnimationDrawable loadingDrawable =   (AnimationDrawable) getResources().getDrawable(resourceID);
		this.setImageDrawable(loadingDrawable);
		loadingDrawable.start();

	}
	
	public boolean isPlayingAnimation()
	{
		boolean playing = false;
		// A null drawable, or one that is not an AnimationDrawable, throws inside the try and
		// leaves the result false.
		try
		{
			AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable();
			playing =animationDrawable.isRunning();
		}
		catch (Exception e)
		{
			
		}
		
		
		
		return playing;
	}



}
