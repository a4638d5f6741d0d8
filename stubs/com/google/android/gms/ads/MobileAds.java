// Stand-in for Google Mobile Ads' MobileAds (not served here): there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        // Nothing to initialize: every ad of this stand-in loads blank.
    }
}
