/*
 * Lists the games in the download cache and lets the user clear them all. onCreate copies the
 * cache's downloads into games, which the adapter displays. While the page lives, download events
 * add or remove entries and the confirm dialog empties the list. onPause writes games back with
 * saveDownloads, so changes made here are stored when the page is left.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameAdapter;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.event.GVSDownloadEvent;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSAlertDialogContentView;
import com.netease.gvs.view.GVSGameView;

import java.util.ArrayList;

public class GVSGameDownloadFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSGameDownloadFragment.class.getSimpleName();

    private ArrayList<GVSGame> games;

    /**
     * These static accessors let the static dialog listener reach the list and adapter.
     */
    public static ArrayList getGames(GVSGameDownloadFragment fragment) {
        return fragment.games;
    }

    private GVSGameAdapter adapter;

    public static GVSGameAdapter getAdapter(GVSGameDownloadFragment fragment) {
        return fragment.adapter;
    }

    public static GVSGameDownloadFragment newInstance() {
        return new GVSGameDownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GVSDataCache whm = GVSDataCache.getInstance();
        ArrayList<GVSGame> result = new ArrayList<GVSGame>();
        // The cache's downloads are read by index with valueAt over 0 to size-1, so games follows
        // the cache's own order.
        for (int i = 0; i < whm.getDownloads().size(); i++) {
            result.add(whm.getDownloads().valueAt(i));
        }
        games = result;
    }

    @Override
    protected final void refreshData() {
        // Only redraws; the cache is not read again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_download, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View contentView = getView();

        adapter = new GVSGameAdapter(getActivity(), R.layout.listitem_game, games, GVSGameView.GameViewType.NORMAL);
        ListView listView = (ListView) contentView.findViewById(R.id.xlv_list);
        listView.setAdapter(adapter);

        // The clear button is handled by this fragment's onClick.
        contentView.findViewById(R.id.menu_clear).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so a list emptied by the clear dialog becomes the stored
        // downloads.
        GVSDataCache.getInstance().saveDownloads(games);
    }

    @Override
    protected final String getTitle() {
        return GVSResourceHelper.getString(R.string.title_game_download);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_clear:
            GVSAlertDialogContentView customView = new GVSAlertDialogContentView(getActivity());
            customView.setMessage(R.string.game_download_clear_confirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(null);
            // Confirm empties the list; cancel only closes the dialog.
            builder.setPositiveButton(R.string.common_confirm, new ClearDownloadsConfirmListener(this));
            builder.setNegativeButton(R.string.common_cancel, new ClearDownloadsCancelListener());
            builder.setView(customView);
            builder.create().show();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(GVSDownloadEvent event) {
        //CHECKSTYLE:ON
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
            switch (event.getEventType()) {
            // Type 6 removes the game and then redraws. An unknown key
            // returns without a redraw.
            case REMOVE:
                // The game is looked up by download key; an unknown key skips the remove.
                GVSGame game = GVSDataCache.getInstance().findDownload(event.getDownloadKey());
                if (game != null) {
                    adapter.remove(game);
                } else {
                    return;
                }
                adapter.notifyDataSetChanged();
                break;
            case ADD:
                GVSGame added = GVSDataCache.getInstance().findDownload(event.getDownloadKey());
                // The contains check keeps a repeated ADD event from listing a game twice.
                if (added != null && !games.contains(added)) {
                    games.add(added);
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The downloads are cleared: the list empties, and leaving the page (onPause) saves that.
     */
    static final class ClearDownloadsConfirmListener implements DialogInterface.OnClickListener {
        private final GVSGameDownloadFragment fragment;

        ClearDownloadsConfirmListener(GVSGameDownloadFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // games is emptied directly, then the adapter built on it is told to redraw.
            getGames(fragment).clear();
            getAdapter(fragment).notifyDataSetChanged();
        }
    }

    /**
     * The downloads stay as they are.
     */
    static final class ClearDownloadsCancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
