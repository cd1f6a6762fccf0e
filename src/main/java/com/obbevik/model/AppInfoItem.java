/*
 * Holds one app entry as public fields that the adapter and the database read and write directly.
 * The full constructor leaves installed, icon, iconDir and apkDir at their defaults.
 */
package com.obbevik.model;

import android.graphics.drawable.Drawable;

public class AppInfoItem {
	
	public String pkgName;
	public String appName;
	public long appSize;
	public String iconUrl;
	public String downUrl;
	public boolean installed;
	public String updateTime;
	
	public int type;
	
	/**
	 * Used only for display and never written to the database.
	 */
	public Drawable icon;
	
	public String iconDir;
	/**
	 * Set once a download completes; the adapter offers installation when the file here matches
	 * appSize.
	 */
	public String apkDir;

	public AppInfoItem(String pkgName, String appName, long appSize, String iconDownUrl, String apkDownUrl, String updateTime, int type) {
		super();
		this.pkgName = pkgName;
		this.type = type;
		this.appName = appName;
		this.appSize = appSize;
		this.iconUrl = iconDownUrl;
		this.downUrl = apkDownUrl;
		this.updateTime = updateTime;
	}
	
	public AppInfoItem() {
		super();
	}

	@Override
	public String toString() {
		return "AppInfoItem [pkgName=" + pkgName + ", appName=" + appName
				+ ", appSize=" + appSize + ", iconDownUrl=" + iconUrl
				+ ", apkDownUrl=" + downUrl + ", isInstalled=" + installed
				+ ", updateTime=" + updateTime + ", type=" + type + "]";
	}

}
