package com.mivador.niraesp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesOnToWifiList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.MaxSplashTime));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity went on to " + next.getComponent().getShortClassName());
        assertEquals(WifiListActivity.class.getName(), next.getComponent().getClassName());
    }
}
