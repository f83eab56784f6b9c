// Replacement for the VOD upload client (not served here), working against the local OSS server: one
// queued file: its path, its state, and the auth and address set for it. The address is the
// object's URL (http://HOST:PORT/BUCKET/KEY) and the auth the security token sent with it.
package com.alibaba.sdk.android.vod.upload.model;

public class UploadFileInfo {
    public enum Status { WAITING, UPLOADING, SUCCESS, FAIL, CANCELED }

    private final String filePath;
    private volatile Status status = Status.WAITING;
    private volatile String auth;
    private volatile String address;

    public UploadFileInfo(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The object's key on the server: the address's path less the bucket, or null before an
     * address is set.
     */
    public String getObject() {
        if (address == null) {
            return null;
        }
        String path = java.net.URI.create(address).getPath();
        return path.substring(path.indexOf('/', 1) + 1);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getAuth() {
        return auth;
    }

    public String getAddress() {
        return address;
    }

    public void setAuthAndAddress(String auth, String address) {
        this.auth = auth;
        this.address = address;
    }
}
