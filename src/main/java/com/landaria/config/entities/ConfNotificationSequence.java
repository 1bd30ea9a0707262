/*
 * Holds a sequence of notifications plus an enable switch, a toggle flag and its label.
 * validateFields normalises the scalar fields and hands the list to AppConfig.configure. Each
 * Notification normalises its own title, content, URL, timer and language regex.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ConfNotificationSequence extends ConfBase {

    @SerializedName("Enable_Notification_Sequence")
    public Boolean enableNotificationSequence;

    @SerializedName("Notification_Sequence_Toggle")
    public Boolean notificationSequenceToggle;

    @SerializedName("Notifications")
    public ArrayList<Notification> notifications;

    @SerializedName("Notification_Sequence_Toggle_Label")
    public String notificationSequenceToggleLabel;

    @Override
    public void validateFields() {
        enableNotificationSequence = AppConfig.checkAndConfigure(enableNotificationSequence);
        notificationSequenceToggle = AppConfig.checkAndConfigure(notificationSequenceToggle);
        notificationSequenceToggleLabel = AppConfig.checkAndConfigure(notificationSequenceToggleLabel);
        // The list returned by AppConfig.configure is cast back to ArrayList<Notification>.
        notifications = (ArrayList<Notification>) AppConfig.configure(notifications);
    }

    public class Notification extends ConfBase {

        @SerializedName("Title")
        public String title;

        @SerializedName("Content")
        public String content;

        @SerializedName("URL")
        public String url;

        @SerializedName("Timer")
        public String timer;

        @SerializedName("Language_Regex")
        public String languageRegex;

        public Pattern regexPatternForLanguage;

        @Override
        public void validateFields() {
            languageRegex = AppConfig.checkAndConfigure(languageRegex);
            title = AppConfig.checkAndConfigure(title);
            content = AppConfig.checkAndConfigure(content);
            url = AppConfig.checkAndConfigure(url);
            // The timer is kept as a string with "20" as fallback and is not parsed here.
            timer = AppConfig.checkAndConfigure(timer, "20");
            // A null language regex compiles to the empty pattern, while an invalid one makes
            // Pattern.compile throw PatternSyntaxException.
            regexPatternForLanguage = Pattern.compile(languageRegex == null ? "" : languageRegex);
        }
    }
}
