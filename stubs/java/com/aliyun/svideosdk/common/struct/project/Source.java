// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a media
// file's path.
package com.aliyun.svideosdk.common.struct.project;

public class Source {
    private final String path;

    public Source(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
