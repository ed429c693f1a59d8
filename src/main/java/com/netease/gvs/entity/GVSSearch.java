/*
 * Holds the search type enum, mapping an integer index to VIDEOS, GAMES or USERS by ordinal.
 */
package com.netease.gvs.entity;

public class GVSSearch {
	public enum GVSSearchType {
		//@formatter:off
		VIDEOS,
		GAMES,
		USERS;
		//@formatter:on

		public static GVSSearchType valueOf(int index) {
			// Index 0 gives VIDEOS; an index outside 0..2 throws ArrayIndexOutOfBoundsException.
			return values()[index];
		}
	}
}
