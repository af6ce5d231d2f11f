// Stand-in for the registrant that Flutter's tool generates into an app: it registers the Flutter plugins
// that this tree holds, which are none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
