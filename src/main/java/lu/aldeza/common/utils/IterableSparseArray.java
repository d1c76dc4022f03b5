/*
 * A SparseArray that works in for-each loops. Its iterator walks the values by index from 0 to
 * size()-1 through valueAt, which SparseArray keeps in ascending key order, so gaps between keys
 * are skipped and the keys themselves are never exposed.
 */
package lu.aldeza.common.utils;

import android.util.SparseArray;

import java.util.Iterator;

public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    public IterableSparseArray() {
        super();
    }

    public IterableSparseArray(int capacity) {
        super(capacity);
    }

    @Override
    public Iterator<E> iterator() {
        return new SparseIterator<E>(this);
    }

    private static final class SparseIterator<T> implements Iterator<T> {

        private SparseArray<T> array;
        private int pos = 0;

        private SparseIterator(final SparseArray<T> array) {
            this.array = array;
        }

        @Override
        public boolean hasNext() {
            // size() is read on every call, so adding or removing entries during iteration shifts
            // which values are visited.
            return pos < array.size();
        }

        @Override
        public T next() {
            return array.valueAt(pos++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }
}
