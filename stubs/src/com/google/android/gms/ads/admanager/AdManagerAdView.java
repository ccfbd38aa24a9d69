// Stand-in for Google Mobile Ads' Ad Manager banner view (see BaseAdView).
package com.google.android.gms.ads.admanager;

import android.content.Context;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class AdManagerAdView extends BaseAdView {
    public AdManagerAdView(Context context) { super(context); }

    public void setAdSizes(AdSize... sizes) {
        // Only the first size is kept, unlike the real view, which keeps every size given.
        if (sizes.length > 0) setAdSize(sizes[0]);
    }
}
