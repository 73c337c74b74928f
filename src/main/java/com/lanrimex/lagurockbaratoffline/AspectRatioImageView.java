package com.lanrimex.lagurockbaratoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image View that changes either its width or height to match the aspect
 * ratio of its Drawable.
 *
 * If no ratio is specified, the ImageView's image aspect ratio is maintained.
 * However, if a parent view is specified, the ratio can be adjusted either
 * larger or smaller by specifying a ratio of the parent's size.
 *
 * In that case, the AspectRatioImageView will be resized in such a way that
 * its size remains within the ratio of the parent.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from one bit-field attribute at index 0. Value 3 sets both and keeps the
     * drawable's aspect ratio inside the available box.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context,attrs,0);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet, int)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context,attrs,defStyle);

        // The indices read below must match the entry order of
        // R.styleable.AspectRatioImageView: 0 flags, 1 height ratio, 2 parent id, 3 width
        // ratio.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // index 0 holds the adjust flags: 1 = width, 2 = height
        adjustWidth = ((a.getInt(0, 0) & 1) == 1);
        adjustHeight = ((a.getInt(0, 0) & 2) == 2);

        // -1 means no parent to limit against, which skips the ancestor walk in onMeasure.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.f);
        heightRatio = a.getFloat(1, 1.f);

        // Recycle only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        a.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        double w, h;

        // default to the base values
        w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        // Work in content size without padding. Padding is added back when the EXACTLY specs are
        // built.
        h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // now check for an explicit parent and ratio
        if (parentId != -1 && (widthRatio != 1.f || heightRatio != 1.f)) {
            // try to walk up the parent heirarchy for an id matching the parent resource id; it
            // ends at the root view, whose parent is not a View
            View pV = getParent() instanceof View ? (View)getParent() : null;

            while (pV != null) {
                if (pV.getId() == parentId) {
                    // found the parent!
                    ViewGroup.LayoutParams lp = pV.getLayoutParams();
                    if (lp != null) {
                        double rw, rh;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used, which may
                        // still be 0. Example: ratio 0.5, width 600, padding 20 gives 280.
                        if (lp.width > 0)   rw = widthRatio * lp.width - paddingW;
                        else                rw = widthRatio * pV.getMeasuredWidth() - paddingW;
                        if (lp.height > 0)  rh = heightRatio * lp.height - paddingH;
                        else                rh = heightRatio * pV.getMeasuredHeight() - paddingH;

                        // The parent limit only shrinks. A limit of zero or below is ignored.
                        if (rw > 0.f && w > rw)
                            w = rw;
                        if (rh > 0.f && h > rh)
                            h = rh;
                    }

                    // The walk stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                } else
                    pV = pV.getParent() instanceof View ? (View) pV.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        // if the image itself has a ratio
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // maintain the image's aspect ratio
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the incoming specs are used
                // unchanged.
                if (iw > 0 && ih > 0) {
                    // The smaller scale fits both sides. Example: box 400x300, image 200x100 gives
                    // min(2, 3) = 2, so 400x200 plus padding.
                    double aspect = Math.abs(w / iw);
                    aspect = Math.min(aspect, Math.abs(h / ih));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)((iw * aspect) + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)((ih * aspect) + 0.5) + paddingH, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (adjustWidth) {
                // determine the height from the width
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                if (iw > 0) {
                    // The height follows the width. Example: w 300, image 200x100 gives h 150. The
                    // width spec itself is passed on unchanged.
                    h = (w * ih / iw);
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingH, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (adjustHeight) {
                // determine the width from the height
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                if (ih > 0) {
                    // The width follows the height. Example: h 150, image 200x100 gives w 300.
                    w = (h * iw / ih);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                // maintain the existing measure
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            // maintain the existing measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
