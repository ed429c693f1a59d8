/*
 * Local model of a video, filled from the server HBVideo bean or merged from another GVSVideo.
 * ORMLite stores it in the video table, with the publisher and game as foreign rows, and it passes
 * between components as a Parcelable. The review outcome is a status enum plus an int bitmask of
 * reasons, one bit per GVSStatusReason ordinal; addStatusReason sets a bit and isStatusReason
 * tests it. The like and favorite flags read as false while no one is signed in. The add methods
 * bump the counters locally between server refreshes.
 */
package com.netease.gvs.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.http.bean.HBVideo;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

import java.util.List;

@DatabaseTable(tableName = "video")
public class GVSVideo extends GVSBaseEntity implements Parcelable {

    private static final String TAG = GVSVideo.class.getSimpleName();

    public GVSVideo() {
        super();
    }

    public GVSVideo(int videoId) {
        super();
        this.setVideoId(videoId);
    }

    /**
     * Unlike GVSVideo(int), this constructor takes the id from the bean, through update.
     */
    public GVSVideo(HBVideo v) {
        super();
        this.update(v);
    }

    /**
     * Replaces every field the server supplies, including a fresh publisher and game built from
     * the bean; stick and localUrl are left untouched.
     */
    public void update(HBVideo v) {
        this.setVideoId(v.getId());
        this.setTitle(v.getTitle());
        this.setDescription(v.getDescription());
        this.setPublishTime(v.getPublishTime());
        // An unknown status code leaves status null; see GVSStatus.valueOf.
        this.setStatus(GVSStatus.valueOf(v.getStatus()));
        // Clears the bitmask first so reasons from an earlier update do not linger; for example,
        // reasons 102 and 302 then set bits 1 and 8, giving 9.
        this.setStatusReason(0);
        if (v.getStatusReason() != null) {
            for (HBVideo.HBStatusReason sr : v.getStatusReason()) {
                GVSLogger.e(TAG, "reason:" + sr);
                this.addStatusReason(GVSStatusReason.valueOf(sr.getId()));
                // When several reasons carry a note the last one wins; when none does, the earlier
                // note stays.
                if (sr.getNote() != null) {
                    this.statusReasonNote = sr.getNote();
                }
            }
        }

        this.setUrl(v.getUrl());
        this.setLikeCount(v.getLikeCount());
        this.setCommentCount(v.getCommentCount());
        this.setPlayCount(v.getPlayCount());
        // Holds one entry per preview, in bean order, keeping only the image URL.
        previews = new String[v.getPreviews().size()];
        for (int i = 0; i < v.getPreviews().size(); i++) {
            previews[i] = v.getPreviews().get(i).getImageUrl();
        }
        this.setLength(v.getLength());
        this.setWidth(v.getWidth());
        this.setHeight(v.getHeight());
        this.setLike(v.isLike());
        this.setFavorite(v.isFavorite());

        this.setPublisher(new GVSUser(v.getUser()));
        this.setGame(new GVSGame(v.getGame()));
    }

    /**
     * Same conversion as in update(HBVideo); an empty list gives an empty array.
     */
    public void setPreviews(List<HBVideo.HBPreview> previews) {
        this.previews = new String[previews.size()];
        for (int i = 0; i < previews.size(); i++) {
            this.previews[i] = previews.get(i).getImageUrl();
        }
    }

    /**
     * Merges another copy into this one without touching videoId; like and favorite come through
     * the getters, so a merge made while signed out stores false.
     */
    public void update(GVSVideo v) {
        this.setTitle(v.getTitle());
        this.setDescription(v.getDescription());
        this.setPublishTime(v.getPublishTime());
        this.setStatus(v.getStatus());
        this.setStatusReason(v.getStatusReason());

        this.setUrl(v.getUrl());
        this.setLikeCount(v.getLikeCount());
        this.setCommentCount(v.getCommentCount());
        this.setPlayCount(v.getPlayCount());

        // Resolves to setPreviews(String[]), which stores the same array object, so both videos
        // then share it.
        this.setPreviews(v.getPreviews());
        this.setLength(v.getLength());
        this.setWidth(v.getWidth());
        this.setHeight(v.getHeight());

        this.setLike(v.isLike());
        this.setFavorite(v.isFavorite());

        // Publisher, game, note and local path are only overwritten by non-null values, so values
        // known only here survive a merge with a copy that lacks them.
        if (v.getPublisher() != null) {
            this.setPublisher(v.getPublisher());
        }

        if (v.getGame() != null) {
            this.setGame(v.getGame());
        }

        if (v.statusReasonNote != null) {
            this.setStatusReasonNote(v.getStatusReasonNote());
        }

        // Stick is OR-ed, so once set it stays set through any merge.
        this.setStick(this.isStick() || v.isStick());

        if (v.getLocalUrl() != null) {
            this.setLocalUrl(v.getLocalUrl());
        }
    }

