/*
 * Holds one download's package, URL, icon, name, expected MD5, size and progress state. A new
 * instance starts in the prepare status at zero percent, with an empty MD5. The size text for
 * display is built from size on first request and then cached.
 */
package com.nearme.gamecenter.download;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DownloadInfo {
    public String packageName;
    public boolean isPatchUpdate = false;
    public String donwloadUrl;
    public String iconUrl;
    public String name;
    public String md5 = "";
    public long size;
    public int id;
    public DownloadManager.DownloadStatus currentDownloadStatus = DownloadManager.DownloadStatus.DOWNLOAD_STATUS_PREPARE;
    public int percent = 0;
    private String sizeString = null;

    public DownloadInfo(String packageName, String donwloadUrl, String iconUrl, String name, long size, int id) {
        this.packageName = packageName;
        this.donwloadUrl = donwloadUrl;
        this.iconUrl = iconUrl;
        this.name = name;
        this.size = size;
        this.id = id;
    }

    public String getSizeString() {
        // The text is computed only once, so later changes to size are not reflected.
        if (sizeString == null) {
            sizeString = parseGameSize(size);
        }
        return sizeString;
    }
    
    private static final NumberFormat SIZE_FORMAT_M = new DecimalFormat("###.##M");
    private static final NumberFormat SIZE_FORMAT_K = new DecimalFormat("####K");

    /**
     * Values above 1024 are divided by 1024 and shown with up to two decimals and an M. For
     * example, 2560 gives "2.5M", while 1024 or less is shown whole with a K, so 512 gives "512K".
     */
    public static String parseGameSize(long size) {
        if (size > 1024) {
            return SIZE_FORMAT_M.format(size / 1024f);
        }
        return SIZE_FORMAT_K.format(size);
    }

    public void resetPercent() {
        percent = 0;
    }
}
