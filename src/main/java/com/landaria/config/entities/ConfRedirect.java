/*
 * Holds the list of redirect items. validateFields swaps a missing list for an empty one;
 * otherwise it runs the list through AppConfig.configure and casts the result back.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConfRedirect extends ConfBase {

    @SerializedName("Redirect_Items")
    public ArrayList<ConfRedirectItem> items;

    @Override
    public void validateFields() {
        if(this.items == null) this.items = new ArrayList<>();
        else this.items = (ArrayList<ConfRedirectItem>) AppConfig.configure(this.items);
    }
}
