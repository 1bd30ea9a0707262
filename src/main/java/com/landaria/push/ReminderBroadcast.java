/*
 * Runs a timed chain of local reminder notifications, defined by a JSON sequence kept in shared
 * preferences. scheduleNotifications sets one alarm for the step after the given index. When that
 * alarm fires, onReceive queues the following step and posts the current one if the app is in the
 * background and every toggle allows it. Each step's data travels in the broadcast extras and is
 * also mirrored to a second preferences file, which onReceive falls back to when the extras are
 * missing. Each delay is the gap between consecutive timer values, in minutes, so only one step is
 * pending at a time.
 */
package com.landaria.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.landaria.R;
import com.landaria.config.entities.ConfNotificationSequence;
import com.landaria.ws.utils.UPersistent;

import java.util.List;

public class ReminderBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // These extras are the ones scheduleNotifications puts on its alarm intent; a missing
        // notificationID reads as 0.
        String notificationURL = intent.getStringExtra("notificationURL");
        String notificationTitle = intent.getStringExtra("notificationTitle");
        String notificationMessage = intent.getStringExtra("notificationMessage");
        String notificationTimer = intent.getStringExtra("notificationTimer");
        int notificationID = intent.getIntExtra("notificationID", 0);
        String timeForNotification = intent.getStringExtra("timeForNotification");


        String currentTime = String.valueOf(System.currentTimeMillis());//get our current time in milliseconds

        // If any text extra is missing, all values are reloaded from the parameters file, which
        // holds whatever step scheduleNotifications last queued.
        if (notificationTitle == null || notificationMessage == null || notificationURL == null) {

            SharedPreferences preferencesForNotificationsParameters = context.getSharedPreferences("MySharedPreferencesForLocalNotificationsParameters", Context.MODE_PRIVATE);
            notificationURL = preferencesForNotificationsParameters.getString("notificationURL", "");
            notificationTitle = preferencesForNotificationsParameters.getString("notificationTitle", "");
            notificationMessage = preferencesForNotificationsParameters.getString("notificationMessage", "");
            notificationID = preferencesForNotificationsParameters.getInt("notificationID", 0);
            // The defaults apply only when that file is empty too: timer "20" and the marker
            // "noTime", which later makes the step post at once.
            notificationTimer = preferencesForNotificationsParameters.getString("notificationTimer", "20");
            timeForNotification = preferencesForNotificationsParameters.getString("timeForNotification", "noTime");

        }

        Intent notificationIntent = NotificationCommon.INSTANCE.prepareNotificationIntent(notificationURL);

        notificationIntent.putExtra("title", notificationTitle);
        notificationIntent.putExtra("message", notificationMessage);
        notificationIntent.putExtra("notificationID", notificationID);

        // Using the step index as request code together with FLAG_CANCEL_CURRENT keeps one content
        // intent per step and replaces its extras on each run.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The channel ID "Notification" must match the channel that createNotificationChannel creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Notification")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        String toggleKeyForAllNotifications = "switchForAllNotifications";
        String toggleKey = "switchForLocalNotifications";
        String stopNotifications = "cancelNotifications";

        // The two switches default to on when never stored, so the chain runs unless the user
        // turned one off.
        boolean switchValueForAllNotifications = UPersistent.getBoolean(context, toggleKeyForAllNotifications, true);
        boolean switchValue = UPersistent.getBoolean(context, toggleKey, true);
        boolean cancelNotifications = UPersistent.getBoolean(context, stopNotifications);
        // The next step is queued before deciding whether this one is shown, so the chain keeps
        // going even while the app is in the foreground.
        if (!cancelNotifications && switchValue && switchValueForAllNotifications) {
            scheduleNotifications(context, notificationID);
        }

        SharedPreferences notificationPreferences = context.getSharedPreferences("MySharedPreferencesForLocalNotifications", Context.MODE_PRIVATE);

        String sequenceJson = notificationPreferences.getString("notificationSequence", null);

        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing sequence falls through the null checks
        // below without posting anything.
        ConfNotificationSequence confNotificationSequence = gson.fromJson(sequenceJson, ConfNotificationSequence.class);

        if (confNotificationSequence != null
                && confNotificationSequence.notifications != null
                && !confNotificationSequence.notifications.isEmpty()) {
            // The first and last timers identify the chain's ends by their timer strings, not by
            // position.
            String lastTimer = confNotificationSequence.notifications.get(confNotificationSequence.notifications.size()-1).timer;
            String firstTimer = confNotificationSequence.notifications.get(0).timer;

            // Nothing is posted while the app is in the foreground, yet the next step was already
            // queued above.
            if (!isAppInForeground(context) && !cancelNotifications && switchValue && switchValueForAllNotifications) {

                // Reaching the first or last step clears the matching persisted scheduling flag.
                if (firstTimer.equals(notificationTimer)) {
                    UPersistent.setBoolean(context, false, "isScheduledFirstNotifications");
                }

                if (lastTimer.equals(notificationTimer)) {
                    UPersistent.setBoolean(context, false, "isScheduledNotifications");
                }

                // "noTime" has six characters, so it passes this length check and posts straight
                // away.
                if (timeForNotification.length() > 5 && currentTime.length() > 5) {
                    if (timeForNotification.equals("noTime")) {
                        notificationManager.notify(notificationID, builder.build());
                    } else {
                        // Dropping the last five digits compares times in blocks of 100,000 ms.
                        // For example, saved ...1234599999 and current ...1234500000 both become
                        // ...12345, so an alarm arriving up to about 100 seconds early still
                        // counts as due.
                        int firstSavedTime = Integer.parseInt(timeForNotification.substring(0, timeForNotification.length() - 5));
                        int secondCurrentTime = Integer.parseInt(currentTime.substring(0, currentTime.length() - 5));

                        if (firstSavedTime <=  secondCurrentTime) {
                            notificationManager.notify(notificationID, builder.build());
                        } else {
                            // When the alarm fired too early, passing notificationID - 1
                            // reschedules this same step. Its delay is then measured again from
                            // now, using the full timer gap. The next step, queued above, is
                            // cancelled: this step queues it again when it fires.
                            PendingIntent nextStep = PendingIntent.getBroadcast(context, notificationID + 1,
                                    new Intent(context, ReminderBroadcast.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                            if (nextStep != null) {
                                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(nextStep);
                            }
                            scheduleNotifications(context, notificationID - 1);
                        }
                    }
                }
            }
        }
    }



    /**
     * True only when a running process named after this package reports foreground importance; a
     * missing service or process list gives false.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }






    /**
     * This method schedules notifications based on the sequence provided in a JSON string.
     * <p>
     * The JSON string must represent a {@link ConfNotificationSequence} object.
     *
     * @param context The context used to access shared preferences and system services.
     *
     */
    public void scheduleNotifications(Context context, int notificationID) {
        // The channel must exist before any notification is posted to it on Android 8 and later,
        // so it is ensured on every scheduling pass.
        createNotificationChannel(context);

        SharedPreferences preferences = context.getSharedPreferences("MySharedPreferencesForLocalNotifications", Context.MODE_PRIVATE);
        String jsonSequence = preferences.getString("notificationSequence", null);
        Gson gson = new Gson();
        ConfNotificationSequence confNotificationSequence = gson.fromJson(jsonSequence, ConfNotificationSequence.class);

        // A sequence that is missing or has enableNotificationSequence false schedules nothing and
        // leaves existing alarms as they are.
        if (confNotificationSequence != null && confNotificationSequence.enableNotificationSequence) {

            String toggleKey = "switchForLocalNotifications";
            String toggleKeyForAllNotifications = "switchForAllNotifications";

            boolean switchValue = UPersistent.getBoolean(context, toggleKey,true);
            boolean switchValueForAllNotifications = UPersistent.getBoolean(context, toggleKeyForAllNotifications, true);

            if (switchValue && switchValueForAllNotifications) {
                if (confNotificationSequence.notifications != null) {
                    // Only the entry at position notificationID + 1 is scheduled; every other
                    // entry just advances the index. For example, called with 0 from step 0, only
                    // step 1 gets an alarm.
                    int index = 0;
                    for (ConfNotificationSequence.Notification notification : confNotificationSequence.notifications) {
                        if (index == notificationID + 1) {
                            // Scheduling a step re-enables the chain by clearing the cancel flag
                            // that onReceive checks.
                            UPersistent.setBoolean(context, false, "cancelNotifications");

                            Intent intent = new Intent(context, ReminderBroadcast.class);
                            intent.putExtra("notificationTitle", notification.title);
                            intent.putExtra("notificationMessage", notification.content);
                            intent.putExtra("notificationURL", notification.url);
                            intent.putExtra("notificationID", index);
                            intent.putExtra("notificationTimer", notification.timer);
                            //preserve variables
                            SharedPreferences notificationParametersPreferences = context.getSharedPreferences("MySharedPreferencesForLocalNotificationsParameters", Context.MODE_PRIVATE);
                            // The same values go to the parameters file so onReceive can rebuild
                            // the step if the intent arrives without extras.
                            SharedPreferences.Editor editorForNotificationsParameters = notificationParametersPreferences.edit();
                            editorForNotificationsParameters.putString("notificationTitle", notification.title);
                            editorForNotificationsParameters.putString("notificationMessage", notification.content);
                            editorForNotificationsParameters.putString("notificationURL", notification.url);
                            editorForNotificationsParameters.putInt("notificationID", index);
                            editorForNotificationsParameters.putString("notificationTimer", notification.timer);
                            editorForNotificationsParameters.apply();
                            //now calculate alarm time for each notification
                            long lastTimer = 0;
                            if (index > 0) {
                                lastTimer = Integer.parseInt(confNotificationSequence.notifications.get(index - 1).timer);
                            }
                            int presentTimer = Integer.parseInt(notification.timer);

                            // With timers "20" and "60", step 1 waits |60 - 20| = 40 minutes = 40
                            // × 60 × 1000 = 2,400,000 ms, and step 0 waits 20 minutes.
                            long dif = Math.abs(presentTimer - lastTimer);
                            long secondsInMinute = 60;
                            long millisInSecond = 1000; //turn seconds into milliseconds
                            long realTimer = dif * secondsInMinute * millisInSecond;

                            // The base is the moment of scheduling, so delays add up step by step
                            // as each alarm fires and queues the next.
                            long alarmTime = System.currentTimeMillis() + realTimer;
                            //preserving variable "timeForNotification"
                            String timeStringForNotification = String.valueOf(alarmTime);
                            intent.putExtra("timeForNotification", timeStringForNotification);
                            // The alarm time is stored on both paths so the early-fire check in
                            // onReceive can compare against it.
                            editorForNotificationsParameters.putString("timeForNotification", timeStringForNotification);
                            editorForNotificationsParameters.apply();

                            // The request code is the step index, so rescheduling the same step
                            // replaces its pending alarm instead of adding a second one.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // set with RTC_WAKEUP wakes the device, but on newer Android versions
                            // the system may deliver it later than alarmTime.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                            index++;
                        } else {
                            index++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Notification channels exist only from Android 8 on, so older versions skip this. Creating a
     * channel whose ID already exists leaves its importance unchanged, so calling this repeatedly
     * is harmless.
     */
    private void createNotificationChannel(Context context) {
        CharSequence name = "Reminder";
        String description = "Reminder Notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Notification", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }






}
