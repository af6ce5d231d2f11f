package com.dratelor.cvml;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the demo screen in its host: mvn -B -q test -Dtest=DemoLauncher -Dsurefire.failIfNoSpecifiedTests=false.
 * Prints what it shows, then picks a generated shelf photo, presses Evaluate and prints the verdict.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoLauncher {

    @Test
    public void run() throws Exception {
        Activity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(demo);
        MainActivityTest.pick(demo, MainActivityTest.shelfPhoto(demo));
        print(demo);
        demo.findViewById(ViewIds.buttonId).performClick();
        print(demo);
    }

    private static void print(Activity demo) {
        Button button = demo.findViewById(ViewIds.buttonId);
        System.out.println("text: " + ((TextView) demo.findViewById(ViewIds.textViewId)).getText());
        System.out.println("button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)") + "\n");
    }
}
