package com.privonix.touch.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.Font;
import com.privonix.touch.android.utils.Utils;

/**
 * Drawable which draws a circle with initials inside on a given background. Replacement for avatar icon, when actual
 * user avatar not available
 */
public class AvatarPlaceholderDrawable extends Drawable {

    private final Paint backgroundPaint;
    private final Params params;
    private final Paint borderPaint;
    private final Paint textPaint;

    public AvatarPlaceholderDrawable(Params params) {
        this.params = params;

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(params.borderWidth);
        borderPaint.setColor(params.borderColor);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(params.backgroundColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(params.textTypeface);
        textPaint.setColor(params.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Integer division before the float assignment, so odd sums round down. For example, left
        // 0 and right 101 give 50, not 50.5.
        float centerX = (bounds.left + bounds.right) / 2;
        float centerY = (bounds.top + bounds.bottom) / 2;
        // The circle uses the shorter side, so on non-square bounds it touches only two opposite
        // edges.
        float radius = ((bounds.width() < bounds.height()) ? bounds.width() : bounds.height()) / 2;

        // Background
        canvas.drawRect(bounds, backgroundPaint);
        // Border
        canvas.drawCircle(centerX, centerY, radius, borderPaint);
        // Text
        float fontSize = params.textSizeProportion * bounds.height();
        textPaint.setTextSize(fontSize);
        // Align vertically-center
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The baseline sits half the ascent-to-descent span below the centre. For example, with
        // ascent -37 and descent 10, the result is textCenter (37-10)/2 = 13.5.
        float textCenter = (-metrics.ascent - metrics.descent) / 2;
        float textY = centerY + textCenter;
        canvas.drawText(params.text, centerX, textY, textPaint);
    }

    /**
     * Alpha and color filters are ignored. The paints keep the colors from Params.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Params {
        public String text;
        public int backgroundColor;
        public int borderColor;
        public int textColor;
        public float borderWidth;
        public Typeface textTypeface;
        public float textSizeProportion;

        /**
         * Init params for drawable, based on provided first and last name.
         *
         * @param firstName - initial firstname
         * @param lastName  - initial lastname
         */
        public Params(String firstName, String lastName) {
            // Applies every default first, then replaces the text with initials.
            this(null);
            String text = "";
            // Null or empty names contribute nothing. Both missing gives empty text and only the
            // background and border are drawn.
            text += firstName != null && !firstName.isEmpty() ? firstName.charAt(0) : "";
            text += lastName != null && !lastName.isEmpty() ? lastName.charAt(0) : "";
            // Uses the default locale's upper-case rules.
            this.text = text.toUpperCase();
        }

        /**
         * Init params for drawable.
         *
         * @param text text to display in drawable
         */
        public Params(String text) {
            this.text = text;
            backgroundColor = Color.TRANSPARENT;
            borderColor = Color.TRANSPARENT;
            textColor = 0xFF646464;
            borderWidth = Utils.getPixelSize(2);
            textTypeface = Font.AVENIR.getTypeface();
            textSizeProportion = 0.4f;
        }
    }
}
