/*
 * Specializes the user main page as the signed-in user's own tab. It skips data loading and visit
 * reporting while the held user's id is not positive. It reports a page visit on creation, each
 * time the tab is unhidden and after a user switch. When the application's logged-in user differs
 * from the held one, onUserChanged swaps that user in, re-initializes both tab views and reloads
 * tabs 0 to 2 with refresh before delegating to the superclass.
 */
package com.netease.gvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSMineTabFragment extends GVSUserMainFragment {

    private static final String TAG = GVSMineTabFragment.class.getSimpleName();

    public static GVSUserMainFragment newInstance(int userId, boolean root) {
        GVSUserMainFragment fragment = new GVSMineTabFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("user", userId);
        bundle.putBoolean("root", root);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate returns, so this value is the one in place for the rest of
        // the lifecycle.
        isMe = true;
        if (mUser.getUserId() > 0) {
            GVSAppHttp.getInstance().userPageVisit(null, mUser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine_tab, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A visit is reported every time the tab becomes visible again, not only on creation; an
        // id of 0 or less sends nothing.
        if (!hidden && mUser.getUserId() > 0) {
            GVSAppHttp.getInstance().userPageVisit(null, mUser);
        }
    }

    @Override
    protected void initView(LayoutInflater inflater, View view) {
        super.initView(inflater, view);
        ghvHeader.isInMineTab(true);
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_mine);
    }

    @Override
    protected boolean displayHomeAsUp() {
        return false;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Sign-in is checked only while the listener reports tab index 3 as the current tab.
        if (mListener.getCurrentTab() == 3) {
            // check user's signing in status
            GVSApplication.getInstance().checkSignIn(false);
        }
    }

    @Override
    protected void loadData(int tabId, boolean refresh) {
        // With an id of 0 or below the superclass load is skipped entirely, so no request goes out
        // for an empty user.
        if (mUser.getUserId() > 0) {
            super.loadData(tabId, refresh);
        }
    }

    @Override
    protected void onUserChanged() {
        // Reacts only when logged in and the ids differ, so a repeated notification for the same
        // user causes no reload.
        if (GVSApplication.isLogined() && mUser.getUserId() != GVSApplication.getInstance().getUser_2().getUserId()) {
            mUser = GVSApplication.getInstance().getUser_2();
            tvTab.initData(mUser);
            tvFloatTab.initData(mUser);
            loadData(0, true);
            loadData(1, true);
            loadData(2, true);
            GVSAppHttp.getInstance().userPageVisit(null, mUser);
        }
        super.onUserChanged();
    }
}
