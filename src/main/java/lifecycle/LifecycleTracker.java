/*
 * Keeps started and destroyed flags, which startAll, stopAll and destroyAll set before notifying
 * every registered listener. It also replays the current state to each listener as it is added.
 */
package lifecycle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import util.CollectionUtil;

/** A registry that remembers the current lifecycle state and forwards it to its listeners. */
class LifecycleTracker implements LifecycleListenerRegistry {
  /**
   * The keys are weak, so a listener that is no longer referenced elsewhere drops out without
   * removeListener being called.
   */
  private final Set<LifecycleListener> targets =
      Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());
  private boolean isStarted;
  private boolean isDestroyed;

  @Override
  public void removeListener(LifecycleListener listener) {
    targets.remove(listener);
  }

  @Override
  public void addListener(LifecycleListener listener) {
    targets.add(listener);

    // Destroyed takes priority over started because destroyAll leaves isStarted unchanged. A
    // tracker that was never started reports onStop.
    if (isDestroyed) {
      listener.onDestroy();
    } else if (isStarted) {
      listener.onStart();
    } else {
      listener.onStop();
    }
  }

  void destroyAll() {
    isDestroyed = true;

    for (LifecycleListener target : CollectionUtil.snapshot(targets)) {
      target.onDestroy();
    }
  }

  void startAll() {
    isStarted = true;

    for (LifecycleListener target : CollectionUtil.snapshot(targets)) {
      target.onStart();
    }
  }

  void stopAll() {
    isStarted = false;

    for (LifecycleListener target : CollectionUtil.snapshot(targets)) {
      target.onStop();
    }
  }
}
