// Stand-in for the short-video SDK (a video engine behind a licence, not served here): answers
// an asynchronous draft list.
package com.aliyun.svideosdk.editor.draft;

import java.util.List;

public interface AliyunDraftListCallback {
    void onFailure(String msg);

    void onSuccess(List<AliyunDraft> drafts);
}
