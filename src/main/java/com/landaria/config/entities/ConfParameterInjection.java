/*
 * Holds a parameter name, an enabled flag and a list of exclusion rules. validateFields normalises
 * the first two and processes the rule list.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConfParameterInjection extends ConfBase {

    @SerializedName("Enabled")
    public Boolean isEnabled;

    @SerializedName("Parameter")
    public String parameter;

    @SerializedName("Exclusion_Rules")
    public ArrayList<ConfRegexIEItem> rules;

    @Override
    public void validateFields() {
        isEnabled = AppConfig.checkAndConfigure(isEnabled);
        parameter = AppConfig.checkAndConfigure(parameter);
        // A missing rule list becomes an empty list; otherwise the list goes through
        // AppConfig.configure and is cast back.
        if(rules == null) rules = new ArrayList<>();
        else this.rules = (ArrayList<ConfRegexIEItem>) AppConfig.configure(this.rules);
    }


}
