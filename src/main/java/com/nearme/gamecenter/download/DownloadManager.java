/*
 * Queues game downloads so that at most one at a time is started in TaskManager. mRunning holds
 * the started package, mWaiting the waiting packages in arrival order, and mInfos the latest
 * DownloadInfo per package. downloadOperation turns a tap in a given status into a pause, cancel,
 * start, install or launch, and start either runs a download or queues it. The TaskManager
 * listener records progress and failure on the DownloadInfo and forwards them to the registered
 * listeners. When the running download pauses, finishes or fails, ended starts the next waiting
 * one.
 */
package com.nearme.gamecenter.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nearme.gamecenter.open.core.download.DownloadConstants;
import com.nearme.gamecenter.open.core.download.TaskManager;
import com.nearme.gamecenter.open.core.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Game downloads of the game-center pages, one at a time: a download asked for while another runs
 * waits in the queue (DOWNLOAD_STATUS_PREPARE). TaskManager does the transfers; its status codes
 * reach the DownloadInterface listeners as DownloadStatus ordinals. Used from the main thread.
 */
public class DownloadManager {

    /**
     * Listeners receive these as ordinals, so the order of the constants is part of what they see;
     * reordering them changes the numbers.
     */
    public enum DownloadStatus {
        DOWNLOAD_STATUS_PREPARE, DOWNLOAD_STATUS_STARTED, DOWNLOAD_STATUS_RESUME, DOWNLOAD_STATUS_PAUSED,
        DOWNLOAD_STATUS_FINISHED, DOWNLOAD_STATUS_FAILED, DOWNLOAD_STATUS_UPDATE, DOWNLOAD_STATUS_INSTALLED,
        DOWNLOAD_STATUS_INSTALLING, DOWNLOAD_STATUS_CANCEL, DOWNLOAD_STATUS_UNINSTALL
    }

    protected Context mContext;
    private List<DownloadInterface> mListeners = new ArrayList<DownloadInterface>();
    private Map<String, DownloadInfo> mInfos = new HashMap<String, DownloadInfo>();
    /**
     * A package appears here at most once, because start checks contains before adding.
     */
    private LinkedList<String> mWaiting = new LinkedList<String>();
    /**
     * Package last started in TaskManager, or null; only ended clears it.
     */
    private String mRunning;

    protected DownloadManager(Context context) {
        // Only the application context is kept, which is why the startActivity calls below add
        // FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
        TaskManager.getInstance().registerListener(mTaskListener);
    }

    public void registerListener(DownloadInterface listener) {
        mListeners.add(listener);
    }

    public void removeListenter(DownloadInterface listener) {
        mListeners.remove(listener);
    }

    public int getCurrentDownloadingNumber() {
        // Example: one running and two waiting gives 3.
        return (mRunning == null ? 0 : 1) + mWaiting.size();
    }

    public boolean isDownloading(String pkg) {
        // Also true for a package that TaskManager reports as downloading even though it is
        // neither running nor waiting here.
        return pkg.equals(mRunning) || mWaiting.contains(pkg) || TaskManager.getInstance().isDownloading(pkg);
    }

    /** The downloaded file of a package this manager was given, or null while there is none. */
    public File getFinishedFile(String pkg) {
        return finishedFile(mInfos.get(pkg));
    }

    protected File finishedFile(DownloadInfo info) {
        // A file counts as finished only when TaskManager confirms it for this package and URL.
        // Its path is DOWNLOAD_PATH plus the file name taken from the URL.
        if (info == null || !TaskManager.getInstance().hasDownloadedPackageByFile(info.packageName, info.donwloadUrl)) {
            return null;
        }
        return new File(TaskManager.DOWNLOAD_PATH + FileUtil.getFileNameFormPath(info.donwloadUrl));
    }

    /** What a tap on the download button does in the given status. */
    public void downloadOperation(DownloadInfo info, DownloadStatus status) {
        // The info is stored first so that the queue and later callbacks can find it by package
        // name; a newer info replaces the older one.
        mInfos.put(info.packageName, info);
        switch (status) {
            case DOWNLOAD_STATUS_STARTED:
            case DOWNLOAD_STATUS_RESUME:
                // When TaskManager then reports PAUSED, the listener below calls ended, which
                // starts the next waiting download.
                TaskManager.getInstance().pauseTask(info.packageName);
                break;
            case DOWNLOAD_STATUS_PREPARE:
                // A queued download was never started in TaskManager, so cancelling it only drops
                // it from the queue.
                mWaiting.remove(info.packageName);
                setStatus(info.packageName, DownloadStatus.DOWNLOAD_STATUS_CANCEL);
                notifyCount();
                break;
            case DOWNLOAD_STATUS_FINISHED:
                // With no confirmed file the download starts again; otherwise the APK is handed to
                // the package installer.
                File file = getFinishedFile(info.packageName);
                if (file == null) {
                    start(info);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                break;
            case DOWNLOAD_STATUS_INSTALLED:
                // getLaunchIntentForPackage gives null for a package with no launcher activity,
                // and then the tap does nothing.
                Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(launch);
                }
                break;
            case DOWNLOAD_STATUS_INSTALLING:
                break;
            default:
                // PAUSED, FAILED, UPDATE, CANCEL, UNINSTALL and any other status start or queue
                // the download.
                start(info);
                break;
        }
    }

