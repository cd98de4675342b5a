/*
 * Runs the account screens against a live Board server. The server starts with an Admin "adm" and
 * a User "bob" and the phone logs in as the master admin or as "adm". The tests list accounts in
 * ManageActivity and edit or add them in EditorActivity, including the SMS offer after a change.
 * They also change the own password and the board's Wi-Fi, and back up and restore the account
 * tables from SettingsActivity. The board-side state is checked through board.find and the
 * phone-side state through Info and the files in the app's files directory. Several tests change
 * the board's password for "adm" so that the app's stored credentials are rejected, then restore
 * it.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.mivador.niraesp.CommonPackage.AnswerType;
import com.mivador.niraesp.CommonPackage.BoardControler;
import com.mivador.niraesp.CommonPackage.ErrorType;
import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CommonPackage.PacketHandler;
import com.mivador.niraesp.CommonPackage.UserField;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import board.Board;

public class AccountsTest extends AppTestBase {

    /**
     * The board also holds the master account, passed by startBoard, so a master admin login works
     * without adding it here.
     */
    private MainActivity boardWithAccounts(String name, String pass, AccountType type) throws IOException {
        startBoard();
        board.addAccount("adm", "adm1", "front desk", Board.Kind.Admin);
        board.addAccount("bob", "bob1", "gate", Board.Kind.User);
        joinBoardNetwork();
        return mainAs(name, pass, type);
    }

    /**
     * Blocks, for at most ten seconds through waitFor, until the adapter holds exactly rows
     * entries, since the rows come back from the socket thread.
     */
    private static ListView listOf(ManageActivity manage, int rows) {
        ListView list = manage.findViewById(R.id.ManageList);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * rows is the expected list size, row the entry tapped; the returned editor is the one the
     * manage screen started for that entry.
     */
    private EditorActivity openAccount(ManageActivity manage, int rows, int row) {
        shadowOf(listOf(manage, rows)).performItemClick(row);
        return launch(EditorActivity.class, nextStarted(manage, EditorActivity.class));
    }

    /**
     * Waits for the dialog that follows a successful change, presses its positive button and
     * returns the intent it starts, which the tests read as an SMS draft through "sms_body".
     */
    private Intent smsOffer(EditorActivity editor) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        return nextStarted(editor);
    }

    /**
     * Only removes and re-adds the account with the same description, which gives it a new
     * password on the board while the app still holds the old one.
     */
    private void setPassword(String name, String pass, Board.Kind kind) {
        String desc = board.find(name).Desc;
        board.removeAccount(name);
        board.addAccount(name, pass, desc, kind);
    }

    /**
     * Splits a backup file into 256-byte records and stops at the first read that does not fill a
     * whole record, so a trailing partial record is dropped.
     */
    private static List<UserField> table(File file) throws IOException {
        List<UserField> records = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] record = new byte[256];
            while (in.read(record) == 256)
                records.add(new UserField(record));
        }
        return records;
    }

    @Test
    public void anAdminListsRefreshesAndOpensUsers() throws IOException {
        // For an Admin, menu row 1 lists only the users, so "bob" is the single row and "adm" does
        // not appear.
        ManageActivity manage = openFromMenu(boardWithAccounts("adm", "adm1", AccountType.Admin), 1, ManageActivity.class);
        ListView list = listOf(manage, 1);
        assertEquals("bob", list.getAdapter().getItem(0));
        // The board rejects a pull: the list can still be asked for again
        setPassword("adm", "adm9", Board.Kind.Admin);
        // Refresh is asked again on each poll until the board's rejection shows as the
        // user-and-password toast.
        waitFor(() -> {
            manage.onRefresh();
            return manage.getString(R.string.Txt_Error_UserPass).equals(ShadowToast.getTextOfLatestToast());
        });
        setPassword("adm", "adm1", Board.Kind.Admin);
        board.addAccount("eve", "eve1", "", Board.Kind.User);
        // The socket thread clears the pending flag just after it posts the rows: pull until a pull asks again
        waitFor(() -> {
            if (list.getAdapter().getCount() == 2)
                return true;
            manage.onRefresh();
            return false;
        });
        assertEquals("eve", list.getAdapter().getItem(1));

        // The name field is read-only when an existing account is opened, while its password and
        // description are filled in.
        EditorActivity editor = openAccount(manage, 2, 0);
        assertEquals("bob", text(editor, R.id.ET_Name));
        assertEquals("bob1", text(editor, R.id.ET_Pass));
        assertEquals("gate", text(editor, R.id.ET_Desc));
        assertFalse(editor.findViewById(R.id.ET_Name).isEnabled());
    }

    @Test
    public void theManageScreenParsesFullWidthRecordsAndSkipsShortOrFailedAnswers() throws IOException {
        // For the master admin, menu row 2 lists the users, so both users appear and "adm" does
        // not.
        MainActivity main = boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin);
        // A seven-character name with an eight-character password checks that longer values still
        // land in the list intact.
        board.addAccount("sevench", "eightchr", "", Board.Kind.User);
        ManageActivity manage = openFromMenu(main, 2, ManageActivity.class);
        ListView list = listOf(manage, 2);
        assertEquals("bob", list.getAdapter().getItem(0));
        assertEquals("sevench", list.getAdapter().getItem(1));

        // A Done answer to GetUserInfo is built and then cut to 200 bytes below; the screen must
        // skip it rather than open an editor.
        byte[] shortInfo = PacketHandler.getAnswerPacket(MessageType.BoardAnswer, MessageType.GetUserInfo, AnswerType.Done, ErrorType.None, new BoardControler((byte) 0));
        manage.onReceivePacket(Arrays.copyOf(shortInfo, 200));
        idle();
        // No activity started means the truncated answer was ignored.
        assertNull(shadowOf(manage).getNextStartedActivity());
        // A failed answer to a backup request is still shown as the user-and-password error on
        // this screen.
        manage.onReceivePacket(PacketHandler.getAnswerPacket(MessageType.BoardAnswer, MessageType.UserBackup, AnswerType.Failed, ErrorType.UserNameWrong, new BoardControler((byte) 0)));
        waitForToast(manage, R.string.Txt_Error_UserPass);
    }

    @Test
    public void theMasterAdminEditsAnAdminAndIsOfferedTheSms() throws IOException {
        ManageActivity manage = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 1, ManageActivity.class);
        EditorActivity editor = openAccount(manage, 1, 0);
        // The first Apply on an opened account comes before the edits;
        // removeDeletesTheAccountAndCloses shows Remove only after such a press.
        click(editor, R.id.Btn_Apply);
        type(editor, R.id.ET_Pass, "adm2");
        type(editor, R.id.ET_Desc, "back door");
        click(editor, R.id.Btn_Apply);
        Intent sms = smsOffer(editor);
        // The SMS text carries the name and the new password each in double quotes.
        assertTrue(sms.getStringExtra("sms_body").contains("\"adm\"") && sms.getStringExtra("sms_body").contains("\"adm2\""));
        assertEquals("adm2", board.find("adm").Pass);
        assertEquals("back door", board.find("adm").Desc);
    }

    @Test
    public void removeDeletesTheAccountAndCloses() throws IOException {
        ManageActivity manage = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 2, ManageActivity.class);
        EditorActivity editor = openAccount(manage, 1, 0);
        // Remove stays hidden until Apply has been pressed once.
        assertFalse(shows(editor, R.id.Btn_Remove));
        click(editor, R.id.Btn_Apply);
        click(editor, R.id.Btn_Remove);
        waitFor(editor::isFinishing);
        assertNull(board.find("bob"));
    }

    @Test
    public void addCreatesTheAccountAndATakenNameShowsTheError() throws IOException {
        ManageActivity manage = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 1, ManageActivity.class);
        listOf(manage, 1);
        click(manage, R.id.Btn_Add);
        EditorActivity editor = launch(EditorActivity.class, nextStarted(manage, EditorActivity.class));
        type(editor, R.id.ET_Name, "carl");
        type(editor, R.id.ET_Pass, "carl1");
        type(editor, R.id.ET_Desc, "night shift");
        click(editor, R.id.Btn_Apply);
        assertTrue(smsOffer(editor).getStringExtra("sms_body").contains("\"carl1\""));
        // An account added from menu row 1 of the master admin becomes an Admin on the board.
        assertEquals(Board.Kind.Admin, board.find("carl").kind);
        assertEquals("night shift", board.find("carl").Desc);

        // The editor stays open after an add, so a second add with the taken name "bob" can follow
        // at once.
        type(editor, R.id.ET_Name, "bob");
        click(editor, R.id.Btn_Apply);
        waitForToast(editor, R.string.Txt_Error_UsernameNotUnique);
    }

    @Test
    public void theEditorChecksItsFieldsBeforeSending() throws IOException {
        MainActivity main = boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin);
        ManageActivity manage = openFromMenu(main, 2, ManageActivity.class);
        listOf(manage, 1);
        click(manage, R.id.Btn_Add);
        EditorActivity add = launch(EditorActivity.class, nextStarted(manage, EditorActivity.class));
        // Checks run in order: an empty name is reported before the password, and nothing reaches
        // the board.
        click(add, R.id.Btn_Apply);
        waitForToast(add, R.string.Txt_Error_Empty_Usernmee);
        type(add, R.id.ET_Name, "zed");
        click(add, R.id.Btn_Apply);
        waitForToast(add, R.string.Txt_Error_Empty_Password);
        assertNull(board.find("zed"));

        // Row 0 edits the own account; there the password field holds the old password and the
        // description field the new one.
        EditorActivity own = openFromMenu(main, 0, EditorActivity.class);
        click(own, R.id.Btn_Apply);
        waitForToast(own, R.string.Txt_Error_Empty_OldPassword);
        type(own, R.id.ET_Pass, MasterPass);
        click(own, R.id.Btn_Apply);
        waitForToast(own, R.string.Txt_Error_Empty_NewPassword);

        // Row 3 edits the board's Wi-Fi, prefilled with "DoorBoard", the network name
        // joinBoardNetwork saved.
        EditorActivity wifi = openFromMenu(main, 3, EditorActivity.class);
        assertEquals("DoorBoard", text(wifi, R.id.ET_Name));
        type(wifi, R.id.ET_Name, "");
        click(wifi, R.id.Btn_Apply);
        waitForToast(wifi, R.string.Txt_Error_WifiSSIDLength);
        type(wifi, R.id.ET_Name, "Gate");
        // A seven-character Wi-Fi password is rejected on length alone.
        type(wifi, R.id.ET_Pass, "abcdefg");
        click(wifi, R.id.Btn_Apply);
        waitForToast(wifi, R.string.Txt_Error_WifiPassLength);
        // Neither rejected attempt reached the board, whose Wi-Fi name is still empty.
        assertEquals("", board.getWifiName());
    }

    @Test
    public void offlineTheEditorHidesItsFormBehindTheOverlay() {
        joinBoardNetwork();
        logIn(Master, MasterPass, AccountType.MasterAdmin);
        // No board is started, so launch does not wait for a connection and the editor stays
        // offline.
        EditorActivity editor = launch(EditorActivity.class, new Intent(app, EditorActivity.class)
                .putExtra("MessageType", MessageType.EditAdmin.value).putExtra("Name", Master).putExtra("Pass", MasterPass));
        assertTrue(shows(editor, R.id.Loading_TextDisconnected));
        assertFalse(shows(editor, R.id.ET_Name));
        assertFalse(shows(editor, R.id.Btn_Apply));
    }

    @Test
    public void theMasterAdminEditsItsOwnAccount() throws IOException {
        // Row 0 opens the master admin's own account with its name editable.
        EditorActivity editor = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 0, EditorActivity.class);
        assertEquals(Master, text(editor, R.id.ET_Name));
        type(editor, R.id.ET_Name, "boss");
        type(editor, R.id.ET_Pass, MasterPass);
        // The new password keeps the password's limit of 8 characters on one line
        type(editor, R.id.ET_Desc, "b0ss\nlonger");
        // The typed text is first cut to eight characters, "b0ss\nlon", and then the line break is
        // dropped, which leaves the seven shown here.
        assertEquals("b0sslon", text(editor, R.id.ET_Desc));
        type(editor, R.id.ET_Desc, "b0ss");
        click(editor, R.id.Btn_Apply);
        waitFor(editor::isFinishing);
        // A successful change also updates the stored login, both name and password.
        assertEquals("boss", new Info(app).getUsername());
        assertEquals("b0ss", new Info(app).getPassword());
        assertEquals("b0ss", board.find("boss").Pass);
    }

    @Test
    public void anAdminChangesItsPasswordOnlyWithTheRightOldOne() throws IOException {
        EditorActivity editor = openFromMenu(boardWithAccounts("adm", "adm1", AccountType.Admin), 0, EditorActivity.class);
        assertFalse(editor.findViewById(R.id.ET_Name).isEnabled());
        // Old password in ET_Pass and new password in ET_Desc; a wrong old one gets its own error.
        type(editor, R.id.ET_Pass, "nope");
        type(editor, R.id.ET_Desc, "adm2");
        click(editor, R.id.Btn_Apply);
        waitForToast(editor, R.string.Txt_Error_OldPassword);
        type(editor, R.id.ET_Pass, "adm1");
        click(editor, R.id.Btn_Apply);
        waitFor(editor::isFinishing);
        assertEquals("adm2", new Info(app).getPassword());
        assertEquals("adm2", board.find("adm").Pass);
    }

    @Test
    public void theMasterAdminChangesTheBoardsWifi() throws IOException {
        MainActivity main = boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin);
        // a request of an earlier session left other credentials in NetworkHandler
        NetworkHandler.setUsername("bob");
        NetworkHandler.setPassword("bob1");
        EditorActivity editor = openFromMenu(main, 3, EditorActivity.class);
        type(editor, R.id.ET_Name, "Gate");
        type(editor, R.id.ET_Pass, "gatepass1");
        click(editor, R.id.Btn_Apply);
        waitFor(editor::isFinishing);
        assertEquals("Gate", board.getWifiName());
        assertEquals("gatepass1", board.getWifiPass());
        // After the change the phone's current network name is the new SSID, in double quotes, and
        // a saved configuration with that SSID exists.
        assertEquals("\"Gate\"", WifiHandler.getSSID());
        assertTrue(WifiHandler.getWifiConfigs().stream().anyMatch(config -> "\"Gate\"".equals(config.SSID)));
    }

    @Test
    public void backupWritesEveryAccountAsTheMasterAdmin() throws IOException {
        SettingsActivity settings = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 4, SettingsActivity.class);
        // With no backup saved yet, a restore says so
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(4);
        waitForToast(settings, R.string.Txt_Error_NoBackup);
        // Item 3 of the settings list backs up and item 4 restores.
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(3);
        waitForToast(settings, R.string.Txt_Successful);
        File users = new File(app.getFilesDir(), "UsersTable.TXT"), admins = new File(app.getFilesDir(), "AdminsTable.TXT");
        // One 256-byte record per file: the board holds one admin and one user besides the master.
        assertEquals(256, users.length());
        assertEquals(256, admins.length());
        UserField admin = table(admins).get(0), user = table(users).get(0);
        assertTrue(admin.equals(new UserField("adm", "adm1", "front desk")));
        assertTrue(user.equals(new UserField("bob", "bob1", "gate")));
    }

    @Test
    public void anAdminsBackupWritesTheUsersAndItsRestoreAddsThemBack() throws IOException {
        SettingsActivity settings = openFromMenu(boardWithAccounts("adm", "adm1", AccountType.Admin), 2, SettingsActivity.class);
        // A backup that the board rejects closes its dialog, and the next one runs
        setPassword("adm", "adm9", Board.Kind.Admin);
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(3);
        waitForToast(settings, R.string.Txt_Error_UserPass);
        // The progress dialog must close after a rejected backup, or the next backup below could
        // not be checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        setPassword("adm", "adm1", Board.Kind.Admin);

        board.addAccount("eve", "eve1", "", Board.Kind.User);
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(3);
        waitForToast(settings, R.string.Txt_Successful);
        File users = new File(app.getFilesDir(), "UsersTable.TXT");
        // Two 256-byte records, one for "bob" and one for "eve".
        assertEquals(512, users.length());
        assertTrue(table(users).get(1).equals(new UserField("eve", "eve1", "")));
        // An Admin's backup writes only the users table.
        assertFalse(new File(app.getFilesDir(), "AdminsTable.TXT").exists());

        board.removeAccount("bob");
        board.removeAccount("eve");
        // Clears the earlier success toast, so waitForToast waits for the restore's own toast.
        ShadowToast.reset();
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(4);
        waitForToast(settings, R.string.Txt_Successful);
        assertEquals("bob1", board.find("bob").Pass);
        assertEquals("gate", board.find("bob").Desc);
        assertEquals("eve1", board.find("eve").Pass);
        // The restore's progress dialog is closed once it has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backupAndRestoreOfABoardWithoutAccountsStillFinish() throws IOException {
        startBoard();
        joinBoardNetwork();
        SettingsActivity settings = openFromMenu(mainAs(Master, MasterPass, AccountType.MasterAdmin), 4, SettingsActivity.class);
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(3);
        waitForToast(settings, R.string.Txt_Successful);
        // Even with no accounts a backup still writes both files; the admins table is empty.
        assertTrue(new File(app.getFilesDir(), "UsersTable.TXT").exists());
        assertEquals(0, new File(app.getFilesDir(), "AdminsTable.TXT").length());

        ShadowToast.reset();
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(4);
        waitForToast(settings, R.string.Txt_Successful);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restoreAddsTheSavedAccountsBackAndGoesOnPastTakenNames() throws IOException {
        // "adm" is saved with a password that differs from the board's "adm1", to show a taken
        // name is skipped and not overwritten.
        writeTable("AdminsTable.TXT", new UserField("adm", "adm9", "old desk"), new UserField("dan", "dan1", "day shift"));
        writeTable("UsersTable.TXT", new UserField("eve", "eve1", ""), new UserField("bob", "bob1", "gate"));
        SettingsActivity settings = openFromMenu(boardWithAccounts(Master, MasterPass, AccountType.MasterAdmin), 4, SettingsActivity.class);
        shadowOf((ListView) settings.findViewById(R.id.Settings_List)).performItemClick(4);
        waitForToast(settings, R.string.Txt_Successful);
        assertEquals("day shift", board.find("dan").Desc);
        assertEquals(Board.Kind.User, board.find("eve").kind);
        // The board keeps its own password for "adm", while "dan" and "eve", whose names were
        // free, are added.
        assertEquals("adm1", board.find("adm").Pass);
    }

    /**
     * Writes the records in the byte layout PacketHandler.getNewChangeHeader builds, which the
     * restore test expects the app to read back as a table.
     */
    private void writeTable(String name, UserField... records) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
            for (UserField record : records)
                out.write(PacketHandler.getNewChangeHeader(record.Name, record.Pass, record.Desc));
        }
    }
}
