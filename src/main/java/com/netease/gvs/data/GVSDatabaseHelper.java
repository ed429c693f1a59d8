/*
 * ORMLite SQLite open helper for the app database. It builds the four tables from the generated
 * table config, drops and recreates them on upgrade, and hands out one DAO per entity, created on
 * first request and kept for the helper's lifetime.
 */
package com.netease.gvs.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.netease.gvs.R;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSLogger;

import java.sql.SQLException;

public class GVSDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = GVSDatabaseHelper.class.getSimpleName();
	
	private static final String DATABASE_NAME = "com_netease_gvs.db";
	/**
	 * Raising this number runs onUpgrade on existing installs, which discards all stored users,
	 * games, videos and upload tasks.
	 */
	private static final int DATABASE_VERSION = 11;
	
	private Dao<GVSUser, Integer> userDao = null;
	private Dao<GVSGame, Integer> gameDao = null;
	private Dao<GVSVideo, Integer> videoDao = null;
	private Dao<GVSVideoUploadTask, Integer> videoUploadTaskDao = null;
	
	public GVSDatabaseHelper(Context context) {
		// R.raw.ormlite_config is the file written by GVSDatabaseConfigUtil, which spares ORMLite
		// from reading annotations at runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		GVSLogger.i(TAG, "DatabaseHelper.onCreate()");
		
		try {
			TableUtils.createTable(connectionSource, GVSUser.class);
			TableUtils.createTable(connectionSource, GVSGame.class);
			TableUtils.createTable(connectionSource, GVSVideo.class);
			TableUtils.createTable(connectionSource, GVSVideoUploadTask.class);
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
			// Rethrown so that opening the database fails instead of continuing without tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		GVSLogger.i(TAG, "DatabaseHelper.onUpgrade()");
		
		try {
			// true makes a missing table or any other drop error be ignored, so the recreate step
			// still runs.
			TableUtils.dropTable(connectionSource, GVSUser.class, true);
			TableUtils.dropTable(connectionSource, GVSGame.class, true);
			TableUtils.dropTable(connectionSource, GVSVideo.class, true);
			TableUtils.dropTable(connectionSource, GVSVideoUploadTask.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			GVSExceptionHandler.handleException(e);
			throw new RuntimeException(e);
		}
	}

	public Dao<GVSUser, Integer> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(GVSUser.class);
		}
		return userDao;
	}
	
	public Dao<GVSGame, Integer> getGameDao() throws SQLException {
		if (gameDao == null) {
			gameDao = getDao(GVSGame.class);
		}
		return gameDao;
	}
	
	public Dao<GVSVideo, Integer> getVideoDao() throws SQLException {
		if (videoDao == null) {
			videoDao = getDao(GVSVideo.class);
		}
		return videoDao;
	}
	
	public Dao<GVSVideoUploadTask, Integer> getVideoUploadTaskDao() throws SQLException {
		if (videoUploadTaskDao == null) {
			videoUploadTaskDao = getDao(GVSVideoUploadTask.class);
		}
		return videoUploadTaskDao;
	}
}
