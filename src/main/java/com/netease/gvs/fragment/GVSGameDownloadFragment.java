package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.netease.gvs.R;
import com.netease.gvs.entity.GVSGame;

import java.util.ArrayList;

import unnamed.LogUtil;
import unnamed.ResUtil;
import unnamed.DialogMessageView;
import unnamed.GameDownloadAdapter;
import unnamed.DataCache;
import unnamed.DownloadEvent;
import unnamed.ClearDownloadsConfirmListener;
import unnamed.ClearDownloadsCancelListener;

public class GVSGameDownloadFragment extends GVSOptionMenuFragment {

    private static final String TAG = GVSGameDownloadFragment.class.getSimpleName();

    private ArrayList<GVSGame> games;

    /**
     * This returns the list as a raw ArrayList.
     */
    public static ArrayList getGames(GVSGameDownloadFragment fragment) {
        return fragment.games;
    }

    private GameDownloadAdapter adapter;

    public static GameDownloadAdapter getAdapter(GVSGameDownloadFragment fragment) {
        return fragment.adapter;
    }

    public static GVSGameDownloadFragment newInstance() {
        return new GVSGameDownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached downloads are copied into a new list. The adapter works on this list, and
        // onPause writes it back.
        DataCache whm = DataCache.getInstance();
        ArrayList<GVSGame> result = new ArrayList<GVSGame>();
        for (int i = 0; i < whm.downloads.size(); i++) {
            result.add(whm.downloads.valueAt(i));
        }
        games = result;
    }

    @Override
    protected final void refreshContent() {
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

        adapter = new GameDownloadAdapter(this, games);
        ListView listView = (ListView) contentView.findViewById(R.id.xlv_list);
        listView.setAdapter(adapter);

        contentView.findViewById(R.id.menu_clear).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list is saved on every pause, so removals made in this fragment reach the cache.
        DataCache.getInstance().saveDownloads(games);
    }

    @Override
    protected final String getTitle() {
        return ResUtil.getString(R.string.title_game_download);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_clear:
            DialogMessageView customView = new DialogMessageView(getActivity());
            customView.setMessage(R.string.game_download_clear_confirm);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // There is no title; the confirmation text comes from the custom view set below.
            builder.setTitle(null);
            builder.setPositiveButton(R.string.common_confirm, new ClearDownloadsConfirmListener(this));
            builder.setNegativeButton(R.string.common_cancel, new ClearDownloadsCancelListener(this));
            builder.setView(customView);
            builder.create().show();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    //CHECKSTYLE:OFF
    public void onEventMainThread(DownloadEvent event) {
        //CHECKSTYLE:ON
        LogUtil.log(TAG, "onEvent: " + event);
        if (event.getKind() == 1) {
            switch (event.type) {
            // Type 6 removes the game and then falls through into the redraw. An unknown key
            // returns without a redraw.
            case 6:
                GVSGame game = DataCache.getInstance().findDownload(event.downloadKey);
                if (game != null) {
                    adapter.remove(game);
                } else {
                    return;
                }
            case 1:
            case 4:
            case 5:
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

}
