/*
 * A text view that reads a font name from its XML attributes when inflated and applies the
 * typeface that Typefaces.get returns for that name.
 */
package com.dornenex.nightmodecam.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dornenex.nightmodecam.R;
import com.dornenex.nightmodecam.utils.Typefaces;

public class NKTextView extends AppCompatTextView {
    /**
     * Holds null when the attribute is absent, and is passed as-is to Typefaces.get.
     */
    String ttfName;

    public NKTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = null;
        try {
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);

            // first attribute of the NKTextView styleable holds the font name
            ttfName = typedArray.getString(0);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        // Runs after ttfName is read, so the lookup sees the XML value.
        init();
    }

    private void init() {
        setTypeface(Typefaces.get(getContext(), ttfName));
    }
}
