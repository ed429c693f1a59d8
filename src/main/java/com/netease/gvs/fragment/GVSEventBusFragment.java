/*
 * A base page that subscribes itself to the event bus and keeps its own stack of child pages in
 * its child fragment manager. addFragment(GVSPageEvent) turns a page event into a new child
 * fragment and a tag, and addFragment(fragment, tag) pushes that tag, hides the old child and adds
 * the new one. onPopBackStack and onBackPressed unwind the stack. The stack of tags, the current
 * child and the top flag are shared state that is kept in step with the manager's back stack.
 * onShow/onHide fire from onStart, onStop, onHiddenChanged and stack changes, but only on the
 * fragment flagged as top.
 */
package com.netease.gvs.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;

import java.util.Stack;

public class GVSEventBusFragment extends GVSBaseFragment {
    private static final String TAG = GVSEventBusFragment.class
            .getSimpleName();
    private static final String STATE_IS_TOP = "is_top";
    private static final String STATE_TAG = "fragment_tag";

    /**
     * True when this fragment, not a child, is the page that should be shown; onStart and
     * onHiddenChanged check it before calling onShow.
     */
    private boolean isTopFragment;
    /**
     * Set by onShow and cleared by onHide, so onStop and onHiddenChanged only call onHide once
     * after a matching onShow.
     */
    private boolean isShowing;
    /**
     * Tags of the child pages, bottom to top; the child at depth n is registered in the manager
     * under its tag plus n, e.g. "GVSUser#7#" at depth 2 is found as "GVSUser#7#2".
     */
    private Stack<String> mFragmentTag;
    /**
     * Events carry this id back to the page that sent the request; it is taken from this
     * instance's hashCode, not from saved state.
     */
    private int mPageId;

    /**
     * The child at the top of the stack, or null while the stack is empty, in which case this
     * fragment itself is the visible page.
     */
    @SuppressWarnings("rawtypes")
    protected GVSEventBusFragment mCurrentFragment;

    @SuppressWarnings("rawtypes")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GVSEventBusManager.getEventBus().register(this);

