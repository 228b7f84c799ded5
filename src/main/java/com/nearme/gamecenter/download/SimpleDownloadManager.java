package com.nearme.gamecenter.download;

import android.content.Context;
import android.content.pm.PackageManager;

import com.nearme.gamecenter.open.core.download.TaskManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DownloadManager of the pages, one per process, with what a page needs to show a game's
 * state: a finished or partial download (from its task file) and the installed version.
 */
public class SimpleDownloadManager extends DownloadManager {

    private static SimpleDownloadManager sInstance;

    public static class GamePackageInfo {
        public String packageName;
        public int versionCode;

        public GamePackageInfo(String packageName, int versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }
    }

    /** Installed packages already looked up; filled from the pages' worker threads. */
    private Map<String, GamePackageInfo> mPackages = new ConcurrentHashMap<String, GamePackageInfo>();

    private SimpleDownloadManager(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads cannot build two instances, each registering its own TaskManager
     * listener. The context counts only on the first call.
     */
    public static synchronized SimpleDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleDownloadManager(context);
        }
        return sInstance;
    }

    public boolean hasFinished(DownloadInfo info) {
        return finishedFile(info) != null;
    }

    /** True too for a download stopped earlier that left its task file. */
    public boolean isDownloading(DownloadInfo info) {
        // Scans the download directory on every call.
        return isDownloading(info.packageName) || taskPercents().containsKey(info.packageName);
    }

    public int getDownloadingPercent(DownloadInfo info) {
        Integer percent = taskPercents().get(info.packageName);
        // The percent from the task file wins over the one kept in memory.
        return percent == null ? info.percent : percent;
    }

    private Map<String, Integer> taskPercents() {
        return TaskManager.getInstance().checkTaskFile(new File(TaskManager.DOWNLOAD_PATH));
    }

    public boolean containsPackage(String pkg) {
        return mPackages.containsKey(pkg);
    }

    public GamePackageInfo getGamePackageInfo(String pkg) {
        return mPackages.get(pkg);
    }

    public void addGamePackageInfo(GamePackageInfo info) {
        mPackages.put(info.packageName, info);
    }

    /** The installed version of pkg, or null when it is not installed. */
    public GamePackageInfo getGameInfoFromPhone(String pkg) {
        try {
            // Flags 0, since only versionCode is read.
            return new GamePackageInfo(pkg, mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives null instead of an exception.
            return null;
        }
    }
}
