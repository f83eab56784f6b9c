// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the editor
// on one project file. It decodes and renders nothing: it keeps the clip list and what it is
// given, plays by the clock (progress, then the end), and composes by copying the first clip's
// file to the output path after progress steps a tick apart, so that a cancel can stop it.
package com.aliyun.svideosdk.editor.impl;

import android.content.Context;
import android.view.SurfaceView;

import com.aliyun.svideosdk.common.AliyunIClipConstructor;
import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.common.struct.project.AliyunEditorProject;
import com.aliyun.svideosdk.editor.AliyunIComposeCallBack;
import com.aliyun.svideosdk.editor.AliyunIEditor;
import com.aliyun.svideosdk.editor.EditorCallBack;
import com.aliyun.svideosdk.editor.EffectType;
import com.aliyun.svideosdk.editor.draft.AliyunDraftManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AliyunEditorImpl implements AliyunIEditor, AliyunIClipConstructor {
    static final int ERROR_INVALID_ARGUMENT = -2;
    static final int ERROR_STATE = -3;
    static final int ERROR_IO = -4;
    private static final long TICK_MS = 20;

    private final File projectFile;
    private final EditorCallBack callBack;
    private final AliyunEditorProject project = new AliyunEditorProject();
    private final List<AliyunClip> clips = new ArrayList<>();
    private final Map<Integer, TrackAudioStream> musics = new LinkedHashMap<>();
    /** What the audio and display calls were given, by name. */
    private final Map<String, Object> applied = new HashMap<>();
    private boolean loadFailed;
    private boolean playing;
    private boolean paused;
    private long position;
    private Thread player;
    private volatile boolean composeCancelled;

    AliyunEditorImpl(File projectFile, EditorCallBack callBack) {
        this.projectFile = projectFile;
        this.callBack = callBack;
        try {
            clips.addAll(AliyunEditorProject.readClips(projectFile));
        } catch (IOException e) {
            loadFailed = true;
        }
    }

    /**
     * The surface view and context are ignored here, while the SDK's editor shows its preview in
     * that view; init only reports whether the project file could be read.
     */
    @Override
    public int init(SurfaceView surfaceView, Context context) {
        if (loadFailed) {
            callBack.onError(ERROR_IO);
            return ERROR_IO;
        }
        callBack.onDataReady();
        return 0;
    }

    @Override
    public AliyunEditorProject getEditorProject() {
        return project;
    }

    @Override
    public AliyunIClipConstructor getSourcePartManager() {
        return this;
    }

    private synchronized long duration() {
        long total = 0;
        for (AliyunClip clip : clips) {
            total += clip.getDuration();
        }
        return total;
    }

    @Override
    public synchronized int play() {
        if (clips.isEmpty()) {
            return ERROR_STATE;
        }
        if (!playing) {
            startPlayer();
        }
        return 0;
    }

    private void startPlayer() {
        playing = true;
        paused = false;
        player = new Thread(this::runPlayer);
        player.start();
    }

    private void runPlayer() {
        long last = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!playing || player != Thread.currentThread()) {
                    return;
                }
                long now = System.currentTimeMillis();
                long total = duration();
                position = Math.min(position + now - last, total);
                last = now;
                callBack.onPlayProgress(position, total);
                if (position >= total) {
                    playing = false;
                    position = 0;
                    callBack.onEnd(0);
                    return;
                }
            }
        }
    }

    @Override
    public synchronized int pause() {
        if (!playing) {
            return ERROR_STATE;
        }
        playing = false;
        paused = true;
        return 0;
    }

    @Override
    public synchronized int resume() {
        if (!paused) {
            return ERROR_STATE;
        }
        startPlayer();
        return 0;
    }

    @Override
    public synchronized int stop() {
        playing = false;
        paused = false;
        position = 0;
        return 0;
    }

    @Override
    public synchronized int replay() {
        stop();
        return play();
    }

    @Override
    public synchronized int seek(long time) {
        if (time < 0 || time > duration()) {
            return ERROR_INVALID_ARGUMENT;
        }
        position = time;
        return 0;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    @Override
    public void setAudioSilence(boolean silence) {
        applied.put("silence", silence);
    }

    @Override
    public boolean isAudioSilence() {
        return Boolean.TRUE.equals(applied.get("silence"));
    }

    @Override
    public int setVolume(int volume) {
        return keep(volume >= 0, "volume", volume);
    }

    /**
     * The id is a clip's or a music stream's.
     */
    private synchronized boolean isStream(int id) {
        for (AliyunClip clip : clips) {
            if (clip.getId() == id) {
                return true;
            }
        }
        return musics.containsKey(id);
    }

    @Override
    public int denoise(int id, boolean enable) {
        return keep(isStream(id), "denoise " + id, enable);
    }

    @Override
    public int denoise(int id, int level) {
        return keep(isStream(id) && level >= 0, "denoise " + id, level);
    }

    @Override
    public synchronized int applyMusic(TrackAudioStream stream) {
        if (stream.getSource() == null || stream.getSource().getPath() == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        musics.put(stream.getStreamId(), stream);
        return 0;
    }

    @Override
    public synchronized int applyMusicWeight(int streamId, int weight) {
        return keep(musics.containsKey(streamId), "musicWeight " + streamId, weight);
    }

    @Override
    public synchronized int applyMusicMixWeight(int streamId, int weight) {
        return keep(musics.containsKey(streamId), "musicMixWeight " + streamId, weight);
    }

    @Override
    public synchronized int removeMusic(TrackAudioStream stream) {
        return musics.remove(stream.getStreamId()) != null ? 0 : ERROR_INVALID_ARGUMENT;
    }

    @Override
    public int setDisplayMode(VideoDisplayMode mode) {
        return keep(true, "displayMode", mode);
    }

    @Override
    public int setFillBackgroundColor(int color) {
        return keep(true, "fillBackgroundColor", color);
    }

    /**
     * Returns 0 without touching any stored state, unlike the SDK, whose resetEffect removes the
     * applied effects of the given type.
     */
    @Override
    public int resetEffect(EffectType type) {
        return 0;
    }

    private int keep(boolean valid, String name, Object value) {
        if (!valid) {
            return ERROR_INVALID_ARGUMENT;
        }
        applied.put(name, value);
        return 0;
    }

    /**
     * Returns 0 and does nothing, since clip edits here change the list that play and compose read
     * at once; in the SDK, edits made through the source part manager take effect only on this
     * call.
     */
    @Override
    public int applySourceChange() {
        return 0;
    }

    /**
     * The video param is ignored, while the SDK encodes the output to it; here the output file is
     * byte for byte the first clip's file, so its size, resolution and format are that clip's.
     */
    @Override
    public int compose(AliyunVideoParam param, final String outputPath, final AliyunIComposeCallBack callback) {
        final List<AliyunClip> sources = getAllClips();
        if (sources.isEmpty() || outputPath == null) {
            callback.onComposeError(ERROR_INVALID_ARGUMENT);
            return ERROR_INVALID_ARGUMENT;
        }
        composeCancelled = false;
        new Thread(() -> {
            try {
                byte[] data = Files.readAllBytes(Paths.get(sources.get(0).getSource()));
                for (int progress = 0; progress <= 100; progress += 25) {
                    Thread.sleep(TICK_MS);
                    if (composeCancelled) {
                        return;
                    }
                    callback.onComposeProgress(progress);
                }
                Files.write(Paths.get(outputPath), data);
                callback.onComposeCompleted();
            } catch (IOException e) {
                callback.onComposeError(ERROR_IO);
            } catch (InterruptedException e) {
                // Stopped from outside: no result is reported.
            }
        }).start();
        return 0;
    }

    @Override
    public int cancelCompose() {
        composeCancelled = true;
        return 0;
    }

    /**
     * Writes the clips back to the project file and saves a draft of it beside that file, in the
     * drafts folder that the draft manager lists.
     */
    @Override
    public int saveEffectToLocal() {
        try {
            AliyunEditorProject.updateClips(projectFile, getAllClips());
            AliyunDraftManager.save(new File(projectFile.getParentFile(), AliyunDraftManager.FOLDER),
                    project.getProjectId(), projectFile, duration());
            return 0;
        } catch (IOException e) {
            return ERROR_IO;
        }
    }

    @Override
    public synchronized void onDestroy() {
        stop();
        composeCancelled = true;
    }

    @Override
    public synchronized List<AliyunClip> getAllClips() {
        return new ArrayList<>(clips);
    }

    @Override
    public synchronized int addMediaClip(AliyunClip clip) {
        clips.add(clip);
        return 0;
    }

    @Override
    public synchronized int addMediaClip(int index, AliyunClip clip) {
        if (index < 0 || index > clips.size()) {
            return ERROR_INVALID_ARGUMENT;
        }
        clips.add(index, clip);
        return 0;
    }

    private boolean inRange(int index) {
        return index >= 0 && index < clips.size();
    }

    @Override
    public synchronized int deleteMediaClip(int index) {
        if (!inRange(index)) {
            return ERROR_INVALID_ARGUMENT;
        }
        clips.remove(index);
        return 0;
    }

    @Override
    public synchronized int updateMediaClip(int index, AliyunClip clip) {
        if (!inRange(index)) {
            return ERROR_INVALID_ARGUMENT;
        }
        clips.set(index, clip);
        return 0;
    }

    @Override
    public synchronized int updateAllClips(List<AliyunClip> newClips) {
        clips.clear();
        clips.addAll(newClips);
        return 0;
    }

    @Override
    public synchronized int swap(int index1, int index2) {
        if (!inRange(index1) || !inRange(index2)) {
            return ERROR_INVALID_ARGUMENT;
        }
        Collections.swap(clips, index1, index2);
        return 0;
    }
}
