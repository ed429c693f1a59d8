/*
 * Static facade over the ORMLite DAOs for users, games, videos and upload tasks in the local
 * SQLite database. Each public static method fetches the lazily built singleton and delegates to a
 * private *Imp method. That method catches SQLException, passes it to GVSExceptionHandler, and
 * reports failure as false or a null list instead of throwing. Writes are create-or-update by id,
 * and the NotIn deletes prune rows whose ids callers no longer reference. Saving a video also
 * saves its publisher and game. Saving or deleting an upload task flips its video's stick flag, so
 * pruning spares videos of pending tasks.
 */
package com.netease.gvs.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.util.GVSExceptionHandler;

import java.sql.SQLException;
import java.util.List;

public class GVSDataBaseManager {
	private static final String TAG = GVSDataBaseManager.class.getSimpleName();
	
	/**
	 * Shared instance, rebuilt by getInstance whenever any of its DAOs is null.
	 */
	private static GVSDataBaseManager dataMgr;
	
	/**
	 * Acquired once through OpenHelperManager, which counts references, so releaseHelper must give
	 * it back before the instance is replaced.
	 */
	private GVSDatabaseHelper dbHelper = null;	
	
	private Dao<GVSUser, Integer> userDao;
	private Dao<GVSGame, Integer> gameDao;
	private Dao<GVSVideo, Integer> videoDao;
	private Dao<GVSVideoUploadTask, Integer> videoUploadTaskDao;
	
	/**
	 * The lookups stop at the first failure, leaving that DAO and the later ones null, so
	 * getInstance will build a fresh instance on its next call.
	 */
	private GVSDataBaseManager() {
		try {
			userDao = getHelper().getUserDao();
			gameDao = getHelper().getGameDao();
			videoDao = getHelper().getVideoDao();
			videoUploadTaskDao = getHelper().getVideoUploadTaskDao();
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}
	}
	
	private static GVSDataBaseManager getInstance() {
		// A null DAO marks an instance whose construction failed; its helper is handed back to
		// OpenHelperManager before a new attempt.
		if (dataMgr == null || dataMgr.userDao == null || dataMgr.gameDao == null
				|| dataMgr.videoDao == null || dataMgr.videoUploadTaskDao == null) {
			if (dataMgr != null) {
				dataMgr.releaseHelper();
			}
			dataMgr = new GVSDataBaseManager();
		}
		
		return dataMgr;
	}
	
