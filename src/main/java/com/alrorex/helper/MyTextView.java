/*
 * A TextView that always draws with the zee.ttf asset font. Every setTypeface call is redirected
 * to that font, and the font is loaded through a process-wide cache, so each asset file is read
 * only once. The constructors add nothing of their own.
 */
package com.alrorex.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Both tf and style are ignored, so requested styles such as bold are not applied.
        super.setTypeface(TypeFaces.getTypeFace(getContext(), "zee.ttf"));
    }

    static class TypeFaces {

        /**
         * Keyed by asset path. A failed load is not stored, so it is attempted again on the next
         * call.
         */
        private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        static Typeface getTypeFace(Context context, String assetPath) {
            // Locking the cache lets views created on different threads share one Typeface per
            // asset.
            synchronized (cache) {
                if (!cache.containsKey(assetPath)) {
                    try {
                        Typeface t = Typeface.createFromAsset(
                                context.getAssets(), assetPath);
                        cache.put(assetPath, t);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return cache.get(assetPath);
            }
        }
    }
}
