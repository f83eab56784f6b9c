// Stand-in for the short-video SDK (a video engine behind a licence, not served here): answers
// the preloading of a draft.
package com.aliyun.svideosdk.editor.draft;

import java.util.List;

public interface AliyunDraftResourceLoader {
    void onFailure(String msg);

    void onHandleResourceTasks(List<AliyunDraftResTask> tasks);

    void onSuccess();
}
