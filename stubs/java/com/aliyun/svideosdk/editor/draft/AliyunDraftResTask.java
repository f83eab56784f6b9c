// Stand-in for the short-video SDK (a video engine behind a licence, not served here): one of a
// draft's media files while it preloads; the caller hands back the source to use.
package com.aliyun.svideosdk.editor.draft;

import com.aliyun.svideosdk.common.struct.project.Source;

public class AliyunDraftResTask {
    private Source source;

    AliyunDraftResTask(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    public void onHandleCallback(Source source) {
        this.source = source;
    }
}
