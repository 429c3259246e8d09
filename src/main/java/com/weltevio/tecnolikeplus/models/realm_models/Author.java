/*
 * Realm-stored author keyed by id, with a name and a list of Article objects that callers fill
 * through getArticles.
 */
package com.weltevio.tecnolikeplus.models.realm_models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 *
 *
 * This class will be our POJO used to represent an author
 */
public class Author extends RealmObject{

    @PrimaryKey
    private int id;
    @Required
    private String name;
    private RealmList<Article> articles;

    @SuppressWarnings("unused")
    public Author() {
    }

    public Author(int id, String name){
        this.id = id;
        this.name = name;
        // Only this constructor creates the list; an object made with the no-argument constructor
        // keeps articles null.
        articles = new RealmList<>();
    }

    @SuppressWarnings("unused")
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<Article> getArticles() {
        return articles;
    }
}
