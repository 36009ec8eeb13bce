/*
 * Blurs a bitmap with the RenderScript blur intrinsic. The stored input is resized by a scale
 * factor, then blurred into a new ARGB_8888 bitmap of the resized size, which is returned.
 */
package com.privonix.touch.android.utils.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public class BlurUtil {
    Context context;
    Bitmap input;

    public BlurUtil(Context context, Bitmap input) {
        this.context = context;
        this.input = input;
    }

    public Bitmap getBlurryBitmap(float powerBlur, float scaleInput) {

        // Resizes without filtering. A scaleInput of 0.5 on a 400x300 input gives a 200x150 bitmap
        // to blur, and 1 keeps the size.
        Bitmap scaledInput = Bitmap.createScaledBitmap(input, Math.round(input.getWidth() * scaleInput),
                Math.round(input.getHeight() * scaleInput), false);
        Bitmap output = Bitmap.createBitmap(scaledInput.getWidth(), scaledInput.getHeight(), Bitmap.Config.ARGB_8888);

        //Prepare to blur
        RenderScript rs = RenderScript.create(context);

        //Create allocation objects and blur
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, scaledInput);
        Allocation tmpOut = Allocation.createFromBitmap(rs, output);
        // The intrinsic accepts a radius above 0 and up to 25; other values make it throw.
        theIntrinsic.setRadius(powerBlur);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);

        //Copy output to bitmap
        tmpOut.copyTo(output);

        rs.destroy();

        return output;
    }
}
