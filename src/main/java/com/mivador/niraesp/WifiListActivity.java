/*
 * Lists nearby Wi-Fi networks and connects the phone to the one the user picks. onCreate registers
 * wifiEvents with WifiHandler. When permission is already held, it fills the list once and starts
 * a timer that reloads the scan results on the UI thread every 250 ms. The list field and the
 * adapter are refreshed together, so a clicked position indexes the same network. Picking a
 * network with a saved configuration connects at once; otherwise a password dialog asks first.
 * Afterwards the activity either opens MainActivity or, when started with isChangeWifi, just
 * closes.
 */
package com.mivador.niraesp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivador.niraesp.CustomViews.ListAdapter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String Tag = "Flasher_Debug";

    ListAdapter WifiAdapter;
    ListView WifiList;
    Dialog WifiDialog;
    List<ScanResult> list;
    ActionBar actionBar;
    /**
     * Set from the isChangeWifi intent extra. When true, the activity shows a back arrow and
     * closes after connecting instead of opening MainActivity.
     */
    volatile boolean isChangeWifi = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.checkLanguage(this);  //set the language of app
        Utils.checkTheme(this);     //set the theme of app
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi);
        // wifiEvents is a field initializer, so it is already built when it is passed here.
        WifiHandler.Init(this, wifiEvents);
        WifiList = findViewById(R.id.List_WifI);

        WifiAdapter = new ListAdapter(this);
        WifiAdapter.setTextColor(Color.WHITE);
        WifiList.setAdapter(WifiAdapter);
        isChangeWifi = getIntent().getBooleanExtra("isChangeWifi", false); //check for edit only if intent is ChangeWifi.

        WifiList.setOnItemClickListener(this);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setCustomView(R.layout.layout_actionbar);
            ((TextView) actionBar.getCustomView().findViewById(R.id.Title)).setText(R.string.Txt_ChangeWifi);
        }
        if (isChangeWifi) {
            actionBar.setHomeAsUpIndicator(R.drawable.image_back);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        // Without permission the list stays empty, and the timer is started later by
        // onRequestPermissionsResult once Utils.handlePermissionResult returns true.
        if (Utils.checkPermission(this)) {
            list = WifiHandler.getWifiList();
            for (int i = 0; i < list.size(); i++) {
                WifiAdapter.add(list.get(i).SSID, getResId(this, R.attr.Image_Wifi));
            }
            initTimer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (Utils.handlePermissionResult(this, requestCode, permissions, grantResults))
            initTimer();
    }

    TimerTask refreshTask;
    Timer timer;

    /**
     * The TimerTask runs on the Timer's own thread, which is why updateList hands its work to the
     * UI thread. The Timer is not a daemon and runs until onDestroy cancels it.
     */
    private void initTimer() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                updateList();
            }
        };
        timer = new Timer(false);
        // The first run comes after 250 ms, then one run every 250 ms measured from the scheduled
        // start, not from the end of the previous run.
        timer.scheduleAtFixedRate(refreshTask, 250, 250);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the adapter from a fresh scan list on every tick. On Android 6.0 (API 23) and
     * later, an empty or null list leads to a check that GPS location is on.
     */
    private void updateList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiAdapter.clear();
                list = WifiHandler.getWifiList();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        WifiAdapter.add(list.get(i).SSID, getResId(WifiListActivity.this, R.attr.Image_Wifi));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        checkLocation();
                }
            }
        });
    }

    /**
     * Resolves a theme attribute such as R.attr.Image_Wifi to the resource id the current theme
     * points it to, so the icon follows the theme set in onCreate. An attribute of 0 skips the
     * lookup and gives 0.
     */
    public static int getResId(AppCompatActivity mActivity, int Attr) {
        int ResId;
        if (Attr == 0) {
            ResId = 0;
        } else {
            TypedValue typedvalueattr = new TypedValue();
            mActivity.getTheme().resolveAttribute(Attr, typedvalueattr, true);
            ResId = typedvalueattr.resourceId;
        }
        return ResId;
    }

    /**
     * Asks for the password of a network with no saved configuration, then connects with it. The
     * SSID is taken when the dialog opens, since the timer replaces the list while it is open.
     */
    void showLoginWifi(final int postion) {
        final String SSID = list.get(postion).SSID;
        WifiDialog = new Dialog(this);
        WifiDialog.setContentView(R.layout.dialog_wifi);
        WifiDialog.setTitle(SSID);
        final EditText WifiPass = WifiDialog.findViewById(R.id.ET_WiFiPassword);
        Button ok = WifiDialog.findViewById(R.id.Btn_WiFiConnect);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WifiHandler.Connect(SSID, WifiPass.getText().toString());
                WifiDialog.dismiss();
                // On the first-run path, this opens MainActivity with CheckPasscodeActivity.Key
                // set to true and closes this screen. On the change-Wifi path it only closes,
                // returning to the screen that started it.
                if (!isChangeWifi) {
                    Intent x = new Intent(WifiListActivity.this, MainActivity.class);
                    x.putExtra(CheckPasscodeActivity.Key, true);
                    startActivity(x);
                    finish();
                } else {
                    finish();
                }
            }
        });
        Button no = WifiDialog.findViewById(R.id.Btn_WiFiCancel);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiDialog.dismiss();
            }
        });
        WifiDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task and the timer stops the 250 ms refresh, so it no longer posts to a
        // destroyed activity. purge drops the cancelled task from the timer's queue.
        if (refreshTask != null)
            refreshTask.cancel();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    //region Events.
    private WifiHandler.WifiEvents wifiEvents = new WifiHandler.WifiEvents() {
        @Override
        public void onWifiConnect() {
        }

        @Override
        public void onWifiDisconnect() {
        }

        // Opens the NetworkHandler connection when the phone joins a network, but only if it is
        // not open already, so repeated events do not connect twice.
        @Override
        public void onNetworkConnect() {
            if (!NetworkHandler.isConnected())
                NetworkHandler.Connect();
        }

        // Mirror of onNetworkConnect: closes the connection only while it is open.
        @Override
        public void onNetworkDisconnect() {
            if (NetworkHandler.isConnected())
                NetworkHandler.Disconnect();
        }

        @Override
        public void onWifiChange() {

        }


        @Override
        public void onAvailableScanResult() {

        }

        @Override
        public void needPermission() {
            Log.d(Tag, "Need Permission");
        }
    };
    //endregion

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter, which updateList fills from this same list on the UI
        // thread, so it indexes the network the user tapped. A saved configuration for that
        // network skips the password dialog.
        WifiConfiguration config = WifiHandler.getWifiExistingConfig(list.get(position));
        if (config != null) {
            WifiHandler.setConfig(config);

            // Connect is called only when the phone is not on the chosen network already.
            if (!WifiHandler.getWifiConnectionInfo().getSSID().equals(config.SSID))
                WifiHandler.Connect();

            if (!isChangeWifi) {
                Intent x = new Intent(WifiListActivity.this, MainActivity.class);
                x.putExtra(CheckPasscodeActivity.Key, true);
                startActivity(x);
                finish();
            } else {
                finish();
            }
        } else {
            showLoginWifi(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow shown when isChangeWifi is set, just closes the
        // activity.
        finish();
        return true;
    }

    private void checkLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's state decides whether the alert is shown.
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!statusOfGPS) {
            showAlertMessageNoGps();
        }
    }

    /**
     * Keeps the location alert to at most one showing per activity instance, since updateList can
     * call checkLocation every 250 ms while the list is empty. It is never reset.
     */
    private boolean isShowed = false;

    private void showAlertMessageNoGps() {
        if (!isShowed) {
            isShowed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Txt_Location_Title);
            // The dialog cannot be cancelled and has a single button, which opens the system
            // location settings.
            builder.setMessage(R.string.Txt_Location_Message)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
