/*
 * Maps a chat message type to the ChatRow subclass that renders it, and checks whether an existing
 * row can be reused for a given type. A null type or any unlisted type falls back to
 * ChatUnknowRow, so a row is always returned.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;

/**
 * 依據訊息的 TYPE 資訊，取得對應的聊天訊息內容 view<br/>
 */
public class MessageRowFactory {
    /**
     * Builds a new row on every call; nothing is cached.
     */
    public static ChatRow getMessageRow(Context context, ChatMessageObject.TYPE inputType) {
        ChatRow rowView = null;
        if (inputType == null) {
            inputType = ChatMessageObject.TYPE.UNKNOW;
        }
        // Example: TYPE.IMAGE gives a ChatImageRow. TYPE.UNKNOW and null both give a
        // ChatUnknowRow, which checkType pairs with UNKNOW.
        switch (inputType) {
            case TEXT:
                rowView = new ChatTextRow(context);
                break;
            case IMAGE:
                rowView = new ChatImageRow(context);
                break;
            case NOTIFICATION:
                rowView = new ChatNotificationRow(context);
                break;
            default:
                //如果有未定義的類型，屬於系統訊息型態
                rowView = new ChatUnknowRow(context);
                break;
        }
        return rowView;
    }

    /**
     * 檢查現有的 row 與現在的 ChatMessageObject 是否相同
     */
    public static boolean checkType(ChatRow rowView, ChatMessageObject.TYPE inputType) {
        // inputType must be non-null.
        return inputType.equals(ChatMessageObject.TYPE.TEXT) && rowView instanceof ChatTextRow
                || inputType.equals(ChatMessageObject.TYPE.IMAGE) && rowView instanceof ChatImageRow
                || inputType.equals(ChatMessageObject.TYPE.NOTIFICATION) && rowView instanceof ChatNotificationRow
                || inputType.equals(ChatMessageObject.TYPE.UNKNOW) && rowView instanceof ChatUnknowRow;
    }
}
