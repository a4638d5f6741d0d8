/*
 * Inflates one screen with an upgrade button. A click opens the premium upgrade screen when the
 * remote flag settings_enabled is on; otherwise it opens the remove-ads screen with a "mes" extra
 * of 1.
 */
package lived;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The lived tab of AddActivity for a non-premium user while lived_for_premium_only is set: it
 * says the list is premium and offers the upgrade.
 */
public class LivedLockedFragment extends Fragment {

    private void onUpgradeClicked(View view) {
        // The flag is read on each click rather than when the view is made, so a value activated
        // while the tab is open applies to the next tap.
        if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
            startActivity(new Intent(getActivity(), PremiumUpgradeActivity.class));
        } else {
            Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
            intent.putExtra("mes", 1);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(R.layout.fragment_lived_locked, container, false);
        root.findViewById(R.id.upgrade_button).setOnClickListener(this::onUpgradeClicked);
        return root;
    }
}
