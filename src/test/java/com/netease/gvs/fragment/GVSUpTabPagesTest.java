/*
 * Robolectric tests for the Up tab's channels and interest editor, and for the list-with-player
 * base class through the nested VideoRowsFragment. The Up tab test switches to interest channels,
 * reads the pager's current video list, then edits channels in a DynamicGridView. It then checks
 * the stored interest ids and the rebuilt tabs. VideoRowsFragment builds a ListView with a hidden
 * GVSVideoPlayer over it and requests the newest videos once its activity exists. It appends them
 * when a STORED event with its page id arrives. A row click calls playVideo, and the player
 * listener anchors the player to the playing row's view.
 */
package com.netease.gvs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSFilter;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.view.GVSVideoPlayer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zalrevex.views.dynamicgrid.DynamicGridView;

/** The later-version Up tab and the list whose rows play, each hosted on the main activity's tab. */
@RunWith(RobolectricTestRunner.class)
public class GVSUpTabPagesTest {
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        mDevice.shutdown();
    }

    @Test
    public void upTabShowsChannelsWithTheirVideosAndStoresTheChosenInterests() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSUpTabFragment up = mDevice.host(main, GVSUpTabFragment.newInstance());
        mDevice.settle(1500);
        View view = up.getView();
        TabLayout tabs = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // The default mode shows these five channels in this order.
        assertEquals(Arrays.asList("全部", "动作", "竞速", "休闲", "策略"), tabTexts(tabs));
        assertTrue(titles(currentList(up)).contains("第一关速通"));

        // the interests (game styles): the channel of one style lists only its games' videos
        view.findViewById(R.id.ibt_arrow).performClick();
        // The arrow opens the menu; its interest item turns the tabs into channels of game styles
        // and retitles the action bar.
        view.findViewById(R.id.tv_menu_interest).performClick();
        mDevice.settle(300);
        assertEquals("UP（兴趣）", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("全部", "闯关", "对战", "益智"), tabTexts(tabs));
        // Index 2 is the third tab.
        tabs.getTabAt(2).select();
        mDevice.settle(1500);
        List<String> fights = titles(currentList(up));
        // The channel keeps only videos of its style's games: two titles must be present and one
        // absent.
        assertTrue(fights.contains("漂移过弯集锦") && fights.contains("守城战术讲解"));
        assertFalse(fights.contains("第一关速通"));

        // the editor: a long press starts editing, a channel is dragged to second place and one
        // deleted; closing stores the rest in their order
        view.findViewById(R.id.ibt_category).performClick();
        DynamicGridView selected = (DynamicGridView) view.findViewById(R.id.gv_selected);
        // The listener is called directly at position 1 with no view; that is enough to enter edit
        // mode.
        selected.getOnItemLongClickListener().onItemLongClick(selected, null, 1, 0);
        assertTrue(selected.isEditMode());
        mDevice.settle(300);
        // Dragging from the fourth child to the second moves that channel to second place.
        touch(selected, MotionEvent.ACTION_DOWN, selected.getChildAt(3));
        touch(selected, MotionEvent.ACTION_MOVE, selected.getChildAt(1));
        touch(selected, MotionEvent.ACTION_UP, selected.getChildAt(1));
        mDevice.settle(300);
        // Deletes the third child; the deleted channel then comes first in the unselected grid.
        selected.getChildAt(2).findViewById(R.id.bt_delete).performClick();
        GridView unselected = (GridView) view.findViewById(R.id.gv_unselected);
        assertEquals("闯关", ((GVSFilter) unselected.getAdapter().getItem(0)).getName());
        view.findViewById(R.id.ibt_category).performClick();
        mDevice.settle(300);
        assertFalse(selected.isEditMode());
        // Closing the editor stores the ids in the new order as an array string.
        assertEquals("[0,3,2]", GVSSharedPreference.getInterestIds());
        // The tabs are rebuilt in the stored order.
        assertEquals(Arrays.asList("全部", "益智", "对战"), tabTexts(tabs));
    }

    @Test
    public void aRowOfTheListWithAPlayerPlaysItsVideo() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // With 3G autoplay allowed, a row click plays at once without a prompt.
        GVSSharedPreference.set3GAutoPlay(true);
        VideoRowsFragment rows = mDevice.host(main, new VideoRowsFragment());
        mDevice.settle(1500);
        GVSVideo video = rows.mVideos.get(1);

        // performItemClick runs the onItemClick below, which plays mVideos.get(1) at index 1.
        rows.mList.performItemClick(rows.mList.getChildAt(1), 1, 1);
        GVSVideoPlayer player = (GVSVideoPlayer) rows.getView().findViewById(R.id.vp_player);
        assertTrue(player.isShown());
        // The player is moved down to the clicked row's top, so it covers that row.
        assertEquals(rows.mList.getChildAt(1).getTop(), (int) player.getTranslationY());
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.vv_video));
        assertEquals(video.getProxyUrl(), videoView.getVideoURIString());

        // loaded: it plays
        videoView.getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
    }

    @Test
    public void onAMobileNetworkTheSettingsDontAllowThePlayerAsksFirst() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // With autoplay off, a row click first shows a prompt and leaves the player hidden.
        GVSSharedPreference.set3GAutoPlay(false);
        VideoRowsFragment rows = mDevice.host(main, new VideoRowsFragment());
        mDevice.settle(1500);
        GVSVideoPlayer player = (GVSVideoPlayer) rows.getView().findViewById(R.id.vp_player);

        rows.mList.performItemClick(rows.mList.getChildAt(0), 0, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.list_player_mobile_network_prompt), shadowOf(prompt).getMessage());
        assertFalse(player.isShown());
        // Confirming the prompt shows the player and gives it the row's video.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDevice.settle(100);
        assertTrue(player.isShown());
        assertEquals(rows.mVideos.get(0).getProxyUrl(),
                shadowOf((VideoView) player.findViewById(R.id.vv_video)).getVideoURIString());
    }

    /** A list with a player: the server's newest videos, one row each. */
    public static class VideoRowsFragment extends GVSListWithPlayerFragment {
        /**
         * Backs the ArrayAdapter directly, so addAll followed by notifyDataSetChanged shows new
         * rows.
         */
        final List<GVSVideo> mVideos = new ArrayList<>();
        ListView mList;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(getContext());
            mList = new ListView(getContext());
            // ArrayAdapter's default row text is toString(); the override shows the title and a
            // fixed height, so rows have distinct tops.
            mList.setAdapter(new ArrayAdapter<GVSVideo>(getContext(), android.R.layout.simple_list_item_1, mVideos) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    row.setText(getItem(position).getTitle());
                    row.setHeight(240);
                    return row;
                }
            });
            // The fragment itself is the scroll listener.
            mList.setOnScrollListener(this);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has no headers, so the click position is also the index into
                    // mVideos.
                    playVideo(mVideos.get(position), position);
                }
            });
            root.addView(mList);
            GVSVideoPlayer player = new GVSVideoPlayer(getContext(), null);
            player.setId(R.id.vp_player);
            // Hidden until a row is played.
            player.setVisibility(View.GONE);
            root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Asks for 15 newest videos from offset 0, tagged with this page's id so the answer
            // can be matched.
            GVSVideoHttp.getInstance().get(GVSVideo.GVSVideoCategory.HOME_NEW, 15, 0, getPageId());
        }

        public void onEventMainThread(GVSVideoEvent event) {
            // Only stored results for this page are added; events for other pages or with other
            // statuses are ignored.
            if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && event.getPageId() == getPageId()) {
                mVideos.addAll(event.getVideoList());
                ((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        protected GVSVideoPlayer.PlaybackListener createPlayerListener() {
            return new GVSVideoPlayer.PlaybackListener() {
                @Override
                public View getAnchorView() {
                    // playingIndex is an adapter position; subtracting the first visible position
                    // gives the child index, and a row scrolled out gives null.
                    return mList.getChildAt(playingIndex - mList.getFirstVisiblePosition());
                }
            };
        }
    }

    private static void touch(View grid, int action, View child) {
        // The event is placed at the child's centre in the grid's coordinates and recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, child.getLeft() + child.getWidth() / 2f,
                child.getTop() + child.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    /** The video list the Up tab's pager shows. */
    private static GVSVideoListFragment currentList(GVSUpTabFragment up) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) up.getView().findViewById(R.id.viewpager);
        // instantiateItem hands back the fragment the pager already has at the current position.
        return (GVSVideoListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> titles(GVSVideoListFragment list) {
        ListView view = (ListView) list.getView().findViewById(R.id.xlv_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // The adapter can hold rows that are not videos, such as footers; only videos give
            // titles.
            if (view.getAdapter().getItem(i) instanceof GVSVideo) {
                titles.add(((GVSVideo) view.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }
}
