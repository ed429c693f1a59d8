/*
 * Header for one game page that shows the logo, name and category, with follow and install
 * buttons. initData stores the game and fills the views. Click handlers and event handlers then
 * read that stored game, so initData must receive a non-null game first. A follow click flips the
 * button at once and then sends the request. Stored user, game, video and failed-request events
 * from the event bus then reset the button from the game's favourite flag. This undoes the early
 * flip if the request failed.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSAppHttp;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSUtils;

public class GVSGameHeaderView extends GVSEventBusView implements View.OnClickListener {

	private static final String TAG = GVSGameHeaderView.class.getSimpleName();

	private GVSRoundRectImageView ivLogo;
	private TextView tvName;
	private TextView tvCategory;
	private LinearLayout btFollow;
	private LinearLayout btInstall;
	private TextView tvFollow;

	/**
	 * Set only by initData with a non-null game. onClick and every event handler dereference it
	 * without a null check.
	 */
	private GVSGame mGame;

	/**
	 * Inflates the header layout into this view and caches its children. Only this
	 * attribute-taking constructor exists.
	 */
	public GVSGameHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_game_header, this);

		ivLogo = (GVSRoundRectImageView) findViewById(R.id.iv_logo);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvCategory = (TextView) findViewById(R.id.tv_category);
		btFollow = (LinearLayout) findViewById(R.id.bt_follow);
		btInstall = (LinearLayout) findViewById(R.id.bt_install);
		tvFollow = (TextView) findViewById(R.id.tv_follow);

		btFollow.setOnClickListener(this);
		btInstall.setOnClickListener(this);
	}

	/**
	 * A null game is ignored, so the views and mGame keep whatever they showed before.
	 */
	public void initData(GVSGame game) {
		if (game != null) {
			GVSLogger.v(TAG, "initData:" + game.toString());
			mGame = game;
			GVSImageHelper.displayGameImage(game.getLogoUrl(), ivLogo);
			tvName.setText(game.getGameName());
			tvCategory.setText(game.getGameCategory());
			btFollow.setSelected(mGame.isFavorite());
			tvFollow.setText(mGame.isFavorite() ? R.string.collected : R.string.collect);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_install:
			// download returns false when it cannot start. That case only shows a toast. On
			// success the install is reported to the server and the game is recorded as a download
			// in the cache.
			if (GVSUtils.download(getContext(), mGame.getInstallUrl())) {
				GVSAppHttp.getInstance().gameInstall(mGame, null);
				GVSDataCache.getInstance().addDownload(mGame);
			} else {
				GVSToastHelper.makeText(R.string.toast_game_install_url_null);
			}
			break;
		case R.id.bt_follow:
			if (GVSApplication.getInstance().checkSignIn(true)) {
				// The button's selected state stands for the current follow state. The UI is
				// flipped before the request, so the label changes even if the request later
				// fails.
				if (btFollow.isSelected()) {
					btFollow.setSelected(false);
					tvFollow.setText(R.string.collect);
					GVSGameHttp.getInstance().unFollow(mGame);
				} else {
					btFollow.setSelected(true);
					tvFollow.setText(R.string.collected);
					GVSGameHttp.getInstance().follow(mGame);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Signing in or out can change which games count as favourites, so the button is re-read from
	 * mGame. Events not yet in the STORED status are ignored.
	 */
	public void onEventMainThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED) {
			switch (event.getEventType()) {
			case SIGNIN:
			case SIGNOUT:
				btFollow.setSelected(mGame.isFavorite());
				tvFollow.setText(mGame.isFavorite() ? R.string.collected : R.string.collect);
				break;
			default:
				break;
			}
		}
	}

	public void onEventMainThread(GVSGameEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		// Only events whose object id matches this game apply. GET_INFO redraws the whole header
		// from the same mGame object.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mGame.getGameId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case GET_INFO:
				initData(mGame);
				break;
			case FOLLOW:
				btFollow.setSelected(mGame.isFavorite());
				tvFollow.setText(!mGame.isFavorite() ? R.string.collect : R.string.collected);
				break;
			case UNFOLLOW:
				btFollow.setSelected(mGame.isFavorite());
				tvFollow.setText(!mGame.isFavorite() ? R.string.collect : R.string.collected);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Matches through the video's game id, so refreshed info for any video of this game redraws
	 * the header.
	 */
	public void onEventMainThread(GVSVideoEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && event.getVideo() != null && event.getVideo().getGame() != null
				&& mGame.getGameId() == event.getVideo().getGame().getGameId()) {
			switch (event.getEventType()) {
			case GET_INFO:
				initData(mGame);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A failed follow or unfollow resets the button from mGame.isFavorite(), which reverts the
	 * change onClick made early.
	 */
	public void onEventMainThread(GVSHttpFailedEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED && mGame.getGameId() == event.getObjectId()) {
			switch (event.getEventType()) {
			case GAME_FOLLOW:
				btFollow.setSelected(mGame.isFavorite());
				tvFollow.setText(!mGame.isFavorite() ? R.string.collect : R.string.collected);
				break;
			case GAME_UNFOLLOW:
				btFollow.setSelected(mGame.isFavorite());
				tvFollow.setText(!mGame.isFavorite() ? R.string.collect : R.string.collected);
				break;
			default:
				break;
			}
		}
	}
}
