/*
 * App rater section. Validation leaves it enabled unless the config says false, defaults the
 * launch count, day count and trigger delay to 0, and sets a missing feedback email to an empty
 * string.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

public class ConfAppRater extends ConfBase {
    @SerializedName("Enable_App_Rater")
    public Boolean isEnabled;
    @SerializedName("Minimum_Days_Until_Next_Prompt")
    public Integer nextMinDays;
    @SerializedName("Minimum_Launches_Until_Next_Prompt")
    public Integer nextMinLaunches;
    @SerializedName("Popup_Display_Delay_On_Trigger")
    public Integer triggerDelay;
    @SerializedName("Feedback_Email_Address")
    public String feedbackEmail;

    @Override
    public void validateFields() {
        isEnabled = AppConfig.checkAndConfigure(isEnabled, true);
        feedbackEmail = AppConfig.checkAndConfigure(feedbackEmail);
        triggerDelay = AppConfig.checkAndConfigure(triggerDelay, 0);
        nextMinLaunches = AppConfig.checkAndConfigure(nextMinLaunches, 0);
        nextMinDays = AppConfig.checkAndConfigure(nextMinDays, 0);
    }
}
