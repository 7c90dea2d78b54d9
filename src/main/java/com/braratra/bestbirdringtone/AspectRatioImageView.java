/*
 * Measures an ImageView so its drawable keeps its own width-to-height ratio. The constructor reads
 * attributes once, choosing which bound to match and, optionally, an ancestor view whose size
 * times a ratio caps the space available. onMeasure first narrows the available content width and
 * height, using the parent's measure spec and that ancestor. It then turns the drawable's
 * intrinsic size into exact specs for ImageView's own measuring. Without a drawable or a usable
 * intrinsic size, it measures as normal.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class extends {@link ImageView} with the power to perform aspect ratio
 * scaling.
 */
public class AspectRatioImageView
extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;


    /**
     * Used when the view is inflated from XML; passing 0 applies no default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct a new view.
     *
     * @param context The activity this view runs in.
     * @param attrs The attributes to use for this view.
     * @param defStyle The style to apply to this view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // arivMatch is a bit set. 0x1 turns on width matching and 0x2 turns on height matching.
        // A value of 3 sets both, which fits the image inside both bounds.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_arivMatch, 0) & 0x1) == 0x1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_arivMatch, 0) & 0x2) == 0x2;

        // NO_ID means there is no ancestor to scale against. onMeasure then skips the ancestor
        // lookup.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        // Both ratios default to 1.0. While both stay at 1.0, onMeasure skips the ancestor lookup
        // even when ratioView is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are copied into final fields before the TypedArray is recycled, so nothing
        // reads it afterwards.
        a.recycle();
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int w;
        int h;

        int wpadding = getPaddingLeft() + getPaddingRight();
        int hpadding = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding. The results below add the padding
        // back, so a later exact spec covers both the padding and the scaled image.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) -
                wpadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) -
                hpadding;

        if (ratioViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            // Scale this view relative to the specified view.
            View otherView = null;
            // Only the parent chain is searched, so ratioView must name an ancestor of this view;
            // the nearest ancestor with that id wins.
            for (ViewParent vp = getParent(); vp != null; vp = vp.getParent()) {
                View v = (View) vp;
                int vid = v.getId();
                if (vid == ratioViewId) {
                    otherView = v;
                    break;
                }
            }
            View view = otherView;
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    double oWidth;
                    // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the width from the ancestor's last measure
                    // pass.
                    if (lp.width > 0) {
                        oWidth = lp.width;
                    } else {
                        oWidth = view.getMeasuredWidth();
                    }

                    // Example: an ancestor 400 px wide, widthRatio 0.5 and 20 px horizontal
                    // padding give 400*0.5-20 = 180 content pixels.
                    oWidth *= widthRatio;
                    oWidth -= wpadding;

                    double oHeight;
                    if (lp.height > 0) {
                        oHeight = lp.height;
                    } else {
                        oHeight = view.getMeasuredHeight();
                    }

                    oHeight *= heightRatio;
                    oHeight -= hpadding;

                    // The ancestor can only shrink the limit: maxWidth 300 with oWidth 180 becomes
                    // 180, while a non-positive oWidth is ignored.
                    if (oWidth > 0 && maxWidth > oWidth) {
                        maxWidth = oWidth;
                    }

                    if (oHeight > 0 && maxHeight > oHeight) {
                        maxHeight = oHeight;
                    }
                }
            }
        }


        Drawable d = getDrawable();

        if (d == null) {
            // If no drawable specified, allow measure as normal.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (matchWidth && matchHeight) {
            double hScale = d.getIntrinsicWidth();
            double vScale = d.getIntrinsicHeight();

            if (hScale > 0 && vScale > 0) {
                // Fits inside both bounds by taking the smaller scale. Example: a 200x100 drawable
                // in 300x300 gives scales 1.5 and 3.0, so 1.5 yields 300x150 plus padding. Adding
                // 0.5 before the cast rounds to the nearest pixel.
                double scale = Math.min(Math.abs(maxWidth / hScale), Math.abs(maxHeight / vScale));
                w = (int) (hScale * scale + 0.5) + wpadding;
                h = (int) (vScale * scale + 0.5) + hpadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        if (matchWidth) {
            double hScale = d.getIntrinsicWidth();
            double vScale = d.getIntrinsicHeight();
            if (hScale > 0) {
                // Keeps the parent's width spec and derives the height. Example: maxWidth 300 and
                // a 200x100 drawable give 300*100/200 = 150 plus vertical padding.
                h = (int) (0.5 + (maxWidth * vScale / hScale)) + hpadding;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        if (matchHeight) {
            double hScale = d.getIntrinsicWidth();
            double vScale = d.getIntrinsicHeight();
            if (vScale > 0) {
                // Mirror of width matching: maxHeight 150 and a 200x100 drawable give a width of
                // 300 plus horizontal padding.
                w = (int) (0.5 + (maxHeight * hScale / vScale)) + wpadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        heightMeasureSpec);

                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // With arivMatch 0 neither bit is set, and ImageView measures normally.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
