/*
 * Robolectric tests of the chat feature, driving the app's own screens while other users act on
 * the stub server through ChatFlow. setUp wipes the device, starts the app, logs Amy in and
 * creates Bob. Most tests seed server state first and then start the app again, so the new launch
 * fetches that state. Assertions check three places: the rows on screen, the server's stored
 * messages and files, and ChatDataManager's local copy.
 */
package com.lorvitec.paymovie.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.UserObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.Model;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private HomeActivity home;
    /**
     * User IDs: me comes from logging in on the device, bob from the stub server's createUser;
     * tests pass them as sender and receiver to ChatFlow.
     */
    private int me;
    private int bob;

    /** Amy is signed in on this device; Bob is another user of the server. */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        home = TestSupport.startApp();
        me = TestSupport.logIn(home, "Amy", UserObject.GENDER_FEMALE);
        bob = StubServer.createUser("886911000001", "secret123", "Bob", UserObject.GENDER_MALE);
    }

    /**
     * Indexes the list's laid-out children, not adapter positions, so it only reaches rows
     * currently on screen.
     */
    private static ChatRow row(ChatActivity chat, int index) {
        return (ChatRow) chat.listView.getChildAt(index);
    }

    /**
     * Formats a timestamp with the "H:mm" pattern, the text a sent or received row shows as its
     * message info.
     */
    private static String time(int timestamp) {
        return Helper.formatDate("H:mm", timestamp);
    }

    /**
     * Scans the stub server's messages by ID and returns the live object, so a test can change it
     * in place (as the back-dating does) and poll its fields; fails the test when the ID is
     * absent.
     */
    private static Model.Message stored(String messageID) {
        for (Model.Message m : StubServer.messages()) {
            if (m.messageID.equals(messageID)) {
                return m;
            }
        }
        throw new AssertionError("no message " + messageID);
    }

    @Test
    public void threadListShowsConversationsNewestFirstWithBadges() throws Exception {
        // setUp only creates Bob, so Cat is made here with her own phone number.
        int cat = StubServer.createUser("886911000002", "secret123", "Cat", UserObject.GENDER_FEMALE);
        ChatFlow.send(bob, me, "text", "hi from bob");
        ChatFlow.send(cat, me, "text", "hi from cat");
        ChatFlow.send(cat, me, "text", "are you there?");

        // Started again after seeding so this launch fetches the three messages.
        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.MESSAGE);
        // threadRow blocks until Bob's row shows, so the rows() call below sees both threads laid
        // out.
        ChatFlow.threadRow(chat, "Bob");
        List<View> rows = ChatFlow.rows(chat.listView);
        // Cat sent the newest message, so her thread is on top; the texts are name, last content,
        // relative time and unread count (2 for her two messages).
        assertEquals(Arrays.asList("Cat", "are you there?", "just now", "2"), TestSupport.visibleTexts(rows.get(0)));
        assertEquals(Arrays.asList("Bob", "hi from bob", "just now", "1"), TestSupport.visibleTexts(rows.get(1)));
        // The home badge sums the unread counts: 2 from Cat plus 1 from Bob gives 3.
        assertEquals("3", ChatFlow.homeBadge(home));

        // Coming back fetches since the last fetch: the messages of that second come again but are
        // stored once.
        ChatFlow.send(bob, me, "text", "still there?");
        // Coming back triggers a fetch; the wait holds until Bob's thread, now holding the newest
        // message, has moved to the top row.
        TestSupport.comeBackTo(home);
        TestSupport.waitUntil(() -> TestSupport.visibleTexts(chat.listView.getChildAt(0)).contains("Bob"));
        assertEquals(Arrays.asList("Bob", "still there?", "just now", "2"), TestSupport.visibleTexts(chat.listView.getChildAt(0)));
        // Bob's unread count is now 2, so the badge is 2 + 2 = 4.
        assertEquals("4", ChatFlow.homeBadge(home));
        // Two rather than three shows the refetched "hi from bob" was not added a second time.
        assertEquals(2, ChatDataManager.get().getChatMessages(bob).size());

        // The next process starts fetching from the saved fetch time.
        int saved = Helper.getPreferenceInt("LAST_FETCH_MESSAGE_TIME", 0);
        // Ends the process and rebuilds Helper, so ChatDataManager has to read the fetch time back
        // from preferences.
        TestSupport.endProcess();
        Helper.getInstance(home);
        // Checking saved > 0 keeps the next assertion from passing on two default zeros.
        assertTrue(saved > 0);
        assertEquals(saved, ChatDataManager.get().lastGetMessageTime);
    }

    @Test
    public void openChatShowsConversationMarksItReadAndKeepsTheDraft() {
        String old = ChatFlow.send(bob, me, "text", "yesterday's hello");
        // Moves the first message one day back on the server, so it falls on an earlier day than
        // the other two.
        stored(old).timestamp -= 24 * 3600;
        // Sent with Amy's own ID from the server side, so it arrives as her own message and shows
        // as a SELF row.
        String mine = ChatFlow.send(me, bob, "text", "my answer");
        String last = ChatFlow.send(bob, me, "text", "today's hello");

        home = TestSupport.startApp();
        ChatActivity chat = ChatFlow.openChat(home, "Bob");
        // openChat only waits for a first row; this waits for all three.
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 3);
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
        String format = chat.getString(R.string.chat_date_format);
        ChatRow first = row(chat, 0);
        assertEquals(View.VISIBLE, first.messageRows[ChatRow.OTHERS].getVisibility());
        assertEquals(Helper.formatDate(format, stored(old).timestamp), first.dateTextView.getText().toString());
        assertEquals("yesterday's hello", first.contentTextView.getText().toString());
        ChatRow own = row(chat, 1);
        assertEquals(View.VISIBLE, own.messageRows[ChatRow.SELF].getVisibility());
        assertEquals(View.GONE, own.messageRows[ChatRow.OTHERS].getVisibility());
        // Amy's row gets its own date header because its day differs from the back-dated row
        // above; row 2 shares its day and has none.
        assertEquals(View.VISIBLE, own.dateTextView.getVisibility());
        assertEquals(time(stored(mine).timestamp), own.messageInfoTextView.getText().toString());
        assertEquals(View.GONE, row(chat, 2).dateTextView.getVisibility());
        assertEquals("today's hello", row(chat, 2).contentTextView.getText().toString());

        // Read here and on the server.
        assertEquals(0, ChatDataManager.get().getChatTotalBadge());
        // Polled because the read mark reaches the server after the chat opens; the back-dated
        // message must be marked too.
        TestSupport.waitUntil(() -> stored(last).isRead == 1 && stored(old).isRead == 1);

        // A recycled row of another type is not kept for a text message.
        View recycled = chat.adapter.getView(2, new ChatUnknowRow(chat), chat.listView);
        assertTrue(recycled instanceof ChatTextRow);

        // The draft stays for the next visit.
        chat.messageInputView.messageEditText.setText("see you");
        // Leaving the chat saves the field's text as the draft that the reopened chat restores.
        chat.onBackPressed();
        ChatActivity again = ChatFlow.openChat(home, "Bob");
        assertEquals("see you", again.messageInputView.messageEditText.getText().toString());
    }

    @Test
    public void sendTextAndEmojiOnceEachAndBobReceivesThem() {
        ChatFlow.send(bob, me, "text", "hello Amy");
        home = TestSupport.startApp();
        ChatActivity chat = ChatFlow.openChat(home, "Bob");
        EditText field = chat.messageInputView.messageEditText;

        // The cursor is placed after "hi " so the emoji is inserted at position 3.
        field.setText("hi ");
        field.setSelection(3);
        chat.messageInputView.showStickerImageButton.performClick();
        assertEquals(View.VISIBLE, chat.mediaSelectionView.getVisibility());
        // Grid item 0 inserts the first value of Helper.EMOJI_SET_VALUES, shown through exactly
        // one ImageSpan.
        chat.emojiGridView.performItemClick(null, 0, 0);
        String smile = Helper.EMOJI_SET_VALUES[0];
        assertEquals("hi " + smile, field.getText().toString());
        assertEquals(1, field.getText().getSpans(0, field.length(), ImageSpan.class).length);
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("", field.getText().toString());
        // Waits for the second row to exist with its info text visible, then checks the shown
        // content kept the emoji's ImageSpan.
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 2 && row(chat, 1).messageInfoTextView.getVisibility() == View.VISIBLE);
        CharSequence shown = row(chat, 1).contentTextView.getText();
        assertEquals("hi " + smile, shown.toString());
        assertEquals(1, ((android.text.Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

        // Whitespace-only text is not sent: Bob ends up with three messages, not four.
        field.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        // No tap follows: setting text that ends in a newline sends it, and Bob receives it as
        // "ok" without the newline.
        field.setText("ok\n");
        TestSupport.waitUntil(() -> ChatFlow.received(bob).size() == 3);
        // Entries read "senderID:content", oldest first.
        assertEquals(Arrays.asList(bob + ":hello Amy", me + ":hi " + smile, me + ":ok"), ChatFlow.received(bob));
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 3);
        // Each local message in the conversation with Bob must reach isSent 1.
        TestSupport.waitUntil(() -> {
            for (ChatMessageObject m : ChatDataManager.get().getChatMessages(bob)) {
                if (m.isSent != 1) {
                    return false;
                }
            }
            return true;
        });
        // The default "x" makes the assertion pass only when an empty draft is stored for Bob's
        // key, not when the key is absent.
        assertEquals("", Helper.getPreferenceString(bob + "_MESSAGE", "x"));
    }

    @Test
    public void sendImageUploadsItThenSendsIt() {
        ChatFlow.send(bob, me, "text", "send me a picture");
        home = TestSupport.startApp();
        ChatActivity chat = ChatFlow.openChat(home, "Bob");

        // Opens the media choices, picks the library option and answers the picker with a file
        // Uri, as the gallery would.
        chat.findViewById(R.id.mediaSelectionButton).performClick();
        TestSupport.pick(chat.getString(R.string.photo_select_from_lib));
        File picture = TestSupport.imageFile("cat.jpg");
        TestSupport.answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        TestSupport.waitUntil(() -> ChatFlow.received(bob).size() == 2);
        // Index 1 is Amy's message, the one after Bob's request.
        Model.Message sent = StubServer.messages().get(1);
        assertEquals("image", sent.type);
        assertTrue(sent.content.endsWith(".jpg"));
        // The upload put the file on the host under the message's content name, and a
        // THUMBNAIL_-prefixed copy sits in the local media folder.
        assertNotNull(StubServer.file(sent.content));
        assertTrue(new File(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + sent.content).exists());
        // The row shows the server's timestamp once the send has finished.
        TestSupport.waitUntil(() -> time(sent.timestamp).equals(row(chat, 1).messageInfoTextView.getText().toString()));
        assertTrue(row(chat, 1) instanceof ChatImageRow);
        assertNotNull(row(chat, 1).contentImageView.getDrawable());
    }

    @Test
    public void receivedImageIsDownloadedAndShown() throws Exception {
        // Uploaded first, so the name the message carries already exists on the file host.
        ChatFlow.upload("bobs-picture.jpg", TestSupport.imageFile("bob.jpg"));
        String id = ChatFlow.send(bob, me, "image", "bobs-picture.jpg");

        home = TestSupport.startApp();
        ChatActivity chat = ChatFlow.openChat(home, "Bob");
        ChatRow image = row(chat, 0);
        assertTrue(image instanceof ChatImageRow);
        TestSupport.waitUntil(() -> time(stored(id).timestamp).equals(row(chat, 0).messageInfoTextView.getText().toString()));
        // The received image is downloaded into the media folder under the same name before it is
        // shown.
        assertTrue(new File(Helper.getExternalMediaFolderPath() + "bobs-picture.jpg").exists());
        assertNotNull(row(chat, 0).contentImageView.getDrawable());
    }

    @Test
    public void longPressDeletesTheConversationWithoutOpeningIt() {
        int cat = StubServer.createUser("886911000002", "secret123", "Cat", UserObject.GENDER_FEMALE);
        ChatFlow.send(bob, me, "text", "hi from bob");
        ChatFlow.send(cat, me, "text", "hi from cat");
        home = TestSupport.startApp();
        ChatTabFragment chat = ChatFlow.openMessageTab(home, ChatTabFragment.CHAT_LAYOUT.MESSAGE);
        View bobRow = ChatFlow.threadRow(chat, "Bob");
        assertEquals("2", ChatFlow.homeBadge(home));

        // Held past the tap and long-press timeouts, so the row takes a long press rather than a
        // tap.
        ChatFlow.longPress(bobRow);
        // The long press must not open the conversation.
        assertTrue(ChatFlow.startedNothing(home));
        TestSupport.pick(home.getString(R.string.system_delete));
        TestSupport.waitUntil(() -> chat.listView.getChildCount() == 1);
        assertTrue(TestSupport.visibleTexts(chat.listView.getChildAt(0)).contains("Cat"));
        // Bob's unread message goes away with the thread, taking the badge from 2 to 1.
        assertEquals("1", ChatFlow.homeBadge(home));
        assertEquals(0, ChatDataManager.get().getChatMessages(bob).size());
        // Amy's fetch from the server no longer includes Bob's message, so the deletion also
        // reached the server.
        assertEquals(Arrays.asList(cat + ":hi from cat"), ChatFlow.received(me));
    }

    @Test
    public void longPressCopiesATextMessage() {
        ChatFlow.send(bob, me, "text", "copy me");
        home = TestSupport.startApp();
        ChatActivity chat = ChatFlow.openChat(home, "Bob");

        // A long click on the other user's bubble copies its text and shows a toast.
        row(chat, 0).messageContainers[ChatRow.OTHERS].performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.chatRoomVC_has_copied_text_to_clipboard), TestSupport.lastToast());
    }
}
