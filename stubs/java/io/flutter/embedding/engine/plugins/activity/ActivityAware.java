// Stand-in for the Flutter embedding's ActivityAware (the host is not served here): the host hands
// a plug-in its activity on attach and reattach, and takes it back on detach.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
