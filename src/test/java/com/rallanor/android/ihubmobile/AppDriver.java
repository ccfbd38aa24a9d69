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
import android.widget.TextView;

import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;

import com.rallanor.android.ui.Locator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    public LoggedInContainerActivity container;
    private ActivityController<LoggedInContainerActivity> controller;
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    private final Deque<ActivityController<? extends Activity>> children = new ArrayDeque<>();

    /** The installed app is signed, as on a device. */
    public AppDriver start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public AppDriver start(Intent launch) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        launch.setClass(app, LoggedInContainerActivity.class);
        controller = Robolectric.buildActivity(LoggedInContainerActivity.class, launch).setup();
        container = controller.get();
        stack.push(container);
        openStarted();
        return this;
    }

    /** Hands the running app an intent, as Android does for a link or a notification. */
    public void deliver(Intent intent) {
        controller.newIntent(intent);
        idle();
    }

    /** The screen a tab's navigation group shows now. */
    public static Activity tabScreen(int tab) {
        return ((ActivityGroup) Locator.getNavigationGroupForTab(tab)).getLocalActivityManager().getCurrentActivity();
    }

    public Activity top() {
        return stack.peek();
    }

    /** Opens the activity the top one started for a result, if any. */
    public Activity openStarted() {
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next == null) return null;
        requests.push(next.intent);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(classOf(next.intent), next.intent).setup();
        children.push(started);
        Activity child = started.get();
        stack.push(child);
        return child;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished top activity's result back to the one that started it, and ends it. */
    public void returnResult() {
        Activity child = stack.pop();
        ShadowActivity shadow = shadowOf(child);
        children.pop().pause().stop().destroy();
        shadowOf(top()).receiveResult(requests.pop(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        view.performClick();
        idle();
    }

    public void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background requests finish until the condition holds (or 20 s pass). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** EULA accepted, then signed in with the given account; the tabs are showing. */
    public AppDriver signIn(String user, String password) {
        if (top() != container && top().getClass().getSimpleName().equals("EULAActivity")) {
            click(top(), "Accept");
            returnResult();
            openStarted();
        }
        Activity login = top();
        type(login, R.id.editTextUserId, user);
        type(login, R.id.editTextPassword, password);
        click(login, "Sign in");
        waitFor(login::isFinishing);
        if (login.isFinishing()) returnResult();
        return this;
    }

    public String screenTextOf(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Clicks the button showing the text in the dialog on screen. */
    public void clickDialog(String text) {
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.getWindow().getDecorView().draw(canvas);
        try (FileOutputStream png = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
