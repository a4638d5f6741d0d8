package lifecycle;

/**
 * Something whose lifecycle can be followed by {@link LifecycleListener}s.
 */
public interface LifecycleListenerRegistry {
  /**
   * Listeners added here follow this object's lifecycle until they are removed.
   */
  void addListener(LifecycleListener listener);

  void removeListener(LifecycleListener listener);
}
