/*
 * Code-injection section, enabled unless the config sets false. After validation the item list is
 * never null: a missing list becomes empty, and otherwise each non-null item validates itself.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConfCodeInjecting extends ConfBase {
    @SerializedName("Enable_Injecting")
    public Boolean isEnabled;
    @SerializedName("Code_Injecting_Items")
    public ArrayList<ConfCodeInjectingItem> items;

    @Override
    public void validateFields() {
        isEnabled = AppConfig.checkAndConfigure(isEnabled, true);
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            items = (ArrayList<ConfCodeInjectingItem>)AppConfig.configure(items);
        }
    }
}
