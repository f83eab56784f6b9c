// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a crop.
package com.aliyun.svideosdk.crop;

public interface AliyunICrop {
    void setCropCallback(CropCallback callback);

    int setCropParam(CropParam param);

    int startCrop();

    void cancel();
}
