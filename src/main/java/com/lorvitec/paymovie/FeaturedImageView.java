/*
 * A frame view that inflates a layout holding an image under a mask, and shows a featured image
 * either from a local thumbnail file or through loadImageFromS3. The shorter reloadUI overloads
 * fill in fromSDCard as false and defaultType as the signed-in user's gender, then delegate to the
 * four-argument version. That version takes defaultType but never reads it.
 */
package com.lorvitec.paymovie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.paymovie.user.SelfUser;

public class FeaturedImageView extends FrameLayout
{
    public ImageView ivMask;
    public LoadingImageView ivImage;
    public FeaturedImageView(Context context)
    {
        super(context);
        init();
    }

    public FeaturedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FeaturedImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this, so ivImage and ivMask are set however the view is built,
     * from XML or in code.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.featured_image_board,this);
        ivImage = (LoadingImageView) findViewById(R.id.featuredImageView);
        ivMask = (ImageView)findViewById(R.id.featuredMaskImageView);
    }

    /**
     * SelfUser.get() must return a user here, because its gender is read directly.
     */
    public void reloadUI(String featuredImage){
        reloadUI(featuredImage,false, SelfUser.get().gender);
    }
    public void reloadUI(String featuredImage,int defaultType){
        reloadUI(featuredImage,false,defaultType);
    }
    public void reloadUI(String featuredImage,boolean fromSDCard){
        reloadUI(featuredImage,fromSDCard,SelfUser.get().gender);
    }
    public void reloadUI(String featuredImage,boolean fromSDCard,int defaultType)
    {
        // A null or empty name hides the image (GONE) but still sets the mask color, so only the
        // mask shows.
        if(featuredImage !=null && !featuredImage.isEmpty()){
            ivImage.setVisibility(VISIBLE);
            ivMask.setImageResource(R.color.dark_image_mask);
            if(fromSDCard)
            {
                // The file path is the media folder path followed by "THUMBNAIL_" and the name;
                // for example, "a.jpg" is read from that folder as "THUMBNAIL_a.jpg".
                ivImage.setImageBitmap(BitmapHelper.getBitmap(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + featuredImage, 1));
            }else
            {
                ivImage.loadImageFromS3(featuredImage);
            }
        }else{
            ivMask.setImageResource(R.color.dark_image_mask);
            ivImage.setVisibility(GONE);
        }
    }

}
