/*
 * Schedules, cancels and delivers the app's local notifications through static entry points that
 * take either an Activity, falling back to UnityPlayer.currentActivity, or a Context. Scheduling
 * lists the id in "MyPrefs", stores title, content and trigger time under per-id keys, and arms an
 * AlarmManager broadcast back to this receiver. onReceive drops the id from the list and posts the
 * notification from the stored text. For id 0 it then schedules again for 19:30 three days later;
 * for any other id it raises the badge count. AlarmBootReceiver reads the same list and keys to
 * re-arm alarms.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned to the "MyPrefs" store at the start of each method that reads or writes it, so it
     * needs no setup before the first call.
     */
    public static SharedPreferences share;
    public static final String MY_PREFERENCES = "MyPrefs";
    public static final String MY_ID = "ID";
    /**
     * Base name of the id list; the same list AlarmBootReceiver reads to re-arm alarms.
     */
    public static final String MY_IDS = "IDS";
    public static final String MY_TITLE = "MyTitle";
    public static final String MY_CONTENT = "MyContent";
    /**
     * Stores the trigger time in epoch milliseconds, which AlarmBootReceiver compares with the
     * current time.
     */
    public static final String MY_CALENDAR = "MyCalendar";
    /**
     * One counter for all ids, raised on each delivery of a non-zero id and reset by cancelBadge.
     */
    public static final String MY_BADGE_COUNTER = "MyBadgeCounter";

    @SuppressLint("NewApi")
    public static void setNotificationWithThreeDayRepetition(String title, String content, Activity act) {
        // A null activity falls back to the current Unity activity; when that is also null the
        // call returns without scheduling.
        if(act==null) { act=UnityPlayer.currentActivity; }
        if(act==null) return;
        setNotificationWithThreeDayRepetition(title,content,act.getApplicationContext());
    }

    /**
     * Always schedules id 0, and a null content leaves everything unchanged. The trigger is 19:30
     * three days from today: called Monday 10:05:42 it gives Thursday 19:30:42. A null title is
     * stored as removal of the key, so onReceive would then show "NotificationTitle".
     */
    public static void setNotificationWithThreeDayRepetition(String title, String content, Context context) {
        int id = 0;
        if(content!=null) {
            AlarmReceiver.share = context.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
            // Here we are getting the array
            ArrayList<Integer> IDs = loadArray(MY_IDS, share);
            // Here we check if ID is registered or not.
            if(IDs.indexOf(id) != -1)
            {
                // An id already listed has its armed alarm and PendingIntent cancelled before a
                // new one is built.
                CancelNotification(id,context);
            }
            // Here we say that this ID will now be registered
            else
            {
                // Appended at the end; a listed id is not added again, so the list holds it once.
                IDs.add(IDs.size(), id);
            }
            // Here we save the array.
            saveArray(IDs, MY_IDS, share);

            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra(MY_ID, id);
            // Flag 0 returns the existing PendingIntent when one matches, or a new one after
            // CancelNotification cancelled it; request code id keeps alarms for different ids
            // apart.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,alarmIntent, 0);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Hour and minute are replaced, not added, so the time of day is 19:30 whatever the
            // current time, while seconds and milliseconds stay as they were.
            cal.set(Calendar.HOUR_OF_DAY,19);
            cal.set(Calendar.MINUTE,30);
            cal.add(Calendar.DAY_OF_YEAR, 3);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (manager != null) {
                    // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past
                    // fires at once.
                    manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }
            else
            {
                if (manager != null) {
                    manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }

            SharedPreferences.Editor editor = share.edit();
            editor.putString(MY_TITLE+id, title);
            editor.putString(MY_CONTENT+id, content);
            // Written after arming; AlarmBootReceiver uses this value to re-arm the alarm or
            // deliver it at once.
            editor.putLong(MY_CALENDAR+id,cal.getTimeInMillis());
            editor.apply();
        }
    }

    @SuppressLint("NewApi")
    public static void setNotification(int id, String title, String content, int forTimeInMinutes, Activity act) {
        if(act==null) { act=UnityPlayer.currentActivity; }
        if(act==null) return;
        setNotification(id,title,content,forTimeInMinutes,act.getApplicationContext());
    }

    /**
     * Schedules id forTimeInMinutes from now, replacing any alarm already armed for that id, and
     * stores its text and time for onReceive and AlarmBootReceiver. For example, 90 at 10:00 gives
     * 11:30, and 0 or a negative value gives a time already reached. Negative ids are armed but
     * ignored by onReceive, and id 0 is re-armed every three days after it fires. A null context
     * does nothing.
     */
    public static void setNotification(int id, String title, String content, int forTimeInMinutes, Context context) {
        if(context != null) {
            AlarmReceiver.share = context.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
            // Here we are getting the array
            ArrayList<Integer> IDs = loadArray(MY_IDS, share);
            // Here we check if ID is registered or not.
            if(IDs.indexOf(id) != -1)
            {
                CancelNotification(id,context);
            }
            // Here we say that this ID will now be registered
            else
            {
                IDs.add(IDs.size(), id);
            }
            // Here we save the array.
            saveArray(IDs, MY_IDS, share);

            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra(MY_ID, id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,alarmIntent, 0);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Adding minutes rolls over hours and days, so 1500 minutes is one day and one hour
            // later.
            cal.add(Calendar.MINUTE,forTimeInMinutes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (manager != null) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }
            else
            {
                if (manager != null) {
                    manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                }
            }

            SharedPreferences.Editor editor = share.edit();
            editor.putString(MY_TITLE+id, title);
            editor.putString(MY_CONTENT+id, content);
            editor.putLong(MY_CALENDAR+id,cal.getTimeInMillis());
            editor.apply();
        }
    }

    public static void CancelNotification(int id,Activity currentActivity) {
        // Here we cancel the scheduled notification
        if(currentActivity==null) { currentActivity=UnityPlayer.currentActivity; }
        // If no activity is available, nothing is cancelled and the list is left as it is.
        if(currentActivity==null) return;
        CancelNotification(id,(Context) currentActivity);
    }
    /**
     * Cancels the alarm for id and removes the id from the stored list. FLAG_NO_CREATE returns
     * null when no matching PendingIntent exists, and then only the list is updated. A null
     * context does nothing.
     */
    public static void CancelNotification(int id,Context context) {
        // Here we cancel the scheduled notification
        if(context != null) {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // No extra is set: extras do not take part in PendingIntent matching, so a plain
            // intent with the same class and request code finds the alarm armed with the id extra.
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,id,intent,PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null && am!=null) {
                am.cancel(pendingIntent);
                // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup return
                // null.
                pendingIntent.cancel();
            }
            // The id leaves the stored list, so AlarmBootReceiver does not re-arm it. The callers
            // that set it again save their own list, which still holds it once.
            AlarmReceiver.share = context.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
            ArrayList<Integer> IDs = loadArray(MY_IDS, share);
            // This is remove(Object), which is false when the id is not listed.
            if (IDs.remove(Integer.valueOf(id))) {
                saveArray(IDs, MY_IDS, share);
            }
        }
    }

    /**
     * Clears the launcher badge and resets the stored counter to 0, so the next delivery of a
     * non-zero id shows 1. Uses the current Unity activity when act is null and returns when
     * neither exists.
     */
    public static void cancelBadge(Activity act) {
        if(act==null) { act=UnityPlayer.currentActivity; }
        if(act==null) return;
        AlarmReceiver.share = act.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
        ShortcutBadger.removeCount(act.getApplicationContext());
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(MY_BADGE_COUNTER,0);
        editor.apply();
    }

    /**
     * Same format as in AlarmBootReceiver: a size key, then one key per index. For example, [0, 7]
     * gives IDS_size=2, IDS_0=0, IDS_1=7.
     */
    private static void saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.size());
        for(int i=0;i<array.size();i++)
            editor.putInt(arrayName + "_" + i, array.get(i));
        editor.apply();
    }

    /**
     * Reads up to the stored size, which is 0 when absent; any missing element reads as 0.
     */
    private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs) {
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<Integer> array = new ArrayList<Integer>();
        for(int i=0;i<size;i++)
            array.add(i,prefs.getInt(arrayName + "_" + i, 0));
        return array;
    }

    /**
     * Delivers an armed alarm: drops the id from the stored list and posts the notification with
     * the stored title and content. It then either re-arms id 0 or raises the badge count.
     */
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the id extra get -1 and are ignored, as are negative ids.
        int id = intent.getIntExtra(MY_ID,-1);
        if( id >=0 ) {
            AlarmReceiver.share = context.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
            // Here we are getting the array
            ArrayList<Integer> IDs = loadArray(MY_IDS, share);
            // Here we remove the id from the IDs array, if it is registered
            int index = IDs.indexOf(id);
            if (index != -1) {
                IDs.remove(index);
            }
            // Here we save the array.
            saveArray(IDs, MY_IDS, share);

            Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);
            // Tapping opens UnityPlayerNativeActivity; request code id gives each id its own
            // content PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);

            String title = share.getString(MY_TITLE + id, "NotificationTitle");
            String content = share.getString(MY_CONTENT + id, "NotificationContent");
            // Used only by the badge update at the end.
            SharedPreferences.Editor editor = share.edit();

            String package_name = context.getApplicationContext().getPackageName();
            String channel_id = package_name + "_id";

            PackageManager manager = context.getPackageManager();

            int iconId = 0, soundId = 0;
            try {
                ApplicationInfo info = manager.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                iconId = info.icon;
                // 0 when no raw resource named "notification" exists; the default notification
                // sound is then used.
                soundId = context.getResources().getIdentifier("notification", "raw", package_name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Notification n = null;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With no icon or no notification service nothing is posted, but the id 0 re-arming or
            // badge update below still runs.
            if (iconId != 0
                    && notificationManager != null) {
                if (soundId != 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = notificationManager.getNotificationChannel(channel_id);
                        // Created once and shared by both sound branches, so the first
                        // notification to create it fixes its name (that title) and whether it
                        // uses the bundled sound.
                        if (mChannel == null) {
                            mChannel = new NotificationChannel(channel_id, title, importance);
                            mChannel.setDescription("The purpose of general application notifications is to inform you about the news within the application.");
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                            mChannel.setSound(Uri.parse("android.resource://" + package_name + "/" + soundId), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                            notificationManager.createNotificationChannel(mChannel);
                        }

                        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channel_id)
                                .setContentTitle(title)
                                .setSmallIcon(iconId)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                                .setContentText(content)
                                .setSound(Uri.parse("android.resource://" + package_name + "/" + soundId))
                                .setLights(Color.BLUE, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pIntent)
                                .setVibrate(new long[] {0, 100, 300, 300});

                        n = notification.build();
                    }
                    else {
                        // Before API 26 there is no channel, so priority, sound and vibration go
                        // on the notification itself.
                        n = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setSmallIcon(iconId)
                                .setContentText(content)
                                .setSound(Uri.parse("android.resource://" + package_name + "/" + soundId))
                                .setLights(Color.BLUE, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pIntent)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();
                    }
                } else {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = notificationManager.getNotificationChannel(channel_id);
                        if (mChannel == null) {
                            mChannel = new NotificationChannel(channel_id, title, importance);
                            mChannel.setDescription("The purpose of general application notifications is to inform you about the news within the application.");
                            mChannel.enableVibration(true);
                            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                            notificationManager.createNotificationChannel(mChannel);
                        }

                        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channel_id)
                                .setContentTitle(title)
                                .setSmallIcon(iconId)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId))
                                .setContentText(content)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setLights(Color.BLUE, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pIntent)
                                .setVibrate(new long[] {0, 100, 300, 300});

                        n = notification.build();
                    }
                    else {
                        n = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setSmallIcon(iconId)
                                .setContentText(content)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setLights(Color.BLUE, 3000, 3000)
                                .setAutoCancel(true)
                                .setContentIntent(pIntent)
                                .setVibrate(new long[] {0, 100, 300, 300})
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();
                    }
                }
                // The alarm id is also the notification id, so a later delivery for the same id
                // replaces this one.
                notificationManager.notify(id, n);
            }

            if (id == 0) {
                // The id was removed from the list above, so this call finds it unlisted, appends
                // it and arms 19:30 three days from now. It stores the title and content again,
                // including any defaults read above as if they were real text.
                AlarmReceiver.setNotificationWithThreeDayRepetition(title, content, context);
            } else {
                // Here we set the badge count
                int badgeCount = share.getInt(MY_BADGE_COUNTER,0);
                badgeCount++;
                // The badge shows the number of non-zero deliveries since the last cancelBadge.
                ShortcutBadger.applyCount(context, badgeCount);
                editor.putInt(MY_BADGE_COUNTER,badgeCount);
                editor.apply();
            }
        }
    }

}
