// Stand-in for the ad network's icon row, which is not rebuilt here: an empty row that asks for no ads.
package net.nend.android;

import android.content.Context;
import android.widget.LinearLayout;

public class NendAdIconLayout extends LinearLayout {
    public NendAdIconLayout(Context context, int spotId, String apiKey, int iconCount) {
        super(context);
    }

    public void loadAd() {
    }
}
