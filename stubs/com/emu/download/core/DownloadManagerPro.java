// Small working replacement for the download manager library, which no registry reached here
// serves. Each task is fetched over one plain HTTP connection into a part file, which is moved to
// the task's name once the whole body is read.
package com.emu.download.core;

import android.content.Context;

import com.emu.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadManagerPro {
    private String folder;
    private DownloadManagerListener listener;
    private final Map<Integer, String[]> tasks = new HashMap<Integer, String[]>();
    private int lastToken = 0;

    public DownloadManagerPro(Context context) {
    }

    // Each task is read over a single connection here, so maxChunks is not used.
    public void init(String folder, int maxChunks, DownloadManagerListener listener) {
        this.folder = folder;
        this.listener = listener;
        new File(folder).mkdirs();
    }

    // The file keeps the extension of the url's file name: "abc" and .../game.gba give abc.gba.
    // Every task is fetched anew and at once, so overwrite and priority are not used.
    public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
        String name = url.substring(url.lastIndexOf('/') + 1).split("[?#]")[0];
        int dot = name.lastIndexOf('.');
        lastToken++;
        tasks.put(lastToken, new String[] {saveName + (dot >= 0 ? name.substring(dot) : ""), url});
        return lastToken;
    }

    /**
     * Connects before returning, so an unknown token, a malformed url, a server that can't be
     * reached and an error status all throw here; the body is then read on a thread of its own.
     */
    public void startDownload(final int token) throws IOException {
        final String[] task;
        synchronized (this) {
            task = tasks.remove(token);
        }
        if (task == null) {
            throw new IOException("Unknown download task " + token);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(task[1]).openConnection();
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + task[1]);
        }
        new Thread(new Runnable() {
            public void run() {
                download(token, connection, new File(folder, task[0]));
            }
        }).start();
    }

    private void download(long taskId, HttpURLConnection connection, File target) {
        File part = new File(target.getPath() + ".part");
        long length = connection.getContentLengthLong();
        long done = 0;
        listener.OnDownloadStarted(taskId);
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                listener.onDownloadProcess(taskId, length > 0 ? done * 100.0 / length : 0, done);
            }
            if (length > 0 && done < length) {
                throw new IOException("Connection closed at " + done + " of " + length + " bytes");
            }
        } catch (IOException e) {
            part.delete();
            listener.connectionLost(taskId);
            return;
        } finally {
            connection.disconnect();
        }
        listener.OnDownloadFinished(taskId);
        listener.OnDownloadRebuildStart(taskId);
        target.delete();
        part.renameTo(target);
        listener.OnDownloadRebuildFinished(taskId);
        listener.OnDownloadCompleted(taskId);
    }
}
