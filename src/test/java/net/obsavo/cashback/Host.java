package net.obsavo.cashback;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the stored login, the app's worker threads, dialogs and started activities. */
final class Host {

    static final String IVAN = "17", IVAN_TOKEN = "tok-ivan-5f2c";

    private Host() {
    }

    /** Stores a login as LoginActivity does, and marks the tutorial as already shown. */
    static void login(String idUser, String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("cashback", Context.MODE_PRIVATE).edit()
                .putString("id_user", idUser).putString("token", token).putString("email", "ivan@example.org")
                .putLong("promo_time", 1L).commit();
    }

    static String stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cashback", Context.MODE_PRIVATE).getString(key, null);
    }

    static ActivityController<MainActivity> start() throws Exception {
        waitForBackend();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Shows the tab at position and returns its fragment. */
    static <T extends Fragment> T tab(MainActivity activity, int position, Class<T> type) throws Exception {
        await(() -> TabFragment.viewPager != null);
        TabFragment.viewPager.setCurrentItem(position);
        await(() -> find(activity, type) != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        if (tabs == null || tabs.getChildFragmentManager().getFragments() == null) return null;
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    static void waitForBackend() throws Exception {
        for (int i = 0; i < 300; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stub backend is not listening on 127.0.0.1:443");
    }

    /**
     * Runs the main looper one task at a time and lets the app's request threads finish after each,
     * so that a list is never laid out while a worker is still filling it, until condition holds;
     * then runs what is due, such as the list's update that the worker posted.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 3000 && !met; i++) {
            joinWorkers();
            if (main.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting", met);
        settle();
    }

    /** Runs the main looper's due tasks one at a time, letting request threads finish after each. */
    private static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        joinWorkers();
        while (!main.isIdle()) {
            main.runOneTask();
            joinWorkers();
        }
    }

    /**
     * Lets the request threads finish, then lays the list out again before the updates that they
     * posted run, as a touch or a resize of the screen may.
     */
    static void layoutBeforeUpdates(android.widget.ListView list) throws InterruptedException {
        joinWorkers();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
    }

    /** Runs the main looper without letting request threads finish, until a list load is running. */
    static void untilLoading(BooleanSupplier loading) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !loading.getAsBoolean(); i++) main.runOneTask();
        assertTrue("no load started", loading.getAsBoolean());
    }

    private static void joinWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) thread.join(5000);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the dialog shows: title, message and buttons. */
    static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The row view that the list shows for position (header rows count), scrolled into view. */
    static View row(android.widget.ListView list, int position) throws InterruptedException {
        list.setSelection(position);
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the list row at position as a user would. */
    static void tapRow(android.widget.ListView list, int position) throws InterruptedException {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        settle();
    }

    static void click(Dialog dialog, int which) throws InterruptedException {
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** The last activity started since the previous call (Robolectric hands them out newest first). */
    static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return last;
    }

    static String lastUrl() {
        Intent intent = lastStarted();
        return intent == null || intent.getData() == null ? null : intent.getData().toString();
    }

    static String lastStartedClass() {
        Intent intent = lastStarted();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }
}
