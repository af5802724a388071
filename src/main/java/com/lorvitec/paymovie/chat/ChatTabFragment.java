/*
 * Shows the chat tab, where an inner two-tab bar switches one list between notifications and
 * message threads. The selected tab sets the layout field, and that field drives everything: which
 * rows getView builds, which data reloadData fetches and which list reloadUI hands to the adapter.
 * The data itself lives outside the fragment, in ChatDataManager for threads and in SelfUser for
 * notifications and their badge; network callbacks write there and then call reloadUI, which
 * redraws only while the fragment is attached and visible. Pull-to-refresh, tab changes and local
 * broadcasts received between onResume and onPause all go through reloadData. Badges on the inner
 * tab bar and on the home tab bar are recomputed at the end of each reloadUI.
 */
package com.lorvitec.paymovie.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FaceToast;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.core.tool.ProgressUtil;
import com.lorvitec.core.view.EmptyView;
import com.lorvitec.core.view.NoDataView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.BaseTabFragment;
import com.lorvitec.paymovie.DialogHelper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TabBar;
import com.lorvitec.paymovie.TabButtonInterface;
import com.lorvitec.paymovie.TabTextButton_;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

public class ChatTabFragment extends BaseTabFragment{

    TabBar chatTabBar;
    PtrClassicFrameLayout pullToRefresh;
    ListView listView;
    NoDataView noDataView;
    ObjectAdapter adapter;

    /**
     * Number of per-thread requests still pending in readAllChatAction or deleteAllChatAction;
     * each callback decrements it, and the one that brings it to 0 closes the progress dialog.
     * Both actions share this field.
     */
    int count;

    /**
     * Overwritten in onCreateView from the saved tab before any data is loaded.
     */
    CHAT_LAYOUT layout = CHAT_LAYOUT.MESSAGE;
    /**
     * The constant order must match the order of tabs added to chatTabBar, since a tab index is
     * used directly as an ordinal: tab 0 is NOTIFICATION and tab 1 is MESSAGE.
     */
    enum CHAT_LAYOUT{
        NOTIFICATION,
        MESSAGE
    }

