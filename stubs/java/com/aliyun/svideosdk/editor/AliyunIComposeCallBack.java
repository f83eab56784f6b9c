// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the
// editor's compose callbacks.
package com.aliyun.svideosdk.editor;

public interface AliyunIComposeCallBack {
    void onComposeError(int errorCode);

    void onComposeProgress(int progress);

    void onComposeCompleted();
}
