// Stand-in for the Mobile Ads SDK's banner AdView: the real ads SDK is not served here; no ad ever fills,
// so it is an empty view (zero-sized unless its layout gives it an exact size).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner slot that stays empty. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing visible: this stand-in has no ads to show. */
    public void loadAd(AdRequest adRequest) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size is zero unless a spec is EXACTLY; the SDK measures AdView to its ad size.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
