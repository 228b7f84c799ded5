/*
 * Status codes from 9 to 18, one distinct int for each download state. TaskManager puts some of
 * them into handler messages under the "status" key and passes them on to
 * DownloadListener.onStatusChanged.
 */
package com.nearme.gamecenter.open.core.download;

public class DownloadConstants {
	public static final int DOWNLOAD_STATUS_INIT = 9;
	public static final int DOWNLOAD_STATUS_PREPARED = 10;
	public static final int DOWNLOAD_STATUS_STARTED = 11;
	public static final int DOWNLOAD_STATUS_PAUSED = 12;
	public static final int DOWNLOAD_STATUS_STOPED = 13;
	public static final int DOWNLOAD_STATUS_FAILED = 14;
	public static final int DOWNLOAD_STATUS_FINISHED = 15;
	public static final int DOWNLOAD_STATUS_INSTALLED = 16;
    public static final int DOWNLOAD_STATUS_UNINSTALLED = 17;
    public static final int DOWNLOAD_STATUS_RESUME = 18;
}
