/*
 * Realm-stored article keyed by id: the full constructor copies the fields, clears the read-later
 * flag and derives longDate from the date string, so articles can be ordered by a plain number;
 * readLater is the only field changed afterwards.
 */
package com.weltevio.tecnolikeplus.models.realm_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 *
 *
 * This class will be our POJO used to represent an article
 */
public class Article extends RealmObject {

    @PrimaryKey
    private int id;
    @Required
    private String title;
    @Required
    private String content;
    @Required
    private String date;
    private int category;
    private int author;
    @Required
    private String imageUrl;
    @Required
    private String link;
    @Required
    private String slug;
    private boolean readLater;
    private long longDate;

    /**
     * Realm needs this public no-argument constructor to create instances itself; it skips the
     * longDate derivation.
     */
    @SuppressWarnings("unused")
    public Article() {
    }

    public Article(int id, String title, String content, String date, int category, int author, String imageUrl, String link, String slug){
        this.id = id ;
        this.title = title;
        this.content = content;
        this.date = date;
        this.category = category;
        this.author = author;
        this.imageUrl = imageUrl;
        this.link = link;
        this.slug = slug;
        readLater = false;
        // Must run after date is assigned, since getLongDate reads it through getDate.
        longDate = getLongDate();
    }

    public int getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getContent(){
        return content;
    }
    public String getDate() {
        return date;
    }
    public int getCategory() {
        return category;
    }
    public int getAutor() {
        return author;
    }
    public String getImageUrl(){
        return imageUrl;
    }
    public String getLink(){
        return link;
    }
    public String getSlug(){
        return slug;
    }
    public boolean isReadLater() {
        return readLater;
    }
    public void setIsReadLater(boolean readLater) {
        this.readLater = readLater;
    }

    /**
     * This methode will convert a timestamp obtained from the json to a long(it's used to sort the articles while we keep a more eficient storage)
     * @return long date
     */
    private long getLongDate(){
        // Joins the first four characters, the text between the first and last '-', and the text
        // between the last '-' and 'T', so YYYY-MM-DDThh:mm:ss becomes the number YYYYMMDD, whose
        // numeric order matches date order. A date lacking 'T' or two '-' makes substring throw,
        // and any non-digit part makes parseLong throw, so the constructor fails.
        longDate = Long.parseLong(String.format("%s%s%s", getDate().substring(0, 4), getDate().substring(getDate().indexOf('-') + 1, getDate().lastIndexOf('-')), getDate().substring(getDate().lastIndexOf('-') + 1, getDate().indexOf('T'))));
        return longDate;
    }
}
