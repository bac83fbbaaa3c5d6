/*
 * Rebuilds scheduled notification alarms from the "MyPrefs" store whenever this receiver gets a
 * broadcast. onReceive loads the stored id list and passes each id to setNotification, which reads
 * that id's stored trigger time. A future time is armed again with AlarmManager to fire
 * AlarmReceiver, while a past or missing time removes the id from the list and posts its
 * notification at once. After such an immediate posting, id 0 is armed for 19:30 three days later,
 * and any other id raises the launcher badge count. The keys and list format match
 * AlarmReceiver's, so both classes share one store.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AlarmBootReceiver extends BroadcastReceiver {

    /**
     * Static and reassigned on every onReceive; setNotification uses the instance passed to it
     * rather than reading this field.
     */
    public static SharedPreferences share;
    public static final String MY_PREFERENCES = "MyPrefs";
    /**
     * Intent extra key that carries the alarm id to AlarmReceiver.onReceive, which ignores intents
     * without it.
     */
    public static final String MY_ID = "ID";
    /**
     * Base name of the stored id list: saveArray writes "IDS_size" and then "IDS_0", "IDS_1" and
     * so on.
     */
    public static final String MY_IDS = "IDS";
    /**
     * Per-id keys are formed by appending the id, so id 5 uses "MyTitle5", "MyContent5" and
     * "MyCalendar5".
     */
    public static final String MY_TITLE = "MyTitle";
    public static final String MY_CONTENT = "MyContent";
    /**
     * Holds the trigger time in epoch milliseconds, as written by AlarmReceiver and by the id 0
     * branch below.
     */
    public static final String MY_CALENDAR = "MyCalendar";
    /**
     * A single counter shared by all ids, not kept per id.
     */
    public static final String MY_BADGE_COUNTER = "MyBadgeCounter";

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ABR", "Boot Receiver prihvacen");

        // Load the IDs of the alarms that were scheduled
        AlarmBootReceiver.share = context.getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
        // An absent list has size 0, so loadArray returns an empty list and the loop does nothing.
        ArrayList<Integer> IDs = loadArray(MY_IDS, share);

        // Reschedule the alarms that were already set
        for (int i = 0; i < IDs.size(); i++) {
            // setNotification reloads and saves the stored list itself, so removals or appends it
            // makes do not change this local copy or the loop bound.
            setNotification(IDs.get(i),context, share);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setNotification(int id,Context context, SharedPreferences share) {
        if(context != null) {
            Calendar cal = Calendar.getInstance();
            // With no stored time the default is the current instant. The check below takes a
            // later or equal instant and after is strict, so such an id always takes the past-due
            // branch.
            cal.setTimeInMillis(share.getLong(MY_CALENDAR + id,Calendar.getInstance().getTimeInMillis()));
            Log.d("ABR", "Alarm " + id + " je prihvacen i postavljeno vreme mu je: " + cal.getTimeInMillis());
            if (cal.after(Calendar.getInstance())) {
                Log.d("ABR", "Alarm " + id + " zakazan pnovo u: " + cal.getTimeInMillis());
                Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                alarmIntent.putExtra(MY_ID, id);
                // Request code id and a plain intent to AlarmReceiver match what
                // AlarmReceiver.CancelNotification looks up, because extras are ignored when
                // PendingIntents are compared, so an alarm armed here can be cancelled there.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, alarmIntent, 0);
                AlarmManager manager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                // From API 19 set may be delivered inexactly, so setExact is used there; older
                // releases deliver set at the given time.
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
            } else {
                Log.d("ABR", "Alarm " + id + " je trebalo da se desi u: " + cal.getTimeInMillis() + ",ali ce se dogoditi sada!");

                ArrayList<Integer> IDs = loadArray(MY_IDS, share);
                // indexOf boxes id and remove receives the resulting int position, so this removes
                // the entry equal to id, not the element at index id.
                IDs.remove(IDs.indexOf(id));
                // Saved before posting, so the list no longer names an alarm that is being
                // delivered now.
                saveArray(IDs, MY_IDS, share);

                Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);
                // Tapping the notification opens UnityPlayerNativeActivity; using id as request
                // code keeps one PendingIntent per id.
                PendingIntent pIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);

                String title = share.getString(MY_TITLE+id, "NotificationTitle");
                // These defaults appear when no text was stored for this id.
                String content = share.getString(MY_CONTENT+id, "NotificationContent");
                // The same editor is used later for id 0's new time or for the badge counter.
                SharedPreferences.Editor editor = share.edit();
                editor.apply();


                String package_name = context.getApplicationContext().getPackageName();
                // One channel for the whole app, e.g. package com.example.app gives
                // "com.example.app_id".
                String channel_id = package_name + "_id";

                PackageManager pm = context.getPackageManager();
                int iconId = 0;
                // Zero stands for not found in both cases: info.icon is 0 when the application
                // sets no icon, and getIdentifier returns 0 when there is no raw resource named
                // "notification".
                int soundId = 0;
                try {
                    ApplicationInfo info = pm.getApplicationInfo(
                            package_name, PackageManager.GET_META_DATA);
                    iconId = info.icon;
                    soundId = context.getResources().getIdentifier("notification",
                            "raw", package_name);
                } catch (PackageManager.NameNotFoundException e) {
                    // Both ids then stay 0, so no notification is posted, but the id 0
                    // rescheduling or badge update further down still runs.
                    e.printStackTrace();
                }

                Notification n = null;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                /** Notify only when the application icon was found and the notification service is available. **/
                if (iconId != 0
                        && notificationManager != null) {
                    if (soundId != 0) {
                        // API 26 and later need a channel, and the channel then governs sound and
                        // vibration rather than the builder's own settings.
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel mChannel = notificationManager.getNotificationChannel(channel_id);
                            // The channel is created only once and both sound branches share
                            // channel_id, so its name is the title of whichever notification
                            // created it first. It gets the bundled sound only if that first
                            // creation happened in this branch.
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

                            // Before API 26 there is no channel, so priority, sound and vibration
                            // are set on the notification itself.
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
                        // Without a raw sound resource the system default notification sound is
                        // used.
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

                    // The notification id equals the alarm id, so posting the same id again
                    // replaces the earlier notification.
                    notificationManager.notify(id, n);
                }

                // Id 0 is the repeating reminder. It is re-armed at 19:30 three days after its
                // stored date, keeping that date's seconds. For example, stored Monday 19:30 gives
                // Thursday 19:30. If that is already past, AlarmManager fires it immediately.
                // It is listed and its new time stored again, so a later boot re-arms it too.
                if(id == 0)
                {
                    cal.set(Calendar.HOUR_OF_DAY,19);
                    cal.set(Calendar.MINUTE,30);
                    cal.add(Calendar.DAY_OF_YEAR, 3);
                    // IDs is the list saved above without this id, so appending restores exactly
                    // one entry for it.
                    IDs.add(IDs.size(), id);
                    saveArray(IDs, MY_IDS, share);
                    editor.putLong(MY_CALENDAR+id,cal.getTimeInMillis());
                    editor.apply();
                    Log.d("ABR", "Alarm " + id + " zakazan pnovo u: " + cal.getTimeInMillis());
                    Intent alarmIntent = new Intent(context.getApplicationContext(),AlarmReceiver.class);
                    alarmIntent.putExtra(MY_ID, id);
                    // Same target class and request code as the intent built earlier, so this arms
                    // the id 0 alarm that CancelNotification would find.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id,alarmIntent,0);
                    AlarmManager manager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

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
                }
                else
                {
                    // Here we set the badge count
                    int badgeCount = share.getInt(MY_BADGE_COUNTER,0);
                    // AlarmReceiver.cancelBadge resets this stored counter to 0; until then each
                    // delivery here or in AlarmReceiver adds one.
                    badgeCount++;
                    ShortcutBadger.applyCount(context, badgeCount);
                    editor.putInt(MY_BADGE_COUNTER,badgeCount);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Writes the list as a size key plus one key per index. For example, [0, 7] under "IDS"
     * becomes IDS_size=2, IDS_0=0, IDS_1=7. Keys past the new size from a longer earlier list stay
     * in the store but are never read, because loadArray stops at the size.
     */
    private static void saveArray(ArrayList<Integer> array, String arrayName, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.size());
        for(int i=0;i<array.size();i++)
            editor.putInt(arrayName + "_" + i, array.get(i));
        editor.apply();
    }

    /**
     * Reads the size key (0 when absent) and then that many elements in order; an element key that
     * is missing reads as 0.
     */
    private static ArrayList<Integer> loadArray(String arrayName, SharedPreferences prefs) {
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<Integer> array = new ArrayList<Integer>();
        for(int i=0;i<size;i++)
            array.add(i,prefs.getInt(arrayName + "_" + i, 0));
        return array;
    }

}
