/*
 * Walks the app's start-up with AppWalk. System properties set before each walk choose how sign-in
 * behaves, and each test checks the screen, intent or dialog that results. The first test runs the
 * whole first start; the other two open the splash screen directly.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;

import org.junit.Test;

/** The program's start: application, splash checks and sign-in, up to the deprecation screen. */
public class AppStartTest extends StandInTestBase {

    @Test
    public void aFirstTimeUserWithAnAccountOnTheDeviceReachesTheDeprecationScreen() {
        System.setProperty("standin.signin.preexisting", "true");
        AppWalk walk = new AppWalk();

        Activity deprecation = walk.firstStart();

        assertTrue(deprecation instanceof UpdateActivity);
        // The last recorded screen must carry the retirement text, and it is also printed as the
        // failure message.
        assertTrue(walk.screens.get(walk.screens.size() - 1), walk.screens.get(walk.screens.size() - 1)
                .contains("This app is retiring"));
        // An earlier screen, the welcome screen, greets the signed-in account by name.
        assertTrue(walk.screens.stream().anyMatch(screen -> screen.startsWith("WelcomeActivity: [Hello, Alex")));
    }

    @Test
    public void aCustomerWithNoPreferredCardIsSentToTheFirstTimePaymentFlow() {
        System.setProperty("standin.signin.preexisting", "true");
        System.setProperty("standin.signin.account", "customer-no-card");
        skipTutorial();
        AppWalk walk = new AppWalk();
        walk.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        AppWalk.click(walk.openStarted(WelcomeActivity.class).findViewById(R.id.sso_opt_in_button));
        // Closes the finished welcome screen and resumes the splash screen, which then starts the
        // payment activity.
        walk.returnToPrevious();

        Intent started = AppWalk.awaitStarted();

        assertEquals(RichardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("richard://settings/payments/preference", started.getDataString());
        assertTrue(started.getBooleanExtra("FirstTimeFlow", false));
    }

    @Test
    public void aSignInThatFailsOnTheNetworkShowsTheNetworkMessage() {
        // Sign-in is set to fail with a network error.
        System.setProperty("standin.signin.error", "NETWORK_FAILURE");
        skipTutorial();
        AppWalk walk = new AppWalk();
        walk.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));

        walk.openStarted(AuthPortalUIActivity.class);
        // Returning from the portal lets the splash screen handle the failed sign-in and show its
        // error dialog.
        Activity splash = walk.returnToPrevious();

        walk.print(splash);
        assertTrue(AppWalk.dialogTexts().contains(splash.getString(R.string.error_dialog_poor_network_body)));
    }
}
