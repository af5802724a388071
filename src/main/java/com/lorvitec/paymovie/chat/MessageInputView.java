/*
 * Text entry bar of the chat screen, holding the message field, the sticker and media buttons and
 * the send button, and forwarding their actions to the owning ChatActivity. Every edit resizes the
 * bar to between one and four lines and saves the draft under a per-user preference key. When
 * send-on-return is on, the message is sent as soon as a newline appears. A second watcher
 * re-parses emoji codes after multi-character insertions, and it detaches itself while it rewrites
 * the text. setChatActivity must be called before any focus change, edit, button tap,
 * loadPreviousText or saveText, because each of them dereferences the activity.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

/**
 * 訊息輸入的 View<br/>
 * 圖片選取、挑選貼圖的 button 、送出文字訊息、文字編輯 等功能<br/>
 */
public class MessageInputView extends RelativeLayout {
    private ChatActivity chatActivity;
    public EditText messageEditText;

    private ImageButton sendButton;
    private ImageButton mediaSelectionButton;
    public ImageButton showStickerImageButton;
    /**
     * Read once at init from the SEND_WITH_RETURN_KEY preference, which defaults to 1. Only the
     * value 1 turns on send-on-return; any other value lets newlines stay in the text.
     */
    private int sendWithReturnKey; //是否啟用"按鍵盤 ENTER 鍵來發送訊息"功能。是，則不可換行

    public MessageInputView(Context context) {
        super(context);
        initViews();
    }

    public MessageInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MessageInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void initViews() {
        sendWithReturnKey = Helper.getPreferenceInt("SEND_WITH_RETURN_KEY", 1); //預設為TRUE  1

        View.inflate(getContext(), R.layout.message_input, this);

        showStickerImageButton = (ImageButton) findViewById(R.id.showStickerImageButton);
        mediaSelectionButton = (ImageButton) findViewById(R.id.mediaSelectionButton);
        messageEditText = (EditText) findViewById(R.id.messageEditText);
        sendButton = (ImageButton) findViewById(R.id.sendButton);

        // 設為多行，按鍵盤 RETURN 鍵才能換行或送出
        messageEditText.setSingleLine(false);

        // Gaining focus while the media picker is showing closes the picker.
        messageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //當媒體選擇框可見的時候，點到文字輸入框，媒體選擇框應不可見
                if (chatActivity.isMediaSelectionViewVisible && hasFocus) {
                    chatActivity.setMediaSelectionViewVisible(false);
                }
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Order matters here. Size and draft are updated from the raw text first, then a
            // newline may trigger a send that clears the field, and reloadUI runs last so the send
            // button's alpha matches the final, possibly empty, text. Clearing the field fires
            // this watcher again on the empty text, which saves an empty draft.
            @Override
            public void afterTextChanged(Editable s) {
                reloadSize();
                saveText();
                String message = messageEditText.getText().toString();
                // Pasted text that contains a newline is sent in one piece after trimming, so line
                // breaks inside it are kept.
                if (sendWithReturnKey == 1  && message.contains("\n")) { //啟用"按鍵盤 ENTER 鍵來發送訊息"功能時，不可換行
                    sendTextMessage(); //文字含換行時，直接送出訊息
                }
                reloadUI();
            }
        });

        messageEditText.addTextChangedListener(parseEmojiTextWatcher);

        showStickerImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActivity.setDisplayMode(ChatActivity.DISPLAY_MODE_STICKER); //顯示貼圖
            }
        });
        mediaSelectionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActivity.photoHelper.showPickerOptions(getContext()); //選擇圖片
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
    }


    //換行後的大小調整
    public void reloadSize() {
        // The line count is clamped to 1..4. Example: 6 wrapped lines at a 40 px line height give
        // 4 × 40 = 160 px, plus 20 dp of padding.
        int lineCount = Math.min(Math.max(1, messageEditText.getLineCount()), 4);

        int lineHeight = messageEditText.getLineHeight();
        int height = lineCount * lineHeight;
        if (lineCount == 1) {
            getLayoutParams().height = Helper.dpToPixel(20) + height;
        } else {
            getLayoutParams().height = Helper.dpToPixel(20) + height;
        }
    }

    public void reloadUI() {
        // The send button is dimmed to half opacity when the field is empty. Whitespace-only text
        // counts as non-empty here, even though sendTextMessage discards it.
        if (messageEditText.getText().toString().length() > 0) {
            sendButton.setAlpha(1.0f);
        } else {
            sendButton.setAlpha(0.5f);
        }
    }

    /**
     * The text is trimmed before the check, so whitespace or a lone newline only clears the field.
     * Anything else is inserted as a TEXT message through ChatActivity, and then the field is
     * cleared.
     */
    private void sendTextMessage() {
        String message = messageEditText.getText().toString().trim();
        if (message.isEmpty()) {
            messageEditText.getText().clear();
            return;
        } else {
            chatActivity.insertMessage(ChatMessageObject.TYPE.TEXT, message);
            messageEditText.getText().clear();
        }
    }

    public void setChatActivity(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /**
     * Restores the draft that saveText stored for the current chat user, with emoji codes parsed,
     * and puts the cursor at the end.
     */
    public void loadPreviousText() {
        String message = Helper.getPreferenceString(chatActivity.userID + "_MESSAGE", "");

        SpannableStringBuilder spannableStringBuilder = Helper.parseEmojiText(message);
        messageEditText.setText(spannableStringBuilder);
        messageEditText.setSelection(messageEditText.getText().length());

    }
    public void saveText() {
        Helper.setPreference(chatActivity.userID+"_MESSAGE", messageEditText.getText().toString());
    }

    /**
     * Set in onTextChanged and consumed in afterTextChanged of the same edit. It is true only when
     * at least two characters were inserted without replacing any, as with a paste or an inserted
     * code, and false for a single keystroke.
     */
    private boolean needParseEmoji = false;
    private TextWatcher parseEmojiTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count >= 2 && before == 0) {
                needParseEmoji = true;
            } else {
                needParseEmoji = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher removes itself before setText so the rewrite does not fire it again. It
            // restores the cursor index it read before the rewrite.
            if (needParseEmoji) {
                try {
                    String message = messageEditText.getText().toString();
                    messageEditText.removeTextChangedListener(parseEmojiTextWatcher);
                    int textInputPosition = messageEditText.getSelectionStart();
                    messageEditText.setText(Helper.parseEmojiText(message));
                    messageEditText.setSelection(textInputPosition);
                    messageEditText.addTextChangedListener(parseEmojiTextWatcher);
                    needParseEmoji = false;
                } catch (Exception e) {
                }
            }
        }
    };

    // 貼圖
    public void addEmoji(String emoji) {
        // Replaces the selection with the emoji code, re-parses the whole text and puts the cursor
        // right after the inserted code. Example: for text "ab", cursor at 1 and a code of length
        // 4, the cursor ends at 5. The emoji watcher is detached meanwhile, but the other watcher
        // still fires and saves the draft.
        int startPosition = messageEditText.getSelectionStart();
        int endPosition = messageEditText.getSelectionEnd();

        String messageString = messageEditText.getText().toString();
        messageString = messageString.substring(0, startPosition) + emoji + messageString.substring(endPosition);
        messageEditText.removeTextChangedListener(parseEmojiTextWatcher);
        SpannableStringBuilder spannableStringBuilder = Helper.parseEmojiText(messageString);
        messageEditText.setText(spannableStringBuilder);
        messageEditText.setSelection(emoji.length() + startPosition);
        messageEditText.addTextChangedListener(parseEmojiTextWatcher);

    }

}
