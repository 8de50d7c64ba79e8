/*
 * Runs as a JUnit test only so that Robolectric supplies an Android runtime; nothing is asserted,
 * so it fails only if launching or reading the screen throws.
 */
package com.ixnovia.hiebmotiva;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: opens the launcher activity with the real services and prints
 * the screen. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.launch();
        System.out.println(host.screen());
    }
}
