/*
 * One list row for a wish. It shows the text, preferred time, comment count, the owner's avatar
 * and the distance, and it offers chat, comment or edit actions depending on whose wish it is.
 * reloadUI binds a WishObject and must run before any button is tapped, since every click handler
 * reads wishObject. Chatting with a locked owner costs points: after confirmation the balance is
 * reduced and saved locally, then sent to the server, and only in that call's callback is the wish
 * marked unlocked and the unlock request made, after which the chat opens. Deletion refreshes the
 * ActivityHolder set by the host.
 */
package com.lorvitec.paymovie.wish;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.LocationHelper;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.dialog.PickerDialog;
import com.lorvitec.dialog.YesNoDialog;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.CommentActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.chat.ChatActivity;
import com.lorvitec.paymovie.user.PurchasePointActivity;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserViewListener;

public class WishRow extends RelativeLayout {
    private TextView distanceTextView;
    private TextView prefreTimeTextView;
    private TextView titleTextView;
    private UserAvatarView headImageView;
    public View btnChat;
    public ImageView btnChatImage;
    public View btnComment;
    public TextView commentText;
    public View btnEdit;
    public WishObject wishObject;
    /**
     * Host that is notified after a delete; the edit action also casts it to WishTabFragment, so
     * it must be one for editing to work.
     */
    ActivityHolder activityHolder;
    /**
     * Points spent to unlock chat with one wish owner.
     */
    public final static int CHAT_UNLOCK_COST = 30;
    /**
     * Owner ID captured so the avatar click listener can open that user.
     */
    int userID = 0;

    public WishRow(Context context) {
        super(context);
        init();
    }

