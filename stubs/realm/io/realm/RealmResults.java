// Stand-in for Realm's io.realm.RealmResults: the objects of the store that matched a query, as
// they were when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** The last object found; throws IndexOutOfBoundsException when nothing matched. */
    public E last() {
        return items.get(items.size() - 1);
    }
}
