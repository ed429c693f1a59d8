/*
 * Main screen with a bottom bar of four tabs, each backed by a GVSEventBusFragment that is added
 * once under its tag and then hidden or shown. Page events from the bus are passed to the visible
 * tab's fragment, which keeps its own stack. A notification intent can open a video, either at
 * once from the cache or after a request whose reply comes back as a video event. On each resume
 * the app-update dialog is checked against cached version data and the version is asked for again.
 * A chat-message listener raises a notification only when no chat list or chat page has registered
 * itself in the static fields.
 */
package com.netease.gvs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSChatHelper;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSChatEvent;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.fragment.GVSChatListFragment;
import com.netease.gvs.fragment.GVSChatMainFragment;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.netease.gvs.fragment.GVSGameTabFragment;
import com.netease.gvs.fragment.GVSHomeTabFragment;
import com.netease.gvs.fragment.GVSMineTabFragment;
import com.netease.gvs.fragment.GVSOptionMenuFragment;
import com.netease.gvs.fragment.GVSSearchTabFragment;
import com.netease.gvs.http.GVSSystemHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSCroutonHelper;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSTimeHelper;
import com.netease.gvs.util.GVSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GVSMainActivity extends GVSEventBusActivity implements View.OnClickListener, GVSOptionMenuFragment.OnFragmentListener {

    private static final String TAG = GVSMainActivity.class.getSimpleName();

    private static final String SAVE_CURRENT_TAB = "current_tab";

    private LinearLayout llMainTab;
    private FrameLayout mainTab[];

    /**
     * Index-aligned with mFragments and with the positions used in onClick and getFragment: entry
     * i is the button for tab i.
     */
    private final int mainTabResId[] = {
            R.id.main_home,
            R.id.main_game,
            R.id.main_search,
            R.id.main_mine
    };

    /**
     * Fragment tags, used for lookup so that fragments the manager restores after recreation are
     * reused instead of added twice.
     */
    private final String[] mFragments = {
            "home",
            "game",
            "search",
            "mine"
    };

    /**
     * Saved across recreation, and 0 on a fresh start through initData.
     */
    private int mCurrentTab;
    private GVSEventBusFragment mCurrentFragment;

    private ActionBar mActionBar;
    /**
     * Guards against stacking update dialogs. It is set when one is shown and cleared by its
     * buttons or on a JSON error.
     */
    private boolean mUpdateDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        mActionBar = getSupportActionBar();

        initView();

        // Listens for new and offline messages for the activity's whole life; onDestroy removes
        // the listener.
        EMChatManager.getInstance().registerEventListener(mChatListener, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
        GVSChatHelper.getInstance().syncUser();

        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(SAVE_CURRENT_TAB);
        } else {
            initData();
        }
        // On restore the tab fragments already exist under their tags, so this call only shows the
        // saved tab and hides the others.
        onChangeFragment(mCurrentTab);

        // Notifications are handled both here and in onNewIntent, so an action works whether the
        // activity is new or reused. The tab fragment is created first: a page event it is handed
        // goes onto its stack.
        getSupportFragmentManager().executePendingTransactions();
        // Only a fresh start reads the launch intent here. After recreation the same intent would
        // be handled a second time.
        if (savedInstanceState == null) {
            dealWithNotificationAction();
        }

        //第一次自动播放
        if(!GVSSharedPreference.hasSetAutoPlay()&& GVSUtils.poorPerformance()){
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_auto_play_title);
            builder.setMessage(R.string.auto_play_with_low_men);
            builder.setPositiveButton(GVSResourceHelper.getString(R.string.common_confirm), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    GVSSharedPreference.setAutoPlay(false);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(GVSResourceHelper.getString(R.string.auto_play_still_open), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    GVSSharedPreference.setAutoPlay(true);
                    dialogInterface.dismiss();
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GVSLogHelper.logAppActivate();

        // The cached version data is checked first. The request below refreshes it, and its reply
        // triggers checkVersionUpdate again through the VERSION event, where mUpdateDialogShown
        // blocks a second dialog.
        checkVersionUpdate();

        GVSSystemHttp.getInstance().version();
    }

    @Override
    public void onPause() {
        super.onPause();
        GVSLogHelper.logAppDeActivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_CURRENT_TAB, mCurrentTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so that dealWithNotificationAction, which reads
        // getIntent(), sees the new extras.
        setIntent(intent);
        dealWithNotificationAction();
    }

    private void dealWithNotificationAction(){
        // action 1: open the video carried by the notification
        switch (getIntent().getIntExtra("notification_action", 0)){
            case 1:
                // The video id is stored under the GVSVideo class's simple name. A missing id
                // gives 0 and is ignored.
                final int videoId = getIntent().getIntExtra(GVSVideo.class.getSimpleName(), 0);
                if(videoId > 0){
                    if(GVSDataCache.getInstance().hasVideo(videoId)){
                        enterVideoMain(videoId);
                    } else {
                        // When the video is not cached, the info request carries this page's id.
                        // The GVSVideoEvent handler opens the video only for replies with that id.
                        GVSVideoHttp.getInstance().getInfo(GVSDataCache.getInstance().getVideo(videoId), getPageId());
                    }
                }
                break;
        }
    }

    private void enterVideoMain(int videoId){
        // Opens a one-item list at index 0. The GVSPageEvent handler in this class passes such
        // events to the current tab fragment.
        ArrayList<Integer> videoIdList = new ArrayList<Integer>();
        videoIdList.add(videoId);

        Bundle args = new Bundle();
        args.putIntegerArrayList(GVSVideo.class.getSimpleName(), videoIdList);
        args.putInt("item", 0);
        GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, args));
    }

    private void initView() {
        llMainTab = (LinearLayout) findViewById(R.id.main_tab);
        // Each tab button gets this activity as its click listener, and its index in the array is
        // the tab position.
        mainTab = new FrameLayout[mainTabResId.length];

        for (int i = 0; i < mainTabResId.length; i++) {
            mainTab[i] = (FrameLayout) findViewById(mainTabResId[i]);
            mainTab[i].setOnClickListener(this);
        }
    }

    private void initData() {
        mCurrentTab = 0;
        mUpdateDialogShown = false;
    }

    private Fragment getFragment(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag lookup comes first, so an existing fragment is reused. Only a missing one is
        // created and added to R.id.container under its tag.
        Fragment fragment = fragmentManager.findFragmentByTag(mFragments[position]);
        if (fragment == null) {
            switch (position) {
                case 0:
                    fragment = GVSHomeTabFragment.newInstance();
                    break;

                case 1:
                    fragment = GVSGameTabFragment.newInstance();
                    break;

                case 2:
                    fragment = GVSSearchTabFragment.newInstance();
                    break;

                case 3:
                    // The Mine tab is built for the signed-in user's id, so it depends on
                    // GVSApplication already holding a user.
                    fragment = GVSMineTabFragment.newInstance(GVSApplication.getInstance().getUser_2().getUserId(), true);
                    break;
            }
            // commitAllowingStateLoss lets the add go through even after state has been saved. The
            // transaction runs later, which is why onCreate executes pending transactions before
            // it handles notifications.
            fragmentManager.beginTransaction().add(R.id.container, fragment, mFragments[position]).commitAllowingStateLoss();
        }

        return fragment;
    }

    private void onChangeFragment(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Every fragment the manager holds is expected to carry a tag and to be a
                // GVSEventBusFragment. Only visible fragments other than the target are hidden and
                // told onTopHide.
                if (!fragment.getTag().equals(mFragments[position]) && fragment.isVisible()) {
                    ft.hide(fragment);
                    ((GVSEventBusFragment) fragment).onTopHide();
                }
            }
        }

        mCurrentFragment = (GVSEventBusFragment) getFragment(position);
        ft.show(mCurrentFragment).commitAllowingStateLoss();

        // This runs before mCurrentTab is updated, so the old tab is deselected and then the new
        // one selected. On the first call both are 0, and tab 0 ends up selected.
        onTabSelected(mCurrentTab, position);

        mCurrentTab = position;

        // Called after the show is committed, so the fragment learns it is on top only once it has
        // been made visible.
        mCurrentFragment.onTopShow();
    }

    private void onTabSelected(int position0, int position1) {
        setSelected(position0, false);
        setSelected(position1, true);
    }

    private void setSelected(int position, boolean selected) {
        // Selection is set on each direct child of the tab, not on the FrameLayout, so the
        // children's own drawables show the state.
        for (int i = 0; i < mainTab[position].getChildCount(); i++) {
            mainTab[position].getChildAt(i).setSelected(selected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_home:
                onChangeFragment(0);
                break;

            case R.id.main_game:
                onChangeFragment(1);
                break;

            case R.id.main_search:
                onChangeFragment(2);
                break;

            case R.id.main_mine:
                onChangeFragment(3);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        GVSLogger.e(TAG, "onBackPressed");
        // The current tab may consume the back press, for example by popping its stack. Otherwise
        // the activity finishes.
        if (!(mCurrentFragment != null && mCurrentFragment.onBackPressed())) {
            finish();
        }
    }

    /**
     * synchronized because this is called both from onResume and from the VERSION event handler.
     */
    private synchronized void checkVersionUpdate(){
        //上一次弹出版本升级是在72h之前
        GVSLogger.e(TAG, "checkVersionUpdate:" + GVSUtils.getAppVersion() + ", " + GVSSharedPreference.getAppNewVersion() + ", " + GVSSharedPreference.getAppVersionLastShowTime());
        // Both conditions must hold: the stored version must be newer than the running app, and at
        // least 259200 (72 × 3600, so in seconds) must have passed since the last recorded
        // showing.
        if(GVSUtils.versionNewer(GVSSharedPreference.getAppNewVersion())
                && GVSTimeHelper.getTimeInterval2now(GVSSharedPreference.getAppVersionLastShowTime()) >= 259200L
                ){

            GVSLogger.e(TAG, "mUpdateDialogShown:" + mUpdateDialogShown);
            if(!mUpdateDialogShown){
                mUpdateDialogShown = true;

                AlertDialog.Builder builder =  new AlertDialog.Builder(this);
                try {
                    // The stored detail must be JSON with title, description, url and required. A
                    // missing key throws JSONException, which clears the flag so that a later
                    // check can try again.
                    JSONObject versionDetail = new JSONObject(GVSSharedPreference.getAppVersionDetail());
                    String title = versionDetail.getString("title");
                    String msg = versionDetail.getString("description");
                    final String url = versionDetail.getString("url");

                    // For required 0 the update is optional. For required 1 both buttons end the
                    // process with System.exit(0), so the app cannot be used without updating. Any
                    // other value shows the dialog with only its message.
                    switch (versionDetail.getInt("required")){
                        case 0:
                            builder.setTitle(title);

                            final Activity activity = this;
                            builder.setPositiveButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    GVSUtils.download(activity, url);
                                    mUpdateDialogShown = false;
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only declining an optional update records the time, which
                                    // postpones the next prompt by the 72-hour window. Accepting
                                    // does not record it.
                                    GVSSharedPreference.setAppVersionLastShowTime(GVSTimeHelper.now());
                                    mUpdateDialogShown = false;
                                    dialogInterface.dismiss();
                                }
                            });
                            break;

                        case 1:
                            builder.setTitle(title);

                            final Activity activity2 = this;
                            builder.setPositiveButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    GVSUtils.download(activity2, url);
                                    mUpdateDialogShown = false;
                                    dialogInterface.dismiss();
                                    System.exit(0);
                                }
                            });
                            builder.setNegativeButton(GVSResourceHelper.getString(R.string.settings_new_ver_dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mUpdateDialogShown = false;
                                    dialogInterface.dismiss();
                                    System.exit(0);
                                }
                            });
                            break;
                    }

                    builder.setMessage(msg);
                    // The dialog cannot be cancelled with back, so a button press is the only way
                    // to clear mUpdateDialogShown.
                    builder.setCancelable(false);
                    builder.create().show();
                } catch (JSONException e) {
                    mUpdateDialogShown = false;
                    GVSExceptionHandler.handleException(e);
                }
            }
        }
    }

    @Override public void onNavigationUp() {
        // Pops one level from the current tab's stack. The up arrow is hidden once that stack is
        // empty, which returns the tab to its root page.
        if(mCurrentFragment != null && !mCurrentFragment.isFragmentStackEmpty()){
            mCurrentFragment.onPopBackStack();
            if(mCurrentFragment.isFragmentStackEmpty()){
                mActionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override public void hindBottomBar() {
        // GONE also removes the bar from layout, so the container can use the space.
        llMainTab.setVisibility(View.GONE);
    }

    @Override public void showBottomBar() {
        llMainTab.setVisibility(View.VISIBLE);
    }

    @Override public int getCurrentTab() {
        return mCurrentTab;
    }

    @Override public int getActionBarHeight() {
        // Reads the bar's laid-out height, which is 0 before the first layout pass.
        return mActionBar.getHeight();
    }

    public void onEventMainThread(GVSPageEvent event) {
        // Page events always go to whichever tab is in front at the time, and are added to that
        // fragment's own stack.
        mCurrentFragment.addFragment(event);
    }

    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED){
            switch (event.getEventType()){
                case GET_INFO:
                    // Only replies to this activity's own info request are acted on, by matching
                    // the page id sent in dealWithNotificationAction.
                    if(event.getPageId() == getPageId()){
                        enterVideoMain(event.getVideo().getVideoId());
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        switch (event.getEventType()){
            case CROUTON_SHOW:
                Bundle args = event.getBundle();
                // The bundle carries the crouton type under the type class's simple name, and a
                // string resource id under "res_id".
                GVSCroutonHelper.makeText(this,
                        (GVSCroutonHelper.GVSCroutonType) args.getSerializable(GVSCroutonHelper.GVSCroutonType.class.getSimpleName()),
                        args.getInt("res_id"));
                break;
        }
    }

    public void onEventMainThread(GVSSystemEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if(event.getEventStatus() == GVSEvent.GVSEventStatus.STORED){
            switch (event.getEventType()){
                case VERSION:
                    checkVersionUpdate();
                    break;
            }
        }
    }

    // ---- chat: the later version's chat list and chat page ----

    /** The chat list and the chat page being shown, if any: each handles its own messages. */
    private static GVSChatListFragment sChatList;
    private static GVSChatMainFragment sCurrentChat;

    /**
     * These fields are static, so chat fragments can register without holding this activity. The
     * unregister and clear methods reset a field only if it still holds the same instance. For
     * example, if page A is set, then B is set, then A is cleared, B stays current.
     */
    public static void registerChatList(GVSChatListFragment chatList) {
        sChatList = chatList;
    }

    public static void unregisterChatList(GVSChatListFragment chatList) {
        if (sChatList == chatList) {
            sChatList = null;
        }
    }

    public static void setCurrentChat(GVSChatMainFragment chat) {
        sCurrentChat = chat;
    }

    public static void clearCurrentChat(GVSChatMainFragment chat) {
        if (sCurrentChat == chat) {
            sCurrentChat = null;
        }
    }

    /**
     * Messages that arrive while neither the chat list nor a chat page is shown are notified.
     */
    private final EMEventListener mChatListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            // When either chat screen is registered, that screen handles the message and no
            // notification is raised here.
            if (sChatList == null && sCurrentChat == null) {
                EMMessage message = (EMMessage) event.getData();
                // The sender's HX id is mapped to a user id. The display name comes from the data
                // cache only for ids above 0; otherwise null is passed.
                int userId = GVSUser.getUserIdFromHXId(message.getFrom());
                GVSChatHelper.getInstance().getNotifier().notifyNewMessage(message,
                        userId > 0 ? GVSDataCache.getInstance().getUser(userId).getUserName() : null);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy(), so no message events reach this
        // activity once it starts to be destroyed.
        EMChatManager.getInstance().unregisterEventListener(mChatListener);
        super.onDestroy();
    }

    @Override public void updateUnreadCount() {
        // Sends a REDRAW chat event on the bus.
        GVSEventBusManager.getEventBus().post(new GVSChatEvent(GVSChatEvent.GVSChatEventType.REDRAW));
    }

    @Override public void handleInvalidUserIds() {
        GVSChatHelper.getInstance().syncUser();
    }

    public void onEventMainThread(GVSUserEvent event) {
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
                // Any sign-in or sign-out changes whose chat users are valid, so the user list is
                // synced again.
                case SIGNIN:
                case SIGNIN_TOKEN:
                case SIGNIN_WEIBO:
                case SIGNIN_QQ:
                case SIGNIN_NETEASE:
                case SIGNOUT:
                    handleInvalidUserIds();
                    break;
                case FIND:
                    // the chat list shown names its users
                    if (sChatList != null) {
                        GVSEventBusManager.getEventBus().post(new GVSChatEvent(GVSChatEvent.GVSChatEventType.REDRAW));
                    }
                    break;
            }
        }
    }
}
