package com.lorvitec.paymovie.chat;

import android.content.Context;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.image.PhotoHelper;

/**
 * 聊天內容的 View ，圖片訊息<br/>
 * Shows the local copy of the image (uploaded from or downloaded to the media folder); a tap opens
 * it full screen.
 */
public class ChatImageRow extends ChatRow {
    /**
     * The bubble is a square of 160 dp; the picture is decoded to a thumbnail-sized budget.
     */
    int IMAGE_WIDTH = Helper.dpToPixel(160);
    static final int IMAGE_PIXELS = 240 * 200;

    public ChatImageRow(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        String path = Helper.getExternalMediaFolderPath() + chatMessageObject.content;

        // While the download runs there is nothing to show yet.
        if (Helper.fileExist(path)) {
            PhotoHelper.goFullImageActivity(getContext(), path);
        }
    }

    @Override
    protected void reloadContent() {
        String path = Helper.getExternalMediaFolderPath() + chatMessageObject.content;

        contentTextView.setVisibility(GONE);
        contentImageView.setVisibility(VISIBLE);

        contentImageView.getLayoutParams().width = IMAGE_WIDTH;
        contentImageView.getLayoutParams().height = IMAGE_WIDTH;
        contentImageView.requestLayout();

        // The download callback binds the row again once the file is on disk.
        if (Helper.fileExist(path)) {
            contentImageView.setImageBitmap(BitmapHelper.getBitmap(path, IMAGE_PIXELS));
        }
        else {
            contentImageView.clearImage();
        }
    }
}
