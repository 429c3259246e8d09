package com.weltevio.tecnolikeplus.models.realm_models;

import io.realm.RealmObject;

/**
 *
 *
 * This class will be our POJO used to represent just the id of the articles marked as favorites
 */
public class FavoritesArticleID extends RealmObject{

    /**
     * Not a primary key, so the same article id can be stored more than once.
     */
    private int id;

    public FavoritesArticleID(int id) {
        this.id = id;
    }

    public FavoritesArticleID() {

    }

    public int getId() {
        return id;
    }
}
