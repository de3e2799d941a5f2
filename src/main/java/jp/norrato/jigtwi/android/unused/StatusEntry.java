/*
 * Holds one row read from the statuses table: its type, its optional data text and its
 * deserialized `ResponseList`. Only the list has a getter.
 */
package jp.norrato.jigtwi.android.unused;

import twitter4j.ResponseList;

public final class StatusEntry {

	private String statusType;
	private String statusData;
	private ResponseList responseList;
	
	public StatusEntry(String type, String data, ResponseList list) {
		this.statusType = type;
		this.statusData = data;
		this.responseList = list;
	}
	
	public final ResponseList getResponseList() {
		return responseList;
	}
}
