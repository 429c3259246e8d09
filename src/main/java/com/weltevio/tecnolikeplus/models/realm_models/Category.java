/*
 * Realm-stored category keyed by id, with a required name and an article count.
 */
package com.weltevio.tecnolikeplus.models.realm_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 *
 *
 * This class will be our POJO used to represent a category
 */
public class Category extends RealmObject {

    @PrimaryKey
    private int id;
    @Required
    private String name;
    /**
     * Stored as passed to the constructor and never recomputed here, so it matches the real number
     * of articles only if the caller supplies it so.
     */
    private int articlesCount;

    @SuppressWarnings("unused")
    public Category() {
    }

    public Category(int id, String name, int articlesCount){
        this.id = id;
        this.name = name;
        this.articlesCount = articlesCount;
    }

    @SuppressWarnings("unused")
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unused")
    public int getArticlesCount() {
        return articlesCount;
    }
}
