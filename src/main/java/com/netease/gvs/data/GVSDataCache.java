/*
 * In-memory identity map of videos, games and users keyed by id, so callers share one object per
 * id. GVSDataBaseManager persists these objects, and shared-preference id lists record which ones
 * are still in use. On first use, init prunes the database to the referenced rows, loads the
 * survivors and re-links each video to the cached publisher and game. Incoming server objects pass
 * through getVideo, getUser and getGame, which cache a new id or merge into the existing instance
 * and return the shared one. The cache* methods apply this to lists in place, and the save*
 * methods also persist the results. The class also holds the download games and the category and
 * interest filters.
 */
package com.netease.gvs.data;

import android.util.SparseArray;

import com.easemob.chat.EMContactManager;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.entity.GVSFilter;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSGameCategory;
import com.netease.gvs.entity.GVSNotification;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.event.GVSDownloadEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.http.GVSUserHttp;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSUtils;

import java.util.ArrayList;
import java.util.List;

public class GVSDataCache {
	private static final String TAG = GVSDataCache.class.getSimpleName();

	private static GVSDataCache mDataCache;
	
	/**
	 * Each map holds the single shared instance for its id.
	 */
	private SparseArray<GVSVideo> mVideoList;
	private SparseArray<GVSGame> mGameList;
	private SparseArray<GVSUser> mUserList;
	
	/**
	 * The game categories and game styles (interests) the server last listed, as the Up tab's
	 * filters, in the server's order and by id. Each list is replaced whole when a new one comes.
	 */
	private List<GVSFilter> mCategoryList = new ArrayList<GVSFilter>();
	private List<GVSFilter> mInterestList = new ArrayList<GVSFilter>();
	private SparseArray<GVSFilter> mCategoryMap = new SparseArray<GVSFilter>();
	private SparseArray<GVSFilter> mInterestMap = new SparseArray<GVSFilter>();
	
	/**
	 * The games whose download the user started (an install button), by game id. Their ids are
	 * kept in the shared preferences and the games in the database, so they outlive the process.
	 */
	private SparseArray<GVSGame> mDownloadList = new SparseArray<GVSGame>();
	
	/**
	 * Built lazily on first call; construction runs init, which reads preferences and the
	 * database.
	 */
	public static GVSDataCache getInstance() {
		if (mDataCache == null) {
			mDataCache = new GVSDataCache();
		}
		
		return mDataCache;
	}
	
	private GVSDataCache() {
		init();
	}
	
