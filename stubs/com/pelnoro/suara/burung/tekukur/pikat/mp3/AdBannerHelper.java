// Stand-in for the ad service, which is not rebuilt here: the ad area stays empty.
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBannerHelper
{
    static void setup(Activity activity, LinearLayout layout)
    {
    }

    static void refresh()
    {
    }
}
