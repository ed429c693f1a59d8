/*
 * Robolectric tests that drive the app's list pages inside the main activity, mostly after signing
 * in through the Mine tab. Each test hosts a fragment through the shared GVSDevice and waits with
 * settle. It then reads the rows back from the adapters and compares their ids with ids read
 * straight from the server by serverIds. Editable-list tests enter selectable mode, tap rows with
 * synthetic touches and press the footer to remove them. They then check the shown list and either
 * the server or the EMContactManager blacklist. Helpers turn entities into ids, find a row's child
 * view from its adapter index, and search the view tree for a shown view.
 */
package com.netease.gvs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.adapter.GVSEditableListAdapter;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSBaseEntity;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.view.GVSHeaderGridView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.maxwin.view.XListViewFooter;

/** The later-version lists, each hosted on the main activity's tab, over the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GVSListPagesTest {
    /**
     * JUnit makes a new test-class instance for every test, so each test gets its own device.
     */
    private final GVSDevice mDevice = new GVSDevice();

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and run once before the class's first test, so every test talks to the same
        // server.
        GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after every test, whether it passed or failed.
        mDevice.shutdown();
    }

    @Test
    public void favouriteVideosAreListedAndTheSelectedOnesRemoved() {
        GVSMainActivity main = signIn();
        // seed: user 3 keeps neither video 30 nor 31
        GVSVideoHttp.getInstance().favorites(GVSDataCache.getInstance().getVideo(30));
        mDevice.settle(500);
        GVSVideoHttp.getInstance().favorites(GVSDataCache.getInstance().getVideo(31));
        mDevice.settle(500);

        GVSEditableListFragment list = mDevice.host(main, GVSEditableListFragment.newInstance(2));
        mDevice.settle(1000);
        // assertEquals on lists checks order as well as membership, so the rows must match the
        // server's first 20 favourites in the server's order.
        assertEquals(GVSDevice.serverIds("/s/users/3/favorites/videos?limit=20", "videos"), shownIds(list));
        assertTrue(shownIds(list).containsAll(Arrays.asList(30, 31)));

        // The ids are given in reverse order; the selected-count check in removeSelected only uses
        // how many ids there are.
        removeSelected(list, 31, 30);
        assertFalse(shownIds(list).contains(30) || shownIds(list).contains(31));
        // Comparing with the server again shows the removal reached the server and not only the
        // adapter.
        assertEquals(GVSDevice.serverIds("/s/users/3/favorites/videos?limit=20", "videos"), shownIds(list));
    }

    @Test
    public void myGamesAreListedAndTheSelectedOnesUnfollowed() {
        GVSMainActivity main = signIn();
        // seed: user 3 follows neither game 20 nor 21
        GVSGameHttp.getInstance().follow(new GVSGame(20));
        mDevice.settle(500);
        GVSGameHttp.getInstance().follow(new GVSGame(21));
        mDevice.settle(500);

        GVSEditableListFragment list = mDevice.host(main, GVSEditableListFragment.newInstance(3));
        mDevice.settle(1000);
        assertTrue(shownIds(list).containsAll(Arrays.asList(20, 21)));

        removeSelected(list, 20, 21);
        assertFalse(shownIds(list).contains(20) || shownIds(list).contains(21));
        // Only the ids after removal are compared with the server's followed games.
        assertEquals(GVSDevice.serverIds("/s/users/3/games?limit=20", "games"), shownIds(list));
    }

    @Test
    public void blacklistListsBlockedUsersAndUnblocksOne() throws Exception {
        GVSMainActivity main = signIn();
        EMContactManager.getInstance().addUserToBlackList("gvs5", false);
        EMContactManager.getInstance().addUserToBlackList("gvs6", false);

        GVSBlacklistFragment page = mDevice.host(main, GVSBlacklistFragment.newInstance());
        mDevice.settle(1000);
        // The blacklist page holds its editable list as a child fragment in fragment_container, so
        // the rows are read from that child.
        GVSEditableListFragment list = (GVSEditableListFragment) page.getChildFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(shownIds(list).containsAll(Arrays.asList(5, 6)));
        assertEquals("玩家135", ((TextView) row(list, 5).findViewById(R.id.tv_name)).getText().toString());

        CheckedTextView edit = (CheckedTextView) page.getView().findViewById(R.id.menu_edit);
        // The edit entry is a CheckedTextView; clicking it enters edit mode and relabels it as
        // cancel.
        edit.performClick();
        assertEquals(main.getString(R.string.cancel), edit.getText().toString());
        // A touch tap goes through the ListView's own click handling, which is what selects a row.
        tap(listView(list), row(list, 5));
        assertEquals("1", ((TextView) list.getView().findViewById(R.id.tv_selected_cnt)).getText().toString());
        // The footer acts as the remove button for the selected rows.
        list.getView().findViewById(R.id.ll_footer).performClick();
        mDevice.settle(500);

        assertFalse(shownIds(list).contains(5));
        assertTrue(shownIds(list).contains(6));
        List<String> blocked = EMContactManager.getInstance().getBlackListUsernames();
        assertFalse(blocked.contains("gvs5"));
        assertTrue(blocked.contains("gvs6"));
        // After a removal the page leaves edit mode: the toggle is unchecked, its label is edit
        // again and the footer is hidden.
        assertFalse(edit.isChecked());
        assertEquals(main.getString(R.string.edit), edit.getText().toString());
        assertEquals(View.GONE, list.getView().findViewById(R.id.ll_footer).getVisibility());
    }

    @Test
    public void aFailedRemovalKeepsItsRow() throws Exception {
        GVSMainActivity main = signIn();
        EMContactManager.getInstance().addUserToBlackList("gvs7", false);
        EMContactManager.getInstance().addUserToBlackList("gvs8", false);
        // Here type 4 lists the blacklist directly, without the blacklist page around it.
        GVSEditableListFragment list = mDevice.host(main, GVSEditableListFragment.newInstance(4));
        mDevice.settle(1000);
        // user 8 leaves the blacklist elsewhere while the list still shows it
        EMContactManager.getInstance().deleteUserFromBlackList("gvs8");

        // With no page and no edit menu, selectable mode is switched on directly.
        list.enableSelectableMode();
        tap(listView(list), row(list, 7));
        tap(listView(list), row(list, 8));
        list.getView().findViewById(R.id.ll_footer).performClick();
        mDevice.settle(500);

        // Of the two selected rows, only the one still on the blacklist goes away. The other stays
        // and a failure toast is shown.
        assertFalse(shownIds(list).contains(7));
        assertTrue(shownIds(list).contains(8));
        assertEquals(main.getString(R.string.Removed_from_the_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(EMContactManager.getInstance().getBlackListUsernames().contains("gvs7"));
    }

    @Test
    public void aFooterTapWithNothingSelectedLeavesTheFooterWorking() throws Exception {
        GVSMainActivity main = signIn();
        EMContactManager.getInstance().addUserToBlackList("gvs9", false);
        GVSBlacklistFragment page = mDevice.host(main, GVSBlacklistFragment.newInstance());
        mDevice.settle(1000);
        GVSEditableListFragment list = (GVSEditableListFragment) page.getChildFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // mDevice.tap is used here instead of performClick.
        mDevice.tap(page.getView().findViewById(R.id.menu_edit));
        View footer = list.getView().findViewById(R.id.ll_footer);

        // The first footer tap has nothing selected. The second tap, after row 9 is selected, must
        // still remove it, so an empty tap must not leave the footer disabled.
        mDevice.tap(footer);
        tap(listView(list), row(list, 9));
        mDevice.tap(footer);
        assertFalse(shownIds(list).contains(9));
        assertFalse(EMContactManager.getInstance().getBlackListUsernames().contains("gvs9"));
    }

    @Test
    public void userListPagesFollowersAndFollowings() {
        GVSMainActivity main = signIn();
        // Indexed by type - 1: type 1 is followers, 2 followings, 3 top commentators.
        String[] paths = {"/s/users/3/followers", "/s/users/3/followings", "/s/users/topCommentators"};
        for (int type = 1; type <= 3; type++) {
            GVSUserListFragment page = mDevice.host(main, GVSUserListFragment.newInstance(type));
            mDevice.settle(1000);
            // A limit of 100 reads the whole list in one request, to compare against the paged
            // rows.
            List<Integer> all = GVSDevice.serverIds(paths[type - 1] + "?limit=100", "users");
            ListView list = (ListView) page.getView().findViewById(R.id.xlv_list);
            // seed: more than a page of followers and of followings
            assertEquals(all.subList(0, Math.min(20, all.size())), userIds(list));
            // Paging is checked only for types 1 and 2, whose seeds hold more than 20 users.
            if (type < 3) {
                assertTrue(all.size() > 20);
                loadMore(list);
                assertEquals(all, userIds(list));
            }
            // Navigating up closes this page before the next type is hosted on the same activity.
            main.onNavigationUp();
            mDevice.settle(300);
        }
    }

    @Test
    public void downloadListShowsAndClearsTheStartedDownloads() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        main.findViewById(R.id.main_game).performClick();
        mDevice.settle(1500);
        // findViewById could return a hidden bt_install; shown only returns one that is visible on
        // screen.
        View install = shown(main.getWindow().getDecorView(), R.id.bt_install);
        assertNotNull(install);
        install.performClick();
        // the game's page goes to the browser, which downloads it
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String link = browser.getData().toString();
        // Keeps the number between "/games/" and the closing "/download", e.g. a link ending
        // ".../games/42/download" gives 42.
        int gameId = Integer.parseInt(link.replaceAll(".*/games/(\\d+)/download$", "$1"));

        GVSGameDownloadFragment page = mDevice.host(main, GVSGameDownloadFragment.newInstance());
        // The same adapter object is read again after the clear, so its count reflects the clear
        // in place.
        ListAdapter rows = ((ListView) page.getView().findViewById(R.id.xlv_list)).getAdapter();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(((GVSGame) rows.getItem(i)).getGameId());
        }
        assertTrue(shown.contains(gameId));

        page.getView().findViewById(R.id.menu_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDevice.settle(300);
        assertEquals(0, rows.getCount());
        main.onNavigationUp();
        mDevice.settle(300);
        // The cache is empty after the page is left, so the clear reached the stored downloads and
        // not only the rows.
        assertEquals(0, GVSDataCache.getInstance().getDownloads().size());
    }

    @Test
    public void aDownloadStartedWhileTheDownloadPageIsOpenIsKept() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The download page is opened first, so the download below is started while it is still
        // open.
        mDevice.host(main, GVSGameDownloadFragment.newInstance());
        // another tab starts a game's download, then the download page is left
        mDevice.tap(main.findViewById(R.id.main_game));
        mDevice.settle(500);
        int before = GVSDataCache.getInstance().getDownloads().size();
        mDevice.tap(shown(main.getWindow().getDecorView(), R.id.bt_install));
        // The install tap adds its download at once, with no settle needed.
        assertEquals(before + 1, GVSDataCache.getInstance().getDownloads().size());
        mDevice.tap(main.findViewById(R.id.main_home));
        main.onNavigationUp();
        mDevice.settle(300);
        // Leaving the download page keeps the download added while it was open.
        assertEquals(before + 1, GVSDataCache.getInstance().getDownloads().size());
    }

    @Test
    public void gameGridPagesGamesUnderItsHeader() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        // The arguments 4 and 0 match listType=4 and categoryId=0 in the server query below.
        GVSGameGridFragment page = mDevice.host(main, GVSGameGridFragment.newInstance(4, 0));
        mDevice.settle(1500);
        GVSHeaderGridView grid = (GVSHeaderGridView) page.getView().findViewById(R.id.gv_games);
        List<?> games = GVSGameGridFragment.getGames(page);
        int first = games.size();
        // Pages come in whole rows of six, so the count is a positive multiple of 6.
        assertTrue(first >= 6 && first % 6 == 0);
        assertEquals(GVSDevice.serverIds("/s/games?listType=4&categoryId=0&limit=" + first, "games"), gameIds(games));
        // the header takes the first row: the first game is in the second
        assertEquals(1, grid.getHeaderViewCount());
        // The header takes the whole first row, so the first game sits at position getNumColumns;
        // with 3 columns that is position 3.
        assertSame(games.get(0), grid.getItemAtPosition(grid.getNumColumns()));

        // Selecting the last item scrolls the grid to its end, which loads the next page.
        grid.setSelection(grid.getCount() - 1);
        mDevice.settle(1500);
        int more = games.size();
        assertTrue(more > first && more % 6 == 0);
        assertEquals(GVSDevice.serverIds("/s/games?listType=4&categoryId=0&limit=" + more, "games"), gameIds(games));
    }

    /** Signs in through the Mine tab as seed user 3. */
    private GVSMainActivity signIn() {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        main.findViewById(R.id.main_mine).performClick();
        mDevice.settle(500);
        ((EditText) main.findViewById(R.id.et_mobile)).setText("13800000003");
        ((EditText) main.findViewById(R.id.et_password)).setText("gvs333333");
        main.findViewById(R.id.bt_signin).performClick();
        mDevice.quiet();
        return main;
    }

    /** In selectable mode, taps the rows of the ids and removes them with the footer. */
    private void removeSelected(GVSEditableListFragment list, int... ids) {
        // Selectable mode shows the footer that removes the selected rows.
        list.enableSelectableMode();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.ll_footer).getVisibility());
        for (int id : ids) {
            tap(listView(list), row(list, id));
        }
        // The count only equals ids.length if every id is distinct and shown.
        assertEquals(String.valueOf(ids.length),
                ((TextView) list.getView().findViewById(R.id.tv_selected_cnt)).getText().toString());
        list.getView().findViewById(R.id.ll_footer).performClick();
        mDevice.settle(1500);
        // A hidden footer shows the list has left selectable mode after removing.
        assertEquals(View.GONE, list.getView().findViewById(R.id.ll_footer).getVisibility());
    }

    private static ListView listView(GVSEditableListFragment list) {
        // Every editable list uses the slv_videos view, whatever type of entity it shows.
        return (ListView) list.getView().findViewById(R.id.slv_videos);
    }

    private static List<Integer> shownIds(GVSEditableListFragment list) {
        // Reading the adapter and not the ListView's children includes rows scrolled out of view.
        GVSEditableListAdapter adapter = GVSEditableListFragment.getAdapter(list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(idOf(adapter.getItem(i)));
        }
        return ids;
    }

    private static int idOf(GVSBaseEntity entity) {
        // Any entity that is neither a video nor a game is cast to GVSUser; any other type throws
        // ClassCastException.
        return entity instanceof GVSVideo ? ((GVSVideo) entity).getVideoId()
                : entity instanceof GVSGame ? ((GVSGame) entity).getGameId() : ((GVSUser) entity).getUserId();
    }

    /** The shown row of the item with the id. */
    private static View row(GVSEditableListFragment list, int id) {
        ListView view = listView(list);
        // An id that is not shown gives -1 here, and then the wrong child or null.
        int position = shownIds(list).indexOf(id);
        // Adapter index plus header count gives the list position, and minus the first visible
        // position gives the child index. For example, index 2 with one header and nothing
        // scrolled gives child 3.
        return view.getChildAt(position + view.getHeaderViewsCount() - view.getFirstVisiblePosition());
    }

    private static List<Integer> userIds(ListView list) {
        // The ListView wraps its adapter with header and footer rows; unwrapping counts only the
        // users.
        ListAdapter users = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < users.getCount(); i++) {
            ids.add(((GVSUser) users.getItem(i)).getUserId());
        }
        return ids;
    }

    private static List<Integer> gameIds(List<?> games) {
        List<Integer> ids = new ArrayList<>();
        for (Object game : games) {
            ids.add(((GVSGame) game).getGameId());
        }
        return ids;
    }

    /** Taps the list's footer (its last item), as a person asks for more. */
    private void loadMore(ListView list) {
        // getView builds the footer row from the adapter, so it can be clicked without it being on
        // screen.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertTrue(footer instanceof XListViewFooter);
        footer.performClick();
        mDevice.settle(1000);
    }

    /** The first shown view with the id. */
    private static View shown(View view, int id) {
        // A depth-first search in child order. isShown is false for any view under a hidden
        // parent, so the hidden parts never match.
        if (view.isShown() && view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(ListView list, View row) {
        // The centre of the row; the row's top is already in the list's coordinates because the
        // row is a direct child.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap the list handles as an item
        // click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
