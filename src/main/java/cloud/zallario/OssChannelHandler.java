/*
 * Exposes one OSS object uploader to Dart: method calls set its fields, build its client and start
 * or cancel an upload, and the event channel hands the uploader a sink for progress and outcome
 * events. The setters must run before initClient, which reads them, and initClient must run before
 * upload.
 */
package cloud.zallario;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

class OssChannelHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    private OssUploader uploader;

    /**
     * One uploader per handler, so every call on these channel names shares one set of upload
     * settings and one upload task.
     */
    public OssChannelHandler(Context ctx, FlutterPlugin.FlutterPluginBinding binding) {
        uploader = new OssUploader(ctx);
        // 设置Method通信
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "plugins.oss_client_upload");
        methodChannel.setMethodCallHandler(this);
        // 设置Event通信
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "plugins.oss_client_upload_event");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onCancel(Object arguments) {
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Passed on so the uploader's events go to the listener that subscribed most recently.
        this.eventSink = eventSink;
        uploader.setEventSink(eventSink);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each known method replies null once the uploader has taken it; upload's outcome comes
        // as events. Unknown method names reply not implemented.
        switch (call.method) {
            case "upload":
                // Needs initClient first, since upload uses the request and client that initClient
                // builds; before that it throws a NullPointerException.
                uploader.upload();
                break;
            case "cancel":
                uploader.cancel();
                break;
            case "initClient":
                uploader.initClient();
                break;
            case "resetCredentialProvider":
                // Rebuilds credentials from the current key id, secret and token, so those three
                // setters should be sent first.
                uploader.resetCredentialProvider();
                break;
            case "setObjectKey":
                // Each setter argument must be a String or null; the value is only stored and
                // takes effect at the next initClient or resetCredentialProvider.
                uploader.setObjectKey((String) call.arguments);
                break;
            case "setAccessKeyId":
                uploader.setAccessKeyId((String) call.arguments);
                break;
            case "setAccessKeySecret":
                uploader.setAccessKeySecret((String) call.arguments);
                break;
            case "setSecurityToken":
                uploader.setSecurityToken((String) call.arguments);
                break;
            case "setBucketName":
                uploader.setBucketName((String) call.arguments);
                break;
            case "setEndpoint":
                uploader.setEndpoint((String) call.arguments);
                break;
            case "setContentType":
                uploader.setContentType((String) call.arguments);
                break;
            case "setFilePath":
                uploader.setFilePath((String) call.arguments);
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }
}
