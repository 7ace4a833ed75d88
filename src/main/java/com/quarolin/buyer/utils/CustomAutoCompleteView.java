/*
 * An AppCompat auto-complete text field that ignores what the user typed when filtering and passes
 * an empty string to the filter instead; its constructors only forward to the superclass.
 */
package com.quarolin.buyer.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutoCompleteView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // always filters with an empty text so every suggestion is shown
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The key code is still passed through unchanged.
        super.performFiltering( "", keyCode);
    }

}
