/*
 * Shows the settings menu. Every account gets language, theme, password protection and about; any
 * account type other than User also gets backup and restore. Language and theme are picked in a
 * dialog, stored through Info, and the activity is relaunched. Backup and restore are step
 * machines held in the Backuping and Restoring runnables. Each step sends one request through
 * NetworkHandler, and onReceivePacket answers by moving the state on, sending the next per-record
 * request, or rerunning the runnable. Backup writes two files of fixed-size records into the app's
 * files directory, and restore reads them back and replays them as add requests; both machines
 * share isSend, List_Index, loadingDialog and the progress views.
 */
package com.mivador.niraesp;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.niraesp.CommonPackage.AnswerPacket;
import com.mivador.niraesp.CommonPackage.PacketHandler;
import com.mivador.niraesp.CommonPackage.UserField;
import com.mivador.niraesp.CustomViews.ListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own list click listener. Each clicked row position is mapped back to an
 * action through the position constants below, so those constants must stay in the same order as
 * the MenuList arrays built in onCreate.
 */
public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row positions for a User account. That menu has no Backup or Restore rows, so About moves up
     * to position 3.
     */
    private static final int Pos_Language = 0;
    private static final int Pos_Theme = 1;
    private static final int Pos_PasswordProtect = 2;
    private static final int Pos_About = 3;

    /**
     * Row positions for every other account type, matching the six-entry menu with Backup at 3 and
     * Restore at 4.
     */
    private static final int APos_Language = 0;
    private static final int APos_Theme = 1;
    private static final int APos_PasswordProtect = 2;
    private static final int APos_Backup = 3;
    private static final int APos_Restore = 4;
    private static final int APos_About = 5;

    /**
     * Maximum of the progress bar. setProgress counts in tenths of a percent, so 1000 is a full
     * bar.
     */
    private static final int ProgressTop = 1000;

    /**
     * Row labels and icon ids, kept as parallel arrays of equal length and order and handed
     * together to the list adapter.
     */
    String[] MenuList;
    int[] MenuList_Images;
    ListView SettingsList;

    /**
     * Built once in onCreate and shown whenever Backup or Restore is picked while
     * Utils.checkConnection reports no connection.
     */
    Toast connectionError;
    ActionBar actionBar;
    Info info;

    /**
     * Dialog entries. Their order sets the positions that the theme and language dialogs switch
     * on: Light and English at 0, Dark and Persian at 1.
     */
    String[] ThemeList = {Resource.ThemeType.Light.name(), Resource.ThemeType.Dark.name()},
            LanguageList = {Resource.LanguageType.English.name, Resource.LanguageType.Persian.name};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Info and the stored language and theme are set up before super.onCreate and
        // setContentView, so anything these calls apply to this activity is in place when the
        // layout is inflated.
        info = new Info(this);
        Utils.checkLanguage(this);
        Utils.checkTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Registers networkEvents with NetworkHandler. The backup and restore steps depend on its
        // onReceivePacket to move them forward.
        NetworkHandler.Init(networkEvents);
        // The app's private files directory, where the backup tables are written and later read
        // for a restore.
        path = getBaseContext().getFilesDir();
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.image_back);
        // Replaces the default title with the custom action bar layout and sets its Title text
        // view; the up arrow is handled by onOptionsItemSelected.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            ((TextView) (actionBar.getCustomView().findViewById(R.id.Title))).setText(R.string.Txt_Settings);
        }

        info.getThemeType();
        // A User account gets four rows; any other account type also gets Backup and Restore, for
        // six rows in all.
        if (info.getAccountType() == AccountType.User) {
            MenuList = new String[]{getString(R.string.Txt_Settings_SelectLanguages),
                    getString(R.string.Txt_Settings_SelectTheme),
                    getString(R.string.Txt_Settings_PasswordProtect),
                    getString(R.string.Txt_Settings_About)};
            // Icons are given as theme attribute ids resolved by MainActivity.getResId, one per
            // label and in the same order as the labels.
            MenuList_Images = new int[]{
                    MainActivity.getResId(this,R.attr.Image_Language),
                    MainActivity.getResId(this,R.attr.Image_Theme),
                    MainActivity.getResId(this,R.attr.Image_Passprotect),
                    MainActivity.getResId(this,R.attr.Image_About)};

        } else {
            MenuList = new String[]{getString(R.string.Txt_Settings_SelectLanguages),
                    getString(R.string.Txt_Settings_SelectTheme),
                    getString(R.string.Txt_Settings_PasswordProtect),
                    getString(R.string.Txt_Settings_Backup),
                    getString(R.string.Txt_Settings_Restore),
                    getString(R.string.Txt_Settings_About)};
            MenuList_Images = new int[]{
                    MainActivity.getResId(this,R.attr.Image_Language),
                    MainActivity.getResId(this,R.attr.Image_Theme),
                    MainActivity.getResId(this,R.attr.Image_Passprotect),
                    MainActivity.getResId(this,R.attr.Image_Backup),
                    MainActivity.getResId(this,R.attr.Image_Restore),
                    MainActivity.getResId(this,R.attr.Image_About)};
        }

        SettingsList = findViewById(R.id.Settings_List);
        // Labels and icons are added together, so the two arrays must be the same length.
        ListAdapter adapter = new ListAdapter(this);
        adapter.setTextColor(Color.WHITE);
        adapter.add(MenuList, MenuList_Images);
        SettingsList.setAdapter(adapter);
        SettingsList.setOnItemClickListener(this);

        // The toast is built once here and reused on each failed connection check.
        connectionError = Toast.makeText(this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, just closes the activity.
        finish();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The account type is read again on each click, matching the branch onCreate used to build
        // the rows. For example, position 3 opens About for a User but starts a backup for anyone
        // else.
        if (info.getAccountType() == AccountType.User) {
            switch (position) {
                case Pos_Language:
                    showSelectLanguage();
                    break;
                case Pos_Theme:
                    showSelectTheme();
                    break;
                case Pos_PasswordProtect:
                    startActivity(new Intent(this, PassProtectActivity.class));
                    break;
                case Pos_About:
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
            }
        } else {
            switch (position) {
                case APos_Language:
                    showSelectLanguage();
                    break;
                case APos_Theme:
                    showSelectTheme();
                    break;
                case APos_PasswordProtect:
                    startActivity(new Intent(this, PassProtectActivity.class));
                    break;
                case APos_Backup:
                    // Backup and restore need the server, so without a connection only the toast
                    // is shown and no backup or restore state is touched.
                    if (Utils.checkConnection())
                        startBackup();
                    else connectionError.show();
                    break;
                case APos_Restore:
                    if (Utils.checkConnection())
                        startRestore();
                    else connectionError.show();
                    break;
                case APos_About:
                    startActivity(new Intent(this, AboutActivity.class));
                    break;
            }
        }

    }

    /**
     * Opens a dialog listing ThemeList. A pick stores the theme if it differs from the current one
     * and then relaunches the activity; Cancel only closes the dialog.
     */
    private void showSelectTheme() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_select);
        dialog.setTitle(getString(R.string.Txt_Settings_SelectTheme));
        ListView Items = dialog.findViewById(R.id.CDialog_List);
        Items.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ThemeList));
        Items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes ThemeList and is converted by
                // Resource.ThemeType.getThemeType. Picking the current theme stores nothing.
                switch (Resource.ThemeType.getThemeType(position)) {
                    case Light:
                        if (info.getThemeType() != Resource.ThemeType.Light)
                            info.setTheme(Resource.ThemeType.Light);
                        break;
                    case Dark:
                        if (info.getThemeType() != Resource.ThemeType.Dark)
                            info.setTheme(Resource.ThemeType.Dark);
                        break;
                }
                // runOnUiThread runs the action at once when called on the UI thread, as this
                // click handler is. So the activity is recreated before setThemeChange and dismiss
                // run, and it is recreated even when the theme did not change.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recreateActivity();
                    }
                });
                info.setThemeChange();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.CDialog_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses the same dialog layout as showSelectTheme, listing LanguageList instead. A pick
     * switches the locale and relaunches the activity.
     */
    private void showSelectLanguage() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_select);
        dialog.setTitle(getString(R.string.Txt_Settings_SelectLanguages));
        ListView Items = dialog.findViewById(R.id.CDialog_List);
        Items.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LanguageList));
        Items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fresh Configuration carrying only the new locale is applied to the base
                // context's resources.
                Configuration config = new Configuration();
                // Position 0 is English and 1 is Persian, in LanguageList order. Choosing the
                // current language changes nothing but still relaunches the activity.
                switch (position) {
                    case 0:
                        if (info.getLanguageType() != Resource.LanguageType.English) {
                            Locale locale = new Locale(Resource.LanguageType.English.value);
                            // Sets the process-wide default Locale as well as the resource
                            // configuration, so later locale-dependent formatting also follows the
                            // choice.
                            Locale.setDefault(locale);
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            info.setLanguage(Resource.LanguageType.English);
                        }
                        break;
                    case 1:
                        if (info.getLanguageType() != Resource.LanguageType.Persian) {
                            Locale locale = new Locale(Resource.LanguageType.Persian.value);
                            Locale.setDefault(locale);
                            config.locale = locale;
                            getBaseContext().getResources().updateConfiguration(config,
                                    getBaseContext().getResources().getDisplayMetrics());
                            info.setLanguage(Resource.LanguageType.Persian);
                        }
                        break;
                }
                // Runs immediately on this UI thread, so recreation happens before
                // setLanguageChange and dismiss.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recreateActivity();
                    }
                });
                info.setLanguageChange();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.CDialog_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //region Backup
    private Dialog loadingDialog;
    /**
     * The dialog and progress views are shared by backup and restore. Each start builds a new
     * dialog and looks these views up again.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    private File path;

    /**
     * Scales a step number to tenths of a percent: backup has seven steps (0 to 6) at 142 each,
     * and restore has three (0 to 2) at 333 each. Backup step 2 gives 3 * 142 = 426, shown as
     * 42.6%. The last backup step gives 994 (99.4%) and the last restore step gives 999 (99.9%).
     * Does nothing until a start method has found the views.
     */
    private void setProgress(int state, boolean isBackup) {
        if (progressBar == null || progressText == null) return;
        int temp;
        if (isBackup)
            temp = (state + 1) * 142;
        else temp = (state + 1) * 333;
        progressBar.setProgress(temp);
        progressText.setText(String.valueOf(temp / 10.0) + "%");
    }

    /**
     * Stops a second backup from starting while one is running; step 6 clears it.
     */
    private boolean isBackupOn = false;
    /**
     * Index of the record whose request is in flight. Backup steps 2 and 4 and restore steps 0 and
     * 1 all use it, and each resets it to 0 when it begins.
     */
    private int List_Index;
    /**
     * Shared by the backup and restore machines, so both read and write the same
     * outstanding-request flag.
     */
    private boolean isSend = false;
    private int Backup_State;
    /**
     * Filled from server list replies during backup steps 0 and 1; the info replies later fill in
     * each entry's Desc.
     */
    private ArrayList<UserField> AdminList, UserList;
    /**
     * Names of the backup files, joined under path by new File(path, name).
     */
    private final String UsersTable = "/UsersTable.TXT", AdminsTable = "/AdminsTable.TXT";
    /**
     * These are the backup steps, driven by server replies: 0 admin list, 1 user list, 2 admin
     * details, 3 write admins file, 4 user details, 5 write users file, 6 finish. Steps 0, 2 and 3
     * do work only for a MasterAdmin. isSend marks a request as outstanding, so a rerun of the
     * same step does not send it twice. The reply handler, or the thread that writes a file, bumps
     * the state, clears isSend and reposts this runnable.
     */
    private Runnable Backuping = new Runnable() {
        @Override
        public void run() {
            switch (Backup_State) {
                // For a MasterAdmin, this step asks for the admin list. The reply handler appends
                // records while Backup_State is 0 and moves on when the Done packet arrives. Other
                // accounts skip straight to step 1.
                case 0:
                    if (info.getAccountType() == AccountType.MasterAdmin) {
                        if (!isSend) {
                            setProgress(Backup_State, true);
                            Log.d("EESSPP", "getting Admin List");
                            isSend = true;
                            NetworkHandler.SendAdminsBackup(info.getUsername(), info.getPassword());
                        }
                    } else {
                        Backup_State++;
                        isSend = false;
                        // On the UI thread this reruns the runnable at once, so the next step
                        // starts within this same call.
                        runOnUiThread(Backuping);
                    }
                    break;
                // Every account asks for the user list. Its records land in UserList because
                // Backup_State is 1 when they arrive.
                case 1:
                    if (!isSend) {
                        Log.d("EESSPP", "getting User List");
                        setProgress(Backup_State, true);
                        isSend = true;
                        NetworkHandler.SendUsersBackup(info.getUsername(), info.getPassword());
                    }
                    break;
                case 2:
                    if (info.getAccountType() == AccountType.MasterAdmin) {
                        if (!isSend) {
                            setProgress(Backup_State, true);
                            Log.d("EESSPP", "getting All Admins info");
                            isSend = true;
                            // Admin details are fetched one at a time. Only the first request goes
                            // out here, and each GetAdminInfo reply sends the next one until
                            // List_Index reaches the list size.
                            List_Index = 0;
                            if (AdminList.size() > 0) {
                                NetworkHandler.SendGetAdminInfo(info.getUsername(), info.getPassword(),
                                        AdminList.get(List_Index).Name, AdminList.get(List_Index).Pass);
                            } else {
                                Backup_State++;
                                isSend = false;
                                runOnUiThread(Backuping);
                            }
                        }
                    } else {
                        Backup_State++;
                        isSend = false;
                        runOnUiThread(Backuping);
                    }
                    break;
                case 3:
                    // Writes AdminList to AdminsTable.TXT, replacing any earlier file, as
                    // consecutive fixed-size records from writeFile.
                    if (info.getAccountType() == AccountType.MasterAdmin) {
                        if (!isSend) {
                            setProgress(Backup_State, true);
                            Log.d("EESSPP", "Writing Admins");
                            isSend = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            // The file is written on a worker thread, and the state advances once
                            // the write has ended.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    File file = new File(path, AdminsTable);
                                    try {
                                        FileOutputStream writer = new FileOutputStream(file);
                                        for (int i = 0; i < AdminList.size(); i++)
                                            writeFile(writer, AdminList.get(i));
                                        writer.flush();
                                        writer.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Backup_State++;
                                    isSend = false;
                                    runOnUiThread(Backuping);
                                }
                            }).start();
                        }
                    } else {
                        Backup_State++;
                        isSend = false;
                        runOnUiThread(Backuping);
                    }
                    break;
                case 4:
                    // Same one-at-a-time fetch as step 2, run over UserList with GetUserInfo; an
                    // empty list advances at once.
                    if (!isSend) {
                        Log.d("EESSPP", "getting All Users info");
                        setProgress(Backup_State, true);
                        isSend = true;
                        List_Index = 0;
                        if (UserList.size() > 0) {
                            NetworkHandler.SendGetUserInfo(info.getUsername(), info.getPassword(),
                                    UserList.get(List_Index).Name, UserList.get(List_Index).Pass);
                        } else {
                            Backup_State++;
                            isSend = false;
                            runOnUiThread(Backuping);
                        }
                    }
                    break;
                case 5:
                    // Writes UserList to UsersTable.TXT in the same record format as the admins
                    // file; restore reads it back with readFile.
                    if (!isSend) {
                        Log.d("EESSPP", "Writing Users");
                        setProgress(Backup_State, true);
                        isSend = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(path, UsersTable);
                                try {
                                    FileOutputStream writer = new FileOutputStream(file);
                                    for (int i = 0; i < UserList.size(); i++)
                                        writeFile(writer, UserList.get(i));
                                    writer.flush();
                                    writer.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Step 6 reports success only once the file is written.
                                Backup_State++;
                                isSend = false;
                                runOnUiThread(Backuping);
                            }
                        }).start();
                    }
                    break;
                case 6:
                    // Closes the dialog, shows success and resets the backup fields, so
                    // startBackup can run again.
                    if (!isSend) {
                        Log.d("EESSPP", "Done!");
                        setProgress(Backup_State, true);
                        isSend = true;
                        loadingDialog.dismiss();
                        Toast.makeText(SettingsActivity.this, R.string.Txt_Successful, Toast.LENGTH_SHORT).show();
                        isBackupOn = false;
                        Backup_State = 0;
                        isSend = false;
                    }
                    break;
            }
        }
    };

    /**
     * Builds a fresh loading dialog and empty lists, then runs step 0 directly on the calling UI
     * thread.
     */
    private void startBackup() {
        loadingDialog = new Dialog(SettingsActivity.this);
        loadingDialog.setContentView(R.layout.layout_loading);
        loadingDialog.setTitle(R.string.Txt_Settings_Backup);
        AdminList = new ArrayList<>();
        UserList = new ArrayList<>();

        // The views are looked up in the dialog's content, which setContentView above filled from
        // layout_loading.
        progressBar = loadingDialog.findViewById(R.id.Loading_ProgressBar);
        progressBar.setMax(ProgressTop);
        progressText = loadingDialog.findViewById(R.id.Loading_Text);


        // The dialog was just created and is not yet showing, so isBackupOn is what stops a second
        // backup from starting.
        if (!loadingDialog.isShowing() && !isBackupOn) {
            Backup_State = 0;
            isBackupOn = true;
            loadingDialog.show();
            Backuping.run();
        }
    }

    /**
     * Records read back from the backup files by startRestore. RAdminList stays empty for accounts
     * other than MasterAdmin.
     */
    private ArrayList<UserField> RAdminList, RUserList;
    private boolean isRestoreOn = false;
    /**
     * Restore steps: 0 adds admins (MasterAdmin only), 1 adds users, and 2 finishes.
     */
    private int Restore_State = 0;
    private Runnable Restoring = new Runnable() {
        @Override
        public void run() {
            switch (Restore_State) {
                case 0:
                    // Sends the first SendAddAdmin. onReceivePacket then sends each next one on
                    // every AddAdmin or AddUser reply, whether Done or Failed, until every record
                    // has been tried.
                    if (info.getAccountType() == AccountType.MasterAdmin) {
                        if (!isSend) {
                            Log.d("EESSPP", "Adding Admins");
                            setProgress(Restore_State, false);
                            isSend = true;
                            List_Index = 0;
                            if (RAdminList.size() > 0)
                                NetworkHandler.SendAddAdmin(info.getUsername(), info.getPassword(),
                                        RAdminList.get(List_Index).Name,
                                        RAdminList.get(List_Index).Pass, RAdminList.get(List_Index).Desc);
                            else {
                                Restore_State++;
                                isSend = false;
                                runOnUiThread(Restoring);
                            }
                        }
                    } else {
                        Restore_State++;
                        isSend = false;
                        runOnUiThread(Restoring);
                    }
                    break;
                case 1:
                    // Same pattern for users from RUserList. Each add carries the Name, Pass and
                    // Desc read from the file.
                    if (!isSend) {
                        Log.d("EESSPP", "Adding Users");
                        setProgress(Restore_State, false);
                        isSend = true;
                        List_Index = 0;
                        if (RUserList.size() > 0)

                            NetworkHandler.SendAddUser(info.getUsername(), info.getPassword(),
                                    RUserList.get(List_Index).Name,
                                    RUserList.get(List_Index).Pass, RUserList.get(List_Index).Desc);
                        else {
                            Restore_State++;
                            isSend = false;
                            runOnUiThread(Restoring);
                        }
                    }
                    break;
                case 2:
                    // Ends the restore and resets its state so it can run again.
                    if (!isSend) {
                        Log.d("EESSPP", "Done!");
                        setProgress(Restore_State, false);
                        loadingDialog.dismiss();
                        Toast.makeText(SettingsActivity.this, R.string.Txt_Successful, Toast.LENGTH_SHORT).show();
                        isRestoreOn = false;
                        Restore_State = 0;
                        isSend = false;
                    }
                    break;
            }
        }
    };

    private void startRestore() {
        // Any exception thrown while building the dialog or reading the files is caught below, so
        // no restore starts and the no-backup toast is shown.
        try {
            loadingDialog = new Dialog(SettingsActivity.this);
            loadingDialog.setContentView(R.layout.layout_loading);

            progressBar = loadingDialog.findViewById(R.id.Loading_ProgressBar);
            progressBar.setMax(ProgressTop);
            progressText = loadingDialog.findViewById(R.id.Loading_Text);

            // The tables are read in full before any request goes out. AdminsTable.TXT is read only
            // for a MasterAdmin, whose step 0 restores the admins. If a file that is read is missing,
            // the FileInputStream constructor throws, the error is logged, a toast says that there is
            // no backup, and no restore starts.
            if (!loadingDialog.isShowing() && !isRestoreOn) {
                RAdminList = new ArrayList<>();
                UserField user;
                if (info.getAccountType() == AccountType.MasterAdmin) {
                    // Reads fixed-size records until readFile returns null at the end of the file.
                    FileInputStream adminsReader = new FileInputStream(new File(path, AdminsTable));
                    while ((user = readFile(adminsReader)) != null) RAdminList.add(user);
                    adminsReader.close();
                }

                RUserList = new ArrayList<>();
                // A MasterAdmin needs both files; other accounts need only UsersTable.TXT.
                FileInputStream usersReader = new FileInputStream(new File(path, UsersTable));
                while ((user = readFile(usersReader)) != null) RUserList.add(user);
                usersReader.close();

                isRestoreOn = true;
                loadingDialog.show();
                // Runs step 0 directly. For accounts other than MasterAdmin it moves to step 1
                // within the same call.
                Restoring.run();
            }
        } catch (Exception ex) {
            Log.d("EESSPP", "Error : " + ex.getMessage());
            Toast.makeText(SettingsActivity.this, R.string.Txt_Error_NoBackup, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each record is the byte block PacketHandler.getNewChangeHeader builds from Name, Pass and
     * Desc. readFile reads blocks of NewChangeHeader_Size bytes, so the two must agree. A failed
     * write is logged, and the caller's loop goes on with the next record.
     */
    private void writeFile(FileOutputStream writer, UserField user) {
        try {
            writer.write(PacketHandler.getNewChangeHeader(user.Name,user.Pass,user.Desc));
        } catch (Exception ex) {
            Log.d("EESSPP", "Error : " + ex.getMessage());
        }
    }

    /**
     * Reads one NewChangeHeader_Size block and parses it as a UserField. Returns null at end of
     * stream (when read gives -1) or on any exception, which ends the caller's loop.
     */
    private UserField readFile(FileInputStream reader) {
        byte[] temp = new byte[PacketHandler.NewChangeHeader_Size];
        UserField field = null;
        try {
            if (reader.read(temp) != -1)
                field = new UserField(temp);
        } catch (Exception ex) {
            Log.d("EESSPP", "Error : " + ex.getMessage());
        }
        return field;
    }

    /**
     * Only onReceivePacket does anything; every connection and error callback has an empty body.
     */
    NetworkHandler.NetworkEvents networkEvents = new NetworkHandler.NetworkEvents() {
        @Override
        public void onConnect() {

        }

        @Override
        public void onStartReceiverError() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onConnectingError(IOException ex) {

        }

        @Override
        public void onDisconnectingError(IOException ex) {

        }

        // Routes each server answer by its answer type and by the request type it answers, and
        // uses Backup_State or Restore_State to tell which list a reply belongs to. It moves a
        // state on, sends the next per-record request, or reruns Backuping or Restoring. Dialogs
        // and toasts are reached only through runOnUiThread.
        @Override
        public void onReceivePacket(byte[] Packet) {
            AnswerPacket answerPacket = new AnswerPacket(Packet);
            int Offset;
            // Scratch buffer for one record, reused for every record in the packet. It is sized
            // for a full record; list records fill only its first 17 bytes.
            byte[] temp = new byte[PacketHandler.NewChangeHeader_Size];

            if (answerPacket != null)
                switch (answerPacket.answerType) {
                    // A rejected request. First the request type decides what happens to the
                    // running machine, then the error type may add a toast.
                    case Failed:
                        switch (answerPacket.outgoingMessageType) {
                            case AddAdmin:
                            case AddUser:
                                // A rejected add is treated like an accepted one: the record is
                                // skipped and the next is sent, so one bad record does not stop
                                // the restore. Restore_State, not the message type, decides which
                                // list is used.
                                if (Restore_State == 0) {
                                    List_Index++;

                                    // When the index reaches the list size, every record has been
                                    // tried. For example, with three admins the third reply brings
                                    // List_Index to 3 and moves the restore to step 1.
                                    if (List_Index == RAdminList.size()) {
                                        Restore_State++;
                                        isSend = false;
                                        runOnUiThread(Restoring);
                                    } else {
                                        NetworkHandler.SendAddAdmin(info.getUsername(), info.getPassword(),
                                                RAdminList.get(List_Index).Name, RAdminList.get(List_Index).Pass,
                                                RAdminList.get(List_Index).Desc);
                                    }

                                } else if (Restore_State == 1) {
                                    List_Index++;
                                    if (List_Index == RUserList.size()) {
                                        Restore_State++;
                                        isSend = false;
                                        runOnUiThread(Restoring);
                                    } else {
                                        NetworkHandler.SendAddUser(info.getUsername(), info.getPassword(),
                                                RUserList.get(List_Index).Name, RUserList.get(List_Index).Pass,
                                                RUserList.get(List_Index).Desc);
                                    }
                                }
                                break;
                            // A rejected list or info request ends the backup: the dialog closes
                            // and a new backup can start.
                            case UserBackup:
                            case AdminBackup:
                            case GetUserInfo:
                            case GetAdminInfo:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingDialog.dismiss();
                                        isBackupOn = false;
                                        Backup_State = 0;
                                        isSend = false;
                                    }
                                });
                                break;
                        }
                        // Runs for every failure, whatever request it answers; a wrong username or
                        // password also shows a toast.
                        switch (answerPacket.errorType) {
                            case UserNameWrong:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingsActivity.this, R.string.Txt_Error_UserPass
                                                , Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                        break;
                    // For list requests, this packet's records are appended and the backup moves
                    // to the next step.
                    case Done:
                        switch (answerPacket.outgoingMessageType) {
                            case UserBackup:
                            case AdminBackup:
                                // 17-byte user records follow from offset 7
                                Offset = 7;
                                // Copies at most NumOfUsers records and stops early if the packet
                                // is shorter. For example, with NumOfUsers 3 a packet needs 7 + 3
                                // * 17 = 58 bytes to yield all three.
                                for (int n = 0; n < answerPacket.NumOfUsers && Offset + 17 <= Packet.length; n++) {
                                    for (int i = 0; i < 17; i++)
                                        temp[i] = Packet[Offset++];
                                    // Backup_State 0 means the admin list was asked for and 1 the
                                    // user list; in any other state the records are dropped.
                                    if (Backup_State == 0) {
                                        AdminList.add(new UserField(temp));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    } else if (Backup_State == 1) {
                                        UserList.add(new UserField(temp));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                }
                                // Only steps 0 and 1 advance here, so a list reply that arrives
                                // during a later step changes no state.
                                if (Backup_State == 0 | Backup_State == 1) {
                                    Log.d("EESSPP", "Insert : " + Backup_State);
                                    Backup_State++;
                                    isSend = false;
                                    runOnUiThread(Backuping);
                                }
                                break;
                            case GetUserInfo:
                            case GetAdminInfo:
                                // 256-byte user info follows from offset 5
                                Offset = PacketHandler.AnswerHeader_Size;
                                // Copies up to one full record, stopping at the end of the packet.
                                for (int i = 0; i < PacketHandler.NewChangeHeader_Size && Offset < Packet.length; i++)
                                    temp[i] = Packet[Offset++];

                                // Only Desc is taken from the info reply; Name and Pass stay as
                                // the list reply gave them. The reply is matched to
                                // AdminList.get(List_Index), so replies must come back in request
                                // order with one request in flight at a time.
                                if (Backup_State == 2) {
                                    AdminList.get(List_Index).Desc = new UserField(temp).Desc;
                                    List_Index++;
                                    if (List_Index == AdminList.size()) {
                                        List_Index = 0;
                                        Log.d("EESSPP", "Get all Admin List");
                                        Backup_State++;
                                        isSend = false;
                                        runOnUiThread(Backuping);
                                    } else {
                                        NetworkHandler.SendGetAdminInfo(info.getUsername(), info.getPassword(),
                                                AdminList.get(List_Index).Name, AdminList.get(List_Index).Pass);
                                    }
                                } else if (Backup_State == 4) {
                                    // Step 4 does the same for UserList, ending in step 5, which
                                    // writes the users file.
                                    UserList.get(List_Index).Desc = new UserField(temp).Desc;
                                    List_Index++;
                                    if (List_Index == UserList.size()) {
                                        List_Index = 0;
                                        Log.d("EESSPP", "Get all User List");
                                        Backup_State++;
                                        isSend = false;
                                        runOnUiThread(Backuping);
                                    } else {
                                        NetworkHandler.SendGetUserInfo(info.getUsername(), info.getPassword(),
                                                UserList.get(List_Index).Name, UserList.get(List_Index).Pass);
                                    }
                                }
                                break;
                            case AddAdmin:
                            case AddUser:
                                // The same advance as in the Failed branch, here for an accepted
                                // add.
                                if (Restore_State == 0) {
                                    List_Index++;
                                    if (List_Index == RAdminList.size()) {
                                        Restore_State++;
                                        isSend = false;
                                        runOnUiThread(Restoring);
                                    } else {
                                        NetworkHandler.SendAddAdmin(info.getUsername(), info.getPassword(),
                                                RAdminList.get(List_Index).Name, RAdminList.get(List_Index).Pass,
                                                RAdminList.get(List_Index).Desc);
                                    }
                                } else if (Restore_State == 1) {
                                    List_Index++;
                                    if (List_Index == RUserList.size()) {
                                        Restore_State++;
                                        isSend = false;
                                        runOnUiThread(Restoring);
                                    } else {
                                        NetworkHandler.SendAddUser(info.getUsername(), info.getPassword(),
                                                RUserList.get(List_Index).Name, RUserList.get(List_Index).Pass,
                                                RUserList.get(List_Index).Desc);
                                    }
                                }
                                break;
                        }
                        break;

                    // A partial list reply. Records are appended as in Done, but the step does not
                    // advance, so a list can span several packets before the Done one.
                    case Answering:
                        switch (answerPacket.outgoingMessageType) {
                            case UserBackup:
                            case AdminBackup:
                                Offset = 7;
                                for (int n = 0; n < answerPacket.NumOfUsers && Offset + 17 <= Packet.length; n++) {
                                    for (int i = 0; i < 17; i++)
                                        temp[i] = Packet[Offset++];
                                    if (Backup_State == 0) {
                                        AdminList.add(new UserField(temp));
                                    } else if (Backup_State == 1) {
                                        UserList.add(new UserField(temp));
                                    }
                                }
                                break;
                        }
                        break;


                }


        }

        @Override
        public void onSendingError(IOException ex) {

        }

        @Override
        public void onPreparePacketError() {

        }

        @Override
        public void onReceiverError(IOException ex) {

        }
    };

    //endregion

    public void recreateActivity() {
        // Relaunches this activity with its own intent and no animation, so the stored theme and
        // language apply when onCreate runs again. Passing 0, 0 to overridePendingTransition after
        // finish and after startActivity turns off the exit and enter animations.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
