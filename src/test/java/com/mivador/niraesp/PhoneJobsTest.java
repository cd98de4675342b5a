/*
 * Robolectric tests that drive the phone screens end to end: choosing and joining a Wi-Fi network,
 * the location permission and location-off prompts, the passcode lock, theme and language changes,
 * the help and about screens, and CustomEditText's filtering. The private helpers fake Wi-Fi scans
 * through the shadow WifiManager, grant location permission and fetch ListViews. Launching,
 * waiting, clicking and logging in come from AppTestBase. Results are checked through started
 * intents, shown dialogs and toasts, and values read back through Info and WifiHandler.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivador.niraesp.CustomViews.CustomEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

public class PhoneJobsTest extends AppTestBase {

    /**
     * Replaces the shadow WifiManager's whole scan list, so each call stands for a fresh scan.
     * Every result shares one BSSID, a WPA2-PSK capability string, -50 dBm and 2412 MHz, and only
     * the SSID differs. Calling it with no names gives an empty scan.
     */
    private void scanFinds(String... networks) {
        shadowOf(wifiManager).setScanResults(Arrays.stream(networks)
                .map(ssid -> ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412)).toList());
    }

    /**
     * Grants both coarse and fine location to the application. A test that skips this starts with
     * neither granted, and the permission test depends on that.
     */
    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * If no dialog has been shown, getLatestDialog gives null and this call throws a
     * NullPointerException.
     */
    private static ListView dialogList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.CDialog_List);
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * A saved network is joined by its existing id with no dialog, while an unsaved one in change
     * mode needs a password. The dialog must keep the network picked at click time even after a
     * rescan reorders the rows.
     */
    @Test
    public void choosingTheBoardsWifiReusesASavedNetworkAndAsksANewOnesPassword() {
        allowLocation();
        // WifiConfiguration.SSID holds the name in double quotes, so the expected SSIDs below
        // carry them too. The id addNetwork returns is what the enable check compares against.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = wifiManager.addNetwork(home);
        scanFinds("Home", "DoorBoard");
        ActivityController<WifiListActivity> firstRun = Robolectric.buildActivity(WifiListActivity.class).setup();
        ListView rows = list(firstRun.get(), R.id.List_WifI);
        assertEquals(2, rows.getAdapter().getCount());
        // A later scan adds a third network, and waitFor polls until the open list shows it, so
        // the list must refresh from new scans by itself.
        scanFinds("Home", "DoorBoard", "Cafe");
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Row 0 is the saved Home network, so the click starts MainActivity with Key set to true,
        // enables the saved id and opens no password dialog.
        shadowOf(rows).performItemClick(0);
        assertTrue(nextStarted(firstRun.get(), MainActivity.class).getBooleanExtra("Key", false));
        assertEquals("\"Home\"", WifiHandler.getSSID());
        assertEquals(homeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertNull(ShadowDialog.getLatestDialog());
        firstRun.destroy();

        ActivityController<WifiListActivity> change = Robolectric.buildActivity(WifiListActivity.class,
                new Intent(app, WifiListActivity.class).putExtra("isChangeWifi", true)).setup();
        shadowOf(list(change.get(), R.id.List_WifI)).performItemClick(1);
        Dialog password = ShadowDialog.getLatestDialog();
        // The scan list changes order while the dialog is open
        scanFinds("Cafe", "Home", "DoorBoard");
        // Row 1 was DoorBoard, which has no saved configuration, so a password dialog opened.
        // After the reorder row 1 reads Home, yet the connect below must still join DoorBoard with
        // the typed password and then finish the activity.
        waitFor(() -> "Home".equals(list(change.get(), R.id.List_WifI).getAdapter().getItem(1)));
        ((TextView) password.findViewById(R.id.ET_WiFiPassword)).setText("12345678");
        password.findViewById(R.id.Btn_WiFiConnect).performClick();
        assertTrue(change.get().isFinishing());
        assertEquals("\"DoorBoard\"", WifiHandler.getSSID());
        assertEquals("12345678", WifiHandler.getPass());
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(WifiHandler.getNetId()));
        change.destroy();
    }

    /**
     * Runs without the allowLocation grant. The first launch requests location with
     * Utils.PERMISSION_CODE, a result with another code is ignored, and a denial shows one of two
     * outcomes depending on the rationale flag.
     */
    @Test
    public void withoutLocationTheAppAsksAndADenialShowsItsDialogs() {
        ActivityController<WifiListActivity> controller = Robolectric.buildActivity(WifiListActivity.class).setup();
        WifiListActivity wifi = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(wifi).getLastRequestedPermission();
        assertEquals(Utils.PERMISSION_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Takes one started intent, if any, off the shadow's queue so the next read returns the
        // settings intent.
        shadowOf(wifi).getNextStartedActivity();

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With any other request code, handlePermissionResult returns false and no dialog appears.
        assertFalse(Utils.handlePermissionResult(wifi, Utils.PERMISSION_CODE + 1, request.requestedPermissions, denied));
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Robolectric reports no rationale by default. In that case the denial shows an
        // AlertDialog whose positive button opens this app's details page in system settings.
        wifi.onRequestPermissionsResult(Utils.PERMISSION_CODE, request.requestedPermissions, denied);
        idle();
        AlertDialog forever = (AlertDialog) ShadowDialog.getLatestDialog();
        forever.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(wifi).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // With the rationale flag set, the same denial is followed by a confirm step, after which
        // the activity must be finishing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        wifi.onRequestPermissionsResult(Utils.PERMISSION_CODE, request.requestedPermissions, denied);
        confirm();
        assertTrue(wifi.isFinishing());
        controller.destroy();

        // The rationale flag is still set, so a fresh launch requests nothing until confirm runs
        // and only then asks with PERMISSION_CODE. The granted results that follow must start a
        // scan that fills the list.
        ActivityController<WifiListActivity> again = Robolectric.buildActivity(WifiListActivity.class).setup();
        idle();
        assertNull(shadowOf(again.get()).getLastRequestedPermission());
        confirm();
        assertEquals(Utils.PERMISSION_CODE, shadowOf(again.get()).getLastRequestedPermission().requestCode);
        allowLocation();
        scanFinds("DoorBoard");
        again.get().onRequestPermissionsResult(Utils.PERMISSION_CODE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list(again.get(), R.id.List_WifI).getAdapter().getCount() == 1);
        again.destroy();
    }

    /**
     * Location permission is granted but GPS is off and the scan is empty. The real-time pause and
     * idle after the first prompt give a repeated check time to post a second one, which the count
     * of exactly one shown dialog would catch.
     */
    @Test
    public void withLocationOffThePromptShowsOnce() throws InterruptedException {
        allowLocation();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        scanFinds();
        ActivityController<WifiListActivity> controller = Robolectric.buildActivity(WifiListActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Thread.sleep(600);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.destroy();
    }

    @Test
    public void thePasscodeLockTurnsOnChangesAndTurnsOff() {
        SettingsActivity settings = launch(SettingsActivity.class);
        shadowOf(list(settings, R.id.Settings_List)).performItemClick(2);
        PassProtectActivity protect = launch(PassProtectActivity.class, nextStarted(settings, PassProtectActivity.class));
        assertFalse(protect.findViewById(R.id.Btn_ChangePassCode).isEnabled());
        click(protect, R.id.Btn_Txt);
        VerifyPasscodeActivity verify = launch(VerifyPasscodeActivity.class, nextStarted(protect, VerifyPasscodeActivity.class));
        assertEquals(verify.getString(R.string.Txt_PassProtect_EnterAPasscode), text(verify, R.id.Txt_Status));
        type(verify, R.id.ET_Pass, "1234");
        assertEquals(verify.getString(R.string.Txt_PassProtect_ReEnterPasscode), text(verify, R.id.Txt_Status));
        // A mismatched second entry raises an error toast and stores nothing, but the first code
        // is kept. Typing 1234 once more completes the confirmation, finishes the screen and
        // stores it.
        type(verify, R.id.ET_Pass, "4321");
        waitForToast(verify, R.string.Txt_Error_Passcode);
        assertEquals("", new Info(app).getPasscodeLock());
        type(verify, R.id.ET_Pass, "1234");
        assertTrue(verify.isFinishing());
        assertEquals("1234", new Info(app).getPasscodeLock());

        PassProtectActivity shown = launch(PassProtectActivity.class);
        assertTrue(((CheckBox) shown.findViewById(R.id.Sw_PassCodeLock)).isChecked());
        click(shown, R.id.Btn_ChangePassCode);
        VerifyPasscodeActivity change = launch(VerifyPasscodeActivity.class, nextStarted(shown, VerifyPasscodeActivity.class));
        // With a code stored, the change button opens the verify screen asking for a new code, and
        // two equal entries replace 1234 with 5678.
        assertEquals(change.getString(R.string.Txt_PassProtect_EnterNewPasscode), text(change, R.id.Txt_Status));
        type(change, R.id.ET_Pass, "5678");
        type(change, R.id.ET_Pass, "5678");
        assertEquals("5678", new Info(app).getPasscodeLock());

        // Turning the lock off on the still-open screen clears the code at once, with no verify
        // screen, and disables the change button again.
        click(shown, R.id.Btn_Txt);
        assertEquals("", new Info(app).getPasscodeLock());
        assertFalse(shown.findViewById(R.id.Btn_ChangePassCode).isEnabled());
    }

    @Test
    public void theKeypadOpensMainForTheRightPasscode() {
        new Info(app).setPasscodeLock("1234");
        CheckPasscodeActivity check = launch(CheckPasscodeActivity.class);
        // After 1, 2, 5 and R, the second field still shows a mask and the third is empty, so R
        // removed only the last digit. C then empties the first field too.
        for (int id : new int[]{R.id.Btn_1, R.id.Btn_2, R.id.Btn_5, R.id.Btn_R})
            click(check, id);
        assertEquals("*", text(check, R.id.Txt_Pass2));
        assertEquals("", text(check, R.id.Txt_Pass3));
        click(check, R.id.Btn_C);
        assertEquals("", text(check, R.id.Txt_Pass1));
        // A wrong four-digit code shows an error toast, empties the first field and starts
        // nothing. The right code starts MainActivity.
        for (int id : new int[]{R.id.Btn_1, R.id.Btn_2, R.id.Btn_3, R.id.Btn_9})
            click(check, id);
        waitForToast(check, R.string.Txt_Error_EnterPasscode);
        assertEquals("", text(check, R.id.Txt_Pass1));
        assertNull(shadowOf(check).getNextStartedActivity());
        for (int id : new int[]{R.id.Btn_1, R.id.Btn_2, R.id.Btn_3, R.id.Btn_4})
            click(check, id);
        assertTrue(nextStarted(check, MainActivity.class).getBooleanExtra(CheckPasscodeActivity.Key, false));
    }

    /**
     * Menu row 0 opens settings, settings row 1 opens a dialog, and its row 1 picks the theme.
     * That restarts SettingsActivity, whose windowBackground must resolve to Dark_Background.
     * Pausing and resuming the hand-built main screen must then make it start a new MainActivity.
     */
    @Test
    public void aNewThemeRebuildsSettingsAndOnReturnTheMainScreen() {
        joinBoardNetwork();
        logIn("user", "pass", AccountType.User);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(main.get());
        SettingsActivity settings = openFromMenu(main.get(), 0, SettingsActivity.class);
        shadowOf(list(settings, R.id.Settings_List)).performItemClick(1);
        shadowOf(dialogList()).performItemClick(1);
        SettingsActivity dark = launch(SettingsActivity.class, nextStarted(settings, SettingsActivity.class));
        TypedValue background = new TypedValue();
        dark.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.color.Dark_Background, background.resourceId);
        main.pause().resume();
        nextStarted(main.get(), MainActivity.class);
    }

    @Test
    public void languagesSwitchFromLoginAndFromSettings() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.Btn_fa);
        LoginActivity persian = launch(LoginActivity.class, nextStarted(login, LoginActivity.class));
        assertEquals("ورود", text(persian, R.id.Btn_Login));
        assertEquals(Resource.LanguageType.Persian, new Info(app).getLanguageType());

        SettingsActivity settings = launch(SettingsActivity.class);
        shadowOf(list(settings, R.id.Settings_List)).performItemClick(0);
        // Settings row 0 opens the language dialog, and its row 0 switches back to English, so the
        // first settings row reads Language again.
        shadowOf(dialogList()).performItemClick(0);
        SettingsActivity english = launch(SettingsActivity.class, nextStarted(settings, SettingsActivity.class));
        assertEquals("Language", list(english, R.id.Settings_List).getAdapter().getItem(0));
    }

    /**
     * The help list's length depends on the logged-in account type: 4 pages for an Admin, 1 for a
     * User and 6 for the MasterAdmin. logIn switches the account between launches.
     */
    @Test
    public void helpListsThePagesOfTheAccountTypeAndShowsOne() {
        joinBoardNetwork();
        HelpActivity help = openFromMenu(mainAs("adm", "adm1", AccountType.Admin), 4, HelpActivity.class);
        ListView pages = list(help, R.id.List);
        assertEquals(4, pages.getAdapter().getCount());
        // Admin page 3 shows the backup text, the backup image as the view's background and the
        // help frame as its drawable, drawn over that background.
        shadowOf(pages).performItemClick(3);
        ShowHelpActivity page = launch(ShowHelpActivity.class, nextStarted(help, ShowHelpActivity.class));
        assertEquals(page.getString(R.string.Txt_Help_Text_Backup), text(page, R.id.Text));
        ImageView image = page.findViewById(R.id.Image);
        assertEquals(R.drawable.image_backup, shadowOf(image.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.help_frame, shadowOf(image.getDrawable()).getCreatedFromResId());

        logIn("user", "pass", AccountType.User);
        assertEquals(1, list(launch(HelpActivity.class), R.id.List).getAdapter().getCount());
        logIn(Master, MasterPass, AccountType.MasterAdmin);
        assertEquals(6, list(launch(HelpActivity.class), R.id.List).getAdapter().getCount());
    }

    /**
     * The first three About rows open their web addresses with ACTION_VIEW. The fourth opens the
     * dialler on the PhoneNumber string resource.
     */
    @Test
    public void aboutOpensTheLinksAndTheDialler() {
        logIn("user", "pass", AccountType.User);
        SettingsActivity settings = launch(SettingsActivity.class);
        shadowOf(list(settings, R.id.Settings_List)).performItemClick(3);
        AboutActivity about = launch(AboutActivity.class, nextStarted(settings, AboutActivity.class));
        ListView rows = list(about, R.id.About_List);
        String[] expected = {"http://www.company.example/", "https://www.instagram.com/example.company/", "https://www.facebook.com/examplecompany"};
        for (int row = 0; row < 3; row++) {
            shadowOf(rows).performItemClick(row);
            Intent browser = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(expected[row], browser.getDataString());
        }
        shadowOf(rows).performItemClick(3);
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + about.getString(R.string.PhoneNumber), dial.getDataString());
    }

    @Test
    public void customEditTextFiltersAndWarnsOncePerReach() {
        LoginActivity login = launch(LoginActivity.class);
        CustomEditText name = login.findViewById(R.id.ET_Name);
        // The login name field cuts ten characters to seven, shows a toast naming the limit and
        // sets the compound drawable at index 2, the right-hand one. Shorter text removes that
        // icon.
        name.setText("abcdefghij");
        assertEquals("abcdefg", name.getText().toString());
        waitForToast(login, R.string.Txt_Error_MaxUsernameLength);
        assertNotNull(name.getCompoundDrawables()[2]);
        name.setText("abc");
        assertNull(name.getCompoundDrawables()[2]);

        int[] reached = new int[1];
        CustomEditText field = new CustomEditText(login, null);
        field.setLoginFilterEnabled(true);
        field.setMaxLength(5);
        field.setOnMaxReach(() -> reached[0]++);
        field.setText("a b-c_12");
        assertEquals("abc", field.getText().toString());
        // With the login filter on and a limit of 5, "a b-c_12" came out as "abc". After "abc_2"
        // the callback has run once in total. Text below the limit ("ab") and then text at it
        // ("abcde") make it run a second time.
        field.setText("abc_2");
        assertEquals(1, reached[0]);
        field.setText("ab");
        field.setText("abcde");
        assertEquals(2, reached[0]);
    }
}
