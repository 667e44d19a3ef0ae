/*
 * List that forwards every operation to a wrapped list, defaulting to a new ArrayList when no list
 * or null is given. Results, index bounds, null support and mutability all come from that backing
 * list. The class also extends DataHolder, and its inherited held value is always null because the
 * constructors rely on DataHolder's no-argument constructor.
 */
package jp.co.renbezo.jml.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class DelegatingList<DATA_TYPE> extends DataHolder<DATA_TYPE> implements List<DATA_TYPE> {

    private final List<DATA_TYPE> delegate;

    public DelegatingList() {
        this(new ArrayList<DATA_TYPE>());
    }

    /**
     * The given list is held by reference, not copied, so changes through this wrapper and through
     * the original list are visible to each other.
     */
    public DelegatingList(final List<DATA_TYPE> delegate) {
        if (delegate != null) {
            this.delegate = delegate;
        }
        else {
            // Null falls back to an empty ArrayList, so every forwarding method can use delegate
            // without a null check.
            this.delegate = new ArrayList<DATA_TYPE>();
        }
    }

    @Override
    public void add(int location, DATA_TYPE object) {
        delegate.add(location, object);
    }

    @Override
    public boolean add(DATA_TYPE object) {
        return delegate.add(object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends DATA_TYPE> collection) {
        return delegate.addAll(location, collection);
    }

    @Override
    public boolean addAll(Collection<? extends DATA_TYPE> collection) {
        return delegate.addAll(collection);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean contains(Object object) {
        return delegate.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return delegate.containsAll(collection);
    }

    @Override
    public DATA_TYPE get(int location) {
        return delegate.get(location);
    }

    /**
     * Returns the backing list itself, so edits to the returned list change this list too.
     */
    public List<DATA_TYPE> getDelegate() {
        return delegate;
    }

    @Override
    public int indexOf(Object object) {
        return delegate.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Iterators, list iterators and sublists come straight from the delegate, so their fail-fast
     * behaviour and view behaviour are those of the backing list.
     */
    @Override
    public Iterator<DATA_TYPE> iterator() {
        return delegate.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return delegate.lastIndexOf(object);
    }

    @Override
    public ListIterator<DATA_TYPE> listIterator() {
        return delegate.listIterator();
    }

    @Override
    public ListIterator<DATA_TYPE> listIterator(int location) {
        return delegate.listIterator(location);
    }

    @Override
    public DATA_TYPE remove(int location) {
        return delegate.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return delegate.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return delegate.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return delegate.retainAll(collection);
    }

    @Override
    public DATA_TYPE set(int location, DATA_TYPE object) {
        return delegate.set(location, object);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public List<DATA_TYPE> subList(int start, int end) {
        return delegate.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    /**
     * This method's type parameter shadows the class's DATA_TYPE, so the array's element type is
     * independent of the list's. The delegate decides whether to fill the given array or to
     * allocate a new one.
     */
    @Override
    public <DATA_TYPE> DATA_TYPE[] toArray(DATA_TYPE[] array) {
        return delegate.toArray(array);
    }
}
