/*
 * Drives the chat page and the chat list on the main activity in a GVSDevice, against the stub
 * server and the chat SDK's EMChatManager and EMContactManager. signIn goes through the mine tab's
 * form; send types into the page's input and taps send. shown turns the page's adapter into
 * message texts or type names, row finds a message's view by its adapter position, contextItem
 * builds a long-press menu item that carries a position, and tap sends a raw down and up touch.
 * The first test runs a whole session in order, so each step works on the messages the earlier
 * steps left: send, picture, copy, report, delete, block.
 */
package com.netease.gvs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.entity.GVSUser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gvsserver.GVSStubServer;

/** The later-version chat pages, hosted on the main activity's tab, over the chat replacement. */
@RunWith(RobolectricTestRunner.class)
public class GVSChatPagesTest {
    /**
     * One server for the class; reports and blacklists it records carry over between tests, so the
     * report is looked up from the count taken just before submitting.
     */
    private static GVSStubServer sServer;
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        mDevice.shutdown();
    }

    @Test
    public void chatPageSendsShowsCopiesReportsDeletesAndBlocks() throws Exception {
        // The account for this mobile is user 1, which shows up as reporterId and as the owner of
        // the blacklist; the peer is user 3, whose chat id comes from GVSUser.
        GVSMainActivity main = signIn("13800000001", "gvs111111");
        GVSChatMainFragment chat = mDevice.host(main, GVSChatMainFragment.newInstance(new GVSUser(3).getUserHXId()));
        send(chat, "hello three");
        send(chat, "second line");
        File saved = new File(main.getFilesDir(), "chat.jpg");
        // The crop page is given this chat's page id, so pressing use sends the cropped picture
        // into this conversation as an image message.
        mDevice.host(main, GVSImageCropFragment.newInstance(Uri.fromFile(picture(main)), Uri.fromFile(saved),
                chat.getPageId())).getView().findViewById(R.id.bt_use).performClick();
        mDevice.settle(500);

        // The two texts and then the picture, in send order; the first two must also be visible on
        // screen.
        assertEquals(Arrays.asList("hello three", "second line", "IMAGE"), shown(chat));
        assertTrue(GVSDevice.visibleTexts(main).containsAll(Arrays.asList("hello three", "second line")));
        // the chat service took the picture too
        assertEquals(EMMessage.Status.SUCCESS, chat.conversation.getLastMessage().status);

        // Copy on position 0 puts the first message's text on the system clipboard.
        chat.onContextItemSelected(contextItem(R.id.msg_copy, 0));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello three", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // report the first message: a type from the dialog, the message checked, submitted
        chat.getView().findViewById(R.id.menu_more).performClick();
        // The report entry of the more menu asks for a report type; item 1 of its dialog arrives
        // as blameType 2.
        chat.getView().findViewById(R.id.tv_blame).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        mDevice.settle(300);
        // In report mode each row has a checkbox; checking row 0 picks "hello three" as the
        // message sent with the report.
        row(chat, 0).findViewById(R.id.cb_blame).performClick();
        int reports = sServer.chatBlames().size();
        chat.getView().findViewById(R.id.menu_submit).performClick();
        // 1.5 s for the report request to reach the server.
        mDevice.settle(1500);
        Map<String, Object> report = sServer.chatBlames().get(reports);
        // reporterId is the signed-in user 1, userId the peer 3.
        assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(report.get("reporterId"), report.get("userId"), report.get("blameType")));
        assertEquals("hello three", ((Map<?, ?>) ((List<?>) report.get("messages")).get(0)).get("content"));

        // Deleting position 1 removes "second line", leaving the first text and the picture.
        chat.onContextItemSelected(contextItem(R.id.msg_delete, 1));
        mDevice.settle(300);
        assertEquals(Arrays.asList("hello three", "IMAGE"), shown(chat));

        chat.getView().findViewById(R.id.menu_more).performClick();
        TextView defriend = (TextView) chat.getView().findViewById(R.id.tv_defriend);
        // The more menu's block entry reads the defriend string.
        assertEquals(main.getString(R.string.defriend), defriend.getText().toString());
        defriend.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDevice.settle(1500);
        // Confirming the dialog blocks the peer's chat id gvs3 in the chat SDK and adds 3 to user
        // 1's blacklist on the server.
        assertTrue(EMContactManager.getInstance().getBlackListUsernames().contains("gvs3"));
        assertTrue(sServer.blacklist(1).contains(3));
    }

    @Test
    public void chatListShowsTheLatestConversationFirstAndOpensIt() throws Exception {
        GVSMainActivity main = signIn("13800000002", "gvs222222");
        // gvs3 gets a message first and gvs1 second, with the page left after each, so gvs1's
        // conversation holds the latest message.
        send(mDevice.host(main, GVSChatMainFragment.newInstance("gvs3")), "to three");
        main.onNavigationUp();
        send(mDevice.host(main, GVSChatMainFragment.newInstance("gvs1")), "to one");
        main.onNavigationUp();
        mDevice.settle(300);

        GVSChatListFragment list = mDevice.host(main, GVSChatListFragment.newInstance());
        mDevice.settle(1000);
        // The list orders conversations newest first: gvs1, then gvs3.
        List<EMConversation> conversations = GVSChatListFragment.getConversations(list);
        assertEquals(Arrays.asList("gvs1", "gvs3"), Arrays.asList(conversations.get(0).getUserName(),
                conversations.get(1).getUserName()));
        ListView rows = GVSChatListFragment.getListView(list);
        // getChildAt counts header views too, so the first conversation row sits right after them.
        View first = rows.getChildAt(rows.getHeaderViewsCount());
        assertEquals("to one", ((TextView) first.findViewById(R.id.tv_message)).getText().toString());

        // A raw touch on the row lets the list's own touch handling decide the click.
        tap(rows, first);
        mDevice.settle(500);
        // The opened page is found by its tag, built from the class name, the chat id and 2; it
        // lists only the one message sent to gvs1.
        GVSChatMainFragment opened = (GVSChatMainFragment) list.getParentFragment().getChildFragmentManager()
                .findFragmentByTag("GVSChatMainFragment#gvs1#2");
        assertEquals(Arrays.asList("to one"), shown(opened));
    }

    @Test
    public void emptyMessageIsNotSent() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSChatMainFragment chat = mDevice.host(main, GVSChatMainFragment.newInstance("gvs4"));
        // Message count in the stored conversation before tapping send, to show that nothing is
        // added.
        int stored = EMChatManager.getInstance().getConversationByType("gvs4",
                EMConversation.EMConversationType.Chat).getAllMsgCount();

        // Send with an empty input stores no message, and the send button is hidden.
        chat.getView().findViewById(R.id.tv_send).performClick();
        mDevice.settle(300);

        assertEquals(stored, chat.conversation.getAllMsgCount());
        assertEquals(View.GONE, chat.getView().findViewById(R.id.tv_send).getVisibility());
    }

    @Test
    public void emojiBackspaceAfterALoneBracketDeletesOneCharacter() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSChatMainFragment chat = mDevice.host(main, GVSChatMainFragment.newInstance("gvs5"));
        // The caret sits after a lone ] with no [ before it; the emoji panel's backspace must
        // remove just that one character, leaving "a".
        chat.inputEditText.setText("a]");
        chat.inputEditText.setSelection(2);
        mDevice.tap(chat.getView().findViewById(R.id.bt_emoji));

        // the first page's last cell is the backspace key
        ViewPager pages = (ViewPager) chat.getView().findViewById(R.id.viewpager);
        // The pager's child at the current index is read as the current page's grid.
        GridView grid = (GridView) pages.getChildAt(pages.getCurrentItem());
        mDevice.tap(grid.getChildAt(grid.getChildCount() - 1));
        assertEquals("a", chat.inputEditText.getText().toString());
    }

    private GVSMainActivity signIn(String mobile, String password) {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The mine tab holds the sign-in form; after the sign-in tap the device is left to go
        // quiet before the activity is returned, so callers start signed in.
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        ((EditText) main.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        main.findViewById(R.id.bt_signin).performClick();
        mDevice.quiet();
        return main;
    }

    private void send(GVSChatMainFragment chat, String text) {
        // Replaces the whole input text, taps send, then allows 300 ms for the message to be
        // stored and listed.
        chat.inputEditText.setText(text);
        chat.getView().findViewById(R.id.tv_send).performClick();
        mDevice.settle(300);
    }

    /** The messages the page lists: their texts, or their types. */
    private static List<String> shown(GVSChatMainFragment chat) {
        // Text messages give their body text, every other type its enum name, such as IMAGE.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            EMMessage message = chat.messageAdapter.getMessage(i);
            shown.add(message.getType() == EMMessage.Type.TXT
                    ? ((TextMessageBody) message.getBody()).getMessage() : message.getType().name());
        }
        return shown;
    }

    private static View row(GVSChatMainFragment chat, int position) {
        ListView list = chat.messageListView;
        // getChildAt counts from the first visible row, so the adapter position is shifted by
        // getFirstVisiblePosition; a row scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The item of the message list's long-press menu, for the message at position. */
    private static MenuItem contextItem(int id, final int position) {
        // The page learns which message was pressed from the item's menu info, so the fake item
        // returns an AdapterContextMenuInfo with position as both position and id, and no view.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private static void tap(ListView list, View row) {
        // Touch point a quarter of the way across the row and at its vertical middle, in the
        // list's coordinates.
        float x = row.getWidth() / 4f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a tap, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File picture(GVSMainActivity main) throws Exception {
        // A 120×120 solid red PNG in the cache directory for the crop page to read.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        File file = new File(main.getCacheDir(), "chat-picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