	private void init() {
		mVideoList = new SparseArray<GVSVideo>();
		mGameList = new SparseArray<GVSGame>();
		mUserList = new SparseArray<GVSUser>();
		
		// Ids still referenced; rows outside these lists are deleted below.
		List<Integer> inUsedVideoList = new ArrayList<Integer>();
		List<Integer> inUsedGameList = new ArrayList<Integer>();
		List<Integer> inUsedUserList = new ArrayList<Integer>();
		
		if (GVSApplication.isSignIned()) {
			// The signed-in user's row is always kept.
			inUsedUserList.add(GVSSharedPreference.getUserId());
		}
		
		for (GVSVideo.GVSVideoCategory category : GVSVideo.GVSVideoCategory.values()) {
			// Each video category stores its id list as JSON under its ordinal, and an empty entry
			// adds nothing.
			String videoCache = GVSSharedPreference.getVideoCache(category.ordinal());
			if (!videoCache.isEmpty()) {
				inUsedVideoList.addAll(GVSUtils.jsonToList(videoCache));
			}
		}
		List<Integer> downloadIds = GVSUtils.jsonToList(GVSSharedPreference.getDownloadIds());
		inUsedGameList.addAll(downloadIds);
		for (GVSGame.GVSGameFilter filter : GVSGame.GVSGameFilter.values()){
			String gameCache = GVSSharedPreference.getGameCache(filter.ordinal());
			if (!gameCache.isEmpty()) {
				inUsedGameList.addAll(GVSUtils.jsonToList(gameCache));
			}
		}
		
		// Drop stored rows that are no longer referenced, then load the rest
		GVSDataBaseManager.deleteVideosNotIn(inUsedVideoList);
		// Games and users are pruned only after videos, so their in-use lists can add the game and
		// publisher of every video that survived.
		List<GVSVideo> videoList = GVSDataBaseManager.getVideo();
		for (GVSVideo video : videoList) {
			mVideoList.put(video.getVideoId(), video);
			if (video.getGame() != null) {
				inUsedGameList.add(video.getGame().getGameId());
			}
			if (video.getPublisher() != null) {
				inUsedUserList.add(video.getPublisher().getUserId());
			}
		}
		
		GVSDataBaseManager.deleteGamesNotIn(inUsedGameList);
		List<GVSGame> gameList = GVSDataBaseManager.getGame();
		for (GVSGame game : gameList) {
			mGameList.put(game.getGameId(), game);
		}
		// Download entries point at the loaded game instance. A download id whose game row is gone
		// is left out of memory but stays in preferences until saveDownloads rewrites them.
		for (int gameId : downloadIds) {
			if (mGameList.get(gameId) != null) {
				mDownloadList.put(gameId, mGameList.get(gameId));
			}
		}
		
		GVSDataBaseManager.deleteUsersNotIn(inUsedUserList);
		List<GVSUser> userList = GVSDataBaseManager.getUser();
		for (GVSUser user : userList) {
			mUserList.put(user.getUserId(), user);
		}
		
		// Loaded rows carry their own publisher and game objects, and swapping in the cached ones
		// gives one shared instance per id. getUser(int) makes a placeholder for a missing user,
		// but getGame(int) returns null for a missing game, which leaves the video without a game.
		for (int i = 0; i < mVideoList.size(); i++) {
			GVSVideo video = mVideoList.valueAt(i);
			if (video.getPublisher() != null) {
				video.setPublisher(getUser(video.getPublisher().getUserId()));
			}
			if (video.getGame() != null) {
				video.setGame(getGame(video.getGame().getGameId()));
			}
		}
	}
	
	/**
	 * Empties the game, user and video tables, then writes back the signed-in user and the
	 * download games so those rows survive. Upload tasks and the in-memory maps are left as they are.
	 */
	public void clearDBCache() {
		GVSDataBaseManager.clearGame();
		GVSDataBaseManager.clearUser();
		GVSDataBaseManager.clearVideo();
		if (GVSApplication.getInstance().getUser_2() != null) {
			GVSDataBaseManager.updateUser(GVSApplication.getInstance().getUser_2());
		}
		for (int i = 0; i < mDownloadList.size(); i++) {
			GVSDataBaseManager.updateGame(mDownloadList.valueAt(i));
		}
	}
	
	/**
	 * Each step sends one server request per entry currently cached.
	 */
	public void refreshData() {
		refreshVideos();
		refreshGames();
		refreshUsers();
	}
	
	public GVSVideo getVideo(GVSVideo video) {
		return getVideo(video, true);
	}
	
	public GVSVideo getVideo(GVSVideo video, boolean update) {
		if (video == null) {
			return null;
		}
		
		// Publisher and game are swapped for cached instances first, so even a newly cached video
		// references shared objects.
		video.setPublisher(getUser(video.getPublisher()));
		video.setGame(getGame(video.getGame()));
		
		GVSVideo cachedVideo = mVideoList.get(video.getVideoId());
		
		// For a new id, this object becomes the cached one. For a known id, the cached object is
		// kept and takes the new values when update is true, so callers must use the returned
		// object.
		if (cachedVideo == null) {
			mVideoList.put(video.getVideoId(), video);
			cachedVideo =  video;
		} else if (update) {
			cachedVideo.update(video);
		}
		
		return cachedVideo;
	}
	
