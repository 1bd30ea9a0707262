/*
 * Realm model for a received push message, whose tags are held as a list of tag objects.
 */
package com.landaria.db.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ModelPush extends RealmObject {

    @PrimaryKey
    public String id;

    public RealmList<ModelPushTag> tags;

    public String title;
    public String description;
    public String largeImageURL;
    public String url;
    public long receivedTimestamp;

    /**
     * Realm needs this public no-argument constructor to build instances. The other constructor
     * leaves the primary key id null, so callers assign it separately.
     */
    public ModelPush(){}

    public ModelPush(RealmList<ModelPushTag> tags, String title, String description, String largeImageURL, String url, long receivedTimestamp){
        this.tags = tags;
        this.title = title;
        this.description = description;
        this.largeImageURL = largeImageURL;
        this.url = url;
        this.receivedTimestamp = receivedTimestamp;
    }
}