    /***
     * whether reason is included
     */
    public boolean isStatusReason(GVSStatusReason reason) {
        // Bits are indexed by ordinal, not by the reason id; ERROR_BLUR is ordinal 3, so its mask
        // is 8, and reordering or inserting constants changes what stored values mean.
        int t = 1 << reason.ordinal();
        return (this.getStatusReason() & t) != 0;
    }

    public void addStatusReason(GVSStatusReason reason) {
        int t = 1 << reason.ordinal();
        // Adding the same reason twice leaves the mask unchanged.
        this.statusReason |= t;
    }

    public void addCommentCount(int x) {
        // x may be negative to lower the count, as in the other add methods.
        this.commentCount += x;
    }

    public void addLikeCount(int x) {
        this.likeCount += x;
    }

    public void addPlayCount(int x) {
        this.playCount += x;
    }

    public String getFormatDuration() {
        return GVSTimeHelper.formatDurationTime(this.getLength());
    }

    public String getProxyUrl() {
        String url = this.getUrl();
        return url;
    }

    public float getAspectRatio() {
        // Float division of height by width, so 720 over 1280 gives 0.5625; a width of 0 gives
        // Infinity, or NaN when the height is 0 too.
        return 1.0f * this.height / this.width;
    }

    public boolean isDeleted() {
        // NORMAL, REVIEWING, REFUSE_INCONSISTENT and a null status all count as not deleted.
        return this.status == GVSStatus.DELETED || this.status == GVSStatus.REFUSE_RULE
                || this.status == GVSStatus.REFUSE_QUALITY;
    }

    @Override
    public String toString() {
        return "GVSVideo=[videoId:" + getVideoId() +
                ", title:" + getTitle() +
                ", description:" + getDescription() +
                ", publishTime:" + getPublishTime() +
                ", status:" + getStatus() +
                ", statusReason:" + getStatusReason() +
                ", statusReasonNote:" + statusReasonNote +
                ", url:" + getUrl() +
                ", likeCount:" + getLikeCount() +
                ", commentCount:" + getCommentCount() +
                ", playCount:" + playCount +
                ", previews:" + getPreviews() +
                ", length:" + getLength() +
                ", width:" + width +
                ", height:" + height +
                ", isLike=" + isLike +
                ", localUrl=" + localUrl +
                ", isFavorite:" + isFavorite() +
                ", publisher:" + getPublisher() +
                ", game:" + getGame() +
                "]";
    }

    @DatabaseField(id = true)
    private int videoId;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private long publishTime;

    /**
     * ORMLite stores this enum by ordinal, not by its id() code, so the order of the constants is
     * part of the stored format.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private GVSStatus status;

    /**
     * Bitmask of GVSStatusReason ordinals; 0 means no reason.
     */
    @DatabaseField
    private int statusReason;

    @DatabaseField
    private String statusReasonNote;

    @DatabaseField
    private String url;

    @DatabaseField
    private int likeCount;

    @DatabaseField
    private int commentCount;

    @DatabaseField
    private int playCount;

    /**
     * Stored as one serialized value in this row, not as a table of its own.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] previews;

    @DatabaseField
    private long length;

    @DatabaseField
    private int width;

    @DatabaseField
    private int height;

    @DatabaseField
    private boolean isLike;

    @DatabaseField
    private boolean isFavorite;

    /**
     * Only the publisher's id goes into the userId column, so a video loaded from the database
     * holds a GVSUser with just that id until it is refreshed.
     */
    @DatabaseField(columnName = "userId", foreign = true)
    private GVSUser publisher;

    /**
     * Works like publisher, for the game in the gameId column.
     */
    @DatabaseField(columnName = "gameId", foreign = true)
    private GVSGame game;

    /**
     * Set only through setStick or the OR in update(GVSVideo), never from the server bean.
     */
    @DatabaseField
    private boolean stick;

    /**
     * Filled only on this side; update(HBVideo) never sets it.
     */
    @DatabaseField
    private String localUrl;

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public GVSStatus getStatus() {
        return status;
    }

    public void setStatus(GVSStatus status) {
        this.status = status;
    }

    public int getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(int statusReason) {
        this.statusReason = statusReason;
    }

    public String getStatusReasonNote() {
        return statusReasonNote;
    }

