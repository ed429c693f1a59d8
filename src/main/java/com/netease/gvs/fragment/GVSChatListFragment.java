/*
 * Shows the chat conversations that have messages, newest last message first, and keeps them
 * current. The list is read from the chat SDK's conversation table in onCreate and again by
 * refreshData. While the page is shown and visible to the user, the fragment listens for new and
 * offline messages, hands each to the chat helper and queues a reload on the UI thread. Bus events
 * with STORED status either reload the list or only redraw the rows. Tapping a row opens that
 * user's chat; tapping the back view that a swipe uncovers empties the conversation.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSChatHelper;
import com.netease.gvs.app.GVSChatNotifier;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSChatEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class GVSChatListFragment extends GVSOptionMenuFragment implements EMEventListener {

    private static final String TAG = GVSChatListFragment.class.getSimpleName();

    public static List<EMConversation> getConversations(GVSChatListFragment fragment) {
        return fragment.conversations;
    }

    public static NXSwipeListView getListView(GVSChatListFragment fragment) {
        return fragment.listView;
    }

    public static ChatListAdapter getAdapter(GVSChatListFragment fragment) {
        return fragment.adapter;
    }

    public static GVSChatListFragment newInstance() {
        return new GVSChatListFragment();
    }

    /**
     * The adapter's backing list, so refreshData refills it in place instead of replacing it.
     */
    private List<EMConversation> conversations;
    private NXSwipeListView listView;
    private ChatListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversations = new ArrayList<EMConversation>();
        conversations.addAll(loadConversations());
        adapter = new ChatListAdapter(this, conversations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        listView = (NXSwipeListView) getView().findViewById(R.id.slv_list);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setSwipeListViewListener(new ChatListSwipeListener(this));
    }

    @Override
    protected final void onShow() {
        super.onShow();
        // The listener and the main activity's registration are added only while the user can see
        // this page; onHide removes both.
        if (getUserVisibleHint()) {
            // add message listener
            EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
            GVSMainActivity.registerChatList(this);
        }
    }

    @Override
    protected final void onHide() {
        super.onHide();
        // remove message listener
        EMChatManager.getInstance().unregisterEventListener(this);
        GVSMainActivity.unregisterChatList(this);
    }

    @Override
    public final void refreshData() {

        // re-fetch conversations
        if (null != conversations) {
            // Both fields are null until onCreate, so an earlier call does nothing.
            conversations.clear();
            conversations.addAll(loadConversations());
        }

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        switch (event.getEvent()) {
            case EventNewMessage:
            case EventOfflineMessage:
                final EMMessage msg = (EMMessage) event.getData();
                GVSChatHelper.getInstance().getMessageHandler().handleMessage(msg);
                GVSChatHelper.getInstance().getNotifier().notifyNewMessage();
                // refresh UI in UI thread
                getActivity().runOnUiThread(new ChatListRefresher(this));
                break;
            default:
                break;
        }
    }

    /**
     * load conversations that have messages, sorted by the time of their last message
     */
    private List<EMConversation> loadConversations() {

        // The SDK's table of all conversations, keyed by name.
        final Hashtable<String, EMConversation> conversationTable =
                EMChatManager.getInstance().getAllConversations();

        final List<Pair<Long, EMConversation>> sortlist =
                new ArrayList<Pair<Long, EMConversation>>();

        synchronized (this) {
            // get conversations from SDK cache
            for (EMConversation conversation : conversationTable.values()) {
                // Empty conversations are skipped, so one whose messages were cleared stays off
                // the list.
                if (conversation.getAllMessages().size() != 0) {
                    // record last date
                    sortlist.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is printed and the list keeps the order in which it was
        // built.
        try {
            // sorting
            Collections.sort(sortlist, new ConversationComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // return sorted EMConversation list
        final List<EMConversation> list = new ArrayList<EMConversation>();

        // Drops the times and keeps the sorted order.
        for (Pair<Long, EMConversation> pair : sortlist) {
            list.add(pair.second);
        }

        return list;
    }

    /**
     * RELOAD re-reads the conversations; REDRAW keeps the list and only binds the rows again.
     */
    public void onEventMainThread(GVSChatEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventStatus()) {
            case STORED:
                switch (event.getEventType()) {
                    case RELOAD:
                        refreshData();
                        break;
                    case REDRAW:
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

    /**
     * A row per conversation: the other user's avatar and name, the last message and its time, and
     * the number of unread messages. A user the app does not know yet is asked for once.
     */
    static final class ChatListAdapter extends ArrayAdapter<EMConversation> {
        /**
         * Ids already asked for; HashSet.add returns false on a repeat, so each unknown user is
         * requested at most once for this adapter even though getView runs often.
         */
        private final Set<Integer> requestedUserIds = new HashSet<Integer>();

        ChatListAdapter(GVSChatListFragment fragment, List<EMConversation> conversations) {
            super(fragment.getActivity(), R.layout.item_chat_conversation, conversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_conversation,
                        parent, false);
            }
            // a row drawn again comes back closed
            convertView.findViewById(R.id.swipe_front).setTranslationX(0);

            EMConversation conversation = getItem(position);
            int userId = GVSUser.getUserIdFromHXId(conversation.getUserName());
            GVSUser user = GVSDataCache.getInstance().getUser(userId);
            // add comes last in the condition, so an id is recorded only when the name is missing
            // and the id is positive; non-positive ids are never requested.
            if (user.getUserName() == null && userId > 0 && requestedUserIds.add(userId)) {
                GVSUserHttp.getInstance().find(user);
            }
            GVSImageHelper.displayAvatar(user.getAvatarUrl(), (ImageView) convertView.findViewById(R.id.iv_avatar));
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(
                    user.getUserName() != null ? user.getUserName() : conversation.getUserName());

            EMMessage last = conversation.getLastMessage();
            ((TextView) convertView.findViewById(R.id.tv_message)).setText(
                    last == null ? "" : GVSChatNotifier.describe(last));
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(
                    last == null ? "" : GVSTimeHelper.formatMessageTime(last.getMsgTime() / 1000));

            TextView unreadText = (TextView) convertView.findViewById(R.id.tv_unread);
            int unread = conversation.getUnreadMsgCount();
            // The count is hidden at zero and shown for one or more unread messages.
            unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            unreadText.setText(String.valueOf(unread));
            return convertView;
        }
    }

    /**
     * Reloads the list on the UI thread.
     */
    static final class ChatListRefresher implements Runnable {
        /**
         * Holds the fragment strongly until the UI thread runs it.
         */
        private final GVSChatListFragment fragment;

        ChatListRefresher(GVSChatListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.refreshData();
        }
    }

    /**
     * A tap on a row opens the chat with its user on top of this list; a tap on the delete button
     * that a swipe uncovers deletes the conversation's messages and its row.
     */
    static final class ChatListSwipeListener extends BaseSwipeListViewListener {
        private final GVSChatListFragment fragment;

        ChatListSwipeListener(GVSChatListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClickFrontView(int position) {
            // The tapped position indexes the conversation list directly; the tag includes the
            // user name, so each chat gets its own tag.
            String username = getConversations(fragment).get(position).getUserName();
            ((GVSEventBusFragment) fragment.getParentFragment()).addFragment(
                    GVSChatMainFragment.newInstance(username),
                    GVSChatMainFragment.class.getSimpleName() + "#" + username + "#");
        }

        @Override
        public void onClickBackView(int position) {
            // remove returns the conversation, whose messages clear then empties; since
            // loadConversations skips empty ones, it also stays gone after a reload.
            getConversations(fragment).remove(position).clear();
            getAdapter(fragment).notifyDataSetChanged();
        }
    }

    /**
     * Orders (time of the last message, conversation) pairs newest first.
     */
    static final class ConversationComparator implements Comparator<Pair<Long, EMConversation>> {

        @Override
        public int compare(Pair<Long, EMConversation> lhs, Pair<Long, EMConversation> rhs) {
            // Arguments are swapped for a descending order: with times 200 and 100,
            // Long.compare(100, 200) is -1, so time 200 comes first.
            return Long.compare(rhs.first, lhs.first);
        }
    }
}
