/*
 * Bridges Flutter to a native video editor: one object is the factory for preview platform views
 * and the handler for one method channel and one event channel. Dart calls arrive in onMethodCall,
 * which turns ints, Booleans, strings, maps and lists into clip builders, enum values and encoding
 * parameters and passes them to a single EditorHandler. Most cases reply with that handler's
 * integer or boolean result. Events go the other way, through the sink that onListen gives the
 * handler. Each preview view built by create is kept by its view id so setPreview can rebind it
 * later, and destroy clears those views and tears the handler down.
 */
package aliyun.flutter.bridge;

import android.content.Context;

import com.aliyun.svideosdk.common.struct.common.AliyunClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.common.VideoQuality;
import com.aliyun.svideosdk.common.struct.effect.TrackAudioStream;
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;
import com.aliyun.svideosdk.common.struct.project.Source;
import com.aliyun.svideosdk.editor.EffectType;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One instance fills three Flutter roles at once, so the channels, the preview views and the
 * editor handler all share the state in these fields.
 */
class EditorPlugin extends PlatformViewFactory implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private FlutterPlugin.FlutterPluginBinding binding;
    private Context context;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Single handler used by every method call, the event sink and all preview views; it is built
     * once in the constructor and never replaced here, not even by destroy.
     */
    private EditorHandler editor;
    /**
     * Preview views keyed by platform view id; create fills it, setPreview reads it and only
     * destroy empties it.
     */
    private Map<Integer, EditorPreviewView> previewViews = new HashMap<>();

    /**
     * The view type and both channel names must match the strings the Dart side uses, or its views
     * and calls will never reach this object.
     */
    public EditorPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        super(StandardMessageCodec.INSTANCE);
        this.binding = binding;
        this.context = binding.getApplicationContext();
        binding.getPlatformViewRegistry().registerViewFactory("ed_ali_editor_preview_view", this);
        this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ed.aliyun.editor.method");
        this.methodChannel.setMethodCallHandler(this);
        this.eventChannel = new EventChannel(binding.getBinaryMessenger(), "ed.aliyun.editor.event");
        this.eventChannel.setStreamHandler(this);

        // The handler gets the application context taken from the binding, not an activity
        // context.
        editor = new EditorHandler(context);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        EditorPreviewView view = new EditorPreviewView(context, viewId);
        view.setEditor(editor.getEditor());
        previewViews.put(viewId, view);
        return view;
    }

    @Override
    public void onCancel(Object arguments) {
        editor.setEventSink(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        editor.setEventSink(eventSink);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.d("EDTeacher:onMethodCall","arguments:"+methodCall.arguments+"---->method:"+methodCall.method);
        switch (methodCall.method) {
            case "createAliEditor": {
                Map<String, Object> params = methodCall.arguments();
                // Passes the whole argument map to the handler unread, and the reply is null
                // whatever the handler does with it.
                editor.createEditor(params);
                result.success(null);
            }
            break;

            case "setPreview": {
                // Reading getEditor() again lets a view built earlier pick up the editor the
                // handler holds now. An unknown id is skipped and still gets a null reply.
                int previewId = methodCall.arguments();
                EditorPreviewView editorPreviewView = previewViews.get(previewId);
                if (editorPreviewView != null) {
                    editorPreviewView.setEditor(editor.getEditor());
                }
                result.success(null);
            }
            break;

            case "setDisplayMode": {
                int index = methodCall.arguments();
                // Index 0 selects FILL and 1 selects SCALE; any other index keeps the FILL
                // default.
                VideoDisplayMode displayMode = VideoDisplayMode.FILL;
                switch (index) {
                    case 0:
                        displayMode = VideoDisplayMode.FILL;
                        break;
                    case 1:
                        displayMode = VideoDisplayMode.SCALE;
                        break;
                }
                int r = editor.setDisplayMode(displayMode);
                result.success(r);
            }
            break;

            case "setFillBackgroundColor": {
                Map<String, Object> params = methodCall.arguments();
                // Each channel must arrive as a Dart double, because an integer would fail the
                // Double cast. The values are scaled to 0..255 below and are not clamped.
                float r = ((Double) params.get("r")).floatValue();
                float g = ((Double) params.get("g")).floatValue();
                float b = ((Double) params.get("b")).floatValue();
                float a = ((Double) params.get("a")).floatValue();
                // Packs the channels into one ARGB int, rounding each to nearest by adding 0.5
                // before truncation. Example: r=1.0, g=0.5, b=0.0, a=1.0 gives R=255<<16,
                // G=(int)128.0=0x80<<8, B=0 and A=255<<24, so the color is 0xFFFF8000. An alpha of
                // about 0.5 or more sets the sign bit, so the int is negative, which is the normal
                // form of an Android color int.
                final int A = (int) (a * 255.0f + 0.5f) << 24;
                final int R = (int) (r * 255.0f + 0.5f) << 16;
                final int G = (int) (g * 255.0f + 0.5f) << 8;
                final int B = (int) (b * 255.0f + 0.5f);
                int color = A | R | G | B;
                int r1 = editor.setFillBackgroundColor(color);
                result.success(r1);
            }
            break;

            //设置音量
            case "setVolume": {
                int volume = methodCall.arguments();
                int r = editor.setVolume(volume);
                result.success(r);
            }
            break;

            case "addMediaClip": {
                Map<String, Object> params = methodCall.arguments();
                // Without filePath nothing is built and the reply is null. Each optional key that
                // is left out keeps the builder's own default, and each key present must decode as
                // an Integer.
                if (params.get("filePath") != null) {
                    String filePath = (String) params.get("filePath");
                    AliyunVideoClip.Builder builder = new AliyunVideoClip.Builder();
                    builder.source(filePath);
                    if (params.get("startTime") != null) {
                        int startTime = (int) params.get("startTime");
                        builder.startTime(startTime);
                    }
                    if (params.get("endTime") != null) {
                        int endTime = (int) params.get("endTime");
                        builder.endTime(endTime);
                    }
                    if (params.get("duration") != null) {
                        int duration = (int) params.get("duration");
                        builder.duration(duration);
                    }
                    if (params.get("rotation") != null) {
                        int rotation = (int) params.get("rotation");
                        builder.rotation(rotation);
                    }
                    if (params.get("index") != null) {//插入到特定的位置
                        int index = (int) params.get("index");
                        int r = editor.insertClip(builder.build(), index);
                        result.success(r);
                    } else {
                        // Without an index the clip goes through addClip, and that call's integer
                        // result is the reply.
                        int r = editor.addClip(builder.build());
                        result.success(r);
                    }

                } else {
                    result.success(null);
                }
            }
            break;

            case "deleteMediaClip": {
                // methodCall.argument reads a key from a map argument. A missing index gives a
                // null reply and deletes nothing.
                if (methodCall.argument("index") != null) {
                    int index = methodCall.argument("index");
                    int r = editor.deleteClip(index);
                    result.success(r);
                } else {
                    result.success(null);
                }
            }
            break;

            case "updateAllClips": {
                // Builds the whole replacement list in the order received, dropping any entry that
                // has no filePath. The list handed over can therefore be shorter than the input,
                // or empty. The reply is null, not a result code.
                List<AliyunClip> clips = new ArrayList<>();
                // The argument must be a list of maps; the unchecked cast delays any type mismatch
                // until an entry is read.
                List<Map<String, Object>> paramsList = (List) methodCall.arguments;
                for (int i = 0; i < paramsList.size(); i++) {
                    Map<String, Object> params = paramsList.get(i);
                    if (params.get("filePath") != null) {
                        String filePath = (String) params.get("filePath");
                        // Fields are read the same way as in addMediaClip, but there is no index
                        // key here.
                        AliyunVideoClip.Builder builder = new AliyunVideoClip.Builder();
                        builder.source(filePath);
                        if (params.get("startTime") != null) {
                            int startTime = (int) params.get("startTime");
                            builder.startTime(startTime);
                        }
                        if (params.get("endTime") != null) {
                            int endTime = (int) params.get("endTime");
                            builder.endTime(endTime);
                        }
                        if (params.get("duration") != null) {
                            int duration = (int) params.get("duration");
                            builder.duration(duration);
                        }
                        if (params.get("rotation") != null) {
                            int rotation = (int) params.get("rotation");
                            builder.rotation(rotation);
                        }
                        clips.add(builder.build());
                    }
                }
                editor.updateAllClips(clips);
                result.success(null);
            }
            break;

            case "updateMediaClip": {
                Map<String, Object> params = methodCall.arguments();
                // A clip is replaced only when both filePath and index are present; if either is
                // missing the reply is null and nothing changes.
                if (params.get("filePath") != null) {
                    String filePath = (String) params.get("filePath");
                    AliyunVideoClip.Builder builder = new AliyunVideoClip.Builder();
                    builder.source(filePath);
                    if (params.get("startTime") != null) {
                        int startTime = (int) params.get("startTime");
                        builder.startTime(startTime);
                    }
                    if (params.get("endTime") != null) {
                        int endTime = (int) params.get("endTime");
                        builder.endTime(endTime);
                    }
                    if (params.get("duration") != null) {
                        int duration = (int) params.get("duration");
                        builder.duration(duration);
                    }
                    if (params.get("rotation") != null) {
                        int rotation = (int) params.get("rotation");
                        builder.rotation(rotation);
                    }
                    if (params.get("index") != null) {//更新特定clip
                        int index = (int) params.get("index");
                        int r = editor.updateClip(builder.build(), index);
                        result.success(r);
                    } else {
                        result.success(null);
                    }

                } else {
                    result.success(null);
                }
            }
            break;

            case "setMainStreamsAudioDenoise": {
                Boolean denoise = methodCall.arguments();
                int r = editor.denoiseFirstClip(denoise);
                result.success(r);
            }
            break;

            case "setMainStreamsAudioDenoiseWeight": {
                // The weight arrives as a bare int, and this code leaves its range to the handler.
                int weight = methodCall.arguments();
                int r = editor.denoiseFirstClipLevel(weight);
                result.success(r);
            }
            break;

            case "denoise": {
                Map<String, Object> params = methodCall.arguments();
                // Both streamId and denoiseWeight are required; if either is missing the reply is
                // null and the handler is not called.
                if (params.get("streamId") != null && params.get("denoiseWeight") != null) {
                    int streamId = (int) params.get("streamId");
                    int weight = (int) params.get("denoiseWeight");
                    int r = editor.denoise(streamId, weight);
                    result.success(r);
                } else {
                    result.success(null);
                }
            }
            break;

            case "applySourceChange": {
                int r = editor.applySourceChange();
                result.success(r);
            }
            break;

            case "swap": {
                // The swap runs only when both indexes are present, but the reply is null in every
                // case, so Dart cannot tell from it whether a swap happened.
                if (methodCall.argument("index1") != null && methodCall.argument("index2") != null) {
                    int index1 = methodCall.argument("index1");
                    int index2 = methodCall.argument("index2");
                    editor.swapClips(index1, index2);

                }
                result.success(null);
            }
            break;

            case "setAudioSilence": {
                Boolean isOn = methodCall.arguments();
                editor.setAudioSilence(isOn);
                result.success(null);
            }
            break;

            case "isAudioSilence": {
                boolean r = editor.isAudioSilence();
                result.success(r);
            }
            break;

            case "applyMusic": {
                // Every key is optional: a missing filePath leaves the builder without a source,
                // and all times are taken as milliseconds through TimeUnit. Example: {filePath,
                // startTime: 1500} sets only the source and a start of 1500 ms, and every other
                // field keeps the builder default.
                Map<String, Object> params = methodCall.arguments();
                // Logs the full argument map at info level before anything is built.
                Log.i("ApplyMusic:", params.toString());
                TrackAudioStream.Builder builder = new TrackAudioStream.Builder();
                if (params.get("filePath") != null) {
                    String filePath = (String) params.get("filePath");
                    builder.source(new Source(filePath));
                }
                if (params.get("audioWeight") != null) {
                    builder.audioWeight((int) params.get("audioWeight"));
                }
                if (params.get("startTime") != null) {
                    builder.startTime((int) params.get("startTime"), TimeUnit.MILLISECONDS);
                }
                if (params.get("streamId") != null) {
                    builder.streamId((int) params.get("streamId"));
                }

                if (params.get("streamStartTime") != null) {
                    builder.streamStartTime((int) params.get("streamStartTime"), TimeUnit.MILLISECONDS);
                }
                if (params.get("streamDuration") != null) {
                    builder.streamDuration((int) params.get("streamDuration"), TimeUnit.MILLISECONDS);
                }
                int r = editor.applyMusic(builder.build());
                result.success(r);
            }
            break;

            case "applyMusicWeight": {
                Map<String, Object> params = methodCall.arguments();
                // Both streamId and weight are required; if either is missing the reply is null
                // and no weight is set.
                if (params.get("streamId") != null && params.get("weight") != null) {
                    int streamId = (int) params.get("streamId");
                    int weight = (int) params.get("weight");
                    int r = editor.setMusicWeight(streamId, weight);
                    result.success(r);
                } else {
                    result.success(null);
                }

            }
            break;

            case "applyMusicMixWeight": {
                Map<String, Object> params = methodCall.arguments();
                // Uses the same checks as applyMusicWeight, but sends the weight to
                // setMusicMixWeight.
                if (params.get("streamId") != null && params.get("weight") != null) {
                    int streamId = (int) params.get("streamId");
                    int weight = (int) params.get("weight");
                    int r = editor.setMusicMixWeight(streamId, weight);
                    result.success(r);
                } else {
                    result.success(null);
                }

            }
            break;

            case "removeMusic": {
                int r = editor.removeMusic();
                result.success(r);
            }
            break;

            case "stopEdit": {
                result.success(0);
            }
            break;

            case "destroy": {
                // Tears down in this order: the views are forgotten, any compose is cancelled, the
                // sink is detached the same way onCancel does it, and then the handler is
                // destroyed.
                previewViews.clear();
                editor.cancelCompose();
                editor.setEventSink(null);
                editor.destroy();
                result.success(null);
            }
            break;

            case "compose": {
                // Starts from a default AliyunVideoParam and sets only the keys that are present.
                // outputPath is read without a check and passed on as it is. The reply is null
                // straight away, so the compose outcome is not part of it.
                Map<String, Object> params = methodCall.arguments();
                AliyunVideoParam param = new AliyunVideoParam();
                String outputPath = (String) params.get("outputPath");
                if (params.get("videoQuality") != null) {
                    VideoQuality videoQuality = VideoQuality.HD;
                    int qualityIndex = (int) params.get("videoQuality");
                    // Indexes 0 to 5 map to SSD, HD, SD, LD, PD and EPD in that order; any other
                    // value keeps HD.
                    switch (qualityIndex) {
                        case 5:
                            videoQuality = VideoQuality.EPD;
                            break;
                        case 4:
                            videoQuality = VideoQuality.PD;
                            break;
                        case 3:
                            videoQuality = VideoQuality.LD;
                            break;
                        case 2:
                            videoQuality = VideoQuality.SD;
                            break;
                        case 1:
                            videoQuality = VideoQuality.HD;
                            break;
                        case 0:
                            videoQuality = VideoQuality.SSD;
                            break;
                    }
                    param.setVideoQuality(videoQuality);
                }
                if (params.get("crf") != null) {
                    int crf = (int) params.get("crf");
                    param.setCrf(crf);
                }
                if (params.get("rate") != null) {
                    // rate must decode as a double; it is narrowed to float for setScaleRate.
                    double rate = (double) params.get("rate");
                    param.setScaleRate((float) rate);
                }
                if (params.get("videoCodec") != null) {
                    VideoCodecs videoCodecs = VideoCodecs.H264_HARDWARE;
                    int codecIndex = (int) params.get("videoCodec");
                    // 0 selects hardware H.264 and 1 selects OpenH264 software; any other value
                    // keeps hardware.
                    switch (codecIndex) {
                        case 1:
                            videoCodecs = VideoCodecs.H264_SOFT_OPENH264;
                            break;
                        case 0:
                            videoCodecs = VideoCodecs.H264_HARDWARE;
                            break;
                    }
                    param.setVideoCodec(videoCodecs);
                }
                if (params.get("scaleModel") != null) {
                    VideoDisplayMode scaleMode = VideoDisplayMode.FILL;
                    int scaleModeIndex = (int) params.get("scaleModel");
                    // 0 is FILL and 1 is SCALE; any other value keeps FILL.
                    switch (scaleModeIndex) {
                        case 1:
                            scaleMode = VideoDisplayMode.SCALE;
                            break;
                        case 0:
                            scaleMode = VideoDisplayMode.FILL;
                            break;
                    }
                    param.setScaleMode(scaleMode);
                }
                if (params.get("frameRate") != null) {
                    int frameRate = (int) params.get("frameRate");
                    param.setFrameRate(frameRate);
                }
                if (params.get("bitrate") != null) {
                    int bitrate = (int) params.get("bitrate");
                    param.setBitrate(bitrate);
                }
                if (params.get("gop") != null) {
                    int gop = (int) params.get("gop");
                    param.setGop(gop);
                }

                if (params.get("outputWidth") != null) {
                    int width = (int) params.get("outputWidth");
                    param.setOutputWidth(width);
                }

                if (params.get("outputHeight") != null) {
                    int height = (int) params.get("outputHeight");
                    param.setOutputHeight(height);
                }

                editor.compose(param, outputPath);
                result.success(null);
            }
            break;

            case "initDraftManager": {
                // Most draft calls go straight to the handler's draftHandler field. Only
                // loadProjectConfig goes through a method on the handler itself.
                editor.draftHandler.initDraftManager();
                result.success(null);
            }
            break;

            case "loadProjectConfig": {
                // The project id arrives as a bare string, and the boolean from loadDraft is the
                // reply.
                String projectId = methodCall.arguments();
                boolean r = editor.loadDraft(projectId);
                result.success(r);
            }
            break;

            case "getDraftList": {
                List<Map<String, Object>> r = editor.draftHandler.getDraftList();
                result.success(r);
            }
            break;

            case "deleteDraft": {
                String draftId = methodCall.arguments();
                // Deletion runs only for a non-null id, and both paths reply null.
                if (draftId != null) {
                    editor.draftHandler.deleteDraft(draftId);
                    result.success(null);
                } else {
                    result.success(null);
                }
            }
            break;

            case "clearDraft": {
                editor.draftHandler.clearDrafts();
                result.success(null);
            }
            break;

            case "getDraftListAsync": {
                // The async variants reply null at once, so the list or outcome is not part of
                // this reply.
                editor.draftHandler.getDraftListAsync();
                result.success(null);
            }
            break;

            case "clearDraftAsync": {
                editor.draftHandler.clearDraftsAsync();
                result.success(null);
            }
            break;

            case "stop": {
                int r = editor.stop();
                result.success(r);
            }
            break;

            case "play": {
                int r = editor.play();
                result.success(r);
            }
            break;

            case "replay": {
                int r = editor.replay();
                result.success(r);
            }
            break;

            case "seek": {
                Log.d("EDTeacher:seek",""+methodCall.arguments);
                // Seeks the editor to the position and replies its result.
                int time = methodCall.arguments();
                int r = editor.seek(time);
                result.success(r);
            }
            break;

            case "cancelCompose": {
                int r = editor.cancelCompose();
                result.success(r);
            }
            break;

            case "saveEffectToLocal": {
                int r = editor.saveEffectToLocal();
                result.success(r);
            }
            break;

            case "isPlaying": {
                boolean r = editor.isPlaying();
                result.success(r);
            }
            break;

            case "pause": {
                int r = editor.pause();
                result.success(r);
            }
            break;

            case "resume": {
                int r = editor.resume();
                result.success(r);
            }
            break;

            case "isPaused": {
                boolean r = editor.isPaused();
                result.success(r);
            }
            break;

            case "resetEffect": {
                // Indexes 0 to 4 map to TIME, MIX, MV, PITCH and MV_AUDIO in that order; any other
                // index keeps TIME.
                EffectType type = EffectType.EFFECT_TYPE_TIME;
                int index = methodCall.arguments();
                switch (index) {
                    case 0:
                        type = EffectType.EFFECT_TYPE_TIME;
                        break;
                    case 1:
                        type = EffectType.EFFECT_TYPE_MIX;
                        break;
                    case 2:
                        type = EffectType.EFFECT_TYPE_MV;
                        break;
                    case 3:
                        type = EffectType.EFFECT_TYPE_PITCH;
                        break;
                    case 4:
                        type = EffectType.EFFECT_TYPE_MV_AUDIO;
                        break;
                }
                int r = editor.resetEffect(type);
                result.success(r);
            }
            break;

            default:
                // Unknown method names get notImplemented, which the Flutter side receives as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }

    }
}
