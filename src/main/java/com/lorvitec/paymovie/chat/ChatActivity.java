package com.lorvitec.paymovie.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.activity.BaseActivity;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.ObjectAdapter;
import com.lorvitec.image.PhotoHelper;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.GcmIntentService;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 聊天室<br/>
 * The conversation with the user in the int extra "userID", oldest message first, with the message
 * input, the emoji panel and the photo picker. Finishes at once when userID is 0.
 */
public class ChatActivity extends BaseActivity {
    /**
     * setDisplayMode value that shows the emoji panel (MessageInputView's sticker button).
     */
    public static final int DISPLAY_MODE_STICKER = 103;

    public int userID;
    public boolean isMediaSelectionViewVisible = false;
    public PhotoHelper photoHelper;

    View rootLayout;
    ListView listView;
    MessageInputView messageInputView;
    View mediaSelectionView;
    GridView emojiGridView;
    ObjectAdapter<ChatMessageObject> adapter;

    /**
     * The list handed to the adapter. reloadMessages refills it and keeps the instance of every
     * message already shown, because a row may still be uploading or sending it.
     */
    ArrayList<ChatMessageObject> messages = new ArrayList<>();
    String partnerAvatar = "";
    String dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userID = getIntent().getIntExtra("userID", 0);
        if (userID == 0) {
            finish();
            return;
        }

        setContentView(R.layout.chat_activity);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        dateFormat = getString(R.string.chat_date_format);

        rootLayout = findViewById(R.id.chatRootLayout);
        listView = (ListView) findViewById(R.id.chatListView);
        messageInputView = (MessageInputView) findViewById(R.id.chatMessageInputView);
        mediaSelectionView = findViewById(R.id.chatMediaSelectionView);
        emojiGridView = (GridView) findViewById(R.id.chatEmojiGridView);

        photoHelper = new PhotoHelper(this);

        // The input reads this activity on every text change, so it is set before any text.
        messageInputView.setChatActivity(this);

        adapter = new ObjectAdapter<ChatMessageObject>(this) {
            // One view type per message type, so a recycled row is always of the right class.
            @Override
            public int getViewTypeCount() {
                return ChatMessageObject.TYPE.values().length;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position).typeEnum.ordinal();
            }

