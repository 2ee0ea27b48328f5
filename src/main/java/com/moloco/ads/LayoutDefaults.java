package com.moloco.ads;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout of an ad whose reply gives no size.
 */
final class LayoutDefaults {
    static final FrameLayout.LayoutParams DEFAULT_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    private LayoutDefaults() {
    }
}
