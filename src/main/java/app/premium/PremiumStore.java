/*
 * Stores the premium and developer-mode flags and a saved count in shared preferences, and answers
 * remote-config questions about limits and video ads. One process-wide instance is created lazily
 * under double-checked locking. The LiveData value is always premium OR devMode, recomputed by the
 * constructor and by both setters, so observers see access granted when either flag is set.
 * buildFeatureList lists the features premium unlocks, putting the more-cities item first only
 * once the given count reaches the non-premium limit.
 */
package app.premium;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.minonor.visited.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

public class PremiumStore {
    /**
     * volatile so that double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PremiumStore instance = null;
    Context context;
    private boolean premium;
    private boolean devMode;
    private FirebaseRemoteConfig remoteConfig;
    private SharedPreferences prefs;
    private MutableLiveData<Boolean> premiumLiveData;

    private PremiumStore(Context context) {
        // The passed context is used only to open preferences; the application context is kept so
        // the singleton holds no activity.
        this.prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        this.context = context.getApplicationContext();

        this.premium = prefs.getBoolean("premium", false);
        this.devMode = prefs.getBoolean("devmode", false);

        // Seeded from the stored flags so the first observer immediately gets the current access
        // state.
        this.premiumLiveData = new MutableLiveData<>(premium || devMode);
    }

    public static PremiumStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PremiumStore.class) {
                if (instance == null) {
                    instance = new PremiumStore(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns the value last written by setPurchaseCount, or 0 if it was never written;
     * shouldShowVideoAd measures progress from it.
     */
    private int getPurchaseCount() {
        return prefs.getInt("count", 0);
    }

    public ArrayList<PremiumFeature> buildFeatureList(int currentCount) {
        ArrayList<PremiumFeature> features = new ArrayList<>();

        // Example: with a remote limit of 50, a count of 50 adds the more-cities item, while 49
        // does not.
        if (reachedNonPremiumLimit(currentCount)) {
            features.add(new PremiumFeature(context,
                    R.string.feature_more_cities_title,
                    R.string.feature_more_cities_desc,
                    R.drawable.ic_playlist_add_check_black_24dp));
        }

        features.add(new PremiumFeature(context,
                R.string.feature_marker_colors_title,
                R.string.feature_marker_colors_desc,
                R.drawable.ic_place_black_24dp));

        features.add(new PremiumFeature(context,
                R.string.feature_country_highlight_title,
                R.string.feature_country_highlight_desc,
                R.drawable.ic_public_black_24dp));

        features.add(new PremiumFeature(context,
                R.string.feature_ads_title,
                R.string.feature_ads_desc,
                R.drawable.ic_comment_black_24dp));

        features.add(new PremiumFeature(context,
                R.string.feature_lived_title,
                R.string.feature_lived_desc,
                R.drawable.ic_home_black_24dp));

        return features;
    }

    public boolean isVideoAdsEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("video_ads_enabled");
    }

    public LiveData<Boolean> getPremiumLiveData() {
        return premiumLiveData;
    }

    /**
     * Counts below the remote minimum never show an ad; above it, an ad is due once the count
     * exceeds the saved count by more than the period. Example: minimum 5, period 3, saved 10
     * gives 4 false, 13 false and 14 true.
     */
    public boolean shouldShowVideoAd(int count) {
        long safeCount = FirebaseRemoteConfig
                .getInstance()
                .getLong("min_count_for_video_ad");
        if (count < safeCount) {
            return false;
        }

        long periodicCount = FirebaseRemoteConfig
                .getInstance()
                .getLong("periodic_count_for_video_ad");
        if (count - getPurchaseCount() > periodicCount) {
            return true;
        }

        return false;
    }

    public boolean reachedNonPremiumLimit(int purchaseCount) {
        // Inclusive: a count exactly equal to the remote limit counts as reached.
        return purchaseCount >= remoteConfig.getLong("non_premium_hard_limit");
    }

    public void setDevMode(boolean devmode) {
        prefs.edit().putBoolean("devmode", devmode).apply();
        devMode = devmode;
        // setValue must run on the main thread; because both flags are ORed, turning devMode off
        // keeps access on for a premium user.
        premiumLiveData.setValue(premium || devMode);
    }

    public void setPurchaseCount(int purchaseCount) {
        prefs.edit().putInt("count", purchaseCount).apply();
    }

    /**
     * Protected, so only this package and subclasses can change it; PremiumHelper writes it from
     * billing results.
     */
    protected void setPremium(boolean _premium) {
        // apply saves to preferences asynchronously, while the in-memory flag and LiveData change
        // at once.
        prefs.edit().putBoolean("premium", _premium).apply();
        premium = _premium;
        premiumLiveData.setValue(premium || devMode);
    }
}
