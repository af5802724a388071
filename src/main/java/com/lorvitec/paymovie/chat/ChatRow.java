/*
 * Base chat row that inflates one layout holding a left row for other senders and a right row for
 * the current user, and shows one of them for each message. reloadCell binds a ChatMessageObject,
 * picks a side by comparing the sender ID with SelfUser, and runs the media lifecycle. A missing
 * local file is downloaded, the user's own file that is not yet uploaded is uploaded, and an
 * uploaded but unsent message is sent through APIManager. Every transfer callback calls reloadCell
 * again, so the row rechecks its state after each step. Subclasses fill the content in
 * reloadContent and handle taps in onClick.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.Callback;
import com.lorvitec.core.tool.FileDownloadTask;
import com.lorvitec.core.tool.MultiFileDownloader;
import com.lorvitec.core.tool.MultiFileUploader;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.paymovie.APIManager;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserAvatarView;
import com.lorvitec.paymovie.user.UserDataManager;
import com.lorvitec.paymovie.user.UserViewListener;

import java.lang.ref.SoftReference;

public abstract class ChatRow extends RelativeLayout {
    /**
     * Indices into the per-side view arrays: OTHERS is the left layout and SELF the right.
     */
    protected static final int OTHERS = 0;
    protected static final int SELF = 1;

    View[] messageRows = new View[2];
    TextView[] messageInfoTextViews = new TextView[2];
    TextView[] contentTextViews = new TextView[2];
    LoadingImageView[] contentImageViews = new LoadingImageView[2];
    View[] messageContainers = new View[2];
    UserAvatarView[] headImageViews = new UserAvatarView[2];

    TextView dateTextView;

    /**
     * Message bound by the latest reloadCell. Transfer callbacks match file names against its
     * content and rebind it.
     */
    ChatMessageObject chatMessageObject;

    /**
     * Views of the side chosen in reloadCell, which subclasses use in reloadContent. They are null
     * until the first reloadCell.
     */
    View messageContainer;
    TextView messageInfoTextView;
    TextView contentTextView;
    LoadingImageView contentImageView;

    int messageTalker;

    /**
     * Date header text; an empty string hides the header.
     */
    String dateMessage;

    String senderAvatar = "";

    /**
     * A soft reference, so get() can return null once it is cleared. The callback in sendMessage
     * checks for null before using the activity.
     */
    SoftReference<ChatActivity> weakChatActivityRef;

    public ChatRow(Context context) {
        super(context);

        init();
    }

    /**
     * Only the left side looks up an avatar view, so headImageViews[SELF] stays null.
     */
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.message_row, this);

        dateTextView = (TextView) findViewById(R.id.dateTextView);

        messageRows[OTHERS] = findViewById(R.id.messageRowL);
        messageContainers[OTHERS] = findViewById(R.id.messageContainerL);
        messageInfoTextViews[OTHERS] = (TextView) findViewById(R.id.messageInfoTextViewL);
        contentImageViews[OTHERS] = (LoadingImageView) findViewById(R.id.contentImageViewL);
        contentTextViews[OTHERS] = (TextView) findViewById(R.id.contentTextViewL);
        headImageViews[OTHERS] = (UserAvatarView) findViewById(R.id.headImageViewL);
        messageRows[SELF] = findViewById(R.id.messageRowR);
        messageContainers[SELF] = findViewById(R.id.messageContainerR);
        messageInfoTextViews[SELF] = (TextView) findViewById(R.id.messageInfoTextViewR);
        contentImageViews[SELF] = (LoadingImageView) findViewById(R.id.contentImageViewR);
        contentTextViews[SELF] = (TextView) findViewById(R.id.contentTextViewR);

        for (View v : messageContainers) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatRow.this.onClick();
                }
            });
        }
    }

    public void setChatActivity(ChatActivity chatActivity) {
        weakChatActivityRef = new SoftReference<ChatActivity>(chatActivity);
    }

    /**
     * promp becomes the date header text. Messages that are not multimedia keep fileExist true, so
     * they skip the download and go straight to the upload and send checks.
     */
    public void reloadCell(ChatMessageObject messageObject, String promp, String senderAvatar) {
        boolean fileExist = true;

        chatMessageObject = messageObject;
        dateMessage = promp;
        this.senderAvatar = senderAvatar;
        // Set before a download starts, which shows its progress on this talker's side.
        messageTalker = chatMessageObject.senderID == SelfUser.get().getID() ?
                SELF : OTHERS;

        if (ChatMessageObject.isMultiMedia(chatMessageObject.type)) {
            // Media content is a file name resolved against the external media folder.
            fileExist = Helper.fileExist(Helper.getExternalMediaFolderPath() + chatMessageObject.content);
        }

        if (!fileExist) {
            startDownloadMessageMultiMediaContent();
        }

        // Both sides are hidden first because the row can be rebound to a message from the other
        // side.
        messageRows[OTHERS].setVisibility(GONE);
        messageRows[SELF].setVisibility(GONE);
        messageRows[messageTalker].setVisibility(VISIBLE);

        messageInfoTextView = messageInfoTextViews[messageTalker];
        contentImageView = contentImageViews[messageTalker];
        contentTextView = contentTextViews[messageTalker];
        messageContainer = messageContainers[messageTalker];

        if (dateMessage.equals("")) {
            dateTextView.setVisibility(GONE);
        }
        else {
            dateTextView.setVisibility(VISIBLE);
            dateTextView.setText(dateMessage);
        }

        // For the user's own messages nothing more happens while a download is pending. Once the
        // file exists, an unuploaded file is uploaded, an unsent message is sent, and a sent one
        // shows its time with the pattern H:mm.
        if (messageTalker == SELF) {
            if (fileExist) {
                if (chatMessageObject.isUploaded == 1) {
                    if (chatMessageObject.isSent == 0) {
                        messageInfoTextView.setVisibility(GONE);
                        // weakChatActivityRef is dereferenced here, so setChatActivity must be
                        // called before an unsent own message is bound.
                        sendMessage(chatMessageObject, weakChatActivityRef.get());
                    }
                    else {
                        messageInfoTextView.setVisibility(VISIBLE);
                        messageInfoTextView.setText(Helper.formatDate("H:mm", chatMessageObject.timestamp));
                    }
                }
                else {
                    startUploadMessageMultiMediaContent();
                }
            }
        }
        else {
            UserAvatarView userAvatarView = headImageViews[messageTalker];

            if (userAvatarView != null) {
                userAvatarView.reloadUI(senderAvatar);
                userAvatarView.setVisibility(VISIBLE);
                userAvatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an admin sender's avatar does not open a user view.
                        if (!UserDataManager.get().isAdminAccount(chatMessageObject.senderID)) {
                            UserViewListener.goViewUser(getContext(), chatMessageObject.senderID);
                        }
                    }
                });
            }

            // While a download runs, the info text keeps its percentage instead of the time.
            if (fileExist) {
                messageInfoTextView.setVisibility(VISIBLE);
                messageInfoTextView.setText(Helper.formatDate("H:mm", chatMessageObject.timestamp));
            }
        }

        reloadContent();
    }

    /**
     * Shows 0% and uploads the bound file. Each callback ignores other file names, so a row
     * rebound to another message does not react to an older transfer.
     */
    private void startUploadMessageMultiMediaContent() {
        Helper.logD("start upload");

        messageInfoTextView.setText("0%");
        messageInfoTextView.setVisibility(VISIBLE);

        new MultiFileUploader(getContext()).addFileName(chatMessageObject.content)
                .startUpload(new MultiFileUploader.FileUploadCallback() {
                    @Override
                    public void uploadProgress(String filename, double percentage) {
                        if (filename.equals(chatMessageObject.content)) {
                            int newValue = (int) percentage;
                            int oldValue = 0;

                            try {
                                oldValue = Integer.parseInt(messageInfoTextViews[messageTalker].getText()
                                        .toString().replace("%", ""));
                            }
                            catch (Exception e) {
                                Helper.logE(e);
                            }

                            // Shown progress only rises. With "42%" shown, 41.7 truncates to 41
                            // and is ignored, while 43.2 gives 43 and shows "43%". If the text is
                            // not a number, oldValue stays 0 and any positive value replaces it.
                            if (newValue > oldValue) {
                                messageInfoTextView.setText(newValue + "%");
                            }
                        }
                    }

                    @Override
                    public void uploadFailed(String filename) {
                        if (filename.equals(chatMessageObject.content)) {
                            // Rebinding retries the upload because isUploaded is still not 1. When
                            // offline nothing happens, and the last percentage stays shown.
                            if (Helper.isNetworkAvailable()) {
                                reloadCell(chatMessageObject, dateMessage, senderAvatar);
                            }
                        }
                    }

                    @Override
                    public void uploadCompleted(String filename) {
                        if (filename.equals(chatMessageObject.content)) {
                            // Marking the file as uploaded makes the next reloadCell take the send
                            // branch.
                            chatMessageObject.isUploaded = 1;

                            reloadCell(chatMessageObject, dateMessage, senderAvatar);
                        }
                    }
                });
    }

    private void startDownloadMessageMultiMediaContent() {
        Helper.logD("start download");

        // Uses the array because reloadCell calls this before messageInfoTextView is pointed at
        // the new message's side.
        messageInfoTextViews[messageTalker].setText("0%");
        messageInfoTextViews[messageTalker].setVisibility(VISIBLE);

        MultiFileDownloader.startDownload(chatMessageObject.content,
                new FileDownloadTask.FileDownloadCallback() {
                    @Override
                    public void downloadProgressChange(String filename, double percentage) {
                        if (filename.equals(chatMessageObject.content)) {
                            int newValue = (int) percentage;
                            int oldValue = 0;

                            try {
                                oldValue = Integer.parseInt(messageInfoTextViews[messageTalker].getText()
                                        .toString().replace("%", ""));
                            }
                            catch (Exception e) {}

                            // Same rule as the upload: only a higher whole percentage replaces the
                            // text.
                            if (newValue > oldValue) {
                                messageInfoTextView.setText(newValue + "%");
                            }
                        }
                    }

                    @Override
                    public void downloadFailed(String filename, boolean fileNotExist) {
                        if (filename.equals(chatMessageObject.content)) {
                            // The file is still missing, so reloadCell starts the download again.
                            if (Helper.isNetworkAvailable()) {
                                reloadCell(chatMessageObject, dateMessage, senderAvatar);
                            }
                        }
                    }

                    @Override
                    public void downloadCompleted(String filename) {
                        if (filename.equals(chatMessageObject.content)) {
                            // With the file now present, reloadCell shows the time or, for the
                            // user's own message, goes on to upload or send.
                            reloadCell(chatMessageObject, dateMessage, senderAvatar);
                        }
                    }
                });
    }

    private static void sendMessage(final ChatMessageObject chatMessageObject, final ChatActivity chatActivity) {
        APIManager.sendMessage(chatMessageObject, new Callback<Boolean>() {
            @Override
            public void execute(Boolean data) {
                // A null or false result counts as failure and leaves the row unchanged. The
                // message then stays unsent until it is bound again.
                boolean success = (data != null && data);

                if (success) {
                    // reload
                    if (chatActivity != null) {
                        // Only a successful send with an activity still reachable reloads the
                        // message list.
                        chatActivity.reloadMessages();
                    }
                }
            }
        }).run();
    }

    /**
     * Fills the chosen side's content views for the message type. It runs at the end of every
     * reloadCell, after the side views are assigned.
     */
    protected abstract void reloadContent();

    /**
     * Called when either side's message container is tapped.
     */
    protected abstract void onClick();
}
