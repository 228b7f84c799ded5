package com.nearme.gamecenter.open.core.model;

import java.text.DecimalFormat;

/**
 * A game of the game centre's list, as its download needs it; size in bytes.
 */
public class Game {
	public int id;
	public String name;
	public String packageName;
	public int versionCode;
	public String downloadUrl;
	public String iconUrl;
	public long size;

	/**
	 * The size in megabytes, e.g. "1.50M" for 1572864 bytes.
	 */
	public String getSizeString() {
		// Dividing by 1024.0 keeps floating point; 0 bytes gives "0.00M".
		return new DecimalFormat("0.00").format(size / 1024.0 / 1024.0) + "M";
	}
}
