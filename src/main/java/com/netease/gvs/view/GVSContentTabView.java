/*
 * Shows three tabs, each with a title and a count, for either a game or a user. initData picks the
 * title set and the counts from the entity's runtime type and selects the first tab. Clicks switch
 * tabs through the parent class. The two event handlers redraw the counts when a stored event
 * concerns the entity shown.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.util.GVSLogger;

public class GVSContentTabView extends GVSTabView implements View.OnClickListener {

    private static final String TAG = GVSContentTabView.class.getSimpleName();

    /**
     * Row 0 holds the titles and row 1 the counts; column i belongs to tabList[i].
     */
    private TextView[][] itemContent;
    private GVSBaseEntity mData;
    /**
     * Chosen once in initData; the event handlers use it to ignore events of the other kind before
     * casting mData.
     */
    private DataType mDataType;

    private boolean isMe;

    public GVSContentTabView(Context context) {
        super(context);
    }

    public GVSContentTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GVSContentTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_content_tab, this);
        // Exactly three tabs are wired, so the title arrays and setTabSelected indices must stay
        // within 0 to 2.
        tabList = new View[3];
        itemContent = new TextView[2][3];
        tabList[0] = findViewById(R.id.tab_item_0);
        tabList[1] = findViewById(R.id.tab_item_1);
        tabList[2] = findViewById(R.id.tab_item_2);
        for (View tab : tabList) {
            tab.setOnClickListener(this);
        }
        itemContent[0][0] = (TextView) findViewById(R.id.tv_title_0);
        itemContent[0][1] = (TextView) findViewById(R.id.tv_title_1);
        itemContent[0][2] = (TextView) findViewById(R.id.tv_title_2);
        itemContent[1][0] = (TextView) findViewById(R.id.tv_count_0);
        itemContent[1][1] = (TextView) findViewById(R.id.tv_count_1);
        itemContent[1][2] = (TextView) findViewById(R.id.tv_count_2);
    }

    public void initData(GVSBaseEntity data) {
        mData = data;
        // The title loops index itemContent[0] by the array length, so a string array longer than
        // three entries would run past the row.
        if (mData instanceof GVSGame) {
            mDataType = DataType.GAME;
            String[] titles = getResources().getStringArray(R.array.game_main_tab_item);
            for (int i = 0; i < titles.length; i++) {
                itemContent[0][i].setText(titles[i]);
            }
            initGame((GVSGame) mData);
        } else if (mData instanceof GVSUser) {
            mDataType = DataType.USER;
            String[] titles = getResources().getStringArray(R.array.user_main_tab_item);
            for (int i = 0; i < titles.length; i++) {
                itemContent[0][i].setText(titles[i]);
            }
            initUser((GVSUser) mData);
        } else {
            // An unknown type leaves the titles and counts as they were, but the first tab is
            // still selected below.
            mDataType = DataType.UNKNOWN;
        }
        // Every initData call resets the selection to tab 0, whatever tab was showing before.
        curTab = 0;
        setSelected(tabList[0]);
    }

    private void initGame(GVSGame game) {
        itemContent[1][0].setText(String.valueOf(game.getVideoCount()));
        itemContent[1][1].setText(String.valueOf(game.getFollowerCount()));
        itemContent[1][2].setText(String.valueOf(game.getPlayerCount()));
    }

    private void initUser(GVSUser user) {
        // The && skips getUser_2 when nobody is signed in; isMe is true only when the signed-in
        // user's id equals the shown user's id.
        isMe = GVSApplication.isSignIned() && GVSApplication.getInstance().getUser_2()
                .getUserId() == user.getUserId();
        itemContent[1][0].setText(String.valueOf(user.getVideoCount()));
        itemContent[1][1].setText(String.valueOf(user.getFollowerCount()));
        // For users the third count is the following count, where games show the player count.
        itemContent[1][2].setText(String.valueOf(user.getFollowingCount()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_item_0:
                setTabSelected(0);
                break;
            case R.id.tab_item_1:
                setTabSelected(1);
                break;
            case R.id.tab_item_2:
                setTabSelected(2);
                break;
        }
    }

    public enum DataType {
        GAME, USER, UNKNOWN
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////// EVENT BUS /////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////

    public void onEventMainThread(GVSGameEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only stored game events for the game being shown get past these checks, and only
        // GET_INFO, FOLLOW and UNFOLLOW redraw.
        if (mDataType != DataType.GAME) {
            return;
        }
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }
        if (((GVSGame) mData).getGameId() != event.getObjectId()) {
            return;
        }
        switch (event.getEventType()) {
            case GET_INFO:
            case FOLLOW:
            case UNFOLLOW:
                // Counts are read again from the same mData object, so the redraw shows new
                // numbers only if that object was already updated.
                initGame((GVSGame) mData);
                break;
        }
    }

    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (mDataType != DataType.USER) {
            return;
        }
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.STORED) {
            return;
        }
        // FIND refreshes only when the event is about the user being shown.
        if (((GVSUser) mData).getUserId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case FIND:
                    initUser((GVSUser) mData);
                    break;
            }
        }
        // On one's own page a follow of someone else also changes the following count: viewing
        // oneself and following user 42 sends objectId 42, which does not match, but isMe lets the
        // redraw run.
        if (((GVSUser) mData).getUserId() == event.getObjectId() || isMe) {
            switch (event.getEventType()) {
                case FOLLOW:
                case UNFOLLOW:
                    initUser((GVSUser) mData);
                    break;
            }
        }
    }
}
