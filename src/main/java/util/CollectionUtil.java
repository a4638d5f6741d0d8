package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class CollectionUtil {

  private CollectionUtil() {}

  /**
   * A copy of the collection, so a loop over it is not disturbed when the collection changes.
   */
  public static <T> List<T> snapshot(Collection<T> other) {
    return new ArrayList<>(other);
  }
}
