// Stand-in for the short-video SDK (a video engine behind a licence, not served here): the
// editor. Times are in milliseconds; calls answer 0, or an error code on wrong input.
package com.aliyun.svideosdk.editor;

import android.content.Context;
import android.view.SurfaceView;

import com.aliyun.svideosdk.common.AliyunIClipConstructor;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.common.struct.project.AliyunEditorProject;

/**
 * Declares the editor's calls and nothing else. The 0 or error code that each call returns comes
 * from whichever class implements this interface.
 */
public interface AliyunIEditor {
    int init(SurfaceView surfaceView, Context context);

    AliyunEditorProject getEditorProject();

    AliyunIClipConstructor getSourcePartManager();

    int play();

    int pause();

    int resume();

    int stop();

    int replay();

    int seek(long time);

    boolean isPlaying();

    boolean isPaused();

    void setAudioSilence(boolean silence);

    boolean isAudioSilence();

    int setVolume(int volume);

    int denoise(int id, boolean enable);

    int denoise(int id, int level);

    int applyMusic(TrackAudioStream stream);

    int applyMusicWeight(int streamId, int weight);

    int applyMusicMixWeight(int streamId, int weight);

    int removeMusic(TrackAudioStream stream);

    int setDisplayMode(VideoDisplayMode mode);

    int setFillBackgroundColor(int color);

    int resetEffect(EffectType type);

    int applySourceChange();

    int compose(AliyunVideoParam param, String outputPath, AliyunIComposeCallBack callback);

    int cancelCompose();

    int saveEffectToLocal();

    void onDestroy();
}
