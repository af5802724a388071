/*
 * Signs the user in with Facebook: the login button asks for email, profile and friends
 * permissions, and the registered callback, fed through onActivityResult, receives the access
 * token. It then fetches the user's profile and friends with a Graph "me" request and fills
 * SelfUser with ID, email, first and last name, screen name, gender, age and constellation. Those
 * values go to the app server through APIManager.loginWithFB. On success the user is saved,
 * several data lists are fetched in the background and RegisterInfoActivity opens.
 * Chinese2Pinyi.createTable is called in onCreate so that translateFirstName can turn non-Latin
 * first names into initials later.
 */
package com.lorvitec.paymovie.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.helper.Chinese2Pinyi;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.post.PostDataManager;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserObject;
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

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFacebookActivity extends BaseActivity {

    /**
     * Created in onCreate and fed every activity result, so the Facebook SDK can complete the
     * login callback registered there.
     */
    CallbackManager callbackManager;
    private Button loginButton;
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Chinese2Pinyi.createTable();
        setTitle(getString(R.string.system_login));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login);

        loginButton = (Button) findViewById(R.id.loginButton);

        // The SDK is initialised before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        accessToken = loginResult.getAccessToken();
                        Helper.logD("access token got.");
                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        Helper.logD("FB login complete");
                                        Helper.logD("FB response " + response);
                                        // With no profile object, login stops here: no toast is
                                        // shown and nothing is sent to the server.
                                        if(object == null){
                                            Helper.logE("object is null");
                                            return;
                                        }
                                        SelfUser.get().facebookID = object.optString("id");
                                        SelfUser.get().email = object.optString("email");
                                        // Underscores and hyphens become spaces, so "Mary-Jane
                                        // Smith" becomes "Mary Jane Smith" before the last name is
                                        // removed.
                                        String fullName = object.optString("name").replace("_", " ").replace("-", " ");
                                        String lastName = object.optString("last_name");
                                        // The first name is whatever is left after the last name
                                        // is cut out: "Mary Jane Smith" minus "Smith" gives "Mary
                                        // Jane ", which translateFirstName turns into "MJ".
                                        String firstName = fullName.replace(lastName, "");
                                        SelfUser.get().firstName = translateFirstName(firstName);
                                        SelfUser.get().lastName = lastName;
                                        SelfUser.get().screenName = translateScreenName(SelfUser.get().firstName, SelfUser.get().lastName);
                                        // Any gender value other than "female", including a
                                        // missing one, is stored as male.
                                        SelfUser.get().gender = object.optString("gender").equals("female") ? UserObject.GENDER_FEMALE : UserObject.GENDER_MALE;
                                        // The birthday is set to today's date in yyyy-MM-dd form,
                                        // and the constellation is then worked out from that
                                        // value.
                                        String birthdayString = Helper.formatDate("yyyy-MM-dd", Helper.getCurrentTimestamp());
                                        SelfUser.get().birthday = birthdayString;
                                        SelfUser.get().constellationUtil = UserObject.CONSTELLATION.calculateConstellation(SelfUser.get());
                                        SelfUser.get().constellation = SelfUser.get().constellationUtil.ordinal();
                                        SelfUser.get().age = 0;

                                        JSONObject temp = object.optJSONObject("age_range");
                                        if (temp != null) {
                                            // Only the lower bound of age_range is kept; without
                                            // age_range, age stays 0.
                                            SelfUser.get().age = temp.optInt("min");
                                        }

                                        JSONArray friendIDs = new JSONArray();
                                        try {
                                            // A missing "friends" object makes this throw
                                            // NullPointerException, and a missing "data" array
                                            // does the same at tempArray.length(); both are caught
                                            // below. Either way the ID list is left empty, or
                                            // partly filled if a later entry fails.
                                            JSONArray tempArray = object.optJSONObject("friends").optJSONArray("data");
                                            for (int i = 0; i < tempArray.length(); i++) {
                                                String friendID = tempArray.getJSONObject(i).optString("id");
                                                Helper.logD("get friendID " + friendID);
                                                friendIDs.put(friendID);
                                            }
                                        } catch (JSONException | NullPointerException e) {
                                            Helper.logE(e);
                                        }


                                        // Only a true result counts as success; a null or false
                                        // result leaves the user on this screen with a failure
                                        // toast.
                                        APITask task = APIManager.loginWithFB(SelfUser.get().facebookID, new com.lorvitec.core.tool.Callback<Boolean>() {
                                            @Override
                                            public void execute(Boolean data) {
                                                if(data != null && data){
                                                    SelfUser.get().saveSelfUser();
                                                    reloadData();
                                                    startActivity(new Intent(getActivity(), RegisterInfoActivity.class));
                                                    finish();
                                                }else{
                                                    FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                                                }
                                            }
                                        }).withParam("avatar", " ").withParam("screenName", SelfUser.get().screenName).withParam("fullName", fullName)
                                                .withParam("firstName", SelfUser.get().firstName).withParam("lastName", SelfUser.get().lastName);

                                        // friendIDs is only added when at least one ID was
                                        // collected, so an empty friends list sends no such
                                        // parameter.
                                        if (friendIDs.length() != 0) {
                                            task.withParam("friendIDs", friendIDs);
                                        }

                                        task.silence().run(getActivity());
                                    }

                                });

                        Bundle parameters = new Bundle();
                        parameters.putString(
                                "fields",
                                "friends, id, gender, first_name, last_name, link, locale, name, email, picture, age_range"
                        );


                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Helper.logD("FB LOGIN CANCEL");
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        // An authorization error with a token still cached logs the user out, so
                        // the next tap starts a fresh login; no toast is shown in this case.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        } else {
                            FaceToast.showFailedToast(getActivity(), getString(R.string.fail));
                            Helper.logE(exception);
                        }
                    }
                });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission list must include user_friends and email for the friends and
                // email fields of the Graph request to be filled.
                LoginManager.getInstance().logInWithReadPermissions(LoginFacebookActivity.this.getActivity(), Arrays.asList("email", "public_profile", "user_friends"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds "LastName I. I." from the last name and each char of the first name, uppercased; any
     * char outside A–Z becomes "?". For example, ("Smith", "MJ") builds "Smith M. J. " and then
     * drops the final space, giving "Smith M. J.". An empty first name gives just "Smith".
     */
    public String translateScreenName(String firstName, String lastName) {
        String set = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String screenName = lastName + " ";
        for (int i = 0; i < firstName.length(); i++) {
            String subString = firstName.substring(i, i + 1).toUpperCase();
            if (!set.contains(subString)) {
                subString = "?";
            }
            screenName = screenName + subString + ". ";
        }

        return screenName.substring(0, screenName.length() - 1);
    }

    /**
     * Splits a Latin-looking name on spaces and keeps the uppercased first char of each non-empty
     * part: "Mary Jane " gives "MJ". Other names go through Chinese2Pinyi instead, and a null
     * result from it gives "".
     */
    public String translateFirstName(String name) {
        String[] nameSpilt;
        String resultName = "";
        if (isProbablyLatin(name)) {
            nameSpilt = name.split(" ");
        } else {
            //解决中文问题
            while (!Chinese2Pinyi.tableReady) {

            }
            nameSpilt = Chinese2Pinyi.translate2Pinyi(name);
            Chinese2Pinyi.closeTable();
        }
        if (nameSpilt == null) {
            resultName = "";
        } else {
            for (String s : nameSpilt) {
                if (!s.isEmpty()) {
                    resultName += s.substring(0, 1).toUpperCase();
                }
            }
        }
        return resultName;
    }

    /**
     * @param s A string you want to check
     * @return true if it starts with a Latin letter, digit, underscore or hyphen, or is blank; false otherwise
     */
    public static boolean isProbablyLatin(String s) {
        // A blank string counts as Latin, so a blank first name takes the split path and gives an
        // empty result.
        if (!s.trim().isEmpty()) {
            String first = s.trim().substring(0, 1);
            String set = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
            return set.contains(first);
        }
        return true;
    }

    @Override
    public void reloadData() {
        // Each request is silent, has no callback and runs on its own. Messages are fetched from
        // ChatDataManager's last fetch time, and the user detail uses the userID that loginWithFB
        // has just set.
        APIManager.getMessages(ChatDataManager.get().lastGetMessageTime, null).silence().run();
        APIManager.getUserDetail(SelfUser.get().userID, null).silence().run();

        APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.MY_INTEREST, null).silence().run();
        APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.BLOCK, null).silence().run();

        APIManager.getPost(PostDataManager.POST_MODE.MY_INTEREST, true, null).silence().run();
        APIManager.getPost(PostDataManager.POST_MODE.SELF, true, null).silence().run();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Helper.logD("UserTabFragment onActivityResult");
        // Forwarding the result is what lets the LoginManager callback in onCreate fire; without
        // it the Facebook login would never finish.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
