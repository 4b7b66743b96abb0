/*
 * A JUnit base for Robolectric tests that drive the real activities end to end. Before each test
 * it starts a local PublisherServer over a temporary folder and points the app's two base URLs at
 * it. It also resets static state, fakes a Wi-Fi connection and registers free storage. Helpers
 * then act as the user, logging in and tapping grid cells and views. waitFor repeatedly idles the
 * main looper, because the app's network work runs on background threads whose results are posted
 * back to that looper. follow starts the activity the app asked for.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velvebex.viewer.util.PublicationStorageLoader;
import com.velvebex.viewer.util.SyncronizeCalatog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the publisher's server stand-in on 127.0.0.1, as the start does.
 */
public abstract class AppTest {
    /**
     * A new temporary folder for each test, deleted afterwards, holds what the server publishes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected PublisherServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh install: what an earlier test left in the app's process is gone.
        LibraryAct.interfaceText = null;
        // openBook waits for INDEX to become non-null, so it must start out null.
        PDFReader.PUBLICATION_DATA = null;
        PDFReader.INDEX = null;
        server = new PublisherServer(new File("stubs/server/data"), tmp.newFolder("published"));
        server.start();
        // Set before any activity starts, so every request of the test reaches this server.
        SyncronizeCalatog.WEB_SERVICES_BASE_URL = server.servicesUrl();
        PublicationStorageLoader.WEB_DOWNLOAD_BASE_URL = server.downloadUrl();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // The device's storage, as this machine's disk has it free.
        File storage = com.velvebex.viewer.util.PublicationStorage.getPublicationStorage(RuntimeEnvironment.getApplication());
        // The shadow counts 4096-byte blocks: 40 GiB usable gives 10,485,760 blocks, and the min
        // keeps a disk of 8 TiB or more from overflowing the int.
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096);
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    @After
    public void stopServer() {
        // The loader's threads stop before the server, so a running download is cancelled and
        // sends nothing instead of failing against a closed port; dropping the singleton gives the
        // next test new executors.
        PublicationStorageLoader.destroy();
        server.stop();
    }

    /** The device's network: connected through WIFI or MOBILE, or none at all. */
    protected static void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both types get a NetworkInfo: the requested one connected, the other disconnected; with
        // connected false both are down.
        for (int each : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            boolean up = connected && each == type;
            shadowOf(cm).setNetworkInfo(each, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    each, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // No active network is what isNetworkAvailable reads as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? cm.getNetworkInfo(type) : null);
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 20 seconds in all; the 20 ms sleeps give the background threads time between idles.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the AsyncTasks started from now on until release, which runs them and then their results. */
    protected static class HeldTasks {
        private final java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        private final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();

        HeldTasks() {
            // Each AsyncTask gets its own thread that blocks on the gate, so every held task can
            // run at once after release.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
                // Counted before the thread starts, so release never sees zero while a task has
                // yet to run.
                running.incrementAndGet();
                new Thread(() -> {
                    try {
                        gate.await();
                        task.run();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    } finally {
                        running.decrementAndGet();
                    }
                }).start();
            });
        }

        void release() {
            // The override is removed first, so tasks started by the released ones are not held
            // again.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
            gate.countDown();
            // The threads run the background work; their posted results then run in idleMain.
            waitFor("held tasks", () -> running.get() == 0);
            idleMain();
        }
    }

    protected static LibraryAct startLibrary() {
        ActivityController<LibraryAct> controller = Robolectric.buildActivity(LibraryAct.class).setup();
        return controller.get();
    }

    /** Logs in through the login dialog of a fresh start and follows the app's restart. */
    protected LibraryAct logIn(String email, String password) {
        LibraryAct act = startLibrary();
        waitFor("login dialog", () -> shownDialog() != null);
        Dialog login = shownDialog();
        ((TextView) login.findViewById(com.syrilin.qbooks.R.id.email_input)).setText(email);
        ((TextView) login.findViewById(com.syrilin.qbooks.R.id.password_input)).setText(password);
        login.findViewById(com.syrilin.qbooks.R.id.btn_send).performClick();
        // isFinishing turns true when the library closes itself after the login; the new instance
        // is built from the intent it left behind.
        waitFor("restart after login", act::isFinishing);
        return openLibrary(follow(act, LibraryAct.class));
    }

    /** Waits until the library shows its grid with the catalog. */
    protected static LibraryAct openLibrary(LibraryAct act) {
        // Requires both that the grid exists and that its adapter has at least one item.
        waitFor("library grid", () -> grid(act) != null && grid(act).getCount() > 0);
        return act;
    }

    protected static android.widget.GridView grid(LibraryAct act) {
        return (android.widget.GridView) act.findViewById(com.syrilin.qbooks.R.id.gridViewlibrary);
    }

    /** The grid cell of the book with that id, laid out on screen. */
    protected static com.velvebex.viewer.view.LibraryGridItem cell(LibraryAct act, String id) {
        android.widget.GridView grid = grid(act);
        for (int i = 0; i < grid.getChildCount(); i++) {
            com.velvebex.viewer.view.LibraryGridItem item = (com.velvebex.viewer.view.LibraryGridItem) grid.getChildAt(i);
            if (item.getBookId().equals(id)) return item;
        }
        throw new AssertionError("No cell for " + id);
    }

    /** Taps the book's cell as a user would. */
    protected static void tapBook(LibraryAct act, String id) {
        android.widget.GridView grid = grid(act);
        View item = cell(act, id);
        // The child index is passed as the position, which equals the adapter position while the
        // first item is at the top.
        grid.performItemClick(item, grid.indexOfChild(item), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the view's centre, confirmed as a single tap once the double-tap time passes. */
    protected static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // 100 ms more than the timeout, so the gesture detector's delayed single-tap message has
        // surely run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    protected static android.app.AlertDialog alert() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage() {
        android.app.AlertDialog alert = alert();
        // Null for no alert or a dismissed one, so the message of an earlier alert is not read as
        // current.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    protected static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Downloads the book if it is not on the device, taps it and waits until the reader shows it. */
    protected static BookAct openBook(LibraryAct act, String id) {
        // A book not yet on the device is downloaded by a first tap; the second tap opens it.
        if (!cell(act, id).isBookDownload()) {
            tapBook(act, id);
            waitFor("download of " + id, () -> cell(act, id).isBookDownload());
        }
        tapBook(act, id);
        BookAct book = follow(act, BookAct.class);
        // Both must hold: the static index is loaded and the view has created its viewer.
        waitFor("book open", () -> PDFReader.INDEX != null && reader(book).get_viewer() != null);
        return book;
    }

    protected static PDFReader reader(BookAct book) {
        return (PDFReader) book.findViewById(com.syrilin.qbooks.R.id.PDFView);
    }

    protected static String pageText(BookAct book) {
        return ((TextView) book.findViewById(com.syrilin.qbooks.R.id.page_text)).getText().toString();
    }

    /** Starts the activity the app asked for last, as the system would. */
    protected static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The message names what did start, which tells a wrong screen apart from no screen at
        // all.
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("Expected " + type.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched newest first, so the latest dialog still showing is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    /** Draws the reader's page as the screen would and gives what it shows. */
    protected static android.graphics.Bitmap screen(PDFReader view) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** The latest dialog on screen that holds the view. */
    protected static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) return dialogs.get(i);
        return null;
    }

    /** The texts of the visible views under root. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
