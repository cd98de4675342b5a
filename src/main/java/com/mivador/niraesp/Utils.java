/*
 * Static helpers that activities call during setup. They request the location permission at
 * runtime and handle the answer, apply the saved theme and language from Info, and step a
 * connection forward through WifiHandler and NetworkHandler. checkPermission starts a request, and
 * handlePermissionResult takes the answer that arrives later under the same PERMISSION_CODE. The
 * theme and language helpers change the activity's configuration, so callers run them before
 * super.onCreate and setContentView, as VerifyPasscodeActivity does.
 */
package com.mivador.niraesp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

public class Utils {
    /**
     * Request code passed to requestPermissions. handlePermissionResult ignores any result whose
     * code differs from it.
     */
    public static int PERMISSION_CODE = 120;
    /**
     * Both location permissions are requested together, but the checks below look only at the
     * first entry, coarse location.
     */
    private static String[] Permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Returns true only when the permission is already held, or on versions before M, where it was
     * granted at install. Otherwise it returns false at once and starts an asynchronous request,
     * either directly or from the positive button of a rationale dialog. The answer reaches the
     * activity's permission callback, which should pass it to handlePermissionResult. The dialog
     * is posted with runOnUiThread, so this method can be called off the UI thread.
     */
    public static boolean checkPermission(final Activity activity) {
        boolean out = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                out = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Permissions[0])) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setTitle(R.string.Txt_Permission_Title_Internet)
                                    .setMessage(R.string.Txt_Permission_Message_Internet)
                                    .setPositiveButton(R.string.Txt_Dialog_Positive, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(activity, Permissions, PERMISSION_CODE);
                                        }
                                    }).create().show();
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(activity, Permissions, PERMISSION_CODE);
                }
            }
        } else {
            out = true;
        }

        return out;
    }

    /**
     * Returns the platform's shouldShowRequestPermissionRationale value for the first permission.
     * handlePermissionResult uses a false value after a denial to offer the settings page.
     */
    public static boolean checkPermissionDenyForever(final Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Permissions[0]);
    }

    /**
     * Returns true only for a result under PERMISSION_CODE whose first grant entry is granted. An
     * empty grantResults array, which the platform gives when the request is interrupted, counts
     * as a denial. Every denial shows a dialog that cannot be cancelled. When no rationale is
     * wanted, the dialog offers the app's settings page or finishing the activity; otherwise its
     * only button finishes the activity.
     */
    public static boolean handlePermissionResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean out = false;

        if (PERMISSION_CODE == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                out = true;
            } else {
                if (!checkPermissionDenyForever(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setTitle(R.string.Txt_Permission_Title_Faild)
                                    .setMessage(activity.getString(R.string.Txt_Permission_Message_Failed) + activity.getString(R.string.Txt_Permission_Message_Manually))
                                    .setPositiveButton(R.string.Txt_Dialog_Positive, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The package: URI opens this app's own details page,
                                            // and NEW_TASK starts settings in a task of its own.
                                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                            myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(myAppSettings);
                                        }
                                    }).setNegativeButton(R.string.Txt_Dialog_Negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                                    .setCancelable(false).create().show();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setTitle(R.string.Txt_Permission_Title_Faild)
                                    .setMessage(R.string.Txt_Permission_Message_Failed).setPositiveButton(R.string.Txt_Dialog_Positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }).setCancelable(false).create().show();
                        }
                    });
                }
            }
        }

        return out;
    }

    /**
     * Applies the dark or light theme for the saved ThemeType and returns that type. Any value
     * other than Dark falls back to light. setTheme only affects views inflated afterwards.
     */
    public static Resource.ThemeType checkTheme(Activity activity) {
        Info info = new Info(activity);
        Resource.ThemeType out = info.getThemeType();

        if (Resource.ThemeType.Dark == out) {
            activity.setTheme(R.style.AppTheme_Dark);
        } else {
            activity.setTheme(R.style.AppTheme_Light);
        }

        return out;
    }

    /**
     * Makes the same choice as checkTheme, using the NoActionBar styles.
     */
    public static Resource.ThemeType checkThemeNoActionBar(Activity activity) {
        Info info = new Info(activity);
        Resource.ThemeType out = info.getThemeType();

        if (Resource.ThemeType.Dark == out) {
            activity.setTheme(R.style.AppTheme_Dark_NoActionBar);
        } else {
            activity.setTheme(R.style.AppTheme_Light_NoActionBar);
        }

        return out;
    }

    /**
     * When the saved language differs from the current default language, switches the process
     * default Locale and the base context's resources to the saved one and returns the new
     * Configuration. Returns null when nothing changed. For example, a default of en with a saved
     * value of fr sets the locale to fr before the activity loads its strings.
     */
    public static Configuration checkLanguage(Activity activity) {
        Info info = new Info(activity);
        Configuration out = null;

        if (!Locale.getDefault().getLanguage().equals(info.getLanguageType().value)) {
            Locale locale = new Locale(info.getLanguageType().value);
            Locale.setDefault(locale);
            out = new Configuration();
            out.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(out, activity.getBaseContext().getResources().getDisplayMetrics());
        }

        return out;
    }

    /**
     * Advances the connection by at most one step per call and returns true only when every step
     * already holds: Wi-Fi on, the stored network connected, an active network up, and
     * NetworkHandler connected. A call that has to enable Wi-Fi, reconnect or start NetworkHandler
     * returns false. When Wi-Fi is on the stored network but no active network is up, the call
     * does nothing and also returns false.
     */
    public static boolean checkConnection() {
        boolean out = false;
        if (!WifiHandler.isWifiEnable()) {
            WifiHandler.setWifiEnable(true);
        } else {
            if (!WifiHandler.isWifiConnected()) {
                WifiHandler.Connect();
            } else {
                if (WifiHandler.isNetworkConnected()) {
                    if (!NetworkHandler.isConnected())
                        NetworkHandler.Connect();
                    else {
                        out = true;
                    }
                }
            }
        }

        return out;
    }

}
