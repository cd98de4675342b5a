/*
 * Runs one screen in several modes, picked by a MessageType byte in the launching Intent: add an
 * admin or user, view, edit or remove one, change the logged-in account's own name or password, or
 * change the device's network name and password. onCreate reads the Name, Pass and Desc extras and
 * sets field limits. InitConnectedView then wires Cancel, Apply/Edit and Remove to the click
 * listeners for that mode. Each listener checks the fields and sends a request through
 * NetworkHandler with the login stored in Info. Replies arrive in networkEvents.onReceivePacket,
 * which closes the screen, offers an SMS dialog or shows an error toast. setStatus swaps the form
 * for a loading overlay, and startReconnecting polls the connection once a second for up to seven
 * ticks.
 */
package com.mivador.niraesp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.niraesp.CommonPackage.AnswerPacket;
import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CustomViews.CustomEditText;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class EditorActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log.d call in this activity.
     */
    private final String TAG = "Flasher_Debug";

    /**
     * Read from Info in onCreate. In self-edit mode only a MasterAdmin may change its own name and
     * gets the edit-account title.
     */
    AccountType accountType;
    /**
     * Decoded from the "MessageType" byte extra. When the extra is absent it falls back to
     * ErrorMessage's value, which matches no case in InitConnectedView, so no button gets a
     * listener.
     */
    MessageType messageType;

    /**
     * Values for Status.
     */
    public static final int CONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int DISCONNECTED = 2;

    /**
     * Views of the loading overlay. setStatus shows or hides them in place of the form.
     */
    private ImageView LoadingImage;
    private TextView LoadingTextConnecting;
    private TextView LoadingTextDisconnected;
    private ImageButton LoadingRefreshButton;
    private AVLoadingIndicatorView LoadingGif;

    /**
     * Tracks whether the form views are shown, so visibleAll and invisibleAll act only on a real
     * change. It starts false so the first InitConnectedView makes the form visible.
     */
    boolean isViewShow = false;
    /**
     * Last value passed to setStatus. The reconnect tick reads it to avoid calling
     * setStatus(CONNECTING) again on every tick.
     */
    public int Status = DISCONNECTED;

    /**
     * A reconnect run ends on this tick. With the 1000 ms period used in startReconnecting, that
     * is about seven seconds after the run starts.
     */
    public static final int MaxTry = 7;
    /**
     * Ticks counted in the current reconnect run. It is reset at the start of each run and
     * whenever a run ends.
     */
    private int NumOfTry = 0;

    /**
     * Replaced together with reconnectTimer in startReconnecting. Both stay null until the first
     * run, which is why the cancel code checks reconnectTimer first.
     */
    private TimerTask reconnectTask;

    private Timer reconnectTimer;

    /**
     * Shared by the loading image and the refresh button so both react the same way.
     */
    private View.OnClickListener OnClickReconnet;

    /**
     * Handles the network-settings mode, where ET_Name holds the network name and ET_Pass its
     * password. The name must be non-empty and the password at least 8 characters long; for
     * example, a 7-character password gets an error toast and nothing is sent. The EditWifi reply
     * in onReceivePacket saves the new settings.
     */
    View.OnClickListener BtnTask_EditWifi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every send listener checks the connection first. On failure it only shows a toast
            // and does not start reconnecting.
            if (Utils.checkConnection()) {
                if (ET_Name.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_WifiSSIDLength, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (ET_Pass.getText().toString().length() < 8) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_WifiPassLength, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Sends the stored login first, then the new network name and password.
                NetworkHandler.SendEditWifi(info.getUsername(), info.getPassword(), ET_Name.getText().toString(), ET_Pass.getText().toString());
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditorActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * Handles self-edit mode. Here ET_Pass holds the old password and ET_Desc the new one, so all
     * three fields must be filled in before the old password is compared.
     */
    View.OnClickListener BtnTask_Edit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkConnection()) {
                if (ET_Name.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_Usernmee, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (ET_Pass.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_OldPassword, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (ET_Desc.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_NewPassword, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // The typed old password must equal the Pass extra. For example, with Str_Pass
                // "1234" and "1235" typed, the user gets an error toast and nothing is sent.
                if (Str_Pass.equals(ET_Pass.getText().toString())) {
                    if (messageType == MessageType.EditAdmin) {
                        // Str_Name and Str_Pass identify the account as it is now. ET_Name is the
                        // new name, ET_Desc the new password, and the description argument is
                        // null.
                        NetworkHandler.SendEditAdmin(info.getUsername(), info.getPassword(), Str_Name, Str_Pass, ET_Name.getText().toString(), ET_Desc.getText().toString(), null);
                    } else if (messageType == MessageType.EditUser) {
                        NetworkHandler.SendEditUser(info.getUsername(), info.getPassword(), Str_Name, Str_Pass, ET_Name.getText().toString(), ET_Desc.getText().toString(), null);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_OldPassword, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditorActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /**
     * Cancel for the self-edit, add and network modes just closes the screen.
     */
    View.OnClickListener BtnTask_Cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /*** end of EditView ***/
    /*** start of AddView ***/
    View.OnClickListener BtnTask_Add = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkConnection()) {
                if (ET_Name.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_Usernmee, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (ET_Pass.getText().toString().equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_Password, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Only the two add modes are wired to this listener, so only these two branches
                // can send.
                if (messageType == MessageType.AddAdmin) {
                    NetworkHandler.SendAddAdmin(info.getUsername(), info.getPassword(), ET_Name.getText().toString(), ET_Pass.getText().toString(), ET_Desc.getText().toString());
                } else if (messageType == MessageType.AddUser) {
                    NetworkHandler.SendAddUser(info.getUsername(), info.getPassword(), ET_Name.getText().toString(), ET_Pass.getText().toString(), ET_Desc.getText().toString());
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditorActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /*** end of AddView ***/
    /*** start of Manage User/Admin View Task ***/
    private boolean isInEdit = false;
    /**
     * In edit mode this puts back the values from the Intent and returns to read-only; outside
     * edit mode it closes the screen.
     */
    View.OnClickListener BtnTask_Manage_Cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isInEdit) {
                isInEdit = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restoring the Str_ values drops any typed changes, so the next Apply
                        // compares against the same originals.
                        ET_Name.setText(Str_Name);
                        ET_Pass.setText(Str_Pass);
                        ET_Desc.setText(Str_Desc);
                        ET_Name.setEnabled(false);
                        ET_Pass.setEnabled(false);
                        ET_Desc.setEnabled(false);

                        Btn_EditDone.setText(R.string.Edit);
                        Btn_Remove.setEnabled(false);
                        Btn_Remove.setVisibility(View.GONE);
                    }
                });
            } else {
                finish();
            }
        }
    };
    /**
     * The first click enters edit mode and relabels the button Apply. The second click checks the
     * fields and sends only if something changed.
     */
    View.OnClickListener BtnTask_Manage_EditDone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isInEdit) {
                if (Utils.checkConnection()) {
                    if (ET_Name.getText().toString().equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_Usernmee, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (ET_Pass.getText().toString().equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(EditorActivity.this, R.string.Txt_Error_Empty_Password, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // Any one difference is enough to send. For example, a changed description
                    // alone sends the full edit with the unchanged name and password.
                    if (!Str_Name.equals(ET_Name.getText().toString()) || !Str_Pass.equals(ET_Pass.getText().toString()) || !Str_Desc.equals(ET_Desc.getText().toString())) {
                        if (messageType == MessageType.ManageAdmin) {
                            // Unlike self-edit mode, here ET_Pass is the new password and ET_Desc
                            // the description.
                            NetworkHandler.SendEditAdmin(info.getUsername(), info.getPassword(), Str_Name, Str_Pass, ET_Name.getText().toString(), ET_Pass.getText().toString(), ET_Desc.getText().toString());
                        } else if (messageType == MessageType.ManageUser) {
                            NetworkHandler.SendEditUser(info.getUsername(), info.getPassword(), Str_Name, Str_Pass, ET_Name.getText().toString(), ET_Pass.getText().toString(), ET_Desc.getText().toString());
                        }
                    } else {
                        // Reuses the Cancel listener to restore the read-only look. isInEdit is
                        // still true at this point, so Cancel takes its restore branch rather than
                        // closing the screen.
                        BtnTask_Manage_Cancel.onClick(v);
                    }
                    // Edit mode ends once the checks pass; with nothing changed the fields go back
                    // to read-only as Cancel does. A missing connection keeps it so the user can
                    // retry.
                    isInEdit = false;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditorActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // The flag is set before the UI changes are posted, so the next click takes the
                // apply branch.
                isInEdit = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ET_Name.setEnabled(true);
                        ET_Pass.setEnabled(true);
                        ET_Desc.setEnabled(true);
                        Btn_Remove.setEnabled(true);
                        Btn_Remove.setVisibility(View.VISIBLE);
                        Btn_EditDone.setText(R.string.Apply);
                    }
                });
            }
        }
    };
    /**
     * Removes the account named by the original Name and Pass extras, not by the edited fields,
     * and asks for no confirmation. The RemoveAdmin and RemoveUser replies close the screen.
     */
    View.OnClickListener BtnTask_Manage_Remove = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkConnection()) {
                if (messageType == MessageType.ManageAdmin) {
                    NetworkHandler.SendRemoveAdmin(info.getUsername(), info.getPassword(), Str_Name, Str_Pass);
                } else if (messageType == MessageType.ManageUser) {
                    NetworkHandler.SendRemoveUser(info.getUsername(), info.getPassword(), Str_Name, Str_Pass);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditorActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    /*** end of Manage User/Admin View Task ***/
    CustomEditText ET_Name;
    CustomEditText ET_Pass;
    CustomEditText ET_Desc;
    Button Btn_Cancel;
    Button Btn_EditDone;
    Button Btn_Remove;

    /**
     * Values from the Intent extras. They stay unchanged and serve as the originals for
     * comparisons, restores and request identity; any of them is null if its extra is absent.
     */
    String Str_Name;
    String Str_Pass;
    String Str_Desc;

    TextView Title;

    // Login Info
    Info info;

    /**
     * Callbacks registered with NetworkHandler.Init in onCreate. UI work is posted with
     * runOnUiThread. The handlers left empty ignore those errors.
     */
    NetworkHandler.NetworkEvents networkEvents = new NetworkHandler.NetworkEvents() {
        @Override
        public void onPreparePacketError() {

        }

        @Override
        public void onConnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setStatus(CONNECTED) runs InitConnectedView again, which rewrites the name
                    // and description fields from the Intent values.
                    setStatus(CONNECTED);
                }
            });
        }

        @Override
        public void onConnectingError(IOException ex) {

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
        public void onDisconnectingError(IOException ex) {

        }

        @Override
        public void onStartReceiverError() {

        }

        @Override
        public void onReceiverError(IOException ex) {


        }

        // A failed send is treated like a disconnect, so the form is hidden behind the overlay.
        @Override
        public void onSendingError(IOException ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatus(DISCONNECTED);
                }
            });
        }


        // Parses the reply. On Done it acts on the request type being answered; on Failed it shows
        // a toast for two error types and ignores the rest.
        @Override
        public void onReceivePacket(byte[] Packet) {
            final AnswerPacket answerPacket = new AnswerPacket(Packet);
            switch (answerPacket.answerType) {
                case Done:
                    switch (answerPacket.outgoingMessageType) {
                        case EditAdmin:
                        case EditUser:
                            // The same reply type answers both self-edit and manage-mode edits.
                            // messageType tells which screen sent the request.
                            if (messageType == MessageType.EditUser || messageType == MessageType.EditAdmin) {
                                // In self-edit mode ET_Desc holds the new password, so the stored
                                // login becomes the new name and new password before the screen
                                // closes.
                                info.setLoginInfo(ET_Name.getText().toString(), ET_Desc.getText().toString());
                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowSendSmsDialog();
                                    }
                                });
                            }
                            break;
                        // After a successful add, the user is offered an SMS carrying the new
                        // credentials.
                        case AddUser:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowSendSmsDialog();
                                }
                            });
                            break;
                        case AddAdmin:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShowSendSmsDialog();
                                }
                            });
                            break;
                        case RemoveAdmin:
                            finish();
                            break;
                        case RemoveUser:
                            finish();
                            break;
                        case EditWifi:
                            // Stores the new network name and password in WifiHandler before
                            // closing.
                            WifiHandler.setNewConfig(ET_Name.getText().toString(), ET_Pass.getText().toString());
                            finish();
                            break;
                    }
                    break;
                case Failed:
                    // Error types other than these two show no message.
                    switch (answerPacket.errorType) {
                        case UserNameNotUnique:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(EditorActivity.this, R.string.Txt_Error_UsernameNotUnique, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        case UserNameWrong:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(EditorActivity.this, R.string.Txt_Error_UserPass, Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                    break;
            }
        }
    };
    ActionBar actionBar;

    //region Initialize UI on start
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        info = new Info(this);
        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // init Loading
        {
            LoadingGif = findViewById(R.id.Loading_Gif);
            LoadingImage = findViewById(R.id.Loading_Image);
            LoadingTextConnecting = findViewById(R.id.Loading_TextConnecting);
            LoadingTextDisconnected = findViewById(R.id.Loading_TextDisconnected);
            LoadingRefreshButton = findViewById(R.id.Loading_RefreshBtn);

            // If the connection is already up, the form comes back at once; otherwise a polling
            // run starts, replacing any run already in progress.
            OnClickReconnet = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.checkConnection()) {
                        setStatus(CONNECTED);
                    } else {
                        startReconnecting();
                    }
                }
            };
            LoadingImage.setOnClickListener(OnClickReconnet);
            LoadingRefreshButton.setOnClickListener(OnClickReconnet);
        }
        // Registers networkEvents so connection changes and replies reach this screen.
        NetworkHandler.Init(networkEvents);
        ET_Name = findViewById(R.id.ET_Name);
        ET_Pass = findViewById(R.id.ET_Pass);
        ET_Desc = findViewById(R.id.ET_Desc);

        // The three fields are laid out left to right whatever the locale's direction.
        ViewCompat.setLayoutDirection(ET_Name,ViewCompat.LAYOUT_DIRECTION_LTR);
        ViewCompat.setLayoutDirection(ET_Pass,ViewCompat.LAYOUT_DIRECTION_LTR);
        ViewCompat.setLayoutDirection(ET_Desc,ViewCompat.LAYOUT_DIRECTION_LTR);


        Btn_Cancel = findViewById(R.id.Btn_Cancel);
        Btn_EditDone = findViewById(R.id.Btn_Apply);
        Btn_Remove = findViewById(R.id.Btn_Remove);

        // Suggestions are turned off for every field. ET_Desc gets the login filter only in the
        // network and self-edit modes below.
        ET_Name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ET_Name.setLoginFilterEnabled(true);
        ET_Pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ET_Pass.setLoginFilterEnabled(true);
        ET_Desc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        accountType = info.getAccountType();
        messageType = MessageType.getMessageType(getIntent().getByteExtra("MessageType", MessageType.ErrorMessage.value));
        // Each of these is null when its extra is missing. InitConnectedView checks only Str_Desc
        // for null.
        Str_Name = getIntent().getStringExtra("Name");
        Str_Pass = getIntent().getStringExtra("Pass");
        Str_Desc = getIntent().getStringExtra("Desc");

        // Length limits differ by mode: 16/24 for the network name and password, 7/8/118 for
        // account name, password and description, and 7/8/8 in self-edit mode. Multi-line input is
        // allowed only for the account description.
        if (messageType == MessageType.EditWifi) {
            ET_Name.setMaxLength(16);
            ET_Pass.setMaxLength(24);
            ET_Desc.setLoginFilterEnabled(true);
        } else {
            ET_Name.setMaxLength(7);
            ET_Pass.setMaxLength(8);
            ET_Desc.setMaxLength(118);
            ET_Desc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // In self-edit mode ET_Desc holds the new password, so it takes the password's limits.
        if (messageType == MessageType.EditAdmin || messageType == MessageType.EditUser) {
            ET_Desc.setMaxLength(8);
            ET_Desc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ET_Desc.setLoginFilterEnabled(true);
        }

        // Title is looked up only when an action bar exists, yet InitConnectedView sets it in
        // every mode it handles.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            Title = actionBar.getCustomView().findViewById(R.id.Title);
        }
        // The onCreate branch just below calls setStatus(CONNECTED), which runs this again.
        // visibleAll does nothing the second time because isViewShow is already true.
        InitConnectedView();
        // The form and the loading views are set up by now, so a missing connection hides the
        // form behind the disconnected overlay.
        if (Utils.checkConnection()) {
            setStatus(CONNECTED);
        } else {
            setStatus(DISCONNECTED);
        }
    }

    /**
     * Shows the form, fills the fields and, for each mode, sets which fields are enabled, the
     * hints, the button listeners and the title. Runs on every move to CONNECTED, so each call
     * resets the fields to the Intent values.
     */
    void InitConnectedView() {
        visibleAll();
        ET_Name.setText(Str_Name);
        // ET_Pass is filled only in the manage modes below, so the add and self-edit modes start
        // with an empty password field.
        if (Str_Desc != null) {
            ET_Desc.setText(Str_Desc);
        }
        switch (messageType) {
            case ManageAdmin:
            case ManageUser:
                ET_Name.setEnabled(false);
                ET_Pass.setEnabled(false);
                ET_Pass.setText(Str_Pass);
                ET_Desc.setEnabled(false);

                Btn_Remove.setEnabled(false);
                Btn_Remove.setVisibility(View.GONE);
                Btn_EditDone.setText(R.string.Edit);
                Btn_EditDone.setOnClickListener(BtnTask_Manage_EditDone);
                Btn_Cancel.setOnClickListener(BtnTask_Manage_Cancel);
                Btn_Remove.setOnClickListener(BtnTask_Manage_Remove);
                if (messageType == MessageType.ManageAdmin) {
                    Title.setText(R.string.Txt_ActionBar_Editor_EditAdmin);
                } else {
                    Title.setText(R.string.Txt_ActionBar_Editor_EditUser);
                }
                break;
            case EditAdmin:
            case EditUser:
                Btn_Remove.setEnabled(false);
                Btn_Remove.setVisibility(View.GONE);
                // The hints relabel the two fields as old and new password, matching how
                // BtnTask_Edit reads them.
                ET_Pass.setHint(R.string.Txt_Editor_OldPassword);
                ET_Desc.setHint(R.string.Txt_Editor_NewPassword);
                // Any account type other than MasterAdmin can change only its password.
                if (accountType != AccountType.MasterAdmin) {
                    ET_Name.setEnabled(false);
                }
                Btn_EditDone.setOnClickListener(BtnTask_Edit);
                Btn_Cancel.setOnClickListener(BtnTask_Cancel);
                if (messageType == MessageType.EditAdmin && accountType == AccountType.MasterAdmin) {
                    Title.setText(R.string.Txt_EditAccount);
                } else {
                    Title.setText(R.string.Txt_ChangePassword);
                }
                break;
            case AddUser:
            case AddAdmin:
                Btn_Remove.setEnabled(false);
                Btn_Remove.setVisibility(View.GONE);
                Btn_EditDone.setOnClickListener(BtnTask_Add);
                Btn_Cancel.setOnClickListener(BtnTask_Cancel);
                if (messageType == MessageType.AddAdmin) {
                    Title.setText(R.string.Txt_ActionBar_Editor_AddAdmin);
                } else {
                    Title.setText(R.string.Txt_ActionBar_Editor_AddUser);
                }
                break;
            // The network mode uses only the name and password fields, so the description field is
            // hidden and disabled.
            case EditWifi:
                ET_Desc.setEnabled(false);
                ET_Desc.setVisibility(View.GONE);
                Btn_Remove.setEnabled(false);
                Btn_Remove.setVisibility(View.GONE);
                Btn_EditDone.setOnClickListener(BtnTask_EditWifi);
                Btn_Cancel.setOnClickListener(BtnTask_Cancel);
                Title.setText(R.string.Txt_ActionBar_Editor_EditWifi);
                break;
        }
    }
    //endregion

    void invisibleAll() {
        if (isViewShow) {
            ET_Name.setVisibility(View.INVISIBLE);
            ET_Pass.setVisibility(View.INVISIBLE);
            ET_Desc.setVisibility(View.INVISIBLE);
            Btn_EditDone.setVisibility(View.INVISIBLE);
            Btn_Cancel.setVisibility(View.INVISIBLE);
            Btn_Remove.setVisibility(View.INVISIBLE);
            isViewShow = false;
        }
    }

    /**
     * This also shows Btn_Remove. Each mode handled in InitConnectedView hides it again right
     * after.
     */
    void visibleAll() {
        if (!isViewShow) {
            ET_Name.setVisibility(View.VISIBLE);
            ET_Pass.setVisibility(View.VISIBLE);
            ET_Desc.setVisibility(View.VISIBLE);
            Btn_EditDone.setVisibility(View.VISIBLE);
            Btn_Cancel.setVisibility(View.VISIBLE);
            Btn_Remove.setVisibility(View.VISIBLE);
            isViewShow = true;
        }
    }

    /**
     * Stores the status and swaps the overlay and the form. The LoadingGif null check covers all
     * the loading views, which are looked up together in onCreate. Callers outside onCreate post
     * here through runOnUiThread.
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
                    // hide() stops the loading indicator's animation as well as hiding it.
                    LoadingGif.hide();
                    LoadingRefreshButton.setVisibility(View.INVISIBLE);
                    InitConnectedView();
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
                    // Shows the static image, the disconnected text and the refresh button, so the
                    // user can start a new reconnect run.
                    LoadingImage.setVisibility(View.VISIBLE);
                    LoadingTextDisconnected.setVisibility(View.VISIBLE);
                    LoadingGif.setVisibility(View.VISIBLE);
                    LoadingGif.hide();
                    LoadingTextConnecting.setVisibility(View.INVISIBLE);
                    LoadingRefreshButton.setVisibility(View.VISIBLE);
                    invisibleAll();
                }
                break;
        }
    }

    /**
     * Cancels any earlier run, then starts a Timer whose task first fires after 1000 ms and then
     * every 1000 ms. Each tick posts its check to the UI thread. For example, if the connection
     * returns on the third tick, NumOfTry is 3, the check succeeds, the form comes back and the
     * run stops.
     */
    public void startReconnecting() {
        if (reconnectTimer != null) {
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
        NumOfTry = 0;
        // Timer(false) runs on a non-daemon thread. A cancelled Timer cannot be scheduled again,
        // which is why each run builds a new one.
        reconnectTimer = new Timer(false);
        reconnectTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The try limit is checked before the connection, so the seventh tick ends
                        // the run even when connected. NumOfTry is reset so the next run gets all
                        // seven tries; startReconnecting resets it too.
                        if (++NumOfTry == MaxTry) {
                            Log.d(TAG, "reach max try");
                            if (Utils.checkConnection()) {
                                setStatus(CONNECTED);
                            } else {
                                setStatus(DISCONNECTED);
                            }
                            NumOfTry = 0;
                            stopReconnecting();
                        } else if (Utils.checkConnection()) {
                            Log.d(TAG, "Connected!");
                            NumOfTry = 0;
                            setStatus(CONNECTED);
                            stopReconnecting();
                        } else {
                            Log.d(TAG, "Try Connecting...");
                            if (Status != CONNECTING) setStatus(CONNECTING);
                        }

                    }
                });
            }
        };
        Log.d(TAG, "Timer Started...");
        reconnectTimer.scheduleAtFixedRate(reconnectTask, 1000, 1000);
        // The connecting overlay is shown at once instead of waiting for the first tick.
        setStatus(CONNECTING);
    }

    /**
     * Cancels the task and its timer, and purge clears cancelled tasks from the queue. The fields
     * keep their references, so the null check in startReconnecting still passes after this.
     */
    public void stopReconnecting() {
        if (reconnectTimer != null) {
            reconnectTask.cancel();
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
    }

    /**
     * Builds a dialog that back presses cannot dismiss, and every button ends by closing the
     * screen. The positive button opens the SMS app with a body of two lines, each a label and a
     * quoted value, such as Username: "user1" and Password: "pass1", taken from ET_Name and
     * ET_Pass.
     */
    private void ShowSendSmsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(EditorActivity.this);
        dialog.setMessage(getString(R.string.Txt_Dialog_SendSmsTxt));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.Txt_Dialog_Positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.putExtra("sms_body", getString(R.string.Txt_Editor_Username) + ": \"" + ET_Name.getText().toString() + "\"\n" + getString(R.string.Txt_Login_Password) + ": \"" + ET_Pass.getText().toString()+"\"");
                sendIntent.setType("vnd.android-dir/mms-sms");
                startActivity(sendIntent);
                finish();
            }
        });

        dialog.setNegativeButton(getString(R.string.Txt_Dialog_Negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also fires the cancel listener below, which calls finish as well.
                dialog.cancel();
                finish();
            }
        });

        // setCancelable(false) blocks the back key and outside taps, but this listener still runs
        // when cancel() is called.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });


        AlertDialog alertDialog = dialog.create();
        // The dialog was just created, so it is shown at once.
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    //region Internal Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
    //endregion
}
