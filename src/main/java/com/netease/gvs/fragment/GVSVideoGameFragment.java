/*
 * Lets the user pick the game a published video belongs to, then posts VIDEO_GAME_SELECTED with
 * the game id and navigates up. mShowType selects the list's content (the paged all-games list or
 * keyword search results), what onLoadMore fetches, and what a row click does. Typing fires a
 * fresh search for the first 20 results on each change; clearing the input restores all games.
 * Responses arrive on the main thread as GVSGameEvent and GVSSearchEvent and are merged without
 * duplicates into mAllGameList or the shown mGameList. Pages hold 20 items, and pull-to-load stays
 * on only while the last page came back full.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.adapter.GVSGameAdapter;
import com.netease.gvs.adapter.GVSSuggestionAdapter;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSSearch;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSSearchEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSSearchHttp;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.view.GVSGameView;
import com.netease.gvs.view.xlistview.GVSXListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * Games fragment
 */
public class GVSVideoGameFragment extends GVSOptionMenuFragment
		implements AdapterView.OnItemClickListener,
				XListView.IXListViewListener, View.OnClickListener {

	private static final String TAG = GVSVideoGameFragment.class.getSimpleName();

	/**
	 * Use this factory method to create a new instance of
	 * {@link GVSVideoGameFragment}.
	 * 
	 * @return A new instance of fragment GVSVideoGameFragment.
	 */
	public static GVSVideoGameFragment newInstance() {
		GVSVideoGameFragment fragment = new GVSVideoGameFragment();
		return fragment;
	}

	private GVSGameAdapter mGameAdapter;

	/**
	 * The list the adapter shows; it holds either a copy of mAllGameList or the current search
	 * results.
	 */
	private List<GVSGame> mGameList;

	private List<GVSGame> mAllGameList;

	private EditText etInput;

	private TextView btSearch;

	private ImageButton btCancel;

	private List<String> mSuggestionList;

	private GVSSuggestionAdapter mSuggestionAdapter;

	/**
	 * Suggestion words cached per keyword, so a repeated keyword needs no request.
	 */
	private Map<String, List<String>> mSuggestions;

	/**
	 * Set when a search request is made; the SEARCH_GAME handler refreshes the list only while it
	 * is true, then clears it.
	 */
	private boolean isSearching;

	private String mLastSearch;

	private InputMethodManager inputMethodMgr;

	private GVSXListView xlvSuggestions;

	private ShowType mShowType;

	private View vSearch;

	private LinearLayout llGameOther;

	private enum ShowType {
		SUGGESTION, RESULT, ALL_GAME,
	}

	/**
	 * Required empty public constructor
	 */
	public GVSVideoGameFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowType = ShowType.SUGGESTION;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_game_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView(getView());
		initData();
	}
	
	@Override
	protected void onShow() {
		super.onShow();
		mListener.hindBottomBar();
	}

	@Override
	protected void onHide() {
		super.onHide();
		mListener.showBottomBar();
	}

	@Override
	protected String getTitle() {
		return GVSResourceHelper.getString(R.string.title_video_game);
	}

	private void initView(View view) {
		mSuggestions = new HashMap<String, List<String>>();
		mSuggestionList = new ArrayList<String>();
		mSuggestionAdapter = new GVSSuggestionAdapter(view.getContext(), R.layout.listitem_search_suggestion,
				mSuggestionList);

		vSearch = view.findViewById(R.id.v_search);

		view.findViewById(R.id.game_other).setOnClickListener(this);

		view.findViewById(R.id.ll_root).setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				GVSLogger.e(TAG, "root.onTouch");
				// Touching the root moves focus to the search bar container and hides the
				// keyboard; returning false lets the touch continue to the views.
				releaseInputFocus();
				hindInputMethod();
				return false;
			}
		});
		btCancel = (ImageButton) view.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(this);
		btSearch = (TextView) view.findViewById(R.id.bt_search);
		btSearch.setOnClickListener(this);
		etInput = (EditText) view.findViewById(R.id.et_input);
		etInput.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (hasInputed()) {
					searchInTime();
					btCancel.setVisibility(View.VISIBLE);
				} else {
					btCancel.setVisibility(View.GONE);
					// An emptied input goes back to all games.
					mShowType = ShowType.ALL_GAME;
					mGameList.clear();
					mGameList.addAll(mAllGameList);
					mGameAdapter.notifyDataSetChanged();
					// With no count given, pull-to-load is switched on for the all-games list.
					updatePullLoadEnable();
				}
			}
		});
		etInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				GVSLogger.e(TAG, "onFocusChange");
				if (hasFocus) {
					btSearch.setVisibility(View.VISIBLE);
				} else {
					btSearch.setVisibility(View.GONE);
				}
			}
		});
		etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search key runs a full search; returning false keeps the default
				// editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				}
				return false;
			}
		});

		xlvSuggestions = (GVSXListView) view.findViewById(R.id.lv_games);
		xlvSuggestions.setPullLoadEnable(false);
		xlvSuggestions.setPullRefreshEnable(false);

		xlvSuggestions.setAdapter(mGameAdapter);
		xlvSuggestions.setOnItemClickListener(this);
		xlvSuggestions.setXListViewListener(this);

		inputMethodMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void releaseInputFocus() {
		vSearch.requestFocus();
	}

	private void initData() {
		mShowType = ShowType.ALL_GAME;
		mGameList = new ArrayList<GVSGame>();
		mAllGameList = new ArrayList<GVSGame>();
		loadData();
		// Copies whatever mAllGameList holds now; pages that arrive later reach the list through
		// the GET event.
		mGameList.addAll(mAllGameList);

		mGameAdapter = new GVSGameAdapter(getActivity(), R.layout.listitem_game,
				mGameList, GVSGameView.GameViewType.VIDEO_PUBLISH);
		xlvSuggestions.setAdapter(mGameAdapter);
	}

	/**
	 * Runs on every text change: clears the shown list and asks for the first 20 matches at offset
	 * 0. The count passed on is taken right after the clear, so pull-to-load stays off until
	 * results arrive.
	 */
	private void searchInTime() {
		isSearching = true;
		String keyWord = etInput.getText().toString();
		if (!TextUtils.isEmpty(keyWord)) {
			mShowType = ShowType.RESULT;
			mGameList.clear();
			mGameAdapter.notifyDataSetChanged();
			GVSSearchHttp.getInstance().games(keyWord, 20, 0);
			mLastSearch = keyWord;
		}
		updatePullLoadEnable(xlvSuggestions.getAdapter().getCount());
	}

	private void search() {
		releaseInputFocus();
		isSearching = true;
		String keyWord = etInput.getText().toString();
		if (!TextUtils.isEmpty(keyWord)) {
			mShowType = ShowType.RESULT;
			// Searching the same keyword again reuses the list already loaded; a new keyword shows
			// a progress dialog, which the SEARCH_GAME handler closes.
			if (keyWord.equals(mLastSearch)) {
				xlvSuggestions.setAdapter(mGameAdapter);
				mGameAdapter.notifyDataSetChanged();
			} else {
				GVSProgressDialog.show(getActivity());
				mGameList.clear();
				mGameAdapter.notifyDataSetChanged();
				GVSSearchHttp.getInstance().games(keyWord, 20, 0);
			}
			mLastSearch = keyWord;
		}
		hindInputMethod();
		updatePullLoadEnable(xlvSuggestions.getAdapter().getCount());
	}

	private void updatePullLoadEnable() {
		updatePullLoadEnable(-1);
	}

	/**
	 * A count of −1 means unknown and enables loading; otherwise only a full page enables it, e.g.
	 * 20 enables and 13 disables.
	 */
	private void updatePullLoadEnable(int loadCount) {
		switch (mShowType) {
		case SUGGESTION:
			xlvSuggestions.setPullLoadEnable(false);
			break;
		case RESULT:
		case ALL_GAME:
			if (loadCount >= 0) {
				xlvSuggestions.setPullLoadEnable(loadCount == 20);
			} else {
				xlvSuggestions.setPullLoadEnable(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Serves cached suggestions at once; otherwise it asks for up to 20, and the SUGGESTIONS event
	 * fills the list.
	 */
	public void getSuggestions() {
		mSuggestionList.clear();
		if (hasInputed()) {
			String keyword = etInput.getText().toString();
			if (!mSuggestions.containsKey(keyword)) {
				GVSSearchHttp.getInstance().suggestions(GVSSearch.GVSSearchType.GAMES, keyword, 20);
			} else {
				mSuggestionList.addAll(mSuggestions.get(keyword));
				mSuggestionAdapter.notifyDataSetChanged();
			}
		}
	}

	private boolean hasInputed() {
		return !TextUtils.isEmpty(etInput.getText());
	}

	private void hindInputMethod() {
		inputMethodMgr.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (mShowType) {
		case SUGGESTION:
			etInput.setText((String) parent.getItemAtPosition(position));
			search();
			break;
		case RESULT:
		case ALL_GAME:
			GVSGame game = (GVSGame) xlvSuggestions.getItemAtPosition(position);
			onGameSelected(game);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_cancel:
			etInput.setText("");
			break;
		case R.id.bt_search:
			search();
			break;
		case R.id.game_other:
			// The other-game button always picks id 99; when the cache lacks it, an entry with the
			// localized other-game name is built and handed to the cache.
			GVSGame game = GVSDataCache.getInstance().getGame(99);
			if (game == null) {
				game = new GVSGame(99);
				game.setGameName(GVSResourceHelper.getString(R.string.video_publish_game_other_name));
				GVSDataCache.getInstance().getGame(game);
			}
			onGameSelected(game);
			break;
		}
	}

	private void onGameSelected(GVSGame game) {
		Bundle bundle = new Bundle();
		bundle.putInt(GVSGame.class.getSimpleName(), game.getGameId());
		GVSEventBusManager.getEventBus().post(
				new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.VIDEO_GAME_SELECTED, bundle));
		// The event is posted before navigating up, so listeners get the id as this page closes.
		mListener.onNavigationUp();
	}

	@Override
	public void onRefresh() {}

	@Override
	public void onLoadMore() {
		loadData();
	}

	private void loadData() {
		switch (mShowType) {
		case RESULT:
			isSearching = true;
			String keyWord = etInput.getText().toString();
			// The current list size is the offset, so each load asks for the next 20 results after
			// those already shown.
			GVSSearchHttp.getInstance().games(keyWord, 20, mGameList.size());
			break;
		case ALL_GAME:
			// Offset comes from the full list, not the shown one; the page id lets the GET handler
			// ignore responses meant for other pages.
			GVSGameHttp.getInstance().get(GVSGame.GVSGameFilter.ALL, 0, 20, mAllGameList.size(), getPageId());
			break;
		default:
			break;
		}
	}

	/** GVSSearchEvent */
	public void onEventMainThread(GVSSearchEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SUGGESTIONS:
				// Caches the words under their keyword for getSuggestions and replaces the shown
				// suggestions.
				mSuggestions.put(event.getKeyWord(), event.getWords());
				mSuggestionList.clear();
				mSuggestionList.addAll(event.getWords());
				mSuggestionAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSGameEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SEARCH_GAME:
				// Results for a keyword other than the one in the input are dropped.
				if (!event.getKeyWord().equals(etInput.getText().toString())) {
					break;
				}
				// Merges without duplicates, so a page that overlaps earlier results adds no
				// repeated rows.
				GVSDataCache.mergeGameListDeduplicate(mGameList, event.getGameList());
				if (isSearching) {
					mGameAdapter.notifyDataSetChanged();
					xlvSuggestions.stopLoadMore();
					updatePullLoadEnable(event.getGameList().size());
					isSearching = false;
				}
				// Closes the dialog opened by search() even when isSearching is already false.
				GVSProgressDialog.close();
				break;
			case GET:
				// Only responses to this page's own requests are merged.
				if (getPageId() == event.getPageId()) {
					GVSDataCache.mergeGameListDeduplicate(mAllGameList, event.getGameList());
					// The shown list is rebuilt only in all-games mode, so a page arriving during
					// a search doesn't overwrite the results.
					if (mShowType == ShowType.ALL_GAME) {
						mGameList.clear();
						mGameList.addAll(mAllGameList);
						mGameAdapter.notifyDataSetChanged();
						xlvSuggestions.stopLoadMore();
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
