package app.sparse;

/**
 * Maps integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 *
 * <p>Mappings are kept in sorted parallel arrays, using a binary search to find keys.
 * Removed entries are only marked and are compacted lazily.</p>
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt} and {@link #valueAt}. Iterating over the keys using
 * <code>keyAt(i)</code> with ascending values of <code>i</code> will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(i)</code>.</p>
 */
public class SparseArrayMap<E> implements Cloneable {

    /**
     * Sentinel for a removed slot. It is compared by identity, so no caller's value can equal it.
     */
    private static final Object DELETED = new Object();
    /**
     * Set while some slot below size may hold DELETED. Index-based accessors compact first so
     * their indices only cover live entries.
     */
    private boolean needsGc = false;

    private int[] keys;
    private Object[] values;
    /**
     * Used slots, including DELETED ones until gc runs. keys[0..size) always stays strictly
     * ascending.
     */
    private int size;

    /**
     * Creates a new SparseArrayMap containing no mappings.
     */
    public SparseArrayMap() {
        this(10);
    }

    /**
     * Moves live entries to the front in their original order and drops DELETED slots. Example:
     * values [a, DELETED, b] with size 3 become [a, b] with size 2. Entries only move left, so key
     * order holds.
     */
    private void gc() {
        int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for(int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    // Clears the vacated slot so no reference outlives the new size.
                    values[i] = null;
                }

                ++o;
            }
        }

        needsGc = false;
        size = o;
    }

    /**
     * Puts a key/value pair into the array, optimizing for the case where
     * the key is greater than all existing keys in the array.
     */
    public void put(int key, E value) {
        int s = size;
        // Fast path: a key above the current last key can be appended without a search and still
        // keep the keys sorted.
        if (s == 0 || key > keys[s - 1]) {
            // Compacting when full may free room and avoid growing the arrays.
            if (needsGc && s >= keys.length) {
                gc();
                s = size;
            }

            int pos = s;
            if (pos >= keys.length) {
                int n = ContainerHelpers.idealIntArraySize(pos + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                // Copies whole arrays, but only [0, size) is meaningful.
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            keys[pos] = key;
            values[pos] = value;
            size = pos + 1;
            return;
        }

        // A key not above the last one needs either replacement or a sorted insert.
        insert(key, value);
    }

    /**
     * Removes all key-value mappings from this SparseArrayMap.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;

        // Nulls values so they are not retained. Keys are left as they are because size bounds
        // every read.
        for(int i = 0; i < n; ++i) {
            values[i] = null;
        }

        size = 0;
        needsGc = false;
    }

    /**
     * Creates and returns a copy of this {@code SparseArrayMap}.
     */
    @Override
    public SparseArrayMap<E> clone() {
        SparseArrayMap<E> clone = null;
        try {
            // super.clone copies size and needsGc. The arrays are cloned so the two maps'
            // structures are independent, but the value objects are shared.
            clone = (SparseArrayMap<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        return clone;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation composes a string by iterating over its mappings. If
     * this map contains itself as a value, the string "(this Map)"
     * will appear in its place.
     */
    @Override
    public String toString() {

        // size() compacts pending removals, so the loop below reads only live entries.
        if (this.size() <= 0) {
            return "{}";
        } else {
            // Assumes about 28 characters per entry; this only presizes the buffer.
            StringBuilder buffer = new StringBuilder(this.size * 28);
            buffer.append('{');

            for(int i = 0; i < this.size; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                int key = this.keyAt(i);
                buffer.append(key);
                buffer.append('=');
                E value = this.valueAt(i);
                // Avoids endless recursion when the map holds itself.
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

    /**
     * Creates a new SparseArrayMap containing no mappings that will not require any
     * additional memory allocation to store the specified number of mappings.  If you supply
     * an initial capacity of 0, the sparse array will be initialized with a light-weight
     * representation not requiring any additional array allocations.
     */
    public SparseArrayMap(int initialCapacity) {
        // Zero capacity shares the helper's empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            int n = ContainerHelpers.idealIntArraySize(initialCapacity);

            keys = new int[n];
            values = new Object[n];
        }
    }

    /**
     * Returns true if the specified value is in the array, false otherwise.
     * Values are compared by identity.
     */
    public boolean containsValue(E value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public E get(int key, E valueIfKeyNotFound) {
        // Searches possibly uncompacted keys. A matching key whose value is DELETED counts as
        // absent.
        int i = ContainerHelpers.binarySearch(keys, size, key);
        return i >= 0 && values[i] != DELETED ? (E) values[i] : valueIfKeyNotFound;
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        // Compacts first so the index matches keyAt and valueAt.
        if (needsGc) {
            gc();
        }

        return ContainerHelpers.binarySearch(keys, size, key);
    }

    /**
     * Returns an index for which {@link #valueAt} would return the
     * specified value, or a negative number if no keys map to the
     * specified value.
     * Beware that this is a linear search, unlike lookups by key,
     * and that multiple keys can map to the same value and this will
     * find only one of them.
     * Values are compared by identity ({@code ==}).
     */
    public int indexOfValue(E value) {
        // Compacts first so the returned index is valid for valueAt.
        if (needsGc) {
            gc();
        }

        for (int i = 0; i < size; i++) {
            Object item = values[i];
            // Identity, not equals. Passing null finds the first null value.
            if (item == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if this map contains no key-value mappings.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseArrayMap stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        if (needsGc) {
            gc();
        }

        // Index must be below size(); only the array length is checked.
        return keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing the previous
     * mapping from the specified key if there was one.
     */
    public void insert(int key, E value) {
        // A negative result encodes the insertion point as ~pos.
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            // Also overwrites DELETED when the key itself was removed, which revives the entry.
            values[i] = value;
        } else {
            i = ~i;

            // Reuses a removed slot at the insertion point without shifting. Order holds because
            // key lies between keys[i-1] and the old keys[i].
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacts only when full. Compaction moves indices, so the search runs again.
            if (needsGc && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // New capacity comes from idealIntArraySize and is at least size + 1.
                int n = ContainerHelpers.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            ++size;
        }
    }

    /**
     * Removes the mapping at the specified index, if it was not already removed.
     */
    public void removeAt(int index) {
        // Only marks the slot; size stays until gc. Repeating the call on the same index does
        // nothing.
        if (values[index] != DELETED) {
            values[index] = DELETED;
            needsGc = true;
        }
    }

    /**
     * Replaces the value for the specified key, if there is an existing mapping from the key.
     *
     * <p>If there is no mapping for the specified key, this has no effect.
     */
    public E replace(int key, E value) {
        // indexOfKey compacts first, so a removed key gives a negative index.
        int index = indexOfKey(key);
        if (index >= 0) {
            E oldValue = (E) values[index];
            values[index] = value;
            return oldValue;
        }

        // Null means either no mapping or a previous value of null.
        return null;
    }

    /**
     * Returns the number of key-value mappings that this SparseArrayMap
     * currently stores.
     */
    public int size() {
        if (needsGc) {
            gc();
        }

        return size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseArrayMap stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    public E valueAt(int index) {
        if (needsGc) {
            gc();
        }

        // Index must be below size(); only the array length is checked.
        return (E) values[index];
    }
}