    private void start(DownloadInfo info) {
        // If another package is running, this one is queued; if the same package or nothing is
        // running, it starts. Example: with A running, a tap on B puts B in mWaiting with PREPARE.
        if (mRunning != null && !mRunning.equals(info.packageName)) {
            if (!mWaiting.contains(info.packageName)) {
                mWaiting.add(info.packageName);
            }
            setStatus(info.packageName, DownloadStatus.DOWNLOAD_STATUS_PREPARE);
        } else {
            mRunning = info.packageName;
            TaskManager.getInstance().startTask(info.donwloadUrl, info.packageName);
        }
        notifyCount();
    }

    /** The running download stopped (finished, paused or failed): the next waiting one starts. */
    private void ended(String pkg) {
        // Only the running package frees the slot; an end reported for any other package just
        // refreshes the count.
        if (pkg.equals(mRunning)) {
            mRunning = null;
            String next = mWaiting.poll();
            if (next != null) {
                // Each queued package went through downloadOperation, so mInfos holds its info.
                start(mInfos.get(next));
            }
        }
        notifyCount();
    }

    private void setStatus(String pkg, DownloadStatus status) {
        DownloadInfo info = mInfos.get(pkg);
        if (info != null) {
            info.currentDownloadStatus = status;
        }
        // Iterating over a copy lets a listener register or remove itself inside the callback.
        for (DownloadInterface listener : new ArrayList<DownloadInterface>(mListeners)) {
            listener.onStatusChanged(pkg, status.ordinal());
        }
    }

    private void notifyCount() {
        for (DownloadInterface listener : new ArrayList<DownloadInterface>(mListeners)) {
            listener.onStatusCountChanged(getCurrentDownloadingNumber());
        }
    }

    private TaskManager.DownloadListener mTaskListener = new TaskManager.DownloadListener() {

        @Override
        public void onUpdateProgress(String pkg, double addSize, double downloadedSize, double totalSize) {
            DownloadInfo info = mInfos.get(pkg);
            if (info != null) {
                // Example: 2.59 MB of 10 MB gives 25.9, which the cast truncates to 25.
                info.percent = (int) (downloadedSize / totalSize * 100);
            }
            for (DownloadInterface listener : new ArrayList<DownloadInterface>(mListeners)) {
                listener.onUpdateProgress(pkg, addSize, downloadedSize, totalSize);
            }
        }

        @Override
        public void onStatusChanged(String pkg, int status) {
            DownloadStatus s;
            // Only these four TaskManager codes are mapped; any other code is ignored and nothing
            // is forwarded.
            switch (status) {
                case DownloadConstants.DOWNLOAD_STATUS_STARTED:
                    s = DownloadStatus.DOWNLOAD_STATUS_STARTED;
                    break;
                case DownloadConstants.DOWNLOAD_STATUS_RESUME:
                    s = DownloadStatus.DOWNLOAD_STATUS_RESUME;
                    break;
                case DownloadConstants.DOWNLOAD_STATUS_PAUSED:
                    s = DownloadStatus.DOWNLOAD_STATUS_PAUSED;
                    break;
                case DownloadConstants.DOWNLOAD_STATUS_FINISHED:
                    s = DownloadStatus.DOWNLOAD_STATUS_FINISHED;
                    break;
                default:
                    return;
            }
            setStatus(pkg, s);
            // Pause and finish both free the slot, so a paused download does not block the queue.
            if (s == DownloadStatus.DOWNLOAD_STATUS_PAUSED || s == DownloadStatus.DOWNLOAD_STATUS_FINISHED) {
                ended(pkg);
            }
        }

        @Override
        public void onFailure(String pkg, Exception ex) {
            // dropped from TaskManager, so that a new start goes on from the task file
            TaskManager.getInstance().cancelTask(pkg);
            DownloadInfo info = mInfos.get(pkg);
            if (info != null) {
                info.currentDownloadStatus = DownloadStatus.DOWNLOAD_STATUS_FAILED;
            }
            for (DownloadInterface listener : new ArrayList<DownloadInterface>(mListeners)) {
                listener.onFailure(pkg, ex);
            }
            // A failure ends the run in the same way as a pause, so the next waiting download
            // starts.
            ended(pkg);
        }
    };
}
