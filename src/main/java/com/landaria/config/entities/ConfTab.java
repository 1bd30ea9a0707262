package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped tab menu settings with the list of tab items.
 */
public class ConfTab extends ConfBase {

    /**
     * Boxed, so a missing key stays null until validateFields gives the default.
     */
    @SerializedName("Show_Tab_Menu")
    public Boolean showTabMenu;

    @SerializedName("Auto_Hide_Tab_Menu")
    public Boolean autoHideTabMenu;

    /**
     * Tabs in config order; never null after validateFields.
     */
    @SerializedName("Tab_Items")
    public ArrayList<ConfTabItem> items;

    @Override
    public void validateFields() {
        // The tab bar shows unless the config turns it off; auto hiding on scroll is off by
        // default.
        showTabMenu = AppConfig.checkAndConfigure(showTabMenu, true);
        autoHideTabMenu = AppConfig.checkAndConfigure(autoHideTabMenu, false);
        // A missing list becomes empty; a present one is passed through AppConfig.configure.
        if (items == null) items = new ArrayList<>();
        else items = (ArrayList<ConfTabItem>) AppConfig.configure(items);
    }
}
