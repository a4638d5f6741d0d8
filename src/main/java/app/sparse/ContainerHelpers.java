package app.sparse;

/**
 * Shared empty arrays, array sizing and key search for {@link SparseArrayMap}.
 */
class ContainerHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * The smallest capacity of the form (2^k - 12) / 4 that holds need ints, so the array plus
     * its header fills a power-of-two allocation; e.g. 10 gives 13.
     */
    static int idealIntArraySize(int need) {
        int bytes = need * 4;
        // Starts at 16 bytes, so a need of 0 gives 1.
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Searches keys[0..size), which must be ascending. Returns the key's index, or ~insertionPoint
     * when it is missing.
     */
    static int binarySearch(int[] keys, int size, int key) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midVal = keys[mid];

            if (midVal < key) {
                lo = mid + 1;
            } else if (midVal > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Size 0 gives ~0 = -1, and ~result turns this back into the insertion point. With
        // duplicate keys any matching index may come back.
        return ~lo;
    }
}
