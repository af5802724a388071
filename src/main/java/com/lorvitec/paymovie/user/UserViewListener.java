/*
 * Static helpers for moving from a user to another screen: viewing an avatar full-size, opening a
 * user's detail screen, or choosing how to change the profile picture. goViewUser uses the cached
 * UserObject when there is one and otherwise fetches the user first, opening the detail screen
 * only after a successful fetch.
 */
package com.lorvitec.paymovie.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.R;

public abstract class UserViewListener {

    public static void goViewUserPicture(Context context, final UserObject user) {
        PhotoHelper.goFullImageActivity(context, user.avatar);
    }

    public static void goViewUser(final Context context, final int userID) {
        UserObject user = UserDataManager.get().getUser(userID);
        // The logged-in user never gets a detail screen; the call returns without effect.
        if (user != null && user.isMe()) {
            // Viewing the currently logged in user is disabled
            return;
        }

        if (user == null) {
            // Cache miss: the detail screen opens only when the fetch reports true; a null or
            // false result shows the network toast instead.
            APIManager.getUserDetail(userID, new Callback<Boolean>() {
                @Override
                public void execute(Boolean data) {
                    boolean success = false;
                    if(data != null && data)
                        success = true;

                    if(success)
                    {
                        Intent intent = new Intent().setClass(context, UserDetailActivity.class);
                        // With CLEAR_TOP, activities above an existing UserDetailActivity in the
                        // task are finished instead of stacking on top of it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("userID", userID);
                        context.startActivity(intent);
                    }
                    else
                        FaceToast.showNetworkUnstableToast(context);
                }
            }).run(context);
        } else {
            Intent intent = new Intent().setClass(context, UserDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("userID", userID);
            context.startActivity(intent);
        }
    }

    public static void goViewUser(Context context, final UserObject user) {
        // Delegates by id, so the self and cache checks above still apply.
        goViewUser(context, user.userID);
    }

    public static void goEditPicture(final Activity context, final UserObject user) {
        String[] item = new String[]{
                context.getString(R.string.view),
                context.getString(R.string.photo_select_from_lib),
                context.getString(R.string.photo_take_shot),
                context.getString(R.string.cancel),
        };
        DialogHelper.showPickerDialog(context,
                item,
                new DialogHelper.OnItemClickListener() {
                    @Override
                    public void didClickOnItem(Context c, int index) {
                        // Indexes follow the item array: 0 views SelfUser's avatar, not the passed
                        // user's, 1 picks from the library, 2 opens the camera, and 3 (cancel)
                        // does nothing.
                        if (index == 0)
                            UserViewListener.goViewUserPicture(c, SelfUser.get());
                        else if (index == 1)
                            PhotoHelper.startPickImageIntent(context, false);
                        else if (index == 2)
                            PhotoHelper.startTakePictureIntent(context);
                    }
                });

    }
}
