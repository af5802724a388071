/*
 * Lets the user write a post with a message and a cropped picture, then submits it to the server.
 * The post being edited is the shared draft from PostDataManager, so text saved in onPause and
 * picture paths set by crop or upload results outlive this screen. Gallery and camera results from
 * PhotoHelper go to PostImageCrop_, and its result stores the picture path in the draft. The menu
 * action checks content and picture, sends the draft through APIManager.postAction, and on success
 * returns RESULT_OK and finishes.
 */
package com.lorvitec.paymovie.post;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.post_publish)
@OptionsMenu(R.menu.normal_menu)
public class PostPublishActivity extends BaseActivity {

	@ViewById(R.id.messageEditText)
	EditText messageEditText;
	@ViewById(R.id.photoImageView)
	LoadingImageView photoImageView;
	
	@OptionsMenuItem(R.id.action_item0)
	MenuItem addPostItem;
	
	/**
	 * Shared draft that every edit on this screen writes into; it is not copied, so changes
	 * persist in PostDataManager.
	 */
	PostObject creatingPost;

	/**
	 * True only when a gallery or camera result should go on to cropping; the crop result clears
	 * it so cropping is not started again.
	 */
	boolean hasGotPicture;
	/**
	 * Once the upload callback sets this, reloadPhoto draws the local thumbnail file instead of
	 * calling loadImage.
	 */
	boolean hasUploadNewPhoto;
	
	public static final int PUBLISH_POST_REQUEST = 1700;

	public static final int CROP_IMAGE = 123;//当拍照或者选择照片后需要先进裁剪activity

	PhotoHelper photoHelper;

	@AfterViews
	protected void init() {
		// Taking the manager's draft means reopening the screen shows text and picture left from
		// an earlier visit.
		creatingPost = PostDataManager.get().getCreatingPost();
		photoHelper = new PhotoHelper(this);
		// The upload callback stores the uploaded file name as the picture and redraws from the
		// local thumbnail.
		photoHelper.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String fileName) {
                hasUploadNewPhoto = true;
                creatingPost.picture = fileName;
                reloadPhoto();
            }
        });
		
		// Runs after photoHelper is set up, filling the text box and image from the draft.
		reloadUI();
	}

    @Click(R.id.photoImageView)
    public void chosePhoto() {
        photoHelper.startPickImageIntent(this.getActivity(), false);
    }

	@OptionsItem(R.id.action_item0)
	boolean addPost() {
		boolean doAction = false;
        // The trimmed text is stored in the draft even when validation below fails.
        String content = creatingPost.content = messageEditText.getText().toString().trim();
        if (content.isEmpty()) {
            FaceToast.showToast(getActivity(), getString(R.string.writePostVC_content_cannot_be_empty));
        } else if (creatingPost.picture.isEmpty()) {
            FaceToast.showToast(getActivity(), getString(R.string.writePostVC_picture_cannot_be_empty));
        } else {
            APIManager.postAction(creatingPost, new Callback<Boolean>() {
                @Override
                public void execute(Boolean data) {
                    boolean isSuccess = APITask.isSuccess(data);
                    if (isSuccess) {
                        FaceToast.showCompleteToast(getActivity());
                        setResult(RESULT_OK);
                        finish();// 完成後直接退出
                    } else {
                        FaceToast.showNetworkUnstableToast(getActivity());
                    }
                }
            }).run();
            // True as soon as the request is started, whatever the server later answers.
            doAction = true;
        }
        // Reported as whether this menu selection was handled; it is false only when a validation
        // toast was shown.
        return doAction;
	}

	@Override
	public void reloadUI() {
		messageEditText.setText(creatingPost.content);
		reloadPhoto();
	}

	public void reloadPhoto() {
		// An empty picture means none chosen yet, and the image view is left as it is.
		if (!creatingPost.picture.equals("")) {
			if (hasUploadNewPhoto) {
				// Builds the path as media folder + "THUMBNAIL_" + file name, so picture "a.jpg"
				// reads "<folder>THUMBNAIL_a.jpg".
				photoImageView.setImageBitmap(BitmapHelper.getBitmap(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + creatingPost.picture, 1));
			} else {
				photoImageView.loadImage(creatingPost.picture);
			}

		}
	}

	@Override
	public void onPause() {
		// Saves the typed text into the shared draft before pausing so it survives leaving the
		// screen.
		creatingPost.content = messageEditText.getText().toString().trim();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setTitle(getString(R.string.writePostVC_title));
		addPostItem.setTitle(getString(R.string.finish));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// Cancelled or failed results are logged and ignored, so no crop is started.
		if (resultCode != RESULT_OK) {
            Helper.logE("result failed at requestCode " + requestCode);
            return;
        }
		String filePath = "";

         switch (requestCode) {
                case PhotoHelper.GALLERY_INTENT_CALLED:// 選擇圖片
                     // Without returned data the gallery result is treated as an error and
                     // cropping is skipped.
                     if (result != null && result.getData() != null) {
                     	hasGotPicture = true;
                    	filePath = Helper.getRealPathFromURI(result.getData(), getActivity());   
                     } else {
                         hasGotPicture = false;
                         Helper.logE("Pick Image Error!");
                     } 
                     break;
                 case CROP_IMAGE:
                    // Stores the cropped image path in the draft; reloadPhoto then picks thumbnail
                    // or loadImage from hasUploadNewPhoto.
                    hasGotPicture = false;
                    String cropImagePath = result.getExtras().getString("image");
                     creatingPost.picture = cropImagePath;
                    reloadUI();
                     break;
                 case PhotoHelper.TAKE_PICTURE_REQUEST:// 拍照
    				hasGotPicture = true;
                    // The camera writes to the fixed temp image path, so the returned intent is
                    // not read.
                    filePath = Helper.getExternalTempImagePath();
                    break;
         }
	
	
		// Gallery and camera results end here, and the crop screen's result comes back as
		// CROP_IMAGE.
		if (hasGotPicture) {//獲得圖進入crop階段
			Helper.logV("getRealPathFromURI filePath: " + filePath);
			PostImageCrop_.intent(this).image(filePath).startForResult(CROP_IMAGE);
		}
	}
}
