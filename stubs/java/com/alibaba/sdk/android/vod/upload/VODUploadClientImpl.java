// Replacement for the VOD upload client (not served here), working against the local OSS server: the
// queue of files, uploaded in order on a worker thread with PUT to each file's address. A 403
// waits for resumeWithAuth and tries again; another error status fails the file with the server's
// code and message; a failed connection is tried once more.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo.Status;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VODUploadClientImpl {
    private static final int CHUNK = 8192;
    private final List<UploadFileInfo> files = new ArrayList<>();
    private VODUploadCallback callback;
    private boolean running;
    private boolean stopped;
    private String renewedAuth;

    /**
     * The context is ignored in this stub, while the SDK client keeps it for its work.
     */
    public VODUploadClientImpl(Context context) {
    }

    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    /**
     * The VodInfo is ignored here, while in the SDK it carries the file's metadata such as its
     * title and description.
     */
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath));
    }

    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.setAuthAndAddress(uploadAuth, uploadAddress);
    }

    public synchronized void start() {
        stopped = false;
        if (!running) {
            running = true;
            Thread worker = new Thread(this::work, "vod-upload");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * The file being uploaded finishes; the next waits for resume.
     */
    public synchronized void stop() {
        stopped = true;
    }

    public void resume() {
        start();
    }

    public synchronized void resumeWithAuth(String uploadAuth) {
        renewedAuth = uploadAuth;
        notifyAll();
    }

    public synchronized void cancelFile(int index) {
        if (files.get(index).getStatus() == Status.WAITING) {
            files.get(index).setStatus(Status.CANCELED);
        }
    }

    public synchronized void resumeFile(int index) {
        if (files.get(index).getStatus() == Status.CANCELED) {
            files.get(index).setStatus(Status.WAITING);
        }
    }

    public synchronized void deleteFile(int index) {
        files.remove(index);
    }

    public synchronized void clearFiles() {
        files.clear();
    }

    private synchronized UploadFileInfo next() {
        if (!stopped) {
            for (UploadFileInfo info : files) {
                if (info.getStatus() == Status.WAITING) {
                    info.setStatus(Status.UPLOADING);
                    return info;
                }
            }
        }
        running = false;
        return null;
    }

    private void work() {
        for (UploadFileInfo info = next(); info != null; info = next()) {
            callback.onUploadStarted(info);
            if (info.getAuth() == null || info.getAddress() == null) {
                fail(info, "NoUploadAuth", "No upload auth and address were set for the file");
            } else {
                upload(info);
            }
        }
    }

    private void fail(UploadFileInfo info, String code, String message) {
        info.setStatus(Status.FAIL);
        callback.onUploadFailed(info, code, message);
    }

    private void upload(UploadFileInfo info) {
        boolean retried = false;
        while (true) {
            int status;
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(info.getAddress()).openConnection();
                try {
                    status = send(connection, info);
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : readAll(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                if (retried) {
                    fail(info, "ConnectionFailed", e.toString());
                    return;
                }
                retried = true;
                callback.onUploadRetry("ConnectionFailed", e.toString());
                continue;
            }
            if (retried) {
                retried = false;
                callback.onUploadRetryResume();
            }
            if (status == 403) {
                synchronized (this) {
                    renewedAuth = null;
                }
                callback.onUploadTokenExpired();
                info.setAuthAndAddress(awaitRenewedAuth(), info.getAddress());
            } else if (status >= 300) {
                fail(info, find(body, "Code", String.valueOf(status)), find(body, "Message", body));
                return;
            } else {
                info.setStatus(Status.SUCCESS);
                callback.onUploadSucceed(info);
                return;
            }
        }
    }

    private int send(HttpURLConnection connection, UploadFileInfo info) throws IOException {
        File file = new File(info.getFilePath());
        long total = file.length();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(total);
        connection.setRequestProperty("x-oss-security-token", info.getAuth());
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[CHUNK];
            long sent = 0;
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                sent += n;
                callback.onUploadProgress(info, sent, total);
            }
        }
        return connection.getResponseCode();
    }

    private synchronized String awaitRenewedAuth() {
        while (renewedAuth == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return renewedAuth;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String find(String xml, String tag, String otherwise) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : otherwise;
    }
}
