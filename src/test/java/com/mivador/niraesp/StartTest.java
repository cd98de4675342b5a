/*
 * Checks which screen SplashActivity hands over to as saved state builds up. It goes to the Wi-Fi
 * list on a fresh install, to login once a network is saved, to main once logged in, and to the
 * passcode keypad once a lock is set.
 */
package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestBase {

    /**
     * Advances the main looper by MaxSplashTime so the splash's delayed hand-off runs, then
     * returns the intent it started.
     */
    private Intent start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.MaxSplashTime));
        return shadowOf(splash).getNextStartedActivity();
    }

    private void goesOnTo(Class<? extends Activity> expected) {
        assertEquals(expected.getName(), start().getComponent().getClassName());
    }

    @Test
    public void freshInstallGoesOnToWifiList() {
        Intent next = start();
        System.out.println("SplashActivity went on to " + next.getComponent().getShortClassName());
        assertEquals(WifiListActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Each step keeps the state of the steps before it, so the order of these calls matters.
     */
    @Test
    public void routesBySavedNetworkUserAndPasscode() {
        joinBoardNetwork();
        goesOnTo(LoginActivity.class);
        logIn(Master, MasterPass, AccountType.MasterAdmin);
        goesOnTo(MainActivity.class);
        new Info(app).setPasscodeLock("1234");
        goesOnTo(CheckPasscodeActivity.class);
    }
}
