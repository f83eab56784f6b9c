// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the drafts
// that the editor's saveEffectToLocal saved, one JSON file each in the drafts folder of the app's
// files folder.
package com.aliyun.svideosdk.editor.draft;

import android.content.Context;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.project.AliyunEditorProject;
import com.aliyun.svideosdk.common.struct.project.Source;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Each getInstance call builds a new manager over the drafts folder inside the app's files folder.
 * The static save writes one draft as a JSON file named by a random UUID. getDraftList reads back
 * every file in the folder, and deleteDraft removes a draft's file by its id.
 */
public class AliyunDraftManager {
    public static final String FOLDER = "drafts";
    private final File folder;

    private AliyunDraftManager(File folder) {
        this.folder = folder;
    }

    public static AliyunDraftManager getInstance(Context context) {
        return new AliyunDraftManager(new File(context.getFilesDir(), FOLDER));
    }

    public static void save(File folder, String projectId, File projectFile, long duration) throws IOException {
        String id = UUID.randomUUID().toString();
        try {
            JSONObject draft = new JSONObject().put("id", id).put("projectId", projectId)
                    .put("name", projectFile.getName()).put("updateTime", System.currentTimeMillis())
                    .put("editorProjectUri", projectFile.getAbsolutePath()).put("duration", duration);
            folder.mkdirs();
            Files.write(new File(folder, id + ".json").toPath(), draft.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Oldest first.
     */
    public List<AliyunDraft> getDraftList() {
        List<AliyunDraft> drafts = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                drafts.add(new AliyunDraft(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))));
            } catch (IOException | JSONException e) {
                // A single unreadable file fails the whole list, and getDraftListByAsync turns
                // that failure into onFailure.
                throw new IllegalStateException("unreadable draft " + file, e);
            }
        }
        drafts.sort(Comparator.comparingLong(AliyunDraft::getUpdateTime));
        return drafts;
    }

    public void getDraftListByAsync(final AliyunDraftListCallback callback) {
        new Thread(() -> {
            List<AliyunDraft> drafts;
            try {
                drafts = getDraftList();
            } catch (IllegalStateException e) {
                callback.onFailure(e.getMessage());
                return;
            }
            callback.onSuccess(drafts);
        }).start();
    }

    public void deleteDraft(String id) {
        new File(folder, id + ".json").delete();
    }

    /**
     * Hands the draft's clip sources to the loader, then reports success; fails when the draft's
     * project file is gone or unreadable.
     */
    public void preLoadDraft(AliyunDraft draft, AliyunDraftResourceLoader loader) {
        List<AliyunDraftResTask> tasks = new ArrayList<>();
        try {
            for (AliyunClip clip : AliyunEditorProject.readClips(new File(draft.getEditorProjectUri()))) {
                tasks.add(new AliyunDraftResTask(new Source(clip.getSource())));
            }
        } catch (IOException e) {
            loader.onFailure("cannot read project " + draft.getEditorProjectUri() + ": " + e.getMessage());
            return;
        }
        loader.onHandleResourceTasks(tasks);
        loader.onSuccess();
    }
}
