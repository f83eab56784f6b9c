/*
 * Wraps the SDK's draft manager for a Flutter bridge: it lists, finds and deletes drafts and
 * starts preloading one, returning plain maps or reporting results as events. initDraftManager
 * must run first; until then the draft methods do nothing, return null or return false. Results of
 * async SDK calls become maps whose "method" key names the event. These maps are posted to the
 * main thread and sent through the sink set by setEventSink.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.svideosdk.editor.draft.AliyunDraft;
import com.aliyun.svideosdk.editor.draft.AliyunDraftListCallback;
import com.aliyun.svideosdk.editor.draft.AliyunDraftManager;
import com.aliyun.svideosdk.editor.draft.AliyunDraftResTask;
import com.aliyun.svideosdk.editor.draft.AliyunDraftResourceLoader;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DraftHandler {

    private Context context;
    /**
     * Stays null until initDraftManager runs; every draft method checks it, directly or through
     * findDraftByProjectId.
     */
    private AliyunDraftManager draftManager;
    private EventChannel.EventSink eventSink;

    DraftHandler(Context context) {
        this.context = context;
    }

    /**
     * Posts to the main looper, where the sink is used; the sink is read when the task runs, so an
     * event posted while no sink is set is dropped.
     */
    private void sendEvent(final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventSink != null) {
                    eventSink.success(data);
                }
            }
        });
    }

    /**
     * Fetches the list synchronously and deletes each entry by ID; no event is sent, and a missing
     * manager or null list ends the call quietly.
     */
    public void clearDrafts() {
        if (draftManager == null) {
            return;
        }

        List<AliyunDraft> aliyunDrafts = draftManager.getDraftList();
        if (aliyunDrafts == null) {
            return;
        }

        for (int i = 0; i < aliyunDrafts.size(); i++) {
            deleteDraft(aliyunDrafts.get(i).getId());
        }
    }

    public void clearDraftsAsync() {
        if (draftManager == null) {
            return;
        }

        draftManager.getDraftListByAsync(new AliyunDraftListCallback() {
            @Override
            public void onFailure(String msg) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "clearDraftFailureAsyncCallback");
                result.put("data", msg);
                sendEvent(result);
            }

            @Override
            public void onSuccess(List<AliyunDraft> drafts) {
                // A null list returns without any event, so the Flutter side then hears neither
                // success nor failure.
                if (drafts == null) {
                    return;
                }

                for (int i = 0; i < drafts.size(); i++) {
                    AliyunDraft draft = drafts.get(i);
                    deleteDraft(draft.getId());
                }
                // Sent only after every delete has been issued, and it carries no data.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "clearDraftSuccessAsyncCallback");
                sendEvent(result);
            }
        });
    }

    public void deleteDraft(String id) {
        if (draftManager != null) {
            draftManager.deleteDraft(id);
        }
    }

    /**
     * A linear scan that returns the first draft whose project ID equals projectId, or null when
     * there is no manager or no match.
     */
    public AliyunDraft findDraftByProjectId(String projectId) {
        if (draftManager == null) {
            return null;
        }

        List<AliyunDraft> draftList = draftManager.getDraftList();
        for (AliyunDraft aliyunDraft : draftList) {
            if (aliyunDraft.getProjectId().equals(projectId)) {
                return aliyunDraft;
            }
        }

        return null;
    }

    /**
     * Returns null without a manager but an empty list when there are no drafts; each draft
     * becomes one map with the same six keys that getDraftListAsync sends.
     */
    public List<Map<String, Object>> getDraftList() {
        if (draftManager == null) {
            return null;
        }

        List<AliyunDraft> aliyunDrafts = draftManager.getDraftList();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < aliyunDrafts.size(); i++) {
            AliyunDraft aliyunDraft = aliyunDrafts.get(i);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", aliyunDraft.getId());
            map.put("projectId", aliyunDraft.getProjectId());
            map.put("name", aliyunDraft.getName());
            map.put("updateTime", aliyunDraft.getUpdateTime());
            map.put("editorProjectUri", aliyunDraft.getEditorProjectUri());
            map.put("duration", aliyunDraft.getDuration());
            result.add(map);
        }
        return result;
    }

    public void getDraftListAsync() {
        if (draftManager == null) {
            return;
        }

        draftManager.getDraftListByAsync(new AliyunDraftListCallback() {
            @Override
            public void onFailure(String msg) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "GetDraftListFailureAsyncCallback");
                result.put("data", msg);
                sendEvent(result);
            }

            @Override
            public void onSuccess(List<AliyunDraft> aliyunDrafts) {
                // The converted list goes under "data", with the same keys as getDraftList; on
                // failure "data" holds the SDK message instead.
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "GetDraftListSuccessAsyncCallback");

                List<Map<String, Object>> newData = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < aliyunDrafts.size(); i++) {
                    AliyunDraft aliyunDraft = aliyunDrafts.get(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", aliyunDraft.getId());
                    map.put("projectId", aliyunDraft.getProjectId());
                    map.put("name", aliyunDraft.getName());
                    map.put("updateTime", aliyunDraft.getUpdateTime());
                    map.put("editorProjectUri", aliyunDraft.getEditorProjectUri());
                    map.put("duration", aliyunDraft.getDuration());
                    newData.add(map);
                }

                result.put("data", newData);
                sendEvent(result);
            }
        });
    }

    /**
     * EditorHandler constructs this class but never calls this, so a caller must call it before
     * any draft method.
     */
    public void initDraftManager() {
        draftManager = AliyunDraftManager.getInstance(context);
    }

    /// 加载草稿
    /// @param projectId 待加载的工程ID
    public boolean loadDraft(String projectId) {
        // Returns true once preloading has started, not when it finishes; the outcome arrives
        // later as a loadProjectSuccess or loadProjectFailure event. False means no manager or no
        // draft with that project ID.
        final AliyunDraft aliyunDraft = findDraftByProjectId(projectId);
        if (aliyunDraft == null) {
            return false;
        }

        // draftManager is non-null here because findDraftByProjectId returns a draft only when the
        // manager exists.
        draftManager.preLoadDraft(aliyunDraft, new AliyunDraftResourceLoader() {
            @Override
            public void onFailure(String msg) {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "loadProjectFailure");
                // The failure event carries neither the SDK message nor the requested project ID.
                result.put("projectId", "");
                sendEvent(result);
            }

            @Override
            public void onHandleResourceTasks(List<AliyunDraftResTask> tasks) {
                // Each task whose source has a path is answered with its own source unchanged, so
                // resources are used from where the draft recorded them; tasks with a null path
                // get no callback.
                for (AliyunDraftResTask task : tasks) {
                    if (task.getSource().getPath() != null) {
                        task.onHandleCallback(task.getSource());
                    }
                }
            }

            @Override
            public void onSuccess() {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("method", "loadProjectSuccess");
                result.put("projectId", aliyunDraft.getProjectId());
                // Same URI that getDraftList reports under "editorProjectUri".
                result.put("projectConfig", aliyunDraft.getEditorProjectUri());
                sendEvent(result);
            }


        });

        return true;
    }

    public void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }


}