            @Override
            public View getView(int position, View rowView, ViewGroup parent) {
                ChatMessageObject message = getItem(position);
                ChatRow row;

                if (rowView instanceof ChatRow && MessageRowFactory.checkType((ChatRow) rowView, message.typeEnum)) {
                    row = (ChatRow) rowView;
                }
                else {
                    row = MessageRowFactory.getMessageRow(ChatActivity.this, message.typeEnum);
                }

                // The date shows above the first message of each day.
                String day = Helper.formatDate(dateFormat, message.timestamp);
                String promp = "";
                if (position == 0 || !day.equals(Helper.formatDate(dateFormat, getItem(position - 1).timestamp))) {
                    promp = day;
                }

                row.setChatActivity(ChatActivity.this);
                row.reloadCell(message, promp, partnerAvatar);
                return row;
            }
        };
        listView.setAdapter(adapter);

        emojiGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Helper.EMOJI_SET_VALUES.length;
            }

            @Override
            public Object getItem(int position) {
                return Helper.EMOJI_SET_VALUES[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView;
                if (convertView instanceof ImageView) {
                    imageView = (ImageView) convertView;
                }
                else {
                    imageView = new ImageView(ChatActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.dpToPixel(40)));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setPadding(Helper.dpToPixel(6), Helper.dpToPixel(6), Helper.dpToPixel(6), Helper.dpToPixel(6));
                }
                imageView.setImageResource(Helper.getResourceID(Helper.RESOURCE_TYPE_DRAWABLE,
                        Helper.EMOJI_FILE_PREFIX + Helper.EMOJI_DICTIONARY.get(Helper.EMOJI_SET_VALUES[position])));
                return imageView;
            }
        });
        emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                messageInputView.addEmoji(Helper.EMOJI_SET_VALUES[position]);
            }
        });

        // Loaded once the list exists, because a restored draft may be sent at once.
        messageInputView.loadPreviousText();

        reloadPartner(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing from onCreate: nothing was set up.
        if (userID == 0) {
            return;
        }
        // No push notification for this partner while the chat is visible.
        ChatDataManager.chattingUserID = userID;
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageBroadcastReceiver,
                new IntentFilter(GcmIntentService.NEW_MESSAGE_BROADCAST));

        readChatThread();
        reloadMessages();
        fetchMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (userID == 0) {
            return;
        }
        ChatDataManager.chattingUserID = 0;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        if (isMediaSelectionViewVisible) {
            setMediaSelectionViewVisible(false);
        }
        else {
            super.onBackPressed();
        }
    }

    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Helper.logD("RECEIVE NEW MESSAGE BROADCAST!");
            reloadMessages();
            readChatThread();
        }
    };

    /**
     * Title and avatar from the partner's profile. When it is not cached yet, it is fetched once
     * and shown when it arrives.
     */
    private void reloadPartner(boolean fetch) {
        UserObject user = UserDataManager.get().getUser(userID);

        if (user != null && UserDataManager.get().isAdminAccount(userID)) {
            user = UserDataManager.get().getAdminAccount(userID);
        }

        if (user != null) {
            partnerAvatar = user.avatar == null ? "" : user.avatar;
            setTitle(user.screenName == null || user.screenName.equals("") ? getString(R.string.stranger) : user.screenName);
            adapter.notifyDataSetChanged();
        }
        else {
            setTitle(getString(R.string.stranger));
            if (fetch) {
                APIManager.getUserDetail(userID, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean data) {
                        if (data != null && data && !isFinishing()) {
                            reloadPartner(false);
                        }
                    }
                }).silence().run(this);
            }
        }
    }

    private void fetchMessages() {
        APIManager.getMessages(ChatDataManager.get().lastGetMessageTime, new Callback<Integer>() {
            @Override
            public void execute(Integer data) {
                if (data != null && !isFinishing()) {
                    reloadMessages();
                    readChatThread();
                }
            }
        }).silence().run(this);
    }

    /**
     * The thread becomes read here and on the server.
     */
    private void readChatThread() {
        ChatDataManager.get().readChatThread(userID);
        APIManager.readChatThreadAction(userID, null).silence().run(this);
    }

    /**
     * Re-reads the conversation from ChatDataManager. Rows call this after a message was sent.
     */
    public void reloadMessages() {
        HashMap<String, ChatMessageObject> shown = new HashMap<>();
        for (ChatMessageObject message : messages) {
            shown.put(message.messageID, message);
        }
        int oldCount = messages.size();

        ArrayList<ChatMessageObject> stored = ChatDataManager.get().getChatMessages(userID);
        messages.clear();
        for (ChatMessageObject message : stored) {
            ChatMessageObject old = shown.get(message.messageID);
            if (old != null) {
                // The flags only go up: a row may have finished an upload the table does not
                // record yet.
                old.isRead = Math.max(old.isRead, message.isRead);
                old.isSent = Math.max(old.isSent, message.isSent);
                old.isUploaded = Math.max(old.isUploaded, message.isUploaded);
                old.timestamp = message.timestamp;
                message = old;
            }
            messages.add(message);
        }

        adapter.setData(messages);

        if (messages.size() > oldCount) {
            listView.setSelection(messages.size() - 1);
        }
    }

    /**
     * Stores a new own message to this partner and shows it; the row then uploads (media) and
     * sends it.
     */
    public void insertMessage(ChatMessageObject.TYPE type, String content) {
        ChatMessageObject message = new ChatMessageObject();
        message.messageID = Helper.getUUID();
        message.senderID = SelfUser.get().getID();
        message.receiverID = userID;
        message.content = content;
        message.setType(type.key);
        message.timestamp = Helper.getCurrentTimestamp();
        message.isRead = 1;
        message.isSent = 0;
        message.isUploaded = ChatMessageObject.isMultiMedia(message.type) ? 0 : 1;

        ChatDataManager.get().addMessage(message);
        reloadMessages();
    }

    public void setMediaSelectionViewVisible(boolean visible) {
        isMediaSelectionViewVisible = visible;
        mediaSelectionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * DISPLAY_MODE_STICKER opens the emoji panel in place of the keyboard, or closes it when it is
     * open; any other mode closes it.
     */
    public void setDisplayMode(int mode) {
        if (mode == DISPLAY_MODE_STICKER && !isMediaSelectionViewVisible) {
            inputMethodManager.hideSoftInputFromWindow(messageInputView.messageEditText.getWindowToken(), 0);
            // Moving the focus away lets a tap on the text field close the panel again.
            rootLayout.requestFocus();
            setMediaSelectionViewVisible(true);
        }
        else {
            setMediaSelectionViewVisible(false);
        }
    }

    /**
     * A picked or shot photo is saved as "<uuid>.jpg" plus its thumbnail and sent as an image
     * message; its row uploads it once and then sends it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        String filePath = null;
        switch (requestCode) {
            case PhotoHelper.TAKE_PICTURE_REQUEST:
                filePath = Helper.getExternalTempImagePath();
                break;
            case PhotoHelper.GALLERY_INTENT_CALLED:
                if (data != null && data.getData() != null) {
                    filePath = Helper.getRealPathFromURI(data.getData(), this);
                }
                break;
            default:
                return;
        }

        String fileName = photoHelper.saveBitmap(filePath);
        if (fileName != null) {
            insertMessage(ChatMessageObject.TYPE.IMAGE, fileName);
        }
    }
}