    public WishRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WishRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors end here, inflating wish_row into this layout and wiring the
     * listeners once; the listeners read wishObject when clicked, not when they are set.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.wish_row, this);
        headImageView = (UserAvatarView) findViewById(R.id.wishRowUSerHadImageView);
        titleTextView = (TextView) findViewById(R.id.wishRowTitleTextView);
        prefreTimeTextView = (TextView) findViewById(R.id.wishRowPreferTimeTextView);
        distanceTextView = (TextView) findViewById(R.id.wishRowDistanceTextView);
        btnChatImage = (ImageView) findViewById(R.id.wishRowChatImage);
        btnComment = findViewById(R.id.wishRowCommentLayout);
        commentText = (TextView) findViewById(R.id.wishRowCommentText);
        btnChat = findViewById(R.id.wishRowChatLayout);
        btnEdit = findViewById(R.id.wishRowEditLayout);
        btnChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the login check passes.
                if (SelfUser.get().checkLoginCompleted(getContext())) {

                    // An owner who is already unlocked opens the chat right away, with their user
                    // ID passed as the extra.
                    if(wishObject.isChatUnlock()){
                        getContext().startActivity(new Intent().setClass(getContext(), ChatActivity.class)
                                .putExtra("userID", wishObject.userID));
                        return;
                    }

                    new YesNoDialog(getContext()).message(Helper.getString(R.string.unlock_chat)).onOkListener(new Callback<Void>() {
                        @Override
                        public void execute(Void data) {

                            // With too few points the user is offered the purchase screen instead.
                            // For example, 25 points against a cost of 30 stops here, while 40
                            // continues and leaves 10.
                            if(SelfUser.get().point < CHAT_UNLOCK_COST) {
                                new YesNoDialog(getContext()).message(Helper.getString(R.string.purchase_coin))
                                        .onOkListener(new Callback<Void>() {
                                            @Override
                                            public void execute(Void data) {
                                                getContext().startActivity(new Intent().setClass(getContext(), PurchasePointActivity.class));
                                            }
                                        }).show();
                                return;
                            }
                            ProgressUtil.showProgressDialog(getContext());
                            // Points are deducted and saved before the server call, and the new
                            // balance is sent as the point parameter.
                            SelfUser.get().point -= CHAT_UNLOCK_COST;
                            SelfUser.get().saveSelfUser();
                            APIManager.updateUserInfoAction(new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean data1) {
                                    // Marks this wish unlocked in memory so that isChatUnlock and
                                    // the row icon change; the progress dialog is hidden only
                                    // after the unlock request returns.
                                    wishObject.setChatUnlock(1);
                                    APIManager.unlockChatUser(wishObject.userID, new Callback<Void>() {
                                        @Override
                                        public void execute(Void data2) {
                                            ProgressUtil.hideProgressDialog();
                                            getContext().startActivity(new Intent().setClass(getContext(), ChatActivity.class)
                                                    .putExtra("userID", wishObject.userID));
                                        }
                                    }).silence().run(getContext());
                                }
                            }).withParam("point",SelfUser.get().point).silence().run(getContext());
                        }
                    }).show();
                }
            }
        });

        btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment screen receives the WISH type ordinal and the wish ID, which
                // together identify what is being commented on.
                getContext().startActivity(new Intent().setClass(getContext(), CommentActivity.class)
                        .putExtra("type", CommentActivity.COMMENT_TYPE.WISH.ordinal())
                        .putExtra("typeID", wishObject.wishID));
            }
        });

        btnEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new PickerDialog()
                        .addItem(Helper.getString(R.string.edit), new Callback<Void>() {
                            @Override
                            public void execute(Void data1) {
                                // Opens the publish screen for a result through the host fragment;
                                // that screen edits the draft from WishDataManager.getMyWish, not
                                // an object passed from this row.
                                WishPublishActivity_.intent((WishTabFragment) activityHolder).startForResult(WishPublishActivity.CHANGE_WISH_CODE);
                            }
                        })
                        .addItem(Helper.getString(R.string.delete), new Callback<Void>() {
                            @Override
                            public void execute(Void data1) {
                                deleteWish();
                            }
                        })
                        .show(getContext());

            }
        });
    }

    public void setActivityHolder(ActivityHolder ah) {
        activityHolder = ah;
    }

    /**
     * Asks for confirmation, then deletes on the server. Only a non-null true reply removes the
     * wish from WishDataManager; any other reply shows a network toast.
     */
    private void deleteWish(){
        new YesNoDialog(getContext()).title(Helper.getString(R.string.delete))
                .message(Helper.getString(R.string.system_sure_to_delete))
                .onOkListener(new Callback<Void>() {
                    @Override
                    public void execute(Void data) {
                        APIManager.deleteWishAction(wishObject.wishID, new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean data) {
                                boolean success = data != null && data ? true : false;
                                if(success){
                                    WishDataManager.get().deleteWish(wishObject.wishID);
                                }else{
                                    FaceToast.showNetworkUnstableToast(getContext());
                                }
                                // When a host is set, it is reloaded after both success and
                                // failure.
                                if(activityHolder != null) {
                                    activityHolder.reloadUI();
                                    activityHolder.reloadData();
                                }
                            }
                        }).run(getContext());
                    }
                }).show();
    }

    /**
     * Binding null leaves every view as it was.
     */
    public void reloadUI(WishObject wishData) {
        wishObject = wishData;
        if (wishObject != null) {
            titleTextView.setText(wishObject.content);
            prefreTimeTextView.setText(wishObject.getPreferTime().toString());
            commentText.setText(Helper.getString(R.string.comment_count, wishObject.commentCount));

            // Without an owner, the avatar, distance and button views are not updated and keep
            // whatever they showed before.
            if(wishData.user == null) {
                Helper.logE("user is null in WishRow");
                return;
            }
            userID = wishData.user.userID;
            headImageView.reloadUI(wishData.user.avatar);
            headImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserViewListener.goViewUser(getContext(),userID);
                }
            });

            String distancePair = "";
            double distance = 0.0;
            // Distance is shown only with location permission and all four coordinates nonzero,
            // since 0.0 is taken as unknown; otherwise the text is empty.
            if(LocationHelper.wasAllowLocate()){
                if(SelfUser.get().latitude != 0.0 && SelfUser.get().longitude != 0.0
                        && wishObject.user.latitude != 0.0 && wishObject.user.longitude != 0.0
                        ) {
                    // For the user's own wish the distance stays 0 and is shown as 0 m.
                    if (!wishObject.isMine()) {
                        distance = LocationHelper.calculateDistanceFromHere(
                                wishObject.user.latitude, wishObject.user.longitude);
                    }

                    // For example, 850.4 gives 850 m, 1234 gives 1.2 km and 150000 gives 150 km,
                    // while 999.6 shows as 1000 m because the check runs before rounding.
                    if (distance < 1000) {
                        distancePair += String.format("%d m", Math.round(distance));
                    } else {
                        if (distance < 1000 * 100)
                            distancePair += String.format("%.1f km", distance / 1000);
                        else
                            distancePair += String.format("%d km", Math.round(distance / 1000));
                    }
                }
            }
            distanceTextView.setText(distancePair);

            // Own wishes show the edit button in place of the chat button.
            if (wishObject.isMine()) {
                btnChat.setVisibility(GONE);
                btnEdit.setVisibility(VISIBLE);
            } else {
                btnChat.setVisibility(VISIBLE);
                btnEdit.setVisibility(GONE);
            }

            // The chat icon shows a lock until isChatUnlock holds.
            if(wishObject.isChatUnlock())
                btnChatImage.setImageResource(R.drawable.icon_chat);
            else
                btnChatImage.setImageResource(R.drawable.icon_lock);
        }
    }

    /**
     * Implemented by the host that lists the rows, so that a deletion can redraw and refetch the
     * list.
     */
    interface ActivityHolder {
        public void reloadUI();
        public void reloadData();

    }
}