	public GVSVideo getVideo(int aVideoId) {
		GVSVideo cachedVideo = mVideoList.get(aVideoId);
		if (cachedVideo == null) {
			// An unknown id gets a placeholder holding only the id, so this never returns null.
			cachedVideo = new GVSVideo(aVideoId);
			mVideoList.put(aVideoId, cachedVideo);
		}
		
		return cachedVideo;
	}
	
	public boolean hasVideo(int videoId) {
		return mVideoList.get(videoId) != null ? true : false;
	}
	
	public ArrayList<GVSVideo> getVideos(List<Integer> aVideoList) {
		ArrayList<GVSVideo> videoList = new ArrayList<GVSVideo>();
		
		for (int aVideoId : aVideoList) {
			GVSVideo video = getVideo(aVideoId);
			if (video != null) {
				videoList.add(video);
			}
		}
		
		return videoList;
	}
	
	public void deleteVideo(int aVideoId) {
		// Removes the video from memory and from the database.
		mVideoList.remove(aVideoId);
		GVSDataBaseManager.deleteVideo(aVideoId);
	}
	
	public void cacheVideos(List<GVSVideo> aVideoList) {
		for (int i = 0; i < aVideoList.size(); i++) {
			// Replaces each element in place with its cached instance.
			aVideoList.set(i, getVideo(aVideoList.get(i)));
		}
	}
	
	public void saveVideos(List<GVSVideo> aVideoList) {
		for (GVSVideo video : aVideoList) {
			// Persists the cached instance, which also writes its publisher and game.
			GVSDataBaseManager.updateVideo(getVideo(video));
		}
	}
	
	public void refreshVideos() {
		for (int i = 0; i < mVideoList.size(); i++) {
			// Each request is issued while holding this cache's monitor.
			synchronized(this) {
				GVSVideoHttp.getInstance().getInfo(mVideoList.valueAt(i), 0);
			}
		}
	}
	
	/**
	 * Appends source videos that are not already in the destination, compared by reference. This
	 * relies on one object per id, so two distinct objects with the same id would both be added.
	 */
	public static void mergeVideoListDeduplicate(List<? super GVSVideo> aDstList, List<GVSVideo> aSrcList) {
		for (GVSVideo sItem : aSrcList) {
			  boolean hasItem = false;
			  for (Object dItem : aDstList) {
					if (sItem == dItem) {
						hasItem = true;
						break;
					}
			  }
			  if (!hasItem) {
				  aDstList.add(sItem);
			  }
		}
	}
	
	public GVSUser getUser(GVSUser user) {
		return getUser(user, true);
	}
	
	public GVSUser getUser(GVSUser user, boolean update) {
		if (user == null) {
			return null;
		}
		
		GVSUser cachedUser = mUserList.get(user.getUserId());
		
		if (cachedUser == null) {
			mUserList.put(user.getUserId(), user);
			cachedUser =  user;
		} else if (update) {
			cachedUser.update(user);
		}
		
		return cachedUser;
	}
	
	public GVSUser getUser(int aUserId) {
		GVSUser cachedUser = mUserList.get(aUserId);
		if (cachedUser == null) {
			cachedUser = new GVSUser(aUserId);
			mUserList.put(aUserId, cachedUser);
		}
		
		return cachedUser;
	}
	
	public boolean hasUser(int userId) {
		return mUserList.get(userId) != null;
	}

	/**
	 * Whether the user is on the chat blacklist of the signed-in user.
	 */
	public static boolean isInBlackList(int userId) {
		// getUser(int) adds a placeholder to the cache if the id is unknown.
		return EMContactManager.getInstance().getBlackListUsernames().contains(
				getInstance().getUser(userId).getUserHXId());
	}

	public void setInBlackList(int userId, boolean inBlackList) {
		getUser(userId).setInBlackList(inBlackList);
	}

	public ArrayList<GVSUser> getUsers(List<Integer> aUserList) {
		ArrayList<GVSUser> userList = new ArrayList<GVSUser>();
		
		for (Integer aUserId : aUserList) {
			// Unknown ids get placeholders, so the result has one user per input id, in the same
			// order.
			GVSUser user = getUser(aUserId);
			userList.add(user);
		}
		
		return userList;
	}
	
