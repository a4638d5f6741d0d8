package lifecycle;

import android.app.Activity;

/** Told when an activity is destroyed. */
interface ActivityLifecycleListener {
  /**
   * Called with the activity that is being destroyed.
   */
  void onActivityDestroyed(Activity activity);
}
