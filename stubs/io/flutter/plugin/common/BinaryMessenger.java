// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.plugin.common;

/**
 * The channel transport of one engine. The only implementation is
 * {@link io.flutter.embedding.engine.dart.DartMessenger}, which routes calls by channel name (no byte codec).
 */
public interface BinaryMessenger {
}
