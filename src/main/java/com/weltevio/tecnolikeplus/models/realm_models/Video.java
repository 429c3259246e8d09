package com.weltevio.tecnolikeplus.models.realm_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 *
 *
 * This class will be our POJO used to represent a video of the channel
 */
public class Video extends RealmObject {

    /**
     * The video id of the channel, also used to build its watch address.
     */
    @PrimaryKey
    private String id;
    /**
     * Like id, these are persisted Realm fields, so renaming one changes the stored schema.
     */
    private String title;
    private String channel;
    private String date;
    /**
     * Two thumbnail addresses of different sizes are stored side by side.
     */
    private String defaultImage;
    private String mediumImage;

    /**
     * Realm creates instances through this no-argument constructor; the annotation only silences
     * the unused warning.
     */
    @SuppressWarnings("unused")
    public Video() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getMediumImage() {
        return mediumImage;
    }

    public void setMediumImage(String mediumImage) {
        this.mediumImage = mediumImage;
    }
}
