// Stand-in for the Flutter engine, which no registry here serves: its Dart messenger and the
// registry that attaches plugins to it. No Dart code runs.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEngine {

    public interface PluginRegistry {
        void add(FlutterPlugin plugin);
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    /**
     * Reattaches duplicates, which Flutter's registry ignores.
     */
    private final PluginRegistry plugins =
            plugin -> plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(dartExecutor));

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