    /**
     * Replaced in onCreateView by the list ChatDataManager returns; fetchUser and the bulk read
     * and delete actions walk this reference, while reloadUI reads ChatDataManager afresh.
     */
    ArrayList<ChatThreadObject> allChatThreads = new ArrayList<>();
    /**
     * Set in onCreateView to the SelfUser.notifications reference, so clearing that list in
     * fetchNotifaction empties this one too, as long as the field still holds the same object.
     */
    ArrayList<NotificationObject> allSocialThreads = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        noDataView = (NoDataView) view.findViewById(R.id.noDataView);
        chatTabBar = (TabBar) view.findViewById(R.id.chatTabBar);
        chatTabBar.addTab(TabTextButton_.build(getActivity()).title(getString(R.string.chat_tab_notifaction)))
                .addTab(TabTextButton_.build(getActivity()).title(getString(R.string.chat_tab_message)))
                .setListener(new TabBar.TabBarListener() {
                    @Override
                    public void onTabChange(int newId, int oldId) {
                        // Maps the new tab index onto the enum, then loads the matching data; for
                        // example, tapping the second tab gives index 1, which is MESSAGE.
                        layout = CHAT_LAYOUT.values()[newId];
                        reloadData();
                    }

                    @Override
                    public void onBadgeChange(TabButtonInterface tvBadge, int badgeCount) {
                    }
                })
                .setStyle(new TabBar.TabButtonStyle() {
                    @Override
                    public void onSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.orange));
                    }

                    @Override
                    public void offSelect(int id, TabButtonInterface button) {
                        button.getTextView().setTextColor(Helper.getColor(R.color.text_light));
                    }
                });

        // Persists the selected tab under this key, so getLastTabID can return it the next time
        // the view is created; with nothing saved it falls back to 0, which is NOTIFICATION.
        chatTabBar.saveWith("CHAT_TAB");
        chatTabBar.setCurrentTabID(chatTabBar.getLastTabID(0));
        // Sets layout from the restored tab, so the reloadData call at the end of this method
        // fetches and shows the list for that tab.
        layout = CHAT_LAYOUT.values()[chatTabBar.getCurrentTabID()];


        pullToRefresh = (PtrClassicFrameLayout) view.findViewById(R.id.pullToRefresh);
        // While a refresh is running, touches are held by the refresh layout so the list cannot be
        // scrolled or pulled again.
        pullToRefresh.setInterceptEventWhileWorking(true);

        listView = (ListView) view.findViewById(R.id.listView);


        // A horizontal swipe is not taken as a pull-down.
        pullToRefresh.disableWhenHorizontalMove(true);
        pullToRefresh.setLastUpdateTimeRelateObject(getActivity());

        pullToRefresh.setPtrHandler(new PtrHandler()
        {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // reloadData ends in reloadUI, and reloadUI calls refreshComplete, which closes
                // the refresh header.
                reloadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                // Allows the pull only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        adapter = new ObjectAdapter(getActivity())
        {
            @Override
            public View getView(int position, View rowView, ViewGroup parent)
            {
                // One adapter serves both tabs; the current layout decides what kind of row is
                // built, so after a tab change the items and the row type switch together.
                switch (layout) {
                    case MESSAGE:
                        ChatThreadRow chatRow;
                        // A recycled view may come from the other tab, so it is reused only when
                        // it is already a ChatThreadRow; otherwise a new row is created.
                        if (rowView != null && rowView instanceof ChatThreadRow) {
                            chatRow = (ChatThreadRow) rowView;
                        } else {
                            rowView = new ChatThreadRow(getActivity());
                            chatRow = (ChatThreadRow) rowView;
                        }
                        Object object;
                        object = getItem(position);
                        if (object != null && object instanceof ChatThreadObject) {
                            final ChatThreadObject chatThread = (ChatThreadObject) object;
                            // Copied into a final local so the listener deletes this thread's
                            // user; each bind replaces the listener, so a reused row never keeps
                            // an old target.
                            final int targetUserID = chatThread.userID;
                            chatRow.reloadUI(chatThread);
                            chatRow.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    deleteChatThread(getActivity(), targetUserID);
                                    // Consumed, so the same press does not also open the chat.
                                    return true;
                                }
                            });
                        }
                        break;
                    case NOTIFICATION:
                        NotificationRow notificationRow;
                        if (rowView != null && rowView instanceof NotificationRow) {
                            // Do nothing
                        } else {
                            rowView = NotificationRow_.build(getActivity());
                        }
                        // Load the next page when nearing the end of the list
                        if (!SelfUser.get().noMoreNotificaction && (getCount() - position < 10)) {
                            // Example: with 40 rows loaded, binding position 31 gives 40 - 31 = 9,
                            // which is below 10, so the next batch is requested; position 30 gives
                            // 10 and does not.
                            fetchNotifaction(false);
                        }
                        notificationRow = (NotificationRow) rowView;
                        Object objectNotification;
                        objectNotification = getItem(position);
                        if (objectNotification != null && objectNotification instanceof NotificationObject) {
                            final NotificationObject notificationObject = (NotificationObject) objectNotification;
                            notificationRow.reloadUI(notificationObject);
                            notificationRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the first tap on an unread notification marks it read
                                    // on the row, lowers the notification badge by one and tells
                                    // the server; later taps just open it.
                                    if (notificationObject.hasRead == 0) {
                                        notificationObject.hasRead = 1;
                                        SelfUser.get().notificationBadge--;
                                        readNotification(notificationObject.notificationID);
                                    }
                                    // Opening the notification happens on every tap, read or not.
                                    notificationObject.click(getActivity());
                                }
                            });
                        }
                        break;
                    default:
                        if (rowView != null && rowView instanceof EmptyView) {
                            // Do nothing
                        } else {
                            rowView = new EmptyView(getActivity());
                        }
                        break;
                }
                return rowView;
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (layout) {
                    case MESSAGE:
                        break;
                    case NOTIFICATION:
                        break;
                }
            }
        });

        listView.setAdapter(adapter);

        // Initial load: cached data is shown first through reloadData, and a forced notification
        // fetch always runs, whichever tab was restored.
        allChatThreads = ChatDataManager.get().getChatThreads();
        allSocialThreads = SelfUser.get().notifications;
        reloadData();
        fetchNotifaction(true);

        return view;
    }

    /**
     * Notification mode forces a reload of the first batch; message mode asks only for messages
     * since the last fetch and fills in user details for threads that lack them. reloadUI runs at
     * once with cached data, and each callback redraws again when its result arrives.
     */
    protected void reloadData(){
        switch (layout){
            case NOTIFICATION:
                fetchNotifaction(true);
                break;
            default:
                fetchMessage(false);
                fetchUser();
                break;
        }
        reloadUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are only registered, and data only refreshed, once login has completed.
        if (SelfUser.get().isLoginCompleted()) {
            // The action strings must match those used by the senders of these local broadcasts.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMessageBroadcastReceiver, new IntentFilter("NEW_MESSAGE_BROADCAST"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newNotificationBroadcastReceiver, new IntentFilter("NEW_NOTIFICATION_BROADCAST"));
            reloadData();
            reloadUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMessageBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newNotificationBroadcastReceiver);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws when the fragment becomes visible, since reloadUI skips all work while it is
        // hidden.
        if (!isHidden()) {
            reloadUI();
        }
    }

    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Helper.logD("RECEIVE NEW MESSAGE BROADCAST!");
            // A new message refreshes whichever tab is showing, not only the message tab.
            reloadData();
            reloadUI();
        }
    };

    private BroadcastReceiver newNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Helper.logD("RECEIVE NEW NOTIFICATION BROADCAST!");
            reloadData();
            reloadUI();
        }
    };




    /**
     * Redraws only while the fragment is attached and visible; results that arrive while it is
     * hidden are stored but not drawn until onHiddenChanged or onResume calls this again.
     */
    @Override
    public void reloadUI()
    {
        if (isAdded() && !isHidden()) {
            switch (layout) {
                case MESSAGE:
                    // Reads the thread list from ChatDataManager each time, so threads added there
                    // since onCreateView are shown.
                    adapter.setData(ChatDataManager.get().getChatThreads());
                    break;
                case NOTIFICATION:
                    adapter.setData(allSocialThreads);
                    break;

                default:
                    break;
            }
            // An empty list shows the no-data view instead of a blank list.
            if (adapter.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.showText();
            } else {
                noDataView.setVisibility(View.GONE);
            }
            // Closes a running pull-to-refresh header; this is the only call that does so.
            pullToRefresh.refreshComplete();
            // The inner notification tab shows the full unread notification count.
            chatTabBar.setBadge(CHAT_LAYOUT.NOTIFICATION.ordinal(), SelfUser.get().notificationBadge);
            // tabBar is inherited from BaseTabFragment and is checked for null before use.
            if (tabBar != null) {
                tabBar.setBadge(HomeActivity.HOME_TAB.MESSAGE.ordinal(), countTabBadge());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.home_menu, menu);
        setTitle(getString(R.string.tab_message));
        // Both of the first two items of the shared home menu are hidden on this tab.
        menu.getItem(0).setIcon(R.drawable.icon_more_dark).setVisible(false);
        menu.getItem(1).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, whatever the base class does.
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Home tab badge: all unread chat messages plus at most 1 for notifications; for example, 3
     * unread messages and 5 unread notifications give 3 + 1 = 4.
     */
    private int countTabBadge() {
        Helper.logD("notificationBadge" + SelfUser.get().notificationBadge);
        int chatTotalBadge = ChatDataManager.get().getChatTotalBadge();
        int socialTotalBadge = SelfUser.get().notificationBadge == 0 ? 0 : 1;
        return socialTotalBadge + chatTotalBadge;
    }

    /**
     * For each thread without a user: a user cached in UserDataManager is copied in at once;
     * otherwise the details are requested and copied in after a successful reply. Each thread that
     * gets filled triggers its own reloadUI.
     */
    private void fetchUser() {
        for (int i = 0;i < allChatThreads.size();i ++) {
            final ChatThreadObject chatThreadObject = allChatThreads.get(i);
            if (chatThreadObject.user == null) {
                final int userID = chatThreadObject.userID;
                final UserObject userObject = UserDataManager.get().getUser(userID);
                if (userObject == null) {
                    APIManager.getUserDetail(userID,new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean data)
                        {
                            boolean success = false;
                            if (data != null && data) success = true;
                            if (success)
                            {
                                UserObject user = UserDataManager.get().getUser(userID);
                                if (user != null)
                                {
                                    // Admin accounts are taken from the admin store instead of the
                                    // plain user entry, so the thread shows the admin's name and
                                    // avatar.
                                    if (UserDataManager.get().isAdminAccount(userID)) {
                                        user = UserDataManager.get().getAdminAccount(userID);
                                    }
                                    chatThreadObject.user = user;
                                    chatThreadObject.screenName = user.screenName;
                                    chatThreadObject.avatar = user.avatar;
                                    reloadUI();
                                }
                            }
                        }
                    }).silence().run(getActivity());
                } else {
                    chatThreadObject.user = userObject;
                    chatThreadObject.screenName = userObject.screenName;
                    chatThreadObject.avatar = userObject.avatar;
                    reloadUI();
                }
            }
        }
    }

    private void fetchMessage(boolean forceFetch) {
        // Taken before the request, so the stored time is not later than the moment the request
        // was sent.
        final int currentTime = Helper.getCurrentTimestamp();
        // forceFetch sends 0, which fetches from the start; otherwise only messages after
        // ChatDataManager.lastGetMessageTime are asked for. Every call in this class passes false.
        APIManager.getMessages(forceFetch ? 0 : ChatDataManager.get().lastGetMessageTime, new Callback<Integer>() {
            @Override
            public void execute(Integer data) {
                // A null result means no messages were loaded: nothing is redrawn and the stored
                // fetch time stays as it is.
                if (data != null) {
                    tabBar.setBadge(HomeActivity.HOME_TAB.MESSAGE.ordinal(), ChatDataManager.get().getChatTotalBadge());
                    reloadUI();
                    fetchUser();
                    final int numberOfFetchedMessages = data;
                    Helper.logV("load Message Success: count=" + numberOfFetchedMessages);
                    // When the returned count is at least 50000, another request starts right away
                    // instead of storing the fetch time; the time is stored only once a call
                    // returns fewer.
                    if (numberOfFetchedMessages >= 50000) {
                        fetchMessage(false);
                    } else {
                        Helper.setPreference("LAST_FETCH_MESSAGE_TIME", currentTime);
                    }
                }
            }
        }).silence().run(getActivity());
    }

    /**
     * Asks for confirmation, then sends one read request per thread and counts the replies down in
     * count; the dialog closes and the home badge is set to 0 after the last reply, whether each
     * request succeeded or not.
     */
    private void readAllChatAction() {
        DialogHelper.showYesNoDialog(getActivity(), getString(R.string.read_all), getString(R.string.all_read_confirm), new DialogHelper.OnOkClickListener() {
            @Override
            public void didClickOk(Context context) {
                if (!Helper.isNetworkAvailable()) {
                    FaceToast.showNetworkUnstableToast(context);
                } else {
                    ProgressUtil.showProgressDialog(getActivity());
                    count = allChatThreads.size();
                    // With no threads no callback runs, so the dialog closes here.
                    if (count == 0) {
                        ProgressUtil.hideProgressDialog();
                    }
                    for (ChatThreadObject threadObject : allChatThreads) {
                        APIManager.readChatThreadAction(threadObject.userID, new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean data) {
                                count--;
                                if (count == 0) {
                                    ProgressUtil.hideProgressDialog();
                                    reloadUI();
                                    tabBar.setBadge(HomeActivity.HOME_TAB.MESSAGE.ordinal(), 0);
                                }
                            }
                        }).silence().run(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Same countdown as readAllChatAction, but it deletes every thread and shows a completion
     * toast when the last reply arrives, whatever the individual results.
     */
    public void deleteAllChatAction() {
        DialogHelper.showYesNoDialog(getActivity(), getString(R.string.delete_all), getString(R.string.confirm_delete_all_messages), new DialogHelper.OnOkClickListener() {
            @Override
            public void didClickOk(Context context) {
                if (!Helper.isNetworkAvailable()) {
                    FaceToast.showNetworkUnstableToast(context);
                } else {
                    ProgressUtil.showProgressDialog(getActivity());
                    count = allChatThreads.size();
                    // With no threads no callback runs, so the dialog closes here.
                    if (count == 0) {
                        ProgressUtil.hideProgressDialog();
                    }
                    for (ChatThreadObject threadObject : allChatThreads) {
                        APIManager.deleteChatThreadAction(threadObject.userID, new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean data) {
                                count--;
                                if (count == 0) {
                                    ProgressUtil.hideProgressDialog();
                                    FaceToast.showCompleteToast(getActivity());
                                    reloadUI();
                                    tabBar.setBadge(HomeActivity.HOME_TAB.MESSAGE.ordinal(), 0);
                                }
                            }
                        }).silence().run(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Shows a picker dialog; choosing any item deletes the thread with targetUserID, since
     * itemIndex is not checked. A true reply shows a completion toast and redraws; false or null
     * shows the network toast.
     */
    public void deleteChatThread(final Context context, final int targetUserID) {
        DialogHelper.showPickerDialog(context, context.getString(R.string.system_delete), new DialogHelper.OnItemClickListener() {
            @Override
            public void didClickOnItem(Context c, int itemIndex) {
                APIManager.deleteChatThreadAction(targetUserID, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean data) {
                        boolean success = false;
                        if (data != null && data) success = true;
                        if (success) {
                            FaceToast.showCompleteToast(context);
                            reloadUI();
                        } else {
                            FaceToast.showNetworkUnstableToast(context);
                        }
                    }
                }).run(getActivity());
            }
        });
    }




    /**
     * Loads notifications into SelfUser: a forced call starts again from the first batch, and an
     * unforced call appends the next one. A batch of fewer than 30 items sets noMoreNotificaction,
     * which stops getView from asking for more.
     */
    private void fetchNotifaction(final boolean forceFetch) {
        // A logged-out user has no notifications.
        if (!SelfUser.get().isLoginCompleted()) return;
        // Clearing the flag lets paging start again after a reload from the top.
        if (forceFetch) SelfUser.get().noMoreNotificaction = false;
        APIManager.getNotifications(forceFetch, new Callback<ArrayList<NotificationObject>>() {
            @Override
            public void execute(ArrayList<NotificationObject> data) {
                // null means the request failed. The current list is kept; a failed refresh still
                // runs reloadUI, so the refresh header closes. A failed next page is not redrawn,
                // as the redraw near the end would ask for it again at once.
                if (data == null) {
                    FaceToast.showNetworkUnstableToast(getActivity());
                    if (!forceFetch) {
                        return;
                    }
                } else {
                    // The list and badge are cleared only after a successful forced reply, so a
                    // failed refresh keeps the old notifications on screen.
                    if (forceFetch) {
                        SelfUser.get().notifications.clear();
                        SelfUser.get().notificationBadge = 0;
                    }
                    if (data.size() < 30) SelfUser.get().noMoreNotificaction = true;
                    SelfUser.get().addNotifications(data);
                }
                reloadUI();
            }
        }).silence().run(getActivity());
    }


    /**
     * Fire-and-forget: no callback is passed, and the read state was already changed on the device
     * by the caller.
     */
    private void readNotification(final int notificationID) {
        APIManager.readNotification(notificationID,null).silence().run(getActivity());
    }

}
