/*
 * Holds the data for one card as an immutable value: each constructor fills only its own subset of
 * fields and the getters return them unchanged, so what a reader gets back depends on which
 * constructor built the object.
 */
package com.weltevio.tecnolikeplus.models;

import com.weltevio.tecnolikeplus.tools.ViewTypes;

/**
 *
 *
 * This class will represent a pojo for our cardView
 */
public class CustomView {

    /**
     * Set by both constructors and never changed afterwards, since no setter exists.
     */
    private ViewTypes viewType;
    private String videoId, videoTitle, videoDescription, videoDate, channel, videoImage;
    private int views, likes, dislikes;

    /**
     * Counts form: video id, image, date and channel are left null.
     */
    public CustomView(ViewTypes viewType, String videoTitle, String videoDescription, int views, int likes, int dislikes) {
        this.viewType = viewType;
        this.videoTitle = videoTitle;
        this.videoDescription = videoDescription;
        this.views = views;
        this.likes = likes;
        this.dislikes = dislikes;
    }

    /**
     * Video form: views, likes and dislikes are left at 0, so a card built this way reads as
     * having zero counts rather than missing ones.
     */
    public CustomView(ViewTypes viewType, String videoId, String videoTitle, String videoDescription, String videoImage, String videoDate, String channel) {
        this.viewType = viewType;
        this.videoId = videoId;
        this.videoTitle = videoTitle;
        this.videoDescription = videoDescription;
        this.videoImage = videoImage;
        this.videoDate = videoDate;
        this.channel = channel;
    }

    public ViewTypes getViewType() {
        return viewType;
    }

    public String getVideoId(){
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public String getVideoDate() {
        return videoDate;
    }

    public String getChannel() {
        return channel;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public int getViews() {
        return views;
    }

    public int getLikes() {
        return likes;
    }
    public int getDislikes(){
        return dislikes;
    }
}
