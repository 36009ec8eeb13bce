/*
 * A character style that draws its text with a Font's typeface, read once when the span is
 * created.
 */
package com.privonix.touch.android.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.privonix.touch.android.Font;

public class TypefaceSpan extends CharacterStyle {
    private Typeface typeface;

    public TypefaceSpan(Font font){
        typeface = font.getTypeface();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        Typeface old = ds.getTypeface();
        // Compared by reference; the paint is changed only when it holds a different typeface
        // object.
        if (old != typeface) {
            ds.setTypeface(typeface);
        }
    }
}
