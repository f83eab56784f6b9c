/*
 * Exposes a VOD upload client to Dart: method calls add, remove, start, stop and resume files, and
 * the event channel carries upload events back. Each file's upload auth and address come with
 * addFile and are kept by the uploader until its upload starts. The handler holds the current
 * event sink and replies to each call once the uploader returns.
 */
package cloud.zallario;

import android.content.Context;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Each listen, cancel and call pushes the current sink into the uploader, so it always sends to
 * the latest listener. Every known method replies; the uploads' outcome comes as events.
 */
public class VodChannelHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private VodUploader uploader;


    public VodChannelHandler(Context ctx, FlutterPlugin.FlutterPluginBinding binding) {

        // The uploader creates and initializes its VOD client here, so that happens when the
        // plugin attaches, before any call arrives.
        uploader = new VodUploader(ctx);
        // 设置Method通信
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "plugins.oss_client_vod_upload");
        methodChannel.setMethodCallHandler(this);
        // 设置Event通信
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "plugins.oss_client_vod_upload_event");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onCancel(Object arguments) {
        // 释放dart通讯句柄
        eventSink = null;
        // After Dart stops listening, the uploader drops events until the next listen sets a sink.
        uploader.setEventSink(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
        uploader.setEventSink(eventSink);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Logs every method name at error level, before dispatch.
        Log.e("onMethodCall", call.method);

        switch (call.method) {
            case "addFile":
                // The argument must be a map; a missing key gives null for that value.
                Map<String, Object> dict = (Map<String, Object>)call.arguments;
                String filePath = (String) dict.get("filePath");
                String uploadAuth = (String) dict.get("uploadAuth");
                String uploadAddress = (String) dict.get("uploadAddress");
                uploader.setEventSink(eventSink);
                uploader.addFile(filePath, uploadAuth, uploadAddress);
                break;

            case "cancelFile":
                // Index arguments must arrive as Integer; a Dart int too large for 32 bits comes
                // as Long and fails the cast.
                int cancelIndex = (int)call.arguments;
                uploader.setEventSink(eventSink);
                uploader.cancelFile(cancelIndex);
                break;

            case "clearFiles":
                uploader.setEventSink(eventSink);
                uploader.clearFiles();
                break;

            case "deleteFile":
                // The same index also removes the file's stored auth and address in the uploader.
                int deleteIndex = (int)call.arguments;
                uploader.setEventSink(eventSink);
                uploader.deleteFile(deleteIndex);
                break;

            case "resume":
                uploader.setEventSink(eventSink);
                uploader.resume();
                break;

            case "resumeAuth":
                // Dart can send this after an onTokenExpired event; the string goes to the
                // client's resumeWithAuth.
                String auth = (String)call.arguments;
                uploader.setEventSink(eventSink);
                uploader.resumeWithAuth(auth);
                break;

            case "resumeFile":
                int resumeIndex = (int)call.arguments;
                uploader.setEventSink(eventSink);
                uploader.resumeFile(resumeIndex);
                break;

            case "start":
                uploader.setEventSink(eventSink);
                uploader.start();
                break;

            case "stop":
                uploader.setEventSink(eventSink);
                uploader.stop();
                break;
            case "version":
                // Replies the fixed version string and returns, so the shared null reply below is
                // skipped.
                result.success("1.0.0");
                return;

            default:
                result.notImplemented();
                return;
        }
        // Known methods reply null once the uploader returns; a call that throws, such as a failed
        // cast, never reaches this line.
        result.success(null);
    }
}
