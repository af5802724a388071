package com.lorvitec.paymovie.reviews;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.dialog.YesNoDialog;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Screen for writing a review. It edits the shared draft from ReviewsDataManager rather than a
 * copy, so title, text and pictures stay on the draft when this screen closes unpublished. The
 * publish button is a plain view: BaseActivity.onOptionsItemSelected consumes every menu item.
 */
@EActivity(R.layout.reviews_publish)
public class ReviewsPublishActivity extends BaseActivity {

    @ViewById(R.id.reviewsPublishTitleEditText)
    EditText titleEditText;
    @ViewById(R.id.reviewsPublishContentEditText)
    EditText contentEditText;
    @ViewById(R.id.reviewsPublishPicturesLayout)
    LinearLayout picturesLayout;

    ReviewsObject creatingReviews;

    PhotoHelper photoHelper;

    @AfterViews
    void init() {
        setTitle(getString(R.string.writeReviewsVC_title));
        creatingReviews = ReviewsDataManager.get().getCreatingReviews();
        photoHelper = new PhotoHelper(this);
        photoHelper.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String fileName) {
                // Called once per picture, with the uploaded file name.
                creatingReviews.pictures.add(fileName);
                reloadPictures();
            }
        });

        reloadUI();
    }

    @Override
    public void reloadUI() {
        titleEditText.setText(creatingReviews.title);
        contentEditText.setText(creatingReviews.content);
        reloadPictures();
    }

    /**
     * Shows the local thumbnail of each uploaded picture; a tap offers to remove it.
     */
    void reloadPictures() {
        picturesLayout.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels - Helper.dpToPixel(24);
        for (final String picture : creatingReviews.pictures) {
            LoadingImageView imageView = new LoadingImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width * 2 / 3);
            lp.topMargin = Helper.dpToPixel(8);
            picturesLayout.addView(imageView, lp);
            imageView.setImageBitmap(BitmapHelper.getBitmap(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + picture, 1));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new YesNoDialog(getActivity()).title(getString(R.string.delete))
                            .message(getString(R.string.system_sure_to_delete))
                            .onOkListener(new Callback<Void>() {
                                @Override
                                public void execute(Void data) {
                                    creatingReviews.pictures.remove(picture);
                                    reloadPictures();
                                }
                            }).show();
                }
            });
        }
    }

    @Click(R.id.reviewsPublishAddPictureTextView)
    void addPicture() {
        photoHelper.showPickerOptions(getActivity());
    }

    @Click(R.id.reviewsPublishButton)
    void publishReviews() {
        // The trimmed text is kept on the draft even when a check below fails.
        String title = creatingReviews.title = titleEditText.getText().toString().trim();
        String content = creatingReviews.content = contentEditText.getText().toString().trim();
        if (title.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.writeReviewsVC_title_cannot_be_empty));
            return;
        }
        if (content.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.writeReviewsVC_content_cannot_be_empty));
            return;
        }

        // On success APIManager sets reviewsID and calls publishedCreatingReviews().
        APIManager.publishReviewsAction(creatingReviews, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                if (APITask.isSuccess(data)) {
                    FaceToast.showCompleteToast(getActivity());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    FaceToast.showNetworkUnstableToast(getActivity());
                }
            }
        }).run(getActivity());
    }

    @Override
    public void onPause() {
        // Saves typed text into the draft so leaving the screen without publishing keeps it.
        creatingReviews.title = titleEditText.getText().toString().trim();
        creatingReviews.content = contentEditText.getText().toString().trim();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks leave the draft unchanged; a picked or shot photo is saved and uploaded.
        if (resultCode == RESULT_OK) {
            photoHelper.handleOnPhotoPickerResult(requestCode, data);
        }
    }
}
