/*
 * Connects a method channel to a KeepScreenOnManager. The activity lifecycle callbacks give the
 * manager the current activity, and null between a detach for configuration change and the
 * reattach. setKeepScreenOn wraps the argument in a ToggleMessage, and getKeepScreenOn replies
 * from the manager's StatusMessage. An ActivityMissingException raised while handling either
 * becomes an "ACTIVITY_MISSING" error reply.
 */
package screen.awake

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Serves "keep_screen_on": setKeepScreenOn takes the "enable" argument, getKeepScreenOn replies
 * whether the flag is set. The manager holds the activity while one is attached.
 */
class KeepScreenOnPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * lateinit: detaching from the engine before attaching throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Created once with the plugin, so it lasts across activity changes; only the activity it
     * holds is swapped.
     */
    private val manager = KeepScreenOnManager()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.channel = MethodChannel(flutterPluginBinding.binaryMessenger, "keep_screen_on")
        this.channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        manager.setActivity(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        manager.setActivity(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        manager.setActivity(binding.activity)
    }

    override fun onDetachedFromActivity() {
        manager.setActivity(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            if (call.method.equals("setKeepScreenOn")) {
                manager.setKeepScreenOn(KeepScreenOnMessages.ToggleMessage().apply {
                    // A missing "enable" argument leaves null on the message.
                    setEnable(call.argument<Boolean>("enable"))
                })
                result.success(null)
            } else if (call.method.equals("getKeepScreenOn")) {
                // The status's Boolean is replied unchanged, so it can be null.
                result.success(manager.getKeepScreenOn().enabled)
            } else {
                result.notImplemented()
            }
        } catch (e: ActivityMissingException) {
            result.error("ACTIVITY_MISSING", e.message, null)
        }
    }
}
