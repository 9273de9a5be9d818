// Stand-in for the ad service's banner view (not the real SDK): it holds the banner's place in the
// layout, shows a plain grey "Ad" placeholder and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Empty: loads nothing, unlike the real AdView.
	 */
	public void loadAd(AdRequest request) {
	}
}
