/*
 * Adapts a live Flutter MethodCall and its Result to the operation interface. Arguments are read
 * straight from the call, and success or error pass through ChannelResult to the channel reply at
 * once, unlike the batch variant that collects outcomes.
 */
package galnerio.operation;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallOperation extends ResultForwarder {
    final MethodCall methodCall;
    final ChannelResult channelResult;

    public MethodCallOperation(MethodCall methodCall, MethodChannel.Result result) {
        this.methodCall = methodCall;
        this.channelResult = new ChannelResult(result);
    }

    @Override
    public <T> T argument(String key) {
        return methodCall.argument(key);
    }

    @Override
    public ResultSink getResultSink() {
        return channelResult;
    }

    class ChannelResult implements ResultSink {
        final MethodChannel.Result result;

        ChannelResult(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void success(final Object results) {
            result.success(results);
        }
    }
}
