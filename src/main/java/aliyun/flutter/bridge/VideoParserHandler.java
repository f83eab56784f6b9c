/*
 * Answers Dart method calls about one media file's properties by reading values from a native
 * parser. initParser builds the parser from a path, each getter reads one key from it, and dispose
 * frees it. The parser field is the only state these calls share, so they must come in that order
 * to get values. An event channel is also registered, and its sink is stored when Dart listens.
 */
package aliyun.flutter.bridge;

import com.aliyun.svideosdk.transcode.NativeParser;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges one native parser to Dart. Each handler holds at most one parser, and initParser
 * releases and replaces it. Every getter replies with the parser's string value, or null before
 * initParser or after dispose, so Dart has to convert numeric values itself.
 */
class VideoParserHandler implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private MethodChannel methodChannel;
    private NativeParser parser;

    /**
     * Both channels are registered on the binding's messenger under fixed names that the Dart side
     * must use; registering another handler on the same names replaces this one.
     */
    public VideoParserHandler(FlutterPlugin.FlutterPluginBinding binding) {
        // 事件通信
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "ed.aliyun.video.parser.event");
        eventChannel.setStreamHandler(this);


        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ed.aliyun.video.parser.method");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Called when Dart starts listening to the event channel; the sink is kept until a later
        // listen replaces it.
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names are matched exactly; any other name reaches the default branch.
        switch (call.method) {
            case "initParser":
                // 初始化
                if (this.parser != null) {
                    this.parser.release();
                    this.parser.dispose();
                }
                this.parser = new NativeParser();
                // The argument must be a String path; any other type fails the cast before a reply
                // is sent.
                this.parser.init((String) call.arguments);
                // The reply is sent once init returns and carries nothing from it.
                result.success(null);
                break;
            case "dispose":
                if (this.parser != null) {
                    this.parser.release();
                    this.parser.dispose();
                    // Clearing the field makes every later getter reply null and a second dispose
                    // a no-op, until initParser runs again.
                    this.parser = null;
                }
                result.success(null);
                break;
            // Dart passes the key itself here, so any key can be read, including the ones the
            // named getters below also read.
            case "getValue":
                if (this.parser != null) {
                    // The standard codec sends Dart ints that fit in 32 bits as Integer, so the
                    // cast works for those; a larger value arrives as Long, and a null argument
                    // fails to unbox.
                    int index = (int)call.arguments;
                    String value = this.parser.getValue(index);
                    result.success(value);
                }else {
                    result.success(null);
                }
                break;

            // Each named getter reads one fixed key, and no two getters share a key, so a getter
            // returns the same string as getValue with that key.
            case "getVideoWidth":
                if (this.parser != null) {
                    // Example: after initParser, getVideoWidth and a getValue call with 6 reply
                    // the same string.
                    String value = this.parser.getValue(6);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;

            case "getVideoHeight":
                if (this.parser != null) {
                    String value = this.parser.getValue(7);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoBitrate":
                if (this.parser != null) {
                    String value = this.parser.getValue(5);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoDuration":
                if (this.parser != null) {
                    String value = this.parser.getValue(3);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getFileBitrate":
                if (this.parser != null) {
                    String value = this.parser.getValue(29);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getFileDuration":
                if (this.parser != null) {
                    String value = this.parser.getValue(28);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getFileFormat":
                if (this.parser != null) {
                    String value = this.parser.getValue(26);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoCodec":
                if (this.parser != null) {
                    String value = this.parser.getValue(1);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoFrameCount":
                if (this.parser != null) {
                    String value = this.parser.getValue(4);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            // Each branch checks the field itself, so a dispose arriving between two getter calls
            // turns the second reply into null.
            case "getAudioBitrate":
                if (this.parser != null) {
                    String value = this.parser.getValue(20);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioChannels":
                if (this.parser != null) {
                    String value = this.parser.getValue(21);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioSoundFormat":
                if (this.parser != null) {
                    String value = this.parser.getValue(23);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioCodec":
                if (this.parser != null) {
                    String value = this.parser.getValue(16);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioSampleRate":
                if (this.parser != null) {
                    String value = this.parser.getValue(22);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getGopSize":
                if (this.parser != null) {
                    String value = this.parser.getValue(11);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoRotate":
                if (this.parser != null) {
                    String value = this.parser.getValue(14);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getVideoFrameRate":
                if (this.parser != null) {
                    String value = this.parser.getValue(13);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioFrameCount":
                if (this.parser != null) {
                    String value = this.parser.getValue(19);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            case "getAudioDuration":
                if (this.parser != null) {
                    String value = this.parser.getValue(18);
                    result.success(value);
                } else {
                    result.success(null);
                }
                break;
            // Unknown names reply not implemented, which the Dart side sees as a
            // MissingPluginException.
            default:
                result.notImplemented();
                break;
        }
    }
}
