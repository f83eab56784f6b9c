/*
 * Exposes the SDK importer to Flutter over one method channel and forwards each call to an
 * ImportController built in the constructor. The controller needs initImporter before any other
 * call, because until then it holds no importer. setVideoParam and addMediaClip feed the importer,
 * generateProjectConfigure returns the configuration string it produces, and release frees it. Map
 * arguments are decoded the same way as in the editor bridge.
 */
package aliyun.flutter.bridge;

import android.content.Context;

import com.aliyun.svideosdk.common.struct.common.AliyunVideoClip;
import com.aliyun.svideosdk.common.struct.common.AliyunVideoParam;
import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.common.VideoQuality;
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

class ImporterPlugin implements MethodChannel.MethodCallHandler {
    private Context context;
    private MethodChannel channel;
    private ImportController importController;

    /**
     * Registers the channel on the engine's messenger; the channel name must match the string used
     * on the Dart side.
     */
    public ImporterPlugin(FlutterPlugin.FlutterPluginBinding binding) {
        this.context = binding.getApplicationContext();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "ed.aliyun.importor.method");
        this.channel.setMethodCallHandler(this);
        // The controller is built here, but it holds no importer until initImporter runs.
        this.importController = new ImportController(context);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Each case that completes replies exactly once, and unknown names get notImplemented.
        switch (methodCall.method) {
            case "initImporter": {
                // Must come before every other call in this switch, because the others all use the
                // importer this creates.
                importController.createImporter();
                result.success(null);
            }
            break;

            case "setVideoParam": {
                Map<String, Object> params = methodCall.arguments();
                // Starts from a default parameter set and overwrites only the keys present.
                // Quality 0 to 5 maps to SSD, HD, SD, LD, PD and EPD, with HD kept for any other
                // value. Codec 0 is hardware and 1 is OpenH264. scaleModel 0 is FILL and 1 is
                // SCALE, with the first option kept for any other value.
                AliyunVideoParam param = new AliyunVideoParam();
                if (params.get("videoQuality") != null) {
                    VideoQuality videoQuality = VideoQuality.HD;
                    int qualityIndex = (int) params.get("videoQuality");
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
                    // rate must arrive as a Dart double, because an integer would fail the cast;
                    // it is narrowed to float for the parameter.
                    double rate = (double) params.get("rate");
                    param.setScaleRate((float) rate);
                }
                if (params.get("videoCodec") != null) {
                    VideoCodecs videoCodecs = VideoCodecs.H264_HARDWARE;
                    int codecIndex = (int) params.get("videoCodec");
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
                // The parameters go to the importer in one call, and the reply is always null.
                importController.applyVideoParam(param);
                result.success(null);
            }
            break;

            case "addMediaClip": {
                Map<String, Object> params = methodCall.arguments();
                // Without filePath no clip is added and the reply is null; otherwise the
                // importer's integer result is the reply. There is no index key here, so clips can
                // only be added, never inserted at a position.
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

                    int r = importController.addMediaClip(builder.build());
                    result.success(r);
                } else {
                    result.success(null);
                }

            }
            break;

            case "generateProjectConfigure": {
                // The importer's generated configuration string is sent back as it is.
                String config = importController.generateProjectConfig();
                result.success(config);
            }
            break;

            case "release": {
                // Release is forwarded, but the controller keeps its importer reference
                // afterwards.
                importController.release();
                result.success(null);
            }
            break;

            default:
                result.notImplemented();
                break;
        }


    }
}
