// Stand-in for Google Mobile Ads' load error (see BaseAdView).
package com.google.android.gms.ads;

public class LoadAdError {
}
