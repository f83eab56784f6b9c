/*
 * Flutter plugin entry point. On attach it opens the "ed.aliyun.shortvideo.method" channel and
 * constructs the crop, parser, importer and editor handlers, each of which wires up its own
 * channels. The only call it answers itself is initLicense, which registers the SDK with the
 * application context and logs whether that worked.
 */
package aliyun.flutter.bridge;

import android.content.Context;
import android.util.Log;

import com.aliyun.svideosdk.AlivcSdkCore;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ShortVideoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  private MethodChannel channel;
  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "ed.aliyun.shortvideo.method");
    channel.setMethodCallHandler(this);

    // Each handler registers its own channels in its constructor. The messenger keeps those
    // handlers reachable, so they need not be stored.
    new CropChannelHandler(flutterPluginBinding);
    new VideoParserHandler(flutterPluginBinding);
    new ImporterPlugin(flutterPluginBinding);
    new EditorPlugin(flutterPluginBinding);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "initLicense":
        // The registration result is only logged; Dart receives success with null either way, so
        // it cannot tell the outcome from the reply.
        if (AlivcSdkCore.register(context)) {
          Log.i("短视频License", "初始化短视频License成功");
        } else {
          Log.i("短视频License", "初始化短视频License失败");
        }

        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {

  }
}
