/*
 * Null-tolerant helpers for equality, hashing, null checks and string conversion. On API level 19
 * and above, equality and hashing delegate to java.util.Objects. Below that level the same logic
 * is written out, so the results match either way.
 */
package compat;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class CompatObjects {

    public static boolean equalsCompat(Object o1, Object o2) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Objects.equals(o1, o2);
        } else {
            return (o1 == o2) || (o1 != null && o1.equals(o2));
        }
    }

    public static int hashOf(Object... objects) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Objects.hash(objects);
        } else {
            return Arrays.hashCode(objects);
        }
    }

    public static <T> T requireNonNull(T reference, String message) {
        if (reference == null) throw new NullPointerException(message);
        return reference;
    }

    public static String toStringOrDefault(Object o, String ifNull) {
        return o != null ? o.toString() : ifNull;
    }
}
