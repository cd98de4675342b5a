/*
 * Runs the login screen: it wires Wi-Fi and server connection callbacks, sends the typed name and
 * password, and acts on the server's answer. onCreate passes the wifiEvents and networkEvents
 * fields to WifiHandler.Init and NetworkHandler.Init; when Wi-Fi reports a network, NetworkHandler
 * connects. Tapping Login stores the credentials in NetworkHandler and sends the login. The reply
 * comes back through onReceivePacket, which on success saves the name, password and role in Info
 * and opens MainActivity. The two flag buttons switch the app locale, save it and restart this
 * activity, and the Wi-Fi label leads to WifiListActivity.
 */
package com.mivador.niraesp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.niraesp.CommonPackage.AnswerPacket;
import com.mivador.niraesp.CommonPackage.AnswerType;
import com.mivador.niraesp.CustomViews.CustomEditText;

import java.io.IOException;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    CustomEditText ET_Name,ET_Pass;
    TextView Btn_Wifi;
    ImageView[] Language=new ImageView[2];
    Button Login;
    ActionBar actionBar;
    Info info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The language and theme helpers run before super.onCreate and setContentView, so what
        // they apply is in place when the layout is inflated.
        info=new Info(this);
        Utils.checkLanguage(this);
        Utils.checkTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // wifiEvents and networkEvents are field initializers, so they already exist when onCreate
        // passes them here.
        WifiHandler.Init(this,wifiEvents);
        NetworkHandler.Init(networkEvents);
        Utils.checkConnection();

        ET_Name=findViewById(R.id.ET_Name);
        ET_Pass=findViewById(R.id.ET_Pass);
        // Keeps both fields left-to-right even when the Persian locale gives the layout a
        // right-to-left direction.
        ViewCompat.setLayoutDirection(ET_Name,ViewCompat.LAYOUT_DIRECTION_LTR);
        ViewCompat.setLayoutDirection(ET_Pass,ViewCompat.LAYOUT_DIRECTION_LTR);
        ET_Name.setOnMaxReach(OnMaxUsername);
        ET_Name.setBackgroundColor(getResources().getColor(R.color.Login_ETBackground));
        ET_Name.setTextColor(getResources().getColor(R.color.Login_ETTextColor));
        ET_Pass.setOnMaxReach(OnMaxPassword);
        ET_Pass.setBackgroundColor(getResources().getColor(R.color.Login_ETBackground));
        ET_Pass.setTextColor(getResources().getColor(R.color.Login_ETTextColor));
        // Limits are 7 and 8 characters; reaching them fires OnMaxUsername or OnMaxPassword, which
        // show a toast only when that field's warning is enabled.
        ET_Name.setMaxLength(7);
        ET_Pass.setMaxLength(8);
        ET_Name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The password variation masks the typed text; the name field turns off suggestions.
        ET_Pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Language[0]=findViewById(R.id.Btn_fa);
        Language[1]=findViewById(R.id.Btn_en);
        Login=findViewById(R.id.Btn_Login);
        Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is sent only when checkConnection reports a connection; otherwise an
                // error toast is shown and nothing is sent.
                if (Utils.checkConnection()) {
                    // The credentials are kept in NetworkHandler so onReceivePacket can read back
                    // the same values and save them in Info once the server accepts them.
                    NetworkHandler.setUsername(ET_Name.getText().toString());
                    NetworkHandler.setPassword(ET_Pass.getText().toString());
                    NetworkHandler.SendLogin();
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, R.string.Txt_Error_Connection, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        Btn_Wifi=findViewById(R.id.Lbl_ChoseWiFi);
        Btn_Wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears WifiHandler's state before the Wi-Fi list opens, and this screen finishes
                // so it is not left underneath.
                WifiHandler.clear();
                startActivity(new Intent(LoginActivity.this,WifiListActivity.class));
                finish();
            }
        });

        Language[0].setOnClickListener(this);
        Language[1].setOnClickListener(this);


        actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.layout_login_actionbar);
            TextView Title=actionBar.getCustomView().findViewById(R.id.Title);
            Title.setGravity(Gravity.CENTER);
            Title.setText(R.string.app_name);
        }
    }

    @Override
    public void onClick(View v) {
        changeLanguage(v.getId());
    }

    /**
     * Each branch acts only when the tapped language differs from the saved one, so tapping the
     * current language neither saves nor restarts. The new locale is set as the default and pushed
     * into the base context's resources, then saved in Info. The activity then finishes and starts
     * again so its layout and strings reload in that language.
     */
    private void changeLanguage(int id) {
        Configuration config = new Configuration();
        switch (id)
        {
            case R.id.Btn_fa:
                if (info.getLanguageType() != Resource.LanguageType.Persian) {
                    Locale locale = new Locale(Resource.LanguageType.Persian.value);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    info.setLanguage(Resource.LanguageType.Persian);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                        }
                    });
                }
                break;
            case R.id.Btn_en:
                if (info.getLanguageType() != Resource.LanguageType.English){
                    Locale locale = new Locale(Resource.LanguageType.English.value);
                    Locale.setDefault(locale);
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    info.setLanguage(Resource.LanguageType.English);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                        }
                    });
                }
                break;
        }
    }

    NetworkHandler.NetworkEvents networkEvents=new NetworkHandler.NetworkEvents() {
        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onSendingError(IOException ex) {

        }

        @Override
        public void onReceiverError(IOException ex) {

        }

        @Override
        public void onStartReceiverError() {

        }

        @Override
        public void onReceivePacket(byte[] Packet) {

            AnswerPacket answerPacket=new AnswerPacket(Packet);
            if (answerPacket != null) {
                // The three logged-in answers share one branch: the name and password sent with
                // the login are saved, and the answer type picks the stored role.
                switch (answerPacket.answerType){
                    case MasterAdminLoggedin:
                    case AdminLoggedin:
                    case UserLoggedin:
                        info.setLoginInfo(NetworkHandler.getUsername(),NetworkHandler.getPassword());
                        if (answerPacket.answerType==AnswerType.MasterAdminLoggedin)
                            info.setAccountType(AccountType.MasterAdmin);
                        else if (answerPacket.answerType==AnswerType.AdminLoggedin)
                            info.setAccountType(AccountType.Admin);
                        else if (answerPacket.answerType==AnswerType.UserLoggedin)
                            info.setAccountType(AccountType.User);
                        else
                            info.setAccountType(AccountType.Unknown);
                        // The screen change and toast are posted through runOnUiThread;
                        // MainActivity gets the same Key extra set to true that
                        // CheckPasscodeActivity sets after a correct passcode.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent x=new Intent(LoginActivity.this,MainActivity.class);
                                x.putExtra(CheckPasscodeActivity.Key,true);
                                startActivity(x);
                                Toast.makeText(LoginActivity.this, R.string.Txt_Login_LoggedIn, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        break;
                    case Failed:
                        // Of the error types, only UserNameWrong gives feedback here; other errors
                        // and other answer types are ignored.
                        switch (answerPacket.errorType){
                            case UserNameWrong:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, R.string.Txt_Error_UserPass, Toast.LENGTH_SHORT).show();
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

        @Override
        public void onConnectingError(IOException ex) {

        }

        @Override
        public void onDisconnectingError(IOException ex) {

        }
    };

    WifiHandler.WifiEvents wifiEvents = new WifiHandler.WifiEvents() {
        @Override
        public void onWifiChange() {

        }

        @Override
        public void onWifiConnect() {

        }

        @Override
        public void onWifiDisconnect() {

        }

        @Override
        public void onNetworkConnect() {
            // The isConnected guards keep a repeated network event from opening a second
            // connection or closing one that is already closed.
            if (!NetworkHandler.isConnected())
                NetworkHandler.Connect();
        }

        @Override
        public void onNetworkDisconnect() {
            if (NetworkHandler.isConnected())
                NetworkHandler.Disconnect();
        }

        @Override
        public void onAvailableScanResult() {

        }

        @Override
        public void needPermission() {

        }
    };

    /**
     * Both length callbacks post their toast with runOnUiThread, so it is shown on the UI thread
     * whichever thread calls onMaxReach.
     */
    CustomEditText.OnMaxReach OnMaxUsername=new CustomEditText.OnMaxReach() {
        @Override
        public void onMaxReach() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ET_Name.isWarningEnable())
                        Toast.makeText(LoginActivity.this, R.string.Txt_Error_MaxUsernameLength, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    CustomEditText.OnMaxReach OnMaxPassword=new CustomEditText.OnMaxReach() {
        @Override
        public void onMaxReach() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ET_Pass.isWarningEnable())
                        Toast.makeText(LoginActivity.this, R.string.Txt_Error_MaxPasswordLength, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

}
