/*
 * Holds one process-wide interstitial ad and runs a caller's callback once the ad has been dealt
 * with. loadInterstitialAds must run first to create the ad and start loading it, and until then
 * displayInterstitial runs the callback at once. When the ad is loaded, displayInterstitial shows
 * it and keeps the callback until the ad closes, after which a new load starts with the stored
 * request. In every other case the callback runs immediately, and it is cleared after one call so
 * it fires at most once. alert is a separate helper that shows a no-connection dialog.
 */
package com.jalralix.photoonbirthdaycake;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class adMob {

    public static adMob mInstance;
    public InterstitialAd interstitial;
    public int counter = 0;

    public static adMob getInstance() {
        if (null == mInstance)
            mInstance = new adMob();
        return mInstance;
    }

    public void alert(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("No Internet Connection");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage("It looks like your Internet connection is off. Please turn it on and try again");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public AdRequest adRequest;
    public MyCallback callback;

    public void displayInterstitial(Activity activity, MyCallback callback) {
        // The new callback replaces any callback still waiting from an earlier call, so only the
        // latest caller is told when the ad closes.
        this.callback = callback;
        if (interstitial != null) {
            if (interstitial.isLoaded())
                interstitial.show();
            else if (!interstitial.isLoading()) {
                try {
                    interstitial.loadAd(adRequest);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (this.callback != null) {
                    this.callback.callbackCall();
                    this.callback = null;
                }

            } else {
                if (this.callback != null) {
                    this.callback.callbackCall();
                    this.callback = null;
                }
            }
        } else {
            if (this.callback != null) {
                this.callback.callbackCall();
                this.callback = null;
            }
        }
    }

    public void loadInterstitialAds(Activity activity) {

        // The application context keeps this process-wide holder from holding the activity.
        interstitial = new InterstitialAd(activity.getApplicationContext());
        interstitial.setAdUnitId(activity.getResources().getString(R.string.admob_interstitial));
        adRequest = new AdRequest.Builder().addTestDevice("78EBFB5E090ACAE88E58C67D1AADE19C")
                .build();

        // The stored request is reused by displayInterstitial and by the close handler for later
        // loads.
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (callback != null) {
                    callback.callbackCall();
                    callback = null;
                }
                // Reloading after close keeps an ad ready for the next displayInterstitial call.
                interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
            }
        });

    }

    public interface MyCallback {
        void callbackCall();
    }
}
