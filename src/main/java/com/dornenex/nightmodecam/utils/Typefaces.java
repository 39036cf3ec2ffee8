/*
 * Process-wide cache of fonts created from assets and keyed by asset path. Every caller asking for
 * the same path gets the same Typeface instance.
 */
package com.dornenex.nightmodecam.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font from assets once, by its file name, and keeps it for the next view.
 */
public class Typefaces {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context c, String assetPath) {
        // The lock makes check-and-create one step, so two threads asking at once never create two
        // Typefaces. If creation throws, nothing is cached and the next call tries again.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
            }
            return cache.get(assetPath);
        }
    }
}
