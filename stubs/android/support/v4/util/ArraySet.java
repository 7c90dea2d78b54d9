// A small stand-in for the Android support library's ArraySet, written for this project: a
// java.util.Set kept in one array list, for the few entries the app stores.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    /**
     * Insertion order and linear search; the library's ArraySet sorts entries by hash.
     */
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        if (items.contains(item)) {
            return false;
        }
        return items.add(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
