package util;

/**
 * IntSparseMap maps primitive int keys to Objects. Keys are kept sorted in an
 * array and looked up by binary search; removed entries are only marked and
 * the arrays are compacted lazily.
 *
 * @param <E> the type of Objects in the IntSparseMap.
 */
public class IntSparseMap<E> implements Cloneable {
    /**
     * Marks a removed slot. Only identity is compared, so no stored value can ever be taken for
     * it.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Set by remove(). While true, size and slot indices still count removed slots, so the
     * index-based accessors compact first.
     */
    private boolean needsGarbageCollection;

    /**
     * keys[0..size) is strictly ascending and values is parallel to it. Slots at and past size are
     * unused.
     */
    private int[] keys;
    private Object[] values;
    private int size;

    /**
     * Creates a new IntSparseMap containing no mappings.
     */
    public IntSparseMap() {
        this(10);
    }

    /**
     * Creates a new IntSparseMap containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     * @param initialCapacity The initial capacity.
     */
    public IntSparseMap(int initialCapacity) {
        needsGarbageCollection = false;
        // The shared empty arrays have length 0, so the first append or put sees size >=
        // keys.length and allocates real arrays.
        if (initialCapacity == 0) {
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            final int size = ContainerHelpers.idealSize(initialCapacity);
            keys = new int[size];
            values = new Object[size];
        }
    }

    /**
     * Slides live entries down in their original order, so keys stay sorted. Example: values [a,
     * T, b] with size 3 becomes [a, b, null] with size 2.
     */
    private void garbageCollect() {
        final int size = this.size;

        int position = 0;
        final int[] keys = this.keys;
        final Object[] values = this.values;

        for (int i = 0; i < size; i++) {
            Object value = values[i];
            if (value != TOMBSTONE) {
                if (i != position) {
                    keys[position] = keys[i];
                    values[position] = value;
                    // Vacated slots drop their reference so the moved value is held only once.
                    values[i] = null;
                }
                position++;
            }
        }
        needsGarbageCollection = false;
        this.size = position;
    }

    /**
     * Appends the specified key-value pair at the end of the map. A key that
     * is not greater than <code>keyAt(size()-1)</code> is handed to
     * {@link #put(int, Object)} instead.
     * <p></p>
     * This method takes amortized O(1) time, but is O(n) worst case.
     *
     * @param  key      the key to append to the map
     * @param  value    the value to append for the associated key
     */
    public void append(final int key, E value) {
        int size = this.size;

        // Keys that do not come after the last key are placed by put().
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }

        // Compaction is put off until the array is full, so removals cost nothing until space is
        // needed.
        if (needsGarbageCollection && size >= keys.length) {
            garbageCollect();
            // Compaction shrinks size, so the local copy is stale.
            size = this.size;
        }

        if (size >= keys.length) {
            final int n = ContainerHelpers.idealSize(size + 1);

            final int[] nkeys = new int[n];
            final Object[] nvalues = new Object[n];

            // Copies the whole old length, including unused slots past size.
            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[size] = key;
        values[size] = value;
        this.size = size + 1;
    }

    /**
     * Removes all key-value mappings and sets the new size to zero.
     * This method does not release resources used by the map.
     */
    public void clear() {
        final int size = this.size;
        final Object[] values = this.values;
        // Only the live range is nulled. Keys are left in place, and no index below size can then
        // hold a removed marker, so the flag is cleared.
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        this.size = 0;
        needsGarbageCollection = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IntSparseMap<E> clone() {
        try {
            IntSparseMap<E> clone = (IntSparseMap<E>) super.clone();
            // The arrays are copied so the clone's writes don't reach this map. The stored values
            // themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     * @param key The key identifying the Object.
     * @return The Object identified, or {@code null} if no such mapping could be found.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     * @param key The key identifying the <code>Object</code>.
     * @param valueIfKeyNotFound The value to be returned if
     *        an associated <code>Object</code> was not found.
     * @return The Object identifying, or <b>valueIfKeyNotFound</b> if no such mapping could be found.
     */
    public E get(int key, E valueIfKeyNotFound) {
        // A negative result is the bitwise complement of the insertion point, as put() relies on.
        // Removed slots keep their keys, so the search needs no compaction.
        int i = ContainerHelpers.binarySearch(keys, size, key);
        // A removed key is still found by the search and is reported as absent.
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            @SuppressWarnings("unchecked")
            final E value = (E) values[i];
            return value;
        }
    }

    /**
     * Returns the index of the first mapping whose value is the given
     * object (compared by identity), or -1 if there is none.
     * @param value The value identifying the Object.
     * @return The index identifying the Object, or -1 if no such
     *  mapping could be found.
     */
    public int indexOfValue(E value) {
        // Compacting first makes the returned index agree with keyAt() and valueAt(). Values are
        // matched by ==, not equals().
        if (needsGarbageCollection) {
            garbageCollect();
        }

        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    /**
     * Returns the given key from the specified <code>index</code>.
     *
     * @return the key corresponding to the given index
     */
    public int keyAt(int index) {
        if (needsGarbageCollection) {
            garbageCollect();
        }
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified Object,
     * replacing the previous mapping from the specified key if there
     * was one.
     * @param key The key identifying the object;
     * @param value The <code>Object</code> mapped from the key.
     */
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);
        if (i >= 0) {
            // This also covers a removed slot with the same key, which is revived by the
            // overwrite.
            values[i] = value;
        } else {
            i = ~i;

            // The removed key at i is greater than key, and keys[i-1] is smaller, so reusing slot
            // i keeps the order with no shift. Example: keys [2,5,9] with 5 removed; put(4) lands
            // at 1, giving [2,4,9].
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (needsGarbageCollection) {
                // After compacting, search again for the insertion point.
                if (size >= keys.length) {
                    garbageCollect();
                    // Compaction moves entries, so the old insertion point is invalid.
                    i = ~ContainerHelpers.binarySearch(keys, size, key);
                }
            }

            if (size >= keys.length) {
                int n = ContainerHelpers.idealSize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            if (size - i != 0) {
                // arraycopy copies overlapping ranges correctly, so shifting the tail right by one
                // within the same array is sound.
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Marks the mapping at the specified index as removed, if it is not already.
     * @param index The index of the mapping to be removed.
     */
    public void remove(int index) {
        // Nothing is compacted here, so indices taken before this call stay valid for further
        // remove() calls. The next compacting accessor shifts them.
        if (values[index] != TOMBSTONE) {
            values[index] = TOMBSTONE;
            needsGarbageCollection = true;
        }
    }

    /**
     * @return the number of key-value mappings that this IntSparseMap
     * currently stores.
     */
    public int size() {
        // After compaction, size counts live mappings only.
        if (needsGarbageCollection) {
            garbageCollect();
        }

        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * IntSparseMap stores.
     *
     * @param index the index
     * @return the value associated with the given index in this mapping
     */
    public E valueAt(int index) {
        if (needsGarbageCollection) {
            garbageCollect();
        }

        @SuppressWarnings("unchecked")
        final E res = (E) values[index];
        return res;
    }

    /**
     * Returns a string containing a concise, human-readable description
     * of this object.
     * @return a printable representation of this object.
     */
    @Override
    public String toString() {
        // size() compacts first, so the keyAt() and valueAt() calls in the loop don't shift
        // indices.
        if (size() <= 0) {
            return "{}";
        }

        // Assumes about 28 characters per entry. The builder grows if that is exceeded.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            final E value = valueAt(i);
            // Printing a map that contains itself would otherwise recurse without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
