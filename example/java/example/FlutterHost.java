package example;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import aliyun.flutter.bridge.ShortVideoPlugin;
import cloud.zallario.UploadPlugin;
import galnerio.core.DatabasePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;
import screen.awake.KeepScreenOnPlugin;
import stubs.ShadowRenderedWebView;
import webview.pdf.WebViewPdfPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: attaches every plug-in to a binding on the application
 * context (the activity-aware ones to an activity too), sends method calls, listens on event
 * channels, makes platform views and runs the main looper.
 */
public class FlutterHost {
    public final Application context = RuntimeEnvironment.getApplication();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final PlatformViewRegistry views = new PlatformViewRegistry();
    public final List<FlutterPlugin> plugins = Arrays.asList(new ShortVideoPlugin(), new UploadPlugin(),
            new WebViewPdfPlugin(), new KeepScreenOnPlugin(), new DatabasePlugin());

    public FlutterHost() {
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger, views);
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, null);
    }

    /**
     * Sends the call and runs the main looper once; onReply, when given, gets the reply whenever
     * it comes.
     */
    public Reply call(String channel, String method, Object arguments, Consumer<Reply> onReply) {
        Reply reply = new Reply(onReply);
        messenger.send(channel, method, arguments, reply);
        idle();
        return reply;
    }

    public void listen(String channel, EventChannel.EventSink events) {
        messenger.listen(channel, null, events);
    }

    public PlatformView view(String viewType, int viewId) {
        PlatformView view = views.create(viewType, activity, viewId, null);
        idle();
        return view;
    }

    /**
     * The loaded page calling the JavaScript interface registered under the name, on a bridge
     * thread of its own as a WebView does; the main looper runs once the call has returned.
     */
    public Object js(String name, String method, String argument) throws Exception {
        Object target = ShadowRenderedWebView.latest().getJavascriptInterface(name);
        FutureTask<Object> bridge = new FutureTask<>(
                () -> target.getClass().getMethod(method, String.class).invoke(target, argument));
        new Thread(bridge, "JavaBridge").start();
        Object result = bridge.get();
        idle();
        return result;
    }

    /**
     * Runs the main looper, letting background work go on, until the condition holds or the time
     * is up; answers the condition.
     */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() >= end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One method call's reply: a value, an error, not implemented, or none yet.
     */
    public static class Reply implements MethodChannel.Result {
        private final Consumer<Reply> onReply;
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        Reply(Consumer<Reply> onReply) {
            this.onReply = onReply;
        }

        @Override
        public void success(Object result) {
            value = result;
            finish();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            finish();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            finish();
        }

        private void finish() {
            done = true;
            if (onReply != null) {
                onReply.accept(this);
            }
        }

        @Override
        public String toString() {
            if (!done) {
                return "no reply";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return code != null ? "error " + code + ": " + message + " " + details : "reply " + value;
        }
    }
}
