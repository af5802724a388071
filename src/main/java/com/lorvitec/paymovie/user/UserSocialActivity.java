/*
 * Lists the users for one social mode chosen by an intent extra, where each row is a UserRow that
 * opens that user's page. The adapter holds user IDs and resolves each one to a UserObject through
 * UserDataManager when a row is drawn. Cached IDs are shown at creation, then every onResume
 * requests a fresh list from APIManager and redraws. The empty-state view shows a progress bar
 * until the first successful fetch and a text message after it.
 */
package com.lorvitec.paymovie.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;

import java.util.ArrayList;

public class UserSocialActivity extends BaseActivity {
    ListView listView;
    ObjectAdapter<Integer> userAdapter;
    NoDataView noDataView;

    UserDataManager.SOCIAL_MODE mode;
    Boolean isFirstFetch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is a SOCIAL_MODE ordinal, and the first mode is used when it is absent.
        int modeID = getIntent().getExtras().getInt("INTEREST_MODE", 0);
        mode = UserDataManager.SOCIAL_MODE.values()[modeID];
        setTitle(mode.getTitle());
        setContentView(R.layout.list);
        listView = (ListView) findViewById(R.id.listView);
        noDataView = (NoDataView) findViewById(R.id.noDataView);

        userAdapter = new ObjectAdapter<Integer>(getActivity()) {

            @Override
            public View getView(int position, View rowView, ViewGroup parent) {

                // A recycled view is reused only when it is a UserRow; anything else is replaced
                // with a new row.
                if (rowView == null || !rowView.getClass().equals(UserRow.class))
                    rowView = new UserRow(UserSocialActivity.this);

                UserRow userRow = (UserRow)rowView;
                final UserObject userObject = UserDataManager.get().getUser(getItem(position));
                userRow.reloadUI(userObject);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserViewListener.goViewUser(UserSocialActivity.this.getActivity(), userObject.userID);
                    }
                });

                return rowView;
            }

        };
        // Starts with the IDs UserDataManager already holds for this mode, so the list is not
        // blank while the request runs.
        listView.setAdapter(userAdapter);
        userAdapter.setData(UserDataManager.get().getUserIDs(mode));
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchData();

        // Redraws with the cached data right away; the callback redraws again when the response
        // arrives.
        reloadUI();


    }

    private void fetchData() {
        APIManager.getSocialUserList(mode, new Callback<ArrayList<Integer>>() {

            @Override
            public void execute(ArrayList<Integer> data) {
                // A null result shows a toast and keeps the previous data, and isFirstFetch stays
                // true, so an empty list keeps showing the progress bar.
                if (data != null) {
                    isFirstFetch = false;
                    userAdapter.setData(data);
                } else {
                    FaceToast.showNetworkUnstableToast(UserSocialActivity.this.getActivity());
                }

                reloadUI();
            }
        }).silence().run(getActivity());
    }



    @Override
    public void reloadUI() {
        userAdapter.notifyDataSetChanged();

        // Emptiness is judged from UserDataManager's list for the mode, not from the adapter's
        // data.
        if (UserDataManager.get().getUserIDs(mode).isEmpty()) {
            if (isFirstFetch)
                noDataView.showProgressBar();
            else
                noDataView.showText();
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }
}
