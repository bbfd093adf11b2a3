/*
 * An ImageView that colors its image with a ColorStateList from the tintColor attribute or from
 * setTintList. The list is read once at construction and applied as a color filter, and
 * drawableStateChanged applies it again whenever the view's state changes. The color filter mode
 * defaults to SRC_IN, and setTintList replaces both the list and the mode; passing a null list
 * clears the filter.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default mode is set before applyStyledAttributes, because applyTint passes it to
        // setColorFilter.
        this.tintMode = PorterDuff.Mode.SRC_IN;
        applyStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        applyStyledAttributes(context, attrs, defStyle);
    }

    private void applyStyledAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                // Reads the tintColor attribute. Any missing resource is swallowed below and leaves
                // the view untinted.
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                try {
                    // A resource reference is resolved through AppCompatResources; a literal color
                    // value has no resource id (0) and is read straight from the array.
                    int colorListId = array.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                    if (colorListId != 0) {
                        this.tintList = AppCompatResources.getColorStateList(context, colorListId);
                    } else {
                        this.tintList = array.getColorStateList(R.styleable.TintableImageView_tintColor);
                    }
                } finally {
                    // Released even when the lookup throws.
                    array.recycle();
                }
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for the new state, so a single-color
        // list keeps the filter it already has.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            // The color is picked for the current drawable state, with 0 (transparent) as the
            // fallback when no state matches; it calls super directly, bypassing any override of
            // setColorFilter.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    private void applyTint() {
        if (this.tintList != null) {
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }
}
