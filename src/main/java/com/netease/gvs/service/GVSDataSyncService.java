/*
 * Stores server results that arrive as events. While the service runs it is registered on the app
 * event bus. Each handler takes an event with RECEIVED status and updates the data cache, the
 * model objects the event carries, shared preferences or the signed-in user. It then posts a copy
 * marked STORED, so other subscribers read the data after it has been saved. Some cases also send
 * follow-up HTTP requests, such as reloading a liked video or a followed game. Like
 * GVSDaemonService, it restarts itself on destroy, posts SERVICE_DOWN and starts the daemon when
 * it receives that event.
 */
package com.netease.gvs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSConfig;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSCommentEvent;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSGameCategoryEvent;
import com.netease.gvs.event.GVSGameEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSNotificationEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSSearchEvent;
import com.netease.gvs.event.GVSSystemEvent;
import com.netease.gvs.event.GVSUserEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSFeedHttp;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;

import org.json.JSONException;
import org.json.JSONObject;

public class GVSDataSyncService extends Service {

	private static final String TAG = GVSDataSyncService.class.getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();

		GVSEventBusManager.getEventBus().register(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		GVSEventBusManager.getEventBus().unregister(this);

		// Restarting here and posting SERVICE_DOWN lets the daemon start this service too, so each
		// service can bring the other back.
		startService(new Intent(this, GVSDataSyncService.class));
		GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.SERVICE_DOWN));	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSVideoEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		// Events in any other status, including the STORED copies this method posts itself, are
		// ignored, which keeps the re-post below from running the switch a second time.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
				case GET:
					// Fetched video lists go straight into GVSDataCache; the other list cases
					// below do the same for their sources.
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;

				case UPDATE:
					// A received UPDATE sets the local video to REVIEWING without asking the
					// server.
					event.getVideo().setStatus(GVSVideo.GVSStatus.REVIEWING);
					break;

				case DELETE:
					event.getVideo().setStatus(GVSVideo.GVSStatus.DELETED);
					GVSProgressDialog.close();
					break;

				case FAVORITES:
					event.getVideo().setFavorite(true);
					break;

				case UNFAVORITES:
					event.getVideo().setFavorite(false);
					break;

				case BATCH_UNFAVORITES:
					for (GVSVideo video : event.getVideoList()) {
						video.setFavorite(false);
					}
					break;

				case LIKE:
					// The like flag and count change locally first, e.g. a count of 10 shows 11 at
					// once, then getInfo reloads the video from the server; UNLIKE mirrors this
					// with -1.
					GVSVideo like = event.getVideo();
					like.setLike(true);
					like.addLikeCount(1);
					GVSVideoHttp.getInstance().getInfo(like, 0);
					break;

				case UNLIKE:
					GVSVideo unLike = event.getVideo();
					unLike.setLike(false);
					unLike.addLikeCount(-1);
					GVSVideoHttp.getInstance().getInfo(unLike, 0);
					break;

				case USER_FAVORITE_VIDEOS:
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;

				case USER_VIDEOS:
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;

				case GAME_VIDEOS:
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;
					
				case SEARCH_VIDEO:
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;
					
				case NOTIF_VIDEOS:
					GVSDataCache.getInstance().cacheVideos(event.getVideoList());
					break;
			}
			
			// The STORED copy is posted for every RECEIVED event that gets this far, including
			// types with no case above, so listeners get a reply either way.
			GVSEventBusManager.getEventBus().post(new GVSVideoEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSGameEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
				case FOLLOW:
					// Follow state and follower count are set locally first, e.g. 5 followers
					// become 6, before getInfo reloads the game from the server; UNFOLLOW does the
					// same with -1.
					event.getGame().setFavorite(true);
					event.getGame().incressFollowerCountBy(1);
					GVSGameHttp.getInstance().getInfo(event.getGame());
					break;
					
				case UNFOLLOW:
					event.getGame().setFavorite(false);
					event.getGame().incressFollowerCountBy(-1);
					GVSGameHttp.getInstance().getInfo(event.getGame());
					break;
					
				case BATCH_UNFOLLOW:
					// Batch unfollow lowers each game's count by 1 locally and sends no per-game
					// refresh.
					for (GVSGame game : event.getGameList()) {
						game.setFavorite(false);
						game.incressFollowerCountBy(-1);
					}
					break;
					
				case GET:
					GVSDataCache.getInstance().cacheGames(event.getGameList());
					break;
					
				case USER_GAMES:
					GVSDataCache.getInstance().cacheGames(event.getGameList());
					break;
					
				case SEARCH_GAME:
					GVSDataCache.getInstance().cacheGames(event.getGameList());
					break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSGameEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSGameCategoryEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
				case GET:
					// GET caches the list as categories and GET_STYLES caches it as interests.
					GVSDataCache.getInstance().cacheCategories(event.getGameCategoryList());
					break;

				case GET_STYLES:
					GVSDataCache.getInstance().cacheInterests(event.getGameCategoryList());
					break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSGameCategoryEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSUserEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);

		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {	
				case SIGNIN:
				case SIGNIN_NETEASE:
				case SIGNIN_TOKEN:
				case SIGNIN_QQ:
				case SIGNIN_WEIBO:
					// All five sign-in kinds share this path, and the cache is refreshed before
					// the event's users are cached.
					GVSDataCache.getInstance().refreshData();
					
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					
					GVSLogger.e(TAG, "3");
					
					// The stored user id is compared before setUserId below overwrites it, so
					// pending upload tasks are dropped when a different account signs in,
					// including after a sign-out, which stores 0.
					if (event.getUser().getUserId() != GVSSharedPreference.getUserId()) {
						GVSVideoUploader.clearUploadTasks();
					}
					
					if (GVSVideoHelper.autoUpload()) {
						GVSVideoUploader.getInstance().startUpload();
					}
					
					GVSLogger.e(TAG, "4:" + GVSVideoHelper.autoUpload());
					
					GVSSharedPreference.setUserId(event.getUser().getUserId());
					
					GVSSharedPreference.setLogined(true);
					// Status 1 marks a finished profile; any other value leaves the stored flag as
					// it was.
					if (event.getUser().getStatus() == 1) {
						GVSSharedPreference.setProfileFinished(true);
					}
					
					GVSApplication.getInstance().setUser(event.getUser());
					GVSUserHttp.getInstance().find(event.getUser());
					
					String pushServiceToken = GVSApplication.getInstance().getPushServiceToken();
					// The push token is set by GVSPushMessageReceiver.onBind. If it has not
					// arrived yet, registration is left to that callback, which sends the
					// signed-in user along with it.
					if (pushServiceToken != null) {
						GVSFeedHttp.getInstance().token(GVSApplication.getInstance().getUser_2(),
							GVSApplication.getInstance().getDeviceId_2(), GVSApplication.getInstance().getPushServiceToken());
					}
					break;
					
				case SIGNOUT:
					// Sign-out stops and clears uploads, then resets the stored id, tokens and
					// flags to 0, empty or false before dropping the in-memory user.
					GVSVideoUploader.getInstance().stopUploadAndClear();
					
					GVSSharedPreference.setUserId(0);
					GVSSharedPreference.setUrsId("");
					GVSSharedPreference.setUrsToken("");
					GVSSharedPreference.setSigninToken("");
					
					GVSSharedPreference.setProfileFinished(false);
					GVSSharedPreference.setLogined(false);
					
					GVSApplication.getInstance().setUser(null);
					
					String authPlatform = GVSSharedPreference.getAuthPlatform();
					// The third-party account is removed only when a platform name is stored.
					if (!TextUtils.isEmpty(authPlatform)) {
						ShareSDK.initSDK(this);
						Platform platform = ShareSDK.getPlatform(authPlatform);
						platform.removeAccount();
					}
					
					// The device's push token is registered again with a null user, so no account
					// is attached to it.
					GVSFeedHttp.getInstance().token(null, GVSApplication.getInstance().getDeviceId_2(), 
						GVSApplication.getInstance().getPushServiceToken());
					
					GVSProgressDialog.close();
					break;
					
				case UPDATE:
					GVSSharedPreference.setProfileFinished(true);
					break;
					
				case FOLLOW:
					// Locking on the service keeps the FOLLOW and UNFOLLOW count updates from
					// interleaving with each other; the break leaves the switch from inside the
					// lock.
					synchronized (this) {
						event.getUser().setFollowing(true);
						// The followed user's follower count rises by 1 and, when someone is
						// signed in, that user's following count does too, e.g. 3 followings
						// become 4; find then reloads each user from the server.
						event.getUser().increaseFollowerCountBy(1);
						GVSUserHttp.getInstance().find(event.getUser());
						
						if (GVSApplication.isSignIned()) {
							GVSApplication.getInstance().getUser_2().increaseFollowingCountBy(1);
							GVSUserHttp.getInstance().find(GVSApplication.getInstance().getUser_2());
						}
						break;
					}
					
				case UNFOLLOW:
					synchronized (this) {
						event.getUser().setFollowing(false);
						event.getUser().increaseFollowerCountBy(-1);
						GVSUserHttp.getInstance().find(event.getUser());
						
						if (GVSApplication.isSignIned()) {
							GVSApplication.getInstance().getUser_2().increaseFollowingCountBy(-1);
							GVSUserHttp.getInstance().find(GVSApplication.getInstance().getUser_2());
						}
						break;
					}
					
				case FOLLOWERS:
					// Every user-list case caches the list as it came.
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
					
				case FOLLOWINGS:
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
					
				case GAME_FOLLOWERS:
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
					
				case GAME_PLAYERS:
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
					
				case SEARCH_USERS:
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
					
				case FIND_LIST:
				case TOP_COMMENTATORS:
					GVSDataCache.getInstance().cacheUsers(event.getUserList());
					break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSUserEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSSearchEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {

			}
			
			// No search type needs storing, so search events are passed straight on as STORED.
			GVSEventBusManager.getEventBus().post(new GVSSearchEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSCommentEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
				case PUBLISH:
					// The comment's video is looked up in the cache by id and its count moves by
					// 1, or by -1 for DELETE, with no server refresh.
					GVSDataCache.getInstance().getVideo(event.getComment().getVideoId()).addCommentCount(1);
					break;
					
				case DELETE:
					GVSDataCache.getInstance().getVideo(event.getComment().getVideoId()).addCommentCount(-1);
					break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSCommentEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSSystemEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
			case VERSION:
				try {
					JSONObject jsonObject = event.getJsonObject();
					// A missing field throws JSONException, which is handled below and leaves the
					// stored version data as it was.
					int upToDate = jsonObject.getInt("upToDate");
					// upToDate 0 saves the new version and its details. The last-show time goes back
					// to 0 only for a version not offered before, so "later" holds for the same one.
					if (upToDate == 0) {
						if (!jsonObject.getString("version").equals(GVSSharedPreference.getAppNewVersion())) {
							GVSSharedPreference.setAppVersionLastShowTime(0L);
						}
						GVSSharedPreference.setAppNewVersion(jsonObject.getString("version"));
						GVSSharedPreference.setAppVersionDetail(jsonObject.toString());
					}
				} catch (JSONException e) {
					GVSExceptionHandler.handleException(e);
				}
				break;
				
			case ACTIVITY:
				JSONObject activity = event.getJsonObject();
				GVSLogger.e(TAG, "activity:" + activity.toString());
				try {
					// All five fields are read before anything is stored, so an activity with a
					// missing field leaves every saved activity value unchanged.
					String activityImage = activity.getString("image");
					String activityUrl = activity.getString("url");
					long startTime = activity.getLong("startedAt");
					long endTime = activity.getLong("endedAt");
					// The color arrives without a leading hash, e.g. ff8800 is saved as #ff8800.
					String bgColor = '#' + activity.getString("bgColor");
					
					GVSSharedPreference.setActivityUrl(activityUrl);
					GVSSharedPreference.setActivityStartTime(startTime);
					GVSSharedPreference.setActivityEndTime(endTime);
					GVSSharedPreference.setActivityBgColor(bgColor);
					// The image is replaced only when its stored value changes, and the new one is
					// loaded only if clearing the old cached image succeeded.
					if (!GVSSharedPreference.getActivityImage().equals(activityImage)) {
						GVSSharedPreference.setActivityImage(activityImage);
						if (GVSImageHelper.clearActivityImage()) {
							GVSImageHelper.loadActivityImage(GVSSharedPreference.getActivityImage());
						}
					}
					
				} catch (JSONException e) {
					GVSExceptionHandler.handleException(e);
				} 
				break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSSystemEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSNotificationEvent event) {
		GVSLogger.v(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
			case NOTIFICATION:
				GVSDataCache.getInstance().cacheNotifications(event.getNotificationList());
				break;
				
			case LIKE:
				GVSDataCache.getInstance().cacheNotifications(event.getNotificationList());
				break;
			}
			
			GVSEventBusManager.getEventBus().post(new GVSNotificationEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(GVSOtherEvent event) {	
		GVSLogger.v(TAG, "onEvent: " + event);

		// Unlike the other handlers, this one posts no STORED copy.
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {

			switch (event.getEventType()) {
			case SERVICE_DOWN:
				// This mirrors the daemon service: on SERVICE_DOWN each service starts the other.
				startService(new Intent(this, GVSDaemonService.class));
				break;
				
			case LOG_APP_INITIALIZE:
				GVSSharedPreference.setAppInitialized(true);
				break;
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(GVSHttpFailedEvent event) {
		GVSLogger.d(TAG, "onEvent: " + event);
		
		if (event.getEventStatus() == GVSEvent.GVSEventStatus.RECEIVED) {
			// The progress dialog is closed for every failed request before the error number is
			// checked.
			GVSProgressDialog.close();
			
			// 40101: sign-in token no longer valid, sign in again with the stored token
			if (event.getErrNo() == GVSConfig.ERROR_NO_NOT_LOGIN) {
				// Only a user marked as logged in is signed in again, with the id and sign-in
				// token kept in shared preferences.
				if (GVSApplication.isLogined()) {
					GVSUserHttp.getInstance().signInToken(GVSSharedPreference.getUserId(), GVSSharedPreference.getSigninToken(), 0);
				}
			}
			
			GVSEventBusManager.getEventBus().post(new GVSHttpFailedEvent(event, GVSEvent.GVSEventStatus.STORED));
		}
	}
}
