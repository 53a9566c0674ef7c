package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;


import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Walks the app with the platform's order of lifecycle calls, for the jobs that follow the app going
 * to the background and coming back: an activity opened over another starts before the one below
 * stops, and a finished one stops after the one below has resumed. So the app counts as in the
 * background only when {@link #background()} stops it. ({@link AppWalk} stops the activity below
 * before it opens the next one, which the app counts as a trip to the background.)
 */
final class ForegroundWalk {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** The main activity as {@link AppWalk#openMain()} gives it: signed in, re-created from saved state. */
    RichardActivity openMain() {
        System.setProperty("standin.signin.preexisting", "true");
        AuthenticationManager authenticationManager =
                RichardApplication.fromContext(RuntimeEnvironment.getApplication()).getAuthenticationManager();
        authenticationManager.handleSignIn(authenticationManager.getAccount(), false);
        AppWalk.settle();
        ActivityController<RichardActivity> controller =
                Robolectric.buildActivity(RichardActivity.class).setup(new Bundle());
        stack.push(controller);
        AppWalk.settle();
        return controller.get();
    }

    /** The user leaves the app: the top activity is paused and stopped. */
    void background() {
        stack.peek().pause().stop();
        AppWalk.settle();
    }

    /** The user comes back to the app: the top activity is restarted and resumed. */
    Activity foreground() {
        stack.peek().restart().resume();
        AppWalk.settle();
        return stack.peek().get();
    }

    /** Opens the activity that the app started, which must be of the given class. */
    <T extends Activity> T openStarted(Class<T> activityClass) {
        Intent intent = AppWalk.awaitStarted();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("Expected " + activityClass.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<? extends Activity> below = stack.peek();
        below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.push(controller);
        below.stop();
        AppWalk.settle();
        return controller.get();
    }

    /** Closes the top activities that have finished, resuming the one below each before it stops. */
    Activity back() {
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> top = stack.pop();
            top.pause();
            stack.peek().restart().resume();
            top.stop().destroy();
            AppWalk.settle();
        }
        return stack.peek().get();
    }
}
