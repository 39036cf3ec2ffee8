/*
 * Stand-in for the ad service's banner: a blank view that keeps the last request it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest mRequest;

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores only; the real view fetches and shows an ad.
     */
    public void loadAd(final AdRequest request) {
        mRequest = request;
    }
}
