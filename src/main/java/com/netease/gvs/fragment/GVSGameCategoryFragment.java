/*
 * Shows the game categories in a list and lets the user pick one. Once the activity exists, the
 * list view is bound to an adapter over mCategoryList and a category request is sent. The
 * GVSGameCategoryEvent that carries the answer refills that same list and marks as selected the
 * entry whose id equals mCategory. A tap moves the selection, posts a GAME_CATEGORY_CHANGE event
 * carrying the new id, and navigates up half a second later.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameCategoryAdapter;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class GVSGameCategoryFragment extends GVSOptionMenuFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = GVSGameCategoryFragment.class.getSimpleName();

    /**
     * Key for the chosen category id, used both in this fragment's arguments and in the bundle of
     * the GAME_CATEGORY_CHANGE event, which GVSGameListFragment reads back under the same key.
     */
    public static final String ARG_CATEGORY = "category";

    private GVSGameCategoryAdapter mAdapter;
    private List<GVSGameCategory> mCategoryList;
    private int mCategory;

    public static GVSGameCategoryFragment newInstance(int category) {
        GVSGameCategoryFragment fragment = new GVSGameCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, or no category in them, the selected id is 0, so after loading
            // only a category whose id is 0 gets marked.
            mCategory = getArguments().getInt(ARG_CATEGORY, 0);
        } else {
            mCategory = 0;
        }

        mCategoryList = new ArrayList<GVSGameCategory>();

        // mCategoryList is handed to the adapter here and afterwards is only cleared and refilled,
        // never replaced, so the list the event handler changes is the one given to the adapter.
        mAdapter = new GVSGameCategoryAdapter(getActivity(), R.layout.view_game_category, mCategoryList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_category, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView(getView());

        // The request is sent each time the activity is created; its answer arrives as a
        // GVSGameCategoryEvent in onEventMainThread.
        GVSGameHttp.getInstance().gameCategory();
    }

    private void initView(View view) {
        ListView lvCategories = (ListView) view.findViewById(R.id.lv_list);
        lvCategories.setAdapter(mAdapter);
        lvCategories.setOnItemClickListener(this);
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_game_category);
    }

    @Override
    protected boolean displayHomeAsUp() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GVSGameCategory category = (GVSGameCategory) parent.getItemAtPosition(position);

        // Clearing every flag first leaves exactly one category selected, whichever one was marked
        // before.
        for (GVSGameCategory value : mCategoryList) {
            value.setIsSelected(false);
        }
        category.setIsSelected(true);

        mCategory = category.getId();
        mAdapter.notifyDataSetChanged();

        Bundle bundle = new Bundle();
        bundle.putInt(GVSGameCategoryFragment.ARG_CATEGORY, mCategory);
        GVSEventBusManager.getEventBus().post(
                new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.GAME_CATEGORY_CHANGE, bundle));

        // Navigating up waits 500 ms, so the newly marked row is drawn before the inherited
        // listener leaves the screen.
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onNavigationUp();
            }
        }, 500);
    }

    public void onEventMainThread(GVSGameCategoryEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // Only events with RECEIVED status are handled; any other status returns without touching
        // the list.
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.RECEIVED) {
            return;
        }

        switch (event.getEventType()) {
            case GET: {
                mCategoryList.clear();
                mCategoryList.addAll(event.getGameCategoryList());
                // Marking is redone from mCategory on every refill, so the current choice stays
                // selected after a reload; if no id matches, nothing is selected.
                for (GVSGameCategory category : mCategoryList) {
                    if (category.getId() == mCategory) {
                        category.setIsSelected(true);
                    } else {
                        category.setIsSelected(false);
                    }
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }
}
