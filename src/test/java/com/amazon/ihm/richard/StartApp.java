package com.amazon.ihm.richard;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): starts the stand-in server and opens the app
 * as a first-time user whose device already holds an account, printing each screen it reaches, and saves
 * a screenshot of the last one, the deprecation screen. Not one of the tests, which end in "Test".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTestBase {

    @Test
    public void start() throws Exception {
        System.setProperty("standin.signin.preexisting", "true");
        Activity deprecation = new AppWalk().firstStart();
        System.out.println("Screenshot " + AppWalk.screenshot(deprecation, "deprecation-screen"));
    }
}
