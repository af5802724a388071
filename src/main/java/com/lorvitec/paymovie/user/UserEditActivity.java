/*
 * Lets the signed-in user edit their own profile and link a Facebook account. Every edit takes the
 * same path: a field on user is changed, reloadUI redraws all rows from user, and updateUserInfo
 * sends only the changed key to the server. Pickers change values in place; text fields and the
 * cover image are edited in other activities and return through onActivityResult, where they are
 * matched by request code. The two PhotoHelper instances report uploaded file names through their
 * callbacks. The Facebook login callback fills SelfUser from a Graph "me" request and saves it
 * locally once the server accepts the update.
 */
package com.lorvitec.paymovie.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.activity.EditTextAction;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.core.view.SquareImageView;
import com.lorvitec.helper.Chinese2Pinyi;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.self_info)
public class UserEditActivity extends BaseActivity {
    @ViewById(R.id.userFeaturedImageView)
    SquareImageView featuredImage;
    @ViewById(R.id.userAvatarImageView)
    UserAvatarView ivAvatar;

    @ViewById(R.id.editHeightTextView)
    TextView tvHight;
    @ViewById(R.id.editAboutMeTextView)
    TextView tvAboutMe;
    @ViewById(R.id.editSalaryTextView)
    TextView tvSalary;
    @ViewById(R.id.editCountyTextView)
    TextView tvCounty;
    @ViewById(R.id.editJobTextView)
    TextView tvJob;
    @ViewById(R.id.editRelationshipTextView)
    TextView tvRelationStatus;
    @ViewById(R.id.editSmokeTextView)
    TextView tvSmoke;

    @ViewById(R.id.myFBLoggingLayout)
    View fbLogging;
    @ViewById(R.id.myFBBindingLayout)
    View fbBinding;
    @ViewById(R.id.myFBSwitch)
    ImageView fbSwitch;

    /**
     * These values serve as request codes in onActivityResult, so they have to stay distinct from
     * EDIT_FEATURED_REQUEST and from each other.
     */
    public static final int EDIT_SCREEN_NAME_RESULT = 305;
    public static final int EDIT_ABOUT_ME_RESULT = 306;
    public static final int EDIT_LOCATE_RESULT = 307;
    public static final int EDIT_JOB_RESULT = 308;

    boolean hasUploadPhoto;
    PhotoHelper photoHelper;
    /**
     * Handles only the cover image; photoHelper handles the avatar, and each one reports to its
     * own callback.
     */
    PhotoHelper photoHelperFeatured;

    public static final int EDIT_FEATURED_REQUEST = 401;

    /**
     * Read once when the activity is built; every edit below changes this object and reloadUI
     * draws from it.
     */
    UserObject user = SelfUser.get();

    ArrayList<String> relationshipList = new ArrayList<String>();
    ArrayList<String> heightList = new ArrayList<String>();
    ArrayList<String> salaryList = new ArrayList<String>();
    ArrayList<String> smokeList = new ArrayList<String>();

