/*
 * Sizes an ImageView so that it keeps its drawable's aspect ratio. It can fit the height to the
 * width, the width to the height, or the drawable inside both limits, as set by XML attributes
 * read once in the constructor. onMeasure first finds the space available for content. It may then
 * shrink that space to a ratio of an enclosing view's size, and finally hands the parent ImageView
 * exact measure specs built from that space and the drawable's intrinsic size. Without a drawable,
 * an adjust flag or a positive intrinsic size, the plain ImageView measures as usual.
 */
package com.draderen.farrukoofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of an enclosing view whose size, scaled by the two ratios, caps the space the image may
     * take.
     */
    private final int referenceViewId;
    private final boolean adjustToWidth;
    private final boolean adjustToHeight;
    /**
     * Both ratios default to 1.0. The enclosing-view cap runs only when at least one of them
     * differs from 1.0, so two ratios of 1.0 turn it off even with a reference view set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray is recycled once all five values are read, so no attribute may be read
        // from it after that.
        final TypedArray array =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustTo is a flag set: 1 adjusts to the width, 2 to the height.
        this.adjustToWidth = ((array.getInt(R.styleable.AspectRatioImageView_adjustTo, 0) & 1) == 1);
        // An adjustTo of 3 sets both flags, which fits the drawable inside both the width and
        // height limits.
        this.adjustToHeight = ((array.getInt(R.styleable.AspectRatioImageView_adjustTo, 0) & 2) == 2);
        // NO_ID means no reference view, and the enclosing-view cap is skipped.
        this.referenceViewId = (array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID));
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Padding is taken off the spec sizes to get the content space, and added back when the
        // final exact specs are built.
        int horizontalPadding = getPaddingLeft()+getPaddingRight();
        int verticalPadding = getPaddingTop()+getPaddingBottom();
        Drawable drawable = getDrawable();
        // An unspecified size sets no limit, so the drawable's own size is the limit there.
        double maxWidth = ((widthMode == MeasureSpec.UNSPECIFIED) && (drawable != null)) ?
                drawable.getIntrinsicWidth() : (double) widthSize - horizontalPadding;
        double maxHeight = ((heightMode == MeasureSpec.UNSPECIFIED) && (drawable != null)) ?
                drawable.getIntrinsicHeight() : (double) heightSize - verticalPadding;
        if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            View referenceView = null;
            ViewParent view = getParent();
            // Only ancestors are searched, so a sibling with that id is never matched. The walk
            // stops at the first parent that is not a view, such as the window's root.
            while ((view instanceof View) && (referenceView == null)) {
                if (((View)view).getId() == this.referenceViewId) {
                    referenceView = (View) view;
                } else {
                    view = view.getParent();
                }
            }
            if (referenceView != null) {
                ViewGroup.LayoutParams layout = referenceView.getLayoutParams();
                if (layout != null) {
                    double referenceWidth = 0.0;
                    // A positive layout size is a fixed pixel size. MATCH_PARENT, WRAP_CONTENT or
                    // 0 fall back to the measured size, which during this pass may still be the
                    // ancestor's previous measurement, or 0 before its first.
                    if (layout.width > 0) {
                        referenceWidth = layout.width;
                    } else {
                        referenceWidth = referenceView.getMeasuredWidth();
                    }
                    double referenceHeight = 0.0;
                    if (layout.height > 0) {
                        referenceHeight = layout.height;
                    } else {
                        referenceHeight = referenceView.getMeasuredHeight();
                    }
                    // For example, a reference width of 1000, a widthRatio of 0.5 and 20 px of
                    // padding give 1000 * 0.5 - 20 = 480.
                    double maxAvailWidth = (referenceWidth * this.widthRatio) - horizontalPadding;
                    double maxAvailHeight = (referenceHeight * this.heightRatio) - verticalPadding;
                    // A non-positive cap, such as one from an ancestor not yet measured, is
                    // ignored, and the cap can only lower a limit, never raise it.
                    if (maxAvailWidth > 0) {
                        if (maxWidth > maxAvailWidth) {
                            maxWidth = maxAvailWidth;
                        }
                    }
                    if (maxAvailHeight > 0) {
                        if (maxHeight > maxAvailHeight) {
                            maxHeight = maxAvailHeight;
                        }
                    }
                }
            }
        }
        if (drawable != null) {
            double dw = 0;
            double dh = 0;
            if (this.adjustToWidth && this.adjustToHeight) {
                dw = drawable.getIntrinsicWidth();
                dh = drawable.getIntrinsicHeight();
                // A drawable reporting no intrinsic size (-1, as a plain color does) or 0 gives no
                // ratio, so the incoming specs are used unchanged.
                if ((dw > 0) && (dh > 0)) {
                    // The smaller scale keeps both sides within their limits. With maxWidth 480,
                    // maxHeight 300 and a 200x100 drawable, the scales are 2.4 and 3, so 2.4 is
                    // used and the content is 480x240. Math.abs keeps the scale non-negative when
                    // padding exceeds a spec size.
                    final double multiplier = Math.min(Math.abs(maxWidth/dw), Math.abs(maxHeight/dh));
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values.
                    int width = ((int)((dw * multiplier)+0.5d)) + horizontalPadding;
                    int height = ((int)((dh * multiplier)+0.5d)) + verticalPadding;
                    super.onMeasure(
                          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustToWidth) {
                dw = drawable.getIntrinsicWidth();
                if (dw > 0) {
                    // The height follows the width limit at the drawable's ratio: maxWidth 480
                    // with a 200x100 drawable gives 240, while the width spec passes through
                    // unchanged.
                    dh = (maxWidth*(double) drawable.getIntrinsicHeight())/dw;
                    super.onMeasure(
                            widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(dh+0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustToHeight) {
                dh = drawable.getIntrinsicHeight();
                if (dh > 0) {
                    // Mirror case: maxHeight 300 with a 200x100 drawable gives a width of 600, and
                    // the height spec is kept.
                    dw = (maxHeight*(double) drawable.getIntrinsicWidth())/dh;
                    super.onMeasure(
                          MeasureSpec.makeMeasureSpec(((int)(dw+0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
