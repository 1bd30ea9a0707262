/*
 * Exposes native operations to page JavaScript: push-profile and tag handling for whichever of
 * OneSignal or Klaviyo PushProvider reports, login and logout, tab and badge updates, device info,
 * switching the remote config, opening settings, and a local notification sequence. Every push
 * method checks the provider first and does nothing for the other one. State is shared with the
 * rest of the app through UPersistent keys such as "switchForAllNotifications", "tag_<key>",
 * "isScheduledNotifications" and "cancelNotifications", and through two SharedPreferences files.
 * For local notifications, scheduleNotifications filters the configured sequence by language,
 * saves it as JSON and arms one alarm for its first entry, while cancelNotifications only resets
 * flags.
 */
package com.landaria.webview.bridges;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.klaviyo.analytics.Klaviyo;
import com.onesignal.OneSignal;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfNotificationSequence;
import com.landaria.config.entities.ConfTagItem;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HDeviceInfo;
import com.landaria.helpers.HPush;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.push.PushProvider;
import com.landaria.push.ReminderBroadcast;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.compose.fragments.settings.SettingsContainer;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeFunctionsJsBridge
{
    public static final String BRIDGE_OBJECT_NAME = "nativeFunctions";

    /**
     * Lets the host close the modal that shows the page; the listener may be null, and then
     * closeModal from JavaScript has no effect.
     */
    public interface NativeFunctionsListener
    {
        void closeModal();
    }

    private final NativeFunctionsListener nativeFunctionsListener;
    /**
     * Used as the Context for all persistence, passed to MLogin, and cast to MainActivity by the
     * tab and badge methods, which throw ClassCastException for any other BaseActivity.
     */
    private final BaseActivity activity;

    public NativeFunctionsJsBridge(@Nullable NativeFunctionsListener nativeFunctionsListener,
                                   BaseActivity activity)
    {
        this.nativeFunctionsListener = nativeFunctionsListener;
        this.activity = activity;
    }

    /**
     * Posts 'nativeFunctionsLoaded' to the page's own window with target origin '*', so page
     * scripts that listen for message events learn the bridge is usable. WebView requires
     * evaluateJavascript to be called on the UI thread, and the null callback discards the result.
     */
    public static void postNativeFunctionsLoadedMessage(WebView webView)
    {
        String scriptOpen = "window.postMessage('nativeFunctionsLoaded','*')";
        webView.evaluateJavascript(scriptOpen, null);
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so the listener gets this
     * call off the UI thread and must switch threads itself if it touches views.
     */
    @JavascriptInterface
    public void closeModal()
    {
        if(nativeFunctionsListener != null)
            nativeFunctionsListener.closeModal();
    }

    /**
     * Each key becomes a tag with the fixed value "on"; duplicate keys collapse into one map
     * entry, and a null array throws NullPointerException in the loop.
     */
    @JavascriptInterface
    public void onesignalSendTags(String[] keys)
    {
        if (PushProvider.getPushProvider() != PushProvider.OneSignal)
        {
            return;
        }

        Map<String, String> tags = new HashMap<String, String>();
        for (String key : keys)
        {
            tags.put(key,"on");
        }

        OneSignal.getUser().addTags(tags);

    }

    /**
     * Tags are removed by key alone, so whatever value they hold does not matter.
     */
    @JavascriptInterface
    public void onesignalDeleteTags(String[] keys)
    {
        if (PushProvider.getPushProvider() != PushProvider.OneSignal)
        {
            return;
        }

        Collection<String> tags = new ArrayList<String>();
        for (String key : keys)
        {
            tags.add(key);
        }
        OneSignal.getUser().removeTags(tags);
    }

    @JavascriptInterface
    public void onesignalSetExternalUserId(String userId)
    {
        if (PushProvider.getPushProvider() == PushProvider.OneSignal)
        {
            // The id is stored before OneSignal.login, and scheduleNotifications and
            // cancelNotifications read this key for their analytics calls.
            UPersistent.setString(activity.getBaseContext(), userId, HUser.SHARED_PREF_EXTERNAL_USER_ID);
            OneSignal.login(userId);
        }
    }

    @JavascriptInterface
    public void onesignalRemoveExternalUserId()
    {
        if (PushProvider.getPushProvider() == PushProvider.OneSignal)
        {
            // Clearing writes an empty string rather than removing the key, which readers using ""
            // as their default cannot tell apart from a missing value.
            UPersistent.setString(activity.getBaseContext(), "", HUser.SHARED_PREF_EXTERNAL_USER_ID);
            OneSignal.logout();
        }
    }

    @JavascriptInterface
    public void onesignalSetEmail(String email)
    {
        if (PushProvider.getPushProvider() == PushProvider.OneSignal)
        {
            OneSignal.getUser().addEmail(email);
        }
    }

    @JavascriptInterface
    public void onesignalLogoutEmail()
    {
        if (PushProvider.getPushProvider() == PushProvider.OneSignal)
        {
            // Logging out the email is done by adding an empty address.
            OneSignal.getUser().addEmail("");
        }
    }

    @JavascriptInterface
    public void klaviyoSetExternalUserId(String externalUserId)
    {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo)
        {
            String oldExternalUserId = Klaviyo.INSTANCE.getExternalId();
            // The profile is reset only when a different, non-empty id was set before. For
            // example, an old "A" and a new "B" resets the profile and drops the stored id before
            // "B" is saved, while an old null or "A" again keeps the profile.
            if (oldExternalUserId != null && !oldExternalUserId.equals(externalUserId) && !oldExternalUserId.isEmpty())
            {
                Klaviyo.INSTANCE.resetProfile();
                UPersistent.removeKeyValuePair(activity.getBaseContext(), HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO);
            }

            UPersistent.setString(activity.getBaseContext(), externalUserId, HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO);

            Klaviyo.INSTANCE.setExternalId(externalUserId);

            // Objects.equals also covers a null old id, so every change of id, including the first
            // one, sends each configured tag as true to the new profile; repeating the same id
            // skips this step.
            if (!Objects.equals(oldExternalUserId, externalUserId))
            {
                ArrayList<ConfTagItem> tags_list = AppConfig.instance().pushNotifications.tags;

                List<Pair<String, Boolean>> attributes = new ArrayList<>();
                for (ConfTagItem tag : tags_list)
                {
                    attributes.add(new Pair<>(tag.id,true));
                }

                HPush.sendAttributesKlaviyo(attributes);
            }

            // The stored push token is reapplied only while the master switch is on, which counts
            // as on when never set; a token that was never stored is null and is skipped.
            Boolean canAskPermission = UPersistent.getBoolean(activity.getBaseContext(), "switchForAllNotifications", true);
            if(canAskPermission)
            {
                String pushToken = UPersistent.getString(activity.getBaseContext(), HUser.SHARED_PREF_TOKEN_KLAVIYO);
                if(pushToken != null)
                    Klaviyo.INSTANCE.setPushToken(pushToken);
            }
        }
    }

    @JavascriptInterface
    public void klaviyoSetEmail(String email)
    {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo)
        {
            Klaviyo.INSTANCE.setEmail(email);
        }
    }

    @JavascriptInterface
    public void klaviyoSetPhoneNumber(String phoneNumber)
    {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo)
        {
            Klaviyo.INSTANCE.setPhoneNumber(phoneNumber);
        }
    }

    @JavascriptInterface
    public void klaviyoSendAttributes(String[] keys)
    {
        if (PushProvider.getPushProvider() != PushProvider.Klaviyo)
        {
            return;
        }

        // Each key is sent as true and also saved locally as the boolean "tag_<key>", so the local
        // copy follows what was sent.
        List<Pair<String, Boolean>> attributes = new ArrayList<>();
        for (String key : keys)
        {
            attributes.add(new Pair<>(key, true));
            UPersistent.setBoolean(activity.getBaseContext(), true, "tag_" + key);
        }

        HPush.sendAttributesKlaviyo(attributes);
    }

    @JavascriptInterface
    public void klaviyolDeleteAttributes(String[] keys)
    {
        if (PushProvider.getPushProvider() != PushProvider.Klaviyo)
        {
            return;
        }

        // Counterpart of klaviyoSendAttributes: the same "tag_<key>" entries are set to false and
        // sent as false.
        List<Pair<String, Boolean>> attributes = new ArrayList<>();
        for (String key : keys)
        {
            attributes.add(new Pair<>(key, false));
            UPersistent.setBoolean(activity.getBaseContext(), false,"tag_"+key);

        }

        HPush.sendAttributesKlaviyo(attributes);
    }

    /**
     * Expects a JSON object of flags, e.g. {"news":true,"offers":false}, which sends news=true and
     * offers=false and stores "tag_news" and "tag_offers" to match.
     */
    @JavascriptInterface
    public void klaviyoSetAttributes(String jsonString)
    {
        if (PushProvider.getPushProvider() != PushProvider.Klaviyo)
        {
            return;
        }

        // All values are parsed before anything is sent or stored, so malformed JSON or a value
        // that cannot be read as a boolean ends the call with no partial writes.
        Map<String, Boolean> map = new HashMap<>();

        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext())
            {
                String key = keysItr.next();
                Boolean value = jsonObject.getBoolean(key);
                map.put(key, value);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        List<Pair<String, Boolean>> attributes = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : map.entrySet())
        {
            attributes.add(new Pair<>(entry.getKey(), entry.getValue()));
            UPersistent.setBoolean(activity.getBaseContext(), entry.getValue(), "tag_" + entry.getKey());
        }

        HPush.sendAttributesKlaviyo(attributes);
    }


    @JavascriptInterface
    public void klaviyoResetProfile()
    {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo)
        {
            Klaviyo.INSTANCE.resetProfile();
            // The stored Klaviyo id is removed with the profile reset, so getDeviceInfo then
            // reports an empty external id.
            UPersistent.removeKeyValuePair(activity.getBaseContext(), HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO);
        }
    }

    @JavascriptInterface
    public void login()
    {
        // The activity fills both argument positions of the MLogin call.
        MLogin.performOverrideLogin(activity, activity);
    }

    @JavascriptInterface
    public void scheduleLocalNotifications()
    {
        // Thin JavaScript entry point for scheduleNotifications.
        scheduleNotifications();
    }

    @JavascriptInterface
    public void cancelLocalNotifications()
    {
        // cancelNotifications only changes analytics and flags; it does not call AlarmManager
        // itself.
        cancelNotifications(activity.getBaseContext());
    }

    /**
     * Updates the tab indicators for the given tab positions.
     *
     * @param tabPositions - the tab positions to update
     */
    @JavascriptInterface
    public void updateTab(int[] tabPositions)
    {
        ((MainActivity) activity).updateTab(tabPositions);
    }

    /**
     * Like updateTab, this works only when the activity is a MainActivity.
     */
    @JavascriptInterface
    public void updateTabs()
    {
        ((MainActivity) activity).updateTabs();
    }

    /**
     * Displays a badge on a tab (if it exists).
     *
     * @param indexOfTab
     * @param indexOfTabStateOn
     */
    @JavascriptInterface
    public void updateBadge(int indexOfTab, int indexOfTabStateOn)
    {
        ((MainActivity) activity).updateBadge(indexOfTab, indexOfTabStateOn);
    }

    @JavascriptInterface
    public void logout()
    {
        MLogin.performOverrideLogout(activity, activity);
    }

    @JavascriptInterface
    public boolean isLoggedIn()
    {
        // The boolean is returned to the calling script synchronously.
        return HUser.instance().isLoggedIn();
    }



    @JavascriptInterface
    public String getDeviceInfo()
    {
        HDeviceInfo.DeviceInfo deviceInfo = HDeviceInfo.DeviceInfo.getDeviceInfo();
        // For Klaviyo, the stored external id, the master switch and the stored token (defaulting
        // to "", true and "") overwrite the base device info before it is serialised; OneSignal
        // callers get the base info unchanged.
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo)
        {
            deviceInfo.setPushExternalId(UPersistent.getString(activity.getBaseContext(), HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO, ""));
            Boolean pushAllowed = UPersistent.getBoolean(activity.getBaseContext(), "switchForAllNotifications", true);
            deviceInfo.setPushSubscribed(pushAllowed);
            deviceInfo.setPushToken(UPersistent.getString(activity.getBaseContext(), HUser.SHARED_PREF_TOKEN_KLAVIYO, ""));
        }

        return deviceInfo.toJsonString();
    }

    @JavascriptInterface
    public void loadConfig(String configId)
    {
        // The launcher's Remote_Configuration_URL override, when given, names the config host.
        String url = LauncherActivity.getConfigHost("https://canvas.config.example") + "/api/config/" + Uri.encode(configId) + "?key=YOUR_API_KEY";
        // Uri.encode escapes the id so it stays one path segment, e.g. "a b/c" becomes
        // "a%20b%2Fc".
        UPersistent.setString(activity, url, MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
        // As for a configuration selected on the selection screen: the launcher then loads this
        // configuration rather than the cached one.
        UPersistent.setBoolean(activity, false, MConfigSingletonBase.SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE);

        // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh launcher and finish() ends
        // this activity; the preferences above are written first so the new launcher reads them.
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the Settings screen when the activity supports it
     */
    @JavascriptInterface
    public void settingsOpen()
    {
        // Activities that do not implement SettingsContainer ignore the call. runOnUiThread is
        // needed because interface calls arrive off the UI thread.
        if(activity instanceof SettingsContainer)
        {
            activity.runOnUiThread(((SettingsContainer) activity)::openSettings);
        }
    }

    /**
     * Called from the bridge and callable directly; the steps run in a fixed order: channel,
     * language filter, persistence, switch checks, analytics, flags, then the alarm.
     */
    public void scheduleNotifications()
    {
        createNotificationChannel();
        ConfNotificationSequence local = AppConfig.instance().notificationSequence;
        // This writes into the shared AppConfig sequence in place, so the filtered list replaces
        // the configured one for every later reader and any later call.
        local.notifications = getLocalNotifications(local);
        // The filtered sequence is saved as JSON before the enable flag and the switches are
        // checked, so it is stored even when nothing gets scheduled.
        SharedPreferences sharedPreferences = activity.getBaseContext().getSharedPreferences("MySharedPreferencesForLocalNotifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(local);
        editor.putString("notificationSequence", json);
        editor.apply();

        if (local.enableNotificationSequence)
        {
            boolean isLocalNotificationsSwitchOn = UPersistent.getBoolean(activity.getBaseContext(), "switchForLocalNotifications", true);
            boolean isAllNotificationsSwitchOn = UPersistent.getBoolean(activity.getBaseContext(), "switchForAllNotifications", true);

            // Either switch off stops scheduling; both count as on when never set.
            if (!isLocalNotificationsSwitchOn || !isAllNotificationsSwitchOn)
            {
                return;
            }

            // An empty list, e.g. when no entry matches the language and none is marked "default",
            // stops here before notifications.get(0) below.
            if(local.notifications.isEmpty())
            {
                return;
            }

            ArrayList<ConfNotificationSequence.Notification> notifications = local.notifications;

            Boolean isScheduledFirstNotifications = UPersistent.getBoolean(activity.getBaseContext(), "isScheduledFirstNotifications", false);
            // Analytics for the whole sequence is sent only on the first scheduling, that is until
            // cancelNotifications clears this flag again.
            if (!isScheduledFirstNotifications)
            {
                for (int i = 0; i < notifications.size(); i++)
                {
                    ConfNotificationSequence.Notification notification = notifications.get(i);
                    String notificationUrl = notification.url;
                    String title = notification.title;
                    String content = notification.content;

                    // Entries missing a title, content or URL are left out of analytics only; the
                    // first entry is scheduled below whether or not it is complete.
                    if (!(UString.stringExists(title) && UString.stringExists(content) && UString.stringExists(notificationUrl)))
                    {
                        continue;
                    }

                    String registrationID = "";
                    String externalUserId = UPersistent.getString(activity.getBaseContext(), HUser.SHARED_PREF_EXTERNAL_USER_ID, "");
                    if (PushProvider.getPushProvider() == PushProvider.OneSignal)
                    {
                        registrationID = OneSignal.getUser().getOnesignalId();
                    }

                    if (registrationID == null)
                    {
                        registrationID = "";
                    }

                    HAnalytics.instance().trackLocalNotificationScheduled(notificationUrl, title, content, externalUserId, registrationID);
                }
            }

            UPersistent.setBoolean(activity.getBaseContext(), true, "isScheduledNotifications");
            UPersistent.setBoolean(activity.getBaseContext(), true, "isScheduledFirstNotifications");

            int position = 0;
            // Only the first entry of the sequence gets an alarm here.
            ConfNotificationSequence.Notification selectedOption = notifications.get(position);
            String notificationUrl = selectedOption.url;
            String title = selectedOption.title;
            String content = selectedOption.content;
            String timer = selectedOption.timer;
            // Clearing the cancel flag marks the sequence as active again after an earlier
            // cancelNotifications.
            UPersistent.setBoolean(activity.getBaseContext(), false, "cancelNotifications");

            Intent intent = new Intent(activity.getBaseContext(), ReminderBroadcast.class);
            intent.putExtra("notificationTitle", title);
            intent.putExtra("notificationMessage", content);
            intent.putExtra("notificationURL", notificationUrl);
            intent.putExtra("notificationID", position);
            intent.putExtra("notificationTimer", timer);

            // The same values as the intent extras are kept in a second preferences file under the
            // same keys.
            SharedPreferences sharedPreferencesForLocalNotificationsParameters = activity.getBaseContext().getSharedPreferences("MySharedPreferencesForLocalNotificationsParameters", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorSettings = sharedPreferencesForLocalNotificationsParameters.edit();

            editorSettings.putString("notificationTitle", title);
            editorSettings.putString("notificationMessage", content);
            editorSettings.putString("notificationURL", notificationUrl);
            editorSettings.putInt("notificationID", position);
            editorSettings.putString("notificationTimer", timer);
            // timer is in minutes; computed as long to avoid int overflow
            long timerMinutes = Integer.parseInt(timer);
            // Example: a timer of "30" gives now + 30 × 60,000 = now + 1,800,000 ms. A timer that
            // is not a whole number makes Integer.parseInt throw NumberFormatException before any
            // alarm is set.
            long time = System.currentTimeMillis() + timerMinutes * DateUtils.MINUTE_IN_MILLIS;
            String tmpTime = String.valueOf(time);
            intent.putExtra("timeForNotification", tmpTime);
            editorSettings.putString("timeForNotification", tmpTime);
            editorSettings.apply();

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the
            // first entry, so calling again re-arms rather than duplicates the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);

            // set() with RTC_WAKEUP wakes the device at the wall-clock time, though from API 19 on
            // the system may deliver it inexactly.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

            // Alarms match on request code plus intent filter with extras ignored, so this removes
            // any alarm armed under codes 1 to size-1 with the ReminderBroadcast intent.
            for (int j = 1; j < notifications.size(); j++)
            {
                PendingIntent pendingIntentForDelete = PendingIntent.getBroadcast(activity.getBaseContext(), j, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntentForDelete);
            }
        }
    }

    /**
     * Keeps entries whose language pattern fully matches the device language code, in their
     * original order; if none match, it keeps the entries whose languageRegex is literally
     * "default". Example: on a device set to "fr" with entries for "en" and "default", only the
     * "default" entry is returned.
     */
    public ArrayList<ConfNotificationSequence.Notification> getLocalNotifications(ConfNotificationSequence notificationSequence)
    {
        String defaultLanguage = Locale.getDefault().getLanguage();

        if (defaultLanguage == null)
        {
            defaultLanguage = "noLanguage";
        }

        ArrayList<ConfNotificationSequence.Notification> notifications = new ArrayList<>();
        Boolean isLanguageMatch = false;
        for (int i = 0; i < notificationSequence.notifications.size(); i++)
        {
            ConfNotificationSequence.Notification option = notificationSequence.notifications.get(i);
            if (option.regexPatternForLanguage.matcher(defaultLanguage).matches())
            {
                notifications.add(option);
                isLanguageMatch = true;
            }
        }

        if (!isLanguageMatch)
        {
            for (int j = 0; j < notificationSequence.notifications.size(); j++)
            {
                ConfNotificationSequence.Notification option = notificationSequence.notifications.get(j);
                if (option.languageRegex.equals("default"))
                {
                    notifications.add(option);
                }

            }
        }
        return notifications;
    }

    /**
     * Static so it can run without a bridge instance. Analytics and the clearing of both schedule
     * flags happen only if a schedule was recorded, so the next scheduleNotifications sends
     * analytics again; the cancel flag is set every time.
     */
    public static void cancelNotifications(Context context)
    {
        String externalUserId = UPersistent.getString(context, HUser.SHARED_PREF_EXTERNAL_USER_ID, "");
        String registrationID = "";
        if(PushProvider.getPushProvider() == PushProvider.OneSignal)
        {
            registrationID = OneSignal.getUser().getOnesignalId();
        }
        if (registrationID == null)
        {
            registrationID = "";
        }

        Boolean isScheduled = UPersistent.getBoolean(context, "isScheduledNotifications", false);
        if(isScheduled)
        {
            HAnalytics.instance().trackLocalNotificationCancelled(externalUserId, registrationID);
            UPersistent.setBoolean(context, false, "isScheduledFirstNotifications");
            UPersistent.setBoolean(context, false, "isScheduledNotifications");
        }
        UPersistent.setBoolean(context, true, "cancelNotifications");
    }

    private void createNotificationChannel()
    {
        // Notification channels exist only from API 26, so earlier versions skip this. Creating a
        // channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "Notification";

            String name = "Reminder";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setDescription("Reminder Notification");

            NotificationManager notificationManager = activity.getBaseContext().getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
