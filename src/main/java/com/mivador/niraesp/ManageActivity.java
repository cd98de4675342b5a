/*
 * Shows the list of users or admins, chosen by the MessageType extra, and keeps it in step with
 * the server connection. setStatus is the hub: it swaps the loading and disconnected widgets
 * against the list, and through invisibleAll and visibleAll it hides and empties the list or shows
 * it again and asks for a fresh backup. startReconnecting runs a one-second Timer that polls
 * Utils.checkConnection on the UI thread and drives setStatus until it connects or runs out of
 * tries. NetworkHandler reports back through NetworkEvents; onReceivePacket fills the adapter from
 * backup answers, opens EditorActivity for single-record answers, and clears isGettingBackUp so
 * the next request can go out.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.mivador.niraesp.CommonPackage.PacketHandler;
import com.mivador.niraesp.CommonPackage.UserField;
import com.mivador.niraesp.CustomViews.ListAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ManageActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, NetworkHandler.NetworkEvents {
    /**
     * Used as the blank Name and Pass handed to the editor for a new entry, and as the last
     * argument of the info requests.
     */
    final String Empty = "";
    private final String TAG = "Flasher_Debug";
    ListAdapter adapter;
    ActionBar actionBar;
    MessageType messageType;
    FloatingActionButton Btn_Add;
    /**
     * Starts true, so the first CONNECTING or DISCONNECTED status really hides and clears the
     * list, while a first CONNECTED makes visibleAll do nothing and leaves the first backup
     * request to onResume.
     */
    boolean isViewShow = true;
    SwipeRefreshLayout swipeRefreshLayout;
    Info info;
    ListView UserList;

    int Image_User_ResId;
    private Timer reconnectTimer;
    private TimerTask reconnectTask;
    /**
     * Counted in timer ticks one second apart, so a run gives up after about seven seconds.
     */
    public static final int MaxTry = 7;

    private TextView LoadingTextConnecting;
    private TextView LoadingTextDisconnected;
    private AVLoadingIndicatorView LoadingGif;
    private ImageView LoadingImage;
    private ImageButton LoadingRefreshButton;
    private View.OnClickListener OnClickReconnet;

    public static final int CONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int DISCONNECTED = 2;
    /**
     * setStatus stores every value it is given, even before the views exist; the reconnect tick
     * reads it to avoid repeating CONNECTING.
     */
    public int Status = DISCONNECTED;
    private int NumOfTry = 0;

    /**
     * True from the moment a backup request is sent until a Done or Failed answer or invisibleAll,
     * so the calls from onResume, visibleAll and onRefresh cannot send overlapping requests.
     */
    private boolean isGettingBackUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its username and password go with every request this screen sends.
        info = new Info(this);
        // With no extra the type falls back to ErrorMessage; every type other than ManageAdmin
        // then takes the user branches for title, backup and info requests.
        messageType = MessageType.getMessageType(getIntent().getByteExtra("MessageType", MessageType.ErrorMessage.value));

        NetworkHandler.Init(this);

        Utils.checkLanguage(this);
        Utils.checkTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);

        Image_User_ResId = R.drawable.image_user;

        // Runs before the loading views are looked up, so LoadingGif is still null and setStatus
        // only records Status here; the widgets keep their layout state until a later call.
        if (Utils.checkConnection())
            setStatus(CONNECTED);
        else setStatus(DISCONNECTED);

        LoadingGif = findViewById(R.id.Loading_Gif);
        LoadingImage = findViewById(R.id.Loading_Image);
        LoadingTextConnecting = findViewById(R.id.Loading_TextConnecting);
        LoadingTextDisconnected = findViewById(R.id.Loading_TextDisconnected);
        LoadingRefreshButton = findViewById(R.id.Loading_RefreshBtn);

        // Shared by the image and the refresh button: if the connection is already back, CONNECTED
        // shows the list and fetches it, otherwise the timed retry starts.
        OnClickReconnet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkConnection())
                    setStatus(CONNECTED);
                else startReconnecting();
            }
        };

        LoadingImage.setOnClickListener(OnClickReconnet);
        LoadingRefreshButton.setOnClickListener(OnClickReconnet);

        swipeRefreshLayout = findViewById(R.id.Main_ManageActivity);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(MainActivity.getResId(this, R.attr.RefreshColors)));

        adapter = new ListAdapter(this);
        adapter.setTextColor(Color.WHITE);
        UserList = findViewById(R.id.ManageList);

        UserList.setAdapter(adapter);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
        }

        if (messageType == MessageType.ManageAdmin)
            ((TextView) actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_ActionBar_Manage_Admins);
        else
            ((TextView) actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_ActionBar_Manage_Users);

        Btn_Add = findViewById(R.id.Btn_Add);
        Btn_Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageActivity.this, EditorActivity.class);
                // ManageUser becomes AddUser and ManageAdmin becomes AddAdmin; any other type
                // sends no MessageType extra at all.
                if (messageType == MessageType.ManageUser)
                    intent.putExtra("MessageType", MessageType.AddUser.value);
                else if (messageType == MessageType.ManageAdmin)
                    intent.putExtra("MessageType", MessageType.AddAdmin.value);
                intent.putExtra("Name", Empty);
                intent.putExtra("Pass", Empty);
                ManageActivity.this.startActivity(intent);
            }
        });

        UserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asks the server for the full record of the clicked entry; the Done answer for
                // GetAdminInfo or GetUserInfo in onReceivePacket opens the editor. Offline, the
                // click only switches to the disconnected screen.
                if (Utils.checkConnection()) {
                    if (messageType == MessageType.ManageAdmin)
                        NetworkHandler.SendGetAdminInfo(info.getUsername(), info.getPassword(), adapter.get(position), Empty);
                    else
                        NetworkHandler.SendGetUserInfo(info.getUsername(), info.getPassword(), adapter.get(position), Empty);
                } else setStatus(DISCONNECTED);
            }
        });

    }

    /**
     * Guarded by isViewShow, so repeated calls while hidden do not clear the adapter again. A
     * request still pending when the connection went is dropped with the list, so visibleAll can
     * ask again.
     */
    void invisibleAll() {
        if (isViewShow) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.INVISIBLE);

            adapter.clear();
            isGettingBackUp = false;
            UserList.setVisibility(View.INVISIBLE);
            Btn_Add.setVisibility(View.INVISIBLE);

            isViewShow = false;
        }
    }

    /**
     * Refetches because invisibleAll emptied the adapter; invisibleAll also cleared
     * isGettingBackUp, so sendGetBackUp is not blocked by a request lost with the connection.
     */
    void visibleAll() {
        if (!isViewShow) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            UserList.setVisibility(View.VISIBLE);
            Btn_Add.setVisibility(View.VISIBLE);

            isViewShow = true;

            sendGetBackUp();
        }
    }

    /**
     * Only the three known values change views, and only once LoadingGif has been found. CONNECTED
     * hides every loading widget and shows the list, CONNECTING shows the spinner and its text,
     * DISCONNECTED shows the image, text and refresh button; the last two also hide the list.
     */
    public void setStatus(int status) {
        Status = status;
        switch (status) {
            case CONNECTED:
                Log.d(TAG, "Connected to Server");
                if (LoadingGif != null) {
                    LoadingImage.setVisibility(View.INVISIBLE);
                    LoadingTextConnecting.setVisibility(View.INVISIBLE);
                    LoadingTextDisconnected.setVisibility(View.INVISIBLE);
                    LoadingGif.setVisibility(View.INVISIBLE);
                    LoadingGif.hide();
                    LoadingRefreshButton.setVisibility(View.INVISIBLE);
                    visibleAll();
                }
                break;

            case CONNECTING:
                Log.d(TAG, "Connecting to Server...");
                if (LoadingGif != null) {
                    LoadingGif.setVisibility(View.VISIBLE);
                    LoadingGif.show();
                    LoadingTextConnecting.setVisibility(View.VISIBLE);
                    LoadingImage.setVisibility(View.INVISIBLE);
                    LoadingTextDisconnected.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.INVISIBLE);
                    invisibleAll();
                }
                break;

            case DISCONNECTED:
                Log.d(TAG, "Disconnected");
                if (LoadingGif != null) {
                    LoadingImage.setVisibility(View.VISIBLE);
                    LoadingTextDisconnected.setVisibility(View.VISIBLE);
                    LoadingGif.setVisibility(View.INVISIBLE);
                    LoadingGif.hide();
                    LoadingTextConnecting.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.VISIBLE);
                    invisibleAll();
                }
                break;

        }

    }

    /**
     * Any earlier run is cancelled first so only one polling task is active, and a new Timer is
     * made because a cancelled Timer cannot schedule again. The first tick comes after 1000 ms;
     * setStatus(CONNECTING) at the end shows the spinner at once. Traced with no connection: ticks
     * 1 to 6 keep CONNECTING, tick 7 checks once more and ends in DISCONNECTED.
     */
    public void startReconnecting() {
        if (reconnectTimer != null) {
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }

        NumOfTry = 0;
        reconnectTimer = new Timer(false);
        reconnectTask = new TimerTask() {
            public void run() {
                // The Timer thread hands each tick to the UI thread, since setStatus changes views
                // and NumOfTry is only read and written there.
                ManageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The count is taken before the check, so the 7th tick does one last
                        // connection check and then stops in either CONNECTED or DISCONNECTED.
                        // startReconnecting resets NumOfTry, so a restarted run gets all tries.
                        if (++NumOfTry == MaxTry) {
                            Log.d(TAG, "reach max try");
                            if (Utils.checkConnection())
                                setStatus(CONNECTED);
                            else setStatus(DISCONNECTED);
                            NumOfTry = 0;
                            stopReconnecting();
                        } else if (Utils.checkConnection()) {
                            Log.d(TAG, "Connected!");
                            NumOfTry = 0;
                            setStatus(CONNECTED);
                            stopReconnecting();
                        } else {
                            Log.d(TAG, "Try Connecting...");
                            if (Status != CONNECTING)
                                setStatus(CONNECTING);
                        }
                    }
                });
            }
        };
        Log.d(TAG, "Timer Started...");
        reconnectTimer.scheduleAtFixedRate(reconnectTask, 1000, 1000);
        setStatus(CONNECTING);
    }

    /**
     * Leaves the cancelled Timer in reconnectTimer; startReconnecting replaces it, and cancelling
     * twice has no further effect.
     */
    public void stopReconnecting() {
        if (reconnectTimer != null) {
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
    }

    /**
     * Every menu item, here the home-up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Takes the event sink back on each resume, since another activity may have registered
        // itself while this one was paused.
        if (!NetworkHandler.getNetworkEvents().equals(this))
            NetworkHandler.setNetworkEvents(this);

        // Returning from the editor therefore reloads the list, unless a backup request is still
        // pending.
        sendGetBackUp();
    }

    /**
     * The adapter is emptied before sending so the answers append to a blank list instead of
     * duplicating names.
     */
    private void sendGetBackUp() {
        if (!isGettingBackUp) {
            adapter.clear();
            if (messageType == MessageType.ManageAdmin)
                NetworkHandler.SendAdminsBackup(info.getUsername(), info.getPassword());
            else
                NetworkHandler.SendUsersBackup(info.getUsername(), info.getPassword());
            isGettingBackUp = true;
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped and swiping disabled; startReconnecting then moves to
        // CONNECTING, which hides the list until the connection returns.
        if (Utils.checkConnection()) {
            sendGetBackUp();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
            startReconnecting();
        }
    }

    @Override
    public void onConnect() {
        // Routed to the UI thread because setStatus changes views.
        ManageActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(CONNECTED);
            }
        });
    }

    @Override
    public void onDisconnect() {
        ManageActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(DISCONNECTED);
            }
        });
    }

    @Override
    public void onConnectingError(IOException ex) {

    }

    @Override
    public void onDisconnectingError(IOException ex) {

    }

    @Override
    public void onSendingError(IOException ex) {
        // A failed send is treated as a lost connection.
        ManageActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(DISCONNECTED);
            }
        });
    }

    @Override
    public void onReceiverError(IOException ex) {

    }

    @Override
    public void onStartReceiverError() {

    }

    @Override
    public void onReceivePacket(byte[] Packet) {
        final AnswerPacket answerPacket = new AnswerPacket(Packet);
        // One buffer serves every branch; the backup loops overwrite it entry by entry and build a
        // UserField from it right away.
        final byte[] user = new byte[PacketHandler.NewChangeHeader_Size];
        if (answerPacket != null) {
            switch (answerPacket.answerType) {
                case Done:
                    switch (answerPacket.outgoingMessageType) {
                        case GetAdminInfo:
                        case GetUserInfo:
                            // full user record starts at offset 5
                            int k = PacketHandler.AnswerHeader_Size;
                            // A packet too short to hold a whole record after the answer header
                            // opens no editor; with k starting at AnswerHeader_Size, the copy
                            // needs AnswerHeader_Size plus NewChangeHeader_Size bytes.
                            if (Packet.length < k + PacketHandler.NewChangeHeader_Size)
                                break;
                            for (int j = 0; j < PacketHandler.NewChangeHeader_Size; j++)
                                user[j] = Packet[k++];
                            Intent intent = new Intent(this, EditorActivity.class);
                            UserField userField = new UserField(user);
                            // The editor gets this screen's Manage type, unlike the add button,
                            // which sends AddUser or AddAdmin.
                            intent.putExtra("MessageType", messageType.value);
                            intent.putExtra("Name", userField.Name);
                            intent.putExtra("Pass", userField.Pass);
                            intent.putExtra("Desc", userField.Desc);
                            startActivity(intent);
                            break;
                        case UserBackup:
                        case AdminBackup:
                            // Runs on the UI thread because the adapter feeds the ListView. The
                            // loop stops at NumOfUsers or at the first entry that would run past
                            // the packet: with NumOfUsers 3 and a 58-byte packet, k goes 7, 24, 41
                            // and 41 + 17 = 58 fits, so three names are added; with 57 bytes only
                            // two are.
                            ManageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // backup entries start at offset 7, 17 bytes each
                                    int k = 7;
                                    for (int i = 0; i < answerPacket.NumOfUsers && k + 17 <= Packet.length; i++) {
                                        for (int j = 0; j < 17; j++)
                                            user[j] = Packet[k++];
                                        adapter.add(new UserField(user).Name, Image_User_ResId);
                                    }
                                }
                            });
                            break;
                    }

                    // Reached for a Done answer of any outgoing type, after its case has run.
                    ManageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    // Until a Done or Failed answer arrives, or the list is hidden, sendGetBackUp
                    // does nothing.
                    isGettingBackUp = false;
                    break;

                // Adds entries the same way as Done but leaves isGettingBackUp set and the spinner
                // running; the request only ends with a Done or Failed answer.
                case Answering:
                    switch (answerPacket.outgoingMessageType) {
                        case UserBackup:
                        case AdminBackup:
                            ManageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int k = 7;
                                    for (int i = 0; i < answerPacket.NumOfUsers && k + 17 <= Packet.length; i++) {
                                        for (int j = 0; j < 17; j++)
                                            user[j] = Packet[k++];
                                        adapter.add(new UserField(user).Name, Image_User_ResId);
                                    }
                                }
                            });
                            break;
                    }
                    break;

                // Only a wrong user name is shown to the user. Any failure ends the swipe spinner
                // and clears isGettingBackUp, so the list can be asked for again.
                case Failed:
                    ManageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    isGettingBackUp = false;
                    // Failures other than UserNameWrong show nothing beyond the stopped spinner.
                    switch (answerPacket.errorType) {
                        case UserNameWrong:
                            ManageActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ManageActivity.this, R.string.Txt_Error_UserPass, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onPreparePacketError() {

    }
}
