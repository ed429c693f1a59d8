package com.netease.gvs.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zalrevex.views.xswipelistview.NXSwipeListView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import unnamed.AppManager;
import unnamed.ChatEvent;
import unnamed.ChatListAdapter;
import unnamed.ChatListRefresher;
import unnamed.ChatListSwipeListener;
import unnamed.ConversationComparator;
import unnamed.LogUtil;

/**
 * Conversation list. It listens for new and offline chat messages only while it is visible.
 */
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

    private List<EMConversation> conversations;
    private NXSwipeListView listView;
    private ChatListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversations = new ArrayList<EMConversation>();
        // The same list instance is kept for the fragment's lifetime because the adapter holds it.
        // Reloads refill it in place.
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
    protected final void onVisible() {
        super.onVisible();
        // The listener is registered only when the user-visible hint is set. onInvisible
        // unregisters it unconditionally.
        if (getUserVisibleHint()) {
            // add message listener
            EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
            GVSMainActivity.registerChatList(this);
        }
    }

    @Override
    protected final void onInvisible() {
        super.onInvisible();
        // remove message listener
        EMChatManager.getInstance().unregisterEventListener(this);
        GVSMainActivity.unregisterChatList(this);
    }

    /**
     * The null checks let refresh run before onCreate has created the list and the adapter.
     */
    @Override
    public final void refresh() {

        // re-fetch conversations
        if (null != conversations) {
            // The list is cleared and refilled rather than replaced, so the adapter sees the new
            // data.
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
                // Each incoming message is handed to the message handler and the notifier first.
                // The list is then redrawn on the UI thread, because this callback may arrive on
                // another thread.
                final EMMessage msg = (EMMessage) event.getData();
                AppManager.getInstance().getMessageHandler().handleMessage(msg);
                messageNotifier.notifyNewMessage();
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

        final Hashtable<String, EMConversation> conversationTable =
                EMChatManager.getInstance().getAllConversations();

        final List<Pair<Long, EMConversation>> sortlist =
                new ArrayList<Pair<Long, EMConversation>>();

        // Locks on the fragment, so concurrent loadConversations calls do not iterate the SDK's
        // conversation table at the same time.
        synchronized (this) {
            // get conversations from SDK cache
            for (EMConversation conversation : conversationTable.values()) {
                // Conversations with no messages are skipped, so getLastMessage is only read when
                // there is at least one message.
                if (conversation.getAllMessages().size() != 0) {
                    // record last date
                    sortlist.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting fails, the error is printed and the list keeps the table's iteration order.
        try {
            // sorting
            Collections.sort(sortlist, new ConversationComparator(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // return sorted EMConversation list
        final List<EMConversation> list = new ArrayList<EMConversation>();

        // The pairs are unwrapped in sorted order, and the timestamps are dropped.
        for (Pair<Long, EMConversation> pair : sortlist) {
            list.add(pair.second);
        }

        return list;
    }

    /**
     * Category 2 with action 1 reloads the conversations. Action 3 only redraws the current data.
     * Everything else is logged and ignored.
     */
    public void onEventMainThread(ChatEvent event) {
        LogUtil.log(TAG, "onEvent: " + event);
        switch (event.getCategory()) {
            case 2:
                switch (event.action) {
                    case 1:
                        refresh();
                        break;
                    case 3:
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

}
