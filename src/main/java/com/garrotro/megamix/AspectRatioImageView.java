/*
 * Measures an image view so its drawable keeps its aspect ratio along the edges chosen by the fit
 * attribute, optionally capped to a fraction of a named ancestor's size. The constructor reads the
 * attributes once into final fields; onMeasure subtracts padding from the spec sizes, shrinks that
 * space to the ancestor cap, scales the drawable's intrinsic size into it and passes EXACTLY specs
 * to ImageView. With no drawable, no fit bit, or a non-positive intrinsic size, it measures with
 * the original specs.
 */
package com.garrotro.megamix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

        /**
         * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
         */
        private final int ratioViewId;
        /**
         * Fractions of that ancestor's width and height, both defaulting to 1.0; when both stay 1
         * the cap is skipped even if an ancestor id is given.
         */
        private final double widthRatio;
        private final double heightRatio;
        private final boolean fitHeight;
        private final boolean fitWidth;

        public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.AspectRatioImageView,
                    defStyle, 0);
            int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
            // fit is a bitmask: bit 1 sets fitWidth and bit 2 sets fitHeight, so 3 enables both
            // and the default 0 enables neither.
            fitWidth = (fit & 1) == 1;
            fitHeight = (fit & 2) == 2;
            ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
            this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
            this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
            a.recycle();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int paddingH = getPaddingLeft() + getPaddingRight();
            int paddingV = getPaddingTop() + getPaddingBottom();
            double newWidth = width - paddingH;
            double newHeight = height - paddingV;
            if (ratioViewId != View.NO_ID &&
                    (widthRatio != 1 || heightRatio != 1)) {
                // limit the size to a fraction of the ancestor with the given id
                View parent = (View) getParent();
                // Walks up the view tree and stops at the first ancestor whose id matches
                // ratioViewId.
                while (parent != null) {
                    if (parent.getId() == ratioViewId) {
                        final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                        if (lp != null) {
                            double maxWidth;
                            // A positive layout width is a fixed pixel size, while MATCH_PARENT
                            // and WRAP_CONTENT are negative and fall back to the measured width;
                            // lp.width 1000, widthRatio 0.5 and 20 px padding give maxWidth 480.
                            if (lp.width > 0) {
                                maxWidth = lp.width * widthRatio - paddingH;
                            } else {
                                maxWidth = parent.getMeasuredWidth() * widthRatio - paddingH;
                            }
                            double maxHeight;
                            if (lp.height > 0) {
                                maxHeight = lp.height * heightRatio - paddingV;
                            } else {
                                maxHeight = parent.getMeasuredHeight() * heightRatio - paddingV;
                            }
                            // A cap only ever shrinks the space and is ignored when not positive,
                            // as when the ancestor's measured size is still 0.
                            if (maxHeight > 0 && newHeight > maxHeight) {
                                newHeight = maxHeight;
                            }
                            if (maxWidth > 0 && newWidth > maxWidth) {
                                newWidth = maxWidth;
                            }
                        }
                        break;
                    }
                    parent = (View) parent.getParent();
                }
            }
            Drawable d = getDrawable();
            if (d != null) {
                if (fitWidth && fitHeight) {
                    double dw = d.getIntrinsicWidth();
                    double dh = d.getIntrinsicHeight();
                    if (dw > 0 && dh > 0) {
                        // abs keeps the scale non-negative when padding made the space negative.
                        // With 400 x 300 space and a 200 x 100 drawable, scaleW 2 and scaleH 3
                        // give scale 2, so content is 400 x 200 before padding is added back.
                        final double scaleW = Math.abs(newWidth / dw);
                        final double scaleH = Math.abs(newHeight / dh);
                        final double scale = Math.min(scaleW, scaleH);
                        width = (int) ((dw * scale) + 0.5);
                        height = (int) ((dh * scale) + 0.5);
                        width += paddingH;
                        height += paddingV;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (fitWidth) {
                    double dw = d.getIntrinsicWidth();
                    if (dw > 0) {
                        // Height follows from the available width at the drawable's ratio, rounded
                        // half up, while the width spec passes through unchanged; a 200 x 100
                        // drawable in 400 px gives height 200 plus padding.
                        height = (int) ((newWidth * d.getIntrinsicHeight()) / dw + 0.5);
                        height += paddingV;
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (fitHeight) {
                    double dh = d.getIntrinsicHeight();
                    if (dh > 0) {
                        // Mirrors the fitWidth case: width is derived from the available height
                        // and the height spec stays as given.
                        width = (int) ((d.getIntrinsicWidth() * newHeight) / dh + 0.5);
                        width += paddingH;
                        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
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
