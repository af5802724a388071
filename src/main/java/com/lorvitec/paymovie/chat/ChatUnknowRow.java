/*
 * Fallback chat row for message types the app does not recognize: it hides the text view, shows a
 * fixed question-mark icon in a square image view, and ignores taps.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.R;

/**
 * 聊天內容的 View ，未定義的訊息型態<br/>
 * 若未來有增加訊息型態，在更新版本前，使用此 view<br/>
 */
public class ChatUnknowRow extends ChatRow {
    /**
     * Side length of the square icon: 100 dp converted to pixels once per row instance.
     */
    int IMAGE_WIDTH = Helper.dpToPixel(100);

    public ChatUnknowRow(Context context) {
        super(context);
    }

    //未定義的類型，屬於系統訊息型態，因此不可按
    @Override
    protected void onClick() {
    }

    @Override
    protected void reloadContent() {
        contentImageView.setVisibility(VISIBLE);
        contentTextView.setVisibility(GONE);

        contentImageView.getLayoutParams().width = IMAGE_WIDTH;
        contentImageView.getLayoutParams().height = IMAGE_WIDTH;

        contentImageView.setImageResource(R.drawable.icon_sys_questionmark);
    }
}