        // A new id is computed each time onCreate runs, so a restored page does not reuse the id
        // of the instance it replaces.
        mPageId = hashCode();
        mFragmentTag = new Stack<String>();
        if (savedInstanceState != null) {
            // The saved array is in bottom-to-top order (Stack.toArray keeps insertion order), so
            // pushing in the same order rebuilds the same top.
            for (String tag : savedInstanceState.getStringArray(STATE_TAG)) {
                mFragmentTag.push(tag);
            }
            if (!mFragmentTag.isEmpty()) {
                // Rebuilds the manager tag from the top tag plus the stack size, the same scheme
                // addFragment used when the child was added.
                mCurrentFragment = (GVSEventBusFragment) getChildFragmentManager()
                        .findFragmentByTag(
                                mFragmentTag.peek() + mFragmentTag.size());
            }
            isTopFragment = savedInstanceState.getBoolean(STATE_IS_TOP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tags and the top flag are saved; isShowing starts false again and is set by
        // onStart if this page is still top.
        String[] tag = new String[mFragmentTag.size()];
        mFragmentTag.toArray(tag);
        outState.putStringArray(STATE_TAG, tag);
        outState.putBoolean(STATE_IS_TOP, isTopFragment);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding passes onHide to the current child only if it is showing, and showing passes
        // onShow to it only if it is top, otherwise this fragment handles it; only one level of
        // children is reached here.
        if (hidden) {
            if (mCurrentFragment != null && mCurrentFragment.isShowing()) {
                mCurrentFragment.onHide();
            } else if (isShowing()) {
                onHide();
            }
        } else {
            if (mCurrentFragment != null && mCurrentFragment.isTopFragment()) {
                mCurrentFragment.onShow();
            } else if (isTopFragment) {
                onShow();
            }
        }
    }

    @Override
    public void onDestroy() {
        GVSEventBusManager.getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the fragment flagged as top reacts, so a parent and its visible child do not both
        // report onShow.
        if (isTopFragment) {
            onShow();
        }
    }

    @Override
    public void onStop() {
        if (isShowing()) {
            onHide();
        }
        super.onStop();
    }

    /**
     * The top flag goes to the current child if there is one, otherwise to this fragment;
     * addFragment and onPopBackStack call onTopHide before changing mCurrentFragment and onTopShow
     * after, which moves the flag from the old page to the new one.
     */
    public void onTopShow() {
        if (mCurrentFragment != null) {
            mCurrentFragment.setTopFragment(true);
        } else {
            setTopFragment(true);
        }
    }

    public void onTopHide() {
        if (mCurrentFragment != null) {
            mCurrentFragment.setTopFragment(false);
        } else {
            setTopFragment(false);
        }
    }

    protected void onShow() {
        GVSLogger.e(TAG, "onShow(" + isTopFragment + "):" + this);
        isShowing = true;
    }

    protected void onHide() {
        GVSLogger.e(TAG, " ~ onHind(" + isTopFragment + "):" + this);
        isShowing = false;
    }

    /**
     * Reloads what the page shows. Pages that hold other pages pass it on.
     */
    protected void refreshData() {
    }

    /**
     * The page stops being in front while it stays in place. Pages that hold other pages pass it
     * on.
     */
    protected void onPagePause() {
    }

    public boolean isTopFragment() {
        return isTopFragment;
    }

    public void setTopFragment(boolean isTopFragment) {
        this.isTopFragment = isTopFragment;
    }

    protected boolean isShowing() {
        return isShowing;
    }

    public int getPageId() {
        return mPageId;
    }

    /**
     * Each page type builds its fragment from the event's bundle and a tag from makeTag; pages
     * with one instance use id 0, so a second request for a page already on top is ignored by
     * addFragment.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void addFragment(GVSPageEvent event) {
        switch (event.getEventType()) {
        case PAGE_GAME:
            int gameId = event.getBundle().getInt(
                    GVSGame.class.getSimpleName());
            GVSGameMainFragment gameMainFragment = GVSGameMainFragment
                    .newInstance(gameId);
            addFragment(gameMainFragment, makeTag(GVSGame.class, gameId));
            break;
        case PAGE_USER:
            int userId = event.getBundle().getInt(
                    GVSUser.class.getSimpleName());
            GVSUserMainFragment userMainFragment = GVSUserMainFragment
                    .newInstance(userId, false);
            addFragment(userMainFragment, makeTag(GVSUser.class, userId));
            break;
        case PAGE_VIDEO:
            Bundle videoBundle = event.getBundle();
            GVSVideoMainFragment videoMainFragment = GVSVideoMainFragment
                    .newInstance(videoBundle
                            .getIntegerArrayList(GVSVideo.class
                                    .getSimpleName()), videoBundle
                            .getInt("item"), videoBundle
                            .getInt("position"), videoBundle
                            .getBoolean("comment", false));
            // The video tag id is the hash of the id list's text plus the item index, so the same
            // list and item give the same tag and a repeated request does not stack a second copy.
            addFragment(
                    videoMainFragment,
                    makeTag(
                            GVSVideo.class,
                            videoBundle
                                    .getIntegerArrayList(
                                            GVSVideo.class.getSimpleName())
                                    .toString().hashCode()
                                    + videoBundle
                                            .getInt("item")));
            break;
        case PAGE_EDIT_PROFILE:
            GVSProfileFragment profileEditFragment = GVSProfileFragment
                    .newInstance();
            addFragment(profileEditFragment,
                    makeTag(GVSProfileFragment.class, 0));
            break;
        case PAGE_COLLECT:
            GVSFavoritesFragment favoritesFragment = GVSFavoritesFragment
                    .newInstance();
            addFragment(favoritesFragment,
                    makeTag(GVSFavoritesFragment.class, 0));
            break;
        case PAGE_EDIT_NICKNAME:
            GVSProfileNickNameFragment profileFragment = GVSProfileNickNameFragment
                    .newInstance();
            addFragment(profileFragment,
                    makeTag(GVSProfileNickNameFragment.class, 0));
            break;
        case PAGE_EDIT_DESCRIPTION:
            GVSProfileDescriptionFragment profileDesFragment = GVSProfileDescriptionFragment
                    .newInstance();
            addFragment(profileDesFragment,
                    makeTag(GVSProfileDescriptionFragment.class, 0));
            break;
        case PAGE_SIGNIN:
            addFragment(
                    GVSSignInFragment.newInstance(event.getBundle().getBoolean(
                            "hind_bottom_bar")),
                    makeTag(GVSSignInFragment.class, 0));
            break;

        case PAGE_SIGNUP:
            addFragment(
                    GVSSignUpMobileFragment.newInstance(event.getBundle()
                            .getBoolean(
                                    "hind_bottom_bar")),
                    makeTag(GVSSignUpMobileFragment.class, 0));

            break;
        case PAGE_FORGET_PASSWORD:
            addFragment(
                    GVSForgetPasswordFragment.newInstance(event.getBundle()
                            .getBoolean(
                                    GVSForgetPasswordFragment.ARG_HIND_BOTTOM_BAR)),
                    makeTag(GVSForgetPasswordFragment.class, 0));
            break;
        // PAGE_PASSWORD reads the "hind_bottom_bar" key and the PasswordType key, the same keys
        // GVSForgetPasswordFragment puts into its bundle before posting this event.
        case PAGE_PASSWORD:
            addFragment(
                    GVSSetPasswordFragment.newInstance(event.getBundle()
                            .getBoolean(
                                    "hind_bottom_bar"),
                            (GVSSetPasswordFragment.PasswordType) event
                                    .getBundle()
                                    .getSerializable(
                                            GVSSetPasswordFragment.PasswordType.class
                                                    .getSimpleName())),
                    makeTag(GVSSetPasswordFragment.class, 0));
            break;
        case PAGE_SIGNIN_THIRD_PARTY:
            addFragment(
                    GVSSignInThirdPartyFragment.newInstance(event.getBundle()
                            .getBoolean(
                                    "hind_bottom_bar")),
                    makeTag(GVSSignInThirdPartyFragment.class, 0));
            break;
        case PAGE_SIGNIN_NETEASE:
            addFragment(
                    GVSSignInNeteaseFragment.newInstance(event.getBundle()
                            .getBoolean(
                                    "hind_bottom_bar")),
                    makeTag(GVSSignInNeteaseFragment.class, 0));
            break;
        case PAGE_PROFILE_NEW:
            addFragment(GVSProfileNewFragment.newInstance(),
                    makeTag(GVSProfileNewFragment.class, 0));

            break;
        case PAGE_SETTINGS:
            addFragment(GVSSettingFragment.newInstance(),
                    makeTag(GVSSettingFragment.class, 0));
            break;

        case PAGE_SETTINGS_SUGGESTIONS:
            addFragment(GVSSettingsSuggestionFragment.newInstance(),
                    makeTag(GVSSettingsSuggestionFragment.class, 0));

            break;
        case PAGE_SETTINGS_VERSION:
            addFragment(GVSSettingsVersionFragment.newInstance(),
                    makeTag(GVSSettingsVersionFragment.class, 0));

            break;
        // Uses the same tag as PAGE_PASSWORD, so either page on top blocks the other from being
        // added.
        case PAGE_CHANGE_PWD:
            addFragment(
                    GVSSetPasswordFragment.newInstance(false,
                            GVSSetPasswordFragment.PasswordType.PASSWORD_CHANGE),
                    makeTag(GVSSetPasswordFragment.class, 0));
            break;
        case PAGE_VIDEO_PICK:
            Uri uri = (Uri) event.getBundle().getParcelable(
                    GVSPageEvent.GVSPageEventType.PAGE_VIDEO_PICK.toString());

            // A picked video whose reported duration is under 8 only shows a toast; no page is
            // added.
            if (GVSVideoHelper.getVideoInfo(
                    GVSFileUtils.getPath(getActivity(), uri)).duration < 8) {
                GVSToastHelper.makeText(R.string.toast_video_publish_too_short);
                break;
            }

            GVSVideoEditFragment fragment = GVSVideoEditFragment
                    .newInstance(uri);
            addFragment(fragment, makeTag(GVSVideoEditFragment.class, 0));
            break;
        case PAGE_VIDEO_PREVIEW:
            GVSVideoPreviewFragment videoPreviewFragment = GVSVideoPreviewFragment
                    .newInstance(event.getBundle().getInt(
                            GVSVideo.class.getSimpleName()));
            addFragment(
                    videoPreviewFragment,
                    makeTag(GVSVideoPreviewFragment.class, event.getBundle()
                            .getInt(GVSVideo.class.getSimpleName())));
            break;
        case PAGE_VIDEO_PUBLISH:
            GVSVideoPublishFragment videoPublishFragment = GVSVideoPublishFragment
                    .newInstance(event.getBundle().getInt(
                            GVSVideo.class.getSimpleName()));
            addFragment(
                    videoPublishFragment,
                    makeTag(GVSVideoPublishFragment.class, event.getBundle()
                            .getInt(GVSVideo.class.getSimpleName())));
            break;
        case PAGE_VIDEO_SELECT_GAME:
            GVSVideoGameFragment videoGameFragment = GVSVideoGameFragment
                    .newInstance();
            addFragment(videoGameFragment,
                    makeTag(GVSVideoGameFragment.class, 0));
            break;
        case PAGE_VIDEO_UPLOAD:
            addFragment(GVSVideoUploadFragment.newInstance(),
                    makeTag(GVSVideoUploadFragment.class, 0));
            break;
        case PAGE_NOTIFICATION:
            addFragment(GVSNotificationFragment.newInstance(),
                    makeTag(GVSNotificationFragment.class, 0));
            break;
        case PAGE_WEBVIEW:
            addFragment(
                    GVSWebviewFragment.newInstance(event.getBundle().getString(
                            "url"),
                            event.getBundle().getString(
                                    "title")),
                    makeTag(GVSWebviewFragment.class, 0));
            break;
        case PAGE_GAME_CATEGORY:
            addFragment(GVSGameCategoryFragment.newInstance(event.getBundle()
                    .getInt("category")),
                    makeTag(GVSGameCategoryFragment.class, 0));
            break;
        default:
            break;
        }
    }

    /**
     * With stack [A, B], a tag equal to B does nothing, a tag equal to A is treated as going back
     * and pops B, and any other tag is pushed as a new child on top of B.
     */
    @SuppressWarnings("rawtypes")
    void addFragment(GVSEventBusFragment fragment, String tag) {
        // if re-create this fragment or switch to next page,
        // do not add fragment to childFragmentManager any more.
        if (mFragmentTag.isEmpty() || !tag.equals(mFragmentTag.peek())) {
            // if back to last page, do not go through
            // childFragmentManager.
            if (mFragmentTag.size() > 1
                    && tag.equals(mFragmentTag.get(mFragmentTag.size() - 2))) {
                onPopBackStack();
            } else {
                // The transaction is built before the stack changes, but the new manager tag
                // already uses the size it will have after the push.
                FragmentTransaction ft = getChildFragmentManager()
                        .beginTransaction();
                // With no child yet, this fragment is the page being covered, so it runs its own
                // onHide instead.
                if (mCurrentFragment != null) {
                    ft.hide(mCurrentFragment);
                } else {
                    onHide();
                }

                // The position suffix keeps two entries of the same page at different depths
                // apart, e.g. "GVSGame#3#1" and "GVSGame#3#3".
                ft.add(R.id.fragment_container, fragment,
                        tag + (mFragmentTag.size() + 1));
                ft.addToBackStack(null);
                mFragmentTag.push(tag);

                // Clears the top flag on the old page, then sets it on the new child, so only one
                // fragment in this level is top.
                onTopHide();
                mCurrentFragment = fragment;
                onTopShow();

                // Commits even when the activity state has already been saved, where commit()
                // would throw instead.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Stack.pop throws on an empty stack, so callers must only call this with at least one child;
     * onBackPressed checks that first.
     */
    @SuppressWarnings("rawtypes")
    public void onPopBackStack() {
        onTopHide();
        mFragmentTag.pop();
        if (mFragmentTag.isEmpty()) {
            mCurrentFragment = null;
        } else {
            // The new top child is found by the same tag-plus-depth name it was added under, e.g.
            // tag "GVSGame#3#" at size 1 gives "GVSGame#3#1".
            mCurrentFragment = (GVSEventBusFragment) getChildFragmentManager()
                    .findFragmentByTag(
                            mFragmentTag.peek() + mFragmentTag.size());
        }
        onTopShow();
        // The manager's back stack has one entry per tag pushed in addFragment, so popping one
        // entry here keeps both stacks at the same depth.
        getChildFragmentManager().popBackStack();
        // Once the last child is gone this fragment is the visible page again, so it reports
        // onShow itself.
        if (isFragmentStackEmpty()) {
            onShow();
        }
    }

    public boolean isFragmentStackEmpty() {
        return mFragmentTag.isEmpty();
    }

    public int fragmentStackCount() {
        return mFragmentTag.size();
    }

    /**
     * Returns false only when there is no child; otherwise the top child first gets to handle the
     * key, and if it declines, this fragment pops it, and the press counts as handled either way.
     */
    public boolean onBackPressed() {
        boolean isHandled = true;
        GVSLogger.e(TAG, "onBackPressed:" + mFragmentTag.size());

        if (mFragmentTag.empty()) {
            isHandled = false;
        } else {
            if (!mCurrentFragment.onBackPressed()) {
                onPopBackStack();
            }
        }
        return isHandled;
    }

    /**
     * The trailing "#" keeps the id apart from the depth suffix added later, so id 1 at depth 2
     * ("X#1#2") differs from id 12 at depth 1 ("X#12#1").
     */
    private String makeTag(@SuppressWarnings("rawtypes") Class clz, int id) {
        return clz.getSimpleName() + "#"
                + String.valueOf(id) + "#";
    }

    /**
     * Empty handler that pages can replace to receive bus events on the main thread.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(GVSEvent event) {

    }

	/**
	 * Returns the live stack itself, so any change a caller makes also changes this fragment's
	 * navigation state.
	 */
	public Stack<String> getFragmentTag() {
		return mFragmentTag;
	}

}
