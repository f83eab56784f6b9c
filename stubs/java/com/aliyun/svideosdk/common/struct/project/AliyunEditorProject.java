// Stand-in for the short-video SDK (a video engine behind a licence, not served here): an
// editor's project, and the project file (JSON: the video param and the clips) that the importer
// writes and the editor and the draft manager read.
package com.aliyun.svideosdk.common.struct.project;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AliyunEditorProject {
    private String projectId;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public static void write(File file, Map<String, Object> videoParam, List<AliyunClip> clips) throws IOException {
        try {
            save(file, new JSONObject().put("videoParam", new JSONObject(videoParam)), clips);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Replaces the clips of a project file and keeps its video param.
     */
    public static void updateClips(File file, List<AliyunClip> clips) throws IOException {
        save(file, read(file), clips);
    }

    private static JSONObject read(File file) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void save(File file, JSONObject project, List<AliyunClip> clips) throws IOException {
        try {
            JSONArray clipArray = new JSONArray();
            for (AliyunClip clip : clips) {
                clipArray.put(new JSONObject().put("source", clip.getSource()).put("startTime", clip.getStartTime())
                        .put("endTime", clip.getEndTime()).put("duration", clip.getDuration())
                        .put("rotation", clip.getRotation()));
            }
            Files.write(file.toPath(), project.put("clips", clipArray).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Each clip read gets a new id.
     */
    public static List<AliyunClip> readClips(File file) throws IOException {
        try {
            JSONArray clipArray = read(file).getJSONArray("clips");
            List<AliyunClip> clips = new ArrayList<>();
            for (int i = 0; i < clipArray.length(); i++) {
                JSONObject clip = clipArray.getJSONObject(i);
                clips.add(new AliyunVideoClip.Builder().source(clip.optString("source", null))
                        .startTime(clip.optLong("startTime")).endTime(clip.optLong("endTime"))
                        .duration(clip.optLong("duration")).rotation(clip.optInt("rotation")).build());
            }
            return clips;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
