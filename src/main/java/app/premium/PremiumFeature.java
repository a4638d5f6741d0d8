/*
 * Holds one premium feature row: title and description resolved to strings at construction, plus
 * an icon resource id.
 */
package app.premium;

import android.content.Context;

public class PremiumFeature {
    String title;
    String description;
    int iconRes;

    PremiumFeature(Context context, int titleRes, int descRes, int iconRes) {
        this.title = context.getString(titleRes);
        this.description = context.getString(descRes);
        this.iconRes = iconRes;
    }
}
