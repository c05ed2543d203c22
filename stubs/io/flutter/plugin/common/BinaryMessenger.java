// Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves. There is no
// codec: channels register their Java handlers under their names, and values pass as the Java
// objects that Flutter's standard codec would give.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Registers what answers the Dart side on a channel: a MethodChannel.MethodCallHandler or an
     * EventChannel.StreamHandler; null removes it.
     */
    void setMessageHandler(String channel, Object handler);
}
