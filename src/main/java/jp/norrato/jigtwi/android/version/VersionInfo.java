/*
 * Holds one stored version-check row: the row id, a version code, the state from the user's choice
 * (0 update now, 1 later, 2 skip) and the last check time in milliseconds.
 */
package jp.norrato.jigtwi.android.version;

public final class VersionInfo {

	private long id;

	private int versionCode;

	private int state;

	private long previousTime;

	public long getId() {
		return id;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public int getState() {
		return state;
	}

	public long getPreviousTime() {
		return previousTime;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setPreviousTime(long previousTime) {
		this.previousTime = previousTime;
	}

}
