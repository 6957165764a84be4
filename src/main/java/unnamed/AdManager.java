package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jalralix.photoonbirthdaycake.R;
import com.jalralix.photoonbirthdaycake.adMob;

/**
 * The screens' one way to ads: interstitials through the adMob holder, banners and the native
 * slot as an AdView put into the given container.
 */
public class AdManager {
    public static AdManager mInstance;

    public static AdManager getInstance() {
        if (mInstance == null)
            mInstance = new AdManager();
        return mInstance;
    }

    /**
     * The callback runs once the ad is closed, or at once when none is ready.
     */
    public void showInterstitial(Activity activity, adMob.MyCallback callback) {
        if (adMob.getInstance().interstitial == null) {
            adMob.getInstance().loadInterstitialAds(activity);
        }
        adMob.getInstance().displayInterstitial(activity, callback);
    }

    public void showBanner(Activity activity, ViewGroup container) {
        addAdView(activity, container, R.string.admob_banner);
    }

    public void loadBanner(Activity activity, ViewGroup container) {
        showBanner(activity, container);
    }

    public void showNative(Activity activity, ViewGroup container) {
        addAdView(activity, container, R.string.admob_native);
    }

    private void addAdView(Activity activity, ViewGroup container, int adUnitId) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(adUnitId));
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice(activity.getString(R.string.admob_testing)).build());
    }
}
