/*
 * A plain holder for one version answer: UpgradeUtil.parseResXml fills it from the reply's
 * elements, and the upgrade callbacks receive the object. No field is checked or derived from
 * another, so strings stay null and needUpdate stays false until they are set.
 */
package com.ralsadex.smart_home.communication_lib.common;

/**
 * The cloud's answer to QueryVersionInfo.
 */
public class UpgradeInfo {
	private String softwareType;
	/**
	 * A NeedUpdate value of yes is parsed as true.
	 */
	private boolean needUpdate;
	private String version;
	private String compactVersion;
	private String description;
	/**
	 * download1 names the saved file after this URL's last path segment.
	 */
	private String downloadURL;
	/**
	 * Kept as the answer's text and never parsed.
	 */
	private String date;

	public String getSoftwareType() {
		return softwareType;
	}

	public void setSoftwareType(String softwareType) {
		this.softwareType = softwareType;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCompactVersion() {
		return compactVersion;
	}

	public void setCompactVersion(String compactVersion) {
		this.compactVersion = compactVersion;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
