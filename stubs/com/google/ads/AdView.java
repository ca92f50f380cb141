// Stand-in for the ad SDK's AdView: it loads no ad and makes no network call. It takes the banner's
// size, and loadAd shows a plain grey box where the banner would be.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		this.setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density),
				(int) (adSize.height * density)));
	}

	public void loadAd(AdRequest request) {
		this.setBackgroundColor(Color.GRAY);
	}
}
