/*
 * Realm helpers for the article cache: an id lookup for Article, Author or Category, insertion of
 * an article only when its id is absent, a field-by-field comparison, and trimming the stored
 * articles once more than ten exist. The insert and trim helpers open their own write
 * transactions, so they must not be called from inside another transaction on the same Realm.
 */
package com.weltevio.tecnolikeplus.tools;

import androidx.annotation.NonNull;

import com.weltevio.tecnolikeplus.models.realm_models.Article;
import com.weltevio.tecnolikeplus.models.realm_models.Author;
import com.weltevio.tecnolikeplus.models.realm_models.Category;

import io.realm.Realm;
import io.realm.RealmObject;

public abstract class RealmExtraTools {

    /**
     * Chooses the query by fully qualified class name, so any other class, or a model moved to
     * another package, returns false instead of failing.
     */
    public static <T extends RealmObject> boolean exists(Realm realm, Class<T> clazz, int id) {
        Article article;
        Author author;
        Category category;
        switch (clazz.getName()) {
            case "com.weltevio.tecnolikeplus.models.realm_models.Article":

                article = realm.where(Article.class).equalTo("id", id).findFirst();
                if (article != null && article.getId() == id) {
                    return true;
                }
                break;

            case "com.weltevio.tecnolikeplus.models.realm_models.Author":
                author = realm.where(Author.class).equalTo("id", id).findFirst();
                if (author != null && author.getId() == id) {
                    return true;
                }
                break;

            case "com.weltevio.tecnolikeplus.models.realm_models.Category":
                category = realm.where(Category.class).equalTo("id", id).findFirst();
                if (category != null && category.getId() == id) {
                    return true;
                }
                break;
        }

        return false;
    }

    public static void addArticlesToRealm(Realm realmInstance, Article article) {
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                // The check and the copy run inside one write transaction, so no other write can
                // add the same id between them.
                if (!RealmExtraTools.exists(realmInstance, Article.class, article.getId())) {
                    realmInstance.copyToRealm(article);
                }
            }
        });
    }

    /**
     * True only when title, content, category, image URL, link and slug all match; a null text
     * field on art1 throws a NullPointerException.
     */
    public static boolean areEqual(Article art1, Article art2) {
        return art1.getTitle().equals(art2.getTitle()) &&
                art1.getContent().equals(art2.getContent()) &&
                art1.getCategory() == art2.getCategory() &&
                art1.getImageUrl().equals(art2.getImageUrl()) &&
                art1.getLink().equals(art2.getLink()) &&
                art1.getSlug().equals(art2.getSlug());
    }

    /**
     * Deletes at most one article per call, the last of findAll's results: with 12 stored, one
     * call leaves 11, so reaching ten takes repeated calls.
     */
    public static void removeLastArticleFromRealm(Realm realmInstance) {
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                if (realmInstance.where(Article.class).findAll().size() > 10) {
                    realmInstance.where(Article.class).findAll().last().deleteFromRealm();
                }
            }
        });
    }

}
