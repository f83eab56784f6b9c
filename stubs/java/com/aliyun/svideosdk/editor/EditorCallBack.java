// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the
// editor's player callbacks.
package com.aliyun.svideosdk.editor;

public interface EditorCallBack {
    int onTextureRender(int textureId, int width, int height);

    int onCustomRender(int textureId, int width, int height);

    void onDataReady();

    void onPlayProgress(long currentPlayTime, long currentStreamPlayTime);

    void onEnd(int state);

    void onError(int errorCode);
}
