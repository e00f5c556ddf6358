/*
 * Tests the background update chain. A boot broadcast starts the update service, which schedules a
 * repeating alarm aimed at the update receiver. That receiver, run against the stub server,
 * records newer news and contacts archives while holding a wake lock.
 */
package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    @Test
    public void bootSchedulesTheCheckWhichMarksNewArchives() {
        Context app = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 21600000 ms is 6 hours between checks.
        assertEquals(21600000, alarm.getIntervalMs());
        assertEquals(UpdateController.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Seeds the cached archive URLs as version 1, so the stub's version 2 counts as new.
        Support.prefs().edit().putString("newscache", "http://catalog.example/phones/news-1.zip")
                .putString("contactscache", "http://catalog.example/phones/contacts-1.zip").commit();
        StubServer.start();
        try {
            new UpdateController().onReceive(app, new Intent());
            // The wake lock is held while the check runs and is released only after it finishes,
            // once the update flag is set.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(Support.waitFor(() -> Support.prefs().getBoolean("update", false)));
            assertTrue(Support.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
        } finally {
            StubServer.stop();
        }
        // The newer URLs land in newsar and contsar, not in the cache keys; downloading them is
        // left to the refresh button.
        assertEquals("http://catalog.example/phones/news-2.zip", Support.prefs().getString("newsar", ""));
        assertEquals("http://catalog.example/phones/contacts-2.zip", Support.prefs().getString("contsar", ""));
    }
}
