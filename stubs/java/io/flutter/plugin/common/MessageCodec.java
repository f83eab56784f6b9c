// Stand-in for the Flutter engine's MessageCodec (the host is not served here): calls pass as
// objects, so it encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
