/*
 * Each attach to an engine builds one VOD and one OSS channel handler with the application
 * context; the channels registered on the messenger keep them reachable.
 */
package cloud.zallario;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class UploadPlugin implements FlutterPlugin {

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    new VodChannelHandler(flutterPluginBinding.getApplicationContext(), flutterPluginBinding);
    new OssChannelHandler(flutterPluginBinding.getApplicationContext(), flutterPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {

  }
}
