/*
 * Holds one game category as received in an HBGameCategory bean, plus a selection flag that the
 * server does not supply.
 */
package com.netease.gvs.entity;

import com.netease.gvs.http.bean.HBGameCategory;

public class GVSGameCategory extends GVSBaseEntity {

	private int id;
	private String name;
	private String logoUrl;
	private int gameCount;
	private int videoCount;
	/**
	 * Local selection state; it stays false on a fresh instance and changes only through
	 * setIsSelected.
	 */
	private boolean isSelected;

	public GVSGameCategory() {
	}

	/**
	 * Copies every server field; isSelected is left false.
	 */
	public GVSGameCategory(HBGameCategory hbGameCategory) {
		id = hbGameCategory.getId();
		name = hbGameCategory.getName();
		logoUrl = hbGameCategory.getLogoUrl();
		gameCount = hbGameCategory.getGameCount();
		videoCount = hbGameCategory.getVideoCount();
	}

	@Override
	public String toString() {
		return "GVSGameCategory=[id:" + getId() + ", name:" + name
				+ ", logoUrl:" + logoUrl + ", gameCount:" + gameCount
				+ ", videoCount:" + videoCount + ", isSelected:" + isSelected
				+ "]";
	}

	// Getters/Setters

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public int getGameCount() {
		return gameCount;
	}

	public void setGameCount(int gameCount) {
		this.gameCount = gameCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
