/*
 * Each start increments runId and launches a runner thread that first joins the previous runner,
 * then calls runTask with the new id. running(id) is checked before each section and each buffer,
 * so a pause, a cancel or a newer start ends older work at its next buffer. runTask takes sections
 * from the Task or from a matching task file, or else splits the content afresh. It then checks
 * free space, sizes the temporary file and lets worker threads claim sections in index order from
 * a shared counter. The file is renamed and the task file deleted only after every worker has
 * finished and none has failed.
 */
package com.nearme.gamecenter.open.core.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one Task: up to workerCount threads fetch its sections with HTTP range requests into
 * "saveFile.tmp" and record the positions reached in "saveFile.r_task"; the finished file is renamed
 * to saveFile. A task file left by an earlier run for the same URL and size is read back, so the
 * download goes on where it stopped. Pause, cancel and failure keep both files.
 */
public class TaskAssign {

    /**
     * Connect and read timeout in milliseconds; Task.getContentLength uses it too.
     */
    static final int TIMEOUT = 30000;

    private Task task;
    private TaskListener listener;
    /**
     * These are volatile because workers read them while other threads set them.
     */
    private volatile boolean paused;
    private volatile boolean stoped;
    /** Each start gets a new run id; workers of an older run stop at their next buffer. */
    private volatile int runId;
    private Thread runner;

    public void setTaskListener(TaskListener listener) {
        this.listener = listener;
    }

