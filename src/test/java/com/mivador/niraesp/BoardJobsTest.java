/*
 * Tests login, opening the door and reconnecting against a live Board server, and the main menu's
 * rows and confirmations without one. They also check how the app follows connectivity broadcasts.
 * SocketHandler is driven directly, both against the board and against a plain ServerSocket, with
 * its SocketEvents recorded through a dynamic proxy. Swipes are played as hand-built MotionEvents
 * so SwipeButton's drag logic runs as it would on a device.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mivador.niraesp.CommonPackage.AnswerType;
import com.mivador.niraesp.CommonPackage.BoardControler;
import com.mivador.niraesp.CommonPackage.ErrorType;
import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CommonPackage.PacketHandler;
import com.mivador.niraesp.CommonPackage.SocketEvents;
import com.mivador.niraesp.CommonPackage.SocketHandler;
import com.mivador.niraesp.CustomViews.SwipeButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import board.Board;

public class BoardJobsTest extends AppTestBase {

    /**
     * Presses at x = 1, inside a thumb that rests at 0, moves to toX and lifts there. Half the
     * width stops short of getEnd() and springs back. The full width is clamped to getEnd() and
     * activates the control.
     */
    static void swipe(View view, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Last argument is the meta state; the same down time is shared by all three events of the
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * Resource id the image button's current drawable was created from, used to tell the lock
     * image from the unlock image.
     */
    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the board and joins its network first, so the login goes to a live server.
     */
    private LoginActivity logInWith(String pass) throws Exception {
        startBoard();
        joinBoardNetwork();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.ET_Name, Master);
        type(login, R.id.ET_Pass, pass);
        click(login, R.id.Btn_Login);
        return login;
    }

    @Test
    public void logInWithARightPairOpensMain() throws Exception {
        LoginActivity login = logInWith(MasterPass);
        nextStarted(login, MainActivity.class);
        Info info = new Info(app);
        assertEquals(Master, info.getUsername());
        assertEquals(MasterPass, info.getPassword());
        assertEquals(AccountType.MasterAdmin, info.getAccountType());
        // The saved password stays out of the phone's backups
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void logInWithAWrongPairShowsTheErrorAndStays() throws Exception {
        LoginActivity login = logInWith("wrong");
        waitForToast(login, R.string.Txt_Error_UserPass);
        // A failed login neither opens another screen nor stores credentials.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new Info(app).getUsername());
    }

    @Test
    public void theButtonAndTheSwipeOpenTheDoor() throws Exception {
        startBoard();
        joinBoardNetwork();
        MainActivity main = mainAs(Master, MasterPass, AccountType.MasterAdmin);
        SwipeButton swipe = main.findViewById(R.id.Btn_Swipe);
        assertEquals(R.drawable.image_lock, imageOf(main, R.id.Main_ImageButton));
        click(main, R.id.Main_ImageButton);
        // The board's answer arrives on a socket thread, so the swipe turns active only after it
        // is posted.
        waitFor(swipe::isActive);
        assertEquals(R.drawable.image_unlock, imageOf(main, R.id.Main_ImageButton));

        // A fresh screen is needed because the first swipe is already active and takes no drags.
        MainActivity again = launch(MainActivity.class);
        SwipeButton swipeAgain = again.findViewById(R.id.Btn_Swipe);
        // Stops at half the width, so the swipe springs back without opening.
        swipe(swipeAgain, swipeAgain.getWidth() / 2f);
        assertFalse(swipeAgain.isActive());
        swipe(swipeAgain, swipeAgain.getWidth());
        waitFor(() -> imageOf(again, R.id.Main_ImageButton) == R.drawable.image_unlock);
    }

    @Test
    public void withTheBoardDownTheRefreshStartsTheReconnectRun() throws Exception {
        startBoard();
        joinBoardNetwork();
        MainActivity main = mainAs(Master, MasterPass, AccountType.MasterAdmin);
        // The board stops with the screen open; the overlay must report the disconnect and hide
        // the door controls.
        board.stop();
        waitFor(() -> shows(main, R.id.Loading_TextDisconnected) && shows(main, R.id.Loading_RefreshBtn));
        assertFalse(shows(main, R.id.Main_ImageButton));

        // The refresh shows the connecting state at once, before any server is up.
        click(main, R.id.Loading_RefreshBtn);
        assertTrue(shows(main, R.id.Loading_TextConnecting));
        // A new board on the same port lets the running reconnect attempts succeed.
        startBoard();
        waitFor(() -> shows(main, R.id.Main_ImageButton) && shows(main, R.id.Btn_Swipe));
        assertFalse(shows(main, R.id.Loading_TextConnecting));
    }

    @Test
    public void theMenuListsTheRowsOfTheAccountTypeAndReachesTheirScreens() {
        joinBoardNetwork();
        // Each row holds the account type, its menu size, the row of the settings screen and the
        // row of the help screen.
        Object[][] menus = {{AccountType.MasterAdmin, 8, 4, 6}, {AccountType.Admin, 6, 2, 4}, {AccountType.User, 4, 0, 2}};
        for (Object[] menu : menus) {
            ListView list = mainAs(Master, MasterPass, (AccountType) menu[0]).findViewById(R.id.Main_MenuList);
            assertEquals(menu[1], list.getAdapter().getCount());
            shadowOf(list).performItemClick((int) menu[2]);
            // The list's context is the MainActivity created by mainAs in this pass, which started
            // the screen.
            nextStarted((Activity) list.getContext(), SettingsActivity.class);
            shadowOf(list).performItemClick((int) menu[3]);
            nextStarted((Activity) list.getContext(), HelpActivity.class);
        }
        // An Unknown account type still gets a two-row menu.
        ListView none = mainAs(Master, MasterPass, AccountType.Unknown).findViewById(R.id.Main_MenuList);
        assertEquals(2, none.getAdapter().getCount());
    }

    @Test
    public void logOutAndChangeWifiOpenTheirScreensAfterTheConfirm() {
        joinBoardNetwork();
        MainActivity main = mainAs("user", "pass", AccountType.User);
        ListView list = main.findViewById(R.id.Main_MenuList);
        // Row 1 of a User's menu changes Wi-Fi, and only after the confirm dialog.
        shadowOf(list).performItemClick(1);
        confirm();
        // The Wi-Fi list is started in change mode through the isChangeWifi extra.
        assertTrue(nextStarted(main, WifiListActivity.class).getBooleanExtra("isChangeWifi", false));

        // Row 3 logs out: the stored login is cleared and the login screen is started.
        shadowOf(list).performItemClick(3);
        confirm();
        nextStarted(main, LoginActivity.class);
        assertEquals("", new Info(app).getUsername());
        assertEquals(AccountType.Unknown, new Info(app).getAccountType());
    }

    @Test
    public void theAppFollowsTheNetworkBroadcasts() throws Exception {
        startBoard();
        int id = joinBoardNetwork();
        // Network id -1 is not the board's saved network, so the login screen starts without
        // connecting.
        joinNetwork(-1);
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertFalse(NetworkHandler.isConnected());

        // Only the broadcast makes the app notice the change of network.
        joinNetwork(id);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(NetworkHandler::isConnected);

        joinNetwork(-1);
        // With no active network, the broadcast must drop the connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !NetworkHandler.isConnected());
    }

    /** Socket events as a handler gets them: the name of each call, and each packet read. */
    private static SocketEvents recorder(List<String> calls, List<byte[]> packets) {
        // Every call is recorded by method name; the proxy returns null, as a void method needs.
        return (SocketEvents) Proxy.newProxyInstance(SocketEvents.class.getClassLoader(), new Class<?>[]{SocketEvents.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            // The packet is taken from the second argument of onReadComplete.
            if (method.getName().equals("onReadComplete"))
                packets.add((byte[]) args[1]);
            return null;
        });
    }

    @Test
    public void theSocketHandsOnEachAnswerAloneSendsEveryRequestAndTellsItsOwnDisconnect() throws Exception {
        startBoard();
        board.addAccount("bob", "bob1", "gate", Board.Kind.User);
        List<String> calls = new CopyOnWriteArrayList<>();
        List<byte[]> answers = new CopyOnWriteArrayList<>();
        SocketHandler socket = new SocketHandler(NetworkHandler.getServerIP(), NetworkHandler.getServerPort(), recorder(calls, answers));
        waitFor(socket::isConnected);
        socket.Send(PacketHandler.getUserBackupPacket(Master, MasterPass));
        waitFor(() -> answers.size() == 1);
        // The backup answer must arrive as exactly 24 bytes, one answer per callback, not merged
        // with the next.
        assertEquals(7 + 17, answers.get(0).length);
        socket.Send(PacketHandler.getLoginPacket(Master, MasterPass));
        waitFor(() -> answers.size() == 2);
        // The login answer matches byte for byte the answer PacketHandler builds for a master
        // admin login.
        assertArrayEquals(PacketHandler.getAnswerPacket(MessageType.BoardAnswer, MessageType.Login, AnswerType.MasterAdminLoggedin,
                ErrorType.None, new BoardControler((byte) 0)), answers.get(1));

        // Two requests sent back to back must both reach the board.
        socket.Send(PacketHandler.getAddUserPacket(Master, MasterPass, "eve", "eve1", ""));
        socket.Send(PacketHandler.getAddUserPacket(Master, MasterPass, "dan", "dan1", ""));
        waitFor(() -> board.find("eve") != null && board.find("dan") != null);

        // A disconnect the test asks for must still be reported through onDisconnect.
        socket.Disconnect();
        waitFor(() -> calls.contains("onDisconnect"));
    }

    @Test
    public void aNewConnectClosesTheOldSocketAndAResetEndsTheConnection() throws Exception {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            SocketHandler socket = new SocketHandler("127.0.0.1", peer.getLocalPort(), recorder(new ArrayList<>(), new ArrayList<>()));
            Socket first = peer.accept();
            waitFor(socket::isConnected);
            List<String> calls = new CopyOnWriteArrayList<>();
            // A second Connect on the same handler goes to the same peer with a new recorder.
            socket.Connect("127.0.0.1", peer.getLocalPort(), recorder(calls, new ArrayList<>()));
            Socket second = peer.accept();
            // The five-second timeout makes a socket that is still open fail the test instead of
            // blocking the read.
            first.setSoTimeout(5000);
            // -1 is end of stream: the handler closed the first socket when it connected again.
            assertEquals(-1, first.getInputStream().read());

            waitFor(socket::isConnected);
            // Linger on with a zero timeout makes close send a reset instead of a normal close,
            // which shows up as a read error on the handler's side.
            second.setSoLinger(true, 0);
            second.close();
            waitFor(() -> calls.contains("onDisconnect"));
            // The reset must be reported exactly once as a read error, as well as through
            // onDisconnect.
            assertEquals(1, Collections.frequency(calls, "onReadError"));
        }
    }
}
