/*
 * Lets an activity or fragment get a photo from the gallery, a multi-picker or the camera,
 * optionally crop it to 3:2, save a full-size copy and a thumbnail to the external media folder,
 * and upload both. The start methods launch an intent with a request code. The host passes its
 * result to handleOnPhotoPickerResult, which either starts a crop or saves and uploads. A crop
 * returns as a second result, Crop.REQUEST_CROP, which the host activity must also forward.
 * Success reaches the callback set by setUploadCompleteCallback, and the static
 * goFullImageActivity overloads open a viewer for image paths.
 */
package com.lorvitec.core.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.lorvitec.album.MultiPickerGalleryActivity;
import com.lorvitec.core.Constants;
import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.activity.MultiPhotoViewerActivity;
import com.lorvitec.dialog.DialogHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class PhotoHelper {
    private Activity resultActivity = null;
    private Fragment resultFragment = null;
    /**
     * True when built from a fragment. It decides whether the picker and camera intents start from
     * the fragment or from the activity, and so where the result is delivered.
     */
    boolean isFromFragment;
    /**
     * Set by handleOnPhotoPickerResult when a multi-picker result arrives. Every returned path is
     * then saved and uploaded in turn, instead of filePath alone.
     */
    boolean multiMode = false;

    private boolean hasGotPicture = false;
    /**
     * Path of the single picture to save. Each result sets it from the camera temp file, the
     * resolved gallery URI or the crop output.
     */
    private String filePath = "";
    public static final int GALLERY_INTENT_CALLED = 100;
    public static final int GALLERY_KITKAT_INTENT_CALLED = 101;
    public static final int TAKE_PICTURE_REQUEST = 200;

    /**
     * The WITH_CROP codes (110, 111, 210) ask for a crop before saving. The KITKAT codes differ
     * only in the picker action used, and handleOnPhotoPickerResult treats each pair alike.
     */
    public static final int GALLERY_INTENT_CALLED_WITH_CROP = 110;
    public static final int GALLERY_KITKAT_INTENT_CALLED_WITH_CROP = 111;
    public static final int TAKE_PICTURE_REQUEST_WITH_CROP = 210;

    public static final int CHOOSE_MULTI_REQUEST = 230;

    private int countUpload, totalUpload;


    /**
     * Receives the main picture's generated file name, not the thumbnail's, once the upload
     * reports completion. When it is null, completion only hides the progress dialog.
     */
    Callback<String> uploadCompleteCallback;

    public PhotoHelper(Activity activity) {
        resultActivity = activity;
        isFromFragment = false;
    }

    public PhotoHelper(Fragment fragment) {
        resultFragment = fragment;
        // The activity is captured here and used for dialogs, toasts, path resolution and the crop
        // cache folder.
        resultActivity = fragment.getActivity();
        isFromFragment = true;
    }

    public void showPickerOptions() {
        showPickerOptions(resultActivity);
    }

    public void showPickerOptions(Context context) {
        showPickerOptions(context, false);
    }

    public void showPickerOptions(Context context, final boolean isMulti) {
        // The order matters: index 0 opens the gallery and index 1 the camera, matching the
        // branches of the click handler.
        List<String> options= Arrays.asList(Helper.getString(R.string.photo_select_from_lib),Helper.getString(R.string.photo_take_shot));

        DialogHelper.showPickerDialog(context, options, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context context, int index) {
                if (index == 0) {
                    if (isFromFragment) {
                        startPickImageIntent(resultFragment, isMulti);
                    } else {
                        startPickImageIntent(resultActivity, isMulti);
                    }

                } else if (index == 1) {
                    // The camera path ignores isMulti and always uses TAKE_PICTURE_REQUEST, so no
                    // crop follows.
                    if (isFromFragment)
                        startTakePictureIntent(resultFragment);
                    else
                        startTakePictureIntent(resultActivity);
                }
            }
        });
    }

    /**
     * Counters, multiMode and hasGotPicture are reset on every call, so a cancelled or unrelated
     * result uploads nothing.
     */
    public void handleOnPhotoPickerResult(int requestCode, Intent imageReturnedIntent) {
        boolean isNeedCrop = false;
        hasGotPicture = multiMode = false;
        totalUpload = 1;
        countUpload = 1;
        Uri source = null;
        ArrayList<String> arr = new ArrayList<>();

        // Example: request 210 sets isNeedCrop, falls into the 200 case, takes the temp file URI
        // as its source and starts the crop. The later Crop.REQUEST_CROP result then reaches the
        // save-and-upload branch.
        switch (requestCode) {
            case CHOOSE_MULTI_REQUEST:
                if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null) {

                    // The multi-picker returns file paths, not URIs, under the "selectImages"
                    // extra, and totalUpload holds their count.
                    arr = imageReturnedIntent.getStringArrayListExtra("selectImages");
                    totalUpload = arr.size();
                    multiMode = true;
                    hasGotPicture = true;
                }
                break;

            case TAKE_PICTURE_REQUEST_WITH_CROP:
                isNeedCrop = true;
                // falls through to the plain capture handling
            case TAKE_PICTURE_REQUEST:
                // The camera wrote to the temp path given as EXTRA_OUTPUT in getTakePictureIntent.
                // The result intent's data is not read; the same path is rebuilt here instead.
                hasGotPicture = true;
                filePath = Helper.getExternalTempImagePath();
                source = Uri.fromFile(new File(filePath));
                break;
            case GALLERY_KITKAT_INTENT_CALLED_WITH_CROP:
            case GALLERY_INTENT_CALLED_WITH_CROP:
                isNeedCrop = true;
                // falls through to the plain gallery handling
            case GALLERY_KITKAT_INTENT_CALLED:
            case GALLERY_INTENT_CALLED:
                if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    hasGotPicture = true;
                    // The URI is kept as the crop source, while the file path is resolved
                    // separately for the save that happens when no crop is asked for.
                    source = imageReturnedIntent.getData();
                    filePath = Helper.getRealPathFromURI(imageReturnedIntent.getData(), resultActivity);
                } else {
                    Helper.logE("Pick Image Error!");
                }
                break;
            // This is the second pass after beginCrop. The cropped file's URI is resolved to a
            // path, and because isNeedCrop stays false, that image is saved and uploaded. Request
            // codes that match no case leave hasGotPicture false and do nothing.
            case Crop.REQUEST_CROP:
                if (imageReturnedIntent != null) {
                    hasGotPicture = true;
                    filePath = Helper.getRealPathFromURI(Crop.getOutput(imageReturnedIntent), resultActivity);
                }
                break;
        }


        // Crop wins over upload. The upload happens later, when the crop result comes back as
        // Crop.REQUEST_CROP. A gallery pick that returned no picture has no source to crop.
        if (isNeedCrop == true && source != null) {
            Helper.logD("get source " + source);
            beginCrop(source);

        } else if (hasGotPicture == true) {
            Helper.logD("getRealPathFromURI filePath: " + filePath);
            if (multiMode == false) {
                // saveBitmap returns null after showing an error toast when decoding fails, so
                // nothing is uploaded for that picture.
                String fileName = saveBitmap(filePath);
                if (fileName != null)
                    beginUpload(fileName);
            } else {
                // Each selected path is saved and uploaded on its own, so a failed decode skips
                // only that path.
                int count = arr.size();
                for (int i = 0; i < count; i++) {
                    String filePath = arr.get(i);

                    String fileName = saveBitmap(filePath);
                    if (fileName != null)
                        beginUpload(fileName);
                }
            }

        }
    }

    private void beginCrop(Uri source) {
        // The crop output always goes to the same "cropped" file in the cache folder, replacing
        // any earlier crop.
        Uri destination = Uri.fromFile(new File(resultActivity.getCacheDir(), "cropped"));
        Crop crop = Crop.of(source, destination).withAspect(3, 2);
        if (isFromFragment) {
            Helper.logE("maybe not work?");
            // Starting the crop from an activity delivers its result to that activity. A fragment
            // host must therefore forward Crop.REQUEST_CROP from its activity.
            crop.start(resultFragment.getActivity());
        } else
            crop.start(resultActivity);
    }

    /**
     * Decodes the file twice, at the PICTURE_PIXELS and PICTURE_THUMBNAIL_PIXELS limits. Both are
     * written under a generated jpg name, the thumbnail with a THUMBNAIL_ prefix, and the main
     * name is returned. It returns null, after an error toast, for a null or empty path or when
     * either decode fails. Both bitmaps are recycled once written.
     */
    public String saveBitmap(String filePath) {
        Bitmap bm, thumb;
        String pictureFileName = null;
        bm = thumb = null;
        String thumbnailPictureFileName;

        if (filePath != null && filePath.isEmpty() == false) {
            bm = BitmapHelper.getBitmap(filePath, Constants.PICTURE_PIXELS);
            thumb = BitmapHelper.getBitmap(filePath, Constants.PICTURE_THUMBNAIL_PIXELS);
        }
        if (bm != null && thumb != null) {
            pictureFileName = Helper.getUUIDFileName("jpg");
            thumbnailPictureFileName = "THUMBNAIL_" + pictureFileName;
            BitmapHelper.saveBitmap(bm, Helper.getExternalMediaFolderPath() + pictureFileName);
            BitmapHelper.saveBitmap(thumb, Helper.getExternalMediaFolderPath() + thumbnailPictureFileName);
            bm.recycle();
            thumb.recycle();
        } else {
            Helper.logE("get bitmap failed");
            FaceToast.showToast(resultActivity, Helper.getString(R.string.error), R.drawable.face_sad);
        }

        return pictureFileName;
    }

    /**
     * Uploads the main file and its thumbnail as one batch under the shared progress dialog. The
     * thumbnail name must use the same THUMBNAIL_ prefix that saveBitmap writes. A failure hides
     * the dialog and shows a toast without calling the callback.
     */
    public void beginUpload(String pictureFileName) {
        ProgressUtil.showProgressDialog(resultActivity);

        ArrayList<String> nameList = new ArrayList<>();
        nameList.add(pictureFileName);
        nameList.add("THUMBNAIL_" + pictureFileName);

        new MultiFileUploader(resultActivity)
                .addFileNames(nameList)
                .startUpload(new MultiFileUploader.FileUploadCallback() {
                    @Override
                    public void uploadProgress(String fileName, double percent) {

                    }

                    @Override
                    public void uploadCompleted(String fileName) {
                        ProgressUtil.hideProgressDialog();
                        if (uploadCompleteCallback != null)
                            uploadCompleteCallback.execute(pictureFileName);
                    }

                    @Override
                    public void uploadFailed(String fileName) {
                        ProgressUtil.hideProgressDialog();
                        FaceToast.showToast(resultActivity, Helper.getString(R.string.upload_failed), R.drawable.face_sad);
                    }
                });
    }

    public void setUploadCompleteCallback(Callback<String> callback) {
        uploadCompleteCallback = callback;
    }

    /**
     * Copies the list into an array for the array overload and passes the 0, 0, 1, 1 origin, which
     * opens the viewer without animation.
     */
    public static void goFullImageActivity(Context context, ArrayList<String> pictureFilePathList, int originInt) {
        String[] picFilePathArray = new String[pictureFilePathList.size()];
        for (int i = 0; i < pictureFilePathList.size(); i++) {
            picFilePathArray[i] = pictureFilePathList.get(i);
        }
        goFullImageActivity(context, picFilePathArray, originInt, 0, 0, 1, 1);
    }

    public static void goFullImageActivity(Context context, String[] pictureFilePathArray, int originInt) {
        goFullImageActivity(context, pictureFilePathArray, originInt, 0, 0, 1, 1);
    }

    /**
     * Sends the paths, the start index and the origin rectangle as extras. Animation is on unless
     * both w and h are 1: w 120 with h 1 gives true, while the default 1 and 1 gives false.
     */
    public static void goFullImageActivity(Context context, String[] pictureFilePathArray, int originInt, int x, int y, int w, int h) {
        Intent gotoImageItent;
        gotoImageItent = new Intent().setClass(context, MultiPhotoViewerActivity.class);
        gotoImageItent.putExtra("INITIAL_IMAGE_POSITION", originInt);
        gotoImageItent.putExtra("IMAGE_FILE_PATH_ARRAY", pictureFilePathArray);
        gotoImageItent.putExtra("ORIGIN_H", h);
        gotoImageItent.putExtra("ORIGIN_W", w);
        gotoImageItent.putExtra("ORIGIN_X", x);
        gotoImageItent.putExtra("ORIGIN_Y", y);
        gotoImageItent.putExtra("OPEN_IMAGE_WITH_ANIM", w != 1 || h != 1);
        context.startActivity(gotoImageItent);
    }

    /**
     * Wraps one path in a one-element array opened at index 0.
     */
    public static void goFullImageActivity(Context context, String pictureFilePath, int x, int y, int w, int h) {
        String[] pictureFilePathArray = {pictureFilePath};
        goFullImageActivity(context, pictureFilePathArray, 0, x, y, w, h);
    }

    public static void goFullImageActivity(Context context, String pictureFilePath) {
        goFullImageActivity(context, pictureFilePath, 0, 0, 1, 1);
    }

    private static Intent getPickImageIntent() {
        // A null context works here because only the multi branch uses the context.
        return getPickImageIntent(null, false);
    }

    /**
     * Deletes the internal temp image file before each pick. Multi mode targets
     * MultiPickerGalleryActivity. Otherwise, releases before KitKat use ACTION_GET_CONTENT and
     * newer ones use ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE, both filtered to image types.
     */
    private static Intent getPickImageIntent(Context context, final boolean isMulti) {
        new File(Helper.INTERNAL_TEMP_IMAGE_PATH).delete();
        Intent intent = new Intent();

        if (isMulti) {
            intent.setClass(context, MultiPickerGalleryActivity.class);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            intent.setType("image/*");
        }

        return intent;
    }

    /**
     * Always picks a single image. The request code only records the platform level, and both
     * codes lead to a crop in handleOnPhotoPickerResult.
     */
    public static void startPickImageWithCropIntent(Activity activity) {
        Intent intent = getPickImageIntent();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            activity.startActivityForResult(intent, GALLERY_INTENT_CALLED_WITH_CROP);
        } else {
            activity.startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED_WITH_CROP);
        }
    }

    /**
     * Multi picks use CHOOSE_MULTI_REQUEST. Single picks use the code that matches the intent
     * action chosen for the platform level.
     */
    public static void startPickImageIntent(Activity activity, final boolean isMulti) {
        Intent intent = getPickImageIntent(activity, isMulti);

        if (isMulti) {
            activity.startActivityForResult(intent, CHOOSE_MULTI_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activity.startActivityForResult(intent, GALLERY_INTENT_CALLED);
            } else {
                activity.startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
            }
        }
    }

    /**
     * Same as the activity version, but the fragment starts the intent, so the fragment receives
     * the result.
     */
    public static void startPickImageIntent(Fragment fragment, final boolean isMulti) {
        Intent intent = getPickImageIntent(fragment.getActivity(), isMulti);

        if (isMulti) {
            fragment.startActivityForResult(intent, CHOOSE_MULTI_REQUEST);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                fragment.startActivityForResult(intent, GALLERY_INTENT_CALLED);
            } else {
                fragment.startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
            }
        }
    }

    /**
     * Deletes the fixed external temp file, then asks the camera to write there. The TAKE_PICTURE
     * branches of handleOnPhotoPickerResult read that same path back.
     */
    private static Intent getTakePictureIntent() {
        new File(Helper.getExternalTempImagePath()).delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Helper.getExternalTempImagePath())));

        return intent;
    }

    /**
     * Only activities can start the crop variant. Its result leads to beginCrop on the captured
     * file.
     */
    public static void startTakePictureWithCropIntent(Activity activity) {
        activity.startActivityForResult(getTakePictureIntent(), TAKE_PICTURE_REQUEST_WITH_CROP);
    }

    public static void startTakePictureIntent(Activity activity) {
        activity.startActivityForResult(getTakePictureIntent(), TAKE_PICTURE_REQUEST);
    }

    public static void startTakePictureIntent(Fragment fragment) {
        fragment.startActivityForResult(getTakePictureIntent(), TAKE_PICTURE_REQUEST);
    }
}
