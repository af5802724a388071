/*
 * Shows an image fetched by URL through Universal Image Loader, with an optional placeholder and a
 * looping loading animation while requests run. loadImage works out a thumbnail URL and a full
 * URL, stores the full URL as the view's tag, and starts up to two asynchronous loads. Their
 * listeners share the hasGot and hasFailed flags, so a full image is always shown and a thumbnail
 * that arrives after it is ignored. While loading, the view switches to CENTER_INSIDE, and
 * showLoadingView and hindLoadingView swap between that and the scale type remembered by
 * setScaleType.
 */
package com.lorvitec.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.tool.BitmapHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LoadingImageView extends AnimImageView {
    /**
     * Placeholder drawable resource decoded before each remote load. 0 means no placeholder.
     */
    int defaultImageRes;
    String loadingUrl;
    String thumbUrl;
    LOADING_MODE loadingMode = LOADING_MODE.THUMB_FIRST;

    /**
     * Height and width of the last bitmap a load listener displayed. They stay at 1 by 1 until a
     * load completes.
     */
    public int imageH = 1;
    public int imageW = 1;
    /**
     * State for each request, reset on every new remote load. hasGotImage lets the thumbnail
     * listener drop a late thumbnail, and hasFailedImage lets the same URL be requested again.
     */
    boolean hasGotThumbImage = false;
    boolean hasGotImage = false;
    boolean hasFailedImage = false;
    ImageView.ScaleType scaleType = ScaleType.CENTER_CROP;
    // A layout's scaleType reaches setScaleType during super construction, before this runs.
    ScaleType oldScaleType = this.oldScaleType != null ? this.oldScaleType : ScaleType.CENTER_CROP;

    public enum LOADING_MODE {
        ONLY_THUMB, NO_THUMB, THUMB_FIRST;
    }

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoadingImageView defaultImageRes(int res) {
        this.defaultImageRes = res;
        return this;
    }

    /**
     * Null bitmaps are ignored, so a failed decode leaves the current drawable in place.
     * clearImage bypasses this to really clear the view.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null)
            super.setImageBitmap(bitmap);
    }

    /**
     * Defaults to THUMB_FIRST: the thumbnail and the full image are requested together.
     */
    public void loadImage(String url) {
        loadImage(url, LOADING_MODE.THUMB_FIRST);
    }

    public void loadImage(String url, LOADING_MODE mode) {
        // Null or empty input returns before any state changes, so the view, the tag and the flags
        // stay as they were.
        if (url == null || url.equals(""))
            return;

        // Device-storage paths are decoded directly. This skips URL building, the tag check and
        // the loading animation, but takes the URLs and the tag, so a remote result still due is
        // dropped.
        if (url.startsWith("/storage") || url.startsWith("storage") || url.startsWith("data") || url.startsWith("/data")) {
            this.loadingUrl = this.thumbUrl = url;
            setTag(url);
            setImageBitmap(BitmapHelper.getBitmap(url, 1));
            // A missing or undecodable file sets nothing, so the drawable may be none or the
            // loading animation.
            if (getDrawable() instanceof BitmapDrawable)
                ((BitmapDrawable) getDrawable()).getBitmap();
            // Restores the remembered scale type, in case an earlier remote load left the view in
            // CENTER_INSIDE.
            setScaleType(oldScaleType);
            return;
        }

        this.loadingUrl = url;
        this.thumbUrl = url;

        // A value without an http prefix is taken as a bare name and mapped to two URLs on a fixed
        // host. For example, a.jpg gives base plus a.jpg and base plus THUMBNAIL_a.jpg. A value
        // starting with http is used as is for both requests.
        if (!loadingUrl.startsWith("http")) {
            this.loadingUrl = getS3FileUrl(url);
            this.thumbUrl = getS3ThumbFileUrl(url);
        }

        // The tag holds the last requested URL, so requesting the same URL again does nothing, not
        // even a placeholder reset, unless that load failed.
        if (getTag() != null && getTag().equals(loadingUrl) && !hasFailedImage) {
            return;
        }

        // The placeholder is set first; showLoadingView then sets the animation as the drawable.
        if (defaultImageRes != 0) {
            setImageBitmap(BitmapHelper.getBitmapResource(getResources(), defaultImageRes));
        } else
            setImageBitmap(null);

        showLoadingView();

        // The flags are reset only after the tag check, because that check reads hasFailedImage
        // from the previous request.
        hasGotImage = false;
        hasGotThumbImage = false;
        hasFailedImage = false;
        // The tag is always the full URL, even in ONLY_THUMB mode, where only the thumbnail is
        // fetched.
        setTag(loadingUrl);

        // ONLY_THUMB and THUMB_FIRST both request the thumbnail; NO_THUMB skips it.
        if (!(mode == LOADING_MODE.NO_THUMB)) {
            ImageLoader.getInstance().loadImage(thumbUrl, Helper.imageOptions,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (!hasGotImage && !hasGotThumbImage)
                                showLoadingView();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            hindLoadingView();
                            // A thumbnail failure marks the request as failed only in ONLY_THUMB
                            // mode. In THUMB_FIRST mode the full load can still succeed.
                            if (mode == LOADING_MODE.ONLY_THUMB && thumbUrl.equals(imageUri))
                                hasFailedImage = true;
                            Helper.logE("IMAGE LOADING FAILED: "
                                    + failReason.getCause());
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            // Comparing with the current thumbUrl drops a result for a different,
                            // earlier URL once loadImage has moved on.
                            if (thumbUrl.equals(imageUri)) {
                                hindLoadingView();
                                hasGotThumbImage = true;
                                if (hasGotImage)
                                    return;
                                else {
                                    imageH = loadedImage.getHeight();
                                    imageW = loadedImage.getWidth();
                                    setImageBitmap(loadedImage);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            hindLoadingView();
                        }
                    });
        }

        // ONLY_THUMB returns here, so the full image is never fetched in that mode.
        if (mode == LOADING_MODE.ONLY_THUMB)
            return;

        ImageLoader.getInstance().loadImage(loadingUrl, Helper.imageOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (!hasGotThumbImage && !hasGotImage)
                            showLoadingView();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        hindLoadingView();
                        // Marking the failure lets a later loadImage with the same URL pass the
                        // tag check and retry.
                        if (loadingUrl.equals(imageUri))
                            hasFailedImage = true;
                        Helper.logE("IMAGE LOADING FAILED: "
                                + failReason.toString());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // A full image matching the current URL is shown even over a thumbnail
                        // already on screen.
                        if (loadingUrl.equals(imageUri)) {
                            hasGotImage = true;
                            hindLoadingView();
                            imageH = loadedImage.getHeight();
                            imageW = loadedImage.getWidth();
                            setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hindLoadingView();
                    }
                });

    }

    /**
     * No escaping is applied; the name is appended to the base as given.
     */
    public static String getS3FileUrl(String fileURL) {
        return "http://files.imagehost.example/" + fileURL;
    }

    /**
     * Uses the same base with THUMBNAIL_ before the name.
     */
    public static String getS3ThumbFileUrl(String fileURL) {
        return "http://files.imagehost.example/THUMBNAIL_" + fileURL;
    }


    @Deprecated
    public void loadImageFromS3(String fileURL) {
        loadImageFromS3(fileURL, 0, false);
    }

    @Deprecated
    public void loadImageFromS3(String fileURL, boolean thumb) {
        loadImageFromS3(fileURL, 0, thumb);
    }

    /**
     * thumb true maps to ONLY_THUMB and false to THUMB_FIRST. The placeholder id replaces any
     * earlier one, and 0 clears it.
     */
    @Deprecated
    public void loadImageFromS3(String fileURL, int placeHolderImageResourceID,
                                boolean thumb) {
        defaultImageRes(placeHolderImageResourceID);
        loadImage(fileURL, thumb ? LOADING_MODE.ONLY_THUMB : LOADING_MODE.THUMB_FIRST);
    }


    @Override
    public void clearImage() {
        // Calls past this class's own override, which would ignore null. The tag is kept, so
        // loading the same URL afterwards still returns early.
        super.setImageBitmap(null);
    }

    public void clearMemory() {
        // do nothing!
    }

    /**
     * Remembers the scale type so it can be restored after the loading animation.
     */
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        oldScaleType = scaleType;
        super.setScaleType(scaleType);
    }


    public void showLoadingView() {
        // Uses super.setScaleType so that CENTER_INSIDE is not stored as the scale type to restore
        // later.
        super.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The running check stops a repeated call from replacing and restarting an animation
        // already in progress.
        if (!isPlayingAnimation())
            playAnimation(R.anim.loading_gray);
    }

    public void hindLoadingView() {
        // Puts back the scale type last set through setScaleType. The animation is stopped only
        // while it is the current drawable.
        super.setScaleType(oldScaleType);
        if (isPlayingAnimation())
            stopPlaying();
    }

}
