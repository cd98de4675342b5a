/*
 * Checks that each activity launches under a MasterAdmin login on the board network and that its
 * layout contains the listed view ids. Each activity gets the intent extras it reads.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.mivador.niraesp.CommonPackage.MessageType;

import org.junit.Test;

public class ScreensTest extends AppTestBase {

    /**
     * setClass changes the caller's intent to target the activity. A missing view fails with the
     * activity's simple name and the id's resource entry name, so the message shows which view is
     * absent.
     */
    private void opens(Class<? extends Activity> activity, Intent intent, int... ids) {
        Activity shown = launch(activity, intent.setClass(app, activity));
        for (int id : ids)
            assertNotNull(activity.getSimpleName() + " " + app.getResources().getResourceEntryName(id), shown.findViewById(id));
    }

    @Test
    public void everyScreenOpensWithItsViews() {
        joinBoardNetwork();
        logIn(Master, MasterPass, AccountType.MasterAdmin);
        // Splash is given no ids, so it is only checked to launch without throwing.
        opens(SplashActivity.class, new Intent());
        opens(WifiListActivity.class, new Intent().putExtra("isChangeWifi", true), R.id.List_WifI);
        opens(LoginActivity.class, new Intent(), R.id.ET_Name, R.id.ET_Pass, R.id.Btn_fa, R.id.Btn_en, R.id.Btn_Login, R.id.Lbl_ChoseWiFi);
        opens(CheckPasscodeActivity.class, new Intent(), R.id.CheckPassLayout, R.id.Txt_Pass1, R.id.Txt_Pass4, R.id.Btn_0, R.id.Btn_9, R.id.Btn_R, R.id.Btn_C);
        opens(MainActivity.class, new Intent(), R.id.Main_DrawerLayout, R.id.Main_MenuList, R.id.Main_ImageButton, R.id.Btn_Swipe,
                R.id.Loading_Gif, R.id.Loading_Image, R.id.Loading_TextConnecting, R.id.Loading_TextDisconnected, R.id.Loading_RefreshBtn);
        // The editor is given the EditAdmin message type as its numeric value, along with the
        // master account's own name and password.
        opens(EditorActivity.class, new Intent().putExtra("MessageType", MessageType.EditAdmin.value).putExtra("Name", Master).putExtra("Pass", MasterPass),
                R.id.ET_Name, R.id.ET_Pass, R.id.ET_Desc, R.id.Btn_Cancel, R.id.Btn_Apply, R.id.Btn_Remove, R.id.Loading_Gif);
        opens(ManageActivity.class, new Intent().putExtra("MessageType", MessageType.ManageUser.value),
                R.id.Main_ManageActivity, R.id.ManageList, R.id.Btn_Add, R.id.Loading_RefreshBtn);
        opens(SettingsActivity.class, new Intent(), R.id.Settings_List);
        opens(PassProtectActivity.class, new Intent(), R.id.Sw_PassCodeLock, R.id.Btn_Txt, R.id.Btn_ChangePassCode);
        opens(VerifyPasscodeActivity.class, new Intent().putExtra(VerifyPasscodeActivity.Key, VerifyPasscodeActivity.Type_NewPasscode), R.id.Txt_Status, R.id.ET_Pass);
        opens(AboutActivity.class, new Intent(), R.id.About_List);
        opens(HelpActivity.class, new Intent(), R.id.List);
        opens(ShowHelpActivity.class, new Intent().putExtra("Page", 0).putExtra("Title", "Help"), R.id.Image, R.id.Text);
    }
}