    public void setStatusReasonNote(String statusReasonNote) {
        this.statusReasonNote = statusReasonNote;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getPreview() {
        // Expects at least one preview and returns the first image URL.
        return this.getPreviews()[0];
    }

    public String[] getPreviews() {
        return previews;
    }

    public void setPreviews(String[] previews) {
        this.previews = previews;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public GVSUser getPublisher() {
        return publisher;
    }

    public void setPublisher(GVSUser publisher) {
        this.publisher = publisher;
    }

    public GVSGame getGame() {
        return game;
    }

    public void setGame(GVSGame game) {
        this.game = game;
    }

    public boolean isLike() {
        // Returns false whenever no one is signed in, whatever flag is stored; isFavorite below
        // works the same way.
        return GVSApplication.isSignIned() && isLike;
    }

    public void setLike(boolean isLiked) {
        this.isLike = isLiked;
    }

    public boolean isFavorite() {
        return GVSApplication.isSignIned() && isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public boolean isStick() {
        return stick;
    }

    public void setStick(boolean stick) {
        this.stick = stick;
    }

    /* ============= VIDEO {@link GVSVideo.GVSStatus} ================ */
    public enum GVSStatus {
        NORMAL(1), // alright
        DELETED(2), // deleted
        REVIEWING(3), // pending to review
        REFUSE_INCONSISTENT(8), // reviewed but inconsistent
        REFUSE_RULE(9), // disobey community rule
        REFUSE_QUALITY(10); // low quality video

        private final int id;

        private GVSStatus(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Scans the constants for a matching code and overloads the built-in valueOf(String); an
         * unknown code such as 4 returns null.
         */
        public static GVSStatus valueOf(int id) {
            for (GVSStatus s : GVSStatus.values()) {
                if (s.id() == id) {
                    return s;
                }
            }
            return null;
        }
    }

    /***
     * for more information see HBStatusReason
     * 
     */
    public enum GVSStatusReason {
        /**
         * The ids are the codes read from the bean, while the bitmask uses the ordinal, so these
         * five reasons take bits 1 through 16.
         */
        ERROR_GAME(102),
        ERROR_DESCRIPTION(103),
        ERROR_OTHERS(301),
        ERROR_BLUR(302),
        ERROR_BLACK(303);

        private final int id;

        private GVSStatusReason(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        public static GVSStatusReason valueOf(int id) {
            for (GVSStatusReason s : GVSStatusReason.values()) {
                if (s.id() == id) {
                    return s;
                }
            }
            // An unknown id returns null.
            return null;
        }
    }

    public enum GVSVideoCategory {
        HOME_HOT,
        HOME_NEW,
        FAVORITES,
        NOTIFICATION,
        ;
    }

    // ==========Parcelable Implementation===========
    private GVSVideo(Parcel in) {
        // Read order must mirror writeToParcel field for field; changing one side alone misaligns
        // every later field.
        this.videoId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.publishTime = in.readLong();
        // Pairs with writeSerializable, so a null status survives the round trip.
        this.status = (GVSStatus) (in.readSerializable());
        this.statusReason = in.readInt();
        this.statusReasonNote = in.readString();
        this.url = in.readString();
        this.likeCount = in.readInt();
        this.commentCount = in.readInt();
        this.playCount = in.readInt();
        this.previews = in.createStringArray();
        this.length = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
        this.isLike = in.readByte() != 0;
        this.isFavorite = in.readByte() != 0;
        // Nested parcelables need a class loader to find GVSUser and GVSGame; a null written below
        // reads back as null.
        this.publisher = in.readParcelable(GVSUser.class.getClassLoader());
        this.game = in.readParcelable(GVSGame.class.getClassLoader());

        this.stick = in.readByte() != 0;

        this.localUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.videoId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeLong(this.publishTime);
        dest.writeSerializable(this.status);
        dest.writeInt(this.statusReason);
        dest.writeString(this.statusReasonNote);
        dest.writeString(this.url);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.playCount);
        dest.writeStringArray(previews);
        dest.writeLong(this.length);
        dest.writeInt(this.width);
        dest.writeInt(this.height);

        // The raw fields are written here, unlike GVSUser, which writes its sign-in-gated getter.
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeParcelable(this.publisher, flags);
        dest.writeParcelable(this.game, flags);
        dest.writeByte((byte) (stick ? 1 : 0));

        dest.writeString(this.localUrl);
    }

    /**
     * Android uses this to rebuild videos through the private Parcel constructor.
     */
    public static final Parcelable.Creator<GVSVideo> CREATOR = new Parcelable.Creator<GVSVideo>() {
        public GVSVideo createFromParcel(Parcel source) {
            return new GVSVideo(source);
        }

        public GVSVideo[] newArray(int size) {
            return new GVSVideo[size];
        }
    };
}
