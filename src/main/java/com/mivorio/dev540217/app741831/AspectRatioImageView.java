package com.mivorio.dev540217.app741831;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that resizes its height/width based on the aspect ratio of its image
 * and the size of an ancestor View.
 */
public class AspectRatioImageView extends ImageView {
    /** No dimension is adjusted */
    private final static int INT_adjustNone = 0;
    /** Flag: adjust the height */
    private final static int INT_adjustHeight = 1;
    /** Flag: adjust the width */
    private final static int INT_adjustWidth = 2;

    /** Adjust the height to scale the displayed image */
    private final boolean adjustHeight;
    /** Adjust the width to scale the displayed image */
    private final boolean adjustWidth;
    /** Id of the ancestor View whose size limits this View, or -1 */
    private final int parentId;
    /** Share of the ancestor's width this View may use */
    private final double widthRatio;
    /** Share of the ancestor's height this View may use */
    private final double heightRatio;

    /**
     * Inflation from XML without a style passes 0 as defStyle.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The adjust flags, ancestor id and ratios are read once here and are final, so later
     * attribute changes have no effect on this instance.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit set: 1 adjusts the height, 2 the width, 3 both. When it is absent,
        // neither is adjusted.
        adjustHeight = (typedArray.getInt(0, INT_adjustNone) & INT_adjustHeight) == INT_adjustHeight;
        adjustWidth = (typedArray.getInt(0, INT_adjustNone) & INT_adjustWidth) == INT_adjustWidth;
        // -1 when unset, which turns off the ancestor limit in onMeasure.
        parentId = typedArray.getResourceId(2, -1);
        // Both ratios default to 1. The ancestor is searched only when at least one ratio differs
        // from 1.
        widthRatio = typedArray.getFloat(3, 1);
        heightRatio = typedArray.getFloat(1, 1);

        // Every read must come before recycle, because the array cannot be used afterwards.
        typedArray.recycle();
    }

    /**
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // These sizes exclude padding, so the image is fitted to the content area. Padding is
        // added back when the exact specs are built.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If an ancestor View limits the size
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    // Check if it's too big
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double maxWidth;
                        // In the case that the width is an explicit number of pixels...
                        if (lp.width > 0) {
                            // Use that # of pixels times the widthRatio
                            maxWidth = lp.width * widthRatio - horizontalPadding;
                        } else {
                            // Otherwise use the dimensions used for measuring
                            maxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        double maxHeight;
                        // In the case that the height is an explicit number of pixels...
                        if (lp.height > 0) {
                            maxHeight = lp.height * heightRatio - verticalPadding;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A cap of 0 or less is ignored. The cap can only shrink a size, never
                        // grow it.
                        viewHeight = maxHeight > 0 && viewHeight > maxHeight ? maxHeight : viewHeight;
                        viewWidth = maxWidth > 0 && viewWidth > maxWidth ? maxWidth : viewWidth;
                    }
                    // Done with parents
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        // If there's an image to draw
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                // Both width and height should be adjusted so that the virtual image can be
                // displayed at its "native" size
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so scaling is skipped and there
                // is no division by zero.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller factor makes both sides fit. Example: a 300x300 space and a
                    // 600x400 image give min(0.5, 0.75) = 0.5, so the result is 300x200.
                    final double factor = Math.min(Math.abs(viewWidth / drawableWidth),
                            Math.abs(viewHeight / drawableHeight));

                    viewWidth = drawableWidth * factor;
                    viewHeight = drawableHeight * factor;

                    // Round to the nearest integer
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(viewWidth + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(viewHeight + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // The height should be adjusted so that the virtual image can be
                // displayed at its "native" size
                final double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // The width spec is kept and the height follows the image ratio. Example:
                    // width 300 and a 600x400 image give height 200.
                    viewHeight = viewWidth * drawable.getIntrinsicHeight() / drawableWidth;
                    // Round to the nearest integer
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(viewHeight + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // The width should be adjusted so that the virtual image can be
                // displayed at its "native" size
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // The height spec is kept and the width follows the image ratio. Example:
                    // height 200 and a 600x400 image give width 300.
                    viewWidth = viewHeight * drawable.getIntrinsicWidth() / drawableHeight;
                    // Round to the nearest integer
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(viewWidth + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
