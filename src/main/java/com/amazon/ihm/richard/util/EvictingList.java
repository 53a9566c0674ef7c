package com.amazon.ihm.richard.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that keeps at most a fixed number of elements. Adding to a full list evicts the oldest
 * element first, so the list always holds the most recently added ones, oldest first.
 *
 * @param <E> the element type
 */
public class EvictingList<E> extends AbstractList<E> {

    private final int maxSize;
    private final List<E> delegate;

    /**
     * @param maxSize the most elements the list holds; must be positive
     */
    public EvictingList(final int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be positive: " + maxSize);
        }
        this.maxSize = maxSize;
        this.delegate = new ArrayList<>(maxSize + 1);
    }

    @Override
    public E get(final int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    /**
     * Every add goes through here (AbstractList.add(E) appends at size()), so the bound holds for
     * all of them.
     */
    @Override
    public void add(final int index, final E element) {
        delegate.add(index, element);
        // Each count of 1 over the bound drops the oldest element.
        while (delegate.size() > maxSize) {
            delegate.remove(0);
        }
        modCount++;
    }
}
