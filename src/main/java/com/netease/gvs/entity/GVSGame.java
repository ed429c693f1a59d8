/*
 * Models a game. It is stored by ORMLite in the "game" table keyed by gameId, passed between
 * Android components as a Parcelable, and filled from HBGame server beans. update(HBGame) copies
 * server fields, and update(GVSGame) merges another instance while keeping this id.
 * getInstallState compares the installed app version, looked up by packageName through GVSUtils,
 * with the stored versionName. The parcel carries neither packageName nor versionName, so a copy
 * made through it has both null. isFavorite reports true only while the user is signed in, but the
 * raw flag is what gets persisted and parceled.
 */
package com.netease.gvs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.http.bean.HBGame;
import com.netease.gvs.util.GVSUtils;

@DatabaseTable(tableName = "game")
public class GVSGame extends GVSBaseEntity implements Parcelable {

	private static final String TAG = GVSGame.class.getSimpleName();

	/**
	 * Stored as ENUM_INTEGER, that is, by ordinal. Reordering these constants would change the
	 * meaning of rows already saved.
	 */
	public enum GVSGameFilter {
		HOT, NEW, ALL, FAVORITES
	}

	public enum GVSGameInstallState {
		NOT_INSTALLED, INSTALLED, UPDATED
	}

	/**
	 * Rebuilds instances through the private Parcel constructor, which must read fields in the
	 * order writeToParcel writes them.
	 */
	public final static Parcelable.Creator<GVSGame> CREATOR = new Creator<GVSGame>() {
		@Override
		public GVSGame createFromParcel(Parcel in) {
			return new GVSGame(in);
		}

		@Override
		public GVSGame[] newArray(int size) {
			return new GVSGame[size];
		}

	};

	/**
	 * id = true makes gameId the table's primary key.
	 */
	@DatabaseField(id = true)
	private int gameId;
	@DatabaseField
	private String logoUrl;
	@DatabaseField
	private String gameName;
	@DatabaseField
	private String gameCategory;
	@DatabaseField
	private String description;
	@DatabaseField
	private int videoCount;
	@DatabaseField
	private int followerCount;
	@DatabaseField
	private int playerCount;
	@DatabaseField
	private String installUrl;
	@DatabaseField
	private boolean isFavorite;
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	private GVSGameFilter gameFilter;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private String versionName;

	public GVSGame() {
	}

	public GVSGame(int _gameId) {
		setGameId(_gameId);
	}

	public GVSGame(HBGame hbGame) {
		update(hbGame);
	}

	/**
	 * gameFilter, packageName and versionName are not set from the bean, so they keep their
	 * current values.
	 */
	public void update(HBGame hbGame) {
		setGameId(hbGame.getId());
		setLogoUrl(hbGame.getLogoUrl());
		setGameName(hbGame.getName());
		setGameCategory(hbGame.getCategory());
		setDescription(hbGame.getDescription());
		setInstallUrl(hbGame.getAndroidLink());
		setVideoCount(hbGame.getVideoCount());
		setPlayerCount(hbGame.getPlayerCount());
		setFollowerCount(hbGame.getFollowerCount());
		setFavorite(hbGame.isFollow());
	}

	/**
	 * gameFilter, packageName and versionName are not merged either.
	 */
	public void update(GVSGame game) {
		// gameId is the primary key and is not updated here.
		setLogoUrl(game.getLogoUrl());
		setGameName(game.getGameName());
		setGameCategory(game.getGameCategory());
		setDescription(game.getDescription());
		setInstallUrl(game.getInstallUrl());
		setVideoCount(game.getVideoCount());
		setPlayerCount(game.getPlayerCount());
		setFollowerCount(game.getFollowerCount());
		// Reads through isFavorite(), which returns false when signed out, so merging while signed
		// out clears this object's flag.
		setFavorite(game.isFavorite());
	}
	
	public GVSGameInstallState getInstallState() {
		// A null version name means the package is not installed. Example: installed "1.2" with
		// stored "1.2" gives UPDATED, while installed "1.1" gives INSTALLED.
		String verName = GVSUtils.getAppVersionName(packageName); 
		return verName == null ? GVSGameInstallState.NOT_INSTALLED :
				verName.equals(versionName) ? GVSGameInstallState.UPDATED : GVSGameInstallState.INSTALLED;
	}

	/**
	 * Adds count directly; a negative count lowers the total, with no floor at zero.
	 */
	public void incressFollowerCountBy(int count) {
		followerCount += count;
	}

	@Override
	public String toString() {
		return "GVSGame=[gameId:" + getGameId() + ", logoUrl:" + getLogoUrl()
				+ ", gameName:" + getGameName() + ", gameCategory:"
				+ getGameCategory() + ", description:" + getDescription()
				+ ", videoCount:" + getVideoCount() + ", followerCount:"
				+ getFollowerCount() + ", playerCount:" + getPlayerCount()
				+ ", installUrl:" + getInstallUrl() + ", isFavorite:"
				+ isFavorite() + ", gameFilter:" + getGameFilter() + ", packageName=" + packageName
				+ ", versionName=" + versionName + "]";
	}

	// Getters/Setters

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameCategory() {
		return gameCategory;
	}

	public void setGameCategory(String gameCategory) {
		this.gameCategory = gameCategory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public int getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public void setPlayerCount(int playerCount) {
		this.playerCount = playerCount;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public boolean isFavorite() {
		// Masks the stored flag with sign-in state; the field itself is left unchanged.
		return GVSApplication.isSignIned() && isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public GVSGameFilter getGameFilter() {
		return gameFilter;
	}

	public void setGameFilter(GVSGameFilter gameFilter) {
		this.gameFilter = gameFilter;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public int describeContents() {
		// 0, since no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must stay identical to the read order in the private constructor.
		dest.writeInt(gameId);
		dest.writeString(logoUrl);
		dest.writeString(gameName);
		dest.writeString(gameCategory);
		dest.writeString(description);
		dest.writeInt(videoCount);
		dest.writeInt(followerCount);
		dest.writeInt(playerCount);
		dest.writeString(installUrl);
		// The boolean is written as one byte, from the raw field rather than from the
		// sign-in-masked getter.
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		// The enum is written as a Serializable and may be null.
		dest.writeSerializable(gameFilter);
	}

	/**
	 * Reads in exactly the order writeToParcel wrote. packageName and versionName are left null.
	 */
	private GVSGame(Parcel in) {
		gameId = in.readInt();
		logoUrl = in.readString();
		gameName = in.readString();
		gameCategory = in.readString();
		description = in.readString();
		videoCount = in.readInt();
		followerCount = in.readInt();
		playerCount = in.readInt();
		installUrl = in.readString();
		isFavorite = in.readByte() != 0;
		gameFilter = (GVSGameFilter) in.readSerializable();
	}

}
