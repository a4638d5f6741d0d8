/*
 * Binds a list of premium features to list rows, inflating a feature item layout and filling in
 * each row's icon, title and description.
 */
package app.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonor.visited.R;

import java.util.List;

public class PremiumFeatureAdapter extends ArrayAdapter<PremiumFeature> {
    public PremiumFeatureAdapter(Context context, List<PremiumFeature> features) {
        // getView is overridden and inflates its own layout, so the -1 resource id is not used for
        // these rows.
        super(context, -1, features);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PremiumFeature feature = getItem(position);

        // A recycled row passed in by the list is reused; only a null view causes inflation.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.premium_feature_item, parent, false);
        }

        ImageView icon = view.findViewById(R.id.feature_icon);
        icon.setImageResource(feature.iconRes);

        TextView title = view.findViewById(R.id.feature_title);
        title.setText(feature.title);

        TextView description = view.findViewById(R.id.feature_description);
        description.setText(feature.description);

        return view;
    }
}
