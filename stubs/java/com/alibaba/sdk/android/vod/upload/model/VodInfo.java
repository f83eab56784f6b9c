// Replacement for the VOD upload client (not served here), working against the local OSS server: a
// file's extra information.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private String userData;

    public void setUserData(String userData) {
        this.userData = userData;
    }
}
