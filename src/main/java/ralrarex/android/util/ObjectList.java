/*
 * A growable array of object references that starts with 8 slots and doubles when full. insert and
 * removeAt shift the tail with System.arraycopy, and slots that are freed are set to null.
 */
package ralrarex.android.util;

/** A growable array whose items and size callers read directly. */
public class ObjectList<T> {
    public Object[] items = new Object[8];
    public int size;

    public void add(T item) {
        insert(item, size);
    }

    public void insert(T item, int index) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // Shifts the size - index items from index up one slot. With size 3 and index 1, two items
        // move; with index equal to size, as add passes, none move.
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = item;
        size++;
    }

    public void removeAt(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    /** The index of this very object, or -1. */
    public int indexOf(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public Object getLast() {
        return size == 0 ? null : items[size - 1];
    }

    public void clear() {
        while (size > 0) {
            items[--size] = null;
        }
    }
}
