/*
 * Interleaves banner ads into a scrolling list. The constructor parses a banner type and a
 * comma-separated list of ad unit ids. The four row-mapping methods convert between list rows and
 * item indexes, with an ad row every twenty rows starting at row 2. getAdView lazily creates,
 * loads and caches one AdView per ad unit. When a banner fails to load, its unit is removed, the
 * remaining listeners are renumbered and the delegate is told, so the screen can rebuild its rows
 * with the smaller count.
 */
package com.rallanor.android.ihubmobile.utilities;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdManager {
    public enum BannerType {
        NONE,
        DFP,
        YieldMo
    }

    // One banner row is placed every AD_BANNER_INTERLEAVE_FACTOR rows
    private static final int AD_BANNER_INTERLEAVE_FACTOR = 20;

    private Activity activity;
    private int widthLimit;  // set to zero if in auto mode
    private int heightLimit; // set to zero if in auto mode
    private final IAdManagerDelegate delegate;
    private AdManager.BannerType bannerType;

    // Ad unit IDs: zero or more
    private List<String> adUnitIds;

    // DFP specifics (null unless BannerType is DFP)
    private List<AdView> dfpBannerViews;

    public AdManager(Activity activity,
                     String bannerTypeStr,
                     String bannerIdStrs,
                     int limitWidth,
                     int limitHeight,
                     IAdManagerDelegate delegate) {
        if (bannerTypeStr == null) {
            this.bannerType = BannerType.NONE;
        }
        else {
            // Only the string "dfp" selects DFP; null or any other string gives NONE, so this
            // constructor never sets the YieldMo type.
            switch (bannerTypeStr) {
                case "dfp":
                    this.bannerType = BannerType.DFP;
                    break;

                default:
                    this.bannerType = BannerType.NONE;
            }
        }
        this.widthLimit = limitWidth;
        this.heightLimit = limitHeight;
        this.activity = activity;
        this.delegate = delegate;

        if (bannerIdStrs == null || bannerIdStrs.isEmpty()) {
            this.adUnitIds = new ArrayList<String>();
        } else {
            // Splits on commas when the first comma is past position 0, so "a,b,c" gives three
            // ids; a string whose first comma is at position 0 is kept whole as one id.
            if (bannerIdStrs.indexOf(',') > 0) {
                // Array of IDs
                this.adUnitIds = new ArrayList<String>(Arrays.asList(bannerIdStrs.split(",")));
            } else {
                // Single ID
                this.adUnitIds = new ArrayList<String>();
                this.adUnitIds.add(bannerIdStrs);
            }

            switch (this.bannerType) {
                case NONE:
                    break;

                case DFP:
                    // Filled with one null per ad unit so that getAdView can later set() any valid
                    // index, which a shorter list would reject; the capacity of 5 is only an
                    // initial size.
                    this.dfpBannerViews = new ArrayList<AdView>(5);
                    for (int i = 0; i < this.adUnitIds.size(); i++) {
                        this.dfpBannerViews.add(null);
                    }
                    break;

                case YieldMo:
                    break;
            }
        }
    }

    /**
     * Returns 0 for NONE even when ids were parsed, which turns off all row shifting below; for
     * DFP the count shrinks each time a unit fails to load.
     */
    public int getAdUnitCount() {
        if (this.bannerType == BannerType.NONE) {
            return 0;
        } else {
            return this.adUnitIds == null ? 0 : this.adUnitIds.size();
        }
    }

    /**
     * Converts an item count to a row count: items 0 and 1 come first, then one ad followed by up
     * to 19 items, repeated. For 3 items this adds 1/19 + 1 = 1 ad, giving 4 rows; for 40 items it
     * adds 38/19 + 1 = 3, giving 43.
     */
    public int rowCountAdjustedForEmbeddedAds(int rowCount) {
        if (this.getAdUnitCount() <= 0 || rowCount <= 2) {
            return rowCount;
        } else {
            return rowCount + ((rowCount - 2) / (AD_BANNER_INTERLEAVE_FACTOR - 1) + 1);
        }
    }
    
    /**
     * Inverse of itemIndexForRow for item rows: index 20 maps to 20 + (18/19 + 1) = 21, and index
     * 21 maps to 21 + (19/19 + 1) = 23, skipping the ad at row 22.
     */
    public int rowForItemIndex(int index) {
        if (this.getAdUnitCount() <= 0 || index <= 1) {
            return index;
        } else {
            return index + ((index - 2) / (AD_BANNER_INTERLEAVE_FACTOR - 1) + 1);
        }
    }

    /**
     * Subtracts the ads above the row: row 23 gives 23 - (21/20 + 1) = 21. On an ad row such as 22
     * it returns 20, the item just above, so ad rows are told apart with adUnitIndexForRow.
     */
    public int itemIndexForRow(int row) {
        if (this.getAdUnitCount() <= 0 || row <= 1) {
            return row;
        } else {
            return row - ((row - 2) / AD_BANNER_INTERLEAVE_FACTOR + 1);
        }
    }

    /**
     * Ad rows are 2, 22, 42 and so on, and the units are used in turn: with two units, row 22
     * gives (20/20) % 2 = 1 and row 42 gives 0. Every other row returns -1.
     */
    public int adUnitIndexForRow(int row) {
        if (this.getAdUnitCount() <= 0 || row <= 1 || (row - 2) % AD_BANNER_INTERLEAVE_FACTOR != 0) {
            return -1;
        } else {
            return ((row - 2) / AD_BANNER_INTERLEAVE_FACTOR) % this.getAdUnitCount();
        }
    }

    public AdManager.BannerType getBannerType() {
        return this.bannerType;
    }

    public String getUnitId(int i) { return this.adUnitIds.get(i); }

    /**
     * The index is expected to come from adUnitIndexForRow. An existing view is returned without a
     * new request, so scrolling back to an ad row does not load another ad.
     */
    public View getAdView(int adUnitIndex) {
        // Actual view creation is deferred until first requested
        switch (this.bannerType) {
            case DFP:
                if (adUnitIndex < this.dfpBannerViews.size() && this.dfpBannerViews.get(adUnitIndex) != null) {
                    return this.dfpBannerViews.get(adUnitIndex);
                } else if (adUnitIndex < this.adUnitIds.size()) {
                    AdView banner = new AdView(this.activity);
                    this.dfpBannerViews.set(adUnitIndex, banner);
                    // (Note: the size of the AdView is not set here; loadBanner sets it
                    // when the AdView has no size yet.)
                    banner.setAdUnitId(this.getUnitId(adUnitIndex));
                    // Each listener carries its unit index so a load failure removes the matching
                    // id and view; onFailedToLoad keeps that index in step when the lists shrink.
                    banner.setAdListener(new DfpAdListener(adUnitIndex));
                    this.loadBanner(banner);
                    return banner;
                } else {
                    return null;
                }
            case YieldMo:
            case NONE:
            default:
                return null;
        }
    }

    /**
     * Sends a fresh request to every banner created so far. Because loadBanner sizes a view only
     * once, existing banners keep their first size, and the new width applies only to banners
     * created later.
     */
    public void updateBannersForDeviceOrientation(int newWidthLimit) {
        this.widthLimit = newWidthLimit;
        // (height limit does not change as result device orientation change)
        switch (this.bannerType) {
            case DFP:
                if (this.dfpBannerViews == null) {
                    // Uninitialized
                    break;
                }
                for (AdView dfpAdView: this.dfpBannerViews) {
                    if (dfpAdView == null) {
                        continue;
                    }
                    // Reloads the banner
                    loadBanner(dfpAdView);
                }
                break;
            case YieldMo:
            case NONE:
            default:
                break;
        }
    }

    private void loadBanner(View adView) {
        switch (this.bannerType) {
            case DFP:
                AdView dfpAdView = (AdView) adView;
                if (dfpAdView.getAdSize() == null) {
                    // Do initial setting of the AdView size
                    int heightLimit = this.heightLimit != 0 ? this.heightLimit : AdSize.SMART_BANNER.getHeight();
                    int widthLimit = this.widthLimit > 0 ? this.widthLimit : AdSize.FULL_WIDTH;
                    AdSize adSize = new AdSize(widthLimit, heightLimit);
                    dfpAdView.setAdSize(adSize);
                }
                AdRequest adRequest = new AdRequest.Builder().build();
                dfpAdView.loadAd(adRequest);
                break;
            case YieldMo:
            case NONE:
            default:
                break;
        }
    }

    private void onFailedToLoad(int adUnitIndex, LoadAdError adRequestError) {
        // Drops the failed ad unit and renumbers the listeners of the remaining banners
        switch (this.bannerType) {
            case DFP:
                // Only a unit whose view exists is removed. Without the renumbering loop,
                // listeners of later banners would keep their old indexes after the lists shift
                // down by one and would remove the wrong entries on their own failure.
                if (adUnitIndex < this.dfpBannerViews.size() && this.dfpBannerViews.get(adUnitIndex) != null) {
                    this.adUnitIds.remove(adUnitIndex);
                    this.dfpBannerViews.remove(adUnitIndex);
                    for (int i = 0; i < dfpBannerViews.size(); i++) {
                        AdView banner = this.dfpBannerViews.get(i);
                        if (banner != null) {
                            DfpAdListener dfpListener = (DfpAdListener) banner.getAdListener();
                            dfpListener.setAdUnitIndex(i);
                        }
                    }
                }
                break;
            case YieldMo:
            case NONE:
            default:
                break;
        }

        // The delegate is called even when nothing was removed, so the screen can recompute its
        // rows from the current getAdUnitCount.
        this.delegate.onAdFailedToLoad();
    }

    /**
     * Forwards failures to the enclosing manager with its current unit index; a successful load
     * needs nothing beyond the base class.
     */
    private final class DfpAdListener extends AdListener {
        private int adUnitIndex;
        public DfpAdListener(int adUnitIndex) {
            this.adUnitIndex = adUnitIndex;
        }
        public void setAdUnitIndex(int n) {
            this.adUnitIndex = n;
        }
        @Override
        public void onAdFailedToLoad(LoadAdError adRequestError) {
            super.onAdFailedToLoad(adRequestError);
            AdManager.this.onFailedToLoad(adUnitIndex, adRequestError);
        }
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

}
