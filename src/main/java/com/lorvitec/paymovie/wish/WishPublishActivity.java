/*
 * Screen for writing or editing the signed-in user's wish. It edits the shared draft from
 * WishDataManager.getMyWish directly, so typed text and the chosen time land on that object as
 * they happen. Tapping the weekday or weekend tab stores the choice and redraws both tabs.
 * Publishing checks the network, the text and the time before sending the wish through APIManager;
 * on success the wish is added to WishDataManager, RESULT_OK is set and the screen closes.
 */
package com.lorvitec.paymovie.wish;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.APITask;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.wish_publish)
public class WishPublishActivity extends BaseActivity {
    /**
     * Request code that WishRow's edit action passes when it starts this screen for a result.
     */
    public final static int CHANGE_WISH_CODE = 9;

    WishObject wishObject;
    @ViewById(R.id.wishTitle)
    EditText etTitle;
    @ViewById(R.id.wishTimeWeekday)
    TextView tvWeekday;
    @ViewById(R.id.wishTimeWeekend)
    TextView tvWeekend;
    /**
     * Runs after the annotated views are bound, so etTitle and both tab views are non-null here.
     */
    @AfterViews
    void init() {
        WishDataManager wishDataManager = WishDataManager.get();
        wishObject = wishDataManager.getMyWish();
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies every edit into the draft; the setText call in reloadUI also fires this
                // listener and writes the same content back.
                String text = etTitle.getText().toString();
                wishObject.content = text;
            }
        });
        reloadUI();
    }

    /**
     * The selected tab shows white text on orange, and an unselected one shows black on light
     * gray.
     */
    private void timeViewSelect(TextView v, boolean on){
        if(on) {
            v.setTextColor(Helper.getColor( R.color.white));
            v.setBackgroundColor(Helper.getColor(R.color.orange));
        }else{
            v.setTextColor(Helper.getColor(R.color.black));
            v.setBackgroundColor(Helper.getColor(R.color.light_gray));
        }
    }
    @Click(R.id.wishTimeWeekday)
    void onWeekday(){
        wishObject.setPreferTime(WishObject.WISH_TIME.WEEKDAY);
        reloadUI();
    }
    @Click(R.id.wishTimeWeekend)
    void onWeekend(){
        wishObject.setPreferTime(WishObject.WISH_TIME.WEEKEND);
        reloadUI();
    }

    @Override
    public void reloadUI() {
        etTitle.setText(wishObject.content);
        // With preferTime 1 or 2 exactly one tab is highlighted; with 0 neither is.
        timeViewSelect(tvWeekday, wishObject.isPreferTime(WishObject.WISH_TIME.WEEKDAY));
        timeViewSelect(tvWeekend, wishObject.isPreferTime(WishObject.WISH_TIME.WEEKEND));
    }
    @Click(R.id.wishPublish)
    void publishWish() {
        if(!Helper.isNetworkAvailable()){
            FaceToast.showNetworkUnstableToast(getActivity());
            return;
        }
        String text = etTitle.getText().toString();
        if (text.isEmpty()) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }

        // A value of 0 means no tab was chosen, and it gets the same empty-field toast as missing
        // text.
        if (wishObject.preferTime == 0) {
            FaceToast.showNoticeToast(getActivity(), getString(R.string.can_not_be_empty));
            return;
        }
        wishObject.content = text;
        SelfUser.get().saveSelfUser();
        APIManager.addWishAction(wishObject, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                boolean success = APITask.isSuccess(data);
                if (success) {
                    // The wish is cached only after the server accepts it, and caching also
                    // updates the own-wish state when the wish belongs to the signed-in user.
                    WishDataManager.get().addWish(wishObject);
                    FaceToast.showCompleteToast(getActivity());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    FaceToast.showNetworkUnstableToast(getActivity());
                }
            }
        }).run(getActivity());
    }

}
