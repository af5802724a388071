/*
 * Lets the user frame an image, given as a URL or a local path, on a square canvas as wide as the
 * screen. The user can toggle the canvas between a fixed and a movable mode, cycle the background
 * between white and black, and rotate the image. Select writes the canvas bitmap to a temporary
 * file, has PhotoHelper store and upload it, and returns the upload callback's value as the
 * "image" extra with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package com.lorvitec.paymovie.post;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.post_image_crop)
public class PostImageCrop extends BaseActivity {

    /**
     * Must be non-null, because init calls startsWith on it.
     */
    @Extra String image;

    @ViewById(R.id.cropImageView) CropCanvas imageView;
    @ViewById(R.id.cropBackground) View background;
    @ViewById(R.id.cropMode) ImageView mode;

    PhotoHelper photoHelper;

    /**
     * Opaque white (-1) and opaque black, in ARGB.
     */
    int[] backgroundColors = {-1, 0xff000000};
    int currentBackgroundColorIndex = 0;

    ImageLoader loader = ImageLoader.getInstance();



    @AfterViews
    void init() {
        // With a ratio of 1 the frame is square, so on a 1080-pixel-wide screen it is 1080 by
        // 1080.
        float aspect_ratio = 1f;
        int width = Helper.SCREEN_WIDTH;
        int height = Math.round(width * aspect_ratio);
        background.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        photoHelper = new PhotoHelper(getActivity());


        if(image.startsWith("http")) {
            // Loads asynchronously. The failure and cancel handlers are empty, so the canvas stays
            // without a bitmap in those cases.
            loader.loadImage(image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    imageView.setBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

        }
        else {
            Helper.logD("get bitmap");
            imageView.setBitmap(BitmapHelper.getBitmap(image, 1));
        }

    }



    @Click(R.id.cropMode)
    void changeMode() {
        imageView.changeMode();
        // The fixed mode also disables the canvas, so it stops taking touches.
        if(imageView.isStaticMode()) {
            mode.setImageResource(R.drawable.crop_mode_static);
            imageView.setEnabled(false);
        } else {
            mode.setImageResource(R.drawable.crop_mode_dynamic);
            imageView.setEnabled(true);
        }
    }

    @Click(R.id.cropBackground)
    void changeBackground() {
        Helper.logD("change background");

        // Cycles the index 0 → 1 → 0 over both colours, which are applied to the frame and the
        // canvas together.
        currentBackgroundColorIndex++;
        currentBackgroundColorIndex %= backgroundColors.length;
        background.setBackgroundColor(backgroundColors[currentBackgroundColorIndex]);
        imageView.setBackgroundColor(backgroundColors[currentBackgroundColorIndex]);

    }

    @Click(R.id.cropRotation)
    void rotateImage() {
        imageView.rotateImage();
    }

    @Click(R.id.cropCancel)
    public void cancle() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Click(R.id.cropSelect)
    public void select() {

        // Goes through a temporary file so PhotoHelper can save from a path. The screen closes
        // only when the upload-complete callback fires, reusing its own intent as the result.
        BitmapHelper.saveBitmap(imageView.getBitmap(), Helper.INTERNAL_TEMP_IMAGE_PATH);

        String imageName = photoHelper.saveBitmap(Helper.INTERNAL_TEMP_IMAGE_PATH);
        photoHelper.beginUpload(imageName);
        photoHelper.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String data) {
                Intent i = getActivity().getIntent();
                i.putExtra("image", data);
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }



    @Override
    public void onDestroy() {
        // The canvas is released before the superclass teardown.
        imageView.destroy();
        super.onDestroy();
    }

}
