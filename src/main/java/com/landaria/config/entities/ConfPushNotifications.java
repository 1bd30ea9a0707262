/*
 * Holds the push tag items. validateFields replaces a missing list with an empty one and otherwise
 * passes it through AppConfig.configure.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.ArrayList;

public class ConfPushNotifications extends ConfBase {

    @SerializedName("Tags")
    public ArrayList<ConfTagItem> tags;

    public enum TTagType {
        ONESIGNAL ("OneSignal");

        public String type;

        TTagType(String type){
            this.type = type;
        }

        /**
         * Compares ignoring case, so a lowercase form of the label still matches. Input rejected
         * by UString.stringExists returns false before any comparison.
         */
        public boolean isOfType(String type) {
            if(!UString.stringExists(type))return false;
            return this.type.toLowerCase().equals(type.toLowerCase());
        }
    }

    @Override
    public void validateFields(){
        if(this.tags == null) this.tags = new ArrayList<>();
        else this.tags = (ArrayList<ConfTagItem>) AppConfig.configure(this.tags);
    }

}
