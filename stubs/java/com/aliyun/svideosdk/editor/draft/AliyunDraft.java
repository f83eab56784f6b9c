// Stand-in for the short-video SDK (a video engine behind a licence, not served here): a saved
// draft: its id, the editor's project id, name, update time, project file and duration (ms).
package com.aliyun.svideosdk.editor.draft;

import org.json.JSONObject;

public class AliyunDraft {
    private final JSONObject json;

    AliyunDraft(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getProjectId() {
        return json.optString("projectId", null);
    }

    public String getName() {
        return json.optString("name");
    }

    public long getUpdateTime() {
        return json.optLong("updateTime");
    }

    public String getEditorProjectUri() {
        return json.optString("editorProjectUri");
    }

    public long getDuration() {
        return json.optLong("duration");
    }
}
