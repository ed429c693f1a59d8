/*
 * Holds one comment on a video, filled either from the server bean HBComment or locally from
 * content and an image. update copies the bean's fields and wraps its users in GVSUser.
 * getFullContent prefixes a reply with the user it replies to.
 */
package com.netease.gvs.entity;

import com.netease.gvs.R;
import com.netease.gvs.http.bean.HBComment;
import com.netease.gvs.util.GVSResourceHelper;

public class GVSComment extends GVSBaseEntity {
	private int commentId;
	private int videoId;

	private long commentTime;

	
	private GVSUser publisher;
	/**
	 * Non-null only when the comment replies to another user's comment.
	 */
	private GVSUser refCommentUser;
	private String content;
	private String image;

	
	public GVSComment() {
	}
	
	public GVSComment(HBComment hbComment) {
		update(hbComment);
	}
	
	/**
	 * Used for a comment composed locally: the ids and time stay 0, and the publisher and reply
	 * target stay null.
	 */
	public GVSComment(String _content, String _image) {
		setContent(_content);
		setImage(_image);
	}
	
	/**
	 * Overwrites every field from the bean except refCommentUser, which is replaced only when the
	 * bean has one. On a reused object, an earlier reply target therefore survives an update from
	 * a non-reply bean.
	 */
	public void update(HBComment hbComment) {
		setCommentId(hbComment.getId());
		setVideoId(hbComment.getVideoId());
		setPublisher(new GVSUser(hbComment.getUser()));
		if (hbComment.getRefCommentUser() != null) {
			setRefCommentUser(new GVSUser(hbComment.getRefCommentUser()));
		}
		setCommentTime(hbComment.getPublishTime());
		setContent(hbComment.getContent());
		setImage(hbComment.getImage());
	}
	
	public String getFullContent() {
		// Example: a reply to user "player1" with content "hi" becomes the at string + "player1" +
		// the colon string + "hi". Without a reply target, the plain content is returned.
		return refCommentUser != null ? (GVSResourceHelper.getString(R.string.at) + refCommentUser.getUserName()
				+ GVSResourceHelper.getString(R.string.colon) + content) : content;
	}
	
	@Override
	public String toString() {
		// refCommentUser is not included in this text.
		return "GVSComment=[commentId:" + getCommentId() + ", videoId:"
				+ getVideoId() + ", commentTime:" + getCommentTime()
				+ ", publisher:" + getPublisher()
				+", content:" + getContent() + ", image:" + image + "]"; 
	}

	// Getters/Setters

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public int getVideoId() {
		return videoId;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public long getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(long commentTime) {
		this.commentTime = commentTime;
	}

	public GVSUser getPublisher() {
		return publisher;
	}

	public void setPublisher(GVSUser publisher) {
		this.publisher = publisher;
	}

	public GVSUser getRefCommentUser() {
		return refCommentUser;
	}

	public void setRefCommentUser(GVSUser refCommentUser) {
		this.refCommentUser = refCommentUser;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
