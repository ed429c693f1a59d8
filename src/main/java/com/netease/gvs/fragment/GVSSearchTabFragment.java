/*
 * Runs the search tab: a text field, a three-tab selector (0 videos, 1 games, 2 users), a
 * hot-keyword panel and one pull-to-load list whose adapter swaps between suggestions and per-tab
 * results. Edits, focus changes, tab switches and clicks all go through updateShowType, which
 * picks HOT, SUGGESTION or RESULT and fills the panel from a per-tab cache or asks GVSSearchHttp.
 * Replies come back through the onEventMainThread handlers, which cache hot keys and suggestions
 * by tab and merge result pages into per-tab lists. mLastSearch, isSearching and mCurrentTab
 * decide which replies reach the screen. initView must run before any other method, and
 * onActivityCreated calls it first.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameAdapter;
import com.netease.gvs.adapter.GVSSuggestionAdapter;
import com.netease.gvs.adapter.GVSUserAdapter;
import com.netease.gvs.adapter.GVSVideoAdapter;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSSearch;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSSearchEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSSearchHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSFlowLinearLayout;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.GVSTabView;
import com.netease.gvs.view.GVSVideoCardView;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * Tab for Search
 *
 */
public class GVSSearchTabFragment extends GVSOptionMenuFragment implements GVSFlowLinearLayout.OnFlowItemClickListener,
        AdapterView.OnItemClickListener, GVSTabView.OnGVSTabChangeListener, XListView.IXListViewListener,
        View.OnClickListener {

    /**
     * Log tag used by every GVSLogger call here.
     */
    private final static String           TAG         = GVSSearchTabFragment.class.getSimpleName();

    /*用于记录每个Tab上次搜索内容*/
    private String[]                      mLastSearch;

    /**
     * Which panel is showing. onCreate sets it to HOT, updateShowType rewrites it, and
     * updatePullLoadEnable and the list click handler read it.
     */
    private ShowType                      mShowType;

    /**
     * Set by search and onLoadMore before a request; a result handler shows its list only while
     * this is true on the matching tab, then clears it.
     */
    private boolean                       isSearching;

    /**
     * Selected tab index, used as the SparseArray key, the mLastSearch index and the value
     * compared with event search-type ordinals.
     */
    private int                           mCurrentTab;

    /**
     * Taken from the activity in initView and used only to hide the soft keyboard.
     */
    private InputMethodManager            inputMethodMgr;

    // View field
    private View                          vSearch;

    private ImageButton                   btCancel;
    private TextView                      btSearch;
    private EditText                      etInput;

    private GVSTabView                    gtvTab;

    private LinearLayout                  llHot;
    private GVSFlowLinearLayout           fllHot;

    private GVSXListView                  xlvSuggestions;

    public static GVSSearchTabFragment newInstance() {
        GVSSearchTabFragment fragment = new GVSSearchTabFragment();
        return fragment;
    }

    public GVSSearchTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowType = ShowType.HOT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*初始化View*/
        initView(getView());
        /*初始化数据*/
        initData();
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_search);
    }

    @Override
    protected boolean displayHomeAsUp() {
        return false;
    }

    /**
     * 热词与提示缓存，按搜索类型索引
     *
     * @see GVSSearch.GVSSearchType
     */
    private SparseArray<List<String>>        mHotKeys;
    /**
     * Per tab, maps an exact keyword to its suggestion words; SUGGESTIONS events fill it and
     * getSuggestions reads it before going to the network.
     */
    private SparseArray<Map<String, List<String>>> mSuggestions;

    /**
     * Backing list the hot adapter wraps; it is changed in place and then the adapter is notified.
     */
    private List<String>                  mHotKeyList;
    private ArrayAdapter<String>          mHotKeyAdapter;

    /**
     * Backing list of mSuggestionAdapter, changed in place like the hot list.
     */
    private List<String>                  mSuggestionList;
    private GVSSuggestionAdapter          mSuggestionAdapter;

    /**
     * Builds every cache, list and adapter and wires all listeners; the other methods dereference
     * these fields, so nothing else may run before it.
     */
    private void initView(View aView) {
        // 初始化数据结构
        mHotKeys = new SparseArray<List<String>>();
        mSuggestions = new SparseArray<Map<String, List<String>>>();
        mHotKeyList = new ArrayList<String>();
        mSuggestionList = new ArrayList<String>();
        // ArrayAdapter keeps the given list rather than copying it, so later clear/addAll on
        // mHotKeyList shows up after notifyDataSetChanged.
        mHotKeyAdapter = new ArrayAdapter<String>(aView.getContext(), R.layout.listitem_search_hot, mHotKeyList);
        mSuggestionAdapter = new GVSSuggestionAdapter(aView.getContext(), R.layout.listitem_search_suggestion,
                mSuggestionList);

        vSearch = aView.findViewById(R.id.v_search);

        // 触摸根视图时释放输入焦点并隐藏软键盘
        aView.findViewById(R.id.ll_root).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                GVSLogger.e(TAG, "root.onTouch");
                releaseInputFocus();
                hindInputMethod();
                // Returning false leaves the touch unconsumed. Losing focus fires onFocusChange,
                // which re-runs updateShowType and switches a non-empty field to results.
                return false;
            }
        });

        // 搜索框
        btCancel = (ImageButton) aView.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(this);
        btSearch = (TextView) aView.findViewById(R.id.bt_search);
        btSearch.setOnClickListener(this);
        etInput = (EditText) aView.findViewById(R.id.et_input);
        etInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs updateShowType, so every keystroke while focused shows
                // suggestions for the new text, from cache or a new request.
                updateShowType();
            }
        });
        etInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                GVSLogger.e(TAG, "onFocusChange");
                // The search button shows only while the field has focus.
                if (hasFocus) {
                    btSearch.setVisibility(View.VISIBLE);
                } else {
                    btSearch.setVisibility(View.GONE);
                }
                updateShowType();
            }
        });
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same search as the button; returning false
                // lets default editor handling go on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                return false;
            }
        });

        // 上端Tab标签
        gtvTab = (GVSTabView) aView.findViewById(R.id.tv_tab);
        gtvTab.setOnGVSTabChangeListener(this);

        // 热门搜索
        llHot = (LinearLayout) aView.findViewById(R.id.ll_hot);
        fllHot = (GVSFlowLinearLayout) aView.findViewById(R.id.fll_hot_keys);
        fllHot.setAdapter(mHotKeyAdapter);
        fllHot.setOnFlowItemClickListener(this);

        // 搜索结果
        xlvSuggestions = (GVSXListView) aView.findViewById(R.id.lv_suggestions);
        // Pull refresh stays off because onRefresh does nothing; updatePullLoadEnable later
        // overrides this pull-load setting.
        xlvSuggestions.setPullLoadEnable(true);
        xlvSuggestions.setPullRefreshEnable(false);
        xlvSuggestions.setAdapter(mSuggestionAdapter);
        xlvSuggestions.setOnItemClickListener(this);
        xlvSuggestions.setXListViewListener(this);
        // One slot per tab; a slot stays null until that tab's first search, so equals fails and a
        // request is forced.
        mLastSearch = new String[3];
        mVideoList = new ArrayList<GVSVideo>();
        mGameList = new ArrayList<GVSGame>();
        mUserList = new ArrayList<GVSUser>();
        mVideoAdapter = new GVSVideoAdapter(aView.getContext(), mVideoList, GVSVideoCardView.VideoViewType.NORMAL);
        mGameAdapter = new GVSGameAdapter(aView.getContext(), R.layout.listitem_game, mGameList,
                GVSGameView.GameViewType.NORMAL);
        mUserAdapter = new GVSUserAdapter(aView.getContext(), R.layout.listitem_user, mUserList);

        // getActivity is non-null here because initView is reached from onActivityCreated.
        inputMethodMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void releaseInputFocus() {
        // Moving focus to vSearch takes it from etInput, which fires the field's focus listener.
        vSearch.requestFocus();
    }

    private void initData() {
        mCurrentTab = 0;
        // Starts on the video tab and loads its hot keywords, from cache or by request.
        getHotKeys(mCurrentTab);
    }

    /**
     * 搜索
     */
    private void search() {
        // Dropping focus first lets the focus listener hide the search button and leave suggestion
        // mode before the request is sent.
        releaseInputFocus();
        isSearching = true;
        String keyWord = etInput.getText().toString();
        // An empty keyword sends nothing, but the empty string is still recorded and the panel
        // refreshed.
        if (!TextUtils.isEmpty(keyWord)) {
            // 不同搜索类型，不同处理方式
            switch (mCurrentTab) {
            case 0:
                // Repeating the tab's last keyword reuses the loaded list with no request;
                // searching "abc" twice asks the server once.
                if (keyWord.equals(mLastSearch[0])) {
                    xlvSuggestions.setAdapter(mVideoAdapter);
                    mVideoAdapter.notifyDataSetChanged();
                } else {
                    GVSProgressDialog.show(getActivity());
                    // The list is cleared before asking for the first page (15 items, offset 0) so
                    // the merge starts fresh.
                    mVideoList.clear();
                    GVSSearchHttp.getInstance().videos(keyWord, 15, 0);
                }
                break;
            case 1:
                if (keyWord.equals(mLastSearch[1])) {
                    xlvSuggestions.setAdapter(mGameAdapter);
                    mGameAdapter.notifyDataSetChanged();
                } else {
                    GVSProgressDialog.show(getActivity());
                    mGameList.clear();
                    // Games and users use a page size of 20.
                    GVSSearchHttp.getInstance().games(keyWord, 20, 0);
                }
                break;
            case 2:
                if (keyWord.equals(mLastSearch[2])) {
                    xlvSuggestions.setAdapter(mUserAdapter);
                    mUserAdapter.notifyDataSetChanged();
                } else {
                    GVSProgressDialog.show(getActivity());
                    mUserList.clear();
                    GVSSearchHttp.getInstance().users(keyWord, 20, 0);
                }
                break;
            }
        }
        // 记录搜索信息
        mLastSearch[mCurrentTab] = keyWord;

        hindInputMethod();
        updateShowType();
        // The current adapter's count is checked against the page-size thresholds; the result
        // handlers recompute this from the reply size when a reply lands.
        updatePullLoadEnable(xlvSuggestions.getAdapter().getCount());
    }

    /**
     * HOT shows the keyword panel, SUGGESTION the typing hints, RESULT the current tab's search
     * results.
     */
    private enum ShowType {
        HOT, SUGGESTION, RESULT
    };

    /**
     * 根据输入，显示提示或者搜索结果等内容。 热搜：默认状态没有输入内容 提示：输入框获得焦点，输入内容 结果：输入框失去焦点
     */
    public ShowType updateShowType() {
        // Empty text gives HOT; text with focus gives SUGGESTION; text without focus gives RESULT
        // using the current tab's adapter.
        if (hasInputed()) {
            xlvSuggestions.setVisibility(View.VISIBLE);
            llHot.setVisibility(View.GONE);
            if (etInput.hasFocus()) {
                // The suggestion adapter is set on every call; getSuggestions then refills its
                // list from cache or sends a request.
                xlvSuggestions.setAdapter(mSuggestionAdapter);
                getSuggestions(mCurrentTab);
                mShowType = ShowType.SUGGESTION;
            } else {
                switch (mCurrentTab) {
                case 0:
                    xlvSuggestions.setAdapter(mVideoAdapter);
                    break;
                case 1:
                    xlvSuggestions.setAdapter(mGameAdapter);
                    break;
                case 2:
                    xlvSuggestions.setAdapter(mUserAdapter);
                    break;
                }
                mShowType = ShowType.RESULT;
            }
            btCancel.setVisibility(View.VISIBLE);
        } else {
            xlvSuggestions.setVisibility(View.GONE);
            llHot.setVisibility(View.VISIBLE);
            // Reloading for mCurrentTab makes a tab switch with empty text show that tab's hot
            // words.
            getHotKeys(mCurrentTab);
            mShowType = ShowType.HOT;
            btCancel.setVisibility(View.GONE);
        }
        // Passing no count means -1, which turns pull-to-load on for RESULT without checking the
        // size.
        updatePullLoadEnable();
        return mShowType;
    }

    private void updatePullLoadEnable() {
        updatePullLoadEnable(-1);
    }

    /**
     * loadCount of -1 means unknown. Otherwise a page shorter than the page size means nothing
     * more to load: 12 videos turns it off, 15 turns it on; for games or users the cut-off is 20.
     */
    private void updatePullLoadEnable(int loadCount) {
        // 上拉更多
        switch (mShowType) {
        case HOT:
        case SUGGESTION:
            xlvSuggestions.setPullLoadEnable(false);
            break;

        case RESULT:
            if (loadCount < 0) {
                xlvSuggestions.setPullLoadEnable(true);
            } else {
                switch (mCurrentTab) {
                case 0:
                    if (loadCount < 15) {
                        xlvSuggestions.setPullLoadEnable(false);
                    } else {
                        xlvSuggestions.setPullLoadEnable(true);
                    }
                    break;
                case 1:
                    if (loadCount < 20) {
                        xlvSuggestions.setPullLoadEnable(false);
                    } else {
                        xlvSuggestions.setPullLoadEnable(true);
                    }
                    break;
                case 2:
                    if (loadCount < 20) {
                        xlvSuggestions.setPullLoadEnable(false);
                    } else {
                        xlvSuggestions.setPullLoadEnable(true);
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * 获得热词数据
     *
     * @param type
     *            搜索类型
     *
     * @see com.netease.gvs.entity.GVSSearch.GVSSearchType
     */
    public void getHotKeys(int type) {
        // The list is cleared first so another tab's words vanish; on a cache miss it stays empty
        // until the HOT event fills it.
        mHotKeyList.clear();
        if (mHotKeys.get(type) == null) {
            GVSSearchHttp.getInstance().hot(GVSSearch.GVSSearchType.valueOf(type));
        } else {
            List<String> hotKeyList = mHotKeys.get(type);
            mHotKeyList.addAll(hotKeyList);
            mHotKeyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据输入内容获得数据
     *
     * @param type
     *            搜索类型
     *
     * @see com.netease.gvs.entity.GVSSearch.GVSSearchType
     */
    public void getSuggestions(int type) {
        // The cache key is the exact field text, so after "a" is cached, typing "ab" misses and
        // sends a new request for up to 20 words.
        mSuggestionList.clear();
        if (hasInputed()) {
            String keyword = etInput.getText().toString();
            if (mSuggestions.get(type) == null || !mSuggestions.get(type).containsKey(keyword)) {
                // 网络获得数据
                GVSSearchHttp.getInstance().suggestions(GVSSearch.GVSSearchType.valueOf(type), keyword, 20);
            } else {
                Map<String, List<String>> map = mSuggestions.get(type);
                mSuggestionList.addAll(map.get(keyword));
                mSuggestionAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean hasInputed() {
        // TextUtils.isEmpty is true for null or zero length, so any character, even a space,
        // counts as input.
        return !TextUtils.isEmpty(etInput.getText());
    }

    private void hindInputMethod() {
        // Uses the field's window token; flag 0 asks for no special hiding behaviour.
        inputMethodMgr.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_cancel:
            // Clearing the text already fires afterTextChanged, which calls updateShowType; the
            // explicit call then runs it again.
            etInput.setText("");
            updateShowType();
            break;
        case R.id.bt_search:
            search();
            break;
        }
    }

    @Override
    public void onItemClick(View v) {
        // Flow items are cast to TextView; their text is copied into the field and searched at
        // once.
        etInput.setText(((TextView) v).getText());
        search();
    }

    /**
     * Only suggestion clicks and video results react; game and user result clicks do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 提示列表点击，替换输入框
        // 搜索结果，视频类型，跳转视频详情
        if (mShowType == ShowType.SUGGESTION) {
            etInput.setText((String) parent.getItemAtPosition(position));
            search();
        } else if (mCurrentTab == 0) {
            // 打包视频ID列表
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList(GVSVideo.class.getSimpleName(), getVideoIdList());
            // Header rows are subtracted so the index lines up with mVideoList and the id list
            // built from it.
            bundle.putInt("item", position - ((GVSXListView) parent).getHeaderViewsCount());
            // 发送视频页面事件
            GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO, bundle));
        }
    }

    /**
     * Ids keep mVideoList order, so the "item" index points at the clicked video in this list.
     */
    private ArrayList<Integer> getVideoIdList() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        for (GVSVideo video : mVideoList) {
            idList.add(video.getVideoId());
        }
        return idList;
    }

    // Video
    private List<GVSVideo> mVideoList;
    private GVSVideoAdapter mVideoAdapter;
    // Game
    private List<GVSGame> mGameList;
    private GVSGameAdapter mGameAdapter;
    // User
    private List<GVSUser> mUserList;
    private GVSUserAdapter mUserAdapter;

    @Override
    public void onTabChanged(GVSTabView view, int position) {
        // Set first, because search and updateShowType both read mCurrentTab.
        mCurrentTab = position;
        if (hasInputed()) {
            // With text present the new tab searches the same keyword, reusing its list if that
            // keyword was its last search; otherwise only the panel refreshes.
            search();
        } else
            updateShowType();
        switch (position) {
        case 0:
            etInput.setHint(R.string.hint_search_video);
            break;
        case 1:
            etInput.setHint(R.string.hint_search_game);
            break;
        case 2:
            etInput.setHint(R.string.hint_search_user);
            break;
        }
    }

    /**
     * Empty because pull refresh is turned off in initView.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // The offset is the count already loaded; with 15 videos shown, the next request starts at
        // 15. Handlers apply a reply only when its keyword matches the tab's mLastSearch entry.
        isSearching = true;
        String keyWord = etInput.getText().toString();
        switch (mCurrentTab) {
        case 0:
            GVSSearchHttp.getInstance().videos(keyWord, 15, mVideoList.size());
            break;
        case 1:
            GVSSearchHttp.getInstance().games(keyWord, 20, mGameList.size());
            break;
        case 2:
            GVSSearchHttp.getInstance().users(keyWord, 20, mUserList.size());
            break;
        }
    }

    /**
     * Handles hot-keyword and suggestion replies; events whose status is not STORED are ignored.
     */
    public void onEventMainThread(GVSSearchEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case HOT:
                int hotTab = event.getSearchType().ordinal();
                // Cached by search-type ordinal for later tab switches; the visible list changes
                // only if that tab is still current.
                mHotKeys.append(hotTab, event.getWords());
                if (hotTab == mCurrentTab) {
                    mHotKeyList.clear();
                    mHotKeyList.addAll(event.getWords());
                    mHotKeyAdapter.notifyDataSetChanged();
                }
                break;
            case SUGGESTIONS:
                int suggestionTab = event.getSearchType().ordinal();
                // The per-tab map is created lazily on that tab's first suggestion reply.
                if (mSuggestions.get(suggestionTab) == null) {
                    mSuggestions.append(suggestionTab, new HashMap<String, List<String>>());
                }
                mSuggestions.get(suggestionTab).put(event.getKeyWord(), event.getWords());
                // A reply is shown only if the tab and the field text still match; a reply for
                // "ga" arriving after "gam" is typed is cached but not shown.
                if (suggestionTab == mCurrentTab && etInput.getText().toString().equals(event.getKeyWord())) {
                    mSuggestionList.clear();
                    mSuggestionList.addAll(event.getWords());
                    mSuggestionAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * 合并搜索到的视频数据
     */
    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case SEARCH_VIDEO:
                // Results for a keyword other than the last one searched on the video tab are
                // dropped. Otherwise the merge always happens, even after a tab switch. The list
                // is swapped in only while a search is pending on the video tab, and the progress
                // dialog closes either way.
                if (!event.getKeyWord().equals(mLastSearch[0])) {
                    break;
                }
                // The reply page is merged into the video list through GVSDataCache before any
                // view update.
                GVSDataCache.mergeVideoListDeduplicate(mVideoList, event.getVideoList());
                GVSLogger.e(TAG, "isSearch=" + isSearching + ", " + mCurrentTab);
                if (isSearching && mCurrentTab == 0) {
                    xlvSuggestions.setAdapter(mVideoAdapter);
                    mVideoAdapter.notifyDataSetChanged();
                    xlvSuggestions.stopLoadMore();
                    // The reply size, not the merged list size, decides whether more pages can
                    // load.
                    updatePullLoadEnable(event.getVideoList().size());
                    isSearching = false;
                }
                GVSProgressDialog.close();
                break;
            }
        }
    }

    /**
     * 合并搜索到的游戏数据
     */
    public void onEventMainThread(GVSGameEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case SEARCH_GAME:
                // Game replies follow the video rules, checked against the game tab's last
                // keyword.
                if (!event.getKeyWord().equals(mLastSearch[1])) {
                    break;
                }
                GVSDataCache.mergeGameListDeduplicate(mGameList, event.getGameList());
                if (isSearching && mCurrentTab == 1) {
                    xlvSuggestions.setAdapter(mGameAdapter);
                    mGameAdapter.notifyDataSetChanged();
                    xlvSuggestions.stopLoadMore();
                    // Reply size is compared with the game page size of 20.
                    updatePullLoadEnable(event.getGameList().size());
                    isSearching = false;
                }
                // The progress dialog closes even when the list is not shown.
                GVSProgressDialog.close();
                break;
            }
        }
    }

    /**
     * 合并搜索到的用户数据
     */
    public void onEventMainThread(GVSUserEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
            switch (event.getEventType()) {
            case SEARCH_USERS:
                // User replies follow the same rules, checked against the user tab's last keyword.
                if (!event.getKeyWord().equals(mLastSearch[2])) {
                    break;
                }
                GVSDataCache.mergeUserListDeduplicate(mUserList, event.getUserList());
                if (isSearching && mCurrentTab == 2) {
                    xlvSuggestions.setAdapter(mUserAdapter);
                    mUserAdapter.notifyDataSetChanged();
                    xlvSuggestions.stopLoadMore();
                    // Reply size is compared with the user page size of 20.
                    updatePullLoadEnable(event.getUserList().size());
                    isSearching = false;
                }
                // The progress dialog closes even when the list is not shown.
                GVSProgressDialog.close();
                break;
            }
        }
    }
}
