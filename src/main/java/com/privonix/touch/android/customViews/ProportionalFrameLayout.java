/*
 * Measures a FrameLayout so that its width divided by its height matches a ratio read from layout
 * attributes or set in code, with 0 meaning plain FrameLayout measuring. When the parent fixes one
 * edge, the other edge is derived from the measured one; when it fixes neither, the content is
 * measured without limits, the short side is enlarged to meet the ratio, and both sides are scaled
 * down to fit the parent's limits. setWidthToHeightRatio triggers a new layout so the ratio takes
 * effect.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.privonix.touch.android.R;

public class ProportionalFrameLayout extends FrameLayout {

  /**
   * Width divided by height, e.g. 2.0 for a view twice as wide as it is high.
   */
  private float widthToHeightRatio;

  public ProportionalFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributes =
        context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout,
            defStyle, 0);
    this.widthToHeightRatio = attributes.getFloat(0, 0);

    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // 0 is also the default when the attribute is absent, and returning here keeps the divisions
    // below from using it.
    if (widthToHeightRatio == 0) {
      // not a proportional layout
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSpecSpecified = MeasureSpec.getSize(widthMeasureSpec);
    int heightSpecSpecified = MeasureSpec.getSize(heightMeasureSpec);

    if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
      // Both dimensions are fixed by the parent, so there is no room for keeping the ratio.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;

    } else if (widthSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.EXACTLY) {
      // We know the size of one edge from the parent.

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      if (widthSpecMode == MeasureSpec.EXACTLY) {
        // e.g. width 300 with ratio 1.5 needs height 200; if that exceeds an AT_MOST limit, the
        // first measurement is kept and the ratio is not enforced.
        int heightNeeded = (int) (getMeasuredWidth() / widthToHeightRatio);
        if (heightSpecMode == MeasureSpec.UNSPECIFIED || heightNeeded <= heightSpecSpecified) {
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightNeeded,
              MeasureSpec.EXACTLY));
        }
      } else {
        // e.g. height 200 with ratio 1.5 needs width 300, kept only if it fits the width limit.
        int widthNeeded = (int) (getMeasuredHeight() * widthToHeightRatio);
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || widthNeeded <= widthSpecSpecified) {
          super.onMeasure(MeasureSpec.makeMeasureSpec(widthNeeded, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        }
      }

    } else {

      // Neither edge is fixed, so we measure everything by ourselves.
      final int MAGIC_SIZE = 1024 * 1024 * 1024 - 1; // maximum 'size' in a MeasureSpec
      // AT_MOST at the largest size lets the children report their natural size, unbounded by the
      // parent.
      int fakeMeasureSpec = MeasureSpec.makeMeasureSpec(MAGIC_SIZE, MeasureSpec.AT_MOST);

      super.onMeasure(fakeMeasureSpec, fakeMeasureSpec);
      int wantedWidth = getMeasuredWidth();
      int wantedHeight = getMeasuredHeight();

      // e.g. content 100x80 with ratio 2 gives heightAsWidth 160 > 100, so the result is 160x80;
      // content 200x50 gives 100, not > 200, so the height becomes 100.
      int heightAsWidth = (int) (wantedHeight * widthToHeightRatio);
      int widthAsHeight = (int) (wantedWidth / widthToHeightRatio);

      if (heightAsWidth > wantedWidth) {
        wantedWidth = heightAsWidth;
      } else {
        wantedHeight = widthAsHeight;
      }

      // The spec size is treated as a limit here except in UNSPECIFIED mode, where it may be 0.
      if (widthSpecMode != MeasureSpec.UNSPECIFIED && widthSpecSpecified < wantedWidth) {
        wantedWidth = widthSpecSpecified;
        wantedHeight = (int) (wantedWidth / widthToHeightRatio);
      }
      // Each clamp rescales the other side to keep the ratio, e.g. 160x80 with a width limit of
      // 120 becomes 120x60 before the height check.
      if (heightSpecMode != MeasureSpec.UNSPECIFIED && heightSpecSpecified < wantedHeight) {
        wantedHeight = heightSpecSpecified;
        wantedWidth = (int) (wantedHeight * widthToHeightRatio);
      }

      // now we know the sizes we can give to super.onMeasure.

      super.onMeasure(MeasureSpec.makeMeasureSpec(wantedWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(wantedHeight, MeasureSpec.EXACTLY));
    }

  }

  /**
   * requestLayout makes the next measure pass use the new ratio.
   */
  public void setWidthToHeightRatio(float widthToHeightRatio) {
    this.widthToHeightRatio = widthToHeightRatio;
    requestLayout();
  }
}
