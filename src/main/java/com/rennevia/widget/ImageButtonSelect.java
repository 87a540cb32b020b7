/*
 * Image button that can tint itself while pressed and then fire its own click. Once a selector
 * color is set, touch events are handled here: a DOWN on an enabled button applies the tint and
 * arms isClick, OUTSIDE or CANCEL clears both, and UP clicks only when armed. Otherwise events go
 * to the standard ImageButton handling.
 */
package com.rennevia.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ImageButtonSelect extends ImageButton {
    private int selectorColor;
    private boolean isSelectorEnable;
    private boolean isClick;

    public ImageButtonSelect(Context context) {
        this(context, null);
    }

    public ImageButtonSelect(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonSelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isSelectorEnable = false;
    }

    public void setSelectorColor(int color) {
        this.selectorColor = color;
        this.isSelectorEnable = true;
    }

    /**
     * Turning the selector off mid-press hands later events to the default handling, which leaves
     * any tint in place.
     */
    public void setSelectorDisplayed(boolean isEnable) {
        this.isSelectorEnable = isEnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always true while the selector is on, so this view keeps getting the rest of the
        // gesture.
        boolean result = true;
        if (isSelectorEnable) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
                setColorFilter(selectorColor, PorterDuff.Mode.SRC_ATOP);
                isClick = true;
            }
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setColorFilter(null);
                isClick = false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && isClick) {
                // Reset, so a later UP without a fresh DOWN does not click again.
                isClick = false;
                setColorFilter(null);
                performClick();
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }
}
