package com.nearme.gamecenter.open.core.download;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download: what to fetch, where to save it, and its sections, each a byte range with the
 * position reached. TaskAssign keeps this state in the task file beside the saved file, so that a
 * stopped download goes on from there.
 */
public class Task {

    /**
     * Written first and checked first by read. Changing this text makes every existing task file
     * fail to read, so those downloads start over.
     */
    private static final String TASK_FILE_TAG = "r_task 1";

    private String downURL;
    private String packageName;
    private String saveFile;
    private int sectionCount = 1;
    private int workerCount = 1;
    private int bufferSize = 8192;
    private long contentLength;
    /** Per section: first byte, last byte and the next byte to fetch; null until split or read. */
    long[][] sections;

    public String getDownURL() {
        return downURL;
    }

    public void setDownURL(String downURL) {
        this.downURL = downURL;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(String saveFile) {
        this.saveFile = saveFile;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public synchronized long getDownloadedLength() {
        long length = 0;
        if (sections != null) {
            for (long[] section : sections) {
                // Bytes done in a section are next minus first, e.g. {1000, 1999, 1400} counts
                // 400.
                length += section[2] - section[0];
            }
        }
        return length;
    }

    /** Cuts the content into sectionCount ranges, the last one taking the remainder. */
    synchronized void split() {
        sections = new long[sectionCount][];
        // Integer division: 10 bytes in 3 sections gives size 3 and ranges 0-2, 3-5 and 6-9. A
        // sectionCount of 0 throws ArithmeticException.
        long size = contentLength / sectionCount;
        for (int i = 0; i < sectionCount; i++) {
            long start = i * size;
            long end = i == sectionCount - 1 ? contentLength - 1 : start + size - 1;
            // When contentLength is under sectionCount, size is 0 and the leading sections end
            // below their start, which fetch treats as done.
            sections[i] = new long[] { start, end, start };
        }
    }

    /** Rewrites the task file in one write: it runs after every buffer a download receives. */
    synchronized void write(RandomAccessFile raf) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(TASK_FILE_TAG);
        out.writeUTF(downURL);
        out.writeUTF(packageName);
        out.writeUTF(saveFile);
        out.writeLong(contentLength);
        // Fields go out in the order read expects. Sections must already be set by split or read.
        out.writeInt(sections.length);
        for (long[] section : sections) {
            out.writeLong(section[0]);
            out.writeLong(section[1]);
            out.writeLong(section[2]);
        }
        raf.seek(0);
        raf.write(bytes.toByteArray());
        // Truncating drops leftover bytes when the new record is shorter than the one before it.
        raf.setLength(bytes.size());
    }

    public synchronized void read(RandomAccessFile raf) throws IOException, ReadTaskFileException {
        raf.seek(0);
        if (!TASK_FILE_TAG.equals(raf.readUTF())) {
            throw new ReadTaskFileException("not a task file");
        }
        downURL = raf.readUTF();
        packageName = raf.readUTF();
        saveFile = raf.readUTF();
        contentLength = raf.readLong();
        long[][] read = new long[raf.readInt()][];
        for (int i = 0; i < read.length; i++) {
            read[i] = new long[] { raf.readLong(), raf.readLong(), raf.readLong() };
        }
        // Assigned only after every field is read, so a truncated file throws and leaves sections
        // as they were.
        sections = read;
    }

    /** The size the server gives for url in reply to a HEAD request; -1 when it gives none. */
    public static long getContentLength(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TaskAssign.TIMEOUT);
            conn.setReadTimeout(TaskAssign.TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return conn.getContentLength();
        } finally {
            conn.disconnect();
        }
    }
}
