package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the mobile ads SDK's banner: a plain grey box of the banner's size that loads
 * nothing.
 */
public class AdView extends View {
        private AdSize adSize = AdSize.BANNER;

        public AdView(Context context) {
                super(context);
                setBackgroundColor(Color.LTGRAY);
        }

        public void setAdSize(AdSize adSize) {
                this.adSize = adSize;
        }

        public void setAdUnitId(String adUnitId) {
        }

        /**
         * Never fails here, while the real AdView throws if the ad unit id or size was not set
         * first.
         */
        public void loadAd(AdRequest request) {
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                float density = getResources().getDisplayMetrics().density;
                setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
        }
}
