/*
 * Connects two Flutter channels to a single CropController. The method channel
 * "ed.aliyun.crop.method" carries configuration and control calls. The event channel
 * "ed.aliyun.crop.event" hands its sink to the controller, so crop progress and results flow back
 * to Dart. Each method call decodes its arguments, turns numeric codes into SDK enums, forwards
 * them to the controller and replies success with null; unknown names get notImplemented. Order
 * matters: the controller ignores every setter until initCrop has created its parameter object,
 * and a later initCrop starts from fresh parameters.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.graphics.Rect;

import com.aliyun.svideosdk.common.struct.common.VideoDisplayMode;
import com.aliyun.svideosdk.common.struct.common.VideoQuality;
import com.aliyun.svideosdk.common.struct.encoder.VideoCodecs;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

class CropChannelHandler implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    private Context context;
    private EventChannel eventChannel;
    private MethodChannel methodChannel;
    /**
     * Shared by both channels: the event side sets its sink and the method side drives the crop
     * through it.
     */
    private CropController cropController;

    /**
     * Both handlers are registered on the same binary messenger, so this object serves both
     * channels once it is constructed.
     */
    public CropChannelHandler(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "ed.aliyun.crop.event");
        eventChannel.setStreamHandler(this);

        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ed.aliyun.crop.method");
        methodChannel.setMethodCallHandler(this);

        cropController = new CropController(context);
    }

    @Override
    public void onCancel(Object arguments) {
        // Clearing the sink makes the controller drop any later events, because its sendEvent
        // checks for null before delivering.
        cropController.setEventSink(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        cropController.setEventSink(events);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {

            // Width and height must arrive as Dart doubles, and the int cast truncates toward
            // zero, so 720.9 becomes 720.
            case "setOutputSize": {
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                double widthD = (Double) map.get("width");
                double heightD = (Double) map.get("height");
                int width = (int) widthD;
                int height = (int) heightD;

                cropController.setOutputSize(width, height);

                result.success(null);
                break;
            }
            case "setOutputPath": {
                cropController.setOutputPath(call.arguments.toString());
                result.success(null);
                break;
            }
            case "setInputPath": {
                cropController.setInputPath(call.arguments.toString());
                result.success(null);
                break;
            }
            // Dart sends an origin plus a size, while Rect takes edges: x=10, y=20, width=100,
            // height=50 gives Rect(10, 20, 110, 70).
            case "setRect": {
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                Integer x = (Integer) map.get("x");
                Integer y = (Integer) map.get("y");
                Integer width = (Integer) map.get("width");
                Integer height = (Integer) map.get("height");
                Rect rect = new Rect(x, y, x + width, y + height);

                cropController.setCropRect(rect);

                result.success(null);
                break;
            }
            // Only 1 selects SCALE; 0 and any other value fall back to FILL.
            case "setCropMode": {
                int mode = (int) call.arguments;
                VideoDisplayMode videoDisplayMode = VideoDisplayMode.FILL;
                if (mode == 1) {
                    videoDisplayMode = VideoDisplayMode.SCALE;
                }

                cropController.setCropMode(videoDisplayMode);

                result.success(null);
                break;
            }
            // Only 0 selects the OpenH264 software encoder; any other value uses the hardware H264
            // encoder.
            case "setEncodeMode": {
                int mode = (int) call.arguments;
                VideoCodecs videoCodecs = VideoCodecs.H264_HARDWARE;
                if (mode == 0) {
                    videoCodecs = VideoCodecs.H264_SOFT_OPENH264;
                }

                cropController.setEncodeCodec(videoCodecs);

                result.success(null);
                break;
            }
            case "setStartTime": {
                // The int is widened to long by the controller's setter; no unit conversion
                // happens here.
                int time = (int) call.arguments;

                cropController.setStartTime(time);

                result.success(null);
                break;
            }
            case "setEndTime": {
                int time = (int) call.arguments;

                cropController.setEndTime(time);
                result.success(null);
                break;
            }
            // Codes 0 to 5 map to SSD, HD, SD, LD, PD and EPD in that order; an unknown code keeps
            // the SD default.
            case "setVideoQuality": {
                VideoQuality videoQuality = VideoQuality.SD;

                int quality = (int) call.arguments;
                if (quality == 0) {
                    videoQuality = VideoQuality.SSD;
                } else if (quality == 1) {
                    videoQuality = VideoQuality.HD;
                } else if (quality == 2) {
                    videoQuality = VideoQuality.SD;
                } else if (quality == 3) {
                    videoQuality = VideoQuality.LD;
                } else if (quality == 4) {
                    videoQuality = VideoQuality.PD;
                } else if (quality == 5) {
                    videoQuality = VideoQuality.EPD;
                }

                cropController.setQuality(videoQuality);

                result.success(null);
                break;
            }
            // Components are doubles, expected in 0..1 because the controller scales each by 255,
            // and a missing key fails when floatValue is called.
            case "setFillBackgroundColor": {
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                Double r = (Double) map.get("r");
                Double g = (Double) map.get("g");
                Double b = (Double) map.get("b");
                Double a = (Double) map.get("a");

                cropController.setFillColor(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());

                result.success(null);
                break;
            }
            case "setFps": {
                int fps = (int) call.arguments;
                cropController.setFrameRate(fps);

                result.success(null);
                break;
            }
            case "setGop": {
                int gop = (int) call.arguments;
                cropController.setGop(gop);

                result.success(null);
                break;
            }
            case "setBps": {
                int bps = (int) call.arguments;
                cropController.setBitrate(bps);

                result.success(null);
                break;
            }
            // Must come before the setters above, since it creates the parameter object they write
            // into.
            case "initCrop": {
                cropController.initCrop();

                result.success(null);
                break;
            }
            case "startCrop": {
                cropController.startCrop();

                result.success(null);
                break;
            }
            // Does nothing if initCrop never ran; when the SDK finishes cancelling, a "cancel"
            // event arrives on the event channel.
            case "cancel": {
                cropController.cancel();
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }
}
