package com.amazon.ihm.richard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.amazon.ihm.richard.authentication.AuthenticationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Walks the app under Robolectric as a user would: the activities the app starts are opened in turn
 * (the one below is paused and stopped, and resumed when the one on top finishes), the main looper is
 * run while background work finishes, and each screen reached is printed with its visible texts.
 */
public final class AppWalk {
    /** Every activity a walk opened, so a test's activities are destroyed when it ends. */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<String> screens = new ArrayList<>();

    /** Opens an activity on top of the current one. */
    public <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.push(controller);
        OPENED.add(controller);
        settle();
        print(controller.get());
        return controller.get();
    }

    /** Opens the activity that the current one started, which must be of the given class. */
    public <T extends Activity> T openStarted(Class<T> activityClass) {
        Intent intent = awaitStarted();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("Expected " + activityClass.getSimpleName() + " to start, got " + intent);
        }
        return open(activityClass, intent);
    }

    /** Closes the top activities that have finished, and resumes the one below. */
    public Activity returnToPrevious() {
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        settle();
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Lets the background work of the test end, then destroys the activities the test opened, as a process
     * ending would: results that arrive later find their screens gone instead of showing on the next test's.
     */
    public static void closeAll() {
        settle();
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).get().isDestroyed()) {
                OPENED.get(i).close();
            }
        }
        OPENED.clear();
        settle();
    }

    /** The intent of the next activity the app starts, waiting for background work up to 20 s. */
    public static Intent awaitStarted() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            sleep(100);
        }
        return null;
    }

    /** Runs the main looper while background tasks finish. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view and lets what it starts run. */
    public static void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("Nothing handles a click on " + view);
        }
        settle();
    }

    /** The first shown view with that id, or null. */
    public static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findShown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on screen, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * A first-time user's start: the tutorial to its last page and Finish, the welcome screen's Continue,
     * the Play services notice dismissed, then the main activity, which hands over to the deprecation
     * screen. Returns that screen.
     */
    public Activity firstStart() {
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity tutorial = openStarted(com.amazon.ihm.richard.oobe.OobeActivity.class);
        View finish;
        while ((finish = findShown(tutorial.getWindow().getDecorView(), R.id.intro_btn_finish)) == null) {
            click(tutorial.findViewById(R.id.next_button));
            print(tutorial);
        }
        click(finish);
        returnToPrevious();
        Activity welcome = openStarted(WelcomeActivity.class);
        click(welcome.findViewById(R.id.sso_opt_in_button));
        Activity splash = returnToPrevious();
        for (int i = 0; i < 100 && shownDialog() == null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            settle();
        }
        if (shownDialog() != null) {
            print(splash);
            shownDialog().cancel();
        }
        open(RichardActivity.class, awaitStarted());
        return openStarted(com.amazon.ihm.richard.versionmanager.UpdateActivity.class);
    }

    /**
     * The main activity as the app continues it after start-up: the device's account signed in as the
     * welcome screen signs it in, and the activity re-created from saved state, since a fresh start hands
     * over to the deprecation screen.
     */
    public RichardActivity openMain() {
        System.setProperty("standin.signin.preexisting", "true");
        AuthenticationManager authenticationManager =
                RichardApplication.fromContext(RuntimeEnvironment.getApplication()).getAuthenticationManager();
        authenticationManager.handleSignIn(authenticationManager.getAccount(), false);
        settle();
        ActivityController<RichardActivity> controller =
                Robolectric.buildActivity(RichardActivity.class).setup(new Bundle());
        stack.push(controller);
        OPENED.add(controller);
        settle();
        print(controller.get());
        return controller.get();
    }

    /** Hands the top activity a link, as the splash screen or a notification does, and returns what shows. */
    public Activity deepLink(String uri) {
        stack.peek().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        settle();
        print(stack.peek().get());
        return stack.peek().get();
    }

    public void print(Activity activity) {
        String screen = activity.getClass().getSimpleName() + ": " + visibleTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen += "\n  dialog: " + visibleTexts(dialog.getWindow().getDecorView());
        }
        screens.add(screen);
        System.out.println("Screen " + screen);
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics for real pixels). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot.dir", "target/screenshots"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
