/*
 * Static bitmap helpers for several jobs: decoding content URIs with a power-of-two sample size
 * found in a bounds-only first pass, reading EXIF orientation and rotating upright, scaling and
 * cropping, and drawing drawables and views into bitmaps. They also build shadows and blurred
 * backgrounds with BlurUtil and compress to bytes or files. The URI decoders share one pattern:
 * open the stream, read bounds, rewind, decode with inSampleSize, and return the bitmap with the
 * stored picture size. Most failures are rethrown as java.lang.Error, while stream closing
 * swallows errors.
 */
package com.privonix.touch.android.utils.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.privonix.touch.android.App;
import com.privonix.touch.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Null streams are skipped and close failures are swallowed, so this can be called on any exit
     * path.
     */
    public static void closeStream(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (Throwable t) {
        }
    }

    public static void closeStream(OutputStream outputStream) {
        if (outputStream == null) return;
        try {
            outputStream.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Keeps doubling while halving both sides still leaves each at or above its target, so the
     * decode is not smaller than the target. For 4000x3000 to 1000x700, 2000x1500 and 1000x750
     * pass but 500x375 fails, so 4 is returned.
     */
    public static int calculateSampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        int scale = 1;
        do{
            if (sourceWidth / 2 >= targetWidth && sourceHeight / 2 >= targetHeight){
                scale *= 2;
                sourceWidth /= 2;
                sourceHeight /= 2;
            } else {
                return scale;
            }
        }while (true);
    }

    /**
     * The budget is compared with width plus height, not their product. For 4000x3000 with simples
     * 2000, 7000 and 3500 exceed it but 1750 does not, so 4 is returned.
     */
    public static int calculateSampleSize(int sourceWidth, int sourceHeight, int simples) {
        int scale = 1;
        do{
            if ((sourceWidth + sourceHeight) > simples){
                scale *= 2;
                sourceWidth /= 2;
                sourceHeight /= 2;
            } else {
                return scale;
            }
        }while (true);
    }

    /**
     * Only the shorter side is limited to targetSize; the longer side's limit is its current
     * length. For example, 800x600 with 300 is scaled to 400x300, then a 300x300 square is cut
     * from x 50.
     */
    public static Bitmap scaleAndCenterCrop(Bitmap source, int targetSize, boolean scaleUp) {
        if (source.getWidth() > source.getHeight()) {
            source = scaleProportionally(source,
                    source.getWidth(),
                    targetSize,
                    scaleUp);
        } else {
            source = scaleProportionally(source, targetSize, source.getHeight(), scaleUp);
        }
        return centerCropBmp(source, targetSize);
    }

    /**
     * Fits the source inside maxWidth by maxHeight keeping its aspect ratio, truncating the
     * derived side. Without scaleUp it scales only when both new sides are smaller, otherwise the
     * same source instance is returned.
     */
    public static Bitmap scaleProportionally(Bitmap source, int maxWidth, int maxHeight, boolean scaleUp) {
        float sourceRatio = ((float) source.getWidth()) / ((float) source.getHeight());
        float targetRatio = ((float) maxWidth) / ((float) maxHeight);
        int outWidth;
        int outHeight;
        if (targetRatio > sourceRatio) {
            outHeight = maxHeight;
            outWidth = (int) (maxHeight * sourceRatio);
        } else {
            outWidth = maxWidth;
            outHeight = (int) (maxWidth / sourceRatio);
        }

        if (scaleUp == true) {
            return Bitmap.createScaledBitmap(source, outWidth, outHeight, true);
        } else if (outWidth < source.getWidth() && outHeight < source.getHeight()) {
            return Bitmap.createScaledBitmap(source, outWidth, outHeight, true);
        } else {
            return source;
        }
    }

    /**
     * The square's side is the smallest of width, height and size. For example, 400x300 with size
     * 500 gives a 300 square starting at x 50.
     */
    public static Bitmap centerCropBmp(Bitmap source, int size) {
        int startX = 0;
        int startY = 0;

        int cropWidth = source.getWidth() < size ? source.getWidth() : size;

        int cropHeight = source.getHeight() < size ? source.getHeight() : size;

        if (cropWidth > cropHeight) cropWidth = cropHeight;
        if (cropHeight > cropWidth) cropHeight = cropWidth;

        startX = (source.getWidth() - cropWidth) / 2;
        startY = (source.getHeight() - cropHeight) / 2;
        return Bitmap.createBitmap(source, startX, startY, cropWidth, cropHeight);
    }

    /**
     * Applies the colour filter and alpha to the passed drawable itself; SRC_ATOP tints only its
     * opaque shape. It is drawn into a canvas widened by a quarter of the radius on each side and
     * inset by the radius, blurred with that radius, then cut back to the requested size. With
     * radius 20 the margin is 5, the canvas is (w+10)x(h+10), and the crop starts at (5,5).
     */
    public static Bitmap createShadow(Drawable drawable, final int shadowWidth, final int shadowHeight, final int shadowAlpha, final int shadowColor, final int shadowRadius) {
        drawable.setColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);
        drawable.setAlpha(shadowAlpha);
        int increase = (int) (shadowRadius * 0.25);
        Bitmap shdwBmp = drawInBitmap(drawable, shadowWidth + increase * 2, shadowHeight + increase * 2,
                new Rect(shadowRadius, shadowRadius, shadowRadius, shadowRadius));
        shdwBmp = new BlurUtil(App.getContext(), shdwBmp).getBlurryBitmap(shadowRadius, 1);
        shdwBmp = Bitmap.createBitmap(shdwBmp, increase, increase, shadowWidth, shadowHeight);
        return shdwBmp;
    }

    /**
     * Compresses at quality 100 into memory; an IOException from flushing or closing is rethrown
     * as Error.
     */
    public static byte[] getJpegData(Bitmap bitmap) {
        ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg_data);
        try {
            jpeg_data.flush();
            jpeg_data.close();
        } catch (IOException t) {
            Error e = new Error(t);
            e.fillInStackTrace();
            throw e;
        }
        return jpeg_data.toByteArray();
    }

    /**
     * A file that cannot be opened for writing surfaces as an Error; the stream is closed after
     * compressing at quality 100.
     */
    public static void writeToFile(File file, Bitmap bmp, Bitmap.CompressFormat format) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new Error(e);
        }
        bmp.compress(format, 100, fos);
        closeStream(fos);
    }

    /**
     * Blurs synchronously on the calling thread at radius 25, the largest the blur intrinsic
     * accepts, then draws the colour resource over it with SRC_ATOP.
     */
    public static Drawable getBlurredAndDarkened(Context context, Bitmap source) {
        int radius = 25;
        source = new BlurUtil(context, source).getBlurryBitmap(radius, 1);//todo make background blur in AsyncTask
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), source);
        drawable.setColorFilter(ContextCompat.getColor(context, R.color.black_transparent_30), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Same blur as getBlurredAndDarkened, without the colour overlay.
     */
    public static Drawable getBlurred(Context context, Bitmap source) {
        int radius = 25;
        source = new BlurUtil(context, source).getBlurryBitmap(radius, 1);//todo make background blur in AsyncTask
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), source);
        return drawable;
    }

    /**
     * A BitmapDrawable yields its own backing bitmap rather than a copy; any other drawable is
     * rendered at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        return drawInBitmap(drawable);
    }

    public static Bitmap drawInBitmap(Drawable drawable) {
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        return drawInBitmap(drawable, drawableWidth, drawableHeight, null);
    }

    /**
     * bounds holds insets, not a rectangle: left and top are offsets from the origin, and right
     * and bottom are subtracted from the canvas size. A 100x80 canvas with insets of 10 draws the
     * drawable in (10,10)-(90,70); null means no insets.
     */
    public static Bitmap drawInBitmap(Drawable drawable, final int drawableWidth, final int drawableHeight, Rect bounds) {
        if (bounds == null) {
            bounds = new Rect(0, 0, 0, 0);
        }
        Bitmap newBmp = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        drawable.setBounds(bounds.left, bounds.top, drawableWidth - bounds.right, drawableHeight - bounds.bottom);
        drawable.draw(canvas);
        return newBmp;
    }

    /**
     * Measures both axes with AT_MOST and the largest size a MeasureSpec can carry, so the view
     * takes its wrap size, then lays it out. The loop repeats while the view still requests layout
     * and draws only on the pass that settled.
     */
    public static Bitmap drawInBitmap(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST);
        int width, height;
        Bitmap bmp = null;
        do {
            view.measure(widthSpec, widthSpec);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
            view.layout(0, 0, width, height);
            if (view.isLayoutRequested() == false) {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                view.draw(canvas);
            }
        } while (view.isLayoutRequested() == true);

        return bmp;
    }

    public static Point getPictureSizes(Context context, Uri uri) {
        Point point = new Point();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode allocates no pixels. If the data cannot be decoded, outWidth and
        // outHeight come back as -1, and any IOException becomes an Error with no cause.
        options.inJustDecodeBounds = true;
        InputStream inputStream;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException e) {
            Error error = new Error();
            error.fillInStackTrace();
            throw error;
        }
        point.x = options.outWidth;
        point.y = options.outHeight;
        return point;
    }

    /**
     * Always recycles src, so callers must use only the returned bitmap afterwards.
     */
    public static Bitmap rotateImage(Bitmap src, int degree) {
        Bitmap bmp;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return bmp;
    }

    /**
     * Makes two passes over one stream. A bounds-only decode picks the sample size, then reset
     * rewinds to the 1 MiB mark for the real decode; if the bounds pass reads past that limit,
     * reset fails and is rethrown as Error. Returns null if the image cannot be decoded, else the
     * stored size before sampling. Both streams are closed here.
     */
    public static BitmapDecodeResult decode(InputStream inputStream, int targetWidth, int targetHeight) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        int BUFFER_BYTE_SIZE = 1024 * 1024;
        bufferedInputStream.mark(BUFFER_BYTE_SIZE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(bufferedInputStream, null, options);
        int pictureWidth = options.outWidth;
        int pictureHeight = options.outHeight;

        int scale = calculateSampleSize(pictureWidth, pictureHeight, targetWidth, targetHeight);
        options.inSampleSize = scale;

        try {
            bufferedInputStream.reset();
        } catch (Throwable t) {
            throw new Error(t);
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
        ImageUtils.closeStream(bufferedInputStream);
        ImageUtils.closeStream(inputStream);

        if (bitmap == null) return null;
        return new BitmapDecodeResult(bitmap, pictureWidth, pictureHeight);
    }

    /**
     * Same two-pass decode, with the sample size chosen by the width-plus-height budget.
     */
    public static BitmapDecodeResult decode(InputStream inputStream, int maxSimples) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        int BUFFER_BYTE_SIZE = 1024 * 1024;
        bufferedInputStream.mark(BUFFER_BYTE_SIZE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(bufferedInputStream, null, options);
        int pictureWidth = options.outWidth;
        int pictureHeight = options.outHeight;

        int scale = calculateSampleSize(pictureWidth, pictureHeight, maxSimples);
        options.inSampleSize = scale;

        try {
            bufferedInputStream.reset();
        } catch (Throwable t) {
            throw new Error(t);
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
        ImageUtils.closeStream(bufferedInputStream);
        ImageUtils.closeStream(inputStream);

        if (bitmap == null) return null;
        return new BitmapDecodeResult(bitmap, pictureWidth, pictureHeight);
    }

    public static BitmapDecodeResult bitmapFromUri(Context context, Uri uri, int width, int height) {
        ContentResolver cr = context.getContentResolver();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A zero width or height falls back to the display's pixel size for that axis.
        if (width == 0) {
            width = dm.widthPixels;
        }
        if (height == 0) {
            height = dm.heightPixels;
        }

        InputStream inputStream = null;
        BitmapDecodeResult result;
        try {
            inputStream = cr.openInputStream(uri);
            result = decode(inputStream, width, height);
        } catch (Throwable t) {
            Error error = new Error(t);
            error.fillInStackTrace();
            throw error;
        }
        ImageUtils.closeStream(inputStream);
        return result;
    }

    public static BitmapDecodeResult bitmapFromUri(Context context, Uri uri, int maxSimples) {
        ContentResolver cr = context.getContentResolver();
        InputStream inputStream = null;
        BitmapDecodeResult result;
        try {
            inputStream = cr.openInputStream(uri);
            result = decode(inputStream, maxSimples);
        } catch (Throwable t) {
            Error error = new Error(t);
            error.fillInStackTrace();
            throw error;
        }
        ImageUtils.closeStream(inputStream);
        return result;
    }

    /**
     * Reads EXIF orientation through the metadata-extractor library and maps it to degrees. An
     * unopenable URI, unreadable metadata or a missing tag all give 0. So do the flipped and
     * transposed orientations, which fall to the default.
     */
    public static int getImageRotation(Uri uri) {
        InputStream inputStream = null;
        int orientation = 0;
        try {
            inputStream = App.getContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
        }
        if (inputStream != null) {
            try {
                Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
                if (metadata != null) {
                    ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                    if (directory != null) {
                        orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                    }
                }
            } catch (Throwable t) {
            }
        }
        closeStream(inputStream);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;

            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            default:
                return 0;

        }
    }

    /**
     * Decodes under the width-plus-height budget, then rotates upright; the sizes stored in the
     * result are those read before rotation.
     */
    public static BitmapDecodeResult getImageWithNormalOrientation(Context context, Uri uri, int maxSimple) {
        BitmapDecodeResult bitmapDecodeResult = bitmapFromUri(context, uri, maxSimple);
        int rotation = getImageRotation(uri);
        if (rotation != 0) {
            bitmapDecodeResult.bitmap = rotateImage(bitmapDecodeResult.bitmap, rotation);
        }
        return bitmapDecodeResult;
    }

    /**
     * sourceSizes is the crop size and is clamped in place, so the caller's Point changes. For
     * 100x100 with padding (20,10) and size (90,50), the width clamps to 80, so an 80x50 bitmap is
     * cut from (20,10).
     */
    public static Bitmap cropBmp(Bitmap bmp, Point sourceSizes, Point cropPaddingPixels) {
        Bitmap newBmp;

        if (cropPaddingPixels.x >= bmp.getWidth() || cropPaddingPixels.y >= bmp.getHeight()) {
            throw new Error("crop paddings are larger then source sizes");
        }

        if (sourceSizes.x == 0 || sourceSizes.y == 0) {
            throw new Error("invalid crop sizes");
        }

        if (sourceSizes.x > bmp.getWidth() - cropPaddingPixels.x) {
            sourceSizes.x = bmp.getWidth() - cropPaddingPixels.x;
        }

        if (sourceSizes.y > bmp.getHeight() - cropPaddingPixels.y) {
            sourceSizes.y = bmp.getHeight() - cropPaddingPixels.y;
        }



        newBmp = Bitmap.createBitmap(bmp,
                cropPaddingPixels.x,
                cropPaddingPixels.y,
                sourceSizes.x,
                sourceSizes.y);
        return newBmp;
    }

}