	public void cacheUsers(List<GVSUser> aUserList) {
		for (int i = 0; i < aUserList.size(); i++) {
			aUserList.set(i, getUser(aUserList.get(i)));
		}
	}
	
	public void refreshUsers() {
		for (int i = 0; i < mUserList.size(); i++) {
			GVSUserHttp.getInstance().find(mUserList.valueAt(i));
		}
	}
	
	/**
	 * Same reference-based merge as for videos.
	 */
	public static void mergeUserListDeduplicate(List<? super GVSUser> aDstList, List<GVSUser> aSrcList) {
		for (GVSUser sItem : aSrcList) {
			  boolean hasItem = false;
			  for (Object dItem : aDstList) {
					if (sItem == dItem) {
						hasItem = true;
						break;
					}
			  }
			  if (!hasItem) {
				  aDstList.add(sItem);
			  }
		}
	}
	
	public static void addUserDeduplicate(List<GVSUser> aDstList, GVSUser aUser, int position) {
		  boolean hasItem = false;
		  for (GVSUser dItem : aDstList) {
				// Compared by id, unlike the merge methods. position follows List.add, so it must
				// lie between 0 and the list size.
				if (dItem.getUserId() == aUser.getUserId()) {
					hasItem = true;
					break;
				}
		  }
		  if (!hasItem) {
			  aDstList.add(position, aUser);
		  }
	}
	
	public GVSGame getGame(GVSGame game) {
		if (game == null) {
			return null;
		}
		
		GVSGame cachedGame = mGameList.get(game.getGameId());
		
		if (cachedGame == null) {
			mGameList.put(game.getGameId(), game);
			cachedGame =  game;
		} else {
			// Games are always merged; there is no update flag as there is for videos and users.
			cachedGame.update(game);
		}
		
		return cachedGame;
	}
	
	public GVSGame getGame(int aGameId) {
		// null for an unknown id, unlike getUser(int) and getVideo(int).
		return mGameList.get(aGameId);
	}
	
	public ArrayList<GVSGame> getGames(List<Integer> aGameList) {
		ArrayList<GVSGame> gameList = new ArrayList<GVSGame>();
		
		for (int aGameId : aGameList) {
			// Unknown ids are skipped, so the result can be shorter than the input.
			GVSGame game = getGame(aGameId);
			if (game != null) {
				gameList.add(game);
			}
		}
		
		return gameList;
	}
	
	public void cacheGames(List<GVSGame> aGameList) {
		for (int i = 0; i < aGameList.size(); i++) {
			aGameList.set(i, getGame(aGameList.get(i)));
		}
	}
	
	public void saveGames(List<GVSGame> aGameList) {
		for (GVSGame game : aGameList) {
			GVSDataBaseManager.updateGame(getGame(game));
		}
	}
	
	public SparseArray<GVSGame> getDownloads() {
		// Returns the live map, but saveDownloads replaces it whole, so a reference held across
		// that call goes stale.
		return mDownloadList;
	}
	
	/**
	 * null for a game that is not among the downloads.
	 */
	public GVSGame findDownload(int aGameId) {
		return mDownloadList.get(aGameId);
	}
	
	/**
	 * The download of the game started: it joins the downloads (once), and the pages showing them
	 * are told.
	 */
	public void addDownload(GVSGame game) {
		List<GVSGame> downloads = new ArrayList<GVSGame>();
		for (int i = 0; i < mDownloadList.size(); i++) {
			downloads.add(mDownloadList.valueAt(i));
		}
		// The game is appended only when missing, but the event below is posted either way.
		if (mDownloadList.get(game.getGameId()) == null) {
			downloads.add(game);
		}
		saveDownloads(downloads);
		GVSEventBusManager.getEventBus().post(new GVSDownloadEvent(GVSDownloadEvent.GVSDownloadEventType.ADD, game.getGameId()));
	}
	
