/*
 * Loads an interstitial ad on demand and shows it as soon as it arrives, covering the wait with a
 * progress dialog and running the caller's callback when the ad closes or fails to load.
 * loadInterstitialAds creates a fresh ad for the given context, starts the load, installs the
 * listener and then calls displayInterstitial. That call normally finds the ad not yet loaded and
 * shows the dialog, which the listener dismisses on load, open or failure. The singleton shares
 * the ad, the dialog and the pending callback across callers, and each callback is cleared after
 * its one call. showad adapts this to a second callback type that is skipped when the activity is
 * finishing.
 */
package com.jalralix.photoonbirthdaycake;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class loadads {
    public static loadads mInstance;
    public InterstitialAd interstitial;
    public AdRequest adRequest;
    public MyCallback myCallback;
    public AlertDialog alertDialog;


    public static loadads getInstance() {
        if (null == mInstance)
            mInstance = new loadads();
        return mInstance;
    }


    /**
     * Replaces an existing ad with a new one that has no listener or unit ID, so a later display
     * finds nothing loaded. Nothing happens if no ad was ever created.
     */
    public void destroy(Context context) {

        if (interstitial != null) {
            interstitial = new InterstitialAd(context);
        }
    }

    /**
     * The context is cast to Activity to check isFinishing, so callers must pass an Activity, and
     * the dialog is skipped when it is finishing. A null ad returns at once without running the
     * callback.
     */
    public void displayInterstitial(final Context context, MyCallback callback1) {

        this.myCallback = callback1;
        if (interstitial == null)
            return;
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {


            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setView(inflater.inflate(R.layout.progressdialog, null));

            alertDialog = builder.create();
            // Outside touches do not close the dialog. The listener's load, open and failure
            // handlers dismiss it.
            alertDialog.setCanceledOnTouchOutside(false);
            if (!((Activity) context).isFinishing()) {
                // The window background is made transparent so only the progressdialog layout
                // shows, and any exception while showing is only logged.
                try {

                    //show dialog
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Each call discards the previous ad and starts a fresh load, so the ad is shown when it
     * arrives rather than reused.
     */
    public void loadInterstitialAds(final Context context, MyCallback myCallback1) {

        this.myCallback = myCallback1;
        interstitial = new InterstitialAd(context);

        interstitial.setAdUnitId(context.getResources().getString(R.string.admob_interstitial));

        adRequest = new AdRequest.Builder().addTestDevice(context.getResources().getString(R.string.admob_testing))
                .build();

        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener() {

            public void onAdLoaded() {
                super.onAdLoaded();

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                // Showing directly from onAdLoaded makes the ad appear as soon as it arrives, with
                // no further call to displayInterstitial.
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (myCallback != null) {
                    myCallback.callbackCall();
                    myCallback = null;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                // On failure the callback still runs, so the caller continues without an ad.
                if (myCallback != null) {
                    myCallback.callbackCall();
                    myCallback = null;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
            }

        });


        // Passing the field again leaves the same callback pending. This call decides whether to
        // show the ad now or put up the dialog.
        displayInterstitial(context, myCallback);

    }

    public void showad(final Activity activity, MyCallbackfinal myCallbackfinal) {

        // The one-element array lets the anonymous callback clear its reference, so the final
        // callback fires at most once. It is skipped when the activity is already finishing.
        final MyCallbackfinal[] finalMycallback = {myCallbackfinal};

        loadads.getInstance().loadInterstitialAds(activity, new MyCallback() {
            @Override
            public void callbackCall() {
                if (!activity.isFinishing()) {
                    if (finalMycallback[0] != null) {
                        finalMycallback[0].callbackCallfinal();
                        finalMycallback[0] = null;
                    }
                }
            }
        });

    }

    public interface MyCallback {
        void callbackCall();
    }

    public interface MyCallbackfinal {
        void callbackCallfinal();
    }

}
