/*
 * Drawee image view that turns a bare file name or an http URL into an image request sent through
 * setImageURI, which passes no caller context. Names not starting with "http" are expanded with
 * the fixed base URLs of getS3FileUrl and getS3ThumbFileUrl. The deprecated loadImage also decodes
 * local storage paths straight into a bitmap, and it keeps the current URL in the view tag so a
 * repeated call for the same image does nothing.
 */
package com.lorvitec.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.lorvitec.core.tool.BitmapHelper;
import com.facebook.drawee.view.SimpleDraweeView;

public class LoadingImageView extends SimpleDraweeView {

    public enum LOADING_MODE{              //LOADING FILE FROM different sources
        ONLY_THUMB,
        NO_THUMB,
        THUMB_FIRST
    }
    LOADING_MODE loadingMode = LOADING_MODE.THUMB_FIRST;

    int defaultImageRes;

    String loadingUrl;
    String thumbUrl;

    public int imageH = 1;
    public int imageW = 1;

    boolean hasGotThumbImage = false;
    boolean hasGotImage = false;
    ScaleType scaleType = ScaleType.CENTER_CROP;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoadingImageView defaultImageRes(int drawableID){
        this.defaultImageRes = drawableID;
        return this;
    }
    /**
     * Field initializers run after the superclass constructor, which may already have called the
     * overridden setScaleType; reading the field here keeps such a value and falls back to
     * CENTER_CROP only when none was set.
     */
    ScaleType oldScaleType = this.oldScaleType != null ? this.oldScaleType : ScaleType.CENTER_CROP;
    @Override
    public void setScaleType(ScaleType scaleType) {
        oldScaleType = scaleType;
        super.setScaleType(scaleType);
    }

    public void setImageFilePath(String url){

        if(url == null || url.equals(""))
            return;

        loadingUrl = url;

        // An https URL also passes this test; any other value is treated as a stored file name, so
        // "a.jpg" becomes getS3FileUrl("a.jpg").
        if(!loadingUrl.startsWith("http")){
            loadingUrl = getS3FileUrl(url);
        }

        Uri uri = Uri.parse(loadingUrl);
        setImageURI(uri);
    }

    @Override
    public void setImageURI(Uri uri){
        super.setImageURI(uri, null);
    }

    @Deprecated
    public void loadImage(String path){
        loadImage(path, LOADING_MODE.THUMB_FIRST);
    }

    @Deprecated
    public void loadImage(String path,LOADING_MODE loadingMode){

        if(path == null || path.equals(""))
            return;

        // Local paths are recognised by prefix alone, with or without a leading slash, and are
        // decoded here instead of requested; the tag and both flags are left as they were.
        if(path.startsWith("/storage")||path.startsWith("storage")||path.startsWith("data")||path.startsWith("/data")){

            setImageBitmap(BitmapHelper.getBitmap(path,1));
            BitmapDrawable bmd=(BitmapDrawable)getDrawable();
            bmd.getBitmap();

            //restore the scale type after setting a new bitmap
            setScaleType(oldScaleType);
            return;
        }

        loadingUrl = path;
        thumbUrl = path;

        // For an http path both URLs stay equal to the path, so ONLY_THUMB then requests the full
        // image.
        if(!loadingUrl.startsWith("http")){
            loadingUrl = getS3FileUrl(path);
            thumbUrl = getS3ThumbFileUrl(path);
        }

        // The tag holds the URL of the current request. Only a different URL shows the
        // placeholder, clears both flags, stores the new tag and requests the image (the thumbnail
        // alone in ONLY_THUMB); repeating the same path changes nothing.
        if(getTag() == null || !getTag().equals(loadingUrl)){

            if(defaultImageRes != 0) {

                setImageBitmap(BitmapHelper.getBitmapResource(getResources(), defaultImageRes));
            }
            else{
                setImageBitmap(null);
            }

            hasGotImage = false;
            hasGotThumbImage = false;
            setTag(loadingUrl);
            setImageURI(Uri.parse(loadingMode == LOADING_MODE.ONLY_THUMB ? thumbUrl : loadingUrl));

        }

    }

    /**
     * Both helpers only concatenate; the thumbnail form uses the same THUMBNAIL_ prefix that
     * PhotoHelper.saveBitmap gives thumbnails.
     */
    public static String getS3FileUrl(String fileName){
        return "http://files.photo-store.example/" + fileName;
    }


    public static String getS3ThumbFileUrl(String fileName){
        return "http://files.photo-store.example/THUMBNAIL_" + fileName;
    }
}
