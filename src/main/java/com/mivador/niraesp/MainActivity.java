/*
 * Runs the app's main screen: it first sends the user to Wi-Fi selection, login or passcode entry
 * when those are missing. Otherwise it shows the connection state and sends an open-door request
 * from a button tap or a swipe. Replies set the lock image and swipe state from relay 0, and a
 * drawer menu offers actions by account type. Status and the visibility of the loading views
 * change only through setStatus. setStatus is driven by onCreate, onResume, a one-second reconnect
 * timer and NetworkHandler callbacks posted to the UI thread. onCreate registers the network and
 * Wi-Fi listeners, and onResume re-attaches them and restarts the connection.
 */
package com.mivador.niraesp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.niraesp.CommonPackage.AnswerPacket;
import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CustomViews.ListAdapter;
import com.mivador.niraesp.CustomViews.OnActiveListener;
import com.mivador.niraesp.CustomViews.SwipeButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "Flasher_Debug";

    /**
     * Holds one of CONNECTED, CONNECTING or DISCONNECTED; only setStatus writes it, and the
     * reconnect tick reads it so CONNECTING is not applied again while already showing.
     */
    public int Status = DISCONNECTED;
    /**
     * Admin codes are 16 plus the item's position in Menu_Admin, so positions 0 to 5 give 16 to
     * 21.
     */
    private static final int Admin_MenuPos_ChangePassword = 16;
    private static final int Admin_MenuPos_UsersManagement = 17;
    private static final int Admin_MenuPos_Settings = 18;
    private static final int Admin_MenuPos_ChangeWifi = 19;
    private static final int Admin_MenuPos_Help = 20;
    private static final int Admin_MenuPos_Logout = 21;

    /**
     * Master admin codes are the raw positions 0 to 7 in Menu_MasterAdmin's order.
     */
    private static final int MAdmin_MenuPos_EditAccount = 0;
    private static final int MAdmin_MenuPos_AdminsManagement = 1;
    private static final int MAdmin_MenuPos_UsersManagement = 2;
    private static final int MAdmin_MenuPos_EditWiFi = 3;
    private static final int MAdmin_MenuPos_Settings = 4;
    private static final int MAdmin_MenuPos_ChangeWifi = 5;
    private static final int MAdmin_MenuPos_Help = 6;
    private static final int MAdmin_MenuPos_Logout = 7;

    /**
     * User codes are 32 plus the item's position in Menu_User, so positions 0 to 3 give 32 to 35.
     */
    private static final int User_MenuPos_Settings = 32;
    private static final int User_MenuPos_ChanegWifi = 33;
    private static final int User_MenuPos_Help = 34;
    private static final int User_MenuPos_Logout = 35;

    public static final int CONNECTED    = 0;
    public static final int CONNECTING   = 1;
    public static final int DISCONNECTED = 2;

    /**
     * Ticks counted in the current reconnect run; it is only changed inside runnables posted to
     * the UI thread and is reset when a run starts or ends.
     */
    private int NumOfTry = 0;

    /**
     * The seventh tick ends a run; with a one-second period, that is about seven seconds after
     * startReconnecting.
     */
    public static final int MaxTry = 7;

    /**
     * Kept so that stopReconnecting or the next startReconnecting can cancel the running task and
     * its thread.
     */
    private TimerTask reconnectTask;
    private Timer reconnectTimer;

    Info info;

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ActionBar actionBar;

    private AVLoadingIndicatorView LoadingGif;
    private ImageView LoadingImage;
    private TextView LoadingTextConnecting;
    private TextView LoadingTextDisconnected;
    private ImageButton LoadingRefreshButton;
    /**
     * Shared by the disconnected image and the refresh button, so both retry the same way.
     */
    private View.OnClickListener OnClickReconnet;

    SwipeButton Btn_Swipe;
    ImageButton Btn_Unlock;
    TextView Title;

    ListView menuList;

    MenuHandler menuHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created first because the routing below reads the stored username and passcode from it.
        info = new Info(this);

        Resource.resources = getResources();

        // Runs before super.onCreate and setContentView, the point before which a theme has to be
        // in place for the views inflated later to use it.
        Utils.checkLanguage(this);
        Utils.checkTheme(this);

        super.onCreate(savedInstanceState);

        // Registers this screen's callbacks before routing, so NetworkHandler and WifiHandler
        // report to it from the start.
        WifiHandler.Init(this, wifiEvents);
        NetworkHandler.setNetworkEvents(networkEvents);


        // Defaults to false, so it is true only when the launching intent carries the passcode
        // screen's confirmation.
        boolean checkPass = getIntent().getBooleanExtra(CheckPasscodeActivity.Key, false);

        // Checks run in order: Wi-Fi, then login, then passcode. The first one that fails opens
        // its screen and finishes this one, so the layout is never inflated and every view field
        // stays null.
        if(WifiHandler.getSSID().equals("")){
            startActivity(new Intent(this, WifiListActivity.class));
            finish();
        }
        else if(info.getUsername().equals("")){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        else if(!info.getPasscodeLock().equals("") && !checkPass){
            startActivity(new Intent(this, CheckPasscodeActivity.class));
            finish();
        }
        else {
            setContentView(R.layout.activity_main);

            // setStatus runs before the views are looked up, so here it only records Status; its
            // LoadingGif null guard skips every visibility change.
            if (Utils.checkConnection()) {
                setStatus(CONNECTED);
            }
            else {
                setStatus(DISCONNECTED);
            }

            LoadingGif = findViewById(R.id.Loading_Gif);
            LoadingImage = findViewById(R.id.Loading_Image);
            LoadingTextConnecting = findViewById(R.id.Loading_TextConnecting);
            LoadingTextDisconnected = findViewById(R.id.Loading_TextDisconnected);
            LoadingRefreshButton = findViewById(R.id.Loading_RefreshBtn);

            // If the server is reachable the controls are shown at once; otherwise a fresh timed
            // reconnect run replaces any current one.
            OnClickReconnet = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utils.checkConnection()){
                        setStatus(CONNECTED);
                    }
                    else {
                        startReconnecting();
                    }
                }
            };

            LoadingImage.setOnClickListener(OnClickReconnet);
            LoadingRefreshButton.setOnClickListener(OnClickReconnet);

            drawerLayout = findViewById(R.id.Main_DrawerLayout);
            menuList = findViewById(R.id.Main_MenuList);
            // Built after the theme is applied, because the menu arrays and adapter colour resolve
            // theme attributes when MenuHandler is constructed.
            menuHandler = new MenuHandler(this, menuList, menuEvent);
            menuHandler.setMenu(info.getAccountType());
            Btn_Unlock = findViewById(R.id.Main_ImageButton);
            Btn_Swipe = findViewById(R.id.Btn_Swipe);
            actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar; Title is then
            // never assigned, which is why the drawer callbacks repeat this check.
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setIcon(android.R.color.transparent);
                actionBar.setCustomView(R.layout.layout_actionbar);
                Title = actionBar.getCustomView().findViewById(R.id.Title);
                Title.setText(R.string.app_name);
                actionBar.setHomeAsUpIndicator(R.drawable.image_menu);
            }

            // Swaps the custom title and the home indicator between menu and back as the drawer
            // opens and closes.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_menu, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    if (actionBar != null) {
                        Title.setText(R.string.app_menu);
                        actionBar.setHomeAsUpIndicator(R.drawable.image_back);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    if (actionBar != null) {
                        Title.setText(R.string.app_name);
                        actionBar.setHomeAsUpIndicator(R.drawable.image_menu);
                    }
                }
            };

            // Without this the toggle gets no drawer events, so its open and close overrides would
            // never run.
            drawerLayout.addDrawerListener(drawerToggle);

            // The button and the swipe both call unlockProcess, so either one sends the same
            // request.
            Btn_Unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlockProcess();
                }
            });


            Btn_Swipe.setOnActiveListener(new OnActiveListener() {
                @Override
                public void onActive() {
                    unlockProcess();
                }
            });
        }
    }

    /**
     * When connected, it loads the stored credentials into NetworkHandler before every send and
     * then sends the open request; the result arrives later through onReceivePacket. When not
     * connected, it starts a reconnect run instead of sending.
     */
    private void unlockProcess(){
        if(Utils.checkConnection()){
            NetworkHandler.setUsername(info.getUsername());
            NetworkHandler.setPassword(info.getPassword());
            NetworkHandler.SendOpenDoor();
        }
        else{
            // Posted to the UI thread because startReconnecting changes view visibility.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startReconnecting();
                }
            });
        }
    }

    /**
     * Every branch sets each loading view explicitly, so nothing visible from the previous state
     * is left over. A value other than the three states is stored in Status but changes no views.
     */
    public void setStatus(int status){
        Status = status;
        switch (status){
            case CONNECTED:
                Log.d(TAG, "Connected to Server");
                // LoadingGif stands in for all the views, since they are all assigned together in
                // onCreate's final branch.
                if(LoadingGif != null) {
                    LoadingImage.setVisibility(View.INVISIBLE);
                    LoadingTextConnecting.setVisibility(View.INVISIBLE);
                    LoadingTextDisconnected.setVisibility(View.INVISIBLE);
                    LoadingGif.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.INVISIBLE);
                    LoadingGif.hide();
                    Btn_Unlock.setVisibility(View.VISIBLE);
                    Btn_Swipe.setVisibility(View.VISIBLE);
                }
                break;
            case CONNECTING:
                Log.d(TAG, "Connecting to Server...");
                if(LoadingGif != null) {
                    LoadingGif.setVisibility(View.VISIBLE);
                    LoadingGif.show();
                    LoadingTextConnecting.setVisibility(View.VISIBLE);
                    LoadingImage.setVisibility(View.INVISIBLE);
                    LoadingTextDisconnected.setVisibility(View.INVISIBLE);
                    Btn_Unlock.setVisibility(View.INVISIBLE);
                    Btn_Swipe.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.INVISIBLE);
                }
                break;
            case DISCONNECTED:
                Log.d(TAG, "Disconnected");
                if(LoadingGif != null) {
                    LoadingImage.setVisibility(View.VISIBLE);
                    LoadingTextDisconnected.setVisibility(View.VISIBLE);
                    LoadingGif.setVisibility(View.INVISIBLE);
                    LoadingGif.hide();
                    LoadingTextConnecting.setVisibility(View.INVISIBLE);
                    Btn_Unlock.setVisibility(View.INVISIBLE);
                    Btn_Swipe.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Example: the server stays unreachable, so ticks 1 to 6 keep CONNECTING and tick 7 sets
     * DISCONNECTED and stops. If the server is reached at tick 3, that tick sets CONNECTED and
     * stops.
     */
    public void startReconnecting(){
        // Cancelling the previous run keeps one reconnect timer at most, so two runs never race on
        // NumOfTry.
        if(reconnectTimer != null){
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
        // The Timer thread is not a daemon. It stays alive until stopReconnecting or the next
        // restart cancels it. Each run starts its count anew.
        NumOfTry = 0;
        reconnectTimer = new Timer(false);
        reconnectTask = new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the Timer's thread; posting to the UI thread keeps the counter
                // and view changes on one thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NumOfTry++;
                        // The last tick checks once more and sets the final state, CONNECTED or
                        // DISCONNECTED, rather than leaving the spinner up.
                        if (NumOfTry == MaxTry) {
                            Log.d(TAG, "reach max try");
                            if(Utils.checkConnection()){
                                setStatus(CONNECTED);
                            }
                            else{
                                setStatus(DISCONNECTED);
                            }
                            NumOfTry = 0;
                            stopReconnecting();
                        }
                        else{
                            if(Utils.checkConnection()){
                                Log.d(TAG, "Connected!");
                                NumOfTry = 0;
                                setStatus(CONNECTED);
                                stopReconnecting();
                            }
                            else {
                                Log.d(TAG, "Try Connecting...");
                                // Skipping the call when Status is already CONNECTING avoids
                                // calling show() on the spinner again every second.
                                if (Status != CONNECTING) {
                                    setStatus(CONNECTING);
                                }
                            }
                        }
                    }
                });
            }
        };
        Log.d(TAG, "Timer Started...");
        // The first tick comes one second after scheduling, then one comes every second.
        reconnectTimer.scheduleAtFixedRate(reconnectTask, 1000, 1000);
        // Shows the spinner right away instead of waiting for the first tick.
        setStatus(CONNECTING);
    }

    /**
     * Cancelling an already cancelled Timer or TimerTask has no further effect, so both the tick's
     * own call and a later call can happen. The fields are not cleared, so a later start cancels
     * them again.
     */
    public void stopReconnecting(){
        if(reconnectTimer != null){
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle returns true when it handled the home button by opening or closing the
        // drawer; any other item returns false.
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes a drawer open on either edge, and only leaves the screen when none is
        // open.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns a theme attribute into the resource it points to. The result is 0 when attr is 0 or
     * the attribute does not resolve to a resource, because TypedValue.resourceId starts at 0.
     */
    public static int getResId(Context context, int attr) {
        int resId = 0;
        if (attr != 0) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(attr, typedValue, true);
            resId = typedValue.resourceId;
        }
        return resId;
    }

    /**
     * Fills the drawer list for one account type and turns each tap into a MenuEvent call.
     */
    private class MenuHandler{
        /**
         * Pairs a menu label with the drawable id already resolved from the current theme.
         */
        private class ListItem{
            String Name;
            int DrawableId;

            public ListItem(String Name, int DrawableId){
                this.DrawableId = DrawableId;
                this.Name = Name;
            }
        }

        /**
         * Each array's order must match its group of position constants, since the click listener
         * finds actions only by index.
         */
        private final ListItem[] Menu_User = {
                new ListItem(getString(R.string.Txt_Settings), getResId(MainActivity.this, R.attr.Image_Settings)),
                new ListItem(getString(R.string.Txt_ChangeWifi), getResId(MainActivity.this, R.attr.Image_Change_Wifi)),
                new ListItem(getString(R.string.Txt_Settings_Help), getResId(MainActivity.this, R.attr.Image_Help)),
                new ListItem(getString(R.string.Txt_Logout), getResId(MainActivity.this, R.attr.Image_Logout))};
        private final ListItem[] Menu_MasterAdmin = {
                new ListItem(getString(R.string.Txt_EditAccount), getResId(MainActivity.this, R.attr.Image_Edit_User)),
                new ListItem(getString(R.string.Txt_AdminsManagement), getResId(MainActivity.this, R.attr.Image_Manage_Admin)),
                new ListItem(getString(R.string.Txt_UsersManagement), getResId(MainActivity.this, R.attr.Image_Manage)),
                new ListItem(getString(R.string.Txt_EditWifi), getResId(MainActivity.this, R.attr.Image_Edit_Wifi)),
                new ListItem(getString(R.string.Txt_Settings), getResId(MainActivity.this, R.attr.Image_Settings)),
                new ListItem(getString(R.string.Txt_ChangeWifi), getResId(MainActivity.this, R.attr.Image_Change_Wifi)),
                new ListItem(getString(R.string.Txt_Settings_Help), getResId(MainActivity.this, R.attr.Image_Help)),
                new ListItem(getString(R.string.Txt_Logout), getResId(MainActivity.this, R.attr.Image_Logout))};

        private final ListItem[] Menu_Admin = {
                new ListItem(getString(R.string.Txt_ChangePassword), getResId(MainActivity.this, R.attr.Image_Edit_User)),
                new ListItem(getString(R.string.Txt_UsersManagement), getResId(MainActivity.this, R.attr.Image_Manage)),
                new ListItem(getString(R.string.Txt_Settings), getResId(MainActivity.this, R.attr.Image_Settings)),
                new ListItem(getString(R.string.Txt_ChangeWifi), getResId(MainActivity.this, R.attr.Image_Change_Wifi)),
                new ListItem(getString(R.string.Txt_Settings_Help), getResId(MainActivity.this, R.attr.Image_Help)),
                new ListItem(getString(R.string.Txt_Logout), getResId(MainActivity.this, R.attr.Image_Logout))};

        /**
         * Used for any account type other than the three above.
         */
        private final ListItem[] Menu_Default = {
                new ListItem(getString(R.string.Txt_Settings), getResId(MainActivity.this, R.attr.Image_Settings)),
                new ListItem(getString(R.string.Txt_ChangeWifi), getResId(MainActivity.this, R.attr.Image_Change_Wifi))};

        private ListAdapter MenuAdapter;
        private ListView MenuList;

        private boolean isEnable = true;

        private AccountType accountType;

        public MenuEvent menuEvent;

        /**
         * The text colour is resolved in two steps: the colorPrimaryDark attribute gives a colour
         * resource id, and getColor turns that id into the colour.
         */
        public MenuHandler(Context context, ListView list, MenuEvent event){
            MenuAdapter = new ListAdapter(context);
            MenuAdapter.setTextColor(MainActivity.this.getResources().getColor(getResId(MainActivity.this, R.attr.colorPrimaryDark)));
            MenuAdapter.setTextBackground(R.drawable.light_underline_list_dark);
            MenuList = list;
            MenuList.setAdapter(MenuAdapter);
            MenuList.setOnItemClickListener(listener);
            menuEvent = event;
        }

        /**
         * Clears the adapter first, so a change of account type replaces the list instead of
         * adding to it. The stored type is what the click listener uses to build its code.
         */
        public void setMenu(AccountType accountType){
            MenuAdapter.clear();
            switch (accountType){
                case MasterAdmin:
                    for(int i=0;i<Menu_MasterAdmin.length;i++){
                        MenuAdapter.add(Menu_MasterAdmin[i].Name, Menu_MasterAdmin[i].DrawableId);
                    }
                    break;
                case Admin:
                    for(int i=0;i<Menu_Admin.length;i++){
                        MenuAdapter.add(Menu_Admin[i].Name, Menu_Admin[i].DrawableId);
                    }
                    break;
                case User:
                    for(int i=0;i<Menu_User.length;i++){
                        MenuAdapter.add(Menu_User[i].Name, Menu_User[i].DrawableId);
                    }
                    break;
                default:
                    for(int i=0;i<Menu_Default.length;i++){
                        MenuAdapter.add(Menu_Default[i].Name, Menu_Default[i].DrawableId);
                    }
                    break;
            }
            this.accountType = accountType;
        }

        /**
         * Converts a stored integer with AccountType.getAccountType and then builds the same menu.
         */
        public void setMenu(int accountType){
            setMenu(AccountType.getAccountType(accountType));
        }

        public void setEnabled(boolean enabled){
            isEnable = enabled;
        }

        public AccountType getAccountType(){
            return accountType;
        }

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Account type in the upper bits, menu position in the lower four bits
                int c = accountType.value * 16 | position;
                // Example: an admin at type value 1 taps position 1, giving 16 | 1 = 17,
                // Admin_MenuPos_UsersManagement. A master admin at value 0 taps position 3, giving
                // 3, MAdmin_MenuPos_EditWiFi. The label groups 0–7, 16–21 and 32–35 match type
                // values 0, 1 and 2, and no list is longer than 8 entries.
                switch (c){
                    // Actions that talk to the server check the connection first. On failure they
                    // start a reconnect run and show the connection toast. Settings, Change Wi-Fi,
                    // Help and Logout skip the check.
                    case MAdmin_MenuPos_EditAccount:
                        if(Utils.checkConnection()){
                            menuEvent.EditAccount(accountType);
                        }
                        else {
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                    case Admin_MenuPos_ChangePassword:
                        if(Utils.checkConnection()){
                            menuEvent.ChangePassword(accountType);
                        }
                        else {
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                    case MAdmin_MenuPos_AdminsManagement:
                        if(Utils.checkConnection()){
                            menuEvent.AdminsManagement(accountType);
                        }
                        else {
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                    case MAdmin_MenuPos_EditWiFi:
                        if(Utils.checkConnection()){
                            menuEvent.EditWiFi(accountType);
                        }
                        else {
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                    case MAdmin_MenuPos_UsersManagement:
                    case Admin_MenuPos_UsersManagement:
                        if(Utils.checkConnection()){
                            menuEvent.UserManagement(accountType);
                        }
                        else {
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                    case MAdmin_MenuPos_Settings:
                    case Admin_MenuPos_Settings:
                    case User_MenuPos_Settings:
                        menuEvent.Settings(accountType);
                        break;
                    case MAdmin_MenuPos_ChangeWifi:
                    case Admin_MenuPos_ChangeWifi:
                    case User_MenuPos_ChanegWifi:
                        menuEvent.ChangeWifi(accountType);
                        break;
                    case MAdmin_MenuPos_Help:
                    case Admin_MenuPos_Help:
                    case User_MenuPos_Help:
                        menuEvent.onHelpClick(accountType);
                        break;
                    case MAdmin_MenuPos_Logout:
                    case Admin_MenuPos_Logout:
                    case User_MenuPos_Logout:
                        menuEvent.Logout(accountType);
                        break;
                    // A code with no label only triggers a reconnect run and a toast when offline;
                    // when online nothing happens.
                    default:
                        if(!Utils.checkConnection()){
                            startReconnecting();
                            menuEvent.onConnectionError();
                        }
                        break;
                }
            }
        };
    }

    /**
     * One callback per menu action; every callback except onConnectionError receives the account
     * type of the menu that was tapped.
     */
    public interface MenuEvent{
        void Logout(AccountType accountType);
        void EditAccount(AccountType accountType);
        void UserManagement(AccountType accountType);
        void AdminsManagement(AccountType accountType);
        void EditWiFi(AccountType accountType);
        void Settings(AccountType accountType);
        void ChangeWifi(AccountType accountType);
        void ChangePassword(AccountType accountType);
        void onConnectionError();
        void onHelpClick(AccountType accountType);
    }

    /**
     * These callbacks may arrive off the UI thread, so each view change is posted with
     * runOnUiThread.
     */
    NetworkHandler.NetworkEvents networkEvents
            = new NetworkHandler.NetworkEvents() {
        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(CONNECTED);
                }
            });
        }

        @Override
        public void onDisconnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(DISCONNECTED);
                }
            });
        }

        @Override
        public void onConnectingError(IOException ex) {}

        @Override
        public void onDisconnectingError(IOException ex) {}

        @Override
        public void onReceiverError(IOException ex) {}

        @Override
        public void onStartReceiverError() {}

        // A failed send is shown as disconnected, which brings up the retry image and refresh
        // button.
        @Override
        public void onSendingError(IOException ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(DISCONNECTED);
                }
            });
        }

        // A Done answer updates the lock display from relay 0. For a Failed answer, only a wrong
        // username shows a toast; other answer and error types change nothing.
        @Override
        public void onReceivePacket(byte[] Packet) {
            final AnswerPacket answerPacket = new AnswerPacket(Packet);
            if (answerPacket != null) {
                switch (answerPacket.answerType) {
                    case Done:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // toggleState is called only when the swipe differs from the
                                // relay, so it ends up matching without being flipped twice.
                                if (answerPacket.board.getRelay(0)) {
                                    Btn_Unlock.setImageResource(getResId(MainActivity.this, R.attr.Btn_Unlock));
                                    if(!Btn_Swipe.isActive())
                                        Btn_Swipe.toggleState();
                                } else {
                                    Btn_Unlock.setImageResource(getResId(MainActivity.this, R.attr.Btn_Lock));
                                    if(Btn_Swipe.isActive())
                                        Btn_Swipe.toggleState();
                                }
                            }
                        });
                        break;
                    case Failed:
                        switch (answerPacket.errorType) {
                            case UserNameWrong:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, R.string.Txt_Error_UserPass, Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                        break;
                }
            }
        }

        @Override
        public void onPreparePacketError() {}
    };

    /**
     * Ties the server connection to the network: it opens when the network comes up and closes
     * when the network goes; the other events are ignored.
     */
    WifiHandler.WifiEvents wifiEvents
            = new WifiHandler.WifiEvents() {
        @Override
        public void onWifiConnect() {}

        @Override
        public void onWifiDisconnect() {}

        @Override
        public void onWifiChange() {}

        @Override
        public void onNetworkConnect() {
            if(!NetworkHandler.isConnected())
                NetworkHandler.Connect();
        }

        @Override
        public void onNetworkDisconnect() {
            if(NetworkHandler.isConnected())
                NetworkHandler.Disconnect();
        }

        @Override
        public void onAvailableScanResult() {}

        @Override
        public void needPermission() {}
    };

    MenuEvent menuEvent = new MenuEvent() {
        @Override
        public void Logout(AccountType accountType) {
            // Confirming clears the stored Info, opens login and finishes this screen so Back
            // cannot return to it; the negative button only closes the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.Txt_Dialog_Logout));
            alertDialogBuilder.setMessage(getString(R.string.Txt_Dialog_LogoutTxt));
            alertDialogBuilder.setPositiveButton(getString(R.string.Txt_Dialog_Positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int j) {
                    info.clear();
                    dialogInterface.dismiss();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.Txt_Dialog_Negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        @Override
        public void EditAccount(AccountType accountType) {
            // Opens the editor with the stored username and password and the EditAdmin message
            // type.
            Intent x = new Intent(MainActivity.this, EditorActivity.class);
            x.putExtra("MessageType", MessageType.EditAdmin.value);
            x.putExtra("Name", info.getUsername());
            x.putExtra("Pass", info.getPassword());
            startActivity(x);
        }

        @Override
        public void UserManagement(AccountType accountType) {
            // Both management entries open ManageActivity and differ only in the MessageType
            // extra.
            Intent x = new Intent(MainActivity.this,ManageActivity.class);
            x.putExtra("MessageType", MessageType.ManageUser.value);
            startActivity(x);
        }

        @Override
        public void AdminsManagement(AccountType accountType) {
            Intent x = new Intent(MainActivity.this,ManageActivity.class);
            x.putExtra("MessageType", MessageType.ManageAdmin.value);
            startActivity(x);
        }

        @Override
        public void EditWiFi(AccountType accountType) {
            Intent x = new Intent(MainActivity.this,EditorActivity.class);
            // Takes the text between the first and second double quote of the SSID, so the SSID is
            // expected in quoted form.
            x.putExtra("Name",WifiHandler.getSSID().split("\"")[1]);
            x.putExtra("Pass",WifiHandler.getPass());
            x.putExtra("MessageType",MessageType.EditWifi.value);
            startActivity(x);
        }

        @Override
        public void Settings(AccountType accountType) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }

        @Override
        public void ChangeWifi(AccountType accountType) {
            // Confirming opens the Wi-Fi list with isChangeWifi set; unlike logout, this screen is
            // not finished.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.Txt_ChangeWifi));
            alertDialogBuilder.setMessage(getString(R.string.Txt_Dialog_ChangeWifiTxt));
            alertDialogBuilder.setPositiveButton(getString(R.string.Txt_Dialog_Positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int j) {
                    dialogInterface.dismiss();
                    Intent x = new Intent(MainActivity.this, WifiListActivity.class);
                    x.putExtra("isChangeWifi", true);
                    startActivity(x);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.Txt_Dialog_Negative), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        @Override
        public void ChangePassword(AccountType accountType) {
            Intent x = new Intent(MainActivity.this, EditorActivity.class);
            x.putExtra("Name", info.getUsername());
            x.putExtra("Pass", info.getPassword());
            // Admin gets EditAdmin and every other type gets EditUser; the master admin menu has
            // no Change Password entry, so it does not reach this through the menu.
            if (accountType == AccountType.Admin) {
                x.putExtra("MessageType", MessageType.EditAdmin.value);
            } else {
                x.putExtra("MessageType", MessageType.EditUser.value);
            }
            startActivity(x);
        }

        @Override
        public void onConnectionError() {
            // Posted to the UI thread so the Toast can be shown from any thread that calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onHelpClick(AccountType accountType) {
            startActivity(new Intent(MainActivity.this, HelpActivity.class));
        }
    };

    @Override
    protected void onResume() {
        // Each handler holds one listener, and another screen may have replaced it while this one
        // was paused, so it is re-attached when it differs.
        if(!NetworkHandler.getNetworkEvents().equals(networkEvents)){
            NetworkHandler.setNetworkEvents(networkEvents);
        }

        if(!WifiHandler.getWifiEvents().equals(wifiEvents)){
            WifiHandler.setWifiEvents(wifiEvents);
        }

        // The link is brought up one layer at a time: if Wi-Fi is down it is enabled and
        // connected, and the server connection is left to onNetworkConnect. Only when Wi-Fi is
        // already up is the server connection opened here.
        if(!WifiHandler.isWifiConnected()){
            if(!WifiHandler.isWifiEnable()){
                WifiHandler.setWifiEnable(true);
            }
            WifiHandler.Connect();
        }
        else if(!NetworkHandler.isConnected()){
            NetworkHandler.Connect();
        }

        // The screen shows CONNECTED at once if the server is reachable; otherwise a timed
        // reconnect run decides the final state.
        if(Utils.checkConnection()){
            setStatus(CONNECTED);
        }
        else{
            startReconnecting();
        }

        // When the theme or language changed while away, the screen is rebuilt so the new setting
        // takes effect.
        if(info.getThemeChange() || info.getLanguageChange())
            recreateActivity();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reuses the current intent, so its extras, including the passcode confirmation, carry over
     * and the passcode is not asked again. The flag and both overridePendingTransition(0, 0) calls
     * suppress the close and open animations.
     */
    public void recreateActivity() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
