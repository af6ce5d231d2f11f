// Stand-in for Flutter's FlutterFragmentActivity (the Flutter engine is a host program that can't be had here).
// As it starts it creates the engine and hands it to configureFlutterEngine, as Flutter's activity does.
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** The engine this activity started; the Dart side is played through its binary messenger. */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
