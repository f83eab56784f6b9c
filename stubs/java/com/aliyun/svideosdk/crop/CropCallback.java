// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the crop
// callbacks.
package com.aliyun.svideosdk.crop;

public interface CropCallback {
    void onProgress(int percent);

    void onError(int code);

    void onComplete(long duration);

    void onCancelComplete();
}
