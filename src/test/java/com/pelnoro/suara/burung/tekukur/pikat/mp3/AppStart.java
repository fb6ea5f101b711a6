/*
 * One Robolectric test that prints the launcher screen through Steps. It then runs each step of
 * the semicolon-separated steps system property and prints the screen after each one. Without the
 * property, only the start screen is printed, and blank steps are skipped.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity under Robolectric with the host's part (Host), performs
 * the steps given in -Dsteps ("wait 1; tap 0; shot open.png", see README) and after each prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Steps steps = new Steps();
        System.out.print("== start\n" + steps.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().length() > 0) {
                steps.run(step);
                System.out.print("== " + step.trim() + "\n" + steps.screen());
            }
        }
    }
}
