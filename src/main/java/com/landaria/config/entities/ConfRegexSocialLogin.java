package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped rules for social login pages and how such pages are opened.
 */
public class ConfRegexSocialLogin extends ConfBase {

    /**
     * Same item shape as ConfRegexIE; null until validateFields, afterwards never null and empty
     * when no rules are given.
     */
    @SerializedName("Rules")
    public ArrayList<ConfRegexIEItem> rules;

    /**
     * "webview" opens social login pages like ordinary links instead of in the pop-up dialog.
     */
    @SerializedName("Opening_Method")
    public String regexSocialLoginOpeningMethod;

    @Override
    public void validateFields() {
        regexSocialLoginOpeningMethod = AppConfig.checkAndConfigure(regexSocialLoginOpeningMethod);
        // A missing list becomes empty; a present one is passed through AppConfig.configure.
        if (rules == null) rules = new ArrayList<>();
        else rules = (ArrayList<ConfRegexIEItem>) AppConfig.configure(rules);
    }
}
