/*
 * Shows an image from a Uri with pinch zoom and drag panning, decoding a sharper bitmap only for
 * the part in view. The first draw asks the decoder for the whole image at view size, and the
 * decoder callback stores the result and redraws. An ImageLayout, built lazily on draw, holds the
 * on-screen rectangle of the whole image. The gesture detector changes that rectangle. When a
 * touch ends, the displayed region is compared with the region the last bitmap covers. If more
 * detail is needed, a decode of a smaller region is requested, and its bitmap is drawn into the
 * matching part of the layout.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;

import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.image.UriBmpDecoder;
import com.privonix.touch.android.utils.image.UriBmpDecoder.Result;

public class ImageZoomView extends View {

    private int rotation;
    private Uri imageSource;
    /**
     * Latest decoder result with a bitmap; its decodeOptions.region is the relative part of the
     * image that the bitmap covers.
     */
    private Result image;
    private Point overScroll;
    /**
     * Null means it must be rebuilt from the current image and view size on the next draw.
     */
    private ImageLayout imageLayout;
    private float maxZoom;
    private boolean fillEmptyRegions;
    private UriBmpDecoder uriBmpDecoder;
    private Paint paint;
    private MyGestureDetector gestureDetector;

    public ImageZoomView(Context context) {
        this(context,null);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 1 gives the zoom cap, defaulting to Float.MAX_VALUE so there is no cap; index 0
        // gives the fill flag, defaulting to off.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageZoomView, 0, 0);
        maxZoom = a.getFloat(1, Float.MAX_VALUE);
        fillEmptyRegions = a.getBoolean(0, false);
        a.recycle();

        overScroll = new Point(0,0);

        uriBmpDecoder = new UriBmpDecoder(new DecoderCallback());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        gestureDetector=new MyGestureDetector(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A size change clears the bitmap and layout, so the next draw decodes again for the new
        // view size.
        if (changed) {
            image=null;
            imageLayout = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (imageSource==null) {
            return;
        }
        // The layout is created only once a bitmap exists, since its initial fit depends on the
        // bitmap's post-rotated size.
        if (image!=null) {
            if (imageLayout==null) {
                imageLayout = new ImageLayout(image, getWidth(), getHeight(),overScroll,fillEmptyRegions,maxZoom);
            }
            // The bitmap is stretched into the absolute rectangle that its decoded relative region
            // takes inside the full image layout.
            canvas.drawBitmap(image.bmp, null, imageLayout.getImageRegionLayout(image.decodeOptions.region), paint);
        } else {
            // Each draw made while no bitmap is loaded requests the whole image, in relative units
            // 0..1, sized to the view.
            RectF region = new RectF(0,0,1,1);
            UriBmpDecoder.DecodeOptions decodeOptions = new UriBmpDecoder.DecodeOptions(rotation,imageSource, getWidth(), getHeight(), region);
            uriBmpDecoder.decode(decodeOptions);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Calls the decoder's cancel when the view leaves the window.
        uriBmpDecoder.cancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouch(event);
    }

    /**
     * Clears the bitmap and layout so the next draw starts a fresh decode with no zoom or pan.
     */
    public void setImageSource(Uri imageSource,int rotation) {
        this.imageSource = imageSource;
        this.rotation=rotation;
        image=null;
        imageLayout=null;
        invalidate();
    }

    /**
     * Only layouts built later see the new Point; an existing ImageLayout keeps the reference it
     * was given.
     */
    public void setOverScroll(Point overScroll) {
        this.overScroll = overScroll;
    }

    /**
     * An existing ImageLayout keeps its own copy of maxZoom until it is rebuilt.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public RectF getRelativeFocusedRegion() {
        // Null until the first draw after a bitmap has loaded.
        return imageLayout!=null ? imageLayout.getRelativeDisplayedRegion() : null;
    }

    public Result getLoadedImage() {
        return image;
    }

    /**
     * Keeps the image's screen rectangle in view pixels. initialImageLayout is the zoom-1 fit, and
     * fullImageLayout is the current zoomed and panned rectangle.
     */
    private static class ImageLayout {
        private final int displayWidth;
        private final int displayHeight;
        Point overScroll;
        private final Rect initialImageLayout;
        private Rect fullImageLayout;
        float maxZoom;

        ImageLayout(Result image, int displayWidth, int displayHeight, Point overScroll,boolean fillEmptyRegions, float maxZoom) {
            this.maxZoom = maxZoom;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.overScroll=overScroll;
            initialImageLayout = getInitialLayout(image.postRotatedWidth, image.postRotatedHeight, displayWidth, displayHeight);
            if (fillEmptyRegions) {
                // Fill mode enlarges the fitted rectangle about its centre. For a 1000x500 display
                // with no overscroll and a 1000x333 fit, the zoom is 500/333 ≈ 1.50, giving
                // (-250,0,1251,500). This changed rectangle then becomes the zoom-1 baseline.
                applyZoom(initialImageLayout, getFillDisplayZoom(initialImageLayout, overScroll.x,overScroll.y), new PointF(1/2f,1/2f));
            }
            fullImageLayout = new Rect(initialImageLayout);
        }

        private float getFillDisplayZoom(Rect imageLayout, int xOverScroll, int yOverScroll) {
            // The target area is the display minus overScroll on both sides. The image is scaled
            // on the axis that makes it cover that area completely.
            int displayRegionWidth = displayWidth - 2*xOverScroll;
            int displayRegionHeight = displayHeight - 2*yOverScroll;
            float screenAspectRatio = (float)displayRegionWidth / displayRegionHeight;
            float imageAspectRatio = (float)imageLayout.width() / imageLayout.height();
            float ans;
            if (imageAspectRatio > screenAspectRatio) {
                ans =  (float)displayRegionHeight / imageLayout.height();
            } else {
                ans =  (float)displayRegionWidth / imageLayout.width();
            }
            return ans;
        }

        private Rect getInitialLayout(int imageWidth,int imageHeight,int displayWidth,int displayHeight) {
            final Rect ans = new Rect();
            final float screenAspectRatio = (float)displayWidth / displayHeight;
            final float imageAspectRatio = (float)imageWidth / imageHeight;
            // An image relatively wider than the screen takes the full width. For a 1000x500
            // display and a 3000x1000 image, the height is 1000/3 = 333 and top is 83. A 1000x1000
            // image takes the else branch: width 500, with left at 250.
            if (imageAspectRatio > screenAspectRatio) {
                int width = (int)(displayWidth / imageAspectRatio);
                ans.left = 0;
                ans.right = displayWidth;
                ans.top = (displayHeight - width) / 2;
                ans.bottom = ans.top + width;
            } else {
                int height = (int)(displayHeight * imageAspectRatio);
                ans.left = (displayWidth - height)/2;
                ans.right = ans.left + height;
                ans.top = 0;
                ans.bottom = displayHeight;
            }
            return ans;
        }

        private void applyZoom(Rect layout, float zoomFactor,  PointF focusPosition) {
            int newWidth = (int)(layout.width() * zoomFactor);
            int newHeight = (int)(layout.height() * zoomFactor);
            // The rectangle is moved by the size change times the focus fraction, so the point at
            // that fraction stays put on screen. A focus of 0.5 keeps the centre fixed.
            int dw =(int)((layout.width() - newWidth) * focusPosition.x);
            int dh = (int)((layout.height() - newHeight)*focusPosition.y);
            layout.left += dw;
            layout.right = layout.left + newWidth;
            layout.top += dh;
            layout.bottom = layout.top + newHeight;
        }

        void translate(int dx, int dy) {
            // After the move, the rectangle is pulled back so no gap wider than overScroll appears
            // at an edge. An axis smaller than the allowed area is centred instead. For example,
            // with a display width of 1000, overScroll of 50 and right at 900, dw is 50 and right
            // becomes 950.
            fullImageLayout.offset(dx, dy);

            int dw = 0;
            int dh = 0;
            //Apply overscroll
            if (fullImageLayout.width() < displayWidth-2*overScroll.x) {
                dw = displayWidth/2 - fullImageLayout.centerX();
            } else {
                if (fullImageLayout.right < displayWidth-overScroll.x) {
                    dw = displayWidth-overScroll.x - fullImageLayout.right;
                } else if (fullImageLayout.left > overScroll.x) {
                    dw = overScroll.x - fullImageLayout.left;
                }
            }
            if (fullImageLayout.height() < displayHeight-2*overScroll.y) {
                dh = displayHeight/2 - fullImageLayout.centerY();
            } else {
                // The vertical checks test the top first. On the horizontal axis the right edge is
                // tested first.
                if (fullImageLayout.top > overScroll.y) {
                    dh = overScroll.y - fullImageLayout.top;
                } else if (fullImageLayout.bottom < displayHeight-overScroll.y) {
                    dh = displayHeight-overScroll.y - fullImageLayout.bottom;
                }
            }
            fullImageLayout.offset(dw, dh);
        }

        RectF getRelativeDisplayedRegion() {
            // The screen as a fraction of the full image, clamped to 0..1. For a layout of
            // (-250,0,1251,500) on a 1000 px display, this gives left ≈ 0.167 and right ≈ 0.833.
            RectF ans = getRelativeRegion(fullImageLayout, new Rect(0, 0, displayWidth, displayHeight));
            normalizeRelativeRegion(ans);
            return ans;
        }

        void applyZoom(float zoomFactor, Point focusDisplayPosition) {
            // Zoom is measured against the initial width. If the initial width is 1000, the full
            // width is 2000, maxZoom is 3 and the factor is 2, then the zoom is 4. The factor
            // drops to 3*1000/2000 = 1.5, giving a width of 3000. A result at or below 1 snaps
            // back to the initial size.
            float zoom = (fullImageLayout.width() * zoomFactor)/initialImageLayout.width();
            if (zoom>maxZoom) {
                zoomFactor = maxZoom*initialImageLayout.width() / fullImageLayout.width();
            } else if (zoom<=1) {
                zoomFactor = (float)initialImageLayout.width()/fullImageLayout.width();
            }

            // The focus is turned into a fraction of the current rectangle, so the image point
            // under the fingers stays under them.
            int x = -fullImageLayout.left + focusDisplayPosition.x;
            int y = -fullImageLayout.top + focusDisplayPosition.y;
            PointF focusPosition = new PointF();
            focusPosition.x=(float)x/fullImageLayout.width();
            focusPosition.y=(float)y/fullImageLayout.height();
            applyZoom(fullImageLayout, zoomFactor, focusPosition);

            // Integer truncation can leave the rectangle a little smaller than the initial one.
            // Its size is then reset to the initial width and height, keeping left and top.
            if (initialImageLayout.width()-fullImageLayout.width()>0 || initialImageLayout.height()-fullImageLayout.height()>0) {
                fullImageLayout.right = fullImageLayout.left + initialImageLayout.width();
                fullImageLayout.bottom = fullImageLayout.top + initialImageLayout.height();
            }
        }

        Rect getImageRegionLayout(RectF region) {
            // Turns a decoded relative region into the destination rectangle on screen.
            return getAbsoluteRegion(fullImageLayout, region);
        }
    }

    private class MyGestureDetector {
        private ScaleGestureDetector scaleGestureDetector;
        private GestureDetector regularGestureDetector;
        /**
         * Set by any scale event and cleared on ACTION_DOWN. It stops panning for the rest of a
         * gesture once pinching begins.
         */
        private boolean scaleGestureDetected;
        /**
         * Focus from the previous scale event of this gesture. It is null before the first one.
         */
        private Point lastDisplayFocus;

        MyGestureDetector(Context context) {
            scaleGestureDetector = new ScaleGestureDetector(context,new ScaleGestureListener());
            regularGestureDetector = new GestureDetector(context, new RegularGestureListener());
        }

        boolean onTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
            // ACTION_DOWN starts a new gesture, so pinch state from the previous gesture is
            // dropped.
            case MotionEvent.ACTION_DOWN:
                scaleGestureDetected=false;
                lastDisplayFocus=null;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (imageLayout==null) {
                    break;
                } else if (image==null) {
                    break;
                }
                RectF currentRegion = imageLayout.getRelativeDisplayedRegion();
                RectF maxQualityRegion = getRelativeMaxQualityDisplayRegion();
                // More detail is needed if the bitmap doesn't cover the view, or if a 1:1
                // view-sized window is smaller than the decoded region. The 0.000001 margin stops
                // float rounding from triggering a decode when the two are equal.
                boolean needMoreDetails =
                        !image.decodeOptions.region.contains(currentRegion) ||
                        maxQualityRegion.width() + 0.000001 < image.decodeOptions.region.width() ||
                        maxQualityRegion.height() + 0.000001 < image.decodeOptions.region.height();
                if (needMoreDetails) {
                    // The 1:1 window is used when it covers the view. Otherwise the visible region
                    // is used, so everything on screen is decoded.
                    RectF decodeRegion = maxQualityRegion.contains(currentRegion) ? maxQualityRegion : currentRegion;
                    UriBmpDecoder.DecodeOptions decodeOptions = new UriBmpDecoder.DecodeOptions(rotation,imageSource,getWidth(), getHeight(), decodeRegion);
                    uriBmpDecoder.decode(decodeOptions);
                }
                break;
            }

            // The scale detector sees every event. The regular detector sees events only until a
            // scale is detected, and the method returns true to consume the whole stream.
            scaleGestureDetector.onTouchEvent(event);
            if (!scaleGestureDetected) {
                regularGestureDetector.onTouchEvent(event);
            }
            return true;
        }

        private class RegularGestureListener implements GestureDetector.OnGestureListener {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent event) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A tap is passed on to the view's click listener.
                callOnClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent firstEvent,MotionEvent secondEvent, float xMovement, float yMovement) {
                if (imageLayout!=null) {
                    // Scroll distances are old minus new positions. Negating them moves the image
                    // with the finger, and the int cast drops fractions of a pixel.
                    imageLayout.translate((int)-xMovement, (int)-yMovement);
                    invalidate();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }

            @Override
            public boolean onFling(MotionEvent firstEvent,MotionEvent secondEvent, float xMovement, float yMovement) {
                return true;
            }
        }

        private class ScaleGestureListener extends SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The flag is set even without a layout, so panning still stays off for this
                // gesture.
                scaleGestureDetected=true;
                if (imageLayout == null)
                    return true;
                float scaleFactor = detector.getScaleFactor();
                Point focus = new Point((int)detector.getFocusX(),(int)detector.getFocusY());
                imageLayout.applyZoom(scaleFactor, new Point(focus));

                // Besides zooming around the focus, a moving two-finger focus also pans by its
                // change since the last scale event.
                if (lastDisplayFocus != null) {
                    int dx = focus.x - lastDisplayFocus.x;
                    int dy = focus.y - lastDisplayFocus.y;
                    imageLayout.translate(dx, dy);
                }
                lastDisplayFocus = focus;
                invalidate();
                return true;
            }
        }
    }

    private class DecoderCallback implements UriBmpDecoder.Callback {
        @Override
        public void onResult(Result result) {
            // A result without a bitmap is ignored, and the current image stays.
            if (result.bmp==null) {
                return;
            }
            // The layout is kept, so the current zoom and pan stay and the new bitmap is placed by
            // its own region.
            image=result;
            invalidate();
        }
    }

    /**
     * Clamps a relative coordinate into 0..1.
     */
    private static float normalizeRelativeValue(float v) {
        if (v<0) {
            v=0;
        }
        if (v>1) {
            v=1;
        }
        return v;
    }

    private static void normalizeRelativeRegion(RectF region) {
        region.left = normalizeRelativeValue(region.left);
        region.top = normalizeRelativeValue(region.top);
        region.right = normalizeRelativeValue(region.right);
        region.bottom = normalizeRelativeValue(region.bottom);
    }

    private RectF getRelativeMaxQualityDisplayRegion() {
        // Finds the window, in post-rotated image pixels, that maps 1:1 onto the view, centred on
        // what is shown now. For a 4000x3000 image, a 1000x500 view and centre (0.5,0.5), the
        // window is (1500,1250,2500,1750). Relative to the image, that is about
        // (0.375,0.417,0.625,0.583).
        Rect imageRect = new Rect(0,0,image.postRotatedWidth, image.postRotatedHeight);
        RectF absDisplay = imageLayout.getRelativeDisplayedRegion();
        PointF center = new PointF();
        center.x = absDisplay.centerX();
        center.y = absDisplay.centerY();
        Rect absRegion = getAbsoluteRegion(imageRect, getWidth(), getHeight(), center);
        RectF relativeRegion = getRelativeRegion(imageRect,absRegion);
        normalizeRelativeRegion(relativeRegion);
        return relativeRegion;
    }

    private static Rect getAbsoluteRegion(Rect image, RectF relativeRegion) {
        Rect ans = new Rect();
        // Relative values are scaled by the rectangle's size, offset by its origin, and truncated
        // to ints.
        ans.left = (int)(image.left + image.width()*relativeRegion.left);
        ans.right = (int)(image.left+image.width()*relativeRegion.right);
        ans.top = (int)(image.top+image.height()*relativeRegion.top);
        ans.bottom = (int)(image.top+image.height()*relativeRegion.bottom);
        return ans;
    }

    /* Can absolute region be outside of image */
    private static RectF getRelativeRegion(Rect image, Rect absoluteRegion) {
        // The results fall below 0 or above 1 where the absolute region reaches past the image.
        // Callers clamp them with normalizeRelativeRegion.
        float left = (float)(absoluteRegion.left-image.left)/image.width();
        float top = (float)(absoluteRegion.top-image.top)/image.height();
        float right = (float)(absoluteRegion.right-image.left)/image.width();
        float bottom = (float)(absoluteRegion.bottom-image.top)/image.height();
        return new RectF(left, top, right, bottom);
    }

    private static Rect getAbsoluteRegion(Rect image, int width, int height, PointF normalizedPosition) {
        Rect absoluteRegion = new Rect();
        // Makes a width-by-height window centred on a normalized point. Near an edge the window
        // can extend past the image.
        absoluteRegion.left = (int)(image.left + image.width()*normalizedPosition.x - width/2f);
        absoluteRegion.top = (int)(image.top + image.height()*normalizedPosition.y - height/2f);
        absoluteRegion.right = absoluteRegion.left+width;
        absoluteRegion.bottom = absoluteRegion.top+height;
        return absoluteRegion;
    }

}
