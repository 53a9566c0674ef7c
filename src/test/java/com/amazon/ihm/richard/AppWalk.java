package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.amazon.ihm.richard.authentication.AuthenticationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Walks the app under Robolectric as a user would: the activities the app starts are opened in turn,
 * in the platform's order of lifecycle calls (the one below is paused, the new one starts and resumes,
 * then the one below stops; when the top one finishes it is paused, the one below restarts and resumes,
 * then the top one stops), so the app goes to the background only when {@link #background()} says so;
 * the main looper is run while background work finishes, and each screen reached is printed with its
 * visible texts.
 */
public final class AppWalk {
    /** Every activity a walk opened, so a test's activities are destroyed when it ends. */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<String> screens = new ArrayList<>();

    /** Opens an activity on top of the current one. */
    public <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.push(controller);
        OPENED.add(controller);
        if (below != null) {
            below.stop();
        }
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

    /** Closes the top activities that have finished, resuming the one below each before it stops. */
    public Activity returnToPrevious() {
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> top = stack.pop();
            top.pause();
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().restart().resume();
            }
            top.stop().destroy();
        }
        settle();
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The user leaves the app: the top activity is paused and stopped. */
    public void background() {
        stack.peek().pause().stop();
        settle();
    }

    /** The user comes back to the app: the top activity is restarted and resumed. */
    public Activity foreground() {
        stack.peek().restart().resume();
        settle();
        return stack.peek().get();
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

    /** Settles until the condition holds, at most that many times. */
    public static void settleUntil(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            settle();
        }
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
        return find(root, view -> view.getId() == id && view.isShown());
    }

    /** The first view under root, root included, depth first, that matches, or null. */
    public static View find(View root, Predicate<View> matches) {
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), matches);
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

    /** The visible texts of the dialog on screen. */
    public static List<String> dialogTexts() {
        return visibleTexts(shownDialog().getWindow().getDecorView());
    }

    /** The first shown text view under root with exactly that text, or null. */
    public static View withText(View root, String text) {
        return find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown());
    }

    /** The drawer's item with that id, its list scrolled to the end (the items below the first screenful). */
    public static View drawerItem(RichardActivity main, int id) {
        RecyclerView items = (RecyclerView) main.findViewById(R.id.left_drawer).findViewById(R.id.nav_drawer_items);
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        settle();
        return items.findViewById(id);
    }

    /** The row at an adapter position of the visible screen's list (R.id.recycler_view), scrolled into view. */
    public static View row(RichardActivity main, int position) {
        return row((RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.recycler_view), position);
    }

    /** The row at an adapter position of a list, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The last view intent (a link for another app) that the app started since the previous call; other
     * starts on the way, such as the sign-in check of the payment screens, are passed over.
     */
    public static Intent lastStartedView(Activity activity) {
        Intent view = null;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                view = intent;
            }
        }
        return view;
    }

    /**
     * The alarm fires: its receiver enqueues the job of that service under that id, which the test then
     * runs as the system would. Returns the job's work, the alarm's intent.
     */
    public static Intent fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int jobId, Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(service.getName(), jobs.getPendingJob(jobId).getService().getClassName());
        jobs.cancel(jobId);
        return work;
    }

    /** Whether the metrics stand-in logged that counter for that source. */
    public static boolean metricLogged(String source, String counter) {
        return ShadowLog.getLogsForTag("Metrics").stream()
                .anyMatch(log -> log.msg.contains("/" + source + " ") && log.msg.contains(counter));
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
        settleUntil(() -> shownDialog() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 100);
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
        signIn();
        return reopenMain();
    }

    /** The device's account signed in, as the welcome screen signs it in, with no screen open. */
    public static void signIn() {
        System.setProperty("standin.signin.preexisting", "true");
        AuthenticationManager authenticationManager =
                RichardApplication.fromContext(RuntimeEnvironment.getApplication()).getAuthenticationManager();
        authenticationManager.handleSignIn(authenticationManager.getAccount(), false);
        settle();
    }

    /** The main activity re-created from saved state, as the app continues it once signed in ({@link #openMain()}). */
    public RichardActivity reopenMain() {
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
        return deepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Hands the top activity an intent (a link with its extras) as the platform hands a running activity a
     * new one: paused, given the intent, resumed. Returns what shows.
     */
    public Activity deepLink(Intent intent) {
        stack.peek().pause().newIntent(intent).resume();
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

    /** Whether one of the visible texts under root contains that text. */
    public static boolean showsText(View root, String text) {
        return visibleTexts(root).stream().anyMatch(shown -> shown.contains(text));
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
