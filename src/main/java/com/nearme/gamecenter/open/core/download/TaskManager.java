/*
 * Process-wide registry that starts, pauses, resumes, restarts and cancels one download per
 * package name, and reports progress to registered DownloadListeners. startTask and reStartTask
 * either reuse a TaskAssign already held in currentTaskMap or call startNewTask. startNewTask
 * fetches the content length in an AsyncTask and only then registers and starts a single-worker
 * Task that saves under DOWNLOAD_PATH. Each task's TaskListener callbacks become Messages on
 * mHandler. The handler updates the downloading list and the saved-path map, then calls the
 * listeners on its looper thread. These maps and lists are plain collections shared by the public
 * methods and the handler.
 */
package com.nearme.gamecenter.open.core.download;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.nearme.gamecenter.open.core.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManager {

    /**
     * Read once when the class loads, so every path below is fixed to the external storage root
     * found at that moment.
     */
    private static final File sdroot = Environment.getExternalStorageDirectory();
    private static final String APP_FLAG = ".nm_gc_sdk";
    private static final String SD_PATH = sdroot + "/" + APP_FLAG + "/";
    /**
     * Public and non-final; startNewTask and hasDownloadedPackageByFile read it on each call, so
     * reassigning it changes where new tasks save and where existing files are looked for.
     */
    public static String DOWNLOAD_PATH = SD_PATH + "download/";
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TaskManager mInstance;

    /**
     * The first caller builds the instance, and that also builds mHandler. The no-argument Handler
     * binds to the caller's Looper and throws if that thread has none, so the first call must come
     * from a thread that has a Looper, such as the main thread.
     */
    public static TaskManager getInstance() {
        if (mInstance == null) {
            synchronized (TaskManager.class) {
                if (mInstance == null) {
                    mInstance = new TaskManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Every method here is called from mHandler.dispatchMessage on the handler's looper thread.
     */
    public interface DownloadListener {
        void onFailure(String packname, Exception ex);

        void onStatusChanged(String packname, int status);

        /**
         * @param addSize
         *            新增long
         * @param downloadedSize
         *            已下载long
         * @param totalSize
         *            总long
         */
        void onUpdateProgress(String packname, double addSize, double downloadedSize,
                double totalSize);
    }

    /**
     * Maps a package to its TaskAssign. startNewTask adds entries only after the content length is
     * known; cancelTask and a FINISHED status remove them. Paused and failed tasks stay in the
     * map.
     */
    private Map<String, TaskAssign> currentTaskMap;
    /**
     * Maps a package to the local save-file path, not a URL. The handler writes it on every
     * non-failed status while the task is still registered.
     */
    private Map<String, String> downloadedPackage;
    private List<DownloadListener> mDownloadListeners;

    // 被下载完的package列表
    private List<String> downloadPackageList;

    /**
     * Packages that are actively downloading. Unlike currentTaskMap, pause, cancel, failure and
     * finish take a package out of this list; resume, restart, start and later progress messages
     * put it back.
     */
    private List<String> downloadingPackage;

    /**
     * Returns null until a status message has recorded a path for the package; the value is a file
     * path built from DOWNLOAD_PATH.
     */
    public String getDownloadedFileUrl(String packageName) {
        return downloadedPackage.get(packageName);
    }

    private TaskManager() {
        currentTaskMap = new HashMap<String, TaskAssign>();
        downloadedPackage = new HashMap<String, String>();
        downloadingPackage = new ArrayList<String>();
        downloadPackageList = new ArrayList<String>();
        mDownloadListeners = new ArrayList<TaskManager.DownloadListener>();
    }

    /**
     * Duplicates are ignored, so the list holds each package at most once.
     */
    public void addDownloadedPackage(String packname) {
        if (!downloadPackageList.contains(packname)) {
            downloadPackageList.add(packname);
        }
    }

    public void addDownloadingTask(String packname) {
        if (downloadingPackage.contains(packname)) {
            return;
        }
        downloadingPackage.add(packname);
    }

    /**
     * Cancels and forgets the task in both collections. A status or progress message already
     * queued can still arrive afterwards; the handler checks currentTaskMap so that it does not
     * record a path or re-add the package.
     */
    public boolean cancelTask(String packname) {
        if (currentTaskMap.containsKey(packname)) {
            TaskAssign ta = currentTaskMap.get(packname);
            ta.cancel();
            currentTaskMap.remove(packname);
            removeDownloadingTask(packname);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds download progress from the ".r_task" files in path and maps each package to a whole
     * percentage. For example, 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25, and 99.9 is
     * truncated to 99. A content length of 0 gives NaN, which casts to 0, or Infinity, which casts
     * to Integer.MAX_VALUE. When two files name the same package, the one listed later wins.
     */
    public Map<String, Integer> checkTaskFile(File path) {
        Map<String, Integer> packageMap = new HashMap<String, Integer>();
        if (FileUtil.isSDCardUnmounted()) {
            return packageMap;
        }
        String[] fileNames = path.list();
        // File.list returns null when path is not a directory or cannot be read.
        if (fileNames == null) {
            return packageMap;
        }
        for (String fileName : fileNames) {
            File file = new File(path, fileName);
            // Matches any name that contains ".r_task", not only names that end with it.
            if (fileName.contains(".r_task") && file.isFile() && file.exists()) {
                Task task = new Task();
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(file, "rw");
                    task.read(raf);
                    packageMap.put(task.getPackageName(),
                            (int) ((double) task.getDownloadedLength() / task.getContentLength() * 100));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any file that fails to open or parse is deleted, so it is not scanned again.
                    file.delete();
                } finally {
                    // Errors while closing are swallowed so the loop goes on to the next file.
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return packageMap;
    }

    /**
     * Each call returns a fresh listener. Status callbacks post what=0 and progress posts what=1,
     * both to mHandler, so the work is done on the handler's thread whatever thread calls back.
     * onFileExist posts nothing.
     */
    private TaskListener getTaskListener() {

        return new TaskListener() {

            @Override
            public void onSuccess() {
                sendStatus(DownloadConstants.DOWNLOAD_STATUS_FINISHED);
            }

            @Override
            public void onPreTask() {
                sendStatus(DownloadConstants.DOWNLOAD_STATUS_STARTED);
            }

            @Override
            public void resumeTask() {
            	sendStatus(DownloadConstants.DOWNLOAD_STATUS_RESUME);
            }

            @Override
            public void pauseTask() {
                sendStatus(DownloadConstants.DOWNLOAD_STATUS_PAUSED);
            }

            @Override
            public void onFileExist(File file) {
            }

            @Override
            public void onFailure(Exception ex) {
                sendException(DownloadConstants.DOWNLOAD_STATUS_FAILED, ex);
            }

            @Override
            public void onUpdateProgress(double addSize, double downloadedSize, double totalSize) {
                // The keys "added", "downloaded", "total" and "package_name" are the ones the
                // handler's case 1 reads back.
                Message message = mHandler.obtainMessage();
                message.what = 1;
                Bundle b = new Bundle();
                b.putDouble("added", addSize);
                b.putDouble("downloaded", downloadedSize);
                b.putDouble("total", totalSize);
                b.putString("package_name", getPackageName());
                message.setData(b);
                message.sendToTarget();
            }

            // Exception is Serializable, so it can travel in the Bundle; the handler sees the
            // FAILED status and reads it back under "exception".
            private void sendException(int status, Exception ex) {
                Message message = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("status", status);
                b.putString("package_name", getPackageName());
                b.putSerializable("exception", ex);
                message.setData(b);
                message.what = 0;
                message.sendToTarget();
            }

            private void sendStatus(int status) {
                Message message = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("status", status);
                b.putString("package_name", getPackageName());
                message.setData(b);
                message.what = 0;
                message.sendToTarget();
            }
        };
    }

    /**
     * Reads only downloadPackageList. The handler's FINISHED path fills downloadedPackage instead,
     * so entries here come from addDownloadedPackage, including the call made by
     * hasDownloadedPackageByFile.
     */
    public boolean hasDownloadedPackage(String pkgname) {
        return downloadPackageList.contains(pkgname);
    }

    /**
     * Looks for the file name derived from downUrl, the same name startNewTask saves to. When that
     * file exists, the package is also recorded as downloaded. Any exception, such as one from
     * deriving the name, yields false.
     */
    public boolean hasDownloadedPackageByFile(String pkgname, String downUrl) {
        try {
            String fileSavePath = DOWNLOAD_PATH + FileUtil.getFileNameFormPath(downUrl);
            File fileTemp = new File(fileSavePath);
            if (!fileTemp.exists()) {
                return false;
            } else {
                addDownloadedPackage(pkgname);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasDownloadingTask() {
        if (downloadingPackage != null && downloadingPackage.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Listeners are called in the order they registered.
     */
    private void invokeException(String packname, int status, Exception ex) {
        for (DownloadListener dl : mDownloadListeners) {
            dl.onFailure(packname, ex);
        }
    }

    /**
     * A finished task leaves currentTaskMap before the listeners run, so isDownloading already
     * returns false inside their onStatusChanged.
     */
    private void invokeStatusChanged(String packname, int status) {
        if (status == DownloadConstants.DOWNLOAD_STATUS_FINISHED) {
            currentTaskMap.remove(packname);
        }
        for (DownloadListener dl : mDownloadListeners) {
            dl.onStatusChanged(packname, status);
        }
    }

    private void invokeUpdateProgress(String packname, double addSize, double downloadedSize,
            double totalSize) {
        for (DownloadListener dl : mDownloadListeners) {
            dl.onUpdateProgress(packname, addSize, downloadedSize, totalSize);
        }
    }

    /**
     * Also true for paused or failed tasks, because only cancel and finish remove the map entry.
     */
    public boolean isDownloading(String packname) {
        if (currentTaskMap.containsKey(packname)) {
            return true;
        }
        return false;
    }

    /**
     * The map entry is kept so that a later resumeTask or startTask can continue the same
     * TaskAssign.
     */
    public void pauseTask(String packname) {
        if (currentTaskMap.containsKey(packname)) {
            TaskAssign ta = currentTaskMap.get(packname);
            ta.pauseWork();
            removeDownloadingTask(packname);
        }
    }

    /**
     * No duplicate check: a listener registered twice is called twice, and each removeListener
     * call removes one occurrence.
     */
    public void registerListener(DownloadListener dl) {
        if (mDownloadListeners != null) {
            mDownloadListeners.add(dl);
        }
    }

    public void removeDownloadedPackage(String packname) {
        downloadPackageList.remove(packname);
    }

    public void removeDownloadingTask(String packname) {
        downloadingPackage.remove(packname);
    }

    public void removeListener(DownloadListener dl) {
        if (mDownloadListeners != null) {
            mDownloadListeners.remove(dl);
        }
    }

    /**
     * Unlike startTask, restarts any registered task regardless of its paused state; url is used
     * only when nothing is registered.
     */
    public void reStartTask(String packname, String url) {
        if (currentTaskMap.containsKey(packname)) {
            TaskAssign ta = currentTaskMap.get(packname);
            ta.reStartWork();
            addDownloadingTask(packname);
        } else {
            startNewTask(url, packname);
        }
    }

    /**
     * Does nothing for a package with no registered task.
     */
    public void resumeTask(String packname) {
        if (currentTaskMap.containsKey(packname)) {
            TaskAssign ta = currentTaskMap.get(packname);
            ta.resumeWork();
            addDownloadingTask(packname);
        }
    }

    /**
     * Until onPostExecute runs, the package is not in currentTaskMap, so a second start in that
     * window fetches the length again. The later registration then cancels the earlier task.
     */
    private void startNewTask(String url, final String packageName) {
        File file = new File(DOWNLOAD_PATH);
        if (!file.exists()) {
            new File(SD_PATH).mkdirs();
            new File(DOWNLOAD_PATH).mkdirs();
        }
        final Task task = new Task();
        task.setDownURL(url);
        task.setPackageName(packageName);
        task.setSaveFile(DOWNLOAD_PATH + FileUtil.getFileNameFormPath(url));
        // One section, one worker and an 8192-byte buffer.
        task.setSectionCount(1);
        task.setWorkerCount(1);
        task.setBufferSize(8192);

        final TaskAssign ta = new TaskAssign();
        final TaskListener tl = getTaskListener();
        tl.setPackageName(packageName);
        ta.setTaskListener(tl);

        // The content length is fetched off the main thread before the download starts
        AsyncTask<Void, Void, Long> aTask = new AsyncTask<Void, Void, Long>() {

            // Starts as a plain Exception so that onFailure gets a non-null exception even when
            // the length is not positive but no IOException was thrown.
            private Exception exception = new Exception();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Long doInBackground(Void... params) {
                try {
                    return Task.getContentLength(task.getDownURL());
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                    // 0 marks failure; onPostExecute treats any length of 0 or less as an error.
                    return 0l;
                }
            }

            @Override
            protected void onPostExecute(Long contentLength) {
                if (contentLength <= 0) {
                    // The failure travels through the listener as a FAILED message; nothing is
                    // registered in currentTaskMap.
                    tl.onFailure(exception);
                    return;
                }

                task.setContentLength(contentLength);
                // a task still registered for the package stops: one task alone writes the file
                if (currentTaskMap.containsKey(packageName)) {
                    currentTaskMap.get(packageName).cancel();
                }
                currentTaskMap.put(packageName, ta);
                addDownloadingTask(packageName);
                // The task is registered before work starts, so the handler finds it when the
                // first status message arrives.
                ta.work(task);

            }
        };
        aTask.execute();

    }

    /**
     * A paused task is resumed, a stopped one restarted; any other registered task, for example
     * one still running, gets a new task that replaces its map entry and cancels it.
     */
    public void startTask(String url, final String packageName) {

        if (currentTaskMap.containsKey(packageName)) {
            TaskAssign ta = currentTaskMap.get(packageName);
            if (ta.isPaused()) {
                ta.resumeWork();
                addDownloadingTask(packageName);
            } else if (ta.isStoped()) {
                ta.reStartWork();
                addDownloadingTask(packageName);
            } else {
                startNewTask(url, packageName);
            }
        } else {
            startNewTask(url, packageName);
        }

    }

    /**
     * Runs on the looper thread bound at construction. Every change driven by a task listener, and
     * every DownloadListener call, happens here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            int what = msg.what;
            Bundle b = msg.getData();
            String packageName = b.getString("package_name");

            switch (what) {

                case 0: {
                    int status = b.getInt("status");
                    // A failure removes the package from the downloading list and reaches
                    // listeners only through onFailure, never onStatusChanged; its map entry
                    // stays.
                    if (status == DownloadConstants.DOWNLOAD_STATUS_FAILED) {
                        removeDownloadingTask(packageName);
                        Exception ex = (Exception) b.getSerializable("exception");
                        invokeException(packageName, status, ex);
                        return;
                    } else if (status == DownloadConstants.DOWNLOAD_STATUS_FINISHED) {
                        // The path is recorded below before invokeStatusChanged removes a finished
                        // task from currentTaskMap. Reversing that order would lose the finished
                        // file's path.
                        removeDownloadingTask(packageName);
                    }
                    // A status arriving after cancelTask removed the task has no saved path.
                    if (currentTaskMap.containsKey(packageName)) {
                        // Runs for every non-failed status, including STARTED and PAUSED, so
                        // getDownloadedFileUrl can return the path of an unfinished download.
                        downloadedPackage.put(packageName,
                                currentTaskMap.get(packageName).getTask().getSaveFile());
                    }
                    invokeStatusChanged(packageName, status);
                    break;
                }
                case 1: {// PROGRESS_UPDATE
                    double addSize = b.getDouble("added");
                    double downloadedSize = b.getDouble("downloaded");
                    double totalSize = b.getDouble("total");
                    // Listeners hear about progress first. After that, the package is marked as
                    // downloading again, but only if its task is still registered and not paused.
                    invokeUpdateProgress(packageName, addSize, downloadedSize, totalSize);
                    // A progress message still queued when its task was paused or cancelled
                    // leaves the package out of the downloading list.
                    if (currentTaskMap.containsKey(packageName)
                            && !currentTaskMap.get(packageName).isPaused()) {
                        addDownloadingTask(packageName);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
