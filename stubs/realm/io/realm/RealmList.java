// Stand-in for Realm's io.realm.RealmList: a plain list of model objects.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
