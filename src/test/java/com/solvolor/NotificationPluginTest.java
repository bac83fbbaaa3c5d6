/*
 * Checks AlarmReceiver and AlarmBootReceiver against Robolectric's shadow alarm and notification
 * managers and the plug-in's "MyPrefs" store. Helpers find an armed alarm by the request code of
 * its PendingIntent, which is the notification id. Other helpers fire an alarm and drain the main
 * looper, simulate a reboot, and read back the stored id list. All fields share one application,
 * and UnityPlayer.currentActivity is static, so it is cleared after each test.
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Keys the plug-in writes include IDS_size and IDS_<index> for the id list, MyTitle<id>,
     * MyContent<id>, MyCalendar<id> and MyBadgeCounter.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @After
    public void forgetUnityActivity() {
        // Creating a UnityPlayerNativeActivity sets this static field. Without the reset, a later
        // test's null-activity call would find an activity left over from an earlier test.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Returns null when no alarm with that id is armed; the assertNull checks rely on this.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) return alarm;
        }
        return null;
    }

    private void fire(int id) {
        alarms.fireAlarm(alarm(id));
        // The fired broadcast reaches the receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reboot loses every armed alarm; then Android sends BOOT_COMPLETED to the application. */
    private void reboot() {
        // Both the AlarmManager entry and the PendingIntent itself are cancelled. After this, the
        // boot receiver can only re-arm from what it stored in the preferences.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            alarm.operation.cancel();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String listedIds() {
        StringBuilder ids = new StringBuilder();
        // The list is stored as a size plus one entry per index. For example, ids 3 and 4 give "3
        // 4", an empty list gives "", and a missing entry shows -1.
        for (int i = 0; i < prefs.getInt("IDS_size", 0); i++) ids.append(prefs.getInt("IDS_" + i, -1)).append(' ');
        return ids.toString().trim();
    }

    private static Calendar at(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    private void assertPosted(int id, String title, String text) {
        Notification n = shadowOf(notifications).getNotification(id);
        assertNotNull("notification " + id, n);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        // The text extra is a CharSequence, so it is converted to a String before comparing.
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void setNotificationArmsExactAlarmAndRecordsIt() {
        long before = System.currentTimeMillis();
        AlarmReceiver.setNotification(7, "Energy", "Full again", 90, app);

        long trigger = alarm(7).getTriggerAtMs();
        // The trigger must fall 90 × 60,000 = 5,400,000 ms after the call. The bounds use the time
        // before and after the call because the clock moves during it.
        assertTrue(trigger >= before + 90 * 60_000L && trigger <= System.currentTimeMillis() + 90 * 60_000L);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(7).getType());
        assertEquals("7", listedIds());
        assertEquals("Energy", prefs.getString("MyTitle7", null));
        assertEquals("Full again", prefs.getString("MyContent7", null));
        // Boot re-arms from this stored time, so it has to equal the armed trigger.
        assertEquals(trigger, prefs.getLong("MyCalendar7", 0));
    }

    @Test
    public void nullActivityFallsBackToUnityActivityAndWithoutOneDoesNothing() {
        AlarmReceiver.setNotification(1, "T", "C", 5, (Activity) null);
        AlarmReceiver.setNotificationWithThreeDayRepetition("T", "C", (Activity) null);
        // There is no activity yet and none is given, so nothing is armed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AlarmReceiver.setNotification(1, "T", "C", 5, (Activity) null);
        assertNotNull(alarm(1));
        assertEquals("1", listedIds());
    }

    @Test
    public void settingAnIdAgainReplacesItsAlarmAndKeepsItListedOnce() {
        AlarmReceiver.setNotification(3, "T", "C", 10, app);
        AlarmReceiver.setNotification(4, "T", "C", 10, app);
        AlarmReceiver.setNotification(3, "New", "C", 30, app);

        // Reusing id 3 replaces its alarm, because the request code matches, rather than adding a
        // third one.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(prefs.getLong("MyCalendar3", 0), alarm(3).getTriggerAtMs());
        // The id keeps its first position and appears once.
        assertEquals("3 4", listedIds());
        assertEquals("New", prefs.getString("MyTitle3", null));
    }

    @Test
    public void repeatingReminderIsId0At1930ThreeDaysAheadAndNeedsContent() {
        AlarmReceiver.setNotificationWithThreeDayRepetition("T", null, app);
        // Content null means nothing is armed or listed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", listedIds());

        AlarmReceiver.setNotificationWithThreeDayRepetition("Come back", "Three days", app);
        Calendar trigger = at(alarm(0).getTriggerAtMs());
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(expected.get(Calendar.YEAR), trigger.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        // The trigger is three days from today at 19:30, whatever the current time of day.
        assertEquals(19, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        assertEquals("0", listedIds());
        assertEquals(trigger.getTimeInMillis(), prefs.getLong("MyCalendar0", 0));
    }

    @Test
    public void cancelledNotificationStaysCancelledAfterBoot() {
        AlarmReceiver.setNotification(3, "T", "C", 10, app);
        AlarmReceiver.CancelNotification(3, app);
        assertNull(alarm(3));
        // Cancelling removes both the alarm and the list entry, so a boot has nothing to restore.
        assertEquals("", listedIds());

        reboot();
        assertNull(alarm(3));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void firedAlarmPostsStoredTextAndRaisesBadge() {
        AlarmReceiver.setNotification(4, "Chest", "Open it", 1, app);
        // The one-minute alarm is fired directly instead of waiting for it.
        fire(4);

        assertPosted(4, "Chest", "Open it");
        Notification n = shadowOf(notifications).getNotification(4);
        assertEquals("com.solvolor_id", n.getChannelId());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("", listedIds());
        // A fired one-off drops from the id list and adds 1 to the badge.
        assertEquals(1, prefs.getInt("MyBadgeCounter", 0));
    }

    @Test
    public void cancelBadgeResetsCounter() {
        // The counter is set to 3 so the reset to 0 is visible.
        prefs.edit().putInt("MyBadgeCounter", 3).apply();
        AlarmReceiver.cancelBadge(Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get());
        assertEquals(0, prefs.getInt("MyBadgeCounter", -1));
    }

    @Test
    public void alarmIntentWithoutIdIsIgnoredAndMissingTextGetsDefaults() {
        AlarmReceiver.setNotification(2, "T", "C", 10, app);
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast has no ID extra, so nothing is posted and the id list keeps 2.
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("2", listedIds());

        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("ID", 9));
        shadowOf(Looper.getMainLooper()).idle();
        // Id 9 was never set, so no text is stored for it and the default title and content
        // appear.
        assertPosted(9, "NotificationTitle", "NotificationContent");
    }

    @Test
    public void firedReminderRearmsItselfWithoutBadge() {
        AlarmReceiver.setNotificationWithThreeDayRepetition("Come back", "Three days", app);
        fire(0);

        assertPosted(0, "Come back", "Three days");
        assertNotNull(alarm(0));
        assertEquals("0", listedIds());
        // Unlike one-off notifications, the reminder stays armed and listed and leaves the badge
        // at 0.
        assertEquals(0, prefs.getInt("MyBadgeCounter", 0));
    }

    @Test
    public void bootRearmsFutureAlarmsAndPostsOverdueOnes() {
        AlarmReceiver.setNotification(1, "Later", "C", 60, app);
        // A delay of -5 minutes leaves this alarm already overdue when the reboot happens.
        AlarmReceiver.setNotification(2, "Missed", "While off", -5, app);
        long stored = prefs.getLong("MyCalendar1", 0);

        reboot();
        // Future alarms are re-armed at their stored time, while the overdue one is posted instead
        // of armed.
        assertEquals(stored, alarm(1).getTriggerAtMs());
        assertNull(alarm(2));
        assertPosted(2, "Missed", "While off");
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("1", listedIds());
        assertEquals(1, prefs.getInt("MyBadgeCounter", 0));
    }

    @Test
    public void overdueReminderPostedAtBootIsArmedAgainAtEveryLaterBoot() {
        AlarmReceiver.setNotificationWithThreeDayRepetition("Come back", "Three days", app);
        // The stored time is moved an hour into the past so that the boot sees the reminder as
        // overdue.
        long stored = System.currentTimeMillis() - 3_600_000L;
        prefs.edit().putLong("MyCalendar0", stored).apply();

        reboot();
        assertPosted(0, "Come back", "Three days");
        Calendar expected = at(stored);
        expected.set(Calendar.HOUR_OF_DAY, 19);
        expected.set(Calendar.MINUTE, 30);
        // The next trigger is the stored time's day at 19:30, moved three days ahead. For example,
        // a time stored at 10:00 on day D becomes day D+3 at 19:30.
        expected.add(Calendar.DAY_OF_YEAR, 3);
        assertEquals(expected.getTimeInMillis(), alarm(0).getTriggerAtMs());
        assertEquals(0, prefs.getInt("MyBadgeCounter", 0));

        reboot();
        // At the second boot that time is still ahead, so the reminder is armed at the same
        // instant and stays listed once.
        assertEquals(expected.getTimeInMillis(), alarm(0).getTriggerAtMs());
        assertEquals("0", listedIds());
    }

    /** The application context, reporting the game's own sound res/raw/notification. */
    private Context withSound() {
        Resources res = app.getResources();
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                // Only getIdentifier is overridden. Any "raw" lookup returns a fixed identifier,
                // and other lookups go to the real resources.
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return "raw".equals(type) ? 0x7f0b0001 : super.getIdentifier(name, type, pkg);
                    }
                };
            }
        };
    }

    private Uri channelSound() {
        return notifications.getNotificationChannel("com.solvolor_id").getSound();
    }

    @Test
    public void gamesOwnSoundIsTheChannelSoundWhenAnAlarmFires() {
        // The receiver is called directly with the wrapping context, so its sound lookup goes
        // through the overridden resources.
        new AlarmReceiver().onReceive(withSound(), new Intent().putExtra("ID", 5));
        // The expected channel sound is an android.resource URI built from the package name and
        // that fixed identifier.
        assertEquals(Uri.parse("android.resource://com.solvolor/" + 0x7f0b0001), channelSound());
    }

    @Test
    public void gamesOwnSoundIsTheChannelSoundAtBoot() {
        AlarmReceiver.setNotification(2, "Missed", "While off", -5, app);
        // Id 2 is overdue, so the boot receiver posts it and sets up the channel through the
        // wrapping context.
        new AlarmBootReceiver().onReceive(withSound(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Uri.parse("android.resource://com.solvolor/" + 0x7f0b0001), channelSound());
    }
}