	/**
	 * The downloads become the given games, e.g. none after the download page was cleared.
	 */
	public void saveDownloads(List<GVSGame> aGameList) {
		SparseArray<GVSGame> downloads = new SparseArray<GVSGame>();
		List<Integer> downloadIds = new ArrayList<Integer>();
		for (GVSGame game : aGameList) {
			// Stores the cached instance. The ids keep the list's order and are written as JSON,
			// which init reads back on the next start.
			downloads.put(game.getGameId(), getGame(game));
			downloadIds.add(game.getGameId());
		}
		// Swapped whole, so readers see either the old set or the new one.
		mDownloadList = downloads;
		// Game rows are persisted so that init can load them for the stored ids.
		saveGames(aGameList);
		GVSSharedPreference.setDownloadIds(GVSUtils.listToJson(downloadIds));
	}
	
	public void refreshGames() {
		for (int i = 0; i < mGameList.size(); i++) {
			GVSGameHttp.getInstance().getInfo(mGameList.valueAt(i));
		}
	}
	
	/**
	 * Same reference-based merge as for videos.
	 */
	public static void mergeGameListDeduplicate(List<? super GVSGame> aDstList, List<GVSGame> aSrcList) {
		for (GVSGame sItem : aSrcList) {
			  boolean hasItem = false;
			  for (Object dItem : aDstList) {
					if (sItem == dItem) {
						hasItem = true;
						break;
					}
			  }
			  if (!hasItem) {
				  aDstList.add(sItem);
			  }
		}
	}
	
	public void cacheNotifications(List<GVSNotification> aNotificationList) {
		
		for (GVSNotification oldNotification : aNotificationList) {
			if (oldNotification.getUser() != null) {
				oldNotification.setUser(getUser(oldNotification.getUser()));
			}
			if (oldNotification.getVideo() != null) {
				// With update false, the cached video keeps its values, but its publisher and game
				// are still merged through getVideo.
				oldNotification.setVideo(getVideo(oldNotification.getVideo(), false));
			}
		}
	}
	
	public List<GVSFilter> getCategories() {
		return mCategoryList;
	}
	
	/**
	 * null for an id the server has not listed.
	 */
	public GVSFilter getCategory(int aCategoryId) {
		return mCategoryMap.get(aCategoryId);
	}
	
	public List<GVSFilter> getInterests() {
		return mInterestList;
	}
	
	public GVSFilter getInterest(int aInterestId) {
		return mInterestMap.get(aInterestId);
	}
	
	public void cacheCategories(List<GVSGameCategory> aCategoryList) {
		SparseArray<GVSFilter> map = new SparseArray<GVSFilter>();
		// List and map are built fresh and then assigned, so a list handed out earlier keeps its
		// old contents.
		mCategoryList = toFilters(aCategoryList, map);
		mCategoryMap = map;
	}
	
	public void cacheInterests(List<GVSGameCategory> aInterestList) {
		SparseArray<GVSFilter> map = new SparseArray<GVSFilter>();
		mInterestList = toFilters(aInterestList, map);
		mInterestMap = map;
	}
	
	/**
	 * Copies each category into a new filter and indexes it by id. If an id repeats, the list
	 * keeps both entries while the map holds the last one.
	 */
	private static List<GVSFilter> toFilters(List<GVSGameCategory> aCategoryList, SparseArray<GVSFilter> aFilterMap) {
		List<GVSFilter> filterList = new ArrayList<GVSFilter>();
		for (GVSGameCategory category : aCategoryList) {
			GVSFilter filter = new GVSFilter();
			filter.setId(category.getId());
			filter.setName(category.getName());
			filter.setLogoUrl(category.getLogoUrl());
			filter.setGameCount(category.getGameCount());
			filter.setVideoCount(category.getVideoCount());
			filterList.add(filter);
			aFilterMap.put(filter.getId(), filter);
		}
		return filterList;
	}
}
