/*
 * Holds one notification: its type, the user involved, an optional video and comment, and a
 * timestamp. Equality and hashing depend only on the id string, so two instances with the same id
 * are treated as one in sets and maps.
 */
package com.netease.gvs.entity;

public class GVSNotification extends GVSBaseEntity {

	/**
	 * valueOf(int) maps an integer index to a constant by ordinal. Example: 2 gives FOLLOWED. An
	 * index outside 0..3 throws ArrayIndexOutOfBoundsException, and reordering the constants
	 * changes the mapping.
	 */
	public enum GVSNotificationType {
		//@formatter:off
		VIDEO,
		COMMENTED,
		FOLLOWED,
		LIKED;
		//@formatter:on

		public static GVSNotificationType valueOf(int index) {
			return values()[index];
		}
	}

	private String id;
	private GVSNotificationType notificationType;
	private GVSUser user;
	private GVSVideo video;
	private GVSComment comment;
	private long timeStamp;
	
	public GVSNotification() {
	}
	
	public GVSNotification(GVSNotificationType type) {
		setNotificationType(type);
	}
	
	public GVSNotification(String id, GVSNotificationType type,
			GVSUser user, GVSVideo video, GVSComment comment, long timeStamp) {
		setId(id);
		setNotificationType(type);
		setUser(user);
		setVideo(video);
		setComment(comment);
		setTimeStamp(timeStamp);
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GVSNotification)) {
			return false;
		}
		String otherId = ((GVSNotification) o).getId();
		// Two notifications that both have a null id compare equal.
		return getId() == null ? otherId == null : getId().equals(otherId);
	}
	
	@Override
	public int hashCode() {
		// Matches equals: a null id hashes to 0, so instances that are equal share a hash.
		return getId() == null ? 0 : getId().hashCode();
	}
	
	@Override
	public String toString() {
		// timeStamp is not included in this text.
		return "GVSNotification=[id:" + getId() + ", notificationType:" + getNotificationType()
				+ ", user:" + getUser() + ", video:" + getVideo()
				+ ", comment:" + getComment() + "]";
	}

	// Getters/Setters

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GVSNotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(GVSNotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public GVSUser getUser() {
		return user;
	}

	public void setUser(GVSUser user) {
		this.user = user;
	}

	public GVSVideo getVideo() {
		return video;
	}

	public void setVideo(GVSVideo video) {
		this.video = video;
	}

	public GVSComment getComment() {
		return comment;
	}

	public void setComment(GVSComment comment) {
		this.comment = comment;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
