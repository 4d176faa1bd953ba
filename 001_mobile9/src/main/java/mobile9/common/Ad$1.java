/*
 * Banner listener that reserves bottom padding on the given view when a banner loads and clears it
 * when loading fails.
 */
package mobile9.common;

import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;

public final class Ad$1 implements AdListener {

    public Ad$1(View view) {
        this.view = view;
    }

    public final View view;

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        // The padding is the banner height plus 10, passed through ScreenSize.dpToPx.
        view.setPadding(0, 0, 0, ScreenSize.dpToPx(AdSize.BANNER_HEIGHT_50.getHeight() + 10));
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {
        view.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {
    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {
    }
}
