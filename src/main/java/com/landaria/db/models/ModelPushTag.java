/*
 * Realm model for one push tag. The tag text is the primary key, so each text is stored only once.
 */
package com.landaria.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ModelPushTag extends RealmObject {

    @PrimaryKey
    public String tag;

    public ModelPushTag(){}

    public ModelPushTag(String tag){
        this.tag = tag;
    }
}
