/*
 * Bridges one SDK editor to Flutter: createEditor builds an editor from a project config path and
 * takes its clip manager. Playback, effect, music, clip and compose calls are forwarded to those
 * two objects. Most methods answer -1, false or nothing while no editor exists, which is before
 * createEditor or after destroy. Playback and compose callbacks become maps keyed by "method" that
 * are posted to the main thread through the event sink. Draft work goes to a DraftHandler built
 * from the same context, which receives the same sink in setEventSink.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.svideosdk.common.AliyunIClipConstructor;
import com.aliyun.svideosdk.common.AliyunIClipManager;
import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.editor.AliyunIComposeCallBack;
import com.aliyun.svideosdk.editor.AliyunIEditor;
import com.aliyun.svideosdk.editor.EditorCallBack;
import com.aliyun.svideosdk.editor.EffectType;
import com.aliyun.svideosdk.editor.impl.AliyunEditorFactory;

import io.flutter.Log;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EditorHandler {

    private AliyunIEditor editor;
    /**
     * Taken from the editor in createEditor and cleared with it in destroy; clip methods answer -1
     * or do nothing while it is null.
     */
    private AliyunIClipConstructor clipManager;
    private EventChannel.EventSink eventSink;
    public DraftHandler draftHandler;
    /**
     * The last argument to applyMusic, kept so removeMusic can pass the same stream back to the
     * editor.
     */
    private TrackAudioStream musicStream;

    public EditorHandler(Context context) {
        // The draft handler gets this context, but its manager is not initialised here, so draft
        // calls answer false or null until draftHandler.initDraftManager is called.
        draftHandler = new DraftHandler(context);
    }

    /**
     * Turns playback callbacks from the editor built in createEditor into events; checking the
     * sink before building each map skips the work when nobody listens, and sendEvent checks again
     * when the post runs.
     */
    private EditorCallBack editorCallBack = new EditorCallBack() {
        @Override
        public int onTextureRender(int textureId, int width, int height) {
            // Both render hooks return 0 without touching the texture.
            return 0;
        }

        @Override
        public int onCustomRender(int textureId, int width, int height) {
            return 0;
        }

        @Override
        public void onDataReady() {
            if (eventSink != null) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("method", "playDataReady");
                sendEvent(ret);
            }
        }

        @Override
        public void onPlayProgress(long current, long duration) {
            if (eventSink != null) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("method", "playProgress");
                // current goes out as "playTime" and duration as "streamPlayTime".
                ret.put("playTime", current);
                ret.put("streamPlayTime", duration);
                sendEvent(ret);
            }
        }

        @Override
        public void onEnd(int state) {
            if (eventSink != null) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("method", "playComplete");
                sendEvent(ret);
            }
        }

        @Override
        public void onError(int code) {
            if (eventSink != null) {
                Map<String, Object> ret = new HashMap<String, Object>();
                ret.put("method", "playError");
                ret.put("code", code);
                sendEvent(ret);
            }
        }

    };

    /**
     * Same main-thread posting as in DraftHandler: the sink is read when the task runs, so events
     * posted while no sink is set are dropped.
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

    public void setAudioSilence(boolean flag) {
        if (editor != null) {
            editor.setAudioSilence(flag);
        }
    }

    public int setDisplayMode(VideoDisplayMode mode) {
        if (editor != null) {
            return editor.setDisplayMode(mode);
        } else {
            return -1;
        }
    }

    public void setEventSink(EventChannel.EventSink sink) {
        this.eventSink = sink;
        // The draft handler gets the same sink, so draft and editor events reach one channel;
        // passing null silences both.
        this.draftHandler.setEventSink(eventSink);
    }

    public int setFillBackgroundColor(int color) {
        if (editor != null) {
            return editor.setFillBackgroundColor(color);
        } else {
            return -1;
        }
    }

    public int denoiseFirstClip(boolean enable) {
        if (editor != null) {
            // Reads the clips from the editor's source part manager and denoises only the first
            // one; it returns -1 when there is no editor or the list is empty, and later clips are
            // never touched.
            AliyunIClipManager clipManager = editor.getSourcePartManager();
            List<AliyunClip> allClips = clipManager.getAllClips();
            if (!allClips.isEmpty()) {
                int firstId = allClips.get(0).getId();
                return editor.denoise(firstId, enable);
            }
        }
        return -1;
    }

    public int denoiseFirstClipLevel(int level) {
        if (editor != null) {
            AliyunIClipManager clipManager = editor.getSourcePartManager();
            List<AliyunClip> allClips = clipManager.getAllClips();
            if (!allClips.isEmpty()) {
                int firstId = allClips.get(0).getId();
                // Same first-clip lookup, but with the level overload of denoise instead of the
                // on/off one.
                return editor.denoise(firstId, level);
            }
        }
        return -1;
    }

    public int setVolume(int volume) {
        if (editor != null) {
            return editor.setVolume(volume);
        }
        return -1;
    }

    public int stop() {
        if (editor != null) {
            return editor.stop();
        }
        return -1;
    }

    public void swapClips(int from, int to) {
        if (clipManager != null) {
            // Without a clip manager the swap is dropped silently, since this method returns
            // nothing.
            clipManager.swap(from, to);
        }
    }

    public void updateAllClips(List<AliyunClip> clips) {
        if (clipManager != null) {
            clipManager.updateAllClips(clips);
        }
    }

    public int updateClip(AliyunClip clip, int index) {
        if (clipManager != null) {
            // The SDK takes the index first, so the arguments swap places when forwarded.
            return clipManager.updateMediaClip(index, clip);
        } else {
            return -1;
        }
    }

    public int addClip(AliyunClip clip) {
        if (clipManager != null) {
            // Appends the clip, whereas insertClip passes an index to the same SDK method.
            return clipManager.addMediaClip(clip);
        } else {
            return -1;
        }
    }

    public int insertClip(AliyunClip clip, int index) {
        if (clipManager != null) {
            return clipManager.addMediaClip(index, clip);
        } else {
            return -1;
        }
    }

    public int applyMusic(TrackAudioStream trackAudioStream) {
        Log.i("applyMusic->", "trackAudioStream--->" + trackAudioStream);
        // The stream is stored before the checks, so a null argument or a missing editor still
        // replaces the stream that removeMusic will later remove.
        musicStream = trackAudioStream;
        if (editor != null && trackAudioStream != null) {
            return editor.applyMusic(trackAudioStream);
        } else {
            return -1;
        }
    }

    public int setMusicMixWeight(int index, int music) {
        if (editor != null) {
            // Index and weight go to applyMusicMixWeight here and to applyMusicWeight in
            // setMusicWeight.
            return editor.applyMusicMixWeight(index, music);
        } else {
            return -1;
        }
    }

    public int setMusicWeight(int index, int music) {
        if (editor != null) {
            return editor.applyMusicWeight(index, music);
        } else {
            return -1;
        }
    }

    public int applySourceChange() {
        if (editor != null) {
            return editor.applySourceChange();
        } else {
            return -1;
        }
    }

    public int cancelCompose() {
        if (editor != null) {
            return editor.cancelCompose();
        } else {
            return -1;
        }
    }

    public void compose(AliyunVideoParam aliyunVideoParam, String outputPath) {
        if (editor != null) {
            // Without an editor nothing is composed and no event is sent; otherwise progress,
            // errors and completion arrive as composeProgress, composeError and composeComplete
            // events.
            editor.compose(aliyunVideoParam, outputPath, new AliyunIComposeCallBack() {
                @Override
                public void onComposeError(int errorCode) {
                    if (eventSink != null) {
                        Map<String, Object> ret = new HashMap<String, Object>();
                        ret.put("method", "composeError");
                        ret.put("code", errorCode);
                        sendEvent(ret);
                    }
                }

                @Override
                public void onComposeProgress(int progress) {
                    if (eventSink != null) {
                        Map<String, Object> ret = new HashMap<String, Object>();
                        ret.put("method", "composeProgress");
                        ret.put("progress", progress);
                        sendEvent(ret);
                    }
                }

                @Override
                public void onComposeCompleted() {
                    if (eventSink != null) {
                        Map<String, Object> ret = new HashMap<String, Object>();
                        ret.put("method", "composeComplete");
                        sendEvent(ret);
                    }
                }
            });
        }
    }

    /**
     * Both "filePath" and "projectId" are required; a missing key makes get return null and
     * toString throw. An earlier editor is destroyed first. The clip manager is taken from the new
     * editor, so clip calls act on it from here on.
     */
    public void createEditor(Map<String, Object> params) {
        String configPath = params.get("filePath").toString();
        String projectId = params.get("projectId").toString();
        destroy();
        // The config path string is parsed as a URI, and playback callbacks go to editorCallBack.
        editor = AliyunEditorFactory.creatAliyunEditor(Uri.parse(configPath), editorCallBack);
        editor.getEditorProject().setProjectId(projectId);
        clipManager = editor.getSourcePartManager();
    }

    public int deleteClip(int index) {
        if (clipManager != null) {
            return clipManager.deleteMediaClip(index);
        } else {
            return -1;
        }
    }

    public int denoise(int clipId, int denoiseLevel) {
        if (editor != null) {
            return editor.denoise(clipId, denoiseLevel);
        } else {
            return -1;
        }
    }

    /**
     * Does nothing to an editor before createEditor or after an earlier destroy. Clip calls answer
     * -1 afterwards.
     */
    public void destroy() {
        if (editor != null) {
            editor.onDestroy();
        }
        // Both references are cleared even when the editor was already null, so editor and clip
        // manager are always null together after this.
        editor = null;
        clipManager = null;
    }

    /**
     * Null before createEditor or after destroy.
     */
    public AliyunIEditor getEditor() {
        return editor;
    }

    public boolean isAudioSilence() {
        // Without an editor this, isPaused and isPlaying all return false, so a caller cannot tell
        // a missing editor from an unmuted or idle one.
        if (editor != null) {
            return editor.isAudioSilence();
        } else {
            return false;
        }
    }

    public boolean isPaused() {
        if (editor != null) {
            return editor.isPaused();
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        if (editor != null) {
            return editor.isPlaying();
        } else {
            return false;
        }
    }

    public boolean loadDraft(String projectId) {
        // draftHandler is public and can be reassigned, so it is checked before delegating; true
        // only means preloading started.
        if (draftHandler != null) {
            return draftHandler.loadDraft(projectId);
        } else {
            return false;
        }
    }

    public int pause() {
        if (editor != null) {
            return editor.pause();
        } else {
            return -1;
        }
    }

    public int play() {
        if (editor != null) {
            return editor.play();
        } else {
            return -1;
        }
    }

    /**
     * Removes the last stream passed to applyMusic. Returns 0, not -1, when no stream is stored,
     * and -1 when a stream is stored but no editor exists.
     */
    public int removeMusic() {
        if (musicStream != null){
            // The stored stream is kept after removal, so a second call passes the same stream to
            // the editor again.
            return editor != null ? editor.removeMusic(musicStream) : -1;
        }
        return 0;
    }

    public int replay() {
        if (editor != null) {
            return editor.replay();
        } else {
            return -1;
        }
    }

    /**
     * The effect type is passed through unchanged, and the editor's own result code is returned.
     */
    public int resetEffect(EffectType effectType) {
        if (editor != null) {
            return editor.resetEffect(effectType);
        } else {
            return -1;
        }
    }

    public int seek(long time) {
        if (editor != null) {
            return editor.seek(time);
        } else {
            return -1;
        }
    }

    public int resume() {
        if (editor != null) {
            return editor.resume();
        } else {
            return -1;
        }
    }

    public int saveEffectToLocal() {
        // Returns -1 without an editor; otherwise the editor's result as is.
        if (editor != null) {
            return editor.saveEffectToLocal();
        } else {
            return -1;
        }
    }
}