    public Task getTask() {
        return task;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStoped() {
        return stoped;
    }

    public void work(Task task) {
        this.task = task;
        listener.onPreTask();
        start();
    }

    /**
     * This only raises the flag: workers see it at their next buffer, and the run returns without
     * calling onSuccess or onFailure.
     */
    public void pauseWork() {
        paused = true;
        listener.pauseTask();
    }

    public void resumeWork() {
        listener.resumeTask();
        start();
    }

    public void reStartWork() {
        listener.onPreTask();
        start();
    }

    /**
     * This stops the current run at its next buffer; no listener is called.
     */
    public void cancel() {
        stoped = true;
    }

    private synchronized void start() {
        // Example: while run 3 is going, a resume starts run 4. Run 3's workers fail running(3)
        // and exit, and the new runner waits for runner 3 before opening the files.
        final int id = ++runId;
        final Thread previous = runner;
        // Clearing both flags lets a paused or cancelled task run again.
        paused = false;
        stoped = false;
        runner = new Thread() {
            @Override
            public void run() {
                try {
                    // the older run ends at its next buffer; its files must be closed first
                    if (previous != null) {
                        previous.join();
                    }
                    runTask(id);
                } catch (InterruptedException e) {
                }
            }
        };
        runner.start();
    }

    private boolean running(int id) {
        return id == runId && !paused && !stoped;
    }

    private void runTask(final int id) {
        final File saveFile = new File(task.getSaveFile());
        File tmpFile = new File(saveFile.getPath() + ".tmp");
        File taskFile = new File(saveFile.getPath() + ".r_task");
        RandomAccessFile taskRaf = null;
        RandomAccessFile data = null;
        try {
            try {
                taskRaf = new RandomAccessFile(taskFile, "rw");
            } catch (IOException e) {
                throw new CreateTaskFileException(taskFile + ": " + e.getMessage());
            }
            // Sections already held in memory from an earlier run of this object are kept as they
            // are.
            if (task.sections == null) {
                Task saved = new Task();
                try {
                    saved.read(taskRaf);
                    // A saved state is used only if the temporary data file exists and both the
                    // URL and the content length agree; otherwise the content is split afresh from
                    // byte 0.
                    if (tmpFile.exists() && task.getDownURL().equals(saved.getDownURL())
                            && task.getContentLength() == saved.getContentLength()) {
                        task.sections = saved.sections;
                    }
                } catch (Exception e) {
                    // no usable task file: a new download
                }
                if (task.sections == null) {
                    task.split();
                }
            }
            // Only the bytes still missing must fit. Example: 100 MB of content with 60 MB
            // downloaded needs 40 MB free.
            if (saveFile.getParentFile().getUsableSpace() < task.getContentLength()
                    - task.getDownloadedLength()) {
                throw new StorageFullException("no room for " + saveFile);
            }
            data = new RandomAccessFile(tmpFile, "rw");
            // The data file gets its full length up front, so each section can be written at its
            // own offset.
            data.setLength(task.getContentLength());
            // The state is saved before any worker starts, so even an immediate stop leaves a
            // readable task file.
            task.write(taskRaf);

            final RandomAccessFile out = data;
            final RandomAccessFile taskOut = taskRaf;
            final AtomicInteger next = new AtomicInteger();
            final Exception[] error = new Exception[1];
            // There are never more workers than sections; with a workerCount of 1, the sections
            // are fetched one after another.
            Thread[] workers = new Thread[Math.min(task.getWorkerCount(), task.sections.length)];
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Thread() {
                    @Override
                    public void run() {
                        int s;
                        try {
                            // A worker stops claiming sections once any worker has failed or the
                            // run is no longer current.
                            while (error[0] == null && running(id)
                                    && (s = next.getAndIncrement()) < task.sections.length) {
                                fetch(task.sections[s], out, taskOut, id);
                            }
                        } catch (Exception e) {
                            error[0] = e;
                        }
                    }
                };
                workers[i].start();
            }
            for (Thread worker : workers) {
                worker.join();
            }
            data.close();
            data = null;
            // A paused, cancelled or superseded run returns quietly and leaves both files for the
            // next start.
            if (!running(id)) {
                return;
            }
            if (error[0] != null) {
                throw new WorkerThreadException(error[0].toString());
            }
            // The task file is closed before the rename and deleted only after the rename
            // succeeds, so a failed rename still leaves the state to resume from.
            taskRaf.close();
            taskRaf = null;
            if (!tmpFile.renameTo(saveFile)) {
                throw new IOException("cannot rename " + tmpFile);
            }
            taskFile.delete();
            listener.onSuccess();
        } catch (Exception e) {
            // Only the current run reports a failure; an older run's error is dropped so that it
            // cannot mark a newer run as stopped.
            if (id == runId) {
                stoped = true;
                listener.onFailure(e);
            }
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (taskRaf != null) {
                    taskRaf.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Fetches the rest of one section, saving each buffer and then its new position. */
    private void fetch(long[] section, RandomAccessFile out, RandomAccessFile taskOut, int id)
            throws IOException {
        // If a section's next byte is past its last byte, the section is complete and no request
        // is made.
        if (section[2] > section[1]) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(task.getDownURL()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Example: the section {0, 4095, 1024} asks for bytes=1024-4095.
            conn.setRequestProperty("Range", "bytes=" + section[2] + "-" + section[1]);
            int code = conn.getResponseCode();
            // a whole-file reply fits only a section that starts at the file's first byte
            if (code != HttpURLConnection.HTTP_PARTIAL
                    && (code != HttpURLConnection.HTTP_OK || section[2] != 0)) {
                throw new IOException("HTTP " + code + " for " + task.getDownURL());
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[task.getBufferSize()];
            int read;
            // Each read is capped at the bytes left in the section, so a whole-file 200 reply for
            // the first section stops at that section's end.
            while (section[2] <= section[1] && running(id) && (read = in.read(buffer, 0,
                    (int) Math.min(buffer.length, section[1] - section[2] + 1))) != -1) {
                // Holding the Task lock keeps each seek and write on the shared data file
                // together. It also means the task file always records one consistent set of
                // positions across all workers.
                synchronized (task) {
                    out.seek(section[2]);
                    out.write(buffer, 0, read);
                    section[2] += read;
                    task.write(taskOut);
                }
                listener.onUpdateProgress(read, task.getDownloadedLength(), task.getContentLength());
            }
            // If the stream ends before the section is complete while the run is still current, an
            // error is raised, so the run fails instead of renaming a partial file.
            if (section[2] <= section[1] && running(id)) {
                throw new IOException("connection closed at byte " + section[2]);
            }
        } finally {
            conn.disconnect();
        }
    }
}
