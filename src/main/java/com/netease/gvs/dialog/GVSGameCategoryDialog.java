/*
 * Dialog that loads game categories from the server and lets the user pick one, reporting the
 * chosen id to a listener. onStart registers the dialog on the event bus through the base class
 * and then requests the list. The reply arrives in onEventMainThread, which refills mCategoryList
 * and marks the entry whose id equals mCategory. A tap moves the selection and redraws the list,
 * and 500 ms later it reports the id and dismisses the dialog.
 */
package com.netease.gvs.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameCategoryAdapter;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSLogger;

import java.util.ArrayList;
import java.util.List;

public class GVSGameCategoryDialog extends GVSEventBaseDialog implements AdapterView.OnItemClickListener {
    private static final String TAG = GVSGameCategoryDialog.class.getSimpleName();

    private Activity mActivity;
    private List<GVSGameCategory> mCategoryList;
    private int mCategory;

    private ListView lvCategories;
    private GVSGameCategoryAdapter mAdapter;
    private GVSOnCategoryChangeListener mListener;

    public GVSGameCategoryDialog(Context context, int category) {
        super(context);
        mActivity = (Activity) context;
        mCategory = category;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.fragment_game_category);

        // The list is created once here and afterwards only cleared and refilled, never replaced.
        mCategoryList = new ArrayList<GVSGameCategory>();
        mAdapter = new GVSGameCategoryAdapter(getContext(), R.layout.view_game_category, mCategoryList);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // super.onStart runs first, so the dialog is registered before the request goes out and
        // the reply can reach it. Each start sends a new request.
        GVSGameHttp.getInstance().gameCategory();
    }

    private void initView() {
        lvCategories = (ListView) findViewById(R.id.lv_list);
        lvCategories.setAdapter(mAdapter);
        lvCategories.setOnItemClickListener(this);
    }

    public void setOnCategoryChangeListener(GVSOnCategoryChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GVSGameCategory category = (GVSGameCategory) parent.getItemAtPosition(position);
        for (GVSGameCategory category1 : mCategoryList) {
            category1.setIsSelected(false);
        }
        category.setIsSelected(true);
        mCategory = category.getId();
        mAdapter.notifyDataSetChanged();

        final Dialog dialog = this;
        // mCategory is read when the task runs, so two taps within 500 ms make both tasks report
        // the id tapped last.
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onCategoryChanged(dialog, mCategory);
                GVSGameCategoryDialog.this.dismiss();
            }
        }, 500);
    }

    public void onEventMainThread(GVSGameCategoryEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        // Only RECEIVED events update the list.
        if (event.getEventStatus() != GVSEvent.GVSEventStatus.RECEIVED) {
            return;
        }

        switch (event.getEventType()) {
        case GET:
            mCategoryList.clear();
            mCategoryList.addAll(event.getGameCategoryList());
            // Every entry whose id equals mCategory is marked and all others are cleared; if none
            // matches, nothing shows as selected.
            for(GVSGameCategory category : mCategoryList) {
                if (category.getId() == mCategory) {
                    category.setIsSelected(true);
                } else {
                    category.setIsSelected(false);
                }
            }
            mAdapter.notifyDataSetChanged();
            break;
        }
    }

    public interface GVSOnCategoryChangeListener {
        /**
         * The second argument carries the newly chosen category id.
         */
        void onCategoryChanged(Dialog dialog, int srcTab);
    }
}
