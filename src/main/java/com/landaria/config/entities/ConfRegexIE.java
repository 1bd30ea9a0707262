package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped rules that decide whether a URL is internal or external.
 */
public class ConfRegexIE extends ConfBase {

    /**
     * Null until validateFields runs; afterwards never null, and empty when the config lists no
     * rules.
     */
    @SerializedName("Rules")
    public ArrayList<ConfRegexIEItem> rules;

    @Override
    public void validateFields() {
        // A missing list becomes empty; a present one is passed through AppConfig.configure.
        if (rules == null) rules = new ArrayList<>();
        else rules = (ArrayList<ConfRegexIEItem>) AppConfig.configure(rules);
    }
}
