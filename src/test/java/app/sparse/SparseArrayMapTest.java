/*
 * Checks SparseArrayMap, an int-keyed map kept in sorted key order, together with the null-safe
 * CompatObjects helpers. The tests cover sorting and overwriting on put, removal that marks a slot
 * which a later insert can reuse, growth from zero capacity, replace, search for values by
 * identity, clone independence and how toString prints a self-reference.
 */
package app.sparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import compat.CompatObjects;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseArrayMapTest {

    @Test
    public void keysStaySortedWhateverTheOrderOfPuts() {
        SparseArrayMap<String> map = new SparseArrayMap<>();
        map.put(5, "e");
        map.put(1, "a");
        map.put(3, "c");
        map.put(3, "C");
        assertEquals("{1=a, 3=C, 5=e}", map.toString());
        // get with a default returns that default for key 2, which is absent.
        assertEquals("x", map.get(2, "x"));
    }

    @Test
    public void removedSlotsAreSkippedAndReused() {
        SparseArrayMap<String> map = new SparseArrayMap<>();
        map.put(10, "a");
        map.put(20, "b");
        map.put(30, "c");
        map.removeAt(1);
        map.removeAt(1);                 // a second removal of the slot changes nothing
        assertNull(map.get(20));
        map.insert(15, "n");             // takes the removed slot without shifting
        assertEquals("{10=a, 15=n, 30=c}", map.toString());
        map.removeAt(0);
        // Once key 10 is removed, two entries remain and index 0 holds 15, so the removed slots no
        // longer count.
        assertEquals(2, map.size());
        assertEquals(15, map.keyAt(0));
        assertEquals(-1, map.indexOfKey(10));   // ~0: would go first
        assertEquals(-3, map.indexOfKey(40));   // ~2: would go last
    }

    @Test
    public void growsFromZeroCapacityThroughInserts() {
        SparseArrayMap<Integer> map = new SparseArrayMap<>(0);
        // Keys are put from 40 down to 1, so each put lands before every existing key and the
        // capacity must grow several times from zero.
        for (int k = 40; k > 0; k--) {
            map.put(k, k * 10);
        }
        assertEquals(40, map.size());
        for (int i = 0; i < 40; i++) {
            assertEquals(i + 1, map.keyAt(i));
            assertEquals(Integer.valueOf((i + 1) * 10), map.valueAt(i));
        }
        // The helper rounds a requested size of 10 up to 13.
        assertEquals(13, ContainerHelpers.idealIntArraySize(10));
    }

    @Test
    public void replaceOnlyChangesExistingKeys() {
        SparseArrayMap<String> map = new SparseArrayMap<>();
        map.put(1, "a");
        assertEquals("a", map.replace(1, "b"));
        // replace on an absent key returns null and adds nothing, as the toString below shows.
        assertNull(map.replace(2, "z"));
        assertEquals("{1=b}", map.toString());
    }

    @Test
    public void valuesAreFoundByIdentityAndCloneIsIndependent() {
        SparseArrayMap<Object> map = new SparseArrayMap<>();
        String value = "v";
        map.put(1, value);
        // Storing the map inside itself makes toString print "(this Map)" instead of recursing.
        map.put(2, map);
        assertEquals(0, map.indexOfValue(value));
        // A distinct String equal to "v" is not found, so indexOfValue compares with == and not
        // with equals.
        assertEquals(-1, map.indexOfValue(new String("v")));
        assertEquals("{1=v, 2=(this Map)}", map.toString());

        SparseArrayMap<Object> copy = map.clone();
        copy.put(3, "w");
        map.clear();
        assertTrue(map.isEmpty());
        // The clone holds the two original entries plus "w", and clearing the original leaves it
        // untouched.
        assertEquals(3, copy.size());
        assertFalse(copy.containsValue(copy));   // the map itself was stored, not its clone
    }

    @Test
    public void compatObjectsAreNullSafe() {
        assertTrue(CompatObjects.equalsCompat(null, null));
        assertFalse(CompatObjects.equalsCompat(null, "a"));
        assertTrue(CompatObjects.equalsCompat("a", new String("a")));
        assertEquals(Arrays.hashCode(new Object[] {"a", null}), CompatObjects.hashOf("a", null));
        assertEquals("-", CompatObjects.toStringOrDefault(null, "-"));
        // The catch checks the message and returns; reaching the throw below means requireNonNull
        // accepted null.
        try {
            CompatObjects.requireNonNull(null, "missing");
        } catch (NullPointerException e) {
            assertEquals("missing", e.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
