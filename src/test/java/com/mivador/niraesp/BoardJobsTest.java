package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mivador.niraesp.CustomViews.SwipeButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BoardJobsTest extends AppTestBase {

    static void swipe(View view, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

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
    }

    @Test
    public void logInWithAWrongPairShowsTheErrorAndStays() throws Exception {
        LoginActivity login = logInWith("wrong");
        waitForToast(login, R.string.Txt_Error_UserPass);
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
        waitFor(swipe::isActive);
        assertEquals(R.drawable.image_unlock, imageOf(main, R.id.Main_ImageButton));

        MainActivity again = launch(MainActivity.class);
        SwipeButton swipeAgain = again.findViewById(R.id.Btn_Swipe);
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
        board.stop();
        waitFor(() -> shows(main, R.id.Loading_TextDisconnected) && shows(main, R.id.Loading_RefreshBtn));
        assertFalse(shows(main, R.id.Main_ImageButton));

        click(main, R.id.Loading_RefreshBtn);
        assertTrue(shows(main, R.id.Loading_TextConnecting));
        startBoard();
        waitFor(() -> shows(main, R.id.Main_ImageButton) && shows(main, R.id.Btn_Swipe));
        assertFalse(shows(main, R.id.Loading_TextConnecting));
    }

    @Test
    public void theMenuListsTheRowsOfTheAccountTypeAndReachesTheirScreens() {
        joinBoardNetwork();
        Object[][] menus = {{AccountType.MasterAdmin, 8, 4, 6}, {AccountType.Admin, 6, 2, 4}, {AccountType.User, 4, 0, 2}};
        for (Object[] menu : menus) {
            ListView list = mainAs(Master, MasterPass, (AccountType) menu[0]).findViewById(R.id.Main_MenuList);
            assertEquals(menu[1], list.getAdapter().getCount());
            shadowOf(list).performItemClick((int) menu[2]);
            nextStarted((Activity) list.getContext(), SettingsActivity.class);
            shadowOf(list).performItemClick((int) menu[3]);
            nextStarted((Activity) list.getContext(), HelpActivity.class);
        }
        ListView none = mainAs(Master, MasterPass, AccountType.Unknown).findViewById(R.id.Main_MenuList);
        assertEquals(2, none.getAdapter().getCount());
    }

    @Test
    public void logOutAndChangeWifiOpenTheirScreensAfterTheConfirm() {
        joinBoardNetwork();
        MainActivity main = mainAs("user", "pass", AccountType.User);
        ListView list = main.findViewById(R.id.Main_MenuList);
        shadowOf(list).performItemClick(1);
        confirm();
        assertTrue(nextStarted(main, WifiListActivity.class).getBooleanExtra("isChangeWifi", false));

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
        joinNetwork(-1);
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertFalse(NetworkHandler.isConnected());

        joinNetwork(id);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(NetworkHandler::isConnected);

        joinNetwork(-1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !NetworkHandler.isConnected());
    }
}
