/*
 * List row for one game that shows its icon, its name and a "count video · category" line. It
 * inflates one of four layouts chosen by GameViewType. NORMAL and VIDEO_MAIN add an install
 * button, FAVORITE adds a follow toggle, and VIDEO_PUBLISH adds no buttons or row click. A row
 * click posts a page event carrying the game id and reports the visit. Event-bus handlers guard
 * against a missing game or button and re-sync the toggle or redraw the row after stored events
 * for the same game.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSGameView extends GVSEventBusView implements View.OnClickListener {

	private static final String TAG = GVSGameView.class.getSimpleName();

	/**
	 * Fixed at construction. It decides both the layout and which button fields exist.
	 */
	public enum GameViewType {
		NORMAL, VIDEO_MAIN, FAVORITE, VIDEO_PUBLISH
	}

	private GVSRoundRectImageView ivIcon;
	private TextView tvName;
	private TextView tvVideoCount;
	private View vSeperator;

	// 安装按钮
	private Button btInstall;

	// 关注按钮
	private ImageButton btCollect;

	/**
	 * btInstall is set only for NORMAL and VIDEO_MAIN, and btCollect only for FAVORITE. The other
	 * views stay null.
	 */
	private GameViewType mViewType;
	private GVSGame mGame;
	/**
	 * Set only through initGame(GVSVideo) and otherwise null. It is passed along with install and
	 * page-visit reports.
	 */
	private GVSVideo mVideo;

	public GVSGameView(Context context, GameViewType viewType) {
		super(context);
		initView(context, viewType);
	}

	public GVSGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, GameViewType.NORMAL);
	}

	/**
	 * Each layout must contain iv_icon, tv_name and tv_video_cnt. The separator may be absent,
	 * which initGame checks.
	 */
	private void initView(Context context, GameViewType viewType) {
		mViewType = viewType;

		switch (viewType) {
		case NORMAL:
			LayoutInflater.from(context).inflate(R.layout.view_game, this);
			btInstall = (Button) findViewById(R.id.bt_install);
			btInstall.setOnClickListener(this);
			findViewById(R.id.root).setOnClickListener(this);
			break;
		case FAVORITE:
			LayoutInflater.from(context).inflate(R.layout.view_game_favorite, this);
			btCollect = (ImageButton) findViewById(R.id.bt_collect);
			btCollect.setOnClickListener(this);
			findViewById(R.id.root).setOnClickListener(this);
			break;
		case VIDEO_MAIN:
			LayoutInflater.from(context).inflate(R.layout.view_game_for_video, this);
			btInstall = (Button) findViewById(R.id.bt_install);
			btInstall.setOnClickListener(this);
			findViewById(R.id.root).setOnClickListener(this);
			break;
		case VIDEO_PUBLISH:
			LayoutInflater.from(context).inflate(R.layout.view_game_video_publish, this);
			break;
		default:
			break;
		}

		ivIcon = (GVSRoundRectImageView) findViewById(R.id.iv_icon);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvVideoCount = (TextView) findViewById(R.id.tv_video_cnt);
		vSeperator = findViewById(R.id.v_sperator);
	}

	/**
	 * The video itself must be non-null. If it has no game, mVideo is still stored but the views
	 * are left untouched.
	 */
	public void initGame(GVSVideo video) {
		mVideo = video;
		initGame(video.getGame());
	}

	public void initGame(GVSGame game) {
		initGame(game, false);
	}

	/**
	 * For example, a count of 12 with category text X renders as "12", then the video string, the
	 * mid-point string, then X. isFirstInList hides the separator for the top row.
	 */
	public void initGame(GVSGame game, boolean isFirstInList) {
		if (game != null) {
			GVSLogger.v(TAG, "initData:" + game.toString());
			mGame = game;
			GVSImageHelper.displayGameImage(game.getLogoUrl(), ivIcon);
			tvName.setText(game.getGameName());
			tvVideoCount.setText(game.getVideoCount() + GVSResourceHelper.getString(R.string.video) + GVSResourceHelper.getString(R.string.common_mid_point)
					+ game.getGameCategory());

			// Only VIDEO_MAIN relabels the install button. NORMAL keeps the label from its layout.
			switch (mViewType) {
			case FAVORITE:
				btCollect.setSelected(mGame.isFavorite());
				break;
			case VIDEO_MAIN:
				initInstallButton();
				break;
			default:
				break;
			}

			if (vSeperator != null) {
				if (isFirstInList) {
					vSeperator.setVisibility(View.GONE);
				} else {
					vSeperator.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * INSTALLED shows the update text, UPDATED shows the open text, and NOT_INSTALLED shows the
	 * install text. Any other state leaves the label as it was.
	 */
	private void initInstallButton() {
		switch (mGame.getInstallState()) {
		case INSTALLED:
			btInstall.setText(R.string.update);
			break;
		case UPDATED:
			btInstall.setText(R.string.open);
			break;
		case NOT_INSTALLED:
			btInstall.setText(R.string.install);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:
			if (mGame == null) {
				break;
			}
			Bundle bundle = new Bundle();
			// The page event carries only the game id, keyed by the simple class name of GVSGame.
			bundle.putInt(GVSGame.class.getSimpleName(), mGame.getGameId());
			GVSEventBusManager.getEventBus().post(new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_GAME, bundle));
			GVSAppHttp.getInstance().gamePageVisit(mVideo, mGame);
			break;
		case R.id.bt_install:
			// Only a NOT_INSTALLED game starts a download. Clicks in every other state do nothing.
			switch (mGame.getInstallState()) {
			case NOT_INSTALLED:
				if (GVSUtils.download(getContext(), mGame.getInstallUrl())) {
					GVSAppHttp.getInstance().gameInstall(mGame, mVideo);
					GVSDataCache.getInstance().addDownload(mGame);
				} else {
					GVSToastHelper.makeText(R.string.toast_game_install_url_null);
				}
				break;
			default:
				break;
			}
			break;
		case R.id.bt_collect:
			if (GVSApplication.getInstance().checkSignIn(true)) {
				// Same early toggle as the header: selection flips before the request and failure
				// events restore it.
				if (btCollect.isSelected()) {
					btCollect.setSelected(false);
					GVSGameHttp.getInstance().unFollow(mGame);
				} else {
					btCollect.setSelected(true);
					GVSGameHttp.getInstance().follow(mGame);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the FAVORITE layout has btCollect, so other types ignore sign-in changes.
	 */
	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SIGNIN:
			case SIGNOUT:
				if (mViewType == GVSGameView.GameViewType.FAVORITE) {
					btCollect.setSelected(mGame.isFavorite());
				}
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSGameEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// btCollect is null outside FAVORITE, hence the inner checks before syncing it from the
		// favourite flag.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mGame != null && mGame.getGameId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case FOLLOW:
				if (btCollect != null) {
					btCollect.setSelected(mGame.isFavorite());
				}
				break;
			case UNFOLLOW:
				if (btCollect != null) {
					btCollect.setSelected(mGame.isFavorite());
				}
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSVideoEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Refreshed info for any video of this game redraws the row, including the count text and,
		// for VIDEO_MAIN, the install label.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mGame != null && event.getVideo() != null && event.getVideo().getGame() != null
				&& mGame.getGameId() == event.getVideo().getGame().getGameId()) {
			switch (event.getEventType()) {
			case GET_INFO:
				// The separator keeps its current visibility here.
				initGame(mGame, vSeperator != null && vSeperator.getVisibility() == View.GONE);
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// A failed follow or unfollow puts the toggle back to the stored favourite flag.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mGame != null && mGame.getGameId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case GAME_FOLLOW:
				if (btCollect != null) {
					btCollect.setSelected(mGame.isFavorite());
				}
				break;
			case GAME_UNFOLLOW:
				if (btCollect != null) {
					btCollect.setSelected(mGame.isFavorite());
				}
				break;
			default:
				break;
			}
		}
	}
}
