package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.VoiceRecorder;
import com.netease.emoji.EmojiconEditText;
import com.netease.emoji.EmojiconPageView;
import com.netease.emoji.emoji.Emojicon;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSBaseActivity;
import com.netease.gvs.activity.GVSEventBusActivity;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.adapter.GVSChatMessageAdapter;
import com.netease.gvs.adapter.GVSChatMessageAdapter.VoicePlayListener;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSChatHelper;
import com.netease.gvs.app.GVSChatNotifier;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageDownloader;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聊天主界面
 */
public class GVSChatMainFragment extends GVSOptionMenuFragment implements View.OnClickListener,
        View.OnTouchListener, EMEventListener, EmojiconPageView.OnEmojiconClickedListener {

    private static final String TAG = GVSChatMainFragment.class.getSimpleName();

    public static int sequence;

    /**
     * Cached profile of the chat partner, set in onCreate only when the id derived from
     * chatUsername is positive; it stays null otherwise, and getTitle and the blacklist menu both
     * handle the null case.
     */
    private GVSUser user;

    private View menuLayout;

    /** 消息/举报切换按钮 */
    private View moreButton;
    public View submitView;
    /** 消息列表 */
    public ListView messageListView;
    /**
     * Chat-server id of the partner, read from the to_chat_username argument; it is the
     * conversation key, the receipt of every outgoing message and the blacklist entry.
     */
    private String chatUsername;
    public EmojiconEditText inputEditText;
    /** 说话按钮 */
    private View micButton;
    /** 发送按钮 */
    private View sendView;
    /** 输入法管理器 */
    public InputMethodManager inputMethodManager;
    private View recordingContainer;
    /** 按住说话按钮 */
    private View pressToSpeakButton;
    /** 切换到键盘 */
    private View keyboardButton;
    /** 图像的显示 */
    private ImageView micImage;
    /** 提示信息 */
    private TextView recordingHint;
    private View inputLayout;

    /**
     * Fourteen icons indexed by the what field of VolumeHandler messages; repeated entries group
     * the indices into five visible levels.
     */
    private Drawable[] volumeDrawables;
    private VoiceRecorder voiceRecorder;
    /**
     * Held only while a recording is under way; every path that ends or aborts a recording
     * releases it if it is held.
     */
    private PowerManager.WakeLock wakeLock;
    private TextView defriendText;
    private Chronometer recordTimer;

    /**
     * Assigned in onActivityCreated, so the send, delete and load-more paths rely on that method
     * having run.
     */
    public EMConversation conversation;

    public String currentMessageId;

    /**
     * Number of messages per history load, used both for the initial top-up and for each
     * pull-to-refresh batch.
     */
    private final int pageSize = 20;

    /**
     * Set to false by LoadMoreRunnable once a batch comes back short or empty; nothing in this
     * class sets it back to true.
     */
    private boolean hasMoreMessages = true;

    public GVSChatMessageAdapter messageAdapter;

    /**
     * Checked by LoadMoreRunnable before it starts a load and reset to false after each load.
     */
    private boolean isLoadingMore;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Ids of senders whose notification waits for a user lookup; an id leaves the set when its
     * FIND event arrives.
     */
    private Set<Integer> pendingUserIds = new HashSet<>();
    /**
     * Display name used by sendPendingNotification, set just before each call to it.
     */
    private String pendingUserName;
    /**
     * Message handed to the notifier by sendPendingNotification; onEvent overwrites it with every
     * message from another sender.
     */
    private EMMessage pendingMessage;
    /**
     * Newest waiting message per sender id; a second message from the same uncached sender
     * replaces the first.
     */
    private Map<Integer, EMMessage> pendingMessages = new HashMap<>();

    // 图片选择器
    private LinearLayout imagePicker;
    /** 打开图像选择器的按钮 */
    private Button cameraButton;
    /**
     * 发表表情控件
     * */
    private EmojiconPageView emojiPageView;
    /**
     * 打开表情选择器的按钮
     */
    private Button emojiButton;

    /**
     * One-based index of the report type picked in the blame dialog, sent with the checked
     * messages when the report is submitted.
     */
    private int reportPosition;

    private final VolumeHandler volumeHandler;
    private final LoadMoreRunnable loadMoreTask;
    private final RecordTouchListener recordTouchListener;

    /**
     * 构造
     */
    public GVSChatMainFragment() {
        super();
        // The helpers get this fragment weakly, so a delayed load task or a queued volume message
        // does nothing once get() returns null instead of keeping the fragment reachable.
        volumeHandler = new VolumeHandler(this);
        loadMoreTask = new LoadMoreRunnable(this);
        recordTouchListener = new RecordTouchListener(this);
    }

    /**
     * 新建带参数的实例。
     *
     * @param username 对方名称
     * @return 实例
     */
    public static GVSChatMainFragment newInstance(String username) {
        // The username travels in the arguments Bundle under to_chat_username, which onCreate
        // reads back.
        GVSChatMainFragment fragment = new GVSChatMainFragment();

        Bundle args = new Bundle();
        args.putString("to_chat_username", username);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments chatUsername stays null and is passed on as null to the id lookup and
        // the adapter.
        if (getArguments() != null) {
            chatUsername = getArguments().getString("to_chat_username");
        }

        int userId = GVSUser.getUserIdFromHXId(chatUsername);
        // Only a positive id is looked up in the cache; otherwise user stays null and the title
        // falls back to an empty string.
        if (userId > 0) {
            user = GVSDataCache.getInstance().getUser(userId);
        }

        // The adapter is created here, before any views exist, so getTitle and the event handlers
        // can test blameMode early.
        messageAdapter = new GVSChatMessageAdapter(getActivity(), chatUsername, this);

        GVSChatNotifier notification = GVSChatHelper.getInstance().getNotifier();
        // Opening the chat zeroes the notifier's count and cancels the shown notification.
        notification.resetNotificationCount();
        notification.cancelNotification();
    }

    @Override
    protected final String getTitle() {
        // In report mode the fixed blame title wins; otherwise the partner's name, or an empty
        // string when the user or the name is unknown.
        return messageAdapter != null && messageAdapter.blameMode ?
                GVSResourceHelper.getString(R.string.title_chat_blame) :
                ((user == null || user.getUserName() == null) ? "" : user.getUserName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View fragmentView = getView();

        // 录音显示
        recordingContainer = fragmentView.findViewById(R.id.recording_container);
        micImage = (ImageView) fragmentView.findViewById(R.id.mic_image);
        recordingHint = (TextView) fragmentView.findViewById(R.id.recording_hint);
        recordTimer = (Chronometer) fragmentView.findViewById(R.id.record_time);

        // 更多菜单
        menuLayout = fragmentView.findViewById(R.id.ll_menu);
        // 消息列表
        messageListView = (ListView) fragmentView.findViewById(R.id.list);
        // Any touch on the list closes the keyboard and both pickers; returning false lets the
        // list still scroll and handle clicks.
        messageListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                hideImagePicker();
                hideEmojiPicker();

                return false;
            }
        });
        // A long press on a row opens the menu built in onCreateContextMenu, keyed by the row's
        // view type.
        registerForContextMenu(messageListView);

        inputEditText = (EmojiconEditText) fragmentView.findViewById(R.id.et_input);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the IME send action or on an Enter key-down from a hardware keyboard,
                // but only when checkSignIn passes; otherwise false leaves the key to the default
                // handling.
                if ((actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) &&
                        GVSApplication.getInstance().checkSignIn(true)) {
                    sendText();
                    return true;
                }

                return false;
            }
        });
        // Routes touches on the edit box to onTouch below, which gates typing on sign-in.
        inputEditText.setOnTouchListener(this);

        keyboardButton = fragmentView.findViewById(R.id.bt_keyboard);
        keyboardButton.setOnClickListener(this);

        moreButton = fragmentView.findViewById(R.id.menu_more);
        moreButton.setOnClickListener(this);
        submitView = fragmentView.findViewById(R.id.menu_submit);
        submitView.setOnClickListener(this);
        fragmentView.findViewById(R.id.tv_empty_msg).setOnClickListener(this);
        fragmentView.findViewById(R.id.tv_blame).setOnClickListener(this);
        defriendText = (TextView) fragmentView.findViewById(R.id.tv_defriend);
        defriendText.setOnClickListener(this);

        micButton = fragmentView.findViewById(R.id.bt_mike);
        micButton.setOnClickListener(this);
        sendView = fragmentView.findViewById(R.id.tv_send);
        sendView.setOnClickListener(this);
        pressToSpeakButton = fragmentView.findViewById(R.id.btn_press_to_speak);
        // Press-to-speak is driven by RecordTouchListener, which needs the raw down, move and up
        // events rather than clicks.
        pressToSpeakButton.setOnTouchListener(recordTouchListener);

        inputLayout = fragmentView.findViewById(R.id.ll_input);
        cameraButton = (Button) fragmentView.findViewById(R.id.bt_camera);
        cameraButton.setOnClickListener(this);
        emojiButton = (Button) fragmentView.findViewById(R.id.bt_emoji);
        emojiButton.setOnClickListener(this);
        fragmentView.findViewById(R.id.v_gallery).setOnClickListener(this);
        fragmentView.findViewById(R.id.v_camera).setOnClickListener(this);
        imagePicker = (LinearLayout) fragmentView.findViewById(R.id.ll_image_picker);
        emojiPageView = (EmojiconPageView) fragmentView.findViewById(R.id.epv_emoji);
        emojiPageView.setOnEmojiconCickedListener(this);

        // Example: what = 4 shows icn_volume_2 and what = 13 shows icn_volume_5; a value outside
        // 0..13 would throw ArrayIndexOutOfBoundsException in VolumeHandler.
        volumeDrawables = new Drawable[] {
                getResources().getDrawable(R.drawable.icn_volume_1),
                getResources().getDrawable(R.drawable.icn_volume_1),
                getResources().getDrawable(R.drawable.icn_volume_1),
                getResources().getDrawable(R.drawable.icn_volume_2),
                getResources().getDrawable(R.drawable.icn_volume_2),
                getResources().getDrawable(R.drawable.icn_volume_2),
                getResources().getDrawable(R.drawable.icn_volume_3),
                getResources().getDrawable(R.drawable.icn_volume_3),
                getResources().getDrawable(R.drawable.icn_volume_3),
                getResources().getDrawable(R.drawable.icn_volume_4),
                getResources().getDrawable(R.drawable.icn_volume_4),
                getResources().getDrawable(R.drawable.icn_volume_4),
                getResources().getDrawable(R.drawable.icn_volume_5),
                getResources().getDrawable(R.drawable.icn_volume_5)
        };

        // The recorder posts its volume updates to volumeHandler, which draws them on micImage.
        voiceRecorder = new VoiceRecorder(volumeHandler);

        inputEditText.addTextChangedListener(new TextWatcher() {

            // Keeps exactly one of mic and send visible: non-empty text shows send, empty text
            // shows the mic.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    micButton.setVisibility(View.GONE);
                    sendView.setVisibility(View.VISIBLE);
                } else {
                    micButton.setVisibility(View.VISIBLE);
                    sendView.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(
                R.id.chat_swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color._A_, R.color._N_, R.color._L_,
                R.color._K_);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The load runs 500 ms after the pull, on the shared handler; LoadMoreRunnable
                // itself turns the spinner off.
                GVSHandler.getHandler().postDelayed(loadMoreTask, 500);
            }
        });

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // A screen-dim wake lock keeps the screen on during recording; it is acquired on
        // press-to-speak down and released on every end path.
        wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "gvs");

        // 获取与此用户的会话
        conversation = EMChatManager.getInstance().getConversationByType(
                chatUsername, EMConversation.EMConversationType.Chat);
        // 把此会话的未读数置为0
        conversation.markAllMessagesAsRead();

        // Called after markAllMessagesAsRead so the unread count it refreshes runs after this
        // conversation was marked read.
        mListener.updateUnreadCount();

        List<EMMessage> msgList = conversation.getAllMessages();
        // A null list counts as zero messages.
        int msgCount = msgList != null ? msgList.size() : 0;
        // Tops up memory only when the store holds more than is loaded and fewer than a page is
        // loaded. Example: 3 in memory, 50 stored gives 3 < 50 and 3 < 20, so up to 20 older
        // messages before the first in-memory one are loaded; with none in memory the anchor id is
        // null.
        if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
            String msgId = msgList != null && msgList.size() > 0 ? msgList.get(0).getMsgId() : null;
            conversation.loadMoreMsgFromDB(msgId, pageSize);
        }

        // The adapter is attached only after the top-up so the first draw already includes the
        // loaded history, then jumps to the newest message.
        messageListView.setAdapter(messageAdapter);
        messageAdapter.refreshSelectLast();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock if pausing interrupts a recording, since the up event that normally
        // releases it may never come.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Stops any voice clip that is playing through the shared static playback state.
        if (VoicePlayListener.isPlaying && VoicePlayListener.currentListener != null) {
            VoicePlayListener.currentListener.stopPlayVoice();
        }

        // stop recording if activity paused
        try {
            // An unfinished recording is discarded, not sent, and its overlay hidden; any
            // exception here goes to the shared exception handler.
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            GVSExceptionHandler.handleException(e);
        }
    }

    @Override
    protected final void onShow() {
        super.onShow();

        // Resize mode shrinks the window above the keyboard so the input bar stays visible while
        // this chat is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_RESIZE);

        // Listens for new and offline messages, and marks itself as the current chat, only when
        // the fragment is user-visible.
        if (getUserVisibleHint()) {
            EMChatManager.getInstance().registerEventListener(
                    this, new EMNotifierEvent.Event[] {
                            EMNotifierEvent.Event.EventNewMessage,
                            EMNotifierEvent.Event.EventOfflineMessage});
            GVSMainActivity.setCurrentChat(this);
        }
    }

    @Override
    protected final void onHide() {
        super.onHide();

        // Undoes onShow: the keyboard is closed, pan mode restored, the listener removed and the
        // current-chat mark cleared, whether or not onShow registered.
        hideKeyboard();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_PAN);
        EMChatManager.getInstance().unregisterEventListener(this);

        GVSMainActivity.clearCurrentChat(this);
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes open pickers first, then leaves report mode, and only then falls through to
        // the default handling.
        if (isImagePickerVisible() || isEmojiPickerVisible()) {
            hideImagePicker();
            hideEmojiPicker();
            return true;
        }

        if (messageAdapter.blameMode) {
            exitBlameMode();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = false;

        switch (view.getId()) {
            case R.id.et_input:
                // Masking the action keeps multi-touch pointer bits from hiding the ACTION_DOWN
                // check.
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) ==
                        MotionEvent.ACTION_DOWN) {
                    // Signed in: focus and show the keyboard but return false so the EditText
                    // still places the cursor; not signed in: the touch is consumed and never
                    // reaches the edit box.
                    if (GVSApplication.getInstance().checkSignIn(true)) {
                        inputEditText.requestFocus();
                        showKeyboard();
                    } else {
                        consumed = true;
                    }
                }

                break;
        }

        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back:
                if (messageAdapter.blameMode) {
                    exitBlameMode();
                } else {
                    super.onClick(v);
                }

                break;

            case R.id.menu_more:
                // The menu label is refreshed from the cached blacklist state each time the menu
                // opens, so the item reads as defriend or undo to match the current state.
                if (menuLayout.getVisibility() == View.GONE) {
                    if (user != null) {
                        user.setInBlackList(GVSDataCache.isInBlackList(user.getUserId()));
                    }
                    if (user != null && user.isInBlackList()) {
                        defriendText.setText(R.string.undo_defriend);
                    } else {
                        defriendText.setText(R.string.defriend);
                    }

                    menuLayout.setVisibility(View.VISIBLE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                }

                break;
            case R.id.menu_submit:
                // Sends the chosen report type with the adapter's checked messages, then leaves
                // report mode and shows the success toast.
                GVSUserHttp.getInstance().chatBlame(reportPosition, messageAdapter.checkedMessages);

                exitBlameMode();
                GVSToastHelper.makeText(R.string.toast_chat_blame_success);

                break;
            case R.id.tv_empty_msg:
                // Clearing asks for confirmation first; only the positive button empties the
                // conversation and redraws the list, while the menu is hidden right away either
                // way.
                new android.app.AlertDialog.Builder(getActivity()).setMessage(R.string.
                        delete_conversions).setPositiveButton(R.string.alert_dialog_confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface paramDialogInterface,
                                    int paramInt) {
                                conversation.clear();
                                messageAdapter.refresh();
                            }
                        }).setNegativeButton(R.string.alert_dialog_cancel, null).
                        create().show();
                menuLayout.setVisibility(View.GONE);

                break;
            case R.id.tv_blame:
                new android.app.AlertDialog.Builder(getActivity()).setTitle(R.string.blame).
                        setItems(GVSResourceHelper.getStringArray(R.array.blame_type),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog index is zero-based, so the first report type is stored as 1,
                        // the second as 2, and so on.
                        reportPosition = which + 1;

                        enterBlameMode();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();

                menuLayout.setVisibility(View.GONE);

                break;
            case R.id.tv_defriend:
                // A final copy of the username is captured for the dialog callbacks below.
                final String toDefriendUserName = chatUsername;
                if (user != null && user.isInBlackList()) {
                    new android.app.AlertDialog.Builder(getActivity()).setMessage(
                            R.string.confirm_out_blacklist).setPositiveButton(R.string.
                            alert_dialog_confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                                    //把对方在环信上的ID从黑名单移除
                                    try {
                                        EMContactManager.getInstance().deleteUserFromBlackList(
                                                toDefriendUserName);
                                        GVSToastHelper.makeText(R.string.toast_remove_blacklist_success);
                                    } catch (EaseMobException e) {
                                        GVSToastHelper.makeText(R.string.toast_remove_blacklist_failed);
                                    }

                                    //把对方在服务器上的ID从黑名单移除
                                    int userId = GVSUser.getUserIdFromHXId(toDefriendUserName);
                                    // Runs even when the SDK call above threw, so the server list
                                    // and the local cache are updated regardless of the SDK
                                    // result.
                                    GVSUserHttp.getInstance().updateBlackList(userId, false);
                                    GVSDataCache.getInstance().setInBlackList(userId, false);
                                }
                            }).setNegativeButton(R.string.alert_dialog_cancel, null).
                            create().show();
                } else {
                    new android.app.AlertDialog.Builder(getActivity()).setMessage(
                            R.string.confirm_into_blacklist).setPositiveButton(R.string.
                            alert_dialog_confirm, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                                    //把对方在环信上的ID加入到黑名单上
                                    try {
                                        EMContactManager.getInstance().addUserToBlackList(
                                                toDefriendUserName, false);
                                        GVSToastHelper.makeText(R.string.toast_add_blacklist_success);
                                    } catch (EaseMobException e) {
                                        GVSToastHelper.makeText(R.string.toast_add_blacklist_failed);
                                    }

                                    //把对方在服务器上的ID加入到黑名单上
                                    int userId = GVSUser.getUserIdFromHXId(toDefriendUserName);
                                    // As with removal, the server and the cache are updated even
                                    // if adding to the SDK blacklist failed.
                                    GVSUserHttp.getInstance().updateBlackList(userId, true);
                                    GVSDataCache.getInstance().setInBlackList(userId, true);
                                }
                            }).setNegativeButton(R.string.alert_dialog_cancel, null).
                            create().show();
                }

                menuLayout.setVisibility(View.GONE);

                break;
            case R.id.tv_send:
                sendText();

                break;
            case R.id.bt_camera:
                // Opening the image picker forces text mode: edit box shown, press-to-speak
                // hidden, mic shown and keyboard button hidden.
                inputEditText.setVisibility(View.VISIBLE);
                pressToSpeakButton.setVisibility(View.GONE);
                micButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.GONE);

                // A second tap on the camera button while its picker is open goes back to the
                // keyboard; showKeyboard closes the picker.
                if (isImagePickerVisible()) {
                    showKeyboard();
                } else {
                    // Switching from the emoji panel swaps panels directly with no animation,
                    // since the keyboard is not involved.
                    if (isEmojiPickerVisible()) {
                        hideEmojiPicker();
                        cameraButton.setBackgroundResource(R.drawable.comment_add_img_upfold_bg_selector);
                        imagePicker.setVisibility(View.VISIBLE);
                    } else {
                        // From the keyboard, the keyboard is dismissed first and the picker
                        // appears 100 ms later.
                        hideKeyboard();
                        hideEmojiPicker();

                        // Slides up from its own height to its rest position over 200 ms; the
                        // height is read at tap time.
                        final TranslateAnimation appearAnimation = new TranslateAnimation(0, 0,
                                imagePicker.getHeight(), 0);
                        appearAnimation.setDuration(200);
                        GVSHandler.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraButton.setBackgroundResource(R.drawable.comment_add_img_upfold_bg_selector);
                                imagePicker.setVisibility(View.VISIBLE);
                                imagePicker.startAnimation(appearAnimation);
                            }
                        }, 100);
                    }
                }

                break;
            case R.id.bt_emoji:
                inputEditText.setVisibility(View.VISIBLE);
                pressToSpeakButton.setVisibility(View.GONE);
                micButton.setVisibility(View.VISIBLE);
                keyboardButton.setVisibility(View.GONE);

                // Mirrors the camera branch with the two panels' roles swapped: tapping again
                // returns to the keyboard, swapping from the image picker skips the animation, and
                // coming from the keyboard delays the slide-in by 100 ms.
                if (isEmojiPickerVisible()) {
                    showKeyboard();
                } else {
                    if (isImagePickerVisible()) {
                        hideImagePicker();
                        emojiButton.setBackgroundResource(R.drawable.comment_add_img_upfold_bg_selector);
                        emojiPageView.setVisibility(View.VISIBLE);
                    } else {
                        hideKeyboard();
                        hideImagePicker();

                        final TranslateAnimation appearAnimation = new TranslateAnimation(0, 0,
                                emojiPageView.getHeight(), 0);
                        appearAnimation.setDuration(200);
                        GVSHandler.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emojiButton.setBackgroundResource(R.drawable.comment_add_img_upfold_bg_selector);
                                emojiPageView.setVisibility(View.VISIBLE);
                                emojiPageView.startAnimation(appearAnimation);
                            }
                        }, 100);
                    }
                }

                break;
            case R.id.bt_mike:
                // Voice mode hides every text panel and swaps the edit box for the press-to-speak
                // button.
                hideKeyboard();
                hideImagePicker();
                hideEmojiPicker();

                v.setVisibility(View.GONE);
                keyboardButton.setVisibility(View.VISIBLE);
                sendView.setVisibility(View.GONE);
                pressToSpeakButton.setVisibility(View.VISIBLE);
                inputEditText.setVisibility(View.GONE);

                break;
            case R.id.bt_keyboard:
                // Back to text mode: the keyboard button hides itself and the edit box takes
                // focus.
                v.setVisibility(View.GONE);
                inputEditText.setVisibility(View.VISIBLE);
                inputEditText.requestFocus();
                pressToSpeakButton.setVisibility(View.GONE);

                // Restores mic or send to match whatever text was left in the edit box before
                // voice mode.
                updateSendButtonState();

                showKeyboard();

                break;

            // Both pickers ask the host activity for an image with no editing; the result returns
            // as a GVSOtherEvent IMAGE_PICK handled in onEventMainThread, matched on this page's
            // id.
            case R.id.v_gallery:
                ((GVSEventBusActivity) getActivity()).requestImage(this,
                        GVSBaseActivity.GVSImagePickupType.GALLERY, GVSBaseActivity.GVSImageEditType.NONE);

                break;
            case R.id.v_camera:
                ((GVSEventBusActivity) getActivity()).requestImage(this,
                        GVSBaseActivity.GVSImagePickupType.CAMERA, GVSBaseActivity.GVSImageEditType.NONE);

                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 点击表情
     */
    @Override
    public final void onEmojiconClicked(Emojicon emojicon) {
        if (inputEditText != null && emojicon != null) {
            int start = inputEditText.getSelectionStart();
            int end = inputEditText.getSelectionEnd();
            // A negative start means there is no cursor, so the emoji code is appended; otherwise
            // it replaces the selection, with min and max handling a backward selection. Example:
            // a selection from 5 back to 2 replaces characters 2..5.
            if (start < 0) {
                inputEditText.append(emojicon.code);
            } else {
                inputEditText.getText().replace(Math.min(start, end),
                        Math.max(start, end), emojicon.code, 0, emojicon.code.length());
            }
        }
    }

    /**
     * 删除图标执行退格
     */
    @Override
    public final void onBackspace() {
        // Emoji are stored as bracketed codes, so a closing bracket before the cursor deletes back
        // to the nearest opening bracket. Example: text "hi[abc]" with the cursor at 7 finds '['
        // at 2 and deletes 2..7, leaving "hi"; with no '[' only one character goes. At position 0
        // nothing is deleted.
        int selectionStart = inputEditText.getSelectionStart();
        String text = inputEditText.getText().toString();
        if (selectionStart > 0) {
            if (']' == text.charAt(selectionStart - 1)) {
                int lastIndexOfLeftBracket = text.lastIndexOf("[", selectionStart - 1);
                inputEditText.getText().delete(lastIndexOfLeftBracket >= 0 ?
                        lastIndexOfLeftBracket : selectionStart - 1, selectionStart);
            } else {
                inputEditText.getText().delete(selectionStart - 1, selectionStart);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.
                AdapterContextMenuInfo) menuInfo;
        // View types 0 and 1 get the text menu, 3 the received-picture menu, and 2, 4 and 5 the
        // voice menu; any other type gets no items from this fragment.
        int type = messageAdapter.getItemViewType(adapterContextMenuInfo.position);
        switch (type) {
            case 0:
            case 1:
                getActivity().getMenuInflater().inflate(R.menu.txt_msg_menu, menu);
                break;
            case 3:
                getActivity().getMenuInflater().inflate(R.menu.pic_recv_msg_menu, menu);
                break;
            case 2:
            case 4:
            case 5:
                getActivity().getMenuInflater().inflate(R.menu.voice_msg_menu, menu);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the row that was long-pressed, so each item acts on that
        // message.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        switch (item.getItemId()) {
            case R.id.msg_delete:
                EMMessage deleteMsg = messageAdapter.getMessage(position);
                // The message is removed by id from the conversation store; the list is then
                // redrawn seeking to the index computed from the adapter's count.
                conversation.removeMessage(deleteMsg.getMsgId());

                int lastMsgIndex = messageAdapter.getCount() - 1;
                messageAdapter.refreshSeekTo(lastMsgIndex);

                break;
            case R.id.msg_copy:
                TextMessageBody textBody = (TextMessageBody) messageAdapter.
                        getMessage(position).getBody();
                // Copy is offered only in the text menu, so the body cast holds for the rows that
                // reach it.
                GVSUtils.copyToClipboard(textBody.getMessage());

                break;
            case R.id.msg_save:
                // A blocking progress dialog stays up until onFinished closes it, whether the
                // download succeeded or not.
                GVSProgressDialog.show(getContext());

                final ImageMessageBody body = (ImageMessageBody) messageAdapter.getMessage(position).
                        getBody();
                GVSImageDownloader.download(getContext().getApplicationContext(), body.getRemoteUrl(),
                        new GVSImageDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFinished(String path) {
                        GVSProgressDialog.close();
                        // A null path means the download failed.
                        if (path != null) {
                            GVSToastHelper.makeText(R.string.toast_download_image_completed);
                        } else {
                            GVSToastHelper.makeText(R.string.toast_download_image_failed);
                        }
                    }
                });

                break;
            default:

                break;
        }
        // Returns true for every item, including ids not handled above, so no other handler sees
        // the selection.
        return true;
    }

    /**
     * 发送图片消息
     *
     * @param filePath 文件路径
     */
    private void sendImage(String filePath) {
        // A null or empty path is ignored; otherwise an image message addressed to the partner is
        // added to the conversation with the original-image flag off and the list jumps to the
        // bottom.
        if (filePath != null && !filePath.equals("")) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            message.setReceipt(chatUsername);
            ImageMessageBody image = new ImageMessageBody(new File(filePath));
            // 不发送原图
            image.setSendOriginalImage(false);
            message.addBody(image);
            conversation.addMessage(message);

            messageAdapter.refreshSelectLast();
        }
    }

    private void sendPendingNotification() {
        // Uses whatever pendingMessage and pendingUserName were set last, so callers set both just
        // before calling.
        GVSChatHelper.getInstance().getNotifier().notifyNewMessage(pendingMessage, pendingUserName);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        EMMessage newMessage;
        switch (event.getEvent()) {
            // A message from the open chat refreshes the list instead of raising a notification;
            // one from anyone else goes to the pending-notification path.
            case EventNewMessage:
                newMessage = (EMMessage) event.getData();

                String from = newMessage.getFrom();
                if (from.equals(chatUsername)) {
                    // Guards the adapter in case an event arrives before it exists.
                    if (messageAdapter != null) {
                        messageAdapter.refreshSelectLast();
                    }

                    GVSChatHelper.getInstance().getNotifier().onMessageInChat(newMessage);
                } else {
                    // A message from another conversation is kept as the pending notification.
                    // Messages waiting for a name are kept per sender, so only each sender's
                    // newest waits.
                    pendingMessage = newMessage;

                    // A non-positive id stops here: pendingMessage was still replaced, but no
                    // notification is raised.
                    int userId = GVSUser.getUserIdFromHXId(from);
                    if (userId > 0) {
                        // A cached sender is notified at once; an uncached one is recorded and a
                        // lookup is started, and the FIND handler raises the notification when the
                        // user arrives.
                        if (GVSDataCache.getInstance().hasUser(userId)) {
                            GVSUser user = GVSDataCache.getInstance().getUser(userId);
                            pendingUserName = user.getUserName();
                            sendPendingNotification();
                        } else {
                            pendingUserIds.add(userId);
                            pendingMessages.put(userId, newMessage);
                            GVSUserHttp.getInstance().find(
                                    GVSDataCache.getInstance().getUser(userId));
                        }
                    }
                }

                break;
            case EventOfflineMessage:
                // Offline messages arrive without a single sender to check, so the whole list is
                // refreshed.
                if (messageAdapter != null) {
                    messageAdapter.refresh();
                }

                break;
        }
    }

    /**
     * 发送文本消息
     */
    private void sendText() {
        String text = inputEditText.getText().toString();
        // Only empty text is skipped; the length is checked untrimmed, so text of only spaces is
        // still sent.
        if (text.length() > 0) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
            message.addBody(new TextMessageBody(text));
            message.setReceipt(chatUsername);
            conversation.addMessage(message);
            messageAdapter.refreshSelectLast();

            // Clearing the box also fires the text watcher, which swaps the send button back to
            // the mic.
            inputEditText.setText("");
        }
    }

    private void updateSendButtonState() {
        // Same rule as the text watcher, applied on demand when the edit box comes back from voice
        // mode.
        if (TextUtils.isEmpty(inputEditText.getText())) {
            sendView.setVisibility(View.GONE);
            micButton.setVisibility(View.VISIBLE);
        } else {
            micButton.setVisibility(View.GONE);
            sendView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏软件盘
     */
    protected void hideKeyboard() {
        // Guards the case where this runs before onActivityCreated has fetched the input service.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    /**
     * 显示软件盘
     */
    private void showKeyboard() {
        // The pickers are closed first so the keyboard is never shown together with a panel.
        hideImagePicker();
        hideEmojiPicker();
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(inputEditText, 0);
        }
        inputEditText.requestFocus();
    }

    /**
     * 判断图片选择器是否已显示
     *
     * @return 是否已显示
     */
    private boolean isImagePickerVisible() {
        return imagePicker.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏图片选择器
     */
    public final void hideImagePicker() {
        imagePicker.setVisibility(View.GONE);
        // Resets the camera button to its unfolded look, which the show paths change to the folded
        // one.
        cameraButton.setBackgroundResource(R.drawable.comment_add_img_bg_selector);
    }

    /**
     * 判断表情编辑器是否已显示
     *
     * @return 是否已显示
     */
    private boolean isEmojiPickerVisible() {
        return emojiPageView.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏表情编辑器
     */
    public final void hideEmojiPicker() {
        emojiPageView.setVisibility(View.GONE);
        emojiButton.setBackgroundResource(R.drawable.btn_emoji_bg_selector);
    }

    /**
     * 进入举报模式
     */
    private void enterBlameMode() {
        // getTitle reads blameMode, so the mode is switched before the title is refreshed;
        // invalidating forces every row to rebind with its report checkbox.
        messageAdapter.setBlameMode(true);
        messageAdapter.notifyDataSetInvalidated();

        updateTitle();
        moreButton.setVisibility(View.GONE);
        submitView.setVisibility(View.VISIBLE);
        // The input bar is hidden for the whole of report mode and the submit action replaces the
        // more button.
        inputLayout.setVisibility(View.GONE);
    }

    /**
     * 退出举报模式
     */
    private void exitBlameMode() {
        // Reverse of enterBlameMode in the same order: mode first, then title and bars.
        messageAdapter.setBlameMode(false);
        messageAdapter.notifyDataSetInvalidated();

        updateTitle();
        moreButton.setVisibility(View.VISIBLE);
        submitView.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(GVSUserEvent event) {
        switch (event.getEventType()) {
            case SIGNOUT:
                // On sign-out the host listener is asked to handle the now invalid user ids.
                mListener.handleInvalidUserIds();
                break;

            case FIND:
                GVSUser user = event.getUser();
                // Only a sender recorded by onEvent raises a notification here, with that sender's
                // newest waiting message and the name just found.
                if (pendingUserIds.contains(user.getUserId())) {
                    pendingUserIds.remove(user.getUserId());
                    pendingMessage = pendingMessages.remove(user.getUserId());
                    pendingUserName = user.getUserName();
                    sendPendingNotification();
                }

                // Title and rows are refreshed on every FIND, whether or not the id was pending.
                updateTitle();
                messageAdapter.notifyDataSetChanged();

                break;
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.e(TAG, "onEvent: " + event);

        switch (event.getEventType()) {
            case IMAGE_PICK:
                // Image results are broadcast, so only those carrying this fragment's page id are
                // used.
                if (event.getBundle().getInt("page_id") == getPageId()) {
                    Bundle data = event.getBundle();

                    int mediaType = data.getInt("media_type");
                    switch (mediaType) {
                        // Type 3 carries a list of paths, each sent as its own image message; a
                        // missing list sends nothing.
                        case 3:
                            ArrayList<String> imagePathList = data.getStringArrayList(
                                    "selected_items");
                            if (imagePathList != null) {
                                for (String s : imagePathList) {
                                    sendImage(s);
                                }
                            }

                            break;
                        // Type 2 carries a single path string; a missing one is ignored inside
                        // sendImage.
                        case 2:
                            sendImage(data.getString("selected_items"));

                            break;
                    }
                }

                break;
        }
    }

    /**
     * 定义处理录音触摸事件的监听
     */
    static final class RecordTouchListener implements View.OnTouchListener {

        /**
         * Weak link to the fragment; once it is gone, every touch returns false and does nothing.
         */
        private final WeakReference<GVSChatMainFragment> fragmentRef;

        public RecordTouchListener(GVSChatMainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;

            GVSChatMainFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The action is compared unmasked, so a second finger's pointer events fall to the
                // default branch and discard the recording.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Without mounted external storage the recording is not started and the
                        // touch is not consumed.
                        if (!Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            GVSToastHelper.makeText(R.string.Send_voice_need_sdcard_support);
                            break;
                        }
                        try {
                            v.setPressed(true);
                            // The lock is taken before recording starts; the catch block and every
                            // end branch release it.
                            fragment.wakeLock.acquire();
                            // Any clip that is playing is stopped so playback and recording do not
                            // overlap.
                            if (VoicePlayListener.isPlaying) {
                                VoicePlayListener.currentListener.stopPlayVoice();
                            }
                            fragment.recordingContainer.setVisibility(View.VISIBLE);
                            fragment.recordingContainer.setBackgroundResource(
                                    R.drawable.record_bg_round_corner_g);
                            fragment.recordingHint.setText(fragment.getString(
                                    R.string.record_hint));
                            // The recorder is given the partner's id and the application context
                            // rather than the activity.
                            fragment.voiceRecorder.startRecording(null, fragment.chatUsername,
                                    fragment.getActivity().getApplicationContext());
                            // The on-screen timer restarts from zero at each press.
                            fragment.recordTimer.setBase(SystemClock.elapsedRealtime());
                            fragment.recordTimer.start();

                            consumed = true;
                        } catch (Exception e) {
                            // On failure everything started above is undone: the button unpressed,
                            // the lock released, the recording discarded and the overlay hidden;
                            // the break makes the touch return false.
                            e.printStackTrace();
                            v.setPressed(false);
                            if (fragment.wakeLock.isHeld()) {
                                fragment.wakeLock.release();
                            }
                            if (fragment.voiceRecorder != null) {
                                fragment.voiceRecorder.discardRecording();
                            }
                            fragment.recordingContainer.setVisibility(View.INVISIBLE);
                            GVSToastHelper.makeText(R.string.recoding_fail);

                            break;
                        }

                        // Returning true claims the gesture so the move and up events come back to
                        // this listener.
                        return true;

                    case MotionEvent.ACTION_UP:
                        fragment.recordTimer.stop();
                        v.setPressed(false);
                        fragment.recordingContainer.setVisibility(View.INVISIBLE);
                        if (fragment.wakeLock.isHeld()) {
                            fragment.wakeLock.release();
                        }
                        // Releasing with the finger above the button's top edge cancels the
                        // recording instead of sending it.
                        if (event.getY() < 0) {
                            // discard the recorded audio.
                            fragment.voiceRecorder.discardRecording();

                        } else {
                            // stop recording and send voice file
                            try {
                                int length = fragment.voiceRecorder.stopRecoding();
                                // A positive length with an existing file becomes a voice message
                                // added to the conversation; a failure while building it is only
                                // printed.
                                if (length > 0) {
                                    String fileUri = fragment.voiceRecorder.getVoiceFilePath();

                                    fragment.voiceRecorder.getVoiceFileName(fragment.chatUsername);
                                    File file = new File(fileUri);
                                    if (file.exists()) {
                                        // 发送语音消息
                                        try {
                                            EMMessage message = EMMessage.
                                                    createSendMessage(EMMessage.
                                                            Type.VOICE);
                                            message.setReceipt(fragment.chatUsername);
                                            int len = Integer.parseInt(Integer.
                                                    toString(length));
                                            VoiceMessageBody body = new VoiceMessageBody(
                                                    file, len);
                                            message.addBody(body);

                                            fragment.conversation.addMessage(message);
                                            fragment.messageAdapter.refreshSelectLast();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (length == -1011) {
                                    // This specific return value shows the permission toast; any
                                    // other non-positive length is treated as too short.
                                    GVSToastHelper.makeText(R.string.Recording_without_permission);
                                } else {
                                    GVSToastHelper.makeText(R.string.The_recording_time_is_too_short);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception while stopping the recorder shows a send-failure
                                // toast.
                                GVSToastHelper.makeText(R.string.send_failure_please);
                            }
                        }

                        consumed = true;

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging above the button switches the hint and background to the
                        // release-to-cancel look; dragging back restores the recording look.
                        if (event.getY() < 0) {
                            fragment.recordingHint.setText(fragment.getString(
                                    R.string.release_to_cancel));
                            fragment.recordingContainer.setBackgroundResource(
                                    R.drawable.record_bg_round_corner_l);
                        } else {
                            fragment.recordingContainer.setBackgroundResource(
                                    R.drawable.record_bg_round_corner_g);
                            fragment.recordingHint.setText(fragment.getString(
                                    R.string.record_hint));
                        }
                        consumed = true;

                        break;
                    default:
                        // Cancel and any other unmatched action abort the recording the same way:
                        // stop the timer, release the lock, hide the overlay and discard.
                        fragment.recordTimer.stop();
                        if (fragment.wakeLock.isHeld()) {
                            fragment.wakeLock.release();
                        }
                        fragment.recordingContainer.setVisibility(View.INVISIBLE);
                        if (fragment.voiceRecorder != null) {
                            fragment.voiceRecorder.discardRecording();
                        }
                        break;
                }
            }

            return consumed;
        }
    }

    /**
     * 定义用于加载更多消息的任务
     */
    public static final class LoadMoreRunnable implements Runnable {
        /**
         * Weak link so a delayed post does nothing once the fragment is gone.
         */
        private final WeakReference<GVSChatMainFragment> fragmentRef;

        public LoadMoreRunnable(GVSChatMainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void run() {
            GVSChatMainFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Loads only when the list is scrolled to the top, no load is running and older
                // messages may remain; otherwise the no-more-messages toast is shown.
                if (fragment.messageListView.getFirstVisiblePosition() == 0 &&
                        !fragment.isLoadingMore && fragment.hasMoreMessages) {
                    List<EMMessage> messages;
                    try {
                        // Loads up to pageSize messages older than the adapter's first message;
                        // any exception, including an empty adapter, just stops the spinner.
                        messages = fragment.conversation.loadMoreMsgFromDB(
                                fragment.messageAdapter.getMessage(0).getMsgId(), fragment.pageSize);
                    } catch (Exception e) {
                        fragment.swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    // Example: 12 messages returned with a page size of 20 redraws, seeks to index
                    // 11, the newest of the new batch, and marks history as exhausted because 12
                    // != 20; exactly 20 leaves it open.
                    if (messages.size() > 0) {
                        fragment.messageAdapter.notifyDataSetChanged();
                        fragment.messageAdapter.refreshSeekTo(messages.size() - 1);
                        if (messages.size() != fragment.pageSize) {
                            fragment.hasMoreMessages = false;
                        }
                    } else {
                        fragment.hasMoreMessages = false;
                    }

                    fragment.isLoadingMore = false;
                } else {
                    GVSToastHelper.makeText(R.string.no_more_messages);
                }

                // The spinner is stopped on every path that reaches here, loaded or not.
                fragment.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * 录音音量更新处理类
     */
    static final class VolumeHandler extends Handler {

        /**
         * Weak link so volume messages after the fragment is gone are dropped.
         */
        private final WeakReference<GVSChatMainFragment> fragmentRef;

        public VolumeHandler(GVSChatMainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            GVSChatMainFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // msg.what indexes volumeDrawables directly, so it must stay within 0..13 for the
                // fourteen entries.
                fragment.micImage.setImageDrawable(fragment.volumeDrawables[msg.what]);
            }
        }
    }
}
