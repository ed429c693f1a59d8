/*
 * Local model of a user, built from a server HBUser bean or merged from another GVSUser, stored by
 * ORMLite in the user table keyed by userId, and passed between Android components as a
 * Parcelable. Both update methods copy the profile fields but never the id, so the id set in a
 * constructor decides which row the object maps to. The following flag reads as false whenever no
 * one is signed in. The chat account name is derived from the id with a fixed prefix, and
 * getUserIdFromHXId turns it back into the id.
 */
package com.netease.gvs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.http.bean.HBUser;

@DatabaseTable(tableName = "user")
public class GVSUser extends GVSBaseEntity implements Parcelable {

    /**
     * Primary key of the user table, and also the suffix of the chat account name.
     */
    @DatabaseField(id = true)
    private int userId;

    @DatabaseField
    private String userName;

    @DatabaseField
    private String description;

    @DatabaseField
    private String avatarUrl;

    @DatabaseField
    private int followerCount;

    @DatabaseField
    private int followingCount;

    @DatabaseField
    private int videoCount;

    @DatabaseField
    private boolean isFollowing;

    /**
     * Not a database column, so it is lost when the row is reloaded, but both update methods and
     * the parcel carry it.
     */
    private int status;

    /**
     * Set from the chat's blacklist while a chat with this user is open; not stored.
     */
    private boolean inBlackList;

    /**
     * A user's chat account name is this prefix and the user id, e.g. "gvs12".
     */
    private static final String HX_ID_PREFIX = "gvs";

    public GVSUser() {
        super();
    }

    public GVSUser(int userId) {
        super();
        this.setUserId(userId);
    }

    /**
     * The id is set first because update copies every profile field except the id.
     */
    public GVSUser(HBUser u) {
        super();
        this.setUserId(u.getId());
        this.update(u);
    }

    public void update(HBUser u) {
        this.setUserName(u.getNickName());
        this.setAvatarUrl(u.getAvatarUrl());
        this.setDescription(u.getDescription());
        this.setVideoCount(u.getVideoCount());
        this.setFollowerCount(u.getFollowerCount());
        this.setFollowingCount(u.getFollowingCount());
        this.setFollowing(u.isFollowing());
        this.setStatus(u.getStatus());
    }

    /**
     * Reads through the getters, so a merge made while no one is signed in stores false for
     * following; userId and inBlackList keep their current values.
     */
    public void update(GVSUser u) {
        this.setUserName(u.getUserName());
        this.setAvatarUrl(u.getAvatarUrl());
        this.setDescription(u.getDescription());
        this.setVideoCount(u.getVideoCount());
        this.setFollowerCount(u.getFollowerCount());
        this.setFollowingCount(u.getFollowingCount());
        this.setFollowing(u.isFollowing());
        this.setStatus(u.getStatus());
    }

    public boolean isMe() {
        // The sign-in check runs first, so the signed-in user is only fetched when one exists.
        return GVSApplication.isSignIned() && this.userId == GVSApplication.getInstance().getUser_2().getUserId();
    }

    public void increaseFollowerCountBy(int c) {
        // A negative c lowers the count; the result is neither checked nor clamped.
        this.followerCount += c;
    }

    public void increaseFollowingCountBy(int c) {
        // Works like increaseFollowerCountBy, but for the following count.
        this.followingCount += c;
    }

    @Override
    public String toString() {

        return "GVSUser=[userId:" + getUserId() +
                ", userName:" + getUserName() +
                ", description:" + getDescription() +
                ", avatarUrl:" + getAvatarUrl() +
                ", followerCount:" + followerCount +
                ", followingCount:" + getFollowingCount() +
                ", videoCount:" + getVideoCount() +
                ", isFollowing:" + isFollowing() +
                ", status:" + status +
                "]";
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    /**
     * Returns false whenever no one is signed in, whatever flag is stored; the parcel and
     * update(GVSUser) both read through this getter.
     */
    public boolean isFollowing() {
        return GVSApplication.isSignIned() && this.isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The name of this user's chat account.
     */
    public String getUserHXId() {
        return HX_ID_PREFIX + userId;
    }

    /**
     * The user id of a chat account name, or 0 when the name is no user's chat account.
     */
    public static int getUserIdFromHXId(String hxId) {
        // Null and unprefixed names get the same 0 result as an unparsable number below.
        if (hxId == null || !hxId.startsWith(HX_ID_PREFIX)) {
            return 0;
        }
        try {
            // Parses the text after the prefix, so "gvs12" gives 12, "gvsabc" throws and ends in
            // 0, and a signed suffix such as "gvs-3" parses to -3.
            return Integer.parseInt(hxId.substring(HX_ID_PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    public void setInBlackList(boolean inBlackList) {
        this.inBlackList = inBlackList;
    }

    // ==========Parcelable Implementation===========
    private GVSUser(Parcel in) {
        // The read order must match writeToParcel exactly: int, three strings, three ints, one
        // byte, one int. Changing either side alone shifts every later field.
        this.userId = in.readInt();
        this.userName = in.readString();
        this.description = in.readString();
        this.avatarUrl = in.readString();
        this.followerCount = in.readInt();
        this.followingCount = in.readInt();
        this.videoCount = in.readInt();
        this.isFollowing = in.readByte() != 0;
        this.status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.description);
        dest.writeString(this.avatarUrl);
        dest.writeInt(this.followerCount);
        dest.writeInt(this.followingCount);
        dest.writeInt(this.videoCount);
        // Writes the getter rather than the field, so a copy made while signed out carries false.
        dest.writeByte((byte) (isFollowing() ? 1 : 0));
        // inBlackList is never written, so a rebuilt user always starts with it false.
        dest.writeInt(this.status);
    }

    /**
     * Android uses this to rebuild users from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<GVSUser> CREATOR = new Parcelable.Creator<GVSUser>() {
        public GVSUser createFromParcel(Parcel source) {
            return new GVSUser(source);
        }

        public GVSUser[] newArray(int size) {
            return new GVSUser[size];
        }
    };
}
