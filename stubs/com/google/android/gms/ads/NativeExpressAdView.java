package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' NativeExpressAdView (an ad service, not rebuilt): loadAd
 * answers later on the main thread, like the service, by showing a plain "Ad" placeholder and
 * telling the listener set by then.
 */
public class NativeExpressAdView extends TextView {
    private AdListener adListener;
    private VideoOptions videoOptions;

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real view, this never fetches an ad: it always shows the placeholder and reports
     * onAdLoaded, never a load failure.
     */
    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                setText("Ad");
                setGravity(Gravity.CENTER);
                setTextColor(Color.WHITE);
                setBackgroundColor(Color.rgb(0xFF, 0x98, 0x00));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        this.videoOptions = videoOptions;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
