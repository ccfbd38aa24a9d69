package com.rallanor.android.ihubmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.client.iHubAPIClient;

import com.rallanor.android.ui.Locator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as Android and a user would: starts the launcher activity, opens each activity
 * the app starts for a result, clicks views, hands results back, and waits for the replacement
 * server's answers to reach the main thread.
 */
public class AppDriver {

    /**
     * The launcher activity that hosts the tabs. Results for screens started from a tab come back
     * through it.
     */
    public LoggedInContainerActivity container;
    /**
     * Kept so tests can deliver intents and pause, stop and resume the host itself.
     */
    ActivityController<LoggedInContainerActivity> controller;
    /** Tests start from the server's seed; the README's start leaves a running server as it is. */
    public boolean resetServer = true;
    /**
     * Robolectric gives each test a new application, so a change here marks the first start of a
     * test.
     */
    private static android.content.Context lastApp;
    /**
     * Top is the activity the driver acts on now. It starts with the container, and each opened
     * child goes above it.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * requests, receivers and children are pushed together for each opened child and popped
     * together in returnResult. They must stay the same depth.
     */
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private final Deque<Activity> receivers = new ArrayDeque<>();
    private final Deque<ActivityController<? extends Activity>> children = new ArrayDeque<>();

    /** The installed app is signed, as on a device. */
    public AppDriver start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public AppDriver start(Intent launch) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test here as they would not outlive a process: the
        // previous test's requests finish and its user signs out first, and the server goes
        // back to its seed.
        if (app != lastApp) {
            lastApp = app;
            // Waits before and after the logout, so neither the last test's requests nor the
            // logout's own requests reach this test.
            waitFor(() -> requestsIdle());
            if (iHubAPIClient.getInstance().accountValid()) iHubAPIClient.getInstance().logout(app);
            waitFor(() -> requestsIdle());
        }
        if (resetServer) {
            try {
                // Puts the replacement server back to its seed data. A failure ends the test
                // rather than running on unknown data.
                StartTest.post("https://api.markets.example/reset", "{}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // The host plays the app's sounds as 200 ms of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The app reads its own package signatures, so one must be present. The bytes only need to
        // exist.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // The launcher intent names no class, so it is pointed at the container explicitly.
        launch.setClass(app, LoggedInContainerActivity.class);
        // setup() runs the container through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(LoggedInContainerActivity.class, launch).setup();
        container = controller.get();
        stack.push(container);
        // Picks up whatever the container started for a result on launch, such as the EULA or
        // sign-in screen.
        openStarted();
        return this;
    }

    /** Hands the running app an intent, as Android does for a link or a notification. */
    public void deliver(Intent intent) {
        // Goes to the container's onNewIntent, as for a running single activity.
        controller.newIntent(intent);
        idle();
    }

    /** The screen a tab's navigation group shows now. */
    public static Activity tabScreen(int tab) {
        return ((ActivityGroup) Locator.getNavigationGroupForTab(tab)).getLocalActivityManager().getCurrentActivity();
    }

    private static boolean requestsIdle() {
        try {
            // Reads APIRequest's private static threadPoolExecutor field by name. Renaming that
            // field turns every wait into an AssertionError.
            java.lang.reflect.Field field = com.rallanor.android.net.APIRequest.class.getDeclaredField("threadPoolExecutor");
            field.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
            // Idle means no task is running and none is queued.
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity top() {
        return stack.peek();
    }

    /**
     * Opens the activity that a tab's screen started for a result through its navigation group;
     * Android hands that result back to the group (the tab's own activity), not the container.
     */
    public Activity openStartedFromTab(int tab) {
        // A tab screen's start is recorded on the container, its window's owner, so the container
        // must be on top while the request is read.
        stack.push(container);
        // The navigation group, not the container, is the activity that gets the result.
        Activity child = openStarted((Activity) Locator.getNavigationGroupForTab(tab));
        // Nothing was started, so the extra container entry is removed again.
        if (child == null) stack.pop();
        return child;
    }

    /** Opens the activity the top one started for a result, if any. */
    public Activity openStarted() {
        return openStarted(top());
    }

    private Activity openStarted(Activity receiver) {
        // Takes the next request in order from the current top's recorded starts for a result.
        // Null when there are none left.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next == null) return null;
        requests.push(next);
        receivers.push(receiver);
        // Builds the class the intent names and runs it through create, start and resume.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(classOf(next.intent), next.intent).setup();
        children.push(started);
        Activity child = started.get();
        stack.push(child);
        return child;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit component. An implicit intent has none, and the lookup fails.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished top activity's result back to the one that started it, and ends it. */
    public void returnResult() {
        Activity child = stack.pop();
        ShadowActivity shadow = shadowOf(child);
        // The child runs through pause, stop and destroy before its result is delivered, as when a
        // finished activity goes away.
        children.pop().pause().stop().destroy();
        ShadowActivity.IntentForResult request = requests.pop();
        Activity receiver = receivers.pop();
        // The shadow can deliver the result only to the activity that recorded the request.
        if (receiver == top()) {
            shadowOf(receiver).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        } else {
            try {
                // Otherwise onActivityResult is called on the group directly, with the original
                // request code.
                java.lang.reflect.Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(receiver, request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Lets main-thread work posted by the result handler run before the test continues.
        idle();
    }

    public void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        // Lets the main thread finish what the click posted.
        view.performClick();
        idle();
    }

    /** Taps the image button showing the drawable. */
    public void clickImage(Activity activity, int drawable) {
        View view = findImage(activity.getWindow().getDecorView(), drawable);
        if (view == null) throw new AssertionError("no image button");
        view.performClick();
        idle();
    }

    private static View findImage(View view, int drawable) {
        // Hidden subtrees are skipped, so only visible image buttons match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.ImageView
                && shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findImage(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of the dialog on screen, or "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or only a dismissed one, gives "".
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Sets the text directly, without key events or focus.
     */
    public void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Exact match on the whole text, case included. The first visible match in depth-first
        // order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first row of a list on the screen whose view shows the text. */
    public static boolean clickRow(Activity activity, String text) {
        for (AdapterView<?> list : lists(activity.getWindow().getDecorView())) {
            for (int i = 0; i < list.getCount(); i++) {
                // Builds a fresh row from the adapter instead of using the drawn one, so rows
                // scrolled off screen are matched too. The test is a substring match.
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                StringBuilder shown = new StringBuilder();
                collect(row, shown);
                if (shown.toString().contains(text)) {
                    // Clicks through the list's item-click listener, with the row's position and
                    // adapter id.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of every row of the lists on the screen, drawn or not. */
    public static String rowsText(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (AdapterView<?> list : lists(activity.getWindow().getDecorView()))
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                // Only the row's own visibility is forced. Hidden views inside it are still
                // skipped.
                row.setVisibility(View.VISIBLE);
                collect(row, out);
            }
        return out.toString();
    }

    private static java.util.List<AdapterView<?>> lists(View view) {
        java.util.List<AdapterView<?>> found = new java.util.ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        // Descent stops at a list with an adapter, so a list nested inside another list's views is
        // not collected.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) found.add((AdapterView<?>) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(lists(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** The top screen goes to the background and comes back. */
    public void pauseAndResumeTop() {
        // Acts on the last opened child activity. With only the container open, there is none, and
        // this fails.
        children.peek().pause().resume();
        idle();
    }

    public static void idle() {
        // Runs only what is already due on the main looper. It does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background requests finish until the condition holds (or 20 s pass). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20);
    }

    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is real time: 20 seconds by default.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Alternates 25 ms of main-looper time with 25 ms of real sleep, so background
            // requests can finish and post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** EULA accepted, then signed in with the given account; the tabs are showing. */
    public AppDriver signIn(String user, String password) {
        // The EULA shows only until it has been accepted. Once it is dismissed, the container
        // starts the sign-in screen, which is opened next.
        if (top() != container && top().getClass().getSimpleName().equals("EULAActivity")) {
            click(top(), "Accept");
            returnResult();
            openStarted();
        }
        Activity login = top();
        type(login, R.id.editTextUserId, user);
        type(login, R.id.editTextPassword, password);
        click(login, "Sign in");
        // If sign-in does not finish within the wait, the login screen stays on top and later
        // steps fail.
        waitFor(login::isFinishing);
        if (login.isFinishing()) returnResult();
        return this;
    }

    /** The texts of an activity's visible views. */
    public static String textOf(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Clicks the button showing the text in the dialog on screen. */
    public static void clickDialog(String text) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no dialog button \"" + text + "\"");
        view.performClick();
        idle();
    }

    /** The texts of the visible views of the top activity and of a showing dialog, one a line. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        collect(top().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text gives its text, and one with empty text gives nothing. Other views
        // give their content description, one item per line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        else if (!(view instanceof TextView) && view.getContentDescription() != null)
            out.append(view.getContentDescription()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Writes the screen's texts and a picture of it to target/<name>.txt and .png. */
    public void capture(String name) throws Exception {
        new File("target").mkdirs();
        Files.write(new File("target/" + name + ".txt").toPath(), screenText().getBytes(StandardCharsets.UTF_8));
        View root = top().getWindow().getDecorView();
        // At least 1×1, because a bitmap cannot have zero size before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is drawn over the screen from its top-left corner.
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(canvas);
        try (FileOutputStream png = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
