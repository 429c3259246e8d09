// Stand-in for Realm's io.realm.RealmObject: the base class of the stored model classes.
package io.realm;

public abstract class RealmObject {

    /** Removes this stored object; it must be one the store returned, inside a transaction. */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
