/*
 * Robolectric base for the app's tests. Each test gets the Application and its WifiManager, may
 * start a Board server on the port the app connects to, and plays the phone joining the board's
 * Wi-Fi. The base stores a login through Info and launches activities, keeping each one for
 * cleanup. Asynchronous results from socket threads are awaited by waitFor, which runs the main
 * looper between polls. After each test the reconnect timers, the board and the static
 * NetworkHandler connection are shut down, so the next test starts disconnected.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import board.Board;

/** The phone (Robolectric) and, where a test starts it, the board stand-in on 127.0.0.1:8585. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Master name and password the Board is created with; tests log in with them for master-admin
     * rights.
     */
    static final String Master = "admin", MasterPass = "1234";

    Application app;
    WifiManager wifiManager;
    Board board;
    /**
     * Every activity started through launch, so the teardown can stop its reconnect timer.
     */
    final List<Activity> launched = new ArrayList<>();

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void leaveDisconnected() throws IOException {
        // Reconnect runs tick on timer threads that outlive the test: stop them
        for (Activity activity : launched) {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).stopReconnecting();
            else if (activity instanceof EditorActivity)
                ((EditorActivity) activity).stopReconnecting();
            else if (activity instanceof ManageActivity)
                ((ManageActivity) activity).stopReconnecting();
        }
        // Null when the test never started a board.
        if (board != null)
            board.stop();
        // NetworkHandler is used through static calls, so its connection would outlive this test
        // without an explicit disconnect.
        NetworkHandler.Disconnect();
        // Waiting keeps a disconnect that is still in progress from reaching into the next test.
        waitFor(() -> !NetworkHandler.isConnected());
    }

    void startBoard() throws IOException {
        // The port comes from NetworkHandler so the app connects to this board without further
        // setup.
        board = new Board(NetworkHandler.getServerPort(), Master, MasterPass);
        board.start();
    }

    /** Saves the board's network as the app does and plays the phone joining it. */
    int joinBoardNetwork() {
        // Must run before setNewConfig, which goes through WifiHandler.
        WifiHandler.Init(app, null);
        // The returned network id is what joinNetwork reports as the connected network; tests pass
        // -1 to play being on no saved network.
        int id = WifiHandler.setNewConfig("DoorBoard", "12345678");
        joinNetwork(id);
        return id;
    }

    void joinNetwork(int id) {
        // Sets only the network id of the connection info; the other fields keep their defaults.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(id);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    void logIn(String name, String pass, AccountType type) {
        new Info(app).setLoginInfo(name, pass, type);
    }

    /** Starts the activity, as the app does, with the board connected when it is up. */
    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume, as the system would.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        launched.add(started);
        // Without a board the activity stays offline, so there is nothing to wait for.
        if (board != null)
            waitFor(NetworkHandler::isConnected);
        idle();
        return started;
    }

    <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline on the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs pending main-thread work first, such as results posted by socket threads, so
            // the condition sees them.
            idle();
            if (condition.getAsBoolean())
                return;
            // The condition is checked before the deadline, so a condition that holds at the very
            // end still passes.
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // The short sleep gives socket and timer threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    MainActivity mainAs(String name, String pass, AccountType type) {
        logIn(name, pass, type);
        return launch(MainActivity.class);
    }

    /** Taps a drawer row of the main screen and starts the screen that it asks for. */
    <T extends Activity> T openFromMenu(MainActivity main, int row, Class<T> screen) {
        // Row numbers depend on the account type logged in; the tests name each row they use.
        shadowOf((ListView) main.findViewById(R.id.Main_MenuList)).performItemClick(row);
        return launch(screen, nextStarted(main, screen));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /**
     * Sets the text without running the looper; the following click runs it.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog, or the cast fails.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the activity to start another one, and returns its intent. */
    static Intent nextStarted(Activity activity) {
        // One-element array so the lambda, whose captured locals must be effectively final, can
        // hand the intent out.
        Intent[] next = new Intent[1];
        // Each call consumes the next started intent, so two calls in a row return two different
        // starts.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent next = nextStarted(activity);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static void waitForToast(Activity activity, int text) {
        // Only the latest toast is compared, so an earlier toast with the same text also matches;
        // tests reset the toasts where that matters.
        waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