    @AfterViews
    void init() {

        setTitle(getString(R.string.user_base_intro));

        // 取得所有picker的選單
        heightList = UserObject.getPickerList(UserObject.PICKER_TYPE.HEIGHT);
        relationshipList = UserObject.getPickerList(UserObject.PICKER_TYPE.RELATIONSHIP_STATUS);
        salaryList = UserObject.getPickerList(UserObject.PICKER_TYPE.SALARY);
        smokeList = UserObject.getPickerList(UserObject.PICKER_TYPE.SMOKE);

        //初始化圖片上傳器
        photoHelper = new PhotoHelper(this);
        // After an avatar upload, stores the returned file name on user, sends it as "avatar" and
        // redraws the screen.
        photoHelper.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String result) {
                ProgressUtil.hideProgressDialog();
                String pictureFileName = result;
                Helper.logD("get picture " + pictureFileName);
                user.avatar = pictureFileName;
                try {
                    JSONObject dataJSON = new JSONObject().put("avatar", pictureFileName);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                    Helper.logE(e);
                }
                reloadUI();
            }
        });

        photoHelperFeatured = new PhotoHelper(this);
        photoHelperFeatured.setUploadCompleteCallback(new Callback<String>() {
            @Override
            public void execute(String result) {
                ProgressUtil.hideProgressDialog();
                String pictureFileName = result;
                Helper.logD("get featuredImage " + pictureFileName);
                user.coverPhoto = pictureFileName;
                try {
                    JSONObject dataJSON = new JSONObject().put("coverPhoto", pictureFileName);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                    Helper.logE(e);
                }
                reloadUI();
            }
        });

        // The pinyin table is only needed by translateFirstName during a Facebook login, so it is
        // built only while no Facebook ID is linked.
        if(SelfUser.get().facebookID == null || SelfUser.get().facebookID.isEmpty()) {
            Chinese2Pinyi.createTable();        //初始化資料庫 在FB登入後用來變換screenName
        }

        // To use fb login button in this activity
        FacebookSdk.sdkInitialize(getActivity());

        // login manager
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    accessToken = loginResult.getAccessToken();
                    Helper.logD("access token got.");

                    GraphRequest request = GraphRequest.newMeRequest(accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    Helper.logD("FB login complete");
                                    Helper.logD("FB response " + response);
                                    if(object == null){
                                        Helper.logE("object is null");
                                        return;
                                    }

                                    // optString returns "" for a missing key, so absent Graph
                                    // fields become empty strings and throw no exception.
                                    SelfUser.get().facebookID = object.optString("id");
                                    SelfUser.get().email = object.optString("email");

                                    // For example, a name of "Mary-Jane Smith" with last_name
                                    // "Smith" gives fullName "Mary Jane Smith" and firstName "Mary
                                    // Jane ", which translateFirstName turns into "MJ" and
                                    // translateScreenName into "Smith M. J.".
                                    String fullName = object.optString("name").replace("_", " ").replace("-", " ");
                                    String lastName = object.optString("last_name");
                                    String firstName = fullName.replace(lastName, "");

                                    SelfUser.get().firstName = translateFirstName(firstName);
                                    SelfUser.get().lastName = lastName;
                                    SelfUser.get().screenName = translateScreenName(SelfUser.get().firstName, SelfUser.get().lastName);

                                    // Any gender value other than "female", including a missing
                                    // one, is stored as male.
                                    SelfUser.get().gender = object.optString("gender").equals("female") ? UserObject.GENDER_FEMALE : UserObject.GENDER_MALE;

                                    JSONObject temp = object.optJSONObject("age_range");
                                    if(temp != null){
                                        // Only the lower bound of the age range is kept as the
                                        // age.
                                        SelfUser.get().age = temp.optInt("min");
                                    }

                                    JSONArray friendIDs = new JSONArray();
                                    try {
                                        // When there is no "friends" object, optJSONObject returns
                                        // null and the resulting NullPointerException is caught,
                                        // so friendIDs stays empty or keeps the IDs read before
                                        // the failure.
                                        JSONArray tempArray = object.optJSONObject("friends").optJSONArray("data");
                                        for(int i = 0; i < tempArray.length(); i++){
                                            String friendID = tempArray.getJSONObject(i).optString("id");
                                            Helper.logD("get friendID " + friendID);
                                            friendIDs.put(friendID);
                                        }
                                    } catch (JSONException | NullPointerException e){
                                        Helper.logE(e);
                                    }

                                    // The profile fields go in as task params on an empty JSON
                                    // body. A null or false result counts as failure and shows a
                                    // toast; only on success is SelfUser saved locally and the
                                    // screen redrawn.
                                    APITask task = APIManager.updateUserInfoAction(new JSONObject(), new Callback<Boolean>() {
                                        @Override
                                        public void execute(Boolean result) {
                                            if (result != null ? result : false) {
                                                SelfUser.get().saveSelfUser();
                                                reloadUI();
                                            } else {
                                                FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                                            }
                                        }
                                    })
                                            .withParam("facebookID", SelfUser.get().facebookID)
                                            .withParam("screenName", SelfUser.get().screenName)
                                            .withParam("fullName", fullName)
                                            .withParam("firstName", SelfUser.get().firstName)
                                            .withParam("lastName", SelfUser.get().lastName)
                                            .withParam("gender", SelfUser.get().gender)
                                            .withParam("email", SelfUser.get().email);

                                    // friendIDs is sent only when at least one ID was read.
                                    if(friendIDs.length() != 0)
                                        task.withParam("friendIDs", friendIDs);
                                    task.silence().run(getActivity());

                                }
                            });
                    Bundle parameters = new Bundle();
                    // Requests the "friends" and "age_range" fields that the callback above reads,
                    // together with the basic profile fields.
                    parameters.putString("fields", "friends, id, gender, first_name, last_name, link, locale, name, email, picture, age_range");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    Helper.logD("FB LOGIN CANCEL");
                }

                @Override
                public void onError(FacebookException exception) {
                    // On an authorization error any current token is logged out, without a toast;
                    // other errors show a failure toast and are logged.
                    if (exception instanceof FacebookAuthorizationException) {
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                        }
                    } else {
                        // handle other exceptions
                        FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                        Helper.logE(exception);
                    }
                }
            });

        reloadUI();
    }

    // edit pictures
    @Click(R.id.userAvatarImageView)
    void editAvatar() {
        UserViewListener.goEditPicture(getActivity(), user);
    }

    @Click(R.id.userFeaturedImageView)
    void editFeatured() {
        // Removes any image left at the temp path before a new one is picked.
        new File(Helper.INTERNAL_TEMP_IMAGE_PATH).delete();

        Intent intent = new Intent();
        // Before KitKat the generic content picker is used; from KitKat on, the document picker is
        // used with CATEGORY_OPENABLE, so only items that can be opened as a stream are offered.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");

        // The chosen image returns to onActivityResult as EDIT_FEATURED_REQUEST, where
        // photoHelperFeatured saves and uploads it.
        startActivityForResult(intent, EDIT_FEATURED_REQUEST);
    }

    //FB
    CallbackManager callbackManager;
    private AccessToken accessToken;

    @Click(R.id.myFBLoggingLayout)
    void loggingFB(){
        // The login result comes back through onActivityResult, which forwards it to
        // callbackManager and so to the callback registered in init.
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("email", "public_profile", "user_friends"));
    }

    @Click(R.id.myFBBindingLayout)
    void bindingFB(){
        // Toggles between 1 and 0; any value other than 1 becomes 1. The new value is saved
        // locally before it is sent.
        if(SelfUser.get().canOpenFacebookPage == 1){
            SelfUser.get().canOpenFacebookPage = 0;
        } else {
            SelfUser.get().canOpenFacebookPage = 1;
        }

        SelfUser.get().saveSelfUser();
        try {
            JSONObject obj = new JSONObject().put("canOpenFacebookPage", SelfUser.get().canOpenFacebookPage);
            updateUserInfo(obj);
        } catch (JSONException e) {
            Helper.logE(e);
        }

        reloadUI();
    }

    // for Picker
    @Click(R.id.editHeightLayout)
    void editHeight() {
        DialogHelper.showPickerDialog(UserEditActivity.this, heightList, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context context, int which) {
                // Index 0 means unfilled and is stored as 0; index n is stored as n + 139 cm, so 1
                // gives 140 and 41 gives 180.
                int newHeight = which > 0 ? which + 139 : 0;
                try {
                    user.height = newHeight;
                    reloadUI();
                    JSONObject dataJSON = new JSONObject().put("height", newHeight);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                }
            }
        });
    }

    // for EditText
    @Click(R.id.editAboutMeLayout)
    void editAboutMe() {
        // The edited text returns in onActivityResult under EDIT_ABOUT_ME_RESULT; an empty result
        // is allowed and clears the field.
        new EditTextAction().canEmpty(true)
                .title(getString(R.string.editProfileVC_cellTitle_aboutMe))
                .text(user.aboutMe).resultCode(EDIT_ABOUT_ME_RESULT).length(400).execute(getActivity());
    }

    @Click(R.id.editRelationshipLayout)
    void editRelation() {
        DialogHelper.showPickerDialog(getActivity(), relationshipList, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context context, int which) {
                // The picker index is stored directly; getRelationshipString maps it back to text
                // in reloadUI.
                int newValue = which;
                try {
                    user.relationship = newValue;
                    reloadUI();
                    JSONObject dataJSON = new JSONObject().put("relationship", newValue);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                }
            }
        });
    }

    @Click(R.id.editSalaryLayout)
    void editSalary() {
        DialogHelper.showPickerDialog(getActivity(), salaryList, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context context, int which) {
                int newValue = which;
                try {
                    user.salary = newValue;
                    reloadUI();
                    JSONObject dataJSON = new JSONObject().put("salary", newValue);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                }
            }
        });
    }

    @Click(R.id.editSmokeLayout)
    void editSmoke() {
        DialogHelper.showPickerDialog(getActivity(), smokeList, new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context context, int which) {
                int newValue = which;
                try {
                    user.smoke = newValue;
                    reloadUI();
                    JSONObject dataJSON = new JSONObject().put("smoke", newValue);
                    updateUserInfo(dataJSON);
                } catch (JSONException e) {
                }
            }
        });
    }

    @Click(R.id.editCountyLayout)
    void editCounty() {
        // Like editJob, a single-line editor whose result is stored as user.residence when it
        // returns with EDIT_LOCATE_RESULT.
        new EditTextAction().canEmpty(true).title(getString(R.string.editProfileVC_cellTitle_location)).
                text(user.residence).resultCode(EDIT_LOCATE_RESULT).singleLine().execute(getActivity());
    }

    @Click(R.id.editJobLayout)
    void editJob() {
        new EditTextAction().canEmpty(true).title(getString(R.string.editProfileVC_cellTitle_career)).
                text(user.career).resultCode(EDIT_JOB_RESULT).singleLine().execute(getActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.normal_menu, menu);
        // Inflates the shared menu but hides its first item on this screen.
        menu.getItem(0).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reloadUI() {

        // Redraws every row from user, so an edit only has to change user and call this method.
        featuredImage.loadImage(user.coverPhoto);

        ivAvatar.reloadUI(user.avatar, hasUploadPhoto);

        // 身高
        int height = user.height;
        // A height of 0 is the unfilled value set by index 0 of the height picker.
        if (height == 0) {
            tvHight.setText(getString(R.string.system_unfilled));
        } else {
            tvHight.setText(height + " cm");
        }

        // 關於我
        tvAboutMe.setText((user.aboutMe != null && !user.aboutMe.isEmpty()) ? user.aboutMe : getString(R.string.system_unfilled));

        // 收入
        tvSalary.setText(user.getSalaryString());

        // 居住地
        tvCounty.setText((user.residence != null && !user.residence.isEmpty()) ? user.residence : getString(R.string.system_unfilled));

        // 職業
        tvJob.setText((user.career != null && !user.career.isEmpty()) ? user.career : getString(R.string.system_unfilled));

        // 感情狀況
        tvRelationStatus.setText(user.getRelationshipString());

        // 是否抽菸
        tvSmoke.setText(user.getSmokeString());

        // FB開關
        Helper.logD("facebookID" + user.facebookID);
        // Without a linked Facebook ID the login row is shown; with one, the binding row is shown
        // and its switch image follows canOpenFacebookPage.
        if(user.facebookID == null || user.facebookID.isEmpty()){
            fbLogging.setVisibility(View.VISIBLE);
            fbBinding.setVisibility(View.GONE);
        } else {
            fbBinding.setVisibility(View.VISIBLE);
            fbLogging.setVisibility(View.GONE);

            if(user.canOpenFacebookPage == 1){
                fbSwitch.setImageResource(R.drawable.switch_on);
            } else {
                fbSwitch.setImageResource(R.drawable.switch_off);
            }
        }
    }

    private void updateUserInfo(JSONObject newParams) {
        try {
            // A userID key is overwritten with the signed-in user's ID only when it is already
            // present; no userID is ever added here.
            if (newParams.has("userID")) {
                newParams.put("userID", SelfUser.get().getID());
            }
        } catch (JSONException e) {
            Helper.logE(e);
        }

        // The screen is redrawn after every reply, whether the update succeeded or not.
        APIManager.updateUserInfoAction(newParams, new Callback<Boolean>() {
            @Override
            public void execute(Boolean result) {
                if (result != null ? result : false) {
                }
                reloadUI();
            }
        }).run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_OK are handled; a cancelled editor or picker changes nothing.
        if(resultCode == Activity.RESULT_OK){
            callbackManager.onActivityResult(requestCode, resultCode, data);
            photoHelper.handleOnPhotoPickerResult(requestCode, data);

            Helper.logD("get request Code " + requestCode);

            String result = "";
            JSONObject dataJSON = new JSONObject();
            // Editors return their text in the "DATA" extra. When the extras are absent (the camera
            // returns no data at all), the result stays an empty string.
            Bundle bundle = data != null ? data.getExtras() : null;
            // The editors return their text in the "DATA" extra; without extras, result stays an
            // empty string.
            if (bundle != null) {
                result = bundle.getString("DATA", "");
            }

            try {
                // A request code that no case matches leaves dataJSON empty, and that empty object
                // is still passed to updateUserInfo.
                switch (requestCode) {
                    case EDIT_SCREEN_NAME_RESULT:
                        // The last-edit timestamp is stored only when the name actually changed,
                        // but the name is sent in both cases.
                        if (!user.screenName.equals(result)) {
                            user.screenName = result;
                            Helper.setPreference("LAST_EDIT_NAME_TIME", Helper.getCurrentTimestamp());
                        }
                        dataJSON.put("screenName", result);
                        break;
                    case EDIT_ABOUT_ME_RESULT:
                        user.aboutMe = result;
                        dataJSON.put("aboutMe", result);
                        break;
                    case EDIT_LOCATE_RESULT:
                        user.residence = result;
                        dataJSON.put("residence", result);
                        break;
                    case EDIT_JOB_RESULT:
                        user.career = result;
                        dataJSON.put("career", result);
                        break;
                    case EDIT_FEATURED_REQUEST:
                        // The picked URI is turned into a file path, saved by photoHelperFeatured
                        // and uploaded; the upload callback sets coverPhoto and sends it.
                        if(data.getData() != null){
                            Uri imageUri = data.getData();
                            String filePath = Helper.getRealPathFromURI(imageUri, getActivity());
                            String fileName = photoHelperFeatured.saveBitmap(filePath);
                            photoHelperFeatured.beginUpload(fileName);
                        } else {
                            Helper.logE("Pick Image Error!");
                        }
                        break;
                }

                // Redraws before the update is sent, so the new value is on screen before the
                // server replies.
                reloadUI();
                updateUserInfo(dataJSON);
            } catch (JSONException e) {
                Helper.logE(e);
            }
        }
    }


    /**
     * Builds the last name followed by each first-name character as an initial with ". ", and
     * turns any character outside A–Z into "?". For example, ("MJ", "Smith") gives "Smith M. J. ",
     * and the final substring cuts the trailing space. An empty first name gives "Smith".
     */
    public String translateScreenName(String firstName, String lastName){
        String set = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String screenName = lastName + " ";
        for(int i = 0; i < firstName.length(); i++){
            String subString = firstName.substring(i, i + 1).toUpperCase();
            if(!set.contains(subString)){
                subString = "?";
            }
            screenName += subString + ". ";
        }
        return screenName.substring(0, screenName.length() - 1);
    }

    /**
     * This returns the uppercase first letter of each name part. For example, "John Paul" gives
     * "JP". Names that isProbablyLatin rejects are split by Chinese2Pinyi, and a null split gives
     * "".
     */
    public String translateFirstName(String name){
        String resultName = "";
        String[] nameSpilt;
        if(isProbablyLatin(name)){
            nameSpilt = name.split(" ");
        } else {
            // Waits until Chinese2Pinyi.tableReady is set, then closes the table after this one
            // translation.
            while (!Chinese2Pinyi.tableReady){}
            nameSpilt = Chinese2Pinyi.translate2Pinyi(name);
            Chinese2Pinyi.closeTable();
        }
        if(nameSpilt == null){
            resultName = "";
        } else {
            for (String s : nameSpilt) {
                // empty parts come from leading or repeated spaces and have no initial
                if (s.isEmpty()) {
                    continue;
                }
                resultName += s.substring(0, 1).toUpperCase();
            }
        }
        return resultName;
    }

    /**
     * Checks only the first non-blank character against ASCII letters, digits, "_" and "-". For
     * example, "  Anna" gives true. An empty or all-blank string also counts as Latin.
     */
    public static boolean isProbablyLatin(String s) {
        boolean result = true;
        if(!s.trim().isEmpty()) {
            String first = s.trim().substring(0, 1);
            String set = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
            result = set.contains(first);
        }
        return result;
    }
}
