/*
 * Drives picking or shooting a photo, shrinking it and uploading it with a thumbnail. The host
 * Activity or Fragment starts a gallery, multi-picker or camera intent, directly or through the
 * two-item dialog of showPickerOptions, and must forward the request code and Intent it gets back
 * to handleOnPhotoPickerResult. Each resolved path goes through saveBitmap, which writes a large
 * copy and a THUMBNAIL_ copy under a new name, then beginUpload, which sends both files and
 * reports the base name to the callback from setUploadCompleteCallback. The static
 * goFullImageActivity overloads separately open MultiPhotoViewerActivity on a set of paths.
 */
package com.lorvitec.image;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lorvitec.album.MultiPickerGalleryActivity;
import com.lorvitec.core.Helper;
import com.lorvitec.core.R;
import com.lorvitec.core.activity.MultiPhotoViewerActivity;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.MultiFileUploader;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.dialog.DialogHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoHelper {

    /**
     * Optional; when set, it receives the large image's name (not the THUMBNAIL_ one) from
     * beginUpload on completion.
     */
    Callback<String> uploadCompleteCallback;
    boolean multiMode = false;

    //request code
    public final static int GALLERY_INTENT_CALLED = 100;
    public final static int TAKE_PICTURE_REQUEST = 200;
    public static final int CHOOSE_MULTI_REQUEST = 230;

    private boolean hasGotPicture = false;

    private Activity resultActivity;
    boolean isFromFragment;
    private Fragment resultFragment;
    private String filePath = "";

    public int subRequestCode = 0;


    public PhotoHelper(Activity activity){
        resultActivity = activity;
        isFromFragment = false;
    }

    /**
     * resultActivity is read from the fragment at construction, so the fragment must already be
     * attached; it is used for toasts, progress dialogs and URI resolution.
     */
    public PhotoHelper(Fragment fragment){
        resultFragment = fragment;
        resultActivity = fragment.getActivity();
        isFromFragment = true;

    }

    public void showPickerOptions(){
        showPickerOptions(resultActivity);
    }

    public void showPickerOptions(Context context){
        showPickerOptions(context, false);
    }

    public void showPickerOptions(final Context context, final boolean isMulti){

        List<String> options = Arrays.asList(Helper.getString(R.string.photo_select_from_lib), Helper.getString(R.string.photo_take_shot));

        DialogHelper.showPickerDialog(context, options, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context ctx, int index) {

                // Index 0 is the library entry and 1 the camera, matching the order of options
                // above; the result returns to whichever of fragment or activity started the
                // intent.
                if(index == 0){
                    if(isFromFragment){
                        startPickImageIntent(resultFragment,isMulti);
                    }
                    else {
                        startPickImageIntent(resultActivity,isMulti);
                    }
                }
                else if(index == 1){
                    if(isFromFragment){
                        startTakePictureIntent(resultFragment);
                    }
                    else {
                        startTakePictureIntent(resultActivity);
                    }
                }
            }
        });
    }

    private int totalUpload;
    private int countUpload;

    /**
     * The camera case reads the fixed temp path without looking at data, so only successful
     * results should be forwarded; an unknown request code leaves hasGotPicture false and nothing
     * happens.
     */
    public void handleOnPhotoPickerResult(int requestCode, Intent data) {

        // Reset on every call so a previous multi selection or success does not carry into this
        // one.
        hasGotPicture = multiMode = false;
        totalUpload = 1;
        countUpload = 1;

        ArrayList<String> multiFilePathList = new ArrayList<>();
        switch (requestCode) {
            case TAKE_PICTURE_REQUEST:
                hasGotPicture = true; // no matter if your choose any image(s)
                // The camera wrote here because getTakePictureIntent passed this same path as
                // EXTRA_OUTPUT.
                filePath = Helper.getExternalTempImagePath();
                break;
            case GALLERY_INTENT_CALLED: //get image from gallery
                if(data != null && data.getData() != null){
                    hasGotPicture = true;
                    filePath = Helper.getRealPathFromURI(data.getData(), resultActivity);
                }
                else{
                    Helper.logE("Pick Image Error!");
                }
                break;
            case CHOOSE_MULTI_REQUEST:
                if(data != null && data.getExtras() != null){
                    // The multi-picker returns plain paths under "selectImages", so no URI
                    // resolution is needed.
                    multiFilePathList = data.getStringArrayListExtra("selectImages");
                    totalUpload = multiFilePathList.size();
                    multiMode = true;
                    hasGotPicture = true;
                }
                break;
            case Crop.REQUEST_CROP:
                if(data != null){
                    hasGotPicture = true;
                    filePath = Helper.getRealPathFromURI(Crop.getOutput(data), resultActivity);
                }
                break;
        }

        if(hasGotPicture){

            Helper.logD("getRealPathFromURI filePath: " + filePath);

            // Single mode uses filePath; multi mode ignores it and handles each listed path in
            // order, giving each its own file pair and its own upload.
            if(multiMode == false){
                String fileName = saveBitmap(filePath);
                if(fileName != null)
                    beginUpload(fileName);

            }
            else{

                int count = multiFilePathList.size();
                for(int i = 0;i < count;i++){
                    String multiFilePath = multiFilePathList.get(i);
                    String fileName = saveBitmap(multiFilePath);
                    if(fileName != null)
                        beginUpload(fileName);
                }
            }
        }

    }

    /**
     * Decodes the file twice, with BITMAP_SIZE * 1000 and BITMAP_SIZE * 100 as the size argument,
     * and writes name and THUMBNAIL_ name into the external media folder under a fresh name from
     * Helper.getUUIDFileName. Returns that name, or null after an error toast when the path is
     * null or empty or either decode fails.
     */
    public String saveBitmap(String absolutePath){
        String fileName = null;
        final int BITMAP_SIZE = 480;
        Bitmap resizedBitmap = null;
        Bitmap thumbnailBitmap = null;
        if(absolutePath != null && !absolutePath.isEmpty()){
            resizedBitmap = BitmapHelper.getBitmap(absolutePath,BITMAP_SIZE * 1000);
            thumbnailBitmap = BitmapHelper.getBitmap(absolutePath,BITMAP_SIZE * 100);
        }

        if(resizedBitmap != null && thumbnailBitmap != null){

            fileName = Helper.getUUIDFileName("jpg");
            String thumbName = "THUMBNAIL_" + fileName;

            BitmapHelper.saveBitmap(resizedBitmap,Helper.getExternalMediaFolderPath() + fileName);
            BitmapHelper.saveBitmap(thumbnailBitmap,Helper.getExternalMediaFolderPath() + thumbName);

            // release memories
            resizedBitmap.recycle();
            thumbnailBitmap.recycle();

        }
        else{
            Helper.logE("get bitmap failed");
            FaceToast.showToast(resultActivity, Helper.getString(R.string.error), R.drawable.face_sad);
        }

        return fileName;
    }

    public void beginUpload(final String fileName){

        // Shown once per call, so multi mode shows it once per file; both uploadCompleted and
        // uploadFailed hide it.
        ProgressUtil.showProgressDialog(resultActivity);

        // upload the image and its thumbnail
        ArrayList<String> filenames = new ArrayList<String>();
        filenames.add(fileName);
        // Must match the THUMBNAIL_ name that saveBitmap wrote.
        filenames.add("THUMBNAIL_" + fileName);

        MultiFileUploader s3Uploader = new MultiFileUploader(resultActivity).addFileNames(filenames);
        s3Uploader.startUpload(new MultiFileUploader.FileUploadCallback() {
            @Override
            public void uploadProgress(String fileName, double progress) {

            }

            @Override
            public void uploadCompleted(String _fileName) {

                ProgressUtil.hideProgressDialog();

                if (uploadCompleteCallback != null)
                    PhotoHelper.this.uploadCompleteCallback.execute(fileName);
            }

            @Override
            public void uploadFailed(String fileName) {
                ProgressUtil.hideProgressDialog();
                FaceToast.showToast(resultActivity, Helper.getString(R.string.upload_failed), R.drawable.face_sad);
            }
        });
    }

    public void setUploadCompleteCallback(Callback<String> callback){
        uploadCompleteCallback = callback;
    }

    /**
     * Copies the list into an array; a null list opens nothing.
     */
    public static void goFullImageActivity(Context context, ArrayList<String> filePathList, int startIndex){
        String[] filePathArray = null;

        if(filePathList != null){
            filePathArray = new String[filePathList.size()];
            for(int i = 0; i < filePathList.size();i++){
                filePathArray[i] = filePathList.get(i);
            }

            goFullImageActivity(context, filePathArray, startIndex, 0, 0, 1, 1);
        }
    }

    public static void goFullImageActivity(Context context, String[] filePathArray, int startIndex){
        goFullImageActivity(context, filePathArray, startIndex, 0, 0, 1, 1);
    }

    /**
     * Width and height of 1 with x and y of 0 are the defaults the shorter overloads pass; any
     * other size sets OPEN_IMAGE_WITH_ANIM for the viewer.
     */
    public static void goFullImageActivity(Context context, String[] filePathArray, int startIndex, int x, int y, int width, int height){

        Intent i = new Intent().setClass(context, MultiPhotoViewerActivity.class);

        i.putExtra("INITIAL_IMAGE_POSITION", startIndex);
        i.putExtra("IMAGE_FILE_PATH_ARRAY", filePathArray);
        i.putExtra("ORIGIN_H", height);
        i.putExtra("ORIGIN_W", width);
        i.putExtra("ORIGIN_X", x);
        i.putExtra("ORIGIN_Y", y);

        boolean openImageWithAnim = false;
        // For example 200 by 150 gives true, while 1 by 1 gives false whatever x and y are.
        if(width != 1 || height != 1)
            openImageWithAnim = true;

        i.putExtra("OPEN_IMAGE_WITH_ANIM", openImageWithAnim);

        context.startActivity(i);
    }

    public static void goFullImageActivity(Context context, String filePath, int x, int y, int width, int height){
        String[] filePathArray = { filePath };

        goFullImageActivity(context, filePathArray, 0, x, y, width, height);
    }

    public static void goFullImageActivity(Context context, String filePath){
        goFullImageActivity(context, filePath, 0, 0, 1, 1);
    }


    /******************** TAKE Image Action functions ********************/

    private static Intent getPickImageIntent() {
        return getPickImageIntent(null,false);
    }

    /**
     * ctx is read only when isMulti is true, which is why the no-argument overload may pass null;
     * the single-pick branch uses ACTION_OPEN_DOCUMENT from KitKat on and ACTION_GET_CONTENT
     * before.
     */
    private static Intent getPickImageIntent(Context ctx,boolean isMulti){

        // delete old image
        File oldFile = new File(Helper.INTERNAL_TEMP_IMAGE_PATH);
        oldFile.delete();

        Intent chooserIntent = new Intent();

        if(isMulti){
            chooserIntent.setClass(ctx, MultiPickerGalleryActivity.class);
        }else{

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                chooserIntent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                chooserIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }

            chooserIntent.setType("image/*");
        }

        return chooserIntent;
    }

    /**
     * The request code chosen here is what handleOnPhotoPickerResult switches on, so the two must
     * stay in step.
     */
    public static void startPickImageIntent(Activity act,boolean isMulti){
        Intent intent = getPickImageIntent(act,isMulti);
        if(isMulti){
            act.startActivityForResult(intent, CHOOSE_MULTI_REQUEST);
        }else{
            act.startActivityForResult(intent, GALLERY_INTENT_CALLED);
        }
    }

    public static void startPickImageIntent(Fragment frag,boolean isMulti){
        Intent intent = getPickImageIntent(frag.getActivity(), isMulti);
        if(isMulti){
            frag.startActivityForResult(intent, CHOOSE_MULTI_REQUEST);
        }else{
            frag.startActivityForResult(intent, GALLERY_INTENT_CALLED);
        }
    }



    /**
     * The old file is deleted first and the same path is passed as EXTRA_OUTPUT, so after
     * TAKE_PICTURE_REQUEST the new photo is read back from there.
     */
    private static Intent getTakePictureIntent() {
        // delete old image
        File oldFile = new File(Helper.getExternalTempImagePath());
        oldFile.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Helper.getExternalTempImagePath())));
        return intent;
    }

    public static void startTakePictureIntent(Activity act){
        act.startActivityForResult(getTakePictureIntent(), TAKE_PICTURE_REQUEST);
    }

    public static void startTakePictureIntent(Fragment frag){
        frag.startActivityForResult(getTakePictureIntent(), TAKE_PICTURE_REQUEST);
    }
}
