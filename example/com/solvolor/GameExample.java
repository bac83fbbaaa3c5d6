/*
 * Runs the notification plug-in the way the game does, under Robolectric. It creates the Unity
 * activity, then schedules two one-off notifications and the three-day reminder through
 * AlarmReceiver. It prints the armed alarms and fires only those already due. Finally it prints
 * the posted notifications and the badge counter kept in the plug-in's preferences.
 */
package com.solvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;

/**
 * The game's part, under Robolectric as Android: the Unity activity starts, the game's scripts call
 * the plug-in, and Android fires the alarm that is due. Run it with
 * mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        // setup() runs onCreate, which stores the activity in UnityPlayer.currentActivity; the
        // calls below that pass a null activity depend on that.
        Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

        // A delay of 0 minutes makes this alarm due at once, so the loop below fires it.
        AlarmReceiver.setNotification(1, "Energy refilled", "Your lives are full again!", 0, activity);
        // With a null activity the plug-in falls back to UnityPlayer.currentActivity. This alarm
        // is set 60 minutes ahead, so it is listed but not fired.
        AlarmReceiver.setNotification(2, "Daily chest", "A new chest is waiting.", 60, (Activity) null);
        AlarmReceiver.setNotificationWithThreeDayRepetition("We miss you", "Come back and play!", (Activity) null);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("Alarms armed:");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("  id " + shadowOf(alarm.operation).getRequestCode() + " at " + new Date(alarm.getTriggerAtMs()));
        }

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only alarms whose trigger time has passed are fired, which here is id 1. The daily
            // chest and the reminder three days ahead stay pending.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
        }
        // fireAlarm only queues the broadcast. Idling the main looper delivers it to the receiver
        // before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("Notifications posted:");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("  id " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Each fired one-off notification raises this counter, so after id 1 it reads 1.
        System.out.println("Badge count: " + activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("MyBadgeCounter", 0));
    }
}
