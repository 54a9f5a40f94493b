// Stand-in for the Flutter engine (host program), used so the app's plug-ins run under Robolectric.
package io.flutter.plugins.webviewflutter;

/** Class only; the app looks its members up reflectively and copes with their absence. */
public class WebViewFlutterAndroidExternalApi {
}
