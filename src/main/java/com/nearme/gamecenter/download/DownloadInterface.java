/*
 * Callbacks keyed by package name that report progress (speed, percent, size), failures and
 * integer status changes, plus a count change.
 */
package com.nearme.gamecenter.download;

public interface DownloadInterface {

    public void onUpdateProgress(String pkg, double speed, double percent, double size);

    public void onFailure(String pkg, Exception e);

    public void onStatusChanged(String pkg, int status);

    public void onStatusCountChanged(int count);
    
}
