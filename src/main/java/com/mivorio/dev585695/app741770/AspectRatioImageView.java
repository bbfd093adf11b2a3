/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, scaling to the available
 * width, the available height, or both. The constructor reads the layout attributes once into
 * final fields. onMeasure first takes the space the parent offers, minus padding, and may cap it
 * at a fraction of a chosen ancestor's size. It then works out an exact size from the drawable's
 * intrinsic size and passes exact specs to ImageView.onMeasure. When there is no drawable, no fit
 * flag, or no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * A value of -1 means no ancestor is used to cap the size.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0; the ancestor cap applies only when parentId is set and at least
	 * one ratio is not 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit set: bit 1 turns on width fitting and bit 2 height fitting; with both set
		// the image fits inside both bounds.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken off the bounds so the drawable is scaled into the content area, and
		// added back when the exact specs are built.
		int requiredPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - requiredPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

		// Limit the available size to a fraction of the size of the ancestor with the given id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parentView;
			parentView = getParent() instanceof View ? (View) getParent() : null;
			// Stops at the first ancestor with a matching id, or at the root view when none
			// matches; the root's own parent is not a view.
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						double parentWidth, parentHeight;
						// Fixed pixel sizes in the layout params win; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. Example: measured width 1000, widthRatio 0.5 and padding 20
						// give 480.
						if (layoutParams.width > 0) parentWidth = layoutParams.width * widthRatio - requiredPadding;
						else parentWidth = parentView.getMeasuredWidth() * widthRatio - requiredPadding;
						if (layoutParams.height > 0) parentHeight = layoutParams.height * heightRatio - heightPadding;
						else parentHeight = parentView.getMeasuredHeight() * heightRatio - heightPadding;
						// The cap only narrows a bound and never widens it; a non-positive result,
						// such as an ancestor not yet measured, is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth)
							maxWidth = parentWidth;
						if (parentHeight > 0 && maxHeight > parentHeight)
							maxHeight = parentHeight;
					}
					// The search ends at the first id match, even when that view has no layout
					// params.
					break;
				}
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so it falls back to default
				// measuring.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale keeps the image inside both bounds. Example: bounds
					// 600x400 and drawable 300x300 give sx 2 and sy 1.333; s is 1.333, so the
					// result is 400x400. Math.abs keeps the scale non-negative when padding is
					// larger than the offered size.
					double sx = Math.abs(maxWidth / drawableWidth);
					double sy = Math.abs(maxHeight / drawableHeight);
					double s = Math.min(sx, sy);
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					double newWidth = s * drawableWidth + 0.5;
					double newHeight = s * drawableHeight + 0.5;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) newWidth + requiredPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) newHeight + heightPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Only the height is fixed; the width spec passes through. Example: maxWidth
					// 480 and a 200x100 drawable give 240.5, which becomes 240 plus the vertical
					// padding.
					double newHeight = maxWidth * drawableHeight / drawableWidth + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) newHeight + heightPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// This mirrors the width case: the width comes from maxHeight times the
					// drawable's width/height ratio, and the height spec is left as given.
					double newWidth = maxHeight * drawableWidth / drawableHeight + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth + requiredPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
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