	private GVSDatabaseHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(GVSApplication.getInstance(),
					GVSDatabaseHelper.class);
		}
		return dbHelper;
	}
	
	public void releaseHelper() {
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
			dbHelper = null;
		}
	}
	
	public static boolean updateUser(GVSUser aUser) {
		boolean result = getInstance().createOrUpdateUserImp(aUser);
		return result;
	}
	
	private boolean createOrUpdateUserImp(GVSUser aUser) {
		boolean result = true;
		try {
			// createOrUpdate inserts when no row has this id, otherwise it updates that row.
			userDao.createOrUpdate(aUser);
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static List<GVSUser> getUser() {
		List<GVSUser> users = getInstance().getUserImp();
		return users;
	}
	
	private List<GVSUser> getUserImp() {
		// Stays null, not an empty list, when the query fails.
		List<GVSUser> users = null;
		try {
			users = userDao.queryForAll();
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}
		
		return users;
	}
	
	public static boolean deleteUsersNotIn(List<Integer> aUsers) {
		return getInstance().deleteUsersNotInImp(aUsers);
	}
	
	private boolean deleteUsersNotInImp(List<Integer> aUsers) {
		boolean result = true;
		try {
			DeleteBuilder<GVSUser, Integer> deleteBuilder = userDao.deleteBuilder();
			// For example, ids [3, 7] delete every user row whose userId is neither 3 nor 7.
			deleteBuilder.where().notIn("userId", aUsers);
			userDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean clearUser() {
		return getInstance().clearUserImp();
	}
	
	private boolean clearUserImp() {
		boolean result = true;
		try {
			// Removes all rows by loading them through the public getUser and deleting that
			// collection.
			userDao.delete(getUser());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean updateGame(GVSGame aGame) {
		return getInstance().updateGameImp(aGame);
	}
		
	private boolean updateGameImp(GVSGame aGame) {
		boolean result = true;
		try {
			gameDao.createOrUpdate(aGame);
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static List<GVSGame> getGame() {
		return getInstance().getGameImp();
	}
	
	private List<GVSGame> getGameImp() {
		List<GVSGame> games = null;
		try {
			games = gameDao.queryForAll();
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}
		
		return games;
	}
	
	public static boolean deleteGamesNotIn(List<Integer> aGames) {
		return getInstance().deleteGamesNotInImp(aGames);
	}
	
	private boolean deleteGamesNotInImp(List<Integer> aGames) {
		boolean result = true;
		try {
			DeleteBuilder<GVSGame, Integer> deleteBuilder = gameDao.deleteBuilder();
			deleteBuilder.where().notIn("gameId", aGames);
			gameDao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
		
	public static boolean clearGame() {
		return getInstance().clearGameImp();
	}
		
	private boolean clearGameImp() {
		boolean result = true;
		try {
			gameDao.delete(getGame());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean updateVideo(GVSVideo aVideo) {
		return getInstance().updateVideoImp(aVideo);
	}
		
	private boolean updateVideoImp(GVSVideo aVideo) {
		boolean result = true;
		try {
			videoDao.createOrUpdate(aVideo);
			// The publisher and game go through the static methods, which catch their own errors,
			// so result reflects only the video write.
			updateUser(aVideo.getPublisher());
			updateGame(aVideo.getGame());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static List<GVSVideo> getVideo() {
		return getInstance().getVideoImp();
	}
	
	private List<GVSVideo> getVideoImp() {
		List<GVSVideo> videos = null;
		try {
			videos = videoDao.queryForAll();
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}
		
		return videos;
	}
	
	public static boolean deleteVideo(int aVideoId) {
		return getInstance().deleteVideoImp(aVideoId);
	}
	
	public boolean deleteVideoImp(int aVideoId) {
		boolean result = true;
		try {
			videoDao.deleteById(aVideoId);
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean deleteVideosNotIn(List<Integer> aVideos) {
		return getInstance().deleteVideosNotInImp(aVideos);
	}
	
	private boolean deleteVideosNotInImp(List<Integer> aVideos) {
		// Starts false and is set true only after the delete has run, giving the same outcome as
		// the other methods.
		boolean result = false;
		try {
			DeleteBuilder<GVSVideo, Integer> deleteBuilder = videoDao.deleteBuilder();
			// Pinned videos (stick true) are kept even when their id is absent from the list.
			deleteBuilder.where().notIn("videoId", aVideos).and().eq("stick", false);
			videoDao.delete(deleteBuilder.prepare());
			result = true;
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean clearVideo() {
		return getInstance().clearVideoImp();
	}
		
	private boolean clearVideoImp() {
		boolean result = true;
		try {
			videoDao.delete(getVideo());
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean updateVideoUploadTask(GVSVideoUploadTask aVideoUploadTask) {
		return getInstance().updateVideoUploadTaskImp(aVideoUploadTask);
	}
		
	private boolean updateVideoUploadTaskImp(GVSVideoUploadTask aVideoUploadTask) {
		boolean result = true;
		try {
			if (aVideoUploadTask != null) {
				// Pinning the task's video before saving it keeps the video out of
				// deleteVideosNotIn while the task exists.
				aVideoUploadTask.getVideo().setStick(true);
				updateVideo(aVideoUploadTask.getVideo());
			}
			videoUploadTaskDao.createOrUpdate(aVideoUploadTask);
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static List<GVSVideoUploadTask> getVideoUploadTask() {
		return getInstance().getVideoUploadTaskImp();
	}
	
	private List<GVSVideoUploadTask> getVideoUploadTaskImp() {
		List<GVSVideoUploadTask> videoUploadTasks = null;
		try {
			videoUploadTasks = videoUploadTaskDao.queryForAll();
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}
		
		return videoUploadTasks;
	}
	
	public static boolean deleteVideoUploadTask(GVSVideoUploadTask aVideoUploadTask) {
		return getInstance().deleteVideoUploadTaskImp(aVideoUploadTask);
	}
	
	private boolean deleteVideoUploadTaskImp(GVSVideoUploadTask aVideoUploadTask) {
		boolean result = false;
		try {
			// Unpins the video so the next pruning may drop it, then removes the task row by its
			// id.
			if (aVideoUploadTask.getVideo() != null) {
				aVideoUploadTask.getVideo().setStick(false);
				updateVideo(aVideoUploadTask.getVideo());
			}
			videoUploadTaskDao.deleteById(aVideoUploadTask.getId());
			result = true;
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}
	
	public static boolean clearVideoUploadTask() {
		return getInstance().clearVideoUploadTaskImp();
	}
		
	private boolean clearVideoUploadTaskImp() {
		boolean result = true;
		try {
			List<GVSVideoUploadTask> tasks = getVideoUploadTask();
			// Each video is unpinned with a direct DAO update, so its publisher and game rows are
			// not rewritten.
			for (GVSVideoUploadTask task : tasks) {
				// A task read back from the table holds only its videoId.
				GVSVideo video = videoDao.queryForId(task.getVideoId());
				if (video != null) {
					video.setStick(false);
					videoDao.update(video);
				}
			}
			// Deletes exactly the tasks loaded above.
			videoUploadTaskDao.delete(tasks);
		} catch (SQLException e) {
			result = false;
			GVSExceptionHandler.handleException(e);
		}		
		return result;
	}

}
