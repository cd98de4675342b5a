/*
 * Launch screen that switches Wi-Fi on, starts the server connection and then routes to the first
 * real screen. startInit registers Wi-Fi callbacks that connect or disconnect NetworkHandler as
 * the network comes and goes. It then waits 1 second if the connection is already up, or 3 seconds
 * otherwise, before running runnable. The runnable picks, in order, the Wi-Fi list, the login
 * screen, the passcode check or the main screen, and finishes the splash in every case.
 */
package com.mivador.niraesp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity
{
    public static final String Tag = "Flasher_Debug";
    /**
     * Delays in milliseconds: the shorter one is used when the server connection is already up,
     * the longer one when it is not.
     */
    public static final int MinSplashTime = 1000;
    public static final int MaxSplashTime = 3000;

    // Class Values
    Handler handler;
    Info info;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        info = new Info(this);
        Utils.checkLanguage(this);
        Utils.checkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        startInit();
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so wifiEvents and
     * runnable already exist when startInit uses them.
     */
    WifiHandler.WifiEvents wifiEvents = new WifiHandler.WifiEvents()
    {
        @Override
        public void onWifiChange()
        {
        }

        @Override
        public void onWifiConnect()
        {
        }

        @Override
        public void onWifiDisconnect()
        {
        }

        @Override
        public void onNetworkConnect()
        {
            if (!NetworkHandler.isConnected())
                NetworkHandler.Connect();
        }

        @Override
        public void onNetworkDisconnect()
        {
            if (NetworkHandler.isConnected())
                NetworkHandler.Disconnect();
        }

        @Override
        public void needPermission()
        {
        }

        @Override
        public void onAvailableScanResult()
        {
        }
    };

    private void startInit()
    {
        WifiHandler.Init(this, wifiEvents);

        // Wi-Fi is switched on, if it is off, before the connection is checked.
        if (!WifiHandler.isWifiEnable())
            WifiHandler.setWifiEnable(true);

        Utils.checkConnection();

        handler = new Handler();

        // The connection state is read only once here, so if the connection opens during the
        // 3-second wait, the delay is not shortened.
        if (!NetworkHandler.isConnected())
            handler.postDelayed(runnable, MaxSplashTime);
        else
            handler.postDelayed(runnable, MinSplashTime);
    }

    // Leaving the splash before its delay ends drops the pending start of the next screen
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacks(runnable);
    }

    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each check starts one screen and finishes the splash so that back does not return to
            // it, and the first check that matches wins. With an empty SSID, the Wi-Fi list comes
            // first.
            if (WifiHandler.getSSID().equals(""))
            {
                startActivity(new Intent(SplashActivity.this, WifiListActivity.class));
                finish();
                return;
            }

            // Without a saved username, the login screen comes next.
            if (info.getUsername().equals(""))
            {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
                return;
            }

            // A stored passcode sends the user through the passcode check before the main screen.
            if (!info.getPasscodeLock().equals(""))
            {
                startActivity(new Intent(SplashActivity.this, CheckPasscodeActivity.class));
                finish();
                return;
            }

            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };
}
